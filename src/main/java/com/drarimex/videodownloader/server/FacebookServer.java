/*
 * Keeps one shared Facebook session for the app and scrapes the site's mobile pages for videos,
 * friends, groups, pages and search results. Session state lives in user, basicSessionValid and
 * logoutUrl. That state is saved to SharedPreferences and sent to SessionChangeListeners whenever
 * notifySessionChange runs. Cookies are copied both ways between the HttpClient jar and the
 * WebView CookieManager. Long fetches run as MyRunnable actions through ThreadUtils, with
 * lastAction as the handle for cancelling the newest one. Pages load either synchronously through
 * client or asynchronously through getDocumentAsync, and most results are posted to caller
 * callbacks through onMainThread with a Result code.
 */
package com.drarimex.videodownloader.server;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.drarimex.videodownloader.MyApplication;
import com.drarimex.videodownloader.Utility;
import com.drarimex.videodownloader.exceptions.ExpiredSessionException;
import com.drarimex.videodownloader.fragments.ActivityVideos;
import com.drarimex.videodownloader.model.User;
import com.drarimex.videodownloader.model.Video;
import com.drarimex.videodownloader.model.VideoType;
import com.drarimex.videodownloader.util.CountLatch;
import com.drarimex.videodownloader.util.Logger;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import static com.drarimex.videodownloader.util.AsyncUtils.onMainThread;

/**
 * Process-wide singleton obtained through getInstance. The private constructor restores any saved
 * user and may start a session check straight away, so the first getInstance call can trigger
 * network work.
 */
public class FacebookServer {

    private static final String TAG = "FacebookServer";
    /**
     * Preferences key for the string from User.getStateString(). notifySessionChange writes or
     * removes it, closeSession removes it, and the constructor reads it back.
     */
    private static final String PREF_USER = "user";

    /**
     * Outcome of scanning a fetched page. LOGGED_PROFILE means a logout link was found.
     * LOGGED_OTHER means only a save-device login link was found. INVALID means neither was
     * present.
     */
    enum PageLoginStatus {INVALID, LOGGED_PROFILE, LOGGED_OTHER}

    /**
     * Status handed to every callback. SESSION_ERROR is reported before any request when
     * isSessionValid() is false, or when a page check finds no logged-in markers.
     */
    public enum Result {OK, NETWORK_ERROR, SERVER_ERROR, SESSION_ERROR}

    /**
     * Current account, or null when none is known. It is replaced only through
     * replaceUserIfNecessary or cleared in closeSession, and both paths call notifySessionChange.
     */
    private User user;
    private SharedPreferences prefs;
    private List<SessionChangeListener> sessionListeners;
    /**
     * Reference to last started action.
     * Used to cancel request
     */
    private MyRunnable lastAction;
    /**
     * Set by checkSessionValidFromPage when a fetched page shows logged-in markers. It lets
     * isSessionValid() return true even before a User object exists.
     */
    private boolean basicSessionValid;
    /**
     * True while a session check or profile-picture fetch is pending. It is volatile because HTTP
     * callback threads clear it while the UI reads it through isCheckingSession().
     */
    private volatile boolean checkingSession;
    /**
     * Absolute href of the logout link from the last LOGGED_PROFILE page. closeSession requests it
     * once and then clears it.
     */
    private String logoutUrl;
    /**
     * Cookie-name fragments matched by substring in isSessionCookie. Cookies whose names contain
     * any of them are not copied between the WebView and the HTTP client.
     */
    private final String[] invalidNames = "referer;m_user;noscript;pixel_ratio;wd;presence".split(";");

    /**
     * Package-visible so other classes in this package can share the same client and cookie jar.
     */
    HttpClient client;

    public interface ResultCallback {
        void onCompleted(Result result);
    }

    interface HtmlDocumentCallback {
        void onCompleted(Result result, Document doc);
    }

    public interface UsersCallback {
        void onCompleted(Result result, List<User> users);

        void onProgress(int num);
    }

    /**
     * lastPageUrl is the next page URL still unread when loading stopped, or null at the end.
     * Passing it back as startUrl resumes the listing there.
     */
    public interface VideosCallback {
        void onCompleted(Result result, String lastPageUrl, List<Video> videos);

        void onProgress(int loaded);
    }

    public interface SessionChangeListener {
        void onSessionChange(User user);
    }

    public interface Callback {
        void onCompleted();
    }

    /**
     * The list is a CopyOnWriteArrayList, so listeners can be added or removed while
     * notifySessionChange iterates over it.
     */
    public void addSessionChangeListener(SessionChangeListener listener) {
        sessionListeners.add(listener);
    }

    /**
     * With ignoreLocal false, a known session answers OK at once, and the WebView cookie check can
     * also answer OK synchronously. With ignoreLocal true, both shortcuts are skipped and the
     * profile page is always fetched. In that case the callback runs later on an HTTP thread, not
     * the main thread.
     */
    public synchronized void checkSessionValidAsync(final ResultCallback callback, boolean ignoreLocal) {
        if (isSessionValid() && !ignoreLocal) {
            if (callback != null) callback.onCompleted(Result.OK);
            return;
        }
        // Listeners are notified both when checkingSession turns true and when it turns false, so
        // the UI can show and hide a progress state.
        checkingSession = true;
        notifySessionChange();
        if (!ignoreLocal && checkSessionValidFromCookies()) {
            checkingSession = false;
            notifySessionChange();
            if (callback != null) callback.onCompleted(Result.OK);
        } else {
            getDocumentAsync(getProfileUrl(), (result, doc) -> {
                Result res;
                if (result == Result.OK) {
                    // checkSessionValidFromPage also updates basicSessionValid, logoutUrl and
                    // possibly user as a side effect. Only INVALID becomes SESSION_ERROR, and
                    // LOGGED_OTHER still counts as OK.
                    res = checkSessionValidFromPage(doc) == PageLoginStatus.INVALID ? Result.SESSION_ERROR : Result.OK;
                } else res = Result.NETWORK_ERROR;

                checkingSession = false;
                notifySessionChange();
                if (callback != null) callback.onCompleted(res);
            });
        }
    }

