/*
 * Drives the explorer fragment's WebViewClient by hand, calling onPageStarted, onPageFinished and
 * shouldOverrideUrlLoading the way a WebView would, because the shadow WebView loads no pages
 * itself. A login is posted straight to the site at the stored server_url. Its Set-Cookie headers
 * are copied into CookieManager under the page origin, so that finishing a page lets the app pick
 * the session up and fetch the profile. The test then follows a tapped video link through its
 * redirect to the options dialog and a bookmark. It checks the browser menu against the shadow's
 * invocation counters and ends with a logout that clears both the user and the cookies.
 */
package com.drarimex.videodownloader.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarimex.videodownloader.MainActivity;
import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.SiteTestBase;
import com.drarimex.videodownloader.model.Video;
import com.drarimex.videodownloader.server.FacebookServer;
import com.drarimex.videodownloader.server.Parser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The explorer's WebViewClient, driven as the WebView drives it, and its browser menu. */
public class ExplorerModeTest extends SiteTestBase {
    /**
     * Cookies are set and read under this origin, and it is the prefix of every page URL handed to
     * the client.
     */
    private static final String FB = Parser.FB_URL;

    @Test
    public void explorerOpensVideoOptionsAndFollowsTheSession() throws Exception {
        // Nulls the static videos field of Bookmarks, so the list read later does not start from
        // an earlier test's value.
        ReflectionHelpers.setStaticField(Bookmarks.class, "videos", null);
        MainActivity activity = startMain();
        // Side-list position 0 opens the explorer; idle() lets the fragment transaction run before
        // the fragment is looked up.
        activity.fireDrawerSelection(0);
        idle();
        ExplorerMode explorer = (ExplorerMode) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        WebView web = find(explorer.getView(), WebView.class);
        ShadowWebView shadow = shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();
        // The explorer's first load is the mobile home page, before any session exists.
        assertEquals("https://m.facebook.com", shadow.getLastLoadedUrl());

        // The page's login form, as the WebView posts it; the site's cookies land in the WebView's store.
        String base = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("server_url", null);
        // Redirects are not followed, so the headers read below belong to the login response
        // itself and not to the page it redirects to.
        HttpURLConnection login = (HttpURLConnection) new URL(base + "/login.php").openConnection();
        login.setInstanceFollowRedirects(false);
        login.setDoOutput(true);
        login.getOutputStream().write(("email=" + URLEncoder.encode(EMAIL, StandardCharsets.UTF_8) + "&pass=" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        // Header index 0 is the status line, so the loop starts at 1 and stops at the first
        // missing key; each Set-Cookie header is stored by its own setCookie call.
        for (int i = 1; login.getHeaderFieldKey(i) != null; i++)
            if (login.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) CookieManager.getInstance().setCookie(FB, login.getHeaderField(i));
        // The order matters: the page starts, the history gets two entries so that back and
        // forward have somewhere to go, and only then does onPageFinished run.
        client.onPageStarted(web, FB + "/home.php", null);
        shadow.pushEntryToHistory("https://m.facebook.com");
        shadow.pushEntryToHistory(FB + "/home.php");
        client.onPageFinished(web, FB + "/home.php");
        // The page cookies reach the HTTP client: the profile it fetches is Alice's.
        FacebookServer server = FacebookServer.getInstance();
        // The profile fetch is asynchronous, so the test waits for the expected name instead of
        // asserting at once.
        waitFor(() -> server.getUser() != null && "Alice Example".equals(server.getUser().name));

        // A tapped video goes through video_redirect to its .mp4, which opens the options dialog.
        String sd = base + "/media/v/7001_sd.mp4";
        // The redirect URL returns false, which leaves its load to the WebView; its src parameter
        // is the encoded .mp4, and the next line plays that follow-up load, which the client takes
        // over (true) and answers with the options dialog.
        assertFalse(client.shouldOverrideUrlLoading(web, FB + "/video_redirect/?src=" + URLEncoder.encode(sd, StandardCharsets.UTF_8) + "&id=7001"));
        assertTrue(client.shouldOverrideUrlLoading(web, sd));
        idle();
        // Item 3 of the options dialog is the bookmark entry; the toast comes after the save, so
        // the test waits for it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor(() -> activity.getString(R.string.bookmarks_video_added).equals(ShadowToast.getTextOfLatestToast()));
        // The saved video carries the HD link and the HQ thumbnail for id 7001, not only the SD
        // link that was tapped.
        Video saved = Bookmarks.getFavoriteVideos(activity).get(0);
        assertEquals("7001", saved.id);
        assertEquals("Sunset timelapse from the pier", saved.title);
        assertEquals(base + "/media/v/7001_hd.mp4", saved.srcHQ);
        assertEquals(base + "/media/t/7001_hq.jpg", saved.imgHQ);

        // Back, forward and refresh act on the WebView.
        shadowOf(activity).clickMenuItem(R.string.browser_back);
        shadowOf(activity).clickMenuItem(R.string.browser_forward);
        shadowOf(activity).clickMenuItem(R.string.menu_refresh);
        // Each menu item reached the WebView exactly once.
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1, shadow.getGoForwardInvocations());
        assertEquals(1, shadow.getReloadInvocations());
        // While a page loads, refresh stops it instead.
        client.onPageStarted(web, FB + "/home.php", null);
        shadowOf(activity).clickMenuItem(R.string.menu_refresh);
        assertEquals(1, shadow.getReloadInvocations());

        // Logout is left to the WebView (false), and the client also drops the app's user and the
        // site's cookies.
        assertFalse(client.shouldOverrideUrlLoading(web, FB + "/logout.php?h=Af100"));
        assertNull(server.getUser());
        assertNull(CookieManager.getInstance().getCookie(FB));
    }
}
