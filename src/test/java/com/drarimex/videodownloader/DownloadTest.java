/*
 * Drives downloads end to end: through the feed's option dialog, the folder chooser and
 * DownloadService, and then straight through the service's queue. A local HTTP server serves one
 * fixed 200 KB body. It can stall each fresh request after PART bytes, answer with 500s, ignore
 * Range or report an unknown total. That lets each test stop a transfer at a known byte count and
 * check pause, resume, cancel and the concurrency limit. The server and the service's static
 * instance are rebuilt before every test, and DownloadsTest reuses them through the static
 * members.
 */
package com.drarimex.videodownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarimex.videodownloader.components.DownloadManager;
import com.drarimex.videodownloader.model.DownloadHolder;
import com.drarimex.videodownloader.model.Video;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * A feed video's "download" option through the dialog, MainActivity and the service; then
 * the service's queue rules against a small file server that can hold, fail or ignore Range.
 */
@Config(shadows = DownloadTest.Scanner.class)
public class DownloadTest extends SiteTestBase {
    /**
     * The byte count a fresh request sends before it waits at the gate; 64 of the 200 KB is the 32
     * percent the progress checks expect.
     */
    static final int PART = 64 * 1024;

    /** Plays the system's media scanner: each path is reported back with a file uri. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context c, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener l) {
            // Completing the scan at once with a file uri lets code waiting for the scan callback
            // go on without a real media scanner.
            if (l != null) for (String p : paths) l.onScanCompleted(p, Uri.fromFile(new File(p)));
        }
    }

    /** Serves 200 KB on any path; a fresh request is held after PART bytes until release(). */
    public static class FileServer {
        /**
         * Seeded with 7 in the constructor, so every request and every test compares against the
         * same bytes.
         */
        public final byte[] data = new byte[200 * 1024];
        /**
         * open counts handlers currently inside the exchange, and maxOpen keeps the highest value
         * open ever reached; this is how the tests see how many downloads ran at the same time.
         */
        final AtomicInteger open = new AtomicInteger(), maxOpen = new AtomicInteger();
        /**
         * Each request decrements this before deciding, so with failures = 1 only the first
         * request gets a 500; after that the value goes negative and requests are served normally.
         */
        public volatile int failures;
        volatile boolean ignoreRange, unknownTotal;
        volatile String lastRange;
        /**
         * A latch of zero lets await return at once, so requests are only held between hold() and
         * release().
         */
        private volatile CountDownLatch gate = new CountDownLatch(0);
        /**
         * Port 0 asks for any free local port; holder reads the actual port back for its URLs.
         */
        private final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