    /**
     * Uses HTML captured from the WebView. A parsed user may replace the current one, and
     * otherwise the cookie check runs only when no session is known yet. Empty HTML does nothing.
     */
    public void checkSessionValidFromExplorer(String html) {
        if (Utility.isEmpty(html))
            return;
        User user = Parser.getUserInfoFromChromePage(html);
        if (user != null)
            replaceUserIfNecessary(user);
        else if (!isSessionValid())
            checkSessionValidFromCookies();
    }

    /**
     * The logout request is only queued, and any exception while queuing it is swallowed. Local
     * state is then cleared whatever the outcome: both cookie stores, user, basicSessionValid,
     * logoutUrl and the saved preference.
     */
    public synchronized void closeSession() {
        try {
            if (Utility.isValid(logoutUrl)) {
                asyncGet(logoutUrl);
            }
        } catch (Exception ignore) {
        }
        client.deleteCookies();
        CookieManager.getInstance().removeAllCookie();
        user = null;
        basicSessionValid = false;
        logoutUrl = null;
        prefs.edit().remove(PREF_USER).apply();
        // Listeners receive null as the user after logout.
        notifySessionChange();
    }

    /**
     * Walks activity-log pages from startUrl, or from the URL for the given type, collecting GIFs
     * found directly on each page. It then queues an async fetch for each post link on the page to
     * pull its video. The page loop stops on the min/max page rules below or when there is no next
     * URL. The callback then fires once all queued post fetches have reported.
     */
    public void getActivityVideos(final ActivityVideos.Type type, final String startUrl, final VideosCallback callback) {
        // WATCHED allows 1 to 4 pages and every other type allows 3 to 12, as checked at the end
        // of each loop pass.
        final int minPages = getMinPagesFor(type);
        final int maxPages = getMaxPagesFor(type);

        executeAction(new MyRunnable() {

            String url;
            Result result = Result.OK;

            @Override
            public void run() {
                // url is a field of the action, so the final value, meaning the next unread page
                // or null, is what callback() reports as lastPageUrl.
                this.url = startUrl != null ? startUrl : buildActivityUrl(type);
                // Keys are arrival positions, so the sorted TreeMap returns videos in page order
                // whatever order the async post fetches finish in. It is synchronized because post
                // callbacks write to it from other threads.
                Map<Integer, Video> videosMap = Collections.synchronizedMap(new TreeMap<>());
                // Counts outstanding post fetches. It is raised by the number of links on each
                // page and lowered once per callback, success or failure, so awaitZero below waits
                // for every queued post.
                final CountLatch latch = new CountLatch(0);
                int currCount = 0, pages = 0;
                boolean endLoop = false;
                while (!endLoop) {
                    pages++;
                    if (isInterrupted()) return;
                    try {
                        LinkedHashSet<String> postLinks = new LinkedHashSet<>();
                        Document doc = client.getDocumentFromUrl(url);
                        // GIFs take the next free indices before this page's posts. For example,
                        // with currCount 4 and 2 GIFs, they go to keys 4 and 5 and currCount
                        // becomes 6.
                        List<Video> gifs = Parser.extractGifsWithoutPost(doc);
                        if (gifs != null) {
                            for (int i = 0; i < gifs.size(); i++) {
                                Video v = gifs.get(i);
                                videosMap.put(currCount + i, v);
                            }
                            currCount += gifs.size();
                        }
                        // Fills postLinks with this page's post URLs and returns the next page
                        // URL, or null on the last page.
                        url = Parser.extractLinksFromActivityLog(url, doc, postLinks);
                        latch.increment(postLinks.size());
                        int idx = 0;
                        for (String postUrl : postLinks) {
                            // Each post reserves a slot in advance. With currCount 6 and three
                            // links, the posts use keys 6, 7 and 8, and a post with no video just
                            // leaves its key unused.
                            final int index = currCount + idx;
                            // each post page is parsed serially; the latch tracks pending posts
                            getDocumentAsync(postUrl, (res, postDoc) -> {
                                if (res == Result.OK) {
                                    // Parsing is handed to ThreadUtils.executeSerially rather than
                                    // done on the HTTP callback thread. The latch is lowered only
                                    // after the map update so awaitZero cannot pass early.
                                    ThreadUtils.executeSerially(() -> {
                                        try {
                                            Video video = Parser.extractVideoFromPostPage(postDoc);
                                            if (video != null) {
                                                videosMap.put(index, video);
                                            }
                                        } catch (IllegalArgumentException ignore) {
                                        }
                                        // Progress reports the running total of videos collected,
                                        // not the count for this post.
                                        onMainThread(() -> callback.onProgress(videosMap.size()));
                                        latch.decrement();
                                    });
                                } else {
                                    // Failed post fetches still lower the latch. Otherwise
                                    // awaitZero would never return.
                                    latch.decrement();
                                }
                            });
                            idx++;
                        }
                        currCount += postLinks.size();
                        if (url == null) {
                            endLoop = true;
                        }
                    } catch (IOException e) {
                        // NETWORK_ERROR does not end the loop. url is unchanged, so the same page
                        // is requested again until the page limits stop the loop.
                        result = Result.NETWORK_ERROR;
                    } catch (ExpiredSessionException e) {
                        result = Result.SESSION_ERROR;
                        endLoop = true;
                    } catch (IllegalArgumentException e) {
                        // A parser rejection ends the walk at once. Posts already queued are still
                        // waited for below.
                        result = Result.SERVER_ERROR;
                        endLoop = true;
                        break;
                    }
                    // For a non-WATCHED type, 3 pages holding at least 2 items end the loop.
                    // Otherwise it keeps going up to 12 pages.
                    if ((pages >= minPages && currCount > 1) || pages >= maxPages) {
                        endLoop = true;
                    }
                }

                try {
                    latch.awaitZero();
                } catch (InterruptedException ignore) {
                    ignore.printStackTrace();
                } finally {
                    // In finally, so the caller hears back even if the wait is interrupted, unless
                    // the action was cancelled.
                    callback(result, url, videosMap);
                }
            }

            private void callback( final Result result, final String lastUrl,final Map<Integer, Video> videos) {
                if (callback != null && !isInterrupted()) {
                    onMainThread(() -> {
                        List<Video> list = null;
                        if (videos != null) {
                            list = new ArrayList<>(videos.values());
                        }
                        callback.onCompleted(result, lastUrl, list);
                    });
                }
            }
        });
    }

