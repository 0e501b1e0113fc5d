package com.drarimex.videodownloader.server;

import android.webkit.WebSettings;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.drarimex.videodownloader.MyApplication;

import g.a0;
import g.d0;
import g.g0;
import g.i0;
import g.j0;
import g.q;
import g.z;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jsoup.nodes.f_2;

/**
 * One shared client and one persistent cookie jar serve every request made through getInstance.
 */
public class HttpClient {
    private static final String TAG = "HttpClient";

    private static HttpClient instance;
    private d0 client;
    private PersistentCookieJar cookieJar;
    private String userAgent;
    /**
     * Both timeouts are in seconds.
     */
    public static final int CONNECT_TIMEOUT = 30;
    public static final int READ_TIMEOUT = 60;

    /**
     * Needs MyApplication.getContext() to be available, since the cookie jar reads its storage
     * from that context.
     */
    private HttpClient() {
        // This fixed string is sent as User-Agent on every request built here.
        userAgent = "Mozilla/5.0 (Linux; U; Android 2.0) AppleWebKit/523.10 (KHTML, like Gecko) Version/4.0 Mobile Safari/523.10";
        cookieJar = new MyPersistentCookieJar(MyApplication.getContext());

        d0.b_2 builder = new d0.b_2();
        builder.a(true);
        builder.b(true);
        builder.c(true);
        builder.b(CONNECT_TIMEOUT, TimeUnit.SECONDS);
        builder.c(READ_TIMEOUT, TimeUnit.SECONDS);
        builder.a(new LoggingInterceptor());
        builder.a(cookieJar);
        client = builder.a();
        client.l().a(70);
        client.l().b(40);
    }

    private static class LoggingInterceptor implements a0 {
        @Override
        public i0 intercept(a0.a_2 chain) throws IOException {
            g0 request = chain.e();

            i0 response = chain.a(request);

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

    /**
     * Created lazily on first use and reused afterwards.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * Non-IO exceptions are wrapped in IOException so callers only handle one exception type.
     */
    private j0 getResponseBody(g0 request) throws java.io.IOException {
        j0 body;

        try {
            body =  client.a(request).i().a();
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }

        return body;
    }

    void deleteCookies() {
        cookieJar.clear();
    }

    public d0 getClient() {
        return client;
    }

    List<q> getCookies(String url) {
        return cookieJar.loadForRequest(z.e(url));
    }

    /**
     * The body is closed after parsing, whether or not parsing throws.
     */
    f_2 getDocumentFromReq(g0 request) throws java.io.IOException {
        j0 body = getResponseBody(request) ;

        try {
            return ParserUtils.getDocument(body.a());
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    f_2 getDocumentFromUrl(String url) throws java.io.IOException {
        return getDocumentFromReq(getRequest(url));
    }

    /**
     * The body is closed once its text has been read.
     */
    String getHtml(String url) throws Exception {
        j0 body = getResponseBody(getRequest(url));

        try {
            return body.l();
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    g0 getRequest(String url) {
        return getRequestBuilder(url).a();
    }

    /**
     * Every request gets this Referer and the client's User-Agent; callers can add more before
     * building.
     */
    public g0.a_2 getRequestBuilder(String url) {
        g0.a_2 builder = new g0.a_2();
        builder.b(url);
        builder.a("Referer", "https://mbasic.facebook.com/");
        builder.a("User-Agent", userAgent);

        return builder;
    }

    void saveCookies(String url, List<q> cookies) {
        cookieJar.saveFromResponse(z.e(url), cookies);
    }
}
