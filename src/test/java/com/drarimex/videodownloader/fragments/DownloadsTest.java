/*
 * Checks the Downloads screen with finished entries written straight into DownloadManager's
 * records, and with live transfers run through DownloadService and the test HTTP server from
 * DownloadTest. Rows are driven through their action dialogs: play, share, rename and delete. The
 * tests check file and record changes together, and the clear-invalid menu. The running list is
 * checked for progress, cancel, the error text of a failed request, and restart from the same
 * button.
 */
package com.drarimex.videodownloader.fragments;

import static com.drarimex.videodownloader.DownloadTest.running;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarimex.videodownloader.DownloadService;
import com.drarimex.videodownloader.DownloadTest;
import com.drarimex.videodownloader.MainActivity;
import com.drarimex.videodownloader.PlayVideo;
import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.SiteTestBase;
import com.drarimex.videodownloader.components.DownloadManager;
import com.drarimex.videodownloader.model.DownloadHolder;
import com.drarimex.videodownloader.model.StoredVideo;
import com.drarimex.videodownloader.model.Video;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Downloads screen with finished files and running downloads. */
@Config(shadows = DownloadTest.Scanner.class)
public class DownloadsTest extends SiteTestBase {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File dir = app.getExternalFilesDir(null);

    @Before
    public void reset() throws Exception {
        // Runs after the base class's @Before, giving each test a new file server and no
        // DownloadService instance left from an earlier test.
        DownloadTest.resetService();
    }

    /** A finished download on record; size -1 leaves the file missing. */
    private File store(String name, int size, long time) throws Exception {
        File file = new File(dir, name + ".mp4");
        // Size -1 writes no file and 0 writes an empty one, so a test can record an entry whose
        // file is missing and one whose file is empty.
        if (size >= 0) Files.write(file.toPath(), new byte[size]);
        StoredVideo video = new StoredVideo(new Video(name, null, name, null, null, null, null, null), name, file.getPath(), Uri.fromFile(file));
        // The timestamp decides the list order; the test stores them out of order to check the
        // sort.
        video.timestamp = time;
        DownloadManager.addDownloadedVideo(app, video);
        return file;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opens the row's action dialog and picks the item at the given index; the dialog that item
     * opens is returned.
     */
    private static AlertDialog option(ListView list, int row, int item) {
        list.getChildAt(row).findViewById(R.id.videoActions).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Confirms the latest dialog and runs what the click posted, so its effects can be checked
     * right away.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void finishedFilesListedNewestFirstAndManaged() throws Exception {
        File a = store("a", 3 * 1024, 3000);
        store("c", -1, 1000);
        store("b", 0, 2000);
        MainActivity activity = startMain();
        activity.fireDrawerSelection(13);
        idle();
        ListView list = activity.findViewById(R.id.list_downloaded);
        String shown = "";
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            shown += text(row, R.id.videoName) + " " + text(row, R.id.videoOwner) + ",";
        }
        // Timestamps 3000, 2000 and 1000 give the order a, b, c. The second field shows the file
        // size in KB: the 3072-byte file shows 3 KB, and both the empty and the missing file show
        // 0 KB.
        assertEquals("a 3 KB,b 0 KB,c 0 KB,", shown);

        shadowOf(list).performItemClick(0);
        assertEquals(PlayVideo.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        option(list, 0, 1);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Sharing starts a chooser, and the stream it wraps is expected to be the file's own uri.
        assertEquals(Uri.fromFile(a), share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));

        // Rename refuses an empty name and a name whose file exists.
        AlertDialog rename = option(list, 0, 2);
        EditText input = find(rename.getWindow().getDecorView(), EditText.class);
        Button ok = rename.getButton(DialogInterface.BUTTON_POSITIVE);
        input.setText("");
        ok.performClick();
        assertEquals(activity.getString(R.string.invalid_name), ShadowToast.getTextOfLatestToast());
        input.setText("z");
        File renamed = new File(dir, input.getText() + ".mp4");
        Files.write(renamed.toPath(), new byte[1]);
        ok.performClick();
        // When the target file exists, another dialog is shown while the rename dialog stays open;
        // once that file is gone the same OK renames.
        assertNotSame(rename, ShadowDialog.getLatestDialog());
        assertTrue(rename.isShowing());
        renamed.delete();
        ok.performClick();
        idle();
        assertFalse(rename.isShowing());
        assertFalse(a.exists());
        assertEquals(3 * 1024, renamed.length());
        // The stored record now has the new path, so the renamed entry stays first.
        assertEquals(renamed.getPath(), DownloadManager.getDownloadedVideos(app).get(0).path);

        // A rename whose file is missing fails and keeps the entry as it was.
        rename = option(list, 2, 2);
        find(rename.getWindow().getDecorView(), EditText.class).setText("y");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The file is missing, so renaming fails with a toast and the record keeps its title.
        assertEquals(activity.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
        assertEquals("c", ((StoredVideo) list.getAdapter().getItem(2)).title);

        // A file that cannot be deleted is asked about again; clearing drops the empty file.
        option(list, 2, 3);
        // The first confirmation cannot delete a missing file, so the app asks whether to delete
        // anyway; the second confirmation removes only the record.
        yes();
        assertEquals(activity.getString(R.string.video_delete_anyway), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        yes();
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(activity).clickMenuItem(R.string.clear_invalid_files);
        // Clearing invalid files removes the empty b entry and keeps the renamed 3 KB file.
        assertEquals(1, list.getAdapter().getCount());
        option(list, 0, 3);
        yes();
        assertFalse(renamed.exists());
        assertEquals(activity.getString(R.string.video_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, DownloadManager.getDownloadedVideos(app).size());
    }

    @Test
    public void runningDownloadsShowProgressCancelAndRestart() throws Exception {
        DownloadTest.FileServer server = DownloadTest.server;
        server.hold();
        MainActivity activity = startMain();
        DownloadService service = DownloadTest.createService();
        AtomicInteger running = running(service);
        activity.findViewById(R.id.showAllDownloads).performClick();
        idle();
        ListView list = activity.findViewById(R.id.list_downloading);
        DownloadHolder run = server.holder("run");
        service.addToQueue(run);
        // The held server stops at 64 of 200 KB, so the single running row is expected to show
        // 32.0%.
        waitFor(() -> list.getChildCount() == 1 && "32.0%".equals(text(list.getChildAt(0), R.id.videoDown_percent)));
        list.getChildAt(0).findViewById(R.id.videoDown_canc).performClick();
        server.release();
        waitFor(() -> running.get() == 0);
        // Cancelling while held, then releasing, ends the task, deletes the part file and empties
        // the running list.
        assertFalse(run.path.exists());
        assertEquals(0, list.getAdapter().getCount());

        // A failed download shows its error, and the same button restarts it.
        server.failures = 1;
        DownloadHolder bad = server.holder("bad");
        // With failures = 1 the first request gets a 500, which the row is expected to show as the
        // error text checked below.
        service.addToQueue(bad);
        waitFor(() -> running.get() == 0 && bad.error != null);
        View row = list.getChildAt(0);
        assertEquals("Expired link", text(row, R.id.videoDown_text));
        row.findViewById(R.id.videoDown_canc).performClick();
        // The row's button restarts the failed download; the next request is served normally, so
        // the download finishes, moves to the finished list and the file matches the served data.
        waitFor(() -> service.getDownloads().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(1, ((ListView) activity.findViewById(R.id.list_downloaded)).getAdapter().getCount());
        assertArrayEquals(server.data, Files.readAllBytes(bad.path.toPath()));
    }
}