    /**
     * Fetches friend-list pages with ppk values 0, 1, 2 and so on, keeping up to PARALLEL_THREADS
     * requests in flight. It stops issuing requests once a page yields no friends or any request
     * fails, waits for those still running, then reports the sorted list.
     */
    public void getFriends(final UsersCallback callback) {
        executeAction(new MyRunnable() {

            static final int PARALLEL_THREADS = 5;

            AtomicBoolean finished = new AtomicBoolean(false);
            // running counts requests in flight, and counter supplies the next ppk value. Both are
            // atomic because HTTP callback threads update them.
            AtomicInteger running = new AtomicInteger(), counter = new AtomicInteger();
            Result finalResult = Result.OK;

            @Override
            public void run() {
                // Fails fast with SESSION_ERROR and an empty list when no session is known,
                // without touching the network.
                if (!isSessionValid()) {
                    if (callback != null && !isInterrupted()) {
                        onMainThread(() -> callback.onCompleted(Result.SESSION_ERROR, Collections.emptyList()));
                    }
                    return;
                }
                List<User> users = Collections.synchronizedList(new ArrayList<>());
                // Because requests are issued ahead, several pages past the last non-empty one may
                // already be in flight when finished is set. They are simply parsed and add
                // nothing.
                while (!isInterrupted() && !finished.get()) {
                    // Polls every 100 ms while all slots are busy, so at most five requests run at
                    // once.
                    if (running.get() < PARALLEL_THREADS) {
                        running.incrementAndGet();
                        String url = String.format(Locale.US, "https://mbasic.facebook.com/friends/center/friends/?ppk=%d", counter.getAndIncrement());
                        getDocumentAsync(url, (result, doc) -> {
                            if (result == Result.OK) {
                                try {
                                    // parseFriendsList appends to the shared synchronized list and
                                    // returns how many friends this page added. Progress reports
                                    // that per-page count.
                                    int num = Parser.parseFriendsList(doc, users);
                                    if (callback != null && !isInterrupted()) {
                                        onMainThread(() -> callback.onProgress(num));
                                    }
                                    //stop requests
                                    if (num == 0) {
                                        finished.set(true);
                                    }
                                } catch (Exception e) {
                                    // Any parse exception or network failure stops the loop, and
                                    // the last error written wins as finalResult.
                                    finalResult = Result.SERVER_ERROR;
                                    finished.set(true);
                                }
                            } else {
                                finalResult = Result.NETWORK_ERROR;
                                finished.set(true);
                            }
                            // Decremented in every branch, so the wait loop below always drains
                            // once callbacks arrive.
                            running.decrementAndGet();
                        });
                    } else {
                        try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
                    }
                }
                //wait for running requests
                while (running.get() > 0) {
                    try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
                }
                // Collections.sort relies on User being Comparable, and the list is sorted only
                // after every request has finished.
                Collections.sort(users);
                if (callback != null && !isInterrupted()) {
                    onMainThread(() -> callback.onCompleted(finalResult, users));
                }
            }
        });
    }

