/*
 * Loads the account's news-feed videos one page at a time into the video list inherited from
 * BaseListVideos. lastUrl is the paging cursor, where null means the first page. The footer button
 * asks for the next page, refresh starts over, and wallEnded is set once the server returns no
 * next URL. The first page is requested only once per retained instance.
 */
package com.drarimex.videodownloader.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.drarimex.videodownloader.MainActivity;
import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.model.Video;
import com.drarimex.videodownloader.server.FacebookServer;

import java.util.List;
import java.util.Locale;

public class NewsFeed extends BaseListVideos {

    private ProgressDialog dialog;

    private String lastUrl;
    private boolean firstStart = true;
    private boolean wallEnded = false;

    /**
     * When first is true the cursor and the end flag are reset; the existing videos are cleared
     * only once the new first page actually returns videos.
     */
    private void loadMore(boolean first) {
        setRefreshing(true);
        if (first) {
            wallEnded = false;
            lastUrl = null;
        }

        // One dialog is reused, so it is shown only if not already visible.
        if (isAlive() && !dialog.isShowing()) {
            dialog.setMessage(getString(R.string.wait_please));
            dialog.show();
        }
        FacebookServer.getInstance().getNewsFeedVideos(lastUrl, new FacebookServer.VideosCallback() {
            @Override
            public void onProgress(int count) {
                // Shows the count as given, without summing it.
                if (count > 0) dialog.setMessage(String.format(Locale.getDefault(), "Found %d videos", count));
            }

            @Override
            public void onCompleted(FacebookServer.Result result, String nextUrl, List<Video> videos) {
                setRefreshing(false);
                // Refreshing is turned off even when the fragment has gone, but nothing else
                // touches the UI in that case.
                if (!isAlive()) return;
                if (dialog.isShowing())
                    dialog.dismiss();
                // The list size before adding, compared afterwards to tell whether this page added
                // anything.
                int previous = NewsFeed.this.videos.size();

                if (!videos.isEmpty()) {
                    if (first)
                        clearVideos();
                    addVideos(videos);
                }

                if (result == FacebookServer.Result.OK) {
                    lastUrl = nextUrl;
                    // A null next URL means the feed has ended; after that the footer only repeats
                    // the message.
                    if (nextUrl == null) {
                        wallEnded = true;
                        showText(R.string.feed_ended, Toast.LENGTH_SHORT);
                    } else if (NewsFeed.this.videos.size() == previous || videos.isEmpty()) {
                        showText(R.string.try_again_feed, Toast.LENGTH_SHORT);
                    }
                } else if (result == FacebookServer.Result.NETWORK_ERROR)
                    showText(R.string.timeout, Toast.LENGTH_SHORT);
                else if (result == FacebookServer.Result.SESSION_ERROR)
                    showText(R.string.invalid_session, Toast.LENGTH_SHORT);
                else
                    showText(R.string.fb_error, Toast.LENGTH_SHORT);
            }
        });
    }

    public static void openFragment(MainActivity activity) {
        Bundle args = new Bundle();
        // The username argument is set to "Me" for the inherited fragment code.
        args.putString(INTENT_USERNAME, "Me");
        activity.loadFragment(NewsFeed.class, args);
    }

    @Override
    public String getTitle() {
        return getString(R.string.feed);
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        dialog = new ProgressDialog(getActivity());
        dialog.setTitle(R.string.loading);
        dialog.setMessage(getString(R.string.wait_please));
        dialog.setCanceledOnTouchOutside(false);

        enableFooterButton(view -> {
            if (wallEnded)
                showText(R.string.feed_ended, Toast.LENGTH_SHORT);
            else
                loadMore(false);
        });

        enableRefreshButton(view -> loadMore(true));

        // With the instance retained, only the first view creation triggers a load; later
        // recreations, such as after rotation, keep the loaded videos.
        if (firstStart) {
            firstStart = false;
            loadMore(false);
        }

        return v;
    }

    @Override
    public void onStop() {
        // Dismisses the dialog on stop so it does not stay attached to a window that is going
        // away; onCreateView creates a fresh one.
        if (dialog.isShowing())
            dialog.dismiss();
        super.onStop();
    }
}
