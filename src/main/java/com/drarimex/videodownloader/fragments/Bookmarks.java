/*
 * Keeps bookmarked users and videos in two private SharedPreferences files and shows them in a
 * two-tab pager. Each entry is keyed by the object's id and holds its state string. The static
 * lists users and videos are loaded from those files on the first get call and are then shared by
 * every caller. The add and remove methods write the preference file and also update the matching
 * list once it is loaded. UsersBookmarks binds rows to the shared user list and removes an entry
 * through each row's button, and VideoBookmarks gives the shared video list to its base class.
 */
package com.drarimex.videodownloader.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import android.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.Utility;
import com.drarimex.videodownloader.components.RoundedCorners;
import com.drarimex.videodownloader.model.User;
import com.drarimex.videodownloader.model.Video;
import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Bookmarks extends BaseFragment {

	/**
	 * Preference file names; inside each file the keys are user or video ids.
	 */
	private final static String PREFS_USERS = "pref_user";
	private final static String PREFS_VIDEOS = "pref_videos";
	/**
	 * Null until getFavoriteUsers first runs, so add and remove calls made before that touch only
	 * the preference file, which the later load then reads.
	 */
	private static List<User> users;
	private static List<Video> videos;

	@Override
	public String getTitle() {
		return getString(R.string.bookmarks);
	}

	@Override
	public String getSubtitle() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must contain both R.id.pager and R.id.sliding_tabs.
		final View rootView = inflater.inflate(R.layout.fragment_pager, container, false);

		// The child fragment manager makes the two pages nested fragments owned by this one.
		PagerAdapter mPagerAdapter = new PagerAdapter(getChildFragmentManager());

		ViewPager mViewPager = rootView.findViewById(R.id.pager);
		mViewPager.setAdapter(mPagerAdapter);

		TabLayout tabLayout = rootView.findViewById(R.id.sliding_tabs);
		// Tab labels come from PagerAdapter.getPageTitle.
		tabLayout.setupWithViewPager(mViewPager);

		// 4 dp converted to pixels for the current screen density.
		ViewCompat.setElevation(tabLayout, Utility.getPxFromDp(getContext(), 4));

		return rootView;
	}

	public static class UsersBookmarks extends BaseFragment implements AdapterView.OnItemClickListener {

		public static UsersBookmarks newInstance() {
			return new UsersBookmarks();
		}

		@Override
		public String getTitle() {
			return getString(R.string.bookmarks);
		}

		@Override
		public String getSubtitle() {
			return null;
		}

		private final static class ViewHolder {
			ImageView profile_pic;
			TextView name;
			ImageView pref;
		}
		private ListView friendsListView;
		private FriendListAdapter adapter;
		private List<User> usersList;
		private TextView message;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final View rootView = inflater.inflate(R.layout.list, container, false);

			// This is the same list object as the static cache, so additions and removals
			// elsewhere show up here once the adapter is notified.
			usersList = getFavoriteUsers(getActivity());
			adapter = new FriendListAdapter();

			friendsListView = rootView.findViewById(R.id.list);

			friendsListView.setOnItemClickListener(this);
			friendsListView.setAdapter(adapter);
			friendsListView.setTextFilterEnabled(true);

			message = rootView.findViewById(R.id.infoText);
			message.setText(R.string.no_bookmarks_to_show);
			message.setTextColor(Color.LTGRAY);
			message.setVisibility(usersList.isEmpty() ? View.VISIBLE : View.GONE);
			// A bare number is read in sp units.
			message.setTextSize(46);

			return rootView;
		}

		/**
		 * Positions index usersList directly, matching getItemId.
		 */
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			User user = usersList.get(position);

			UserFeed.openFragment(getMainActivity(), user);

			Utility.hideKeyboard(getMainActivity());
		}

		private class FriendListAdapter extends BaseAdapter {
			private LayoutInflater mInflater;
			private RequestOptions options;

			FriendListAdapter() {
				mInflater = LayoutInflater.from(getActivity());
				options = new RequestOptions()
						.transform(new RoundedCorners());
			}

			public int getCount() {
				// Null while onCreateView is still running, because the adapter is attached before
				// message is assigned; checking here keeps the empty hint correct after the last
				// row is removed.
				if (message != null) {
					message.setVisibility(usersList.isEmpty() ? View.VISIBLE : View.GONE);
				}

				return usersList.size();
			}

			public Object getItem(int position) {
				return usersList.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {

				// Stays null, so a user without a valid imageUrl gives Glide a null model.
				String profile_pic = null;

				final ViewHolder holder;
				// Standard view-holder reuse: row views are looked up once per inflated row, then
				// read back from the tag.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.friend_item, parent, false);
					holder.profile_pic = convertView.findViewById(R.id.profile_pic);
					holder.name = convertView.findViewById(R.id.name);
					holder.pref = convertView.findViewById(R.id.prefButton);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final User user = usersList.get(position);

				Glide.with(UsersBookmarks.this).load(Utility.isValid(user.imageUrl) ? user.imageUrl : profile_pic).apply(options).into(holder.profile_pic);

				try {
					holder.name.setText(user.name);
				} catch (Exception e) {
					holder.name.setText("");
				}

				// Set again on every bind so a recycled row captures its current user.
				holder.pref.setOnClickListener(v -> {
					removeFavorite(getActivity(), user);
					usersList.remove(user);
					adapter.notifyDataSetChanged();
				});

				return convertView;
			}

		}

	}

	public static class VideoBookmarks extends BaseListVideos {

		public static VideoBookmarks newInstance() {

			VideoBookmarks fragment = new VideoBookmarks();
			// Arguments come from the base class's getIntent with "Me".
			fragment.setArguments(getIntent("Me"));

			return fragment;
		}

		@Override
		public String getTitle() {
			return getString(R.string.bookmarks);
		}

		@Override
		public String getSubtitle() {
			return null;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// The shared favorites list is passed in before the base class creates the view.
			setVideosList(getFavoriteVideos(getActivity()));

			// Refreshes the list whenever the saved-video state reports a change.
			setSavedVideosChangeListener(s -> adapter.notifyDataSetChanged());

			return super.onCreateView(inflater, container, savedInstanceState);
		}

	}

	public static class PagerAdapter extends FragmentPagerAdapter {
		Fragment frag1, frag2;

		/**
		 * Both pages are built once here and returned again on every getItem call.
		 */
		PagerAdapter(FragmentManager fm) {
			super(fm);
			frag1 = UsersBookmarks.newInstance();
			frag2 = VideoBookmarks.newInstance();
		}

		@Override
		public Fragment getItem(int position) {

			// Position 0 is the video page and position 1 the people page, matching getPageTitle.
			if (position == 0)
				return frag2;
			else
				return frag1;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0)
				return "VIDEOS";
			else
				return "PEOPLE";
		}
	}

	//CRUD FAVORITES
	public static void addFavorite(final Context context, final Video video) {
		// A null context skips both the preference write and the cache update.
		if (context == null)
			return;

		// The date is set before getStateString runs, so the stored state includes it, formatted
		// in the default locale.
		video.date = DateFormat.getDateInstance().format(new Date());
		// Keyed by id, so bookmarking the same id again overwrites the stored entry, but the
		// cached list gains a second element.
		context.getSharedPreferences(PREFS_VIDEOS, Context.MODE_PRIVATE).edit().putString(video.id, video.getStateString()).apply();

		// If the cache isn't loaded yet, the next getFavoriteVideos reads this entry from
		// preferences.
		if (videos != null)
			videos.add(video);
	}

	public static void addFavorite(final Context context, final User user) {
		// No null check on context here; the cache is updated before the write.
		if (users != null)
			users.add(user);

		SharedPreferences.Editor edit = context.getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE).edit();
		edit.putString(user.id, user.getStateString());
		edit.apply();
	}

	public static void removeFavorite(final Context context, final Video video) {

		// Uses List.remove(Object), so the match depends on Video's equals.
		if (videos != null)
			videos.remove(video);

		SharedPreferences.Editor edit = context.getSharedPreferences(PREFS_VIDEOS, Context.MODE_PRIVATE).edit();
		edit.remove(video.id);
		edit.apply();
	}

	public static void removeFavorite(final Context context, final User user) {
		if (context == null)
			return;

		context.getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE).edit().remove(user.id).apply();

		if (users != null)
			users.remove(user);
	}

	public static List<Video> getFavoriteVideos(final Context context) {
		if (videos == null) {
			// Reads every entry once; list order follows the map's iteration, not bookmark order.
			Map<String, ?> videosMap = context.getSharedPreferences(PREFS_VIDEOS, Context.MODE_PRIVATE).getAll();

			videos = new ArrayList<>(videosMap.size());

			for (Map.Entry<String, ?> vEntry : videosMap.entrySet()) {
				// The cast assumes every value was stored as a String, as addFavorite does.
				Video video = new Video((String) vEntry.getValue());
				videos.add(video);
			}
		}

		return videos;
	}

	public static List<User> getFavoriteUsers(final Context context) {
		if (users == null) {
			// Same one-time load as getFavoriteVideos, building User objects from the stored state
			// strings.
			Map<String, ?> usersMap = context.getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE).getAll();

			users = new ArrayList<>(usersMap.size());

			for (Map.Entry<String, ?> uEntry : usersMap.entrySet()) {
				User user = new User((String) uEntry.getValue());
				users.add(user);
			}
		}

		return users;
	}

}