    /**
     * Get Facebook groups the active user belongs to
     *
     * @param callback callback executed once the request has completed
     */
    public void getGroups(final UsersCallback callback) {
        // Loads a single groups page, with no paging, and reports the groups sorted, even if the
        // fetch failed partway.
        executeAction(new MyRunnable() {
            @Override
            public void run() {
                if (!isSessionValid()) {
                    if (callback != null && !isInterrupted()) {
                        onMainThread(() -> callback.onCompleted(Result.SESSION_ERROR, Collections.emptyList()));
                    }
                    return;
                }
                // The seemore parameter is requested as is. Only one page is ever fetched here.
                String url = "https://mbasic.facebook.com/groups/?seemore";
                List<User> groups = new ArrayList<>();
                Result result = Result.OK;
                try {
                    Document doc = client.getDocumentFromUrl(url);
                    Parser.parseGroupsList(doc, groups);
                } catch (IOException e) {
                    result = Result.NETWORK_ERROR;
                } catch (IllegalArgumentException e) {
                    result = Result.SERVER_ERROR;
                }
                Collections.sort(groups);
                if (callback != null && !isInterrupted()) {
                    final Result finalResult = result;
                    onMainThread(() -> callback.onCompleted(finalResult, groups));
                }
            }
        });
    }

    /**
     * Get videos from the active user's News Feed
     *
     * @param startUrl starting URL
     * @param callback callback executed once the request has completed
     */
    public void getNewsFeedVideos(final String startUrl, final VideosCallback callback) {
        // Pages through the home feed from startUrl, collecting videos. It stops when there is no
        // next URL, after at least 4 pages with some videos, or after 16 pages. The next unread
        // URL is handed back so the caller can continue from it.
        executeAction(new MyRunnable() {
            @Override
            public void run() {
                if (!isSessionValid()) {
                    if (callback != null && !isInterrupted()) {
                        onMainThread(() -> callback.onCompleted(Result.SESSION_ERROR, null,
                                Collections.emptyList()));
                    }
                    return;
                }
                String url = startUrl != null ? startUrl : "https://mbasic.facebook.com/home.php";
                List<Video> videos = new ArrayList<>();
                Result result = Result.OK;
                int num = 0;
                boolean endLoop = false;
                while (!endLoop) {
                    num++;
                    if (isInterrupted()) return;
                    try {
                        Document doc = client.getDocumentFromUrl(url);
                        // Returns the next feed URL, or null at the end. On an exception url keeps
                        // its old value, so the same page is tried again on the next pass.
                        url = Parser.parseNewsFeed(doc, videos);
                    } catch (IOException e) {
                        result = Result.NETWORK_ERROR;
                    } catch (IllegalArgumentException e) {
                        result = Result.SERVER_ERROR;
                    }
                    if (url == null) endLoop = true;
                    // For example, if videos first appear on page 2, loading still continues until
                    // page 4. With no videos at all, it stops at page 16.
                    if ((num >= 4 && !videos.isEmpty()) || num >= 16) {
                        endLoop = true;
                    }
                    onMainThread(() -> callback.onProgress(videos.size()));
                }
                if (callback != null && !isInterrupted()) {
                    final Result finalResult = result;
                    final String finalUrl = url;
                    onMainThread(() -> callback.onCompleted(finalResult, finalUrl, videos));
                }
            }
        });
    }

    /**
     * Get user pages from activity log
     *
     * @param callback callback executed once the request has completed
     */
    public void getPages(final UsersCallback callback) {
        // Collects liked pages from the activity log, following next-page links until none remain
        // or a request fails, then reports a deduplicated sorted list.
        executeAction(new MyRunnable() {
            @Override
            public void run() {
                // When no session is known, a forced network check is started without a callback,
                // and SESSION_ERROR is reported straight away.
                if (!isSessionValid()) {
                    //double check
                    FacebookServer.this.checkSessionValidAsync(null, true);
                    if (callback != null && !isInterrupted()) {
                        onMainThread(() -> callback.onCompleted(Result.SESSION_ERROR, Collections.emptyList()));
                    }
                    return;
                }
                // Liked pages come from the same activity-log category that the LIKED video
                // listing uses.
                String url = buildActivityUrl(ActivityVideos.Type.LIKED);
                ArrayList<User> users = new ArrayList<>();
                Result result = Result.OK;
                boolean endLoop = false;
                while (!endLoop) {
                    if (isInterrupted()) return;
                    try {
                        // Size before this page, so progress reports only the items this page
                        // added. For example, 10 before and 14 after reports 4.
                        int loaded = users.size();
                        Document doc = client.getDocumentFromUrl(url);
                        url = Parser.extractPagesFromActivityLog(url, doc, users);
                        if (url == null) endLoop = true;
                        if (callback != null && !isInterrupted()) {
                            onMainThread(() -> callback.onProgress(users.size() - loaded));
                        }
                    } catch (IOException e) {
                        result = Result.NETWORK_ERROR;
                        endLoop = true;
                    } catch (IllegalArgumentException e) {
                        result = Result.SERVER_ERROR;
                        endLoop = true;
                    }
                }
                if (callback != null && !isInterrupted()) {
                    // Duplicates are dropped according to User.equals/hashCode before sorting.
                    final List<User> list = new ArrayList<>(new HashSet<>(users));
                    Collections.sort(list);
                    final Result finalResult = result;
                    onMainThread(() -> callback.onCompleted(finalResult, list));
                }
            }
        });
    }

    public User getUser() {
        return user;
    }

