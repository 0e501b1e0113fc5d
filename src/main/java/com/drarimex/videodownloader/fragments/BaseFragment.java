/*
 * Base class for the app's video screens. It holds shared preferences, a play-HD flag and a
 * loading flag, and it routes play, download and share actions. The play, download and share entry
 * points first decide whether the video's links must be refreshed through updateVideoLinks. That
 * method shows a progress dialog, runs the FacebookServer job and, when the job terminates, calls
 * on to startPlayActivity, downloadVideo or shareVideo. Downloads go to either Android's
 * DownloadManager or the activity's own queue, depending on a preference. Sharing downloads the
 * file to a temp folder first. prefs is set in onCreate and playHD in onResume, so neither holds a
 * usable value before those callbacks run.
 */
package com.drarimex.videodownloader.fragments;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import com.drarimex.videodownloader.ImageActivity;
import com.drarimex.videodownloader.MainActivity;
import com.drarimex.videodownloader.PlayVideo;
import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.Utility;
import com.drarimex.videodownloader.components.VideoDownloadDialog;
import com.drarimex.videodownloader.model.DownloadHolder;
import com.drarimex.videodownloader.model.Video;
import com.drarimex.videodownloader.model.VideoType;
import com.drarimex.videodownloader.server.FacebookServer;
import com.drarimex.videodownloader.server.FileDownloader;
import com.drarimex.videodownloader.server.ThreadUtils;
import com.drarimex.videodownloader.util.AsyncUtils;
import com.drarimex.videodownloader.util.Logger;
import com.drarimex.videodownloader.util.Sharer;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseFragment extends Fragment {

  static final String TAG = BaseFragment.class.getSimpleName();
  static final String INTENT_USERNAME = "username";
  SharedPreferences prefs;
  /**
   * Request code passed with the storage permission request.
   */
  private static final int PERMISSION_WRITE_REQUEST = 1383;
  /**
   * Mirrors the last setLoading value; it restores the activity's indicator on view recreation and
   * stops the server action on detach.
   */
  private boolean loading = false;
  /**
   * Re-read from the "play_hq" preference on every resume.
   */
  private boolean playHD;

  /**
   * When the permission is missing, it asks for it and returns false at once, so the caller's
   * action is dropped rather than resumed by this method.
   */
  private boolean isWritePermissionGranted() {
    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_REQUEST);
      return false;
    }
    return true;
  }

  public void copyLinkToClipboard(final Video video) {
    ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    // The HQ link is copied only when HD playback is on and srcHQ is valid; otherwise src is used.
    clipboardManager.setText(playHD && Utility.isValid(video.srcHQ) ?
            video.srcHQ : video.src);
    showText(R.string.copied_to_clipboard, Toast.LENGTH_SHORT);
  }

  private void downloadVideo(final Video video) {
    if (!isAlive() || !getMainActivity().checkConnection() || !isWritePermissionGranted()) {
      return;
    }
    // The dialog hands back the destination file and the URL chosen in it.
    DialogFragment frag = VideoDownloadDialog.build(video, (dest, url) -> {
      // The "native_downloader" preference selects the system DownloadManager over the app's own
      // queue.
      if (prefs.getBoolean("native_downloader", false)) {
        downloadWithSystemManager(dest, url);
      } else if (getMainActivity() != null) {
        DownloadHolder holder = new DownloadHolder(video, url, dest.getName(), dest);
        getMainActivity().addToDownloadQueue(holder);
      }
    });
    // show throws IllegalStateException once the fragment state is saved; the dialog is then
    // simply not shown.
    try {
      frag.show(getFragmentManager(), null);
    } catch (IllegalStateException ignored) {
    }
  }

  private void downloadWithSystemManager(File dest, String url) {
    DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Request request;
    try {
      // The Request constructor rejects URIs that are not http or https with
      // IllegalArgumentException.
      request = new DownloadManager.Request(Uri.parse(url));
    } catch (IllegalArgumentException e) {
      showText(R.string.invalid_url, Toast.LENGTH_SHORT);
      return;
    }
    request.setDestinationUri(Uri.fromFile(dest));
    request.setTitle(dest.getName());
    request.allowScanningByMediaScanner();
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    try {
      downloadManager.enqueue(request);
    } catch (NullPointerException | IllegalArgumentException e) {
      showText(R.string.downmgr_error, Toast.LENGTH_LONG);
    } catch (SecurityException e) {
      showText(R.string.dest_error, Toast.LENGTH_LONG);
    }
  }

  private void shareVideo(final Video v) {
    if (!isAlive()) return;

    // ensure the video has a title
    final String title = (v.title != null && !v.title.isEmpty()) ? v.title : "Video";
    // YouTube items are shared as a text link; every other type is downloaded and shared as a
    // file.
    if (v.type == VideoType.YT_VIDEO) {
      Sharer.shareText(getActivity(), title, v.src);
    } else if (getMainActivity().checkConnection() && isWritePermissionGranted()) {
      final ProgressDialog dialog = new ProgressDialog(getActivity());
      dialog.setCanceledOnTouchOutside(false);
      dialog.setTitle("Downloading...");
      dialog.setMessage(getStringSafe(R.string.wait_please));
      final AtomicBoolean canceled = new AtomicBoolean();
      final String videoSrc = (playHD && Utility.isValid(v.srcHQ)) ?
              v.srcHQ : v.src;
      final AsyncTask downloadTask;
      final String root;
      // Without mounted external storage there is nowhere to write the temp file, so sharing stops
      // here.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        root = Environment.getExternalStorageDirectory().getPath();
      } else {
        showText(R.string.not_mounted, Toast.LENGTH_SHORT);
        return;
      }
      // The file name is fixed, so each share overwrites the previous temp file of the same type.
      String videoDest = v.type == VideoType.GIF ? "%s/temp/video.gif" : "%s/temp/video.mp4";
      final String path = String.format(Locale.getDefault(), videoDest, root);

      // create the directory & .nomedia
      try {
        // The .nomedia file keeps the media scanner from indexing the temp folder. A failure here
        // is only printed, and the download is still attempted.
        File nomedia = new File(root + "/temp", ".nomedia");
        nomedia.getParentFile().mkdirs();
        nomedia.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }

      downloadTask = FileDownloader.download(videoSrc, path, new FileDownloader.Callback() {

        @Override
        public void onProgress(int percent) {
          if (percent > 0) {
            // report progress to the user
            dialog.setMessage(percent + " %");
          }
        }

        @Override
        public void onCompleted(boolean error) {
          // A completion that arrives after the user cancelled, or after the fragment is gone, is
          // ignored.
          if (canceled.get() || !isAlive()) {
            return;
          }
          if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
          }
          if (error) {
            showText(R.string.error_occurred, Toast.LENGTH_SHORT);
          } else {
            try {
              File video = new File(path);
              if (v.type == VideoType.GIF) {
                Sharer.shareGif(getActivity(), title, video);
              } else {
                Sharer.shareVideo(getActivity(), title, video);
              }
            } catch (Exception e) {
              Logger.logException(e);
              showText(R.string.error_occurred, Toast.LENGTH_SHORT);
            }
          }
        }
      });
      // Cancelling the dialog sets the flag and stops the download task.
      dialog.setOnCancelListener(canceledDialog -> {
        canceled.set(true);
        downloadTask.cancel(true);
      });
      dialog.show();
    }
  }

  /**
   * Links are refreshed for bookmarked videos, or when srcHQ is invalid. Otherwise the callback
   * runs at once without a network call.
   */
  private void updateVideoLinks(final Video video, boolean force, final FacebookServer.Callback callback) {
    if (this instanceof Bookmarks.VideoBookmarks || !Utility.isValid(video.srcHQ)) {
      final ProgressDialog dialog = new ProgressDialog(getActivity());
      dialog.setMessage(getStringSafe(R.string.loading));
      dialog.setCanceledOnTouchOutside(false);
      if (isAlive()) {
        dialog.show();
      }
      final Future job = FacebookServer.getInstance().updateVideoLinks(video, null);

      // set timeout
      AsyncUtils.onTaskTermination(job, force ? 0 : 5, null, () -> {
        if (dialog != null && dialog.isShowing()) {
          if (isAlive()) {
            dialog.dismiss();
          }
        }
        if (callback != null) {
          callback.onCompleted();
        }
      });
      (new Handler()).postDelayed(() -> {
        // After 58000 ms (58 seconds), a job that is still running shows a timeout message and is
        // cancelled.
        if (ThreadUtils.isNotDone(job)) {
          showText(R.string.timeout, Toast.LENGTH_SHORT);
          job.cancel(true);
        }
      }, 58000L);
    } else {
      if (callback != null) {
        callback.onCompleted();
      }
    }
  }

  public void downloadVideoWithHDCheck(final Video video) {
    // Without a source URL, nothing can be downloaded.
    if (Utility.isEmpty(video.src)) {
      showText(R.string.error_occurred, Toast.LENGTH_SHORT);
    } else if (getMainActivity().checkConnection() && isWritePermissionGranted()) {
      // Link refresh is forced only on the bookmarks screen.
      updateVideoLinks(video, this instanceof Bookmarks.VideoBookmarks, () -> downloadVideo(video));
    }
  }

  public ActionBar getActionBar() {
    return ((AppCompatActivity) getActivity()).getSupportActionBar();
  }

  public int getColor(int id) {
    try {
      // Falls back to white when the lookup throws, for example when there is no context.
      return ContextCompat.getColor(getContext(), id);
    } catch (Exception e) {
      return Color.WHITE;
    }
  }

  public MainActivity getMainActivity() {
    return (MainActivity) getActivity();
  }

  public abstract String getSubtitle();

  public abstract String getTitle();

  public String getStringSafe(int id) {
    // Returns an empty string when detached, so it is safe to use in callbacks that outlive the
    // activity.
    return (getActivity() != null) ? getActivity().getString(id) : "";
  }

  public boolean isAlive() {
    // True only while attached, not being removed, and the activity is not finishing; guards every
    // UI update from async callbacks.
    return isAdded() && !isRemoving() && getActivity() != null && !getActivity().isFinishing();
  }

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The activity's loading indicator is restored when the view is recreated while a request is
    // still running.
    if (loading && FacebookServer.getInstance().isLoadingRequest() && getActivity() != null) {
      // check if last setLoading is true.
      // it isn't cleared if the fragment is recreated
      getMainActivity().setLoading(true);
    }
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override // clear setLoading bar
  public void onDestroyView() {
    if (getActivity() != null) {
      // The activity outlives this view, so its loading indicator is cleared here.
      getMainActivity().setLoading(false);
    }
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    if (loading) {
      // A running server action is stopped when the fragment leaves its activity.
      FacebookServer.getInstance().stopCurrentAction();
    }
    super.onDetach();
  }

  @Override
  public void onResume() {
    super.onResume();
    playHD = prefs.getBoolean("play_hq", false);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Title and subtitle come from the subclass and are reset to the app name in onStop.
    getActionBar().setTitle(getTitle());
    getActionBar().setSubtitle(getSubtitle());
  }

  @Override
  public void onStop() {
    super.onStop();
    getActionBar().setTitle(R.string.app_name);
    getActionBar().setSubtitle(null);
  }

  void playVideoWithHDCheck(Video video) {
    if (!getMainActivity().checkConnection()) {
      return;
    }
    // && binds tighter than ||, so this holds for FB videos either on the bookmarks screen or when
    // HD is on and srcHQ is invalid. Example: playHD true, srcHQ invalid, not bookmarks, so links
    // are refreshed before playing.
    if (video.type == VideoType.FB_VIDEO &&
            (this instanceof Bookmarks.VideoBookmarks || playHD &&
                    !Utility.isValid(video.srcHQ))) {
      updateVideoLinks(video, true, () -> {
        // Playback starts only if the user is still on this screen when the refresh ends.
        if (isVisible()) {
          startPlayActivity(video);
        }
      });
    } else {
      startPlayActivity(video);
    }
  }

  public void setLoading(boolean enable) {
    loading = enable;
    if (getActivity() != null) {
      getMainActivity().setLoading(enable);
    }
  }

  public void shareVideoWithHDCheck(final Video video) {
    if (video.type == VideoType.FB_VIDEO) {
      // The force flag is the same condition playVideoWithHDCheck uses; updateVideoLinks still
      // skips the refresh when srcHQ is valid outside bookmarks.
      updateVideoLinks(video, this instanceof Bookmarks.VideoBookmarks || playHD &&
              !Utility.isValid(video.srcHQ), () -> shareVideo(video));
    } else {
      shareVideo(video);
    }
  }

  public void showText(String text, int length) {
    if (getActivity() != null) {
      Toast.makeText(getActivity(), text, length).show();
    }
  }

  public void showText(int resId, int length) {
    if (getActivity() != null) {
      Toast.makeText(getActivity(), resId, length).show();
    }
  }

  void startPlayActivity(Video video) {
    // FB videos need a valid src and an attached fragment to open the player.
    if ((video.type == VideoType.FB_VIDEO) &&
            (Utility.isValid(video.src) && isAdded())) {
      startActivity(
              PlayVideo.getIntent(getActivity(), video.src, video.srcHQ));
    } else if (video.type == VideoType.YT_VIDEO) {
      try {
        // The vnd.youtube URI opens the YouTube app; if no activity handles it, the web watch URL
        // is opened instead.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("vnd.youtube:" + video.id));
        startActivity(intent);
      } catch (ActivityNotFoundException ex) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/watch?v=" + video.id));
        startActivity(intent);
      }
    } else if (video.type == VideoType.GIF) {
      startActivity(ImageActivity.getIntent(getActivity(), video.thumbnail, video.src));
    } else {
      // Any other type, or an FB video without a valid src, shows an error.
      showText(R.string.error_occurred, Toast.LENGTH_SHORT);
    }
  }
}
