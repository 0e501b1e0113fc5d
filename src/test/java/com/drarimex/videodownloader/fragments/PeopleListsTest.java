/*
 * Covers the people lists: friends, groups and pages with their cache files fcache, gcache and
 * pcache, people search with paging, and bookmarks of people and videos. Bookmarks keeps its users
 * and videos in static fields. forgetBookmarks nulls both before each test and again partway
 * through some tests, so the next read has to come from stored data, which is how persistence
 * across a restart is checked. open waits for a fresh fragment of the wanted class, and searchBox
 * rebuilds the options menu to reach its SearchView. star reads which drawable the row's star
 * button was created from, which makes the bookmark state visible to assertions.
 */
package com.drarimex.videodownloader.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarimex.videodownloader.MainActivity;
import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.SiteTestBase;
import com.drarimex.videodownloader.model.User;
import com.drarimex.videodownloader.server.FacebookServer;
import com.drarimex.videodownloader.server.HttpClient;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Friends, groups and pages, people search and bookmarks (people starred in a list, videos saved from a
 * video's options), from the side list against the stand-in site.
 */
public class PeopleListsTest extends SiteTestBase {

    @Before
    public void forgetBookmarks() throws Exception {
        // Reflection sets both static fields to null; tests call the same method again to simulate
        // a restart.
        for (String name : new String[]{"users", "videos"}) {
            var f = Bookmarks.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens a side-list section and waits for a new fragment of the given class. */
    static <T extends Fragment> T open(MainActivity activity, int position, Class<T> cls) {
        // The fragment shown before the selection is kept, so reopening the same class waits for a
        // new instance and not the old one.
        Fragment before = current(activity);
        activity.fireDrawerSelection(position);
        waitFor(() -> cls.isInstance(current(activity)) && current(activity) != before);
        return cls.cast(current(activity));
    }

    static SearchView searchBox(MainActivity activity) {
        // The menu is invalidated and the looper idled, so the shadow's options menu is built
        // before the search action view is looked for.
        activity.invalidateOptionsMenu();
        idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getActionView() instanceof SearchView) return (SearchView) menu.getItem(i).getActionView();
        throw new AssertionError("no search box");
    }

    static int star(ListView list, int row) {
        ImageView pref = list.getChildAt(row).findViewById(R.id.prefButton);
        // Returns the resource id the star's drawable was created from, which the tests compare
        // with the filled and the outlined star icons.
        return shadowOf(pref.getDrawable()).getCreatedFromResId();
    }

    static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.name)).getText().toString();
    }

    static int lines(MainActivity activity, String file) throws Exception {
        // Counts the lines of a file in the app's files directory; the cache counts below (9, 3
        // and 3) equal the list sizes, one line per entry.
        return Files.readAllLines(new File(activity.getFilesDir(), file).toPath()).size();
    }

    @Test
    public void friendsGroupsAndPagesAreFetchedCachedFilteredStarredAndRefreshed() throws Exception {
        MainActivity activity = startMain();
        login();
        activity.fireDrawerSelection(8);
        // The progress dialog is captured right after the selection, while the list is fetched,
        // and must be hidden once ListUsers shows.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        waitFor(() -> current(activity) instanceof ListUsers);
        assertFalse(spinner.isShowing());
        assertEquals(activity.getString(R.string.friends), activity.getActionBar().getTitle());
        ListView list = current(activity).getView().findViewById(R.id.list);
        assertEquals(9, list.getAdapter().getCount());
        assertEquals(9, lines(activity, "fcache"));
        assertEquals("Bob Builder", name(list, 0));

        SearchView box = searchBox(activity);
        // Typing "er" without submitting filters the 9 friends down to 4; clearing the query
        // restores all 9.
        box.setQuery("er", false);
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("Dave Miller", name(list, 1));
        box.setQuery("", false);
        waitFor(() -> list.getAdapter().getCount() == 9);

        // The star toggles the bookmark; it is stored, so a restart shows it again.
        View pref = list.getChildAt(0).findViewById(R.id.prefButton);
        // Three clicks turn the star on, off (leaving no stored users) and on again; after
        // forgetBookmarks the first stored user is read back with id 101.
        pref.performClick();
        assertEquals(R.drawable.ic_star_black_24dp, star(list, 0));
        pref.performClick();
        assertEquals(R.drawable.ic_star_border_black_24dp, star(list, 0));
        assertTrue(Bookmarks.getFavoriteUsers(activity).isEmpty());
        pref.performClick();
        forgetBookmarks();
        List<User> stored = Bookmarks.getFavoriteUsers(activity);
        assertEquals("101", stored.get(0).id);

        // A cached list opens without a fetch; refresh fetches and rewrites it.
        File cache = new File(activity.getFilesDir(), "fcache");
        // The cache is cut to its first 2 lines, so a list of 2 proves that the reopened screen
        // read the file and did not fetch; the latest dialog still being the old spinner shows
        // that no new progress dialog opened.
        Files.write(cache.toPath(), Files.readAllLines(cache.toPath()).subList(0, 2));
        ListUsers friends = open(activity, 8, ListUsers.class);
        assertSame(spinner, ShadowDialog.getLatestDialog());
        ListView cached = friends.getView().findViewById(R.id.list);
        idle();
        assertEquals(2, cached.getAdapter().getCount());
        // The bookmark made above also shows on the cached row.
        assertEquals(R.drawable.ic_star_black_24dp, star(cached, 0));
        // Refresh shows a progress dialog, fetches all 9 friends again and writes them back to
        // fcache.
        shadowOf(activity).clickMenuItem(R.string.menu_refresh);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> cached.getAdapter().getCount() == 9);
        assertEquals(9, lines(activity, "fcache"));

        idle();
        // Row 1 opens that person's timeline, and the action bar takes the row's name.
        shadowOf(cached).performItemClick(1);
        waitFor(() -> current(activity) instanceof UserFeed);
        assertEquals("Carol Jones", activity.getActionBar().getTitle());

        // Positions 9 and 10 are groups and pages, each with 3 entries and its own cache file.
        ListUsers groups = open(activity, 9, ListUsers.class);
        assertEquals(3, ((ListView) groups.getView().findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(3, lines(activity, "gcache"));
        ListUsers pages = open(activity, 10, ListUsers.class);
        ListView pageList = pages.getView().findViewById(R.id.list);
        assertEquals(3, pageList.getAdapter().getCount());
        assertEquals(3, lines(activity, "pcache"));
        idle();
        assertEquals("Cooking Fun", name(pageList, 0));
    }

    @Test
    public void likedPagesEndWhenTheLogPageFails() {
        login();
        // The site's session is gone while the app still holds its user, so the log page is the login page.
        ((PersistentCookieJar) HttpClient.getInstance().getClient().cookieJar()).clear();
        AtomicReference<FacebookServer.Result> result = new AtomicReference<>();
        // onProgress is ignored; the result may arrive off the test thread, so it is passed
        // through an AtomicReference and polled.
        FacebookServer.getInstance().getPages(new FacebookServer.UsersCallback() {
            public void onCompleted(FacebookServer.Result r, List<User> users) { result.set(r); }
            public void onProgress(int num) { }
        });
        waitFor(() -> result.get() != null);
        assertEquals(FacebookServer.Result.SERVER_ERROR, result.get());
    }

    @Test
    public void searchListsPeopleAndGroupsPagedAndNeedsASession() {
        MainActivity activity = startMain();
        // Without login the friends list fails with invalid_session; the toast is reset so that
        // the search's own invalid_session toast must be a new one.
        activity.fireDrawerSelection(8);
        waitFor(() -> activity.getString(R.string.invalid_session).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        Search search = open(activity, 11, Search.class);
        SearchView box = searchBox(activity);
        // Passing true submits the query, which starts the search.
        box.setQuery("e", true);
        waitFor(() -> activity.getString(R.string.invalid_session).equals(ShadowToast.getTextOfLatestToast()));

        login();
        ListView list = search.getView().findViewById(R.id.list);
        TextView message = search.getView().findViewById(R.id.infoText);
        // A query with no hits hides the list and shows no_search_results in infoText.
        box.setQuery("zzz", true);
        waitFor(() -> activity.getString(R.string.no_search_results).equals(message.getText().toString()));
        assertEquals(View.GONE, list.getVisibility());

        // Each load asks two overlapping pages; the footer loads the next ones until a page is empty.
        box.setQuery("e", true);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // The adapter counts the footer too, hence the minus one: 10 results after the first load,
        // 15 after one footer click, and the next load adds none and disables the footer.
        assertEquals(10, list.getAdapter().getCount() - 1);
        View footer = shadowOf(list).getFooterViews().get(0);
        assertTrue(footer.isEnabled());
        footer.performClick();
        waitFor(() -> list.getAdapter().getCount() - 1 == 15);
        assertEquals("Video Lovers", ((User) list.getAdapter().getItem(11)).name);
        // The footer is disabled while a page loads, so the next click waits until it is enabled
        // again.
        waitFor(footer::isEnabled);
        footer.performClick();
        idle();
        assertFalse(footer.isEnabled());
        // Waiting for the loading bar to hide makes sure the empty page has been handled before
        // the count is checked.
        waitFor(() -> !activity.findViewById(R.id.loadingBar).isShown());
        assertEquals(15, list.getAdapter().getCount() - 1);

        idle();
        // Starring the first search row bookmarks that person; the group row at index 11 then
        // opens its own timeline.
        list.getChildAt(0).findViewById(R.id.prefButton).performClick();
        assertEquals("Bob Builder", Bookmarks.getFavoriteUsers(activity).get(0).name);
        shadowOf(list).performItemClick(11);
        waitFor(() -> current(activity) instanceof UserFeed);
        assertEquals("Video Lovers", activity.getActionBar().getTitle());
    }

    static ViewGroup rows(View root) {
        // The rows of a RecyclerView screen are the children of the first child of the first
        // RecyclerView found.
        return (ViewGroup) find(root, RecyclerView.class).getChildAt(0);
    }

    /** Chooses the bookmark entry of the first video's options. */
    static void toggleFirstVideo(View root, String toast) {
        rows(root).getChildAt(0).findViewById(R.id.videoActions).performClick();
        // Entry 3 of the dialog is the bookmark toggle; the toast is checked at once, and its text
        // tells whether the entry was added or removed.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(3);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Opens the bookmarks screen (VIDEOS tab first) and returns its view. */
    static View openBookmarks(MainActivity activity) {
        View root = open(activity, 12, Bookmarks.class).getView();
        idle();
        // The first Button found carries the tab text, and VIDEOS being first means the videos tab
        // leads.
        assertEquals("VIDEOS", find(root, Button.class).getText().toString());
        return root;
    }

    static ListView people(View root) {
        ((ViewGroup) root.findViewById(R.id.sliding_tabs)).getChildAt(1).performClick();
        idle();
        ListView list = find(root.findViewById(R.id.pager), ListView.class);
        assertTrue(list.isShown());
        return list;
    }

    @Test
    public void addedAndRemovedPeopleAndVideosShowAndPersist() throws Exception {
        MainActivity activity = startMain();
        login();
        // The first feed video is bookmarked and the first two friends are starred;
        // forgetBookmarks then makes the bookmarks screen read them back from storage.
        View feed = open(activity, 2, NewsFeed.class).getView();
        waitFor(() -> rows(feed).getChildCount() > 1);
        TextView title = rows(feed).getChildAt(0).findViewById(R.id.videoName);
        String saved = title.getText().toString();
        toggleFirstVideo(feed, activity.getString(R.string.bookmarks_video_added));

        ListView friends = open(activity, 8, ListUsers.class).getView().findViewById(R.id.list);
        idle();
        friends.getChildAt(0).findViewById(R.id.prefButton).performClick();
        friends.getChildAt(1).findViewById(R.id.prefButton).performClick();

        forgetBookmarks();
        View root = openBookmarks(activity);
        assertTrue(find(root, RecyclerView.class).isShown());
        assertEquals(saved, ((TextView) rows(root).getChildAt(0).findViewById(R.id.videoName)).getText().toString());
        ListView list = people(root);
        assertEquals(2, list.getChildCount());
        // Unstarring a person on the bookmarks screen removes that row at once, going from 2 rows
        // to 1.
        list.getChildAt(1).findViewById(R.id.prefButton).performClick();
        idle();
        assertEquals(1, list.getChildCount());
        ((ViewGroup) root.findViewById(R.id.sliding_tabs)).getChildAt(0).performClick();
        idle();
        toggleFirstVideo(root, activity.getString(R.string.bookmarks_video_removed));
        assertEquals(0, rows(root).getChildCount());

        // After another reset, both removals have persisted: there are no videos and one person,
        // whose row opens that person's timeline.
        forgetBookmarks();
        root = openBookmarks(activity);
        assertEquals(0, rows(root).getChildCount());
        list = people(root);
        assertEquals(1, list.getChildCount());
        assertEquals("Bob Builder", name(list, 0));
        shadowOf(list).performItemClick(0);
        waitFor(() -> current(activity) instanceof UserFeed);
        assertEquals("Bob Builder", activity.getActionBar().getTitle());
    }
}
