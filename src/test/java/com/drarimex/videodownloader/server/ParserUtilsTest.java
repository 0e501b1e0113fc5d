/*
 * Checks the string helpers the parser relies on. These read query parameters and URL-decode them,
 * and pull JSON string values out of raw page text, including text that has been JSON-quoted once
 * more. They also extract extensions, file names and CSS url() links, and resolve relative links
 * in parsed documents.
 */
package com.drarimex.videodownloader.server;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserUtilsTest {

    @Test
    public void paramsAndUrlDecoding() throws Exception {
        String url = "https://x.com/v.php?vid=9&id=12&src=https%3A%2F%2Fa.b%2Fc+d.mp4&flag#id=77";
        // Names are matched whole, so vid does not answer for id, and the fragment's id=77 is not
        // read.
        assertEquals("12", ParserUtils.extractParam(url, "id"));
        // A parameter with no equals sign gives an empty string. A missing parameter gives null,
        // and so does a null URL.
        assertEquals("", ParserUtils.extractParam(url, "flag"));
        assertNull(ParserUtils.extractParam(url, "v"));
        assertNull(ParserUtils.extractParam(null, "id"));
        assertTrue(ParserUtils.containsParam(url, "vid"));
        // containsParam also matches whole names: i is not found inside id or vid.
        assertFalse(ParserUtils.containsParam(url, "i"));
        // Decoding turns %3A and %2F back into a colon and slashes, and the plus into a space.
        assertEquals("https://a.b/c d.mp4", ParserUtils.decodeUrl(ParserUtils.extractParam(url, "src")));
    }

    @Test
    public void jsonStringsWithEscapesPlainAndQuoted() {
        // Page text holding a space before a colon, a null value, escaped slashes and quotes, and
        // a unicode escape.
        String page = "x={\"hd_src\":null,\"sd_src\" : \"https:\\/\\/v.x\\/a.mp4?q=\\\"1\\\"\",\"t\":\"caf\\u00e9\\n\"}";
        assertEquals("https://v.x/a.mp4?q=\"1\"", ParserUtils.extractJsonString(page, "sd_src"));
        assertEquals("caf\u00e9\n", ParserUtils.extractJsonString(page, "t"));
        // A JSON null gives Java null, not the text null.
        assertNull(ParserUtils.extractJsonString(page, "hd_src"));
        // The same markup JSON-quoted, as a WebView returns it: unescaped twice.
        String quoted = "\"x={\\\"sd_src\\\":\\\"https:\\\\/\\\\/v.x\\\\/a.mp4?q=\\\\\\\"1\\\\\\\"\\\"}\"";
        assertEquals("https://v.x/a.mp4?q=\"1\"", ParserUtils.extractJsonString(quoted, "sd_src"));
    }

    @Test
    public void extensionsFilenamesStylesAndSelect() {
        // The extension is taken from the last dot, dot included; a name without one gives an
        // empty string.
        assertEquals(".mp4", ParserUtils.getExtensionFromName("clip.v2.mp4"));
        assertEquals("", ParserUtils.getExtensionFromName("clip"));
        // For URLs the query and fragment are cut off first, so dots in them or in directory names
        // do not count.
        assertEquals(".gif", ParserUtils.getExtensionFromUrl("https://m.x/a.b/giphy.gif?x=1.5#f.z"));
        assertEquals("", ParserUtils.getExtensionFromUrl("https://m.x/a.b/file?x=1.5"));
        assertEquals("giphy", ParserUtils.getFilename("https://m.x/a.b/giphy.gif?x=1.5"));
        assertEquals("file", ParserUtils.getFilename("https://m.x/a.b/file"));
        // CSS hex escapes such as \3a, \3d and \26 followed by a space, and the backslash before
        // the equals sign, are turned back into their characters.
        assertEquals("https://i.x/a.jpg?w=1&h=2", ParserUtils.getLinkFromStyleAttr(
                "background: #fff url('https\\3a //i.x/a.jpg?w\\3d 1\\26 h\\=2') no-repeat"));
        assertEquals("https://i.x/b.jpg", ParserUtils.getLinkFromStyleAttr("background-image:url(\"https://i.x/b.jpg\");"));
        assertNull(ParserUtils.getLinkFromStyleAttr("color: red"));
        // Returns the text up to the first comma, or the whole string when there is none.
        assertEquals("Ann Lee", ParserUtils.selectUntil("Ann Lee, profile picture", ','));
        assertEquals("Ann", ParserUtils.selectUntil("Ann", ','));
    }

    @Test
    public void documentResolvesLinksAgainstTheMobileSite() {
        assertEquals(Parser.FB_URL + "/stories.php?a=1",
                ParserUtils.getDocument("<a href='/stories.php?a=1'>n</a>").selectFirst("a").absUrl("href"));
    }
}
