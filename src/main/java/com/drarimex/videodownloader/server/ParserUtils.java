package com.drarimex.videodownloader.server;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String and markup helpers for reading the pages of the mobile site.
 */
public final class ParserUtils {

    private static final Pattern cssEscape = Pattern.compile("\\\\([0-9a-fA-F]{1,6}\\s?|.)");

    private ParserUtils() {
    }

    /**
     * Parses a page; relative links resolve against the mobile site, so "abs:href" gives full URLs.
     */
    public static Document getDocument(String html) {
        return Jsoup.parse(html, Parser.FB_URL);
    }

    public static Document getDocument(InputStream in) throws IOException {
        return Jsoup.parse(in, null, Parser.FB_URL);
    }

    public static String decodeUrl(String url) throws UnsupportedEncodingException {
        return URLDecoder.decode(url, "UTF-8");
    }

    /**
     * The raw (still encoded) value of a query parameter, "" when it has no value, or null when
     * the url does not carry it.
     */
    public static String extractParam(String url, String name) {
        if (url == null) return null;
        Matcher m = Pattern.compile("[?&]" + Pattern.quote(name) + "(=([^&#]*))?(?=[&#]|$)").matcher(url);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : "";
    }

    public static boolean containsParam(String url, String name) {
        return extractParam(url, name) != null;
    }

    /**
     * Finds "key":"value" in inline script text and returns the value with its JSON escapes
     * resolved, or null. The text may itself be JSON-quoted (as a WebView returns page markup),
     * with the quotes written \"; such values are unescaped twice.
     */
    public static String extractJsonString(String text, String key) {
        Matcher m = Pattern.compile("(\\\\?)\"" + Pattern.quote(key) + "\\1\"\\s*:\\s*\\1\"(.*?)(?<!\\\\)\\1\"").matcher(text);
        if (!m.find()) return null;
        String value = unescapeJson(m.group(2));
        return m.group(1).isEmpty() ? value : unescapeJson(value);
    }

    private static String unescapeJson(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (i + 4 < s.length()) {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                        break;
                    }
                default: sb.append(n);
            }
        }
        return sb.toString();
    }

    /**
     * ".mp4" for "clip.v2.mp4"; "" when the name has no extension.
     */
    public static String getExtensionFromName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /**
     * The extension (with its dot) of the last path segment of a url, query and fragment ignored.
     */
    public static String getExtensionFromUrl(String url) {
        return getExtensionFromName(lastSegment(url));
    }

    /**
     * The last path segment of a url without its extension, e.g. "giphy" for ".../giphy.gif?x=1".
     */
    public static String getFilename(String url) {
        String name = lastSegment(url);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static String lastSegment(String url) {
        String path = url.split("[?#]", 2)[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The link inside url(...) of a style attribute, quotes removed and CSS escapes such as
     * "\3a " resolved; null when the style has no url(...).
     */
    public static String getLinkFromStyleAttr(String style) {
        int start = style.indexOf("url(");
        if (start < 0) return null;
        int end = style.indexOf(')', start);
        String link = style.substring(start + 4, end < 0 ? style.length() : end).trim();
        link = link.replaceAll("^[\"']|[\"']$", "");
        Matcher m = cssEscape.matcher(link);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String esc = m.group(1);
            String rep = esc.length() > 1 || Character.digit(esc.charAt(0), 16) >= 0
                    ? new String(Character.toChars(Integer.parseInt(esc.trim(), 16))) : esc;
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The text before the first occurrence of the delimiter, or the whole text without it.
     */
    public static String selectUntil(String text, char delimiter) {
        int idx = text.indexOf(delimiter);
        return idx < 0 ? text : text.substring(0, idx);
    }

    /**
     * The title of an html page, for log lines.
     */
    public static String htmlTitle(String html) {
        return html == null ? null : Jsoup.parse(html).title();
    }
}
