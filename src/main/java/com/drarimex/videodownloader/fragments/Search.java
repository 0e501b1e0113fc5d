/*
 * Runs a people search: a SearchView placed in the action bar submits a query, updateSearch asks
 * FacebookServer for matching users one page at a time, and the results fill a ListView whose star
 * buttons add or remove favorites through Bookmarks. The result list, the last query and the
 * paging offset are kept both by retaining the fragment and through the saved-instance bundle. A
 * footer button fetches the next page for the stored query, and tapping a row opens that user's
 * feed. onCreateOptionsMenu relies on the SearchView built in onCreateView.
 */
package com.drarimex.videodownloader.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.Utility;
import com.drarimex.videodownloader.components.RoundedCorners;
import com.drarimex.videodownloader.model.User;
import com.drarimex.videodownloader.server.FacebookServer;
import com.drarimex.videodownloader.server.FacebookServer.Result;
import com.drarimex.videodownloader.server.FacebookServer.UsersCallback;

import java.util.ArrayList;
import java.util.List;

public class Search extends BaseFragment implements AdapterView.OnItemClickListener  {
	/**
	 * Favorites are read once when the view is built and only decide each row's starting star;
	 * later toggles are tracked in the row holder.
	 */
	private List<User> favList;
	private ListAdapter adapter;
	private ListView listView;
	private ArrayList<User> usersList;
	private SearchView searchView;
	private TextView message;
	/**
	 * The query of the last new search that succeeded; "load more" reuses it, so later edits in
	 * the search box do not change paging.
	 */
	private String lastQuery;
	private Button footerButton;
	/**
	 * offset counts results already requested and grows by 10 per successful page; position is the
	 * row last opened, selected again when the view is rebuilt.
	 */
	private int offset, position;

	@Override
	public String getSubtitle() {
		return null;
	}

	@Override
	public String getTitle() {
		return getString(R.string.menu_search);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the list and position across configuration changes; the
		// bundle branch below covers recreation from saved state.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		if (savedInstanceState!=null) {
			usersList = savedInstanceState.getParcelableArrayList("list");
			lastQuery = savedInstanceState.getString("query");
			offset = savedInstanceState.getInt("offset");
		} else {
			usersList = new ArrayList<>();
			lastQuery = "";
			offset = 0;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Puts the previous query back into the box when the menu is rebuilt, without submitting
		// it.
		if (lastQuery.length()>0) 
			searchView.setQuery(lastQuery, false);
		MenuItem item = menu.add(R.string.menu_search).setIcon(R.drawable.ic_search_black_24dp);
		MenuItemCompat.setActionView(item, searchView);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		Utility.setWhiteIcon(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.list,container,false);
		message = view.findViewById(R.id.infoText);
		message.setText(R.string.search_message);
		message.setTextColor(Color.LTGRAY);
		message.setVisibility(View.VISIBLE);
		message.setTextSize(46);
		
		// The button is added as the list footer; updateSearch disables it while a request runs
		// and after a page that returns no users.
		footerButton = new Button(getActivity());
		footerButton.setText(R.string.load_more);
		footerButton.setOnClickListener(v -> updateSearch(false));

		favList = Bookmarks.getFavoriteUsers(getActivity());
		adapter = new ListAdapter();
		listView = view.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);
		listView.addFooterView(footerButton);
		listView.setVisibility(View.GONE);

