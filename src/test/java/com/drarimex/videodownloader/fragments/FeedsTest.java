/*
 * Checks the video lists reached from the side list: the news feed, a person's and a group's
 * timeline, and the activity logs, each loaded from the test site after login(). The helpers treat
 * the list's first child as the row container and collect the videoName text of rows that have
 * one. They click the last child as the load-more footer and wait for a given row count. They also
 * wait for a toast by string id and then reset it, so that a later wait cannot match a stale
 * toast. The counts and titles in the assertions are the site's page contents, in order.
 */
package com.drarimex.videodownloader.fragments;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarimex.videodownloader.MainActivity;
import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.SiteTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** News feed, timelines and activity logs, from the side list against the stand-in site. */
public class FeedsTest extends SiteTestBase {

    private static ViewGroup list(MainActivity a) {
        // Every helper goes through this lookup, so the rows are read afresh on each call.
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.list)).getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The titles of the video rows shown, in order. */
    private static List<String> titles(MainActivity a) {
        List<String> r = new ArrayList<>();
        // Only rows that have a videoName view are counted, so the footer and other non-video rows
        // are skipped.
        for (int i = 0; i < list(a).getChildCount(); i++)
            if (list(a).getChildAt(i).findViewById(R.id.videoName) != null) r.add(text(list(a).getChildAt(i), R.id.videoName));
        return r;
    }

    private static void awaitToast(MainActivity a, int id) {
        waitFor(() -> a.getString(id).equals(ShadowToast.getTextOfLatestToast()));
        // Resetting after the match keeps a later awaitToast for the same string from passing on
        // this toast.
        ShadowToast.reset();
    }

    /** Clicks the footer (load more) and waits until the list holds count rows. */
    private static void loadMore(MainActivity a, int count) {
        // The footer is taken to be the last child of the row container.
        list(a).getChildAt(list(a).getChildCount() - 1).performClick();
        waitFor(() -> titles(a).size() == count);
    }

    @Test
    public void newsFeedShowsVideosPagesEndsAndRefreshes() {
        MainActivity a = startMain();
        login();
        a.fireDrawerSelection(2);
        // Position 2 is the news feed, whose first page holds 11 video rows; row 3 is a YouTube
        // entry and row 4 a GIF, and each shows its overlay view.
        waitFor(() -> titles(a).size() == 11);
        View first = list(a).getChildAt(0), yt = list(a).getChildAt(3), gif = list(a).getChildAt(4);
        assertEquals(asList("Sunset timelapse from the pier", "Bob Builder", "May 20, 2024 at 6:30 PM"),
                asList(text(first, R.id.videoName), text(first, R.id.videoOwner), text(first, R.id.videoDate)));
        // The thumbnail loads asynchronously, so this waits until a bitmap has been set.
        waitFor(() -> ((ImageView) first.findViewById(R.id.videoImage)).getDrawable() instanceof BitmapDrawable);
        assertEquals(asList("Official Trailer", View.VISIBLE), asList(text(yt, R.id.videoName), yt.findViewById(R.id.youtubeLogo).getVisibility()));
        assertEquals(asList("Morning hike, no words needed", View.VISIBLE),
                asList(text(gif, R.id.videoName), gif.findViewById(R.id.video_gif_overlay).getVisibility()));

        // The second page takes the count from 11 to 23 (12 more); the third adds only 4, reaching
        // 27, and the end of the feed is announced with the feed_ended toast.
        loadMore(a, 23);
        assertEquals("Lisbon in 60 seconds", titles(a).get(11));
        // The reset comes before the last load, so the feed_ended wait can match only that load's
        // toast.
        ShadowToast.reset();
        loadMore(a, 27);
        awaitToast(a, R.string.feed_ended);
        assertEquals("My first woodworking video", titles(a).get(26));

        // Refresh drops the loaded pages back to the first 11 rows, and paging works again from
        // there.
        shadowOf(a).clickMenuItem(R.string.menu_refresh);
        waitFor(() -> titles(a).size() == 11);
        loadMore(a, 23);
    }

    @Test
    public void personAndGroupRowsOpenTheirTimelines() {
        MainActivity a = startMain();
        login();
        // Position 8 is the friends list; clicking its first row opens that person's timeline,
        // which loads every year page before the feed_ended toast.
        a.fireDrawerSelection(8);
        waitFor(() -> a.findViewById(R.id.list) instanceof ListView);
        ShadowToast.reset();
        shadowOf((ListView) a.findViewById(R.id.list)).performItemClick(0);
        awaitToast(a, R.string.feed_ended);
        assertEquals("Bob Builder", a.getActionBar().getTitle());
        // Three year pages of the wall: 2024, then 2023 and 2022 through the year links.
        assertEquals(asList("Sunset timelapse from the pier", "Building a treehouse, part 1", "Treehouse finished",
                "My first woodworking video"), titles(a));

        // Position 9 lists groups; row 2 opens a group whose timeline ends after six videos.
        a.fireDrawerSelection(9);
        waitFor(() -> a.findViewById(R.id.list) instanceof ListView);
        shadowOf((ListView) a.findViewById(R.id.list)).performItemClick(2);
        awaitToast(a, R.string.feed_ended);
        assertEquals("Video Lovers", a.getActionBar().getTitle());
        assertEquals(asList("Official Trailer", "Slow motion water balloon", "Throwback concert clip", "Holiday lights show",
                "Leaf pile jump", "Valentine stop motion"), titles(a));
    }

    @Test
    public void activityLogsShowTheirVideosInPageOrder() {
        MainActivity a = startMain();
        login();
        // Position 3 is the liked-videos log; the GIF without a post shows the video_no_title
        // placeholder as its title.
        a.fireDrawerSelection(3);
        // Liked: a "more" page of May, then April and March by month links; a GIF without post has no title.
        waitFor(() -> titles(a).size() == 4);
        assertEquals(asList("Sunset timelapse from the pier", "Five minute pasta", a.getString(R.string.video_no_title),
                "Cat vs cucumber"), titles(a));
        // Each footer click adds two rows, 4 to 6 and then 6 to 8, and the second click reaches
        // the end.
        loadMore(a, 6);
        ShadowToast.reset();
        loadMore(a, 8);
        awaitToast(a, R.string.feed_ended);
        // February, then December 2023 by the year link, then November 2023.
        assertEquals(asList("Skateboarding fail", "Lisbon in 60 seconds", "Kyoto autumn colours", "Street musicians downtown"),
                titles(a).subList(4, 8));

        // Positions 4 to 7 are the other activity logs, each checked only by its first title, in
        // the order of this array.
        String[] firsts = {"My dog learning to skate", "First try at juggling", "Slow motion water balloon", "Sunset timelapse from the pier"};
        for (int i = 0; i < firsts.length; i++) {
            a.fireDrawerSelection(4 + i);
            waitFor(() -> !titles(a).isEmpty());
            assertEquals(firsts[i], titles(a).get(0));
        }
    }

    @Test
    public void listsWithoutSessionSayInvalidSession() {
        MainActivity a = startMain();
        // Without login() there is no session, so the feed shows invalid_session and no rows.
        a.fireDrawerSelection(2);
        awaitToast(a, R.string.invalid_session);
        assertTrue(titles(a).isEmpty());
        // The activity log finds the expired session from the page it gets.
        a.fireDrawerSelection(3);
        // awaitToast reset the previous toast, so this wait needs a second invalid_session toast,
        // this one from the log.
        awaitToast(a, R.string.invalid_session);
        assertTrue(titles(a).isEmpty());
    }
}
