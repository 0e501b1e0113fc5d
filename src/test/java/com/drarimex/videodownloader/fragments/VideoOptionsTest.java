/*
 * Exercises taps and the options dialog on news feed rows. It covers playing in PlayVideo with or
 * without HD, showing GIFs in ImageActivity, copying a link, bookmarking, and sharing either a
 * downloaded file or the link as text. openFeed stores the play_hq preference before the app
 * starts, logs in and waits for more than four videos, so rows 0 to 4 exist. Started activities
 * are taken from the shadow activity's queue. A PlayVideo intent is checked by building that
 * activity and reading the URI its VideoView was given.
 */
package com.drarimex.videodownloader.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarimex.videodownloader.ImageActivity;
import com.drarimex.videodownloader.MainActivity;
import com.drarimex.videodownloader.PlayVideo;
import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.SiteTestBase;
import com.drarimex.videodownloader.model.Video;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Video options and share, from the rows of the news feed against the stand-in site. */
public class VideoOptionsTest extends SiteTestBase {

    @Before
    public void clearBookmarkCache() {
        // Nulls the static videos field so that each test's bookmark checks start without a list
        // left by an earlier test.
        ReflectionHelpers.setStaticField(Bookmarks.class, "videos", null);
    }

    private static NewsFeed openFeed(boolean playHq) {
        // commit() writes synchronously, so the setting is in place before MainActivity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("play_hq", playHq).commit();
        MainActivity activity = startMain();
        login();
        activity.fireDrawerSelection(2);
        idle();
        NewsFeed feed = (NewsFeed) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // More than four videos guarantees that index 4, the GIF used by the tests, is loaded.
        waitFor(() -> feed.videos.size() > 4);
        return feed;
    }

    private static View row(BaseListVideos list, int i) {
        return ((ViewGroup) find(list.getView(), RecyclerView.class).getChildAt(0)).getChildAt(i);
    }

    /** Picks an entry of the row's options dialog (play, download, share, bookmark, copy link). */
    static void option(BaseListVideos list, int row, int entry) {
        row(list, row).findViewById(R.id.videoActions).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
    }

    static Intent started(Activity activity) {
        // Peek leaves the intent queued while waiting; get then removes it, so the next call sees
        // the next started activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String played(Intent intent) {
        // Builds and runs PlayVideo on the intent and returns the URI given to its VideoView, so
        // the test checks what actually plays.
        PlayVideo player = Robolectric.buildActivity(PlayVideo.class, intent).setup().get();
        return shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString();
    }

    @Test
    public void playGifCopyLinkAndBookmark() {
        NewsFeed feed = openFeed(true);
        Activity activity = feed.getActivity();
        Video hd = feed.videos.get(0), sd = feed.videos.get(1), gif = feed.videos.get(4);
        // With play_hq on, a click refreshes the links from the embed page, then the HD link plays.
        row(feed, 0).performClick();
        Intent play = started(activity);
        assertEquals(PlayVideo.class.getName(), play.getComponent().getClassName());
        assertTrue(hd.srcHQ.endsWith("/media/v/7001_hd.mp4") && hd.src.endsWith("/media/v/7001_sd.mp4"));
        assertTrue(hd.imgHQ.endsWith("/media/t/7001_hq.jpg"));
        assertEquals(hd.srcHQ, played(play));
        // A video without HD plays its SD link with a notice.
        option(feed, 1, 0);
        assertEquals(sd.src, played(started(activity)));
        assertNull(sd.srcHQ);
        assertEquals(activity.getString(R.string.hd_not_available), ShadowToast.getTextOfLatestToast());

        // A GIF opens ImageActivity, which shows it; a failed load closes it with an error.
        row(feed, 4).performClick();
        Intent show = started(activity);
        assertEquals(ImageActivity.class.getName(), show.getComponent().getClassName());
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, show).setup().get();
        waitFor(() -> image.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertTrue(((ImageView) image.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        // Replacing 8001 in the GIF link points at a file the site does not have, so the activity
        // finishes itself and toasts error_occurred.
        ImageActivity broken = Robolectric.buildActivity(ImageActivity.class,
                ImageActivity.getIntent(activity, null, gif.src.replace("8001", "none"))).setup().get();
        waitFor(broken::isFinishing);
        assertEquals(activity.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());

        // Entry 4 copies the link; for a video with HD the clipboard holds srcHQ.
        option(feed, 0, 4);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(hd.srcHQ, clipboard.getText().toString());

        // Entry 3 toggles the bookmark, added and then removed, and the stored list follows each
        // step.
        option(feed, 0, 3);
        assertEquals(activity.getString(R.string.bookmarks_video_added), ShadowToast.getTextOfLatestToast());
        assertTrue(Bookmarks.getFavoriteVideos(activity).contains(hd));
        option(feed, 0, 3);
        assertEquals(activity.getString(R.string.bookmarks_video_removed), ShadowToast.getTextOfLatestToast());
        assertFalse(Bookmarks.getFavoriteVideos(activity).contains(hd));
    }

    @Test
    public void recycledGifRowPlaysItsNewVideoOnThumbnailTap() {
        NewsFeed feed = openFeed(false);
        // One holder is bound first to the GIF at 4 and then to the SD video at 1, as a recycled
        // row would be; the overlay must be hidden again and a thumbnail tap must play video 1,
        // not the GIF.
        RecyclerView.ViewHolder holder = feed.adapter.onCreateViewHolder(find(feed.getView(), RecyclerView.class), 0);
        feed.adapter.onBindViewHolder(holder, 4);
        feed.adapter.onBindViewHolder(holder, 1);
        holder.itemView.findViewById(R.id.videoImage).performClick();
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.video_gif_overlay).getVisibility());
        assertEquals(feed.videos.get(1).src, played(started(feed.getActivity())));
    }

    @Test
    public void shareFetchesTheFileOrSharesText() {
        // Sharing downloads to external storage, so the storage is marked mounted and the write
        // permission is granted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NewsFeed feed = openFeed(false);
        Activity activity = feed.getActivity();
        // Entry 2 shares; for row 0 the file is downloaded under a progress dialog that reaches
        // 100 % and is closed before the chooser starts.
        option(feed, 0, 2);
        Intent chooser = started(activity);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The message view is read by reflection because ProgressDialog offers no getter for it.
        assertEquals("100 %", ((TextView) ReflectionHelpers.getField(progress, "mMessageView")).getText().toString());
        assertFalse(progress.isShowing());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // The shared stream is a file of 48 * 1024 bytes, the size of the file the site serves.
        assertEquals(48 * 1024, new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length());

        // Row 3, the YouTube entry, is shared as its src in plain text and not as a file.
        option(feed, 3, 2);
        send = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals(feed.videos.get(3).src, send.getStringExtra(Intent.EXTRA_TEXT));

        // The fetch of an unreachable file, or of one the server does not have, fails: nothing is
        // shared.
        String gif = feed.videos.get(4).src;
        // Two failing sources, a loopback address on port 1 and a file the site lacks, must each
        // end in error_occurred with no activity started.
        for (String src : new String[]{"http://127.0.0.1:1/video.gif", gif.replace("8001", "none")}) {
            // The toast is reset on each round, so the wait can pass only on that round's error.
            ShadowToast.reset();
            feed.videos.get(4).src = src;
            option(feed, 4, 2);
            waitFor(() -> activity.getString(R.string.error_occurred).equals(ShadowToast.getTextOfLatestToast()));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