    /**
     * Same paging and stop rules as getNewsFeedVideos. It starts from the user's wall URL, with
     * Parser.OLD_FB_URL rewritten to Parser.FB_URL, and uses the group parser when the target is a
     * group.
     */
    public void getUserVideos(final User user, final String startUrl, final VideosCallback callback) {
        executeAction(new MyRunnable() {
            @Override
            public void run() {
                if (!isSessionValid()) {
                    if (callback != null && !isInterrupted()) {
                        onMainThread(() -> callback.onCompleted(Result.SESSION_ERROR, null, Collections.emptyList()));
                    }
                    return;
                }
                String url = startUrl != null ? startUrl : user.wallUrl.replace(Parser.OLD_FB_URL, Parser.FB_URL);
                List<Video> videos = new ArrayList<>();
                Result result = Result.OK;
                int num = 0;
                boolean endLoop = false;
                while (!endLoop) {
                    num++;
                    if (isInterrupted()) return;
                    try {
                        Document doc = client.getDocumentFromUrl(url);
                        if (user.type == User.Type.GROUP) {
                            url = Parser.parseGroupFeed(doc, videos);
                        } else {
                            url = Parser.parseUserFeed(url, doc, videos);
                        }
                    } catch (IOException e) {
                        result = Result.NETWORK_ERROR;
                    } catch (IllegalArgumentException e) {
                        result = Result.SERVER_ERROR;
                    }
                    if (url == null) endLoop = true;
                    if ((num >= 4 && !videos.isEmpty()) || num >= 16) {
                        endLoop = true;
                    }
                    onMainThread(() -> callback.onProgress(videos.size()));
                }
                if (callback != null && !isInterrupted()) {
                    final Result finalResult = result;
                    final String finalUrl = url;
                    onMainThread(() -> callback.onCompleted(finalResult, finalUrl, videos));
                }
            }
        });
    }

    public boolean isCheckingSession() {
        return checkingSession;
    }

    /**
     * Reads lastAction once into a local so a concurrent stopCurrentAction cannot null it between
     * the check and the call.
     */
    public boolean isLoadingRequest() {
        MyRunnable action = lastAction;
        return action != null && !action.isInterrupted();
    }

    /**
     * Check if user session is still valid.
     *
     * @return true if a user is known or a logged-in page was detected, false otherwise
     */
    public boolean isSessionValid() {
        // True once a user is known or any fetched page showed logged-in markers, even if no user
        // could be parsed.
        return user != null || basicSessionValid;
    }

    /**
     * Logs in with a form submission on a parallel thread. It clears cookies, loads the login
     * page, posts the parsed form to its action URL, then copies the resulting HTTP cookies into
     * the WebView. The session is judged first from the response page and then from WebView
     * cookies, and the result reaches the callback on the main thread.
     */
    public void manualLogin(final String email, final String password, final ResultCallback callback) {
        ThreadUtils.executeParallel(() -> {
            Result result;
            String loginPage;
            try {
                // delete cookies and check session again
                client.deleteCookies();
                CookieManager.getInstance().removeSessionCookie();
                // With no stored user this is the generic profile URL. A logged-out request there
                // is expected to serve the login form parsed below.
                loginPage = getProfileUrl();

                Document doc = client.getDocumentFromUrl(loginPage);
                RequestBody body = Parser.getLoginRequest(doc, email, password);

                // The POST goes to the absolute action URL of the first form with an action
                // attribute, not to the URL that was loaded.
                loginPage = doc.selectFirst("form[action]").absUrl("action");
                Request.Builder rb = client.getRequestBuilder(loginPage);
                rb.post(body);
                Request req = rb.build();

                doc = client.getDocumentFromReq(req);
                // Each cookie is written with its domain so the WebView stores it for the same
                // domain. Filtered names from invalidNames are skipped.
                List<Cookie> cookies = client.getCookies(Parser.FB_URL);
                for (Cookie cookie : cookies) {
                    String value = cookie.value() +
                            "; Domain=" + cookie.domain();
                    String name = cookie.name();
                    if (!isSessionCookie(name))
                        CookieManager.getInstance().setCookie(Parser.FB_URL, name + "=" + value);
                }
                // The CookieSyncManager instance was created in the constructor, which getInstance
                // here relies on.
                CookieSyncManager.getInstance().sync();

                //check if session is valid now. If not, try the cookie method
                boolean valid = checkSessionValidFromPage(doc) != PageLoginStatus.INVALID;
                // checkSessionValidFromCookies returns true as soon as a c_user cookie holds a
                // value. The user details are filled in later by an async fetch.
                if (!valid) {
                    valid = checkSessionValidFromCookies();
                }
                if (!valid) {
                    //trigger complete session reload!
                    checkSessionValidAsync(null, true);
                }
                // A login that leaves no session is reported as SERVER_ERROR, even though a forced
                // re-check was started.
                result = valid ? Result.OK : Result.SERVER_ERROR;
            } catch (IllegalArgumentException e) {
                // Parser rejections give SERVER_ERROR. Any other exception, including I/O, gives
                // NETWORK_ERROR.
                result = Result.SERVER_ERROR;
            } catch (Exception e) {
                result = Result.NETWORK_ERROR;
            }
            if (callback != null) {
                final Result finalResult = result;
                onMainThread(() -> callback.onCompleted(finalResult));
            }
        });
    }

    /**
     * Drops the cancel handle and every listener. A running action is not interrupted, so its
     * callbacks may still fire.
     */
    public void onActivityDestroy() {
        lastAction = null;
        sessionListeners.clear();
    }

    public void removeSessionChangeListener(SessionChangeListener listener) {
        sessionListeners.remove(listener);
    }

