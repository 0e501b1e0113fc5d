/*
 * Scrapes pages of the basic mobile site, parsed with jsoup, into model objects. Feed, group and
 * wall pages yield Video entries for native MP4 links, YouTube links and GIFs. Friend, group,
 * search and activity-log pages yield User entries or story links, and profile or JSON pages yield
 * the signed-in User. Most parse methods append to a list or set the caller supplies and return
 * the absolute URL of the next page, or null when there is none, so a caller can loop until null.
 * Most failures are logged and then surface as a bare IllegalArgumentException; an activity log
 * with no section id raises ExpiredSessionException instead.
 */
package com.drarimex.videodownloader.server;

import com.drarimex.videodownloader.Utility;
import com.drarimex.videodownloader.exceptions.ExpiredSessionException;
import com.drarimex.videodownloader.model.User;
import com.drarimex.videodownloader.model.Video;
import com.drarimex.videodownloader.model.VideoType;
import com.drarimex.videodownloader.util.Logger;

import okhttp3.RequestBody;
import okhttp3.FormBody;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Parser {

    /**
     * Base for the user and group links built in parseFriendsList and parseSearch; friends join it
     * with '/', while search hrefs already begin with '/' and are appended directly.
     */
    public static final String FB_URL = "https://mbasic.facebook.com";
    static final String OLD_FB_URL = "https://m.facebook.com";
    private static final String TAG = "Parser";

    /**
     * Matches one word character, a width of two to four digits, 'x', and a height of two to four
     * digits, as in 's320x240' inside an image URL.
     */
    private static final Pattern patternSize = Pattern.compile("\\w(\\d{2,4})x(\\d{2,4})");


    /**
     * Takes the first img whose src contains 'external', cuts the text after 'url=' up to and
     * including the first '.jpg' after it, and decodes it. A missing image or an out-of-range
     * substring is caught and yields null.
     */
    private static String extractEncodedImgUrl(Element link) {
        try {
            String href = link.selectFirst("img[src*=external]").attr("src");
            int ini = href.indexOf("url=");
            String url = href.substring(ini + 4, href.indexOf(".jpg", ini) + 4);
            return ParserUtils.decodeUrl(url);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Walks every link that has both href and target and sorts it by href into a native video, a
     * YouTube video or a GIF. It fills a Video with metadata from the link and its enclosing post
     * and appends it unless an equal Video is already in results. A failure on one link is logged
     * with the post HTML and the loop moves on, so one broken post does not stop the page.
     */
    private static void extractFeedVideos(Document page, List<Video> results) {
        ArrayList<Element> links = page.select("a[href][target]");
        Element fullPost = null;
        for (Element link : links) {
            try {
                // Reset for each link so the catch block never logs the post of an earlier link.
                fullPost = null;
                // parents() runs from the nearest ancestor outward and the last match wins, so
                // fullPost is the outermost ancestor whose id starts with 'u_'.
                for (Element parent : link.parents()) {
                    if (parent.attr("id").startsWith("u_")) {
                        fullPost = parent;
                    }
                }
                Video video = new Video();
                String youtubeId;
                String idOrUrl;
                String src;
                VideoType type;
                String href = link.absUrl("href");
                // Native video: src comes from the decoded 'src' query parameter of the href, and
                // the id comes from its 'id' parameter.
                if (href.contains("video_redirect") || href.contains(".mp4")) {
                    src = ParserUtils.decodeUrl(ParserUtils.extractParam(href, "src"));
                    type = VideoType.FB_VIDEO;
                    idOrUrl = ParserUtils.extractParam(href, "id");

                } else if (href.contains("www.youtube.com")) {
                    // Decoded first so that a redirect target exposes 'v='; if the id is still
                    // encoded, the 'v%3D' branch reads it instead.
                    href = ParserUtils.decodeUrl(href);
                    if (href.indexOf("v=") > 0) {
                        int start = href.indexOf("v=") + 2;
                        // The id ends at the next '&', or at the next '%' when there is no '&'.
                        // Example: 'watch?v=abc&x=1' gives 'abc'. With neither character present,
                        // end is -1, substring throws, and the outer catch logs the link.
                        int end = href.indexOf("&", start);
                        if (end < 0) {
                            end = href.indexOf("%", start);
                        }
                        youtubeId = href.substring(start, end);
                    } else if (href.indexOf("v%3D") > 0) {
                        int start = href.indexOf("v%3D") + 4;
                        int end = href.indexOf("%", start);
                        if (end < 0) {
                            end = href.indexOf("&", start);
                        }
                        youtubeId = href.substring(start, end);
                    } else {
                        continue;
                    }
                    // Only links that carry a class attribute produce a YouTube entry, even when
                    // an id was found.
                    if (!link.hasAttr("class")) {
                        continue;
                    }
                    src = "https://www.youtube.com/watch?v=" + youtubeId;
                    idOrUrl = youtubeId;
                    type = VideoType.YT_VIDEO;
                } else if (href.contains("youtu.be")) {
                    href = ParserUtils.decodeUrl(href);
                    // 9 is the length of 'youtu.be/'. The id runs to the next '&', so
                    // 'youtu.be/abc&x' gives 'abc'; with no '&', substring throws and the link is
                    // logged and skipped.
                    int start = href.indexOf("youtu.be/") + 9;
                    int end = href.indexOf("&", start);
                    youtubeId = href.substring(start, end);
                    src = "https://www.youtube.com/watch?v=" + youtubeId;
                    idOrUrl = youtubeId;
                    type = VideoType.YT_VIDEO;
                } else {
                    // Any other link counts only if its image src has a 'url' parameter containing
                    // '.gif'. The decoded GIF URL then serves as both id and src.
                    String img = link.select("img").attr("src");
                    img = ParserUtils.extractParam(img, "url");
                    if (img != null && img.contains(".gif")) {
                        img = ParserUtils.decodeUrl(img);
                        idOrUrl = img;
                        src = idOrUrl;
                        type = VideoType.GIF;
                    } else {
                        continue;
                    }
                }

                String title = "";
                try {
                    // YouTube titles come from a p or h3 inside the link, and other types use the
                    // first p of the whole post. Only the first line is kept, and a missing
                    // element leaves the title empty.
                    if (type == VideoType.YT_VIDEO) {
                        title = link.selectFirst("p, h3").text();
                    } else {
                        title = fullPost.selectFirst("p").text();
                    }
                    title = title.split("\n")[0];
                } catch (NullPointerException ignored) {
                }

                String author = "";
                try {
                    // The author is the first link in the post whose text is not blank; the
                    // :matches regex rejects empty or whitespace-only text.
                    author = fullPost.selectFirst("a[href]:matches(^(?!\\s*$).+)").text();
                } catch (NullPointerException e) {
                    Logger.log(fullPost.outerHtml());
                    Logger.logException(e);
                }

                String date = "";
                // The last abbr in the post supplies the date text; with none, the date stays
                // empty.
                Element abbr = fullPost.select("abbr").last();
                if (abbr != null) {
                    date = abbr.text();
                }

                String thumbnail;
                try {
                    // Prefers the link's own image. Without one it falls back to an encoded
                    // external image in the post, which may be null.
                    thumbnail = link.selectFirst("img").attr("src");
                } catch (NullPointerException ignored) {
                    thumbnail = extractEncodedImgUrl(fullPost);
                }

                int length;
                try {
                    // The text between the first '(' and ')' in the link's styled spans is passed
                    // to parseVideoLength; a missing bracket or any parse exception leaves the
                    // length at 0.
                    String time = link.select("span[style]").text();
                    time = time.substring(time.indexOf('(') + 1, time.indexOf(')'));
                    length = Utility.parseVideoLength(time);
                } catch (Exception e) {
                    length = 0;
                }

                video.id = idOrUrl;
                video.author = author;
                video.src = src;
                video.title = title;
                video.thumbnail = thumbnail;
                video.date = date;
                video.length = length;
                video.type = type;
                // contains() relies on Video.equals, so a Video already in results is not added
                // again when a page is parsed more than once.
                if (!results.contains(video)) {
                    results.add(video);
                }
            } catch (Exception e) {
                if (fullPost != null) {
                    Logger.log(fullPost.outerHtml());
                }
                Logger.logException(e);
            }
        }
    }

    /**
     * Builds a GIF Video from the first img whose src contains '.gif' and has a 'url' parameter.
     * It returns null when either is missing, and also after logging any exception raised while
     * reading metadata.
     */
    private static Video extractGifFromPostPage(Document page) {
        try {
            Element node = page.selectFirst("img[src*=.gif]");
            if (node == null) {
                return null;
            }
            String imgUrl = node.attr("src");
            String url = ParserUtils.extractParam(imgUrl, "url");
            if (url == null) {
                return null;
            }
            Element sibling = null;
            Element parent = null;
            // sibling keeps the nearest non-link ancestor with a 'u_' id and parent keeps the
            // outermost one. Title and author come from the nearest, the date from the outermost.
            // With no such ancestor, the selects below throw and the method returns null.
            for (Element e : node.parents()) {
                if (e.attr("id").startsWith("u_") && !e.tagName().equals("a")) {
                    sibling = sibling != null ? sibling : e;
                    parent = e;
                }
            }
            Video result = new Video();
            result.type = VideoType.GIF;
            // The thumbnail keeps the undecoded proxied image URL, while src and id use the
            // decoded target.
            result.thumbnail = imgUrl;
            url = ParserUtils.decodeUrl(url);
            result.src = url;
            result.id = url;
            Element title = sibling.selectFirst("p");
            result.title = title != null ? title.text() : "";
            title = sibling.selectFirst("strong");
            result.author = title != null ? title.text() : "";
            title = parent.selectFirst("abbr");
            result.date = title != null ? title.text() : "";
            return result;
        } catch (Exception e) {
            Logger.logException(e);
        }
        return null;
    }

    /**
     * Collects GIF links that have no story or group link among their siblings. It returns null
     * rather than an empty list when none are found, so callers must check for null.
     */
    static List<Video> extractGifsWithoutPost(Document page) {
        List<Video> result = null;
        ArrayList<Element> links = page.select("a[href*=.gif]");
        for (Element candidate : links) {
            // Hrefs containing '/groups/?' are excluded, so a plain groups index link does not
            // count as a post link.
            Elements children = candidate.siblingElements().select("a[href*=story.php], a[href*=/groups/]:not([href*=/groups/?])");
            if (!children.isEmpty()) {
                continue;       //Only GIFs without a post link
            }
            try {
                String url = candidate.absUrl("href");
                // The GIF address is the decoded 'u' parameter of the redirect link.
                url = ParserUtils.extractParam(url, "u");
                url = ParserUtils.decodeUrl(url);
                // Only the nearest ancestor with a 'u_' id is used for the thumbnail before the
                // loop breaks; a link with no such ancestor adds nothing.
                for (Element parent : candidate.parents()) {
                    if (parent.attr("id").startsWith("u_")) {
                        Video gif = new Video();
                        gif.type = VideoType.GIF;
                        gif.thumbnail = parent.select("img").attr("src");
                        gif.id = url;
                        gif.src = url;
                        if (result == null) {
                            result = new ArrayList<>();
                        }
                        result.add(gif);
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        return result;
    }

    /**
     * Returns the smaller of the two sizes in an image URL, or 0 when the URL is not valid or has
     * no size token. Example: a URL containing 's320x240' matches it, the leading letter is
     * dropped, splitting on 'x' gives 320 and 240, and the result is 240.
     */
    static int extractImgSize(String url) {
        if (Utility.isValid(url)) {
            Matcher m = patternSize.matcher(url);
            if (m.find()) {
                url = m.group().substring(1);
                String[] parts = url.split("x");
                return Math.min(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
            }
        }
        return 0;
    }

    /**
     * Adds the absolute URL of each story or group link on an activity-log page to links, then
     * returns the next page URL from extractNextUrlFromActivityLog. ExpiredSessionException passes
     * through unchanged; any other failure is logged and becomes IllegalArgumentException.
     */
    static String extractLinksFromActivityLog(String url, Document page, Set<String> links) {
        ArrayList<Element> aux = page.select("a[href*=story.php], a[href*=/groups/]:not([href*=/groups/?])");
        Elements children = new Elements();
        for (Element link : aux) {
            boolean siblingCollected = false;
            // A link is skipped when one of its siblings was already collected, so each entry
            // block gives only its first qualifying link. Links wrapping an image or pointing at a
            // substory_index are skipped too.
            for (Element sibling : link.siblingElements()) {
                if (children.contains(sibling)) {
                    siblingCollected = true;
                    break;
                }
            }
            if (!siblingCollected && link.select("img").isEmpty() && !link.absUrl("href").contains("substory_index")) {
                links.add(link.absUrl("href"));
                children.add(link);
            }
        }
        try {
            return extractNextUrlFromActivityLog(url, page);
        } catch (ExpiredSessionException e) {
            throw e;
        } catch (Exception e) {
            Logger.log(url + ", " + page.title());
            Logger.logException(e);
            throw new IllegalArgumentException();
        }
    }

    /**
     * Pairs each story link with the id of an ancestor div whose id contains the two-digit form of
     * i; for example, i=3 builds 'div[id*=_03_]'. A story link with no such ancestor makes first()
     * null, which is logged and rethrown as IllegalArgumentException. Returns the 'more' link URL,
     * or null.
     */
    static String extractLinksFromMonthActivityLog(Document page, Set<Utility.Couple> links, int i) {
        try {
            ArrayList<Element> aux = page.select("a[href*=story.php]");
            for (Element e : aux) {
                String date = String.format(Locale.US, "div[id*=_%02d_]", i);
                date = e.parents().select(date).first().attr("id");
                links.add(new Utility.Couple(e.absUrl("href"), date));
            }
            Element e = page.selectFirst("div[id] > a[href*=_more_]");
            return e == null ? null : e.absUrl("href");
        } catch (Exception e) {
            Logger.logException(e);
            throw new IllegalArgumentException();
        }
    }

    /**
     * Picks the next activity-log page. A 'more' link on the page wins. Otherwise it steps back
     * from the current section, named by the URL's sectionID parameter or the page's first 'month'
     * div, to the link for the previous month or year.
     */
    private static String extractNextUrlFromActivityLog(String url, Document page) {
        String id = "";
        int year;
        Element e = page.selectFirst("div[id] > a[href*=_more_]");
        if (e != null) {
            return e.absUrl("href");
        }
        id = ParserUtils.extractParam(url, "sectionID");
        // When the URL has no sectionID, the first month div on the page supplies the id.
        if (Utility.isEmpty(id)) {
            id = page.select("div[id^=month]").attr("id");
            if (Utility.isEmpty(id)) {      //There's really no more links: broken session
                throw new ExpiredSessionException();
            }
        }
        int month;
        // The month is the two characters before '_more', or else the last two characters, with
        // underscores removed. Example: 'month_2019_3' ends in '_3', which gives 3; '12' gives 12.
        if (id.contains("more")) {
            int more = id.indexOf("_more");
            month = Integer.parseInt(id.substring(more - 2, more).replace("_", ""));
        } else {
            month = Integer.parseInt(id.substring(id.length() - 2).replace("_", ""));
        }
        if (id.startsWith("month") && month > 1) {
            // 'month_YYYY_' is 11 characters, so 'month_2019_3' becomes 'month_2019_2'. The regex
            // requires a non-digit or the end after the id, so month 1 does not also match months
            // 10 to 12.
            id = id.substring(0, 11) + (month - 1);
            e = page.selectFirst("div[id] > a[href~=" + id + "(\\D|$)]");
        } else if (id.startsWith("month")) {
            //Id is like "month_yearNumber_monthNumber". We want yearNumber-1
            year = Integer.parseInt(id.substring(6, 10));
            // Example: 'month_2019_1' reads 2019 from indexes 6 to 9 and looks for a link
            // containing 'year_2018'.
            e = page.selectFirst("div[id] > a[href*=year_" + (year - 1) + "]");
        } else {
            // Any other id, such as 'year_2019', has its year at indexes 5 to 8, and the search
            // targets that year's month 11 link.
            year = Integer.parseInt(id.substring(5, 9));
            id = "month_" + year + "_11";
            e = page.selectFirst("div[id] > a[href*=" + id + "]");
        }
        return e == null ? null : e.absUrl("href");
    }

    /**
     * Finds the link to the next older section of a profile wall. On a year overview URL it
     * returns the first timestart link. Otherwise it finds the 'recent' or 'year' section div and
     * picks among the time and year links placed next to it; it returns null when there is no
     * section or no such links.
     */
    private static String extractNextUrlFromWall(String url, Document page) {
        int i = 0;
        ArrayList<Element> links;
        if (url.contains("year_overview")) {        //We are in the year overview
            return page.selectFirst("a[href*=timestart]").absUrl("href");
        }
        Element sibling = page.selectFirst("div > div[class][id^=recent], div > div[class][id^=year]");
        if (sibling == null) {
            return null;
        }
        boolean noSubdivs = sibling.select("div[class][id]").isEmpty();
        links = sibling.siblingElements().select("a[href*=timestart], a[href*=timeend], a[href*=year_overview]");
        String sectionId = sibling.attr("id");
        if (!links.isEmpty()) {
            // The year search runs only when the section has no sub-sections, the first link text
            // starts with '20', or the first link is a timestart=0 link outside the timeline.
            // Otherwise i stays 0 and the first link is returned.
            if (noSubdivs || links.get(0).text().startsWith("20") || (links.get(0).absUrl("href").contains("timestart=0") && !links.get(0).absUrl("href").contains("timeline"))) {
                // timeend is the section's year, taken from the last four id characters, or next
                // year for a 'recent' section.
                int timeend = sectionId.startsWith("year") ? Integer.parseInt(sectionId.substring(sectionId.length() - 4)) : new GregorianCalendar().get(Calendar.YEAR) + 1;
                // Searches downward for link text containing timeend-1 and stops at the first
                // match or when timeend reaches 2000. Example: section 'year_2018' tries '2017',
                // then '2016', and so on; if nothing matches, i stays -1 and null is returned.
                for (i = -1; i < 0 && timeend > 2000; timeend--) {
                    for (int j = 0; j < links.size(); j++) {
                        String desired = "" + (timeend - 1);
                        if (links.get(j).text().contains(desired)) {
                            i = j;
                            break;
                        }
                    }
                }
            }
        } else {
            Logger.log(url + ", " + page.title());
            Logger.logException(new IllegalArgumentException());
            return null;
        }
        return i < 0 ? null : links.get(i).absUrl("href");
    }

    /**
     * For each unfollow-page link it climbs to the nearest div that has a class and a 'u_' id. It
     * reads the logo and name from that div's first image, and the id from the last h3 link's href
     * without its leading '/'. After appending PAGE users it returns the next URL; any failure,
     * ExpiredSessionException included, is logged and rethrown as IllegalArgumentException.
     */
    static String extractPagesFromActivityLog(String url, Document page, List<User> pages) {
        try {
            ArrayList<Element> aux = page.select("a[href*=unfan_fbpage]");
            for (Element e : aux) {
                e = e.parents().select("div[class][id^=u_]").first();
                Element img = e.selectFirst("img");
                String uLogo = img.absUrl("src");
                String uName = img.attr("alt");
                String uId = e.select("h3 > a[href]").last().attr("href").substring(1);
                pages.add(new User(uName, uId, uLogo, User.Type.PAGE));
            }
            return extractNextUrlFromActivityLog(url, page);
        } catch (Exception e) {
            Logger.log(url + ", " + page.title());
            Logger.logException(e);
            throw new IllegalArgumentException();
        }
    }

    /**
     * The first .mp4 link's 'id' parameter becomes the Video id, and updateBasicInfoFromPostPage
     * fills in the rest. Without an .mp4 link it falls back to extractGifFromPostPage, which may
     * return null.
     */
    static Video extractVideoFromPostPage(Document page) {
        try {
            Element link = page.selectFirst("a[href*=.mp4]");
            if (link == null) {
                return extractGifFromPostPage(page);
            }
            String id = ParserUtils.extractParam(link.absUrl("href"), "id");
            Video result = new Video();
            result.id = id;
            updateBasicInfoFromPostPage(page, result);
            return result;
        } catch (Exception e) {
            Logger.logException(e);
            throw new IllegalArgumentException();
        }
    }

    /**
     * Works on raw page text, not parsed HTML, and throws NoSuchElementException when '.mp4' does
     * not appear. It returns at most two decoded URLs, SD first and HD second, each preferring its
     * no-ratelimit variant. When both SD keys are absent, the HD link ends up at index 0.
     */
    private static List<String> extractVideoLinksFromEmbedPage(String page) throws UnsupportedEncodingException {
        if (page.indexOf(".mp4") < 0) {
            throw new NoSuchElementException();
        }
        List<String> links = new ArrayList<>();
        String SD = ParserUtils.extractJsonString(page, "sd_src");
        String SD_noLimit = ParserUtils.extractJsonString(page, "sd_src_no_ratelimit");
        String HD = ParserUtils.extractJsonString(page, "hd_src");
        String HD_noLimit = ParserUtils.extractJsonString(page, "hd_src_no_ratelimit");
        if (SD_noLimit != null) {
            links.add(ParserUtils.decodeUrl(SD_noLimit));
        } else if (SD != null)
            links.add(ParserUtils.decodeUrl(SD));
        if (HD_noLimit != null) {
            links.add(ParserUtils.decodeUrl(HD_noLimit));
        } else if (HD != null)
            links.add(ParserUtils.decodeUrl(HD));
        return links;
    }

    /**
     * Builds the login form body. It copies every hidden input except those whose name also
     * appears on an element inside noscript, then adds the email or text field, the password field
     * and the submit button. Any missing field throws and becomes IllegalArgumentException.
     */
    static RequestBody getLoginRequest(Document page, String user, String password) {
        try {
            ArrayList<Element> formInputs = page.select("input[type=hidden]");
            ArrayList<Element> hiddenNoscript = page.select("noscript *");
            // An explicit iterator is used so inputs can be removed during the scan without a
            // ConcurrentModificationException.
            for (Iterator<Element> it = formInputs.iterator(); it.hasNext(); ) {
                String formId = it.next().attr("name");
                for (Element noscript : hiddenNoscript) {
                    if (formId.equals(noscript.attr("name"))) {
                        it.remove();
                        break;
                    }
                }
            }
            FormBody.Builder request = new FormBody.Builder();
            for (Element e : formInputs) {
                request.add(e.attr("name"), e.attr("value"));
            }

            Element emailInput = page.selectFirst("input[type=email], input[type=text]");               //Email or username
            Element passwordInput = page.selectFirst("input[type=password]");           //Password
            Element submitInput = page.selectFirst("input[type=submit]");

            request.add(emailInput.attr("name"), user);
            request.add(passwordInput.attr("name"), password);
            request.add(submitInput.attr("name"), submitInput.attr("value"));

            return request.build();
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Reads the signed-in user's name and id from page text. It tries JSON keys first, then
     * HTML-escaped actor fields, then a hidden target input or the activity-log link path. It
     * returns null for an id of '0' and, after logging the page title, on any failure.
     */
    static User getUserInfoFromChromePage(String jsonPage) {
        try {
            String uName = ParserUtils.extractJsonString(jsonPage, "NAME");
            if (uName == null && jsonPage.indexOf("actor_name&quot;:&quot;") > 0) {
                // 23 is the length of "actor_name&quot;:&quot;", so ini points at the first
                // character of the name.
                int ini = jsonPage.indexOf("actor_name&quot;:&quot;") + 23;
                int end = jsonPage.indexOf("&quot;", ini);
                uName = jsonPage.substring(ini, end);
            }
            String uId = ParserUtils.extractJsonString(jsonPage, "USER_ID");
            if (uId == null) {
                if (jsonPage.indexOf("actor_id&quot;:") > 0) {
                    // 15 is the length of "actor_id&quot;:". The id ends at the nearer of "," and
                    // "}". If either is absent, min is -1, substring throws, and the method
                    // returns null.
                    int ini = jsonPage.indexOf("actor_id&quot;:") + 15;
                    int end = Math.min(jsonPage.indexOf(",", ini),
                            jsonPage.indexOf("}", ini));
                    uId = jsonPage.substring(ini, end);

                } else {
                    Element sandbox = ParserUtils.getDocument(jsonPage);
                    uId = sandbox.select("input[type=hidden][name=target]").attr("value");
                    if (Utility.isEmpty(uId)) {
                        uId = sandbox.select("a[href*=/allactivity?]").attr("abs:href");
                        // The id is the path segment just before '/allactivity'; for example,
                        // '/abc/allactivity?x' gives 'abc'.
                        int ini = uId.lastIndexOf("/", uId.indexOf("/allactivity") - 1) + 1;
                        int end = uId.indexOf("/allactivity");
                        uId = uId.substring(ini, end);
                    }
                }
            }
            // An id of '0' is treated as meaning there is no signed-in user.
            if (Utility.isValid(uId) && uId.trim().equals("0")) {
                return null;
            }
            return new User(uName, uId, null);
        } catch (Exception e) {
            Logger.log(ParserUtils.htmlTitle(jsonPage));
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Takes the name and logo from a linked profile image, cutting its alt text at the first ','
     * with selectUntil. Without that image, the name comes from between the parentheses of the
     * logout link and the logo stays null. The id comes from the hidden 'target' input or a link's
     * 'target' parameter, and any exception returns null after logging.
     */
    static User getUserInfoFromFirefoxProfile(Document page) {
        try {
            Element logo = page.selectFirst("a[href] > img[src*=scontent][alt]");
            String uName;
            String uLogo;
            if (logo != null) {
                uLogo = logo.absUrl("src");
                uName = ParserUtils.selectUntil(logo.attr("alt"), ',');
            } else {
                uName = page.selectFirst("a[href*=logout.php], a[id*=logout]").text();      //User name is in the format "logout (Name)"
                uName = uName.substring(uName.indexOf('(') + 1, uName.indexOf(')'));
                uLogo = null;
            }
            String uId = page.select("input[type=hidden][name=target]").attr("value");
            if (Utility.isEmpty(uId)) {
                uId = page.select("a[href*=target]").attr("abs:href");
                uId = ParserUtils.extractParam(uId, "target");
            }
            return new User(uName, uId, uLogo);
        } catch (Exception e) {
            Logger.log(page.title());
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Returns how many new friends were appended, so a caller can tell when a page adds nothing.
     * The id is the link's 'uid' parameter and the photo is the first child of the cell before the
     * link's cell. Rows that fail are silently skipped, and users already in the list are not
     * added again.
     */
    static int parseFriendsList(Document page, List<User> result) {
        int lastAdded = 0;
        ArrayList<Element> links = page.select("td > a[href^=/friends/]");
        for (Element link : links) {
            try {
                String uName = link.text();
                String uId = link.absUrl("href");
                uId = ParserUtils.extractParam(uId, "uid");
                String uLogo = link.parent().previousElementSibling().child(0).absUrl("src");

                String uLink = FB_URL + "/" + uId;
                User friend = new User(uName, uId, uLink, uLogo, User.Type.PERSON);
                if (!result.contains(friend)) {
                    result.add(friend);
                    lastAdded++;
                }
            } catch (Exception ignored) {
            }
        }
        return lastAdded;
    }

    /**
     * After extracting videos, returns the first link whose href matches '/groups/' followed later
     * by 'bacr', or null when there is none.
     */
    static String parseGroupFeed(Document page, List<Video> result) {
        extractFeedVideos(page, result);
        try {
            return page.selectFirst("a[href~=/groups/.+bacr]").absUrl("href");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads group links from the second 'td > div' on the page. The id is the href between
     * '/groups/' (8 characters) and '?', so '/groups/abc?ref=x' gives 'abc'. Duplicates are not
     * filtered, and any failure, such as too few divs or a link without '?', aborts with
     * IllegalArgumentException.
     */
    static int parseGroupsList(Document page, List<User> result) {
        int lastAdded = 0;
        try {
            Element main = page.select("td > div").get(1);
            for (Element link : main.select("a[href^=/groups/]")) {
                String uName = link.text();
                String uId = link.attr("href");
                uId = uId.substring(8, uId.indexOf('?'));
                String uLink = link.absUrl("href");
                result.add(new User(uName, uId, uLink, null, User.Type.GROUP));
                lastAdded++;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
        return lastAdded;

    }

    /**
     * Returns the 'stories.php' link for the next feed page, or null when it is not valid. On
     * failure it asks the server singleton to check the session asynchronously before throwing.
     */
    static String parseNewsFeed(Document page, List<Video> result) {
        try {
            extractFeedVideos(page, result);
            Elements next = page.select("a[href^=/stories.php?]");
            String url = next.attr("abs:href");
            return Utility.isValid(url) ? url : null;
        } catch (Exception e) {
            FacebookServer.getInstance().checkSessionValidAsync(null, true);
            throw new IllegalArgumentException();
        }
    }

    /**
     * Each result row is an image with alt text: the alt gives the name, and the sibling cell's
     * link href up to '?' gives the id and the base of the wall URL. For group links, the id
     * becomes the text after '/groups/' and the wall URL is the full href. Rows that fail are
     * skipped.
     */
    static void parseSearch(Document page, List<User> result) {
        ArrayList<Element> photos = page.select("table > tbody > tr > td > img[alt]");
        for (Element photo : photos) {
            try {
                String uLogo = photo.attr("src");
                String uName = photo.attr("alt");
                String href = photo.parent().nextElementSibling().children().attr("href");
                String uId = href.substring(0, href.indexOf("?"));
                String uLink = FB_URL + uId + "?v=timeline";
                User user = new User(uName, uId, uLink, uLogo, User.Type.PERSON);
                if (href.contains("/groups/")) {
                    user.type = User.Type.GROUP;
                    user.id = href.substring(8, href.indexOf('?'));
                    user.wallUrl = FB_URL + href;
                }
                result.add(user);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns null without parsing when the page has no 'u_' post div. Otherwise it extracts the
     * feed videos and returns the next wall section URL.
     */
    static String parseUserFeed(String url, Document page, List<Video> results) {
        try {
            Element fullPost = page.selectFirst("div[id^=u_]");
            if (fullPost == null) {
                return null;
            }
            Elements lastAdded = fullPost.siblingElements();
            lastAdded.add(fullPost);
            extractFeedVideos(page, results);
            return extractNextUrlFromWall(url, page);
        } catch (Exception e) {
            Logger.log(url + ", " + page.title());
            Logger.logException(e);
            throw new IllegalArgumentException();
        }
    }

    /**
     * Sets src only when it is empty, from the decoded 'src' parameter of the first .mp4 link. The
     * title comes from the page's first p, and the thumbnail from the link's image, else from the
     * existing valid thumbnail. A missing date or author is logged and that field is left
     * unchanged. Without an .mp4 link, the thumbnail lookup throws and the method rethrows
     * IllegalArgumentException.
     */
    static void updateBasicInfoFromPostPage(Document page, Video result) {
        try {
            Element link = page.selectFirst("a[href*=.mp4]");

            if (Utility.isEmpty(result.src)) {
                result.src = link.absUrl("href");
                result.src = ParserUtils.extractParam(result.src, "src");
                result.src = ParserUtils.decodeUrl(result.src);
            }

            Element e = page.selectFirst("p");
            result.title = e != null ? e.text() : "";


            Element thumb = link.selectFirst("img");
            result.thumbnail = thumb != null ? thumb.absUrl("src") : (Utility.isValid(result.thumbnail) ? result.thumbnail : null);

            try {
                result.date = page.selectFirst("abbr").text();
            } catch (NullPointerException e1) {
                Logger.logException(e1);
            }

            try {
                result.author = page.selectFirst("span > strong").text();
            } catch (NullPointerException e1) {
                Logger.logException(e1);
            }

        } catch (Exception e) {
            Logger.logException(e);
            throw new IllegalArgumentException();
        }
    }

    /**
     * src becomes the first embed link when one exists, and srcHQ becomes the second only when it
     * differs from src, otherwise null. imgHQ comes from the first JPEG image src or, failing
     * that, from the URL inside a styled image's style attribute. Embed text without '.mp4'
     * throws, and the exception is logged and rethrown as IllegalArgumentException.
     */
    static void updateVideoWithHDLinks(String embedPage, Document page, Video result) {
        try {
            List<String> links = extractVideoLinksFromEmbedPage(embedPage);
            result.src = links.isEmpty() ? result.src : links.get(0);
            result.srcHQ = links.size() > 1 && !links.get(1).equals(result.src) ? links.get(1) : null;
            Element image = page.selectFirst("img[src~=\\.(jpeg|jpg)]");
            if (image != null) {
                result.imgHQ = image.attr("src");
            } else {
                image = page.selectFirst("img[style]");
                if (image != null) {
                    result.imgHQ = image.attr("style");
                    result.imgHQ = ParserUtils.getLinkFromStyleAttr(result.imgHQ);
                }
            }
        } catch (Exception e) {
            Logger.log(page.title() + ", " + result.id);
            Logger.logException(e);
            throw new IllegalArgumentException();
        }
    }
}
