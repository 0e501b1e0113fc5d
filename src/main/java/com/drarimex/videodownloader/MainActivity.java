/*
 * Hosts the app's screens: a hidden side list of sections picks which fragment fills
 * content_frame, a Downloader fragment sits hidden in its own frame, and fragments can toggle a
 * loading bar. Downloads go straight to DownloadService once it is started; before that they wait
 * in a pending list, which the service listener's onServiceStarted callback flushes. onCreate
 * registers the activity for session changes, registers the service listener and a network
 * receiver, and onDestroy removes them. The side list header shows the session user's name and
 * picture and is refreshed on each session change. Back first closes the side list, then gives a
 * fragment-supplied callback the chance to consume it.
 */
package com.drarimex.videodownloader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.drarimex.videodownloader.fragments.ActivityVideos;
import com.drarimex.videodownloader.fragments.Bookmarks;
import com.drarimex.videodownloader.fragments.Downloader;
import com.drarimex.videodownloader.fragments.Downloads;
import com.drarimex.videodownloader.fragments.ExplorerMode;
import com.drarimex.videodownloader.fragments.ListUsers;
import com.drarimex.videodownloader.fragments.LoginFragment;
import com.drarimex.videodownloader.fragments.NewsFeed;
import com.drarimex.videodownloader.fragments.Search;
import com.drarimex.videodownloader.model.DownloadHolder;
import com.drarimex.videodownloader.model.StoredVideo;
import com.drarimex.videodownloader.model.User;
import com.drarimex.videodownloader.server.FacebookServer;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a side list of sections, the fragment container, the loading bar and the
 * Downloader strip.
 */
public class MainActivity extends AppCompatActivity implements FacebookServer.SessionChangeListener {

    /**
     * Static, so it reflects the last onCreate or onDestroy of any instance: true after onCreate,
     * false after onDestroy.
     */
    public static boolean isActive = false;

    /**
     * Set by a fragment that wants back presses first; onBackPressed skips the default when its
     * onBackPressedOverride returns true, and null means no override.
     */
    public ExplorerMode.OnBackPressed onBackPressedCallback;

    /**
     * Position 0 is the explorer; the order matches fireDrawerSelection.
     */
    static final int[] SECTIONS = {R.string.explorer_mode, R.string.login, R.string.feed,
            R.string.liked_videos, R.string.tagged_videos, R.string.posts_by_you, R.string.saved_videos,
            R.string.watched_videos, R.string.friends, R.string.groups, R.string.pages,
            R.string.menu_search, R.string.bookmarks, R.string.downloads};

    /**
     * Lets onCreate find the Downloader that the fragment manager restored after recreation
     * instead of adding a second one.
     */
    private static final String DOWNLOADER_TAG = "downloader";

    private ProgressBar loadingBar;
    private View drawer;
    private ImageView drawerImage;
    private TextView drawerName;
    private Downloader downloader;
    // Downloads waiting for the service to start; it takes them in onServiceStarted.
    private final List<DownloadHolder> pending = new ArrayList<>();
    /**
     * Only onServiceStarted does work here; the other callbacks are empty.
     */
    private final DownloadService.DownloadListener serviceListener = new DownloadService.DownloadListener() {
        public void onAddedDownload(DownloadHolder downloadHolder) {}
        public void onCanceledDownload(DownloadHolder downloadHolder) {}
        public void onCompletedDownload(DownloadHolder downloadHolder, StoredVideo downloadedVideo) {}
        public void onDownloadsFinish() {}
        public void onDownloadsUpdate(float percentage, int completed, int total) {}
        public void onServiceDestroyed() {}

        public void onServiceStarted() {
            // Copies pending and clears it before the loop, so each waiting holder is handed to
            // the service once even if this callback fires again.
            List<DownloadHolder> queued = new ArrayList<>(pending);
            pending.clear();
            for (DownloadHolder holder : queued) DownloadService.getInstance().addToQueue(holder);
        }
    };

    /**
     * With the service running the holder goes straight into its queue; otherwise it waits in
     * pending and a start is requested, so two calls before the service starts leave both holders
     * in pending and request the start twice.
     */
    public void addToDownloadQueue(DownloadHolder holder) {
        if (DownloadService.isStarted()) {
            DownloadService.getInstance().addToQueue(holder);
        } else {
            pending.add(holder);
            DownloadService.startService(this);
        }
    }

