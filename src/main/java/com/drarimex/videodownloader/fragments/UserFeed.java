/*
 * Shows the videos on one user's timeline: openFragment puts the User and its name into arguments
 * for MainActivity to load, and loadMore pages through FacebookServer.getUserVideos, passing the
 * next-page URL returned by the previous reply. The footer button fetches the next page unless the
 * end has been reached, the refresh button starts again from the first page, and a progress dialog
 * shows a running count while loading. The video list and its add and clear operations come from
 * BaseListVideos.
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
import com.drarimex.videodownloader.model.User;
import com.drarimex.videodownloader.model.Video;
import com.drarimex.videodownloader.server.FacebookServer;
import com.drarimex.videodownloader.server.FacebookServer.Result;

import java.util.List;
import java.util.Locale;

public class UserFeed extends BaseListVideos {
	private static final String INTENT_FRIEND = "friend";
	private User friend;
	/**
	 * Next-page URL from the last successful reply; null asks for the first page.
	 */
	private String lastUrl;
	private ProgressDialog dialog;
	/**
	 * firstStart makes only the first view creation load automatically; wallEnded is set when a
	 * reply has no next URL.
	 */
	private boolean firstStart = true, wallEnded = false;

	public static void openFragment(MainActivity activity, User user) {
		Bundle args = new Bundle();
		args.putParcelable(INTENT_FRIEND, user);
		args.putString(INTENT_USERNAME, user.name);
		activity.loadFragment(UserFeed.class, args);
	}

	@Override
	public String getSubtitle() {
		return getString(R.string.timeline_videos);
	}

	@Override
	public String getTitle() {
		return friend.name;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		dialog = new ProgressDialog(getActivity());
		dialog.setTitle(R.string.loading);
		dialog.setMessage(getString(R.string.wait_please));
		dialog.setCanceledOnTouchOutside(false);
		enableFooterButton(v -> {
			if (wallEnded) {
				showText(R.string.feed_ended, Toast.LENGTH_SHORT);
			} else {
				loadMore(false);
			}
		});
		enableRefreshButton(v -> {
			loadMore(true);
		});
		
		// Read before loadMore, which passes it to the request; getTitle also depends on it.
		friend = getArguments().getParcelable(INTENT_FRIEND);
		if (firstStart) {
			firstStart = false;
			loadMore(false);
		}
		return view;
	}
	
	@Override
	public void onStop() {
		// Dismissed so the dialog is not left showing while the fragment is stopped.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onStop();
	}

	private void loadMore(final boolean resetList) {
		if (!getMainActivity().checkConnection())
			return;
		
		setRefreshing(true);
		// Refresh resets paging, but the old videos are cleared only once new ones arrive, so they
		// stay visible if the refresh returns nothing.
		if (resetList) {
			wallEnded = false;
			lastUrl = null;
		}
		if (isAlive() && !dialog.isShowing()) {
			dialog.setMessage(getString(R.string.wait_please));
			dialog.show();
		}
		
		FacebookServer.getInstance().getUserVideos(friend, lastUrl, new FacebookServer.VideosCallback() {
			@Override
			public void onCompleted(Result result, String nextUrl, List<Video> newVideos) {
				setRefreshing(false);
				if (!isAlive())
					return;
				if (dialog.isShowing())
					dialog.dismiss();

				// Count before adding: 12 before and still 12 after means this page added nothing,
				// and the "try again" hint is shown.
				int previous = videos.size();
				if (!newVideos.isEmpty()) {
					if (resetList) {
						clearVideos();
					}
					addVideos(newVideos);
				}

				if (result==Result.OK) {
					// Updated only on success, so after an error the next attempt asks for the
					// same page.
					lastUrl = nextUrl;
					if (nextUrl==null) {
						wallEnded = true;
						showText(R.string.feed_ended, Toast.LENGTH_SHORT);
					} else {
						if (videos.size()==previous || videos.isEmpty()) {
							showText(R.string.try_again_feed, Toast.LENGTH_SHORT);
						}
					}
				} else if (result==Result.NETWORK_ERROR) {
					showText(R.string.timeout, Toast.LENGTH_SHORT);
				} else if (result==Result.SESSION_ERROR){
					showText(R.string.invalid_session, Toast.LENGTH_SHORT);
				} else {
					showText(R.string.fb_error, Toast.LENGTH_SHORT);
				}
			}
			@Override
			public void onProgress(int value) {
				// value is the number of videos found so far; zero leaves the default message.
				if (value>0)
					dialog.setMessage(String.format(Locale.getDefault(), "Found %d videos", value));
			}
		});
	}
}