    /**
     * Perform a search for Facebook users
     *
     * @param query    employed search query
     * @param offset   first element to retrieve
     * @param callback callback executed once the request has completed
     */
    public void searchPeople(final String query, final int offset, final UsersCallback callback) {
        executeAction(new MyRunnable() {
            @Override
            public void run() {
                if (!isSessionValid()) {
                    if (callback != null && !isInterrupted()) {
                        onMainThread(() -> callback.onCompleted(Result.SESSION_ERROR, Collections.emptyList()));
                    }
                    return;
                }
                // Two result pages are fetched per call, at offset and offset + 2. For example,
                // offset 0 requests s=0 and s=2, and both append to the same list.
                final String[] urls = new String[2];
                String q;
                try {
                    // UTF-8 is always supported by the JVM, so the checked exception is rethrown
                    // unchecked.
                    q = URLEncoder.encode(query, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
                urls[0] = String.format(Locale.US, "https://mbasic.facebook.com/search/?search=Search&query=%s&pn=2&s=%d", q, offset);
                urls[1] = String.format(Locale.US, "https://mbasic.facebook.com/search/?search=Search&query=%s&pn=2&s=%d", q, offset + 2);

                ArrayList<User> results = new ArrayList<>();
                Result result = Result.OK;
                for (String u : urls) {
                    if (isInterrupted()) return;
                    try {
                        Document doc = client.getDocumentFromUrl(u);
                        Parser.parseSearch(doc, results);
                    } catch (IOException e) {
                        // A failure on one page does not stop the other. The last error seen is
                        // what gets reported, alongside any results collected.
                        result = Result.NETWORK_ERROR;
                    } catch (IllegalArgumentException e) {
                        result = Result.SERVER_ERROR;
                    }
                }
                if (callback != null && !isInterrupted()) {
                    final Result finalResult = result;
                    onMainThread(() -> callback.onCompleted(finalResult, results));
                }
            }
        });
    }

    /**
     * Interrupt the current fetch request
     */
    public void stopCurrentAction() {
        // Only the most recent action is reachable here. The flag is cooperative, so the action
        // stops at its next isInterrupted() check and skips its callbacks.
        MyRunnable action = lastAction;
        if (action != null) {
            action.interrupt();
            lastAction = null;
        }
    }

    /**
     * Store cookies obtained via Webview
     */
    public void updateStoredCookies() {
        // Copies cookies the other way from manualLogin, from the WebView into the HttpClient jar.
        // Nothing happens when the WebView has no cookies for the site.
        String raw = CookieManager.getInstance().getCookie(Parser.FB_URL);
        if (!Utility.isValid(raw)) return;
        // The CookieManager string has the form name=value; name2=value2, so each piece is parsed
        // as one cookie for Parser.FB_URL.
        String[] split = raw.split(";");
        List<Cookie> cookies = new ArrayList<>(split.length);
        for (String s : split) {
            Cookie cookie = Cookie.parse(HttpUrl.parse(Parser.FB_URL), s);
            String val = cookie.value();
            // Skips filtered names and cookies whose value is empty or the literal deleted, so
            // those are not saved into the client.
            if (isSessionCookie(cookie.name()) || val.isEmpty() || val.equals("deleted")) continue;
            cookies.add(cookie);
        }
        client.saveCookies(Parser.FB_URL, cookies);
    }

    /**
     * Fills in a Facebook video's details in two steps: basic info from its video page, then HD
     * links from the embed page. Non-Facebook videos report OK at once and videos without an id
     * report SERVER_ERROR at once. Both early cases return null instead of a Future, with the
     * callback run on the caller's thread.
     */
    public Future<?> updateVideoInfo(final Video v, final ResultCallback callback) {
        if (v.type != VideoType.FB_VIDEO) {
            if (callback != null) callback.onCompleted(Result.OK);
            return null;
        }
        if (!Utility.isValid(v.id)) {
            if (callback != null) callback.onCompleted(Result.SERVER_ERROR);
            return null;
        }

        return ThreadUtils.executeParallel(new MyRunnable() {
            @Override
            public void run() {
                Result result;
                try {
                    String url = "https://mbasic.facebook.com/video.php?v=" + v.id;
                    Document doc = client.getDocumentFromUrl(url);
                    Parser.updateBasicInfoFromPostPage(doc, v);

                    url = "https://www.facebook.com/video/embed?video_id=" + v.id;
                    String html = client.getHtml(url);
                    doc = ParserUtils.getDocument(html);
                    Parser.updateVideoWithHDLinks(html, doc, v);

                    result = Result.OK;
                } catch (IOException e) {
                    result = Result.NETWORK_ERROR;
                } catch (Throwable ignore) {
                    // Throwable is caught, so any parser failure, even an Error, becomes
                    // SERVER_ERROR rather than ending the worker thread.
                    result = Result.SERVER_ERROR;
                }
                if (callback != null && !isInterrupted()) {
                    final Result finalResult = result;
                    onMainThread(() -> callback.onCompleted(finalResult));
                }
            }
        });
    }

    /**
     * Retrieve the HD video links
     *
     * @param v        video to be updated
     * @param callback callback executed once the request has completed
     */
    public Future<?> updateVideoLinks(final Video v, final ResultCallback callback) {
        // Nothing to fetch when the video is not a Facebook video, or when distinct normal and HQ
        // sources are both already known. In either case OK is reported and null is returned.
        if (v.type != VideoType.FB_VIDEO || (Utility.isValid(v.src) && Utility.isValid(v.srcHQ) && !v.src.equals(v.srcHQ))) {
            if (callback != null) callback.onCompleted(Result.OK);
            return null;
        }
        if (!Utility.isValid(v.id)) {
            if (callback != null) callback.onCompleted(Result.SERVER_ERROR);
            return null;
        }

        return ThreadUtils.executeParallel(new MyRunnable() {
            @Override
            public void run() {
                Result result;
                try {
                    // Only the embed page is fetched here. The video is mutated in place by
                    // updateVideoWithHDLinks.
                    String url = "https://www.facebook.com/video/embed?video_id=" + v.id;
                    String html = client.getHtml(url);
                    Document doc = ParserUtils.getDocument(html);
                    Parser.updateVideoWithHDLinks(html, doc, v);
                    result = Result.OK;
                } catch (IOException e) {
                    result = Result.NETWORK_ERROR;
                } catch (Exception ignore) {
                    result = Result.SERVER_ERROR;
                }
                if (callback != null && !isInterrupted()) {
                    final Result finalResult = result;
                    onMainThread(() -> callback.onCompleted(finalResult));
                }

            }
        });
    }

    /**
     * Sends a request without waiting for it. Failures are ignored and the response is closed
     * unread so its connection is released.
     */
    private void asyncGet(String url) {
        Request req = client.getRequest(url);
        client.getClient().newCall(req).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    /**
     * Generate the correct activity log link given its type
     *
     * @param type activity log type
     */
    final String buildActivityUrl(ActivityVideos.Type type) {
        // Maps each activity type to its category key, with any other type falling back to likes.
        // For example, LIKED gives Parser.FB_URL + "/me/allactivity?category_key=likes".
        String key = "";
        switch (type) {
            case SAVED:
                key = "savedforlater";
                break;
            case UPLOADED:
                key = "ownvideos";
                break;
            case TAGGED:
                key = "tagsbyotherscluster";
                break;
            case WATCHED:
                key = "videowatch";
                break;
            default:
                key = "likes";
                break;
        }
        return String.format("%s/me/allactivity?category_key=%s", Parser.FB_URL, key);
    }

    /**
     * Returns true as soon as the WebView holds a non-empty c_user cookie. It then fetches the
     * profile page to fill in the name and image, and replaceUserIfNecessary is applied even if
     * that fetch fails. Any exception gives false.
     */
    private boolean checkSessionValidFromCookies() {
        try {
            String cookies = CookieManager.getInstance().getCookie(Parser.FB_URL);
            if (cookies == null || !cookies.contains("c_user=")) return false;
            int x = cookies.indexOf("c_user=") + "c_user=".length();
            // Takes the value up to the next semicolon, or to the end when c_user is last. For
            // example, "a=1; c_user=42; xs=9" gives "42". The > 0 test treats a missing semicolon
            // (-1) as "to the end".
            String id = cookies.substring(x, cookies.indexOf(";", x) > 0 ? cookies.indexOf(";", x) : cookies.length()).trim();

            if (Utility.isValid(id)) {
                //check session
                User u = new User(null, id, null);
                // The user built from the cookie is handed on from the HTTP callback thread. On
                // failure it carries only the id.
                getDocumentAsync(getProfileUrl(), (result, doc) -> {
                    if (result == Result.OK) {
                        u.name = doc.title();
                        User info = Parser.getUserInfoFromFirefoxProfile(doc);
                        if (info != null)
                            u.imageUrl = info.imageUrl;
                    }
                    replaceUserIfNecessary(u);
                });
                return true;
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Classifies a fetched page by its logout and save-device links, and updates
     * basicSessionValid, logoutUrl and possibly user as side effects.
     */
    private PageLoginStatus checkSessionValidFromPage(Document doc) {
        Elements logout = doc.select("a[href*=logout.php], a[id*=logout]");
        Elements chromeElements = doc.select("a[href*=login/save-device]");
        if (logout.isEmpty() && chromeElements.isEmpty()) {
            basicSessionValid = false;
            return PageLoginStatus.INVALID;
        }
        basicSessionValid = true;
        if (logout.isEmpty()) {
            // An empty User is offered as the current user. replaceUserIfNecessary accepts it only
            // when no complete user is stored.
            replaceUserIfNecessary(new User());
            return PageLoginStatus.LOGGED_OTHER;
        }
        // With several logout links, attr returns the first link's absolute href.
        logoutUrl = logout.attr("abs:href");
        replaceUserIfNecessary(Parser.getUserInfoFromFirefoxProfile(doc));
        return PageLoginStatus.LOGGED_PROFILE;
    }

    /**
     * Replaces the cancel handle without interrupting the previous action, so an older action
     * keeps running but can no longer be stopped through stopCurrentAction.
     */
    private void executeAction(MyRunnable runnable) {
        lastAction = runnable;
        ThreadUtils.executeParallel(runnable);
    }

    /**
     * The callback runs on an HTTP thread, not the main thread. Any response failing the isSuccessful()
     * check, and any parse failure, reaches it as NETWORK_ERROR with a null document.
     */
    final void getDocumentAsync(final String url, final HtmlDocumentCallback callback) {
        Request req = client.getRequest(url);
        client.getClient().newCall(req).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) callback.onCompleted(Result.NETWORK_ERROR, null);
            }

            @Override
            public void onResponse(Call call, Response res) {
                Result result;
                Document doc = null;
                if (res.isSuccessful()) {
                    try {
                        // The body stream is parsed before res.close() below, because closing
                        // first would leave nothing to read.
                        doc = ParserUtils.getDocument(res.body().byteStream());
                        result = Result.OK;
                    } catch (Throwable e) {
                        result = Result.NETWORK_ERROR;
                    }
                } else {
                    result = Result.NETWORK_ERROR;
                }
                res.close();
                if (callback != null) callback.onCompleted(result, doc);
            }
        });
    }

    /**
     * The Loader holder class is initialised on first access, so the singleton is built lazily and
     * once, as the JVM guarantees for class initialisation.
     */
    public static FacebookServer getInstance() {
        return Loader.INSTANCE;
    }

    private int getMaxPagesFor(ActivityVideos.Type type) {
        return type == ActivityVideos.Type.WATCHED ? 4 : 12;
    }

    private int getMinPagesFor(ActivityVideos.Type type) {
        return type == ActivityVideos.Type.WATCHED ? 1 : 3;
    }

    /**
     * Uses the stored user's own profile URL when valid, and otherwise the generic /me page, which
     * also serves as the login page in manualLogin.
     */
    private String getProfileUrl() {
        return user != null && Utility.isValid(user.getProfileUrl()) ?
                user.getProfileUrl() : "https://mbasic.facebook.com/me";
    }

    /**
     * Substring match rather than equality, so for example any name containing m_user or wd is
     * filtered.
     */
    private boolean isSessionCookie(String cookie) {
        for (String inv : invalidNames) {
            if (cookie.contains(inv))
                return true;
        }
        return false;
    }

    /**
     * Saves the current user, or removes the saved entry when none exists, before notifying
     * listeners. Each listener is posted separately to the main thread and receives the user read
     * at the time it runs.
     */
    private void notifySessionChange() {
        if (getUser() != null) prefs.edit().putString(PREF_USER, getUser().getStateString()).apply();
        else prefs.edit().remove(PREF_USER).apply();
        for (final SessionChangeListener listener : sessionListeners) {
            if (listener != null)
                onMainThread(() -> listener.onSessionChange(user));
        }
    }

    /**
     * Ignores null. It replaces the stored user when none exists, when the stored one lacks an id,
     * name or image URL, or when the new image URL has a larger extracted size. For example, a
     * complete stored user is kept unless the newcomer's image size is bigger.
     */
    private synchronized void replaceUserIfNecessary(User user) {
        if (user == null) return;
        if (this.user == null || Utility.isEmpty(this.user.id)
                || Utility.isEmpty(this.user.name)
                || Utility.isEmpty(this.user.imageUrl)
                || Parser.extractImgSize(user.imageUrl) > Parser.extractImgSize(this.user.imageUrl)) {
            this.user = user;
            // A replacement without an image URL triggers a profile fetch to find one.
            updateProfilePictureAsync();
            notifySessionChange();
        }
    }

    /**
     * Runs only when a user exists without a valid image URL. checkingSession is cleared in the
     * callback without a notification, and listeners hear of it only when an image is found.
     */
    private synchronized void updateProfilePictureAsync() {
        if (user != null && !Utility.isValid(user.imageUrl)) {
            checkingSession = true;
            // The result goes to the user captured at request time, even if user has been replaced
            // by the time the response arrives.
            final User current = user;
            getDocumentAsync(getProfileUrl(), (result, doc) -> {
                checkingSession = false;
                if (result == Result.OK) {
                    User info = Parser.getUserInfoFromFirefoxProfile(doc);
                    if (info != null && Utility.isValid(info.imageUrl)) {
                        current.imageUrl = info.imageUrl;
                        notifySessionChange();
                    }
                }
            });
        }
    }

    /**
     * Sets up preferences and listeners before anything can call notifySessionChange, and restores
     * the saved user. It then starts a forced session check only when online and the HTTP client
     * already holds site cookies.
     */
    private FacebookServer() {
        final Application context = MyApplication.getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        sessionListeners = new CopyOnWriteArrayList<>();

        // Must run before CookieSyncManager.getInstance() is used in manualLogin. Exceptions and
        // Errors are both logged and ignored.
        try {
            CookieSyncManager.createInstance(context);
        } catch (Exception | Error e) {
            Logger.logException(e);
        }
        client = HttpClient.getInstance();

        String data = prefs.getString(PREF_USER, null);
        if (Utility.isValid(data)) {
            try {
                user = new User(data);
                // The restored image URL is cleared, so replaceUserIfNecessary treats this user as
                // incomplete and lets the next parsed user replace it.
                user.imageUrl = null;
                notifySessionChange();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        if (Utility.isOnline(context) && !client.getCookies(Parser.FB_URL).isEmpty()) {
            checkSessionValidAsync(null, true);
        }
    }

    /**
     * Holder for the lazily created singleton.
     */
    private static class Loader {
        static FacebookServer INSTANCE = new FacebookServer();
    }

    /**
     * Base for cancellable background actions. Cancelling only sets a flag, which run() bodies
     * check between steps and before invoking callbacks.
     */
    abstract static class MyRunnable implements Runnable {

        /**
         * Volatile so the worker thread sees a cancel set from another thread.
         */
        volatile boolean isInterrupted = false;

        void interrupt() {
            isInterrupted = true;
        }

        boolean isInterrupted() {
            return isInterrupted;
        }
    }
}
