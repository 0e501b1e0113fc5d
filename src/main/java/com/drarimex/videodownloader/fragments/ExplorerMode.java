/*
 * Runs an in-app browser on the mobile Facebook site and offers video and GIF actions when certain
 * links are tapped. The WebViewClient tracks page loads to update the options menu, sync cookies
 * and check the session through FacebookServer. It also intercepts direct .mp4 links and wrapped
 * outbound links that carry a "u" parameter. For outbound links, the page HTML is fetched with
 * JavaScript and scanned with Jsoup to map link targets to GIF style attributes; a match opens the
 * action dialog, otherwise the decoded target is loaded. WebView state is saved in onPause and
 * restored when the retained fragment rebuilds its view.
 */
package com.drarimex.videodownloader.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.Utility;
import com.drarimex.videodownloader.components.DialogFactory;
import com.drarimex.videodownloader.model.Video;
import com.drarimex.videodownloader.model.VideoType;
import com.drarimex.videodownloader.server.FacebookServer;
import com.drarimex.videodownloader.server.ParserUtils;
import com.drarimex.videodownloader.server.ThreadUtils;
import com.drarimex.videodownloader.util.AsyncUtils;
import com.drarimex.videodownloader.util.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ExplorerMode extends BaseFragment
{
  private static final String TAG = ExplorerMode.class.getSimpleName();
  /**
   * Applied to the WebView in onCreateView, so every page is requested with this mobile browser
   * identity.
   */
  public static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.0) AppleWebKit/523.10 (KHTML, like Gecko) Version/4.0 Mobile Safari/523.10";
  /**
   * Evaluated in the page through evaluateJavascript; the callback receives the markup as a
   * JSON-encoded string, which feeds both the session check and the GIF scan.
   */
  private static final String HTML_JS = "document.documentElement.innerHTML";
  private WebView webView;
  /**
   * Holds the id from the most recent video_redirect URL; it is used when a direct .mp4 link is
   * intercepted later. It stays null until such a URL is seen, and it is not reset afterwards.
   */
  private String lastId;
  private BaseAdapter adapter;
  private ProgressBar progress;
  /**
   * lastHtmlUpdate marks when lastHtml last changed, and lastGifUpdate marks when gifLinks was
   * last rebuilt; updateGifLinks compares the two to skip repeated parsing.
   */
  private String lastHtml;
  private long lastHtmlUpdate;
  private long lastGifUpdate;


  public interface OnBackPressed
  {boolean onBackPressedOverride();}

  /**
   * Registered with the main activity only between onResume and onPause. It returns true when it
   * consumed the press by moving the WebView back, and it enables the forward item because a
   * forward entry now exists.
   */
  private OnBackPressed onBackPressed = new OnBackPressed()
  {
    @Override
    public boolean onBackPressedOverride()
    {
      if (webView != null && webView.canGoBack())
      {
        webView.goBack();
        goForward.setEnabled(true);
        return true;
      }
      return false;
    }
  };

  /**
   * Set in onPageStarted and cleared in onPageFinished; it decides whether the refresh item acts
   * as stop or reload.
   */
  private boolean isLoading;
  /**
   * Target of an intercepted outbound link, waiting for the HTML scan to decide between the GIF
   * dialog and a normal load.
   */
  private String pendingExtLink;
  /**
   * Maps an outbound target (the "u" parameter of the wrapper link) to the style attribute of the
   * GIF icon inside the same section.
   */
  private HashMap<String, String> gifLinks = new HashMap<>();
  private WebViewClient webClient;
  private WebChromeClient webChromeClient;
  /**
   * Survives view recreation because the instance is retained; onCreateView restores from it, so
   * the page history is not lost.
   */
  private Bundle savedWebViewState;


  @Override
  public String getTitle()
  {return getString(R.string.explorer_mode);}

  @Override
  public String getSubtitle()
  {return null;}

  /**
   * Receives the page HTML from evaluateJavascript. Change is detected by length only, so HTML
   * whose length did not change keeps the old timestamp and the existing gifLinks. With null HTML,
   * the pending link is still resolved against the current map.
   */
  private void handlePendingGif(String html)
  {
    if (html != null)
    {
      if (lastHtml == null || html.length() != lastHtml.length())
      {
        lastHtmlUpdate = System.currentTimeMillis();
        lastHtml = html;
      }
      updateGifLinks();
    }
    if (pendingExtLink != null)
    {
      if (gifLinks.containsKey(pendingExtLink))
      {
        try
        {
          // The style attribute is reduced to its image link, and that link's "url" parameter is
          // decoded; the result serves as both id and source, and the image link serves as the
          // thumbnail.
          String preprocessed = ParserUtils.getLinkFromStyleAttr(gifLinks.get(pendingExtLink));
          String url = ParserUtils.extractParam(preprocessed, "url");
          url = ParserUtils.decodeUrl(url);

          showVideoDialog(url, url, preprocessed, VideoType.GIF);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          Logger.log(gifLinks.get(pendingExtLink));
          Logger.logException(e);
        }
      }
      else
      {
        // the field is cleared below, so the link is captured for the deferred load
        String link = pendingExtLink;
        // WebView methods must be called on the UI thread, so the load of the decoded target is
        // posted there.
        AsyncUtils.onMainThread(() -> {
          try
          {webView.loadUrl(ParserUtils.decodeUrl(link));}
          catch (Exception e)
          {
            e.printStackTrace();
            Logger.logException(e);
          }
        });
      }
      // Cleared in both branches, so a later HTML callback cannot act on the same link twice.
      pendingExtLink = null;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Keeps the fields (clients, adapter, saved WebView state) across configuration changes while
    // only the view is rebuilt.
    setRetainInstance(true);
    setHasOptionsMenu(true);

    webClient = new WebViewClient()
    {
      // Only URLs containing video_redirect with a valid "id" parameter overwrite lastId; all
      // other URLs leave it unchanged.
      private void updateLastSeenVideoId(String url)
      {
        if (url.contains("video_redirect"))
        {
          String id = ParserUtils.extractParam(url, "id");
          if (Utility.isValid(id))
          {
            lastId = id;
          }
        }
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
        super.onPageFinished(view, url);
        // Forces onPrepareOptionsMenu to run again, so the stop item turns back into refresh.
        isLoading = false;
        if (getActivity() != null)
          getActivity().invalidateOptionsMenu();

        // Flushes the WebView cookies first, so FacebookServer copies the current cookie state.
        CookieSyncManager.getInstance().sync();
        FacebookServer.getInstance().updateStoredCookies();

        if (Utility.isInternalFacebookPage(url))
        {
          view.evaluateJavascript(HTML_JS, s -> FacebookServer.getInstance().checkSessionValidFromExplorer(s));
        }
        // A logout URL ends the stored session; any other finished page triggers an asynchronous
        // validity check instead.
        if (isLogoutUrl(url))
        {
          FacebookServer.getInstance().closeSession();
        }
        else
          FacebookServer.getInstance().checkSessionValidAsync(null, false);

      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
        super.onPageStarted(view, url, favicon);
        isLoading = true;
        if (getActivity() != null)
          getActivity().invalidateOptionsMenu();

        updateLastSeenVideoId(url);
        CookieSyncManager.getInstance().sync();
        FacebookServer.getInstance().updateStoredCookies();
        FacebookServer.getInstance().checkSessionValidAsync(null, false);

      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        updateLastSeenVideoId(url);
        // A .mp4 URL that is not a redirect is treated as the video itself and paired with the id
        // from an earlier redirect. Returning true stops the WebView from navigating to it.
        if (url.contains(".mp4") && !url.contains("video_redirect"))
        {
          showVideoDialog(lastId, url, null, VideoType.FB_VIDEO);
          return true;
        }
        // A URL whose "u" parameter holds a target is treated as a wrapped outbound link; logout
        // URLs and URLs with ?stype= are left to the other checks.
        if (ParserUtils.containsParam(url, "u") && !url.contains("logout.php") && !url.contains("?stype="))
        {
          String webUrl = ParserUtils.extractParam(url, "u");
          if (gifLinks.containsKey(webUrl))
          {
            try
            {
              String preprocessed = ParserUtils.getLinkFromStyleAttr(gifLinks.get(webUrl));
              String gifUrl = ParserUtils.extractParam(preprocessed, "url");
              gifUrl = ParserUtils.decodeUrl(gifUrl);

              showVideoDialog(gifUrl, gifUrl, preprocessed, VideoType.GIF);
            }
            catch (Exception e)
            {
              e.printStackTrace();
              Logger.log(gifLinks.get(webUrl));
              Logger.logException(e);
            }
          }
          else
          {
            // The target is not in the current map, so it is parked in pendingExtLink and the page
            // HTML is fetched; handlePendingGif then either shows the GIF dialog or loads the
            // target.
            showText(R.string.loading, Toast.LENGTH_SHORT);
            try
            {
              pendingExtLink = webUrl;
              view.evaluateJavascript(HTML_JS, s -> handlePendingGif(s));
            }
            catch (Exception e)
            {
              e.printStackTrace();
              Logger.logException(e);
            }
          }
          // Both branches consume the navigation, so the WebView never opens the wrapper URL
          // itself.
          return true;
        }
        // Logout closes the stored session but still returns false, so the logout page loads
        // normally.
        if (isLogoutUrl(url))
        {
          FacebookServer.getInstance().closeSession();
        }
        return false;
      }
    };

    webChromeClient = new WebChromeClient()
    {
      @Override
      public void onProgressChanged(WebView view, int newProgress)
      {
        super.onProgressChanged(view, newProgress);

        progress.setProgress(newProgress);
        // The bar is shown only while progress is below 100.
        progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
      }
    };

    // The icon order must match the order of the string array and the switch cases 0 to 4 in
    // showVideoDialog: play, download, share, bookmark, copy.
    List<String> dialogTexts = Arrays.asList(getResources().getStringArray(R.array.video_options_list));
    adapter = DialogFactory.getDialogIconAdapter(
        getActivity(),
        dialogTexts,
        new int[]{
            R.drawable.ic_play_arrow_black_24dp,
            R.drawable.ic_file_download_black_24dp,
            R.drawable.ic_share_black_24dp,
            R.drawable.ic_star_black_24dp,
            R.drawable.ic_content_copy_black_24dp
        }
    );

    try
    {
      // CookieSyncManager.getInstance throws unless createInstance ran first, and the page
      // callbacks call getInstance. Error is caught as well as Exception.
      CookieSyncManager.createInstance(getContext().getApplicationContext());
      CookieManager.getInstance().acceptCookie();
    }
    catch (Exception | Error e)
    {
      Logger.logException(e);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // Menu item ids are string resource ids; onPrepareOptionsMenu and onOptionsItemSelected look
    // items up by the same ids. The order values 0, 1 and 2 put back, forward and refresh in that
    // sequence.
    MenuItem refresh = menu.add(1, R.string.menu_refresh, 2, R.string.menu_refresh);
    refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    // Kept in a field so the back handler can enable it without a Menu reference.
    goForward = menu.add(1, R.string.browser_forward, 1, R.string.browser_forward);
    goForward.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    MenuItem goBack = menu.add(1, R.string.browser_back, 0, R.string.browser_back);
    goBack.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

  }

  private MenuItem goForward;

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    MenuItem refresh = menu.findItem(R.string.menu_refresh);
    if (refresh != null)
    {
      // One item shows stop with a clear icon while loading, and refresh otherwise.
      refresh.setTitle(isLoading ? R.string.menu_stop : R.string.menu_refresh)
             .setIcon(isLoading ? R.drawable.ic_clear_black_24dp : R.drawable.ic_refresh_black_24dp);
      Utility.setWhiteIcon(refresh);
    }
    MenuItem goBack = menu.findItem(R.string.browser_back);
    if (goBack != null)
    {
      goBack
          .setEnabled(webView != null && webView.canGoBack())
          .setIcon(R.drawable.ic_arrow_back_black_24dp);
      // A disabled item is tinted grey and an enabled one white, so availability is visible in the
      // action bar.
      Utility.setIconColor(goBack, goBack.isEnabled() ? Color.WHITE : getColor(R.color.md_grey_400));
    }
    if (goForward != null)
    {
      goForward
          .setEnabled(webView != null && webView.canGoForward())
          .setIcon(R.drawable.ic_arrow_forward_black_24dp);
      Utility.setIconColor(goForward, goForward.isEnabled() ? Color.WHITE : getColor(R.color.md_grey_400));
    }

  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.fragment_explorer, container, false);
    webView = rootView.findViewById(R.id.explorer_webview);
    progress = rootView.findViewById(R.id.explorer_progress);
    WebSettings settings = webView.getSettings();
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setBuiltInZoomControls(true);
    settings.setJavaScriptEnabled(true);
    settings.setUserAgentString(USER_AGENT);
    settings.setDomStorageEnabled(true);
    webView.setWebChromeClient(webChromeClient);
    webView.setWebViewClient(webClient);


    // An empty bundle is treated the same as none, and the browser starts at the mobile site.
    if (savedWebViewState != null && !savedWebViewState.isEmpty())
      webView.restoreState(savedWebViewState);
    else
      webView.loadUrl("https://m.facebook.com");

    webView.setFocusable(true);
    webView.requestFocus();

    try   {CookieManager.getInstance().acceptCookie();}
    catch (Exception | Error e)   {Logger.logException(e);}
    return rootView;
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    try
    {
      // The WebView is detached from its parent before destroy, then nulled, so the back handler
      // and onPrepareOptionsMenu see no WebView afterwards.
      webView.setVisibility(View.GONE);
      ((ViewGroup) webView.getParent()).removeView(webView);
      webView.destroy();
      webView = null;
    }
    catch (Exception e)
    {
      Logger.logException(e);
      e.printStackTrace();
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Item ids are the string resource ids passed to menu.add in onCreateOptionsMenu.
    int id = item.getItemId();
    if (id == R.string.menu_refresh)
    {
      if (isLoading)
        webView.stopLoading();
      else
        webView.reload();
      return true;
    }
    else if (id == R.string.browser_forward)
    {
      if (webView.canGoForward())
        webView.goForward();
      return true;
    }
    else if (id == R.string.browser_back)
    {
      if (webView.canGoBack())
        webView.goBack();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Requires both substrings, so a logout.php path on another host does not count; null gives
   * false.
   */
  private boolean isLogoutUrl(String url)
  {return url != null && url.contains("facebook.com") && url.contains("logout.php");}

  private void showVideoDialog(String id,
                               String src,
                               String thumb,
                               VideoType type)
  {
    // Runs on the main thread, so the dialog is built on the UI thread whatever thread called this
    // method.
    AsyncUtils.onMainThread(() -> {
      Video video = new Video();
      video.type = type;
      video.id = id;
      video.src = src;
      video.thumbnail = thumb;
      // Starts an info update for the video with no callback before the dialog is built.
      FacebookServer.getInstance().updateVideoInfo(video, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setAdapter(adapter, (dialogInterface, i) ->
                         {
                           dialogInterface.dismiss();
                           switch (i)
                           {
                             case 0:
                               playVideoWithHDCheck(video);
                               break;
                             case 1:
                               downloadVideoWithHDCheck(video);
                               break;
                             case 2:
                               shareVideoWithHDCheck(video);
                               break;
                             case 3:
                               saveVideo(video);
                               break;
                             case 4:
                               copyLinkToClipboard(video);
                               break;
                           }
                         }
      );
      // The dialog is skipped if the fragment is no longer alive by the time this runnable runs.
      if (isAlive())
        builder.show();
    });
  }

  private void saveVideo(Video video)
  {
    // A bookmark needs an id; a video reached through a direct .mp4 link before any redirect was
    // seen has none.
    if (!Utility.isValid(video.id))
    {
      showText(R.string.fb_error, Toast.LENGTH_SHORT);
      return;
    }
    // An existing bookmark only repeats the added message; detecting it depends on how Video
    // defines equality.
    if (Bookmarks.getFavoriteVideos(getActivity()).contains(video))
    {
      showText(R.string.bookmarks_video_added, Toast.LENGTH_SHORT);
      return;
    }
    ProgressDialog progressDialog = new ProgressDialog(getActivity());
    progressDialog.setTitle(R.string.loading);
    progressDialog.setMessage(getStringSafe(R.string.wait_please));
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.show();
    // The callback dismisses the progress dialog and stores the bookmark once the video info has
    // arrived.
    Future future = FacebookServer.getInstance().updateVideoInfo(video, result ->
    {
      if (isAlive())
        progressDialog.dismiss();
      Bookmarks.addFavorite(getActivity(), video);
      showText(R.string.bookmarks_video_added, Toast.LENGTH_SHORT);
    });

    // If the update is still running after 20000 ms (20 s), the dialog closes and a timeout is
    // shown. A later callback can still add the bookmark.
    new Handler().postDelayed(() -> {
      if (ThreadUtils.isNotDone(future))
      {
        if (isAlive())
          progressDialog.dismiss();
        showText(R.string.timeout, Toast.LENGTH_SHORT);
      }
    }, 20000);
  }


  @Override
  public void onPause()
  {
    super.onPause();
    webView.onPause();
    // A fresh bundle is used for each pause, so onCreateView restores only the latest history.
    savedWebViewState = new Bundle();
    webView.saveState(savedWebViewState);

    // Cleared so that back presses made while the fragment is paused do not go to this WebView.
    getMainActivity().onBackPressedCallback = null;

  }

  @Override
  public void onResume()
  {
    super.onResume();
    webView.onResume();
    getMainActivity().onBackPressedCallback = onBackPressed;
  }

  private void updateGifLinks()
  {
    // only re-parse when the html changed since the last scan
    if (lastGifUpdate > lastHtmlUpdate || lastHtml == null)
      return;
    // The scan time is recorded before parsing, so an HTML change after this point makes
    // lastHtmlUpdate newer and allows a rescan.
    lastGifUpdate = System.currentTimeMillis();

    // The map is rebuilt from scratch, so targets from earlier pages do not remain.
    gifLinks.clear();
    // Selects <i> elements whose inline style mentions .gif; only those whose style also contains
    // safe_image are kept below.
    Elements els = Jsoup.parse(lastHtml).select("i[style*=.gif]");

    try
    {
      for (Element ele : els)
      {
        // The nearest section ancestor groups the icon with its link; the href comes from the
        // first anchor in that section that has one.
        Element parent = ele.parents().select("section").first();
        String style = ele.attr("style");
        if (parent != null && style.contains("safe_image"))
        {
          String linkStr = parent.getElementsByTag("a").attr("href");
          if (ParserUtils.containsParam(linkStr, "u"))
          {
            String webUrl = ParserUtils.extractParam(linkStr, "u");
            // Keyed by the same "u" extraction used in shouldOverrideUrlLoading, so the lookups
            // there and in handlePendingGif match.
            gifLinks.put(webUrl, style);
          }
        }
      }

    }
    catch (Exception e)
    {e.printStackTrace();}
  }

}
