/*
 * Lists the current user's own videos of one chosen category, fetched page by page from
 * FacebookServer. openFragment packs the category into the arguments, and onCreateView reads it
 * back. onCreateView also builds a progress dialog, wires the footer and refresh buttons to
 * loadMore, and starts the first load once per instance. loadMore sends the stored next-page URL.
 * Its callback appends to or replaces the list, stores the following URL, marks the feed as ended
 * when none comes back, and may issue one retry. lastUrl and wallEnded carry the paging state from
 * one call to the next.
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

public class ActivityVideos extends BaseListVideos {

  private static final String INTENT_TYPE = "type";

  private Type type;
  /**
   * Lives on the instance rather than the view, so a recreated view does not trigger a second
   * initial load.
   */
  private boolean firstStart = true;
  /**
   * Set when the server reports no next page; the footer button then only shows a message until a
   * refresh clears it.
   */
  private boolean wallEnded = false;
  private ProgressDialog dialog;
  /**
   * URL of the next page to request; null asks for the first page.
   */
  private String lastUrl;

  /**
   * resetList true restarts from the first page and replaces the list, but only once a non-empty
   * batch arrives. allowRetry permits one automatic follow-up request when a page yields nothing
   * new.
   */
  private void loadMore(final boolean resetList, final boolean allowRetry) {
    if (!getMainActivity().checkConnection()) {
      return;
    }
    // Paging state is cleared before the request so the request itself starts from the first page.
    if (resetList) {
      wallEnded = false;
      lastUrl = null;
    }
    if (isAlive() && !dialog.isShowing()) {
      dialog.setMessage(getString(R.string.wait_please));
      dialog.show();
    }
    FacebookServer.getInstance().getActivityVideos(type, lastUrl, new FacebookServer.VideosCallback() {
      @Override
      public void onProgress(int videosFound) {
        // A zero count leaves the "wait" message in place.
        if (videosFound > 0) {
          dialog.setMessage(String.format(Locale.getDefault(), "Found %d videos", videosFound));
        }
      }

      @Override
      public void onCompleted(FacebookServer.Result result, String nextPageUrl, List<Video> batch) {
        // The fragment may have been removed while the request ran, so nothing touches the UI
        // then.
        if (!isAlive()) {
          return;
        }
        if (dialog.isShowing()) {
          dialog.dismiss();
        }
        // The size is taken before adding so the check below can tell whether the list actually
        // grew.
        int size = videos.size();
        if (!batch.isEmpty()) {
          // Clearing only when a non-empty batch arrives keeps the old list on screen if a refresh
          // returns nothing.
          if (resetList) {
            clearVideos();
          }
          addVideos(batch);
        }
        if (result == FacebookServer.Result.OK) {
          lastUrl = nextPageUrl;
          // A successful response with no next URL means the feed has ended.
          if (lastUrl == null) {
            wallEnded = true;
            showText(R.string.feed_ended, Toast.LENGTH_SHORT);
          } else if (videos.size() == size || batch.isEmpty()) {
            if (allowRetry) {
              // could have videos in the next request; a refresh whose batch replaced the list
              // goes on from its next page
              loadMore(resetList && batch.isEmpty(), false);
            } else {
              showText(R.string.try_again_feed, Toast.LENGTH_SHORT);
            }
          }
        } else if (result == FacebookServer.Result.NETWORK_ERROR) {
          showText(R.string.timeout, Toast.LENGTH_SHORT);
        } else if (result == FacebookServer.Result.SESSION_ERROR) {
          showText(R.string.invalid_session, Toast.LENGTH_SHORT);
        } else {
          showText(R.string.fb_error, Toast.LENGTH_SHORT);
        }
      }
    });
  }

  /**
   * The username argument is fixed to "Me" for every category; the type is stored as a
   * Serializable for onCreateView.
   */
  public static void openFragment(MainActivity activity, Type type) {
    Bundle args = new Bundle();
    args.putString(INTENT_USERNAME, "Me");
    args.putSerializable(INTENT_TYPE, type);
    activity.loadFragment(ActivityVideos.class, args);
  }

  @Override
  public String getTitle() {
    return "Me";
  }

  @Override
  public String getSubtitle() {
    switch (type) {
      case LIKED:
        return getString(R.string.liked_videos);
      case SAVED:
        return getString(R.string.saved_videos);
      case UPLOADED:
        return getString(R.string.posts_by_you);
      case TAGGED:
        return getString(R.string.tagged_videos);
      case WATCHED:
        return getString(R.string.watched_videos);
      default:
        return getString(R.string.liked_videos);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    // type must be read here, before the first loadMore, because the request and getSubtitle both
    // depend on it.
    type = (Type) getArguments().getSerializable(INTENT_TYPE);
    dialog = new ProgressDialog(getActivity());
    dialog.setTitle(R.string.loading);
    dialog.setCanceledOnTouchOutside(false);
    // The footer button loads the next page with one retry allowed, unless the feed is known to
    // have ended.
    enableFooterButton(v -> {
      if (wallEnded) {
        showText(R.string.feed_ended, Toast.LENGTH_SHORT);
      } else {
        loadMore(false, true);
      }
    });
    // Refresh restarts paging from the first page.
    enableRefreshButton(v -> loadMore(true, true));
    if (firstStart) {
      firstStart = false;
      loadMore(false, true);
    }
    return view;
  }

  @Override
  public void onStop() {
    // Dismissed here so the dialog is not left over the activity after the fragment stops.
    if (dialog.isShowing()) {
      dialog.dismiss();
    }
    super.onStop();
  }

  /**
   * Category of the user's videos, passed to getActivityVideos and mapped to a subtitle.
   */
  public enum Type {
    LIKED,
    TAGGED,
    UPLOADED,
    SAVED,
    WATCHED;
  }
}
