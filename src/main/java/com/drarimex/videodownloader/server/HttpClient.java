/*
 * Process-wide OkHttp wrapper that the server code uses to fetch pages and files. It sends a fixed
 * mobile user agent, an mbasic Referer and persistent cookies. getInstance() builds the single
 * client on first use and reads the "server_url" preference only at that moment. If that URL
 * parses, an interceptor and the cookie helpers move facebook.com hosts to that server. Page
 * helpers return a jsoup Document or raw HTML and close the body; streaming callers such as
 * FileDownloader use getClient() with getRequest().
 */
package com.drarimex.videodownloader.server;

import android.preference.PreferenceManager;
import android.webkit.WebSettings;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.drarimex.videodownloader.MyApplication;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Cookie;
import okhttp3.HttpUrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jsoup.nodes.Document;

public class HttpClient {
    private static final String TAG = "HttpClient";

    /**
     * Created on the first getInstance() call and shared by every caller after that.
     */
    private static HttpClient instance;
    private OkHttpClient client;
    private PersistentCookieJar cookieJar;
    private String userAgent;
    /**
     * Static so the static mapUrl can read it. It is null when the preference is missing or cannot
     * be parsed, and then no URL or cookie is remapped.
     */
    private static HttpUrl serverBase;
    public static final int CONNECT_TIMEOUT = 30;
    public static final int READ_TIMEOUT = 60;

    private HttpClient() {
        userAgent = "Mozilla/5.0 (Linux; U; Android 2.0) AppleWebKit/523.10 (KHTML, like Gecko) Version/4.0 Mobile Safari/523.10";
        cookieJar = new MyPersistentCookieJar(MyApplication.getContext());

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.followRedirects(true);
        builder.followSslRedirects(true);
        builder.retryOnConnectionFailure(true);
        builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS);
        builder.readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        builder.addInterceptor(new LoggingInterceptor());
        // Setting "server_url": facebook.com requests go to that base URL instead.
        serverBase = HttpUrl.parse(PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getString("server_url", ""));
        if (serverBase != null) {
            // The rewrite runs as an application interceptor, before OkHttp attaches cookies.
            // Cookies are therefore looked up for the server host, which is why saveCookies stores
            // them there.
            builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(mapUrl(chain.request().url())).build()));
        }
        builder.cookieJar(cookieJar);
        client = builder.build();
        // Raises OkHttp's dispatcher limits, which cap only enqueued (asynchronous) calls, above
        // the defaults of 64 in total and 5 per host.
        client.dispatcher().setMaxRequests(70);
        client.dispatcher().setMaxRequestsPerHost(40);
    }

    /**
     * Matches facebook.com and any subdomain; "notfacebook.com" fails because the suffix check
     * needs the dot. Only scheme, host and port are replaced, and path and query are kept.
     * m.facebook.com over https with /video.php?v=1 becomes the server's scheme, host and port
     * with the same /video.php?v=1.
     */
    private static HttpUrl mapUrl(HttpUrl url) {
        if (serverBase == null || url == null || !(url.host().equals("facebook.com") || url.host().endsWith(".facebook.com"))) {
            return url;
        }
        return url.newBuilder().scheme(serverBase.scheme()).host(serverBase.host()).port(serverBase.port()).build();
    }

    private static class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();

            Response response = chain.proceed(request);

            return response;
        }
    }

    private static String getDefaultUserAgent() {
        try {
            return WebSettings.getDefaultUserAgent(MyApplication.getContext());
        } catch (Exception e) {
            return null;
        }
    }

    public static HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * Non-IO exceptions are wrapped in IOException so callers handle a single type. The returned
     * body belongs to the caller, who must close it.
     */
    private ResponseBody getResponseBody(Request request) throws IOException {
        ResponseBody body;

        try {
            body =  client.newCall(request).execute().body();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }

        return body;
    }

    void deleteCookies() {
        cookieJar.clear();
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * Uses the remapped URL so that, in server mode, it finds the cookies saveCookies stored for
     * the server host.
     */
    List<Cookie> getCookies(String url) {
        return cookieJar.loadForRequest(mapUrl(HttpUrl.parse(url)));
    }

    /**
     * The body is closed in finally, even when parsing throws.
     */
    Document getDocumentFromReq(Request request) throws IOException {
        ResponseBody body = getResponseBody(request) ;

        try {
            return ParserUtils.getDocument(body.byteStream());
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    Document getDocumentFromUrl(String url) throws IOException {
        return getDocumentFromReq(getRequest(url));
    }

    /**
     * body.string() reads the whole response into memory before the body is closed.
     */
    String getHtml(String url) throws Exception {
        ResponseBody body = getResponseBody(getRequest(url));

        try {
            return body.string();
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    Request getRequest(String url) {
        return getRequestBuilder(url).build();
    }

    /**
     * Returned unbuilt so callers can add headers or a method. Referer and User-Agent are set with
     * header(), so a later header() call with the same name replaces them.
     */
    public Request.Builder getRequestBuilder(String url) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.header("Referer", "https://mbasic.facebook.com/");
        builder.header("User-Agent", userAgent);

        return builder;
    }

    /**
     * In server mode each cookie is rebuilt as host-only for the server's host, keeping name,
     * value and path but dropping its original domain and flags. A persistent cookie keeps its
     * expiry, and a session cookie stays session-only. The list is then stored under the remapped
     * URL.
     */
    void saveCookies(String url, List<Cookie> cookies) {
        // Setting "server_url": cookies parsed for the facebook.com page are kept for the server's host.
        if (serverBase != null) {
            List<Cookie> mapped = new ArrayList<>();
            for (Cookie c : cookies) {
                Cookie.Builder b = new Cookie.Builder().name(c.name()).value(c.value()).path(c.path()).hostOnlyDomain(serverBase.host());
                mapped.add((c.persistent() ? b.expiresAt(c.expiresAt()) : b).build());
            }
            cookies = mapped;
        }
        cookieJar.saveFromResponse(mapUrl(HttpUrl.parse(url)), cookies);
    }
}