    /**
     * Returns true when Utility.isOnline reports a connection; otherwise shows the network_error
     * toast and returns false.
     */
    public boolean checkConnection() {
        if (Utility.isOnline(this)) return true;
        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Hides the side list, then opens the screen for a SECTIONS index. Positions 3 to 7 map onto
     * ActivityVideos.Type in declaration order, e.g. position 5 gives values()[2]; positions 8 to
     * 10 map onto ListUsers.Type, e.g. 9 gives values()[1]. Position 13, and any other unmatched
     * value, opens Downloads.
     */
    public void fireDrawerSelection(int position) {
        drawer.setVisibility(View.GONE);
        switch (position) {
            case 0: loadFragment(ExplorerMode.class, null); break;
            case 1: loadFragment(LoginFragment.class, null); break;
            case 2: NewsFeed.openFragment(this); break;
            case 3: case 4: case 5: case 6: case 7:
                ActivityVideos.openFragment(this, ActivityVideos.Type.values()[position - 3]);
                break;
            case 8: case 9: case 10:
                ListUsers.Type type = ListUsers.Type.values()[position - 8];
                // The list screen opens only once its data are ready and only while the activity
                // is alive, because the callback can arrive after it has finished; on a failure
                // while online the toast tells an invalid session apart from a server error.
                ListUsers.dataAreReady(type, this, failed -> {
                    if (!failed && isAlive()) loadFragment(ListUsers.class, ListUsers.getBundle(type));
                    // Offline, checkConnection has already said so.
                    else if (failed && Utility.isOnline(this)) Toast.makeText(this, FacebookServer.getInstance()
                            .isSessionValid() ? R.string.fb_error : R.string.invalid_session, Toast.LENGTH_SHORT).show();
                });
                break;
            case 11: loadFragment(Search.class, null); break;
            case 12: loadFragment(Bookmarks.class, null); break;
            default: showDownloadsFragment();
        }
    }

    /**
     * False once the activity is finishing or destroyed; checked before committing a fragment
     * transaction from an asynchronous callback.
     */
    public boolean isAlive() {
        return !isDestroyed() && !isFinishing();
    }

    /**
     * Builds the fragment through its public no-argument constructor; a class without one ends in
     * an IllegalArgumentException wrapping the reflection error. The new fragment replaces
     * whatever content_frame holds.
     */
    public void loadFragment(Class<? extends Fragment> cls, Bundle args) {
        try {
            Fragment fragment = cls.newInstance();
            fragment.setArguments(args);
            FragmentManager manager = getSupportFragmentManager();
            // The first screen is not put on the back stack, so back from it leaves the app.
            boolean first = manager.findFragmentById(R.id.content_frame) == null;
            FragmentTransaction transaction = manager.beginTransaction()
                    .replace(R.id.content_frame, fragment);
            if (!first) transaction.addToBackStack(null);
            transaction.commit();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Works on the Downloader that onCreate added hidden to downloader_frame, so it needs onCreate
     * to have run.
     */
    public void setDownloaderVisibility(boolean visible) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (visible) transaction.show(downloader);
        else transaction.hide(downloader);
        transaction.commit();
    }

    public void setLoading(boolean loading) {
        loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void showDownloadsFragment() {
        loadFragment(Downloads.class, null);
    }

    @Override
    public void onBackPressed() {
        if (drawer.getVisibility() == View.VISIBLE) {
            drawer.setVisibility(View.GONE);
        } else if (onBackPressedCallback == null || !onBackPressedCallback.onBackPressedOverride()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        isActive = true;
        loadingBar = findViewById(R.id.loadingBar);
        drawer = findViewById(R.id.drawer);
        drawerImage = findViewById(R.id.drawer_image);
        drawerName = findViewById(R.id.drawer_name);
        ListView list = findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, Utility.getStringArray(this, SECTIONS)));
        list.setOnItemClickListener((parent, view, position, id) -> fireDrawerSelection(position));
        // The up arrow's android.R.id.home press toggles the side list in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager manager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the Downloader, so it is
        // looked up by tag; a new one is added, hidden, only when none exists.
        downloader = (Downloader) manager.findFragmentByTag(DOWNLOADER_TAG);
        if (downloader == null) {
            downloader = new Downloader();
            manager.beginTransaction().add(R.id.downloader_frame, downloader, DOWNLOADER_TAG).hide(downloader).commit();
        }
        DownloadService.addListener(serviceListener);
        FacebookServer.getInstance().addSessionChangeListener(this);
        // Fills the header with the current user now instead of waiting for the next session
        // change.
        onSessionChange(FacebookServer.getInstance().getUser());
        AppRater.appLaunched(this);
        NetworkBroadcast.registerReceiver(this);
        // The first screen is chosen only on a fresh start, because after recreation the fragment
        // manager restores the previous one. An intent with notification=true opens Downloads;
        // otherwise position 1, the login screen, opens.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra("notification", false)) showDownloadsFragment();
            else fireDrawerSelection(1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration made in onCreate, so the service, session and network callbacks
        // no longer reach this destroyed activity.
        isActive = false;
        DownloadService.removeListener(serviceListener);
        FacebookServer.getInstance().removeSessionChangeListener(this);
        NetworkBroadcast.unregisterReceiver(this);
        FacebookServer.getInstance().onActivityDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to this running instance with notification=true opens Downloads over
        // the current screen and puts it on the back stack.
        if (intent.getBooleanExtra("notification", false)) showDownloadsFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up button toggles the side list open or closed.
            drawer.setVisibility(drawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (id == R.id.menu_about) {
            Utility.openAboutActivity(this);
        } else if (id == R.id.menu_faq) {
            Utility.openFAQDialog(this);
        } else if (id == R.id.menu_feedback) {
            Utility.openFeedbackDialog(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onSessionChange(User user) {
        // Without a user the name is cleared; without a user or a valid image url the loader gets
        // a null Uri.
        drawerName.setText(user != null ? user.name : "");
        DrawerImageLoader.getInstance().setImage(drawerImage,
                user != null && Utility.isValid(user.imageUrl) ? Uri.parse(user.imageUrl) : null, "profile");
    }
}
