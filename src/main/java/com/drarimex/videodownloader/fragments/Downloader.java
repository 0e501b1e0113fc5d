/*
 * Shows the progress of DownloadService downloads and registers as its listener while the view
 * exists. Service callbacks ask the main activity to show this fragment when a download is added
 * or progress arrives, and to hide it when downloads finish or the queue empties. Its buttons
 * cancel, pause or resume, or open the full downloads list, and each added download also triggers
 * an interstitial ad.
 */
package com.drarimex.videodownloader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drarimex.videodownloader.DownloadService;
import com.drarimex.videodownloader.MainActivity;
import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.model.DownloadHolder;
import com.drarimex.videodownloader.model.StoredVideo;
import com.drarimex.videodownloader.util.AdsManager;

import java.util.Locale;

public class Downloader extends Fragment implements DownloadService.DownloadListener {

    private Button showDownloads, pauseDownload;
    private ProgressBar progressBar;
    private TextView percentage, partialDownload;


    public Downloader() {
        super();
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    private void showFragment() {
        // Checks isHidden first so frequent progress updates don't ask the activity again and
        // again; exceptions from the activity are ignored.
        if (isAlive() && isHidden()) {
            try {
                getMainActivity().setDownloaderVisibility(true);
            } catch (Exception ignored) {
            }
        }
    }

    private void hideFragment() {
        if (isAlive() && isVisible()) {
            try {
                getMainActivity().setDownloaderVisibility(false);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Guards callbacks that can arrive after the fragment is detached or while its activity is
     * finishing.
     */
    private boolean isAlive() {
        return isAdded() && !isRemoving() && getActivity() != null && !getActivity().isFinishing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.downloader, container, false);

        progressBar = rootView.findViewById(R.id.progressBarDownload);
        percentage = rootView.findViewById(R.id.percentage);
        partialDownload = rootView.findViewById(R.id.partialDownload);
        // A maximum of 100 lets the percentage progress be set directly.
        progressBar.setMax(100);

        rootView.findViewById(R.id.cancelDownload).setOnClickListener(view -> {
            if (DownloadService.getInstance() != null)
                DownloadService.getInstance().cancelCurrentDownloads();
        });

        pauseDownload = rootView.findViewById(R.id.pauseDownload);
        pauseDownload.setOnClickListener(view -> {
            if (DownloadService.getInstance() != null) {
                DownloadService.getInstance().pauseOrResumeDownloads();
                // The label is read after toggling, so it shows the action the next tap will take.
                pauseDownload.setText(DownloadService.isPaused() ? R.string.resume_download : R.string.pause_download);
            }
        });

        showDownloads = rootView.findViewById(R.id.showAllDownloads);
        showDownloads.setOnClickListener(view -> getMainActivity().showDownloadsFragment());

        // Paired with removeListener in onDestroyView, so callbacks reach this fragment only while
        // its views exist.
        DownloadService.addListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        DownloadService.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncs the label with service state that may have changed while the fragment was paused.
        if (DownloadService.getInstance() != null)
            pauseDownload.setText(DownloadService.isPaused() ? R.string.resume_download : R.string.pause_download);
    }

    @Override
    public void onServiceStarted() {

    }

    @Override
    public void onServiceDestroyed() {

    }

    @Override
    public void onAddedDownload(DownloadHolder dHolder) {
        showFragment();
        if (isAlive())
            AdsManager.showInterstitial();
    }

    @Override
    public void onDownloadsFinish() {
        hideFragment();
    }

    @Override
    public void onDownloadsUpdate(float progress, int currentDownload, int downloadCount) {
        // Example: progress 42.57 with download 2 of 5 sets the bar to 42 (truncated), the text to
        // "42.6%" and the counter to "2/5".
        if (isAlive() && DownloadService.isDownloading()) {
            showFragment();
            progressBar.setProgress((int) progress);
            percentage.setText(String.format(Locale.getDefault(), "%.01f%%", progress));
            partialDownload.setText(String.format(Locale.getDefault(), "%d/%d", currentDownload, downloadCount));
        }
    }

    @Override
    public void onCompletedDownload(DownloadHolder dHolder, StoredVideo sHolder) {
        // Hides only when no downloads remain in the service.
        if (DownloadService.getInstance() != null && DownloadService.getInstance().getDownloads().isEmpty())
            hideFragment();
    }

    @Override
    public void onCanceledDownload(DownloadHolder dHolder) {
        // Same rule as a completed download: the fragment hides once the queue is empty.
        if (DownloadService.getInstance().getDownloads().isEmpty())
            hideFragment();
    }
}
