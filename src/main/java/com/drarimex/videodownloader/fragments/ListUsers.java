/*
 * Shows a searchable list of the signed-in account's friends, groups or pages, chosen by the Type
 * passed through getBundle. Each Type has its own private cache file. dataAreReady fills that file
 * from the FacebookServer singleton when it is missing, and the fragment reads it in onCreate and
 * again after a menu refresh. originalFriendsList holds every cached user, while friendsList is
 * what the adapter, the filter and item clicks all index. The filter replaces friendsList with a
 * subset of matches and puts the full list back when the query is cleared.
 */
package com.drarimex.videodownloader.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.drarimex.videodownloader.MainActivity;
import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.Utility;
import com.drarimex.videodownloader.components.RoundedCorners;
import com.drarimex.videodownloader.model.User;
import com.drarimex.videodownloader.server.FacebookServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ListUsers extends BaseFragment implements  AdapterView.OnItemClickListener {

    private static final String TAG = "ListUsers";
    /**
     * Bundle key under which getBundle stores the Type and onCreate reads it back.
     */
    private static final String INTENT_KEY = "type";
    /**
     * Separator between the five fields of each cache line, used both when writing and when
     * splitting lines on read.
     */
    private static final String DELIM = ":page_delim:";

    public enum Type {FRIENDS, GROUPS, PAGES;}

    private FriendListAdapter adapter;

    /**
     * Full list read from the cache, never null once onCreate has run; an empty cache becomes an
     * empty list.
     */
    List<User> originalFriendsList;
    /**
     * List currently shown, either the same object as originalFriendsList or a filtered subset;
     * getCount, getView and onItemClick all index it, so positions always agree.
     */
    List<User> friendsList;
    /**
     * Snapshot of favourite users taken in onCreateView, used only to decide the star shown when a
     * row is bound.
     */
    private List<User> favList;
    ListView friendsListView;

    /**
     * Last search text, updated only in onQueryTextChange; it survives rotation because
     * setRetainInstance keeps this instance, and onCreateOptionsMenu restores it.
     */
    private String lastQuery = "";
    private Type listType;

    /**
     * Row views cached in the row's tag so recycled rows skip findViewById; checked mirrors the
     * star state that the star's click listener toggles.
     */
    private static class ViewHolder {
        ImageView profilePic;
        TextView name;
        ImageView pref;
        boolean checked;
    }

    /**
     * Arguments for this fragment; onCreate expects exactly this key and casts it back to Type.
     */
    public static Bundle getBundle(Type type) {
        Bundle args = new Bundle();
        args.putSerializable(INTENT_KEY, type);
        return args;
    }

    public interface Callback {
        /**
         * @param failed true if the callback is fired due to an error
         */
        void onCompleted(boolean failed);
    }

    /**
     *
     * @param callback if given argument is true, it means that getting friends failed, false otherwise
     * {@link #downloadAndWriteFriends(MainActivity, Type, Callback)}
     */
    public static void dataAreReady(Type type, MainActivity context, Callback callback) {
        // The whole cache is parsed only to test it: null means the file is missing, unreadable,
        // malformed or empty, and any of these triggers a download.
        List<User> cache = getFriendsFromCache(context, type);
        if (cache != null) {
            // A cache hit reports success at once, with no dialog and no network call.
            callback.onCompleted(false);
        } else {
            downloadAndWriteFriends(context, type, callback);
        }
    }

    private static void downloadAndWriteFriends(MainActivity context, Type type, Callback callback) {
        // Without a connection the caller is told of failure before any dialog or loading state is
        // set up.
        if (!context.checkConnection()) {
            callback.onCompleted(true);
            return;
        }
        context.setLoading(true);
        final ProgressDialog spinner = new ProgressDialog(context);
        spinner.setTitle(R.string.loading);
        spinner.setMessage(context.getString(R.string.wait_please));
        spinner.setCanceledOnTouchOutside(false);
        // Any dismissal, including the one in onCompleted or a back press (touch outside is
        // disabled but the dialog stays cancelable), stops the server's current action and clears
        // the loading flag.
        spinner.setOnDismissListener(dialog -> {
            FacebookServer.getInstance().stopCurrentAction();
            context.setLoading(false);
        });
        spinner.show();
        final String found = context.getString(R.string.found_users);
        FacebookServer.UsersCallback usersCallback = new FacebookServer.UsersCallback() {
            // onProgress receives per-batch counts, so they are summed here; batches of 50 and 30
            // show a total of 80.
            int total = 0;
            @Override
            public void onCompleted(FacebookServer.Result result, List<User> users) {
                // isAlive guards every UI call because the download can finish after the activity
                // is gone.
                if (context.isAlive())
                    context.setLoading(false);
                if (context.isAlive() && spinner.isShowing())
                    spinner.dismiss();
                switch (result) {
                    case OK:
                        // Only an OK result writes the cache; an OK with no users writes an empty
                        // file, which getFriendsFromCache later reads back as null.
                        writeFriendsToCache(users, context, type);
                        callback.onCompleted(false);
                        break;
                    default:
                        callback.onCompleted(true);
                }
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void onProgress(int count) {
                total += count;
                String msg = context.getString(R.string.long_process_warning);
                if (type == Type.PAGES)
                    msg += "\n" + context.getString(R.string.pages_warning);
                // Builds the warning text, a blank line, then the found label, the running total
                // and the lowercased type, for example 80 and "groups".
                spinner.setMessage(String.format("%s%n%n%s %d %s", msg, found, total, type.name().toLowerCase()));
            }
        };

        // GROUPS and FRIENDS pick their own server calls; every other type loads pages.
        if (type == Type.FRIENDS)
            FacebookServer.getInstance().getFriends(usersCallback);
        else if (type == Type.GROUPS)
            FacebookServer.getInstance().getGroups(usersCallback);
        else
            FacebookServer.getInstance().getPages(usersCallback);
    }

    @Override
    public String getTitle() {
        return  listType == Type.FRIENDS ? getString(R.string.friends) :
                listType == Type.GROUPS ? getString(R.string.groups) :
                        getString(R.string.pages);
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the lists, the adapter state and lastQuery across configuration changes instead of
        // rereading the cache.
        setRetainInstance(true);

        // Requires arguments built by getBundle.
        listType = (Type) getArguments().getSerializable(INTENT_KEY);
        originalFriendsList = getFriendsFromCache(getActivity(), listType);
        if (originalFriendsList == null) {
            // A missing or empty cache shows a short message and falls back to an empty list, so
            // the adapter never sees null.
            showText(String.format(getStringSafe(R.string.no_users_found), listType.name().toLowerCase()), Toast.LENGTH_SHORT);
            originalFriendsList = new ArrayList<>();
        }
        friendsList = originalFriendsList;
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A new SearchView is built every time the menu is created, which is why lastQuery has to
        // be restored by hand.
        SearchView searchView = new SearchView(getActionBar().getThemedContext());
        searchView.setQueryHint(getStringSafe(R.string.menu_search));
        // restore search after a rotation
        if (lastQuery.length() > 0) {
            searchView.setQuery(lastQuery, false);
            searchView.setIconified(false);
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                // Each keystroke runs the filter; previousConstraintLength inside the adapter
                // decides whether the search restarts from the full list.
                adapter.getFilter().filter(newText);
                lastQuery = newText;
                return true;
            }

            public boolean onQueryTextSubmit(String query) {
                adapter.getFilter().filter(query);
                return true;
            }
        });

        MenuItem searchItem = menu.add(R.string.menu_search).setIcon(R.drawable.ic_search_black_24dp);
        MenuItemCompat.setActionView(searchItem, searchView);
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        Utility.setWhiteIcon(searchItem);

        // The string resource id also serves as the item id (group 1, order 15), and
        // onOptionsItemSelected matches on it.
        MenuItem refItem = menu.add(1, R.string.menu_refresh, 15, R.string.menu_refresh).setIcon(R.drawable.ic_refresh_black_24dp);
        MenuItemCompat.setShowAsAction(refItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        Utility.setWhiteIcon(refItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list, container, false);
        // Reads favourites each time the view is created, so returning to this screen picks up
        // changes made elsewhere.
        favList = Bookmarks.getFavoriteUsers(getActivity());

        adapter = new FriendListAdapter();
        friendsListView = v.findViewById(R.id.list);
        friendsListView.setOnItemClickListener(this);
        friendsListView.setAdapter(adapter);
        friendsListView.setTextFilterEnabled(true);

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions index friendsList, which is the filtered list while a search is active.
        User user = friendsList.get(position);
        UserFeed.openFragment(getMainActivity(), user);
        Utility.hideKeyboard(getMainActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.menu_refresh) {
            showText(R.string.loading, Toast.LENGTH_SHORT);
            // On success the list is reloaded from the file just written rather than taken from
            // the callback, and the display returns to the unfiltered list.
            downloadAndWriteFriends(getMainActivity(), listType, failed -> {
                if (!failed) {
                    originalFriendsList = getFriendsFromCache(getActivity(), listType);
                    if (originalFriendsList == null) {
                        showText(String.format(getStringSafe(R.string.no_users_found), listType.name().toLowerCase()), Toast.LENGTH_SHORT);
                        originalFriendsList = new ArrayList<>();
                    }
                    friendsList = originalFriendsList;
                    adapter.notifyDataSetChanged();
                }
            });
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Reads one user per line, in the field order writeFriendsToCache uses: name, id, wallUrl,
     * imageUrl and type name. A missing file or a line with fewer than five fields returns null,
     * and so does a file with no lines.
     */
    private static List<User> getFriendsFromCache(Context context, Type type) {
        String where = type == Type.FRIENDS ? "fcache" :
                type == Type.GROUPS ? "gcache" :
                        "pcache";
        try {
            FileInputStream fIn = context.openFileInput(where);
            InputStreamReader isr = new InputStreamReader(fIn);
            BufferedReader buffreader = new BufferedReader(isr);
            String readString;
            List<User> list = new ArrayList<>();
            while ((readString = buffreader.readLine()) != null) {
                String[] s = readString.split(DELIM);
                list.add(new User(s[0], s[1], s[2], s[3], User.Type.valueOf(s[4])));
            }
            buffreader.close();
            if (!list.isEmpty())
                return list;
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Overwrites the type's cache file with one line per user; write errors are only printed, so
     * the caller still reports success.
     */
    private static void writeFriendsToCache(List<User> users, Context context, Type type) {
        String where = type == Type.FRIENDS ? "fcache" :
                type == Type.GROUPS ? "gcache" :
                        "pcache";
        try {
            FileOutputStream stream = context.openFileOutput(where, Context.MODE_PRIVATE);
            PrintWriter pw = new PrintWriter(stream);
            for (User u : users) {
                // Produces name, id, wallUrl, imageUrl and type name joined by DELIM, then a
                // newline.
                pw.write(u.name + DELIM + u.id + DELIM + u.wallUrl + DELIM + u.imageUrl + DELIM + u.type.name() + "\n");
            }
            pw.flush();
            pw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads and replaces the outer friendsList directly instead of keeping its own copy.
     */
    private class FriendListAdapter extends BaseAdapter implements Filterable {
        /**
         * Length of the last non-empty query, used to tell a narrowing query from a shorter one.
         */
        int previousConstraintLength = 0;
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        RequestOptions options = new RequestOptions().transform(new RoundedCorners());

        public int getCount() {
            return friendsList.size();
        }

        /**
         * Returns no item and id 0, so callers must look users up in friendsList by position, as
         * onItemClick does.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * A new Filter is returned on each call, but previousConstraintLength lives in the
         * adapter, so it carries over between them.
         */
        public Filter getFilter() {
            return new Filter() {

                @SuppressLint("DefaultLocale")
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // An empty or null query shows the full list.
                    if (constraint == null || constraint.length() == 0) {
                        results.values = originalFriendsList;
                        results.count = originalFriendsList.size();
                    } else {
                        // check whether we are coming from a backspace. In this case the filter list will be larger, so we change
                        // the source
                        List<User> filterList = new ArrayList<>();
                        // A query no longer than the last one restarts from the full list. A
                        // longer one searches only the current matches, because adding characters
                        // can only narrow them: "an" after "a" searches the "a" results, and "a"
                        // after "an" searches everyone.
                        if (constraint.length() <= previousConstraintLength) {
                            friendsList = originalFriendsList;
                        }
                        previousConstraintLength = constraint.length();

                        for (User _friend : friendsList) {
                            // Case-insensitive substring match on the name, lowercased in the
                            // default locale.
                            if (_friend.name.toLowerCase().contains(constraint.toString().toLowerCase()))
                                filterList.add(_friend);
                        }
                        results.values = filterList;
                        results.count = filterList.size();
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Swaps in the matches and redraws the list.
                    friendsList = (List<User>) results.values;
                    notifyDataSetChanged();
                }
            };
        }


        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.friend_item, parent, false);
                holder.profilePic = convertView.findViewById(R.id.profile_pic);
                holder.name = convertView.findViewById(R.id.name);
                holder.pref = convertView.findViewById(R.id.prefButton);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            final User friend = friendsList.get(position);

            // An empty image URL is passed as null rather than as an empty string.
            Glide.with(ListUsers.this)
                    .load(Utility.isEmpty(friend.imageUrl) ? null : friend.imageUrl)
                    .apply(options)
                    .into(holder.profilePic);

            // Star state comes from the favList snapshot each time a row is bound.
            holder.checked = favList.contains(friendsList.get(position));

            try {
                holder.name.setText(friend.name);
            } catch (Exception e) {
                holder.name.setText("");
            }

            if (holder.checked)
                holder.pref.setImageResource(R.drawable.ic_star_black_24dp);
            else
                holder.pref.setImageResource(R.drawable.ic_star_border_black_24dp);

            // The listener is replaced on every bind, so it always acts on the user now in this
            // row and updates both the stored favourites and the holder flag.
            holder.pref.setOnClickListener(v -> {
                if (holder.checked) {
                    // click when checked, so we want to remove friend from favorites
                    Bookmarks.removeFavorite(getActivity(), friend);
                    holder.pref.setImageResource(R.drawable.ic_star_border_black_24dp);
                    holder.checked = false;
                } else {
                    // click when not checked, so we want to add friend to favorites
                    Bookmarks.addFavorite(getActivity(), friend);
                    holder.pref.setImageResource(R.drawable.ic_star_black_24dp);
                    holder.checked = true;
                }
            });
            return convertView;
        }
    }
}