		// The action bar's themed context makes the SearchView match the bar's colors.
		searchView = new SearchView(getActionBar().getThemedContext());
		searchView.setIconifiedByDefault(false);
		searchView.setSubmitButtonEnabled(true);
		searchView.setQueryHint(getStringSafe(R.string.menu_search));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextSubmit(String query) {
				Utility.hideKeyboard(getMainActivity());
				updateSearch(true);
				return true;
			}
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to default handling, so a search starts only on
				// submit.
				return false;
			}
		});

		// A retained or restored non-empty list is shown at the last opened row instead of the
		// prompt.
		if (!usersList.isEmpty()) {
			message.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.setSelection(position);
		}
		return view;
	}
	
    private class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private RequestOptions options;

    	private ListAdapter() {
    		mInflater = LayoutInflater.from(getActivity());
    		options = new RequestOptions().transform(new RoundedCorners());
    	}
   		public int getCount() {
   			return usersList.size();
   		}
   		public Object getItem(int index) {
   			return usersList.get(index);
   		}
   		public long getItemId(int index) {
   			return usersList.get(index).hashCode();
   		}
   		/**
   		 * Reuses the recycled row and its ViewHolder when one is passed in, and inflates a new row
   		 * only when convertView is null.
   		 */
   		public View getView(final int index, View convertView, ViewGroup parent) {
   			final ViewHolder holder;
   			View view;
   			if (convertView==null) {
   				holder = new ViewHolder();
   				view = mInflater.inflate(R.layout.friend_item,parent,false);
   				holder.profile_pic = view.findViewById(R.id.profile_pic);
   				holder.name = view.findViewById(R.id.name);
   				holder.pref = view.findViewById(R.id.prefButton);
   				view.setTag(holder);
   			} else {
   				view = convertView;
   				holder = (ViewHolder)view.getTag();
   			}
			User user = usersList.get(index);
			Glide.with(Search.this).load(user.imageUrl).apply(options).into(holder.profile_pic);
   			// Star state comes from the favorites read in onCreateView.
   			holder.checked = favList.contains(usersList.get(index));
   			try {
   				holder.name.setText(user.name);
   			} catch (Exception e) {
   				holder.name.setText("");
   			}
   			if (holder.checked) {
   				holder.pref.setImageResource(android.R.drawable.btn_star_big_on);
   			} else {
   				holder.pref.setImageResource(android.R.drawable.btn_star_big_off);
   			}
			// The listener is bound again on every getView with the current user captured, so a
			// recycled row toggles the user it now shows.
			holder.pref.setOnClickListener(v -> {
				if (holder.checked) {
					Bookmarks.removeFavorite(getActivity(), user);
					holder.pref.setImageResource(android.R.drawable.btn_star_big_off);
					holder.checked = false;
				} else {
					Bookmarks.addFavorite(getActivity(), user);
					holder.pref.setImageResource(android.R.drawable.btn_star_big_on);
					holder.checked = true;
				}
			});
   			return view;
   		}
    }
	/**
	 * Caches the views of one row; checked mirrors whether its star is on.
	 */
	private static class ViewHolder {
		TextView name;
		ImageView pref;
		boolean checked;
		ImageView profile_pic;
	}
	
	/*
	 * Select a profile and visualize the user's wall
	 */
	public void onItemClick(AdapterView<?> parentView, View itemView, int index, long id) {
		User user = usersList.get(index);
		UserFeed.openFragment(getMainActivity(), user);
		// Remembered so that coming back selects this row again.
		position = index;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("list", usersList);
		outState.putString("query", lastQuery);
		outState.putInt("offset", offset);
	}
	
	/**
	 * newSearch true (submit) starts at offset 0 with the box text; false (footer) continues
	 * lastQuery at the current offset. An empty box on a new search shows "no results" without a
	 * request.
	 */
	private void updateSearch(boolean newSearch) {
		if (newSearch && searchView.getQuery().toString().isEmpty()) {
			message.setText(R.string.no_search_results);
			message.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			return;
		}

		String query;
		if (newSearch) {
			offset = 0;
			query = searchView.getQuery().toString();
		} else {
			query = lastQuery;
		}
		setLoading(true);
		// Disabled so a second page request cannot start while this one runs; on an error it stays
		// disabled until a later search succeeds with results.
		footerButton.setEnabled(false);
		FacebookServer.getInstance().searchPeople(query, offset, new UsersCallback() {
			@Override
			public void onCompleted(Result result, List<User> list) {
				setLoading(false);
				// The callback can arrive after the fragment is gone, so the UI is touched only
				// while it is alive.
				if (!isAlive())
					return;

				if (result==Result.OK) {
					// solo se il server risponde OK, aggiorno l'interfaccia
					if (newSearch) {
						usersList.clear();
						// lastQuery changes only on success, so after a failed new search "load
						// more" keeps paging the old query.
						lastQuery = query;
					}
					// Page size is 10: after a new search and one "load more", offset is 20.
					offset += 10;
					
					for (User u : list) {
						// aggiungo gli elementi nella lista
						if (!usersList.contains(u)) {
							usersList.add(u);
						}
					}
					adapter.notifyDataSetChanged();
					
					if (usersList.isEmpty()) {
						// oppure mostro un messaggio se non ci sono risultati
						message.setText(R.string.no_search_results);
						message.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					} else {
						if (newSearch)
							listView.setSelectionAfterHeaderView();
						message.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						// An empty page marks the end, e.g. a page of 0 users disables "load more"
						// while the earlier rows stay.
						footerButton.setEnabled(!list.isEmpty());
					}
				} else if (result==Result.NETWORK_ERROR){
					showText(R.string.timeout, Toast.LENGTH_SHORT);
				} else if (result==Result.SESSION_ERROR){
					showText(R.string.invalid_session, Toast.LENGTH_SHORT);
				} else {
					showText(R.string.fb_error, Toast.LENGTH_SHORT);
				}
			}
			@Override
			public void onProgress(int value) {
			}
		});
	}

}