        FileServer() throws IOException {
            new Random(7).nextBytes(data);
            // A cached pool gives each exchange its own thread, so several held requests can wait
            // at the gate together instead of queueing behind one another.
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", ex -> {
                // accumulateAndGet with Math::max stores the larger of the old peak and the new
                // open count in one atomic step.
                maxOpen.accumulateAndGet(open.incrementAndGet(), Math::max);
                try {
                    String range = lastRange = ex.getRequestHeaders().getFirst("Range");
                    // Length -1 sends a 500 with no body.
                    if (failures-- > 0) {
                        ex.sendResponseHeaders(500, -1);
                        return;
                    }
                    // Deleting every non-digit turns "bytes=65536-" into 65536. Only a request
                    // from offset 0 is held, so a resumed or ranged request is never stopped at
                    // the gate.
                    int from = range == null || ignoreRange ? 0 : Integer.parseInt(range.replaceAll("\\D", "")), held = from == 0 ? PART : 0;
                    // Content-Range, with "*" as the total when unknownTotal is set, is only sent
                    // for a partial answer.
                    if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + (unknownTotal ? "*" : data.length));
                    // A request from offset 65536 gets a 206 with 204800 - 65536 = 139264 bytes; a
                    // request from 0, or one whose Range is ignored, gets a 200 with the whole
                    // body.
                    ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
                    ex.getResponseBody().write(data, from, held);
                    // The flush pushes the first PART bytes to the client before the thread waits,
                    // so the app can report 32 percent while the rest is held.
                    ex.getResponseBody().flush();
                    // gate is read only here, so a request that reaches this point after hold()
                    // waits on the new latch.
                    gate.await();
                    ex.getResponseBody().write(data, from + held, data.length - from - held);
                } catch (InterruptedException ignored) {
                } finally {
                    // The count drops and the exchange closes even after a 500 or an interrupt, so
                    // open returns to zero when requests end.
                    open.decrementAndGet();
                    ex.close();
                }
            });
            http.start();
        }

        /**
         * Must be called before the requests it should hold reach the gate.
         */
        public void hold() { gate = new CountDownLatch(1); }

        public void release() { gate.countDown(); }

        /**
         * The file goes under the application's external files folder and the URL under this
         * server's port, both built from the same name, so each holder has its own file and
         * request path.
         */
        public DownloadHolder holder(String name) {
            File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name + ".mp4");
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name + ".mp4";
            return new DownloadHolder(new Video(name, null, name, null, null, null, url, null), url, name, file);
        }
    }

    /**
     * Static so DownloadsTest can reach the server that resetService built.
     */
    public static FileServer server;

    /** A new file server, and no service left from an earlier test, as in a new process. */
    public static void resetService() throws Exception {
        // Stopping the earlier server first frees its port and threads before a new one starts.
        if (server != null) server.http.stop(0);
        server = new FileServer();
        // Clearing the static instance field means the next createService sets up a fresh service,
        // with no queue left from an earlier test.
        field("instance").set(null, null);
    }

    private static Field field(String name) throws Exception {
        Field f = DownloadService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The service's count of running tasks. */
    public static AtomicInteger running(DownloadService service) throws Exception {
        return (AtomicInteger) field("runningTask").get(service);
    }

    public static DownloadService createService() {
        // Robolectric only records started services, so tests build and create the service
        // themselves to get a running instance.
        return Robolectric.buildService(DownloadService.class).create().get();
    }

    @Before
    public void reset() throws Exception {
        resetService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static AlertDialog openDownloadDialog(MainActivity activity) {
        activity.findViewById(R.id.videoActions).performClick();
        // Item 1 of the actions list opens the download dialog; the dialog then fills in
        // asynchronously, so both waits make sure the name field and the HD choice are ready
        // before callers use them.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.downloadNameEditText) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> dialog.findViewById(R.id.hdQualityRadio).isEnabled());
        return dialog;
    }

    @Test
    public void downloadOptionWritesChosenFileAndStoresIt() {
        MainActivity activity = startMain();
        login();
        activity.fireDrawerSelection(2);
        waitFor(() -> activity.findViewById(R.id.videoActions) != null);
        AlertDialog dialog = openDownloadDialog(activity);
        assertFalse(((EditText) dialog.findViewById(R.id.downloadNameEditText)).getText().toString().trim().isEmpty());
        dialog.findViewById(R.id.hdQualityRadio).performClick();

        // The folder chooser creates "Clips" and picks it.
        dialog.findViewById(R.id.downloadPathButton).performClick();
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser's button row is the third child of the list's parent; its second button
        // makes a new folder and its fourth picks the folder in view. The test relies on these
        // positions.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) find(chooser.getWindow().getDecorView(), ListView.class).getParent()).getChildAt(2);
        buttons.getChildAt(1).performClick();
        AlertDialog newFolder = (AlertDialog) ShadowDialog.getLatestDialog();
        find(newFolder.getWindow().getDecorView(), EditText.class).setText("Clips");
        newFolder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        buttons.getChildAt(3).performClick();
        idle();
        File folder = new File(((EditText) dialog.findViewById(R.id.downloadPathEditText)).getText().toString());
        assertEquals("Clips", folder.getName());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Clicking OK only asks for DownloadService to start; createService below builds the
        // instance that actually runs the queued download.
        assertEquals(DownloadService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        createService();
        waitFor(() -> !DownloadManager.getDownloadedVideos(activity).isEmpty());
        File file = new File(DownloadManager.getDownloadedVideos(activity).get(0).path);
        assertEquals(folder, file.getParentFile());
        assertEquals(96 * 1024, file.length());

        // The same name again: OK is disabled until the existing file is deleted.
        dialog = openDownloadDialog(activity);
        View delete = dialog.findViewById(R.id.deleteFileButton), ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Another folder, typed in, has no such file: OK is enabled there and not back here.
        EditText path = dialog.findViewById(R.id.downloadPathEditText);
        path.setText(folder.getParent());
        // Typing a path re-checks for an existing file at once: the parent folder has no such
        // file, so OK becomes enabled, and going back to the chosen folder disables it again.
        assertTrue(ok.isEnabled());
        path.setText(folder.getPath());
        assertFalse(ok.isEnabled());
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(file.exists());
        assertTrue(ok.isEnabled());

        // With native_downloader the system DownloadManager gets the request.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("native_downloader", true).commit();
        ok.performClick();
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf((android.app.DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0));
        assertEquals(Uri.fromFile(file), request.getDestination());
        // Because HD was chosen earlier, the request is expected to point at a URL ending in
        // _hd.mp4 and to write to the same file.
        assertTrue(request.getUri().toString().endsWith("_hd.mp4"));
    }

    @Test
    public void atMostThreeTasksRunAndEveryFileIsWritten() throws Exception {
        server.hold();
        DownloadService service = createService();
        DownloadHolder[] holders = new DownloadHolder[5];
        for (int i = 0; i < 5; i++) service.addToQueue(holders[i] = server.holder("v" + i));
        // All five are queued while the server holds. Three requests are seen to block, then the
        // 300 ms sleep gives a fourth one time to start if the limit of three were not kept.
        waitFor(() -> server.open.get() == 3);
        Thread.sleep(300);
        assertEquals(DownloadHolder.State.PENDING, holders[4].getState());
        server.release();
        waitFor(() -> service.getDownloads().isEmpty());
        // A peak of 3 shows the remaining two started only as earlier ones finished, and every
        // file still ends up byte-equal to the served data.
        assertEquals(3, server.maxOpen.get());
        for (DownloadHolder h : holders) assertArrayEquals(server.data, Files.readAllBytes(h.path.toPath()));
    }

    @Test
    public void stripPausesAndResumesWithRangeAndCancelDropsPausedFile() throws Exception {
        server.hold();
        MainActivity activity = startMain();
        DownloadService service = createService();
        AtomicInteger running = running(service);
        DownloadHolder h = server.holder("p");
        service.addToQueue(h);
        // 64 of 200 KB: strip and notification show 32 percent.
        TextView percentage = activity.findViewById(R.id.percentage);
        // 64 KB of 200 KB is 32 percent, shown with one decimal on the strip and as 32 in the
        // progress extra of notification 1.
        waitFor(() -> "32.0%".equals(percentage.getText().toString()));
        assertFalse(activity.getFragmentManager().findFragmentByTag("downloader").isHidden());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(32, shadowOf(nm).getNotification(1).extras.getInt(Notification.EXTRA_PROGRESS));

        Button pause = activity.findViewById(R.id.pauseDownload);
        pause.performClick();
        assertEquals(activity.getString(R.string.resume_download), pause.getText().toString());
        server.release();
        // Releasing lets the server send the rest, but the paused task stops, so the file is
        // expected to stay at exactly PART bytes.
        waitFor(() -> running.get() == 0);
        assertEquals(DownloadHolder.State.PAUSED, h.getState());
        assertEquals(PART, h.path.length());
        pause.performClick();
        waitFor(() -> service.getDownloads().isEmpty());
        // The same button resumes, and the service asks for the remainder from offset 65536
        // instead of starting again.
        assertEquals("bytes=" + PART + "-", server.lastRange);
        assertArrayEquals(server.data, Files.readAllBytes(h.path.toPath()));
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("downloader").isHidden());

        // A server ignoring Range answers in full: the old part is replaced.
        server.ignoreRange = true;
        DownloadHolder r = server.holder("r");
        // A 40 KB part of zeros already sits at the target path, so the request asks for
        // bytes=40960- (40 × 1024).
        Files.write(r.path.toPath(), new byte[40 * 1024]);
        service.addToQueue(r);
        waitFor(() -> service.getDownloads().isEmpty());
        assertEquals("bytes=40960-", server.lastRange);
        // The server answered 200 with the whole body, so the zeros must have been replaced
        // instead of kept in front.
        assertArrayEquals(server.data, Files.readAllBytes(r.path.toPath()));

        // A 206 with an unknown total still continues the old part.
        server.ignoreRange = false;
        server.unknownTotal = true;
        DownloadHolder u = server.holder("u");
        // This part already holds the real first 40 KB, so continuing it with the 206 remainder
        // gives the complete data even though the total is reported as "*".
        Files.write(u.path.toPath(), Arrays.copyOf(server.data, 40 * 1024));
        service.addToQueue(u);
        waitFor(() -> service.getDownloads().isEmpty());
        assertArrayEquals(server.data, Files.readAllBytes(u.path.toPath()));

        // Cancel of a paused download deletes its part and ends the batch.
        server.hold();
        DownloadHolder c = server.holder("c");
        service.addToQueue(c);
        // Pausing is only done once PART bytes have arrived, so the paused file already exists
        // when cancel runs.
        waitFor(() -> c.downloadedBytes == PART);
        service.pauseOrResumeDownloads();
        server.release();
        waitFor(() -> running.get() == 0);
        assertTrue(c.path.exists());
        service.cancel(c);
        assertFalse(c.path.exists());
        assertFalse(DownloadService.isPaused() || DownloadService.isDownloading());
        // Cancelling the only download ends the batch, so the service reports neither paused nor
        // downloading and notification 1 is removed.
        assertNull(shadowOf(nm).getNotification(1));
    }
}
