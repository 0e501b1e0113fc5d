/*
 * Feeds small hand-written HTML and JSON snippets to Parser's static methods and checks the models
 * they build. These cover videos, YouTube links and GIFs from feeds and post pages, users from
 * friend, group and search lists, story links and liked pages from the activity log, the login
 * form body and the signed-in user. HTML goes through the doc helper, so relative links resolve
 * against the base URL held in FB. Several methods both fill the caller's list and return the next
 * page URL, or null when there is none, and the tests check both results.
 */
package com.drarimex.videodownloader.server;

import static org.junit.Assert.*;

import com.drarimex.videodownloader.exceptions.ExpiredSessionException;
import com.drarimex.videodownloader.model.User;
import com.drarimex.videodownloader.model.Video;
import com.drarimex.videodownloader.model.VideoType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.FormBody;

import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    private static final String FB = Parser.FB_URL;
    /**
     * A redirect link whose src parameter is the URL-encoded MP4 address and whose id is 123;
     * decoding gives the plain source and id expected below.
     */
    private static final String MP4_LINK = "/video_redirect/?src=https%3A%2F%2Fv.x%2Fa.mp4%3Fe%3D1&id=123";

    /**
     * Uses the same document builder as the parser, so absUrl resolves relative hrefs against the
     * site base.
     */
    private static Document doc(String html) {
        return ParserUtils.getDocument(html);
    }

    @Test
    public void feedYieldsVideosYoutubeAndGifsOnceWithNextPage() {
        // One post block holds the video link twice, a YouTube link with a class and another
        // without one, a GIF and a JPEG behind an image proxy, and two timestamps. The next-page
        // link sits outside the block.
        Document page = doc("<div id='u_0_1'><p>Sunset clip</p><a href='/ann'>Ann</a>"
                + "<a href='" + MP4_LINK + "' target='_blank'><img src='https://x/t.jpg'><span style='c'>(1:23)</span></a>"
                + "<a href='" + MP4_LINK + "' target='_blank'>again</a>"
                + "<a class='y' href='https://lm.facebook.com/l.php?u=https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3Dabc123%26f%3D1' target='_blank'><h3>YT title</h3></a>"
                + "<a href='https://www.youtube.com/watch?v=zzz&f=1' target='_blank'>no class</a>"
                + "<a href='/photo.php?fbid=1' target='_blank'><img src='https://e.x/safe_image.php?url=https%3A%2F%2Fm.x%2Fg.gif&w=1'></a>"
                + "<a href='/photo.php?fbid=2' target='_blank'><img src='https://e.x/safe_image.php?url=https%3A%2F%2Fm.x%2Fp.jpg'></a>"
                + "<abbr>1 hr</abbr><abbr>3 hrs</abbr></div><a href='/stories.php?aftercursorr=AB'>More</a>");
        List<Video> videos = new ArrayList<>();
        // The More link is returned as an absolute URL while the videos are appended to the list.
        assertEquals(FB + "/stories.php?aftercursorr=AB", Parser.parseNewsFeed(page, videos));
        // Three items, not seven: the repeated MP4 link counts once, and both the YouTube link
        // without a class and the proxied JPEG are skipped.
        assertEquals(3, videos.size());
        Video fb = videos.get(0), yt = videos.get(1), gif = videos.get(2);
        // The duration text 1:23 becomes 83 seconds (1 × 60 + 23). The date is the last abbr in
        // the block, 3 hrs, not the first.
        assertEquals(Arrays.asList("123", "https://v.x/a.mp4?e=1", VideoType.FB_VIDEO, "Sunset clip", "Ann", "3 hrs", "https://x/t.jpg", 83),
                Arrays.asList(fb.id, fb.src, fb.type, fb.title, fb.author, fb.date, fb.thumbnail, fb.length));
        // The YouTube id comes from the v parameter of the decoded redirect target, and the source
        // is rebuilt as a bare watch URL without the f parameter. The author is the block's author
        // link, shared by every item in it.
        assertEquals(Arrays.asList("abc123", "https://www.youtube.com/watch?v=abc123", VideoType.YT_VIDEO, "YT title", "Ann"),
                Arrays.asList(yt.id, yt.src, yt.type, yt.title, yt.author));
        // For a GIF, the decoded url parameter of the image proxy serves as both id and source,
        // and the title is the post text.
        assertEquals(Arrays.asList("https://m.x/g.gif", "https://m.x/g.gif", VideoType.GIF, "Sunset clip"),
                Arrays.asList(gif.id, gif.src, gif.type, gif.title));
        // A page without a next link gives null.
        assertNull(Parser.parseNewsFeed(doc("<div id='u_1'></div>"), videos));
    }

    @Test
    public void postPagesGiveVideoOrGifAndEmbedPageGivesLinks() {
        // A post page: the author comes from the strong text, the title from the paragraph, and
        // the thumbnail is made absolute.
        Video v = Parser.extractVideoFromPostPage(doc("<div><span><strong>Ann</strong></span><p>Title</p>"
                + "<a href='" + MP4_LINK + "'><img src='/t.jpg'></a><abbr>May 1</abbr></div>"));
        assertEquals(Arrays.asList("123", "https://v.x/a.mp4?e=1", "Title", FB + "/t.jpg", "May 1", "Ann"),
                Arrays.asList(v.id, v.src, v.title, v.thumbnail, v.date, v.author));
        // With no MP4 link, a proxied GIF image is used instead, with the same id and source rule
        // as in the feed.
        Video gif = Parser.extractVideoFromPostPage(doc("<div id='u_0_a'><div id='u_0_b'><strong>Bob</strong><p>Funny</p>"
                + "<a id='u_0_c' href='#'><img src='https://e.x/safe_image.php?url=https%3A%2F%2Fm.x%2Fh.gif&w=1'></a></div><abbr>Now</abbr></div>"));
        assertEquals(Arrays.asList(VideoType.GIF, "https://m.x/h.gif", "https://m.x/h.gif", "Funny", "Bob", "Now"),
                Arrays.asList(gif.type, gif.id, gif.src, gif.title, gif.author, gif.date));
        // Neither a video link nor a GIF gives null.
        assertNull(Parser.extractVideoFromPostPage(doc("<p>nothing</p>")));

        // The JSON values use escaped slashes. sd_src_no_ratelimit wins over sd_src as the main
        // source and is URL-decoded, so %20 becomes a space. hd_src becomes srcHQ, and the page
        // image becomes imgHQ.
        Parser.updateVideoWithHDLinks("{\"hd_src\":\"https:\\/\\/v.x\\/hd.mp4\",\"sd_src\":\"https:\\/\\/v.x\\/sd.mp4\","
                + "\"sd_src_no_ratelimit\":\"https:\\/\\/v.x\\/sd%20nl.mp4\"}", doc("<img src='https://i.x/big.jpg'>"), v);
        assertEquals(Arrays.asList("https://v.x/sd nl.mp4", "https://v.x/hd.mp4", "https://i.x/big.jpg"), Arrays.asList(v.src, v.srcHQ, v.imgHQ));
        // With only hd_src present, it becomes the main source and srcHQ is cleared to null. The
        // image is read from the CSS url in the style attribute, with the escaped colon restored.
        Parser.updateVideoWithHDLinks("{\"hd_src\":\"https:\\/\\/v.x\\/hd.mp4\"}",
                doc("<img style=\"background:url('https\\3a //i.x/s.png')\">"), v);
        assertEquals(Arrays.asList("https://v.x/hd.mp4", null, "https://i.x/s.png"), Arrays.asList(v.src, v.srcHQ, v.imgHQ));
        // An empty JSON object with an empty page is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Parser.updateVideoWithHDLinks("{}", doc(""), v));
    }

    @Test
    public void friendsGroupsAndSearchGiveUsers() {
        // The list already holds Ann, so the parse returns 1: only Bob, with a new uid, is added,
        // and Ann is not duplicated.
        List<User> friends = new ArrayList<>(Arrays.asList(new User("Ann", "100", null)));
        assertEquals(1, Parser.parseFriendsList(doc("<table>"
                + "<tr><td><img src='/a.jpg'></td><td><a href='/friends/hovercard/mbasic/?uid=100&refid=1'>Ann</a></td></tr>"
                + "<tr><td><img src='/b.jpg'></td><td><a href='/friends/hovercard/mbasic/?uid=200'>Bob</a></td></tr></table>"), friends));
        User bob = friends.get(1);
        // The id comes from the uid parameter of the hovercard link, and the wall URL is the base
        // plus that id.
        assertEquals(Arrays.asList("Bob", "200", FB + "/200", FB + "/b.jpg", User.Type.PERSON),
                Arrays.asList(bob.name, bob.id, bob.wallUrl, bob.imageUrl, bob.type));

        List<User> groups = new ArrayList<>();
        // The first div of the cell is skipped. Each link in the second div becomes a group whose
        // id is the path number before the query.
        assertEquals(2, Parser.parseGroupsList(doc("<table><tr><td><div>menu</div><div>"
                + "<a href='/groups/123?refid=1'>Hikers</a><a href='/groups/456?refid=1'>Cooks</a></div></td></tr></table>"), groups));
        assertEquals(Arrays.asList("Hikers", "123", FB + "/groups/123?refid=1", User.Type.GROUP),
                Arrays.asList(groups.get(0).name, groups.get(0).id, groups.get(0).wallUrl, groups.get(0).type));
        // A cell with only one div throws instead of returning zero.
        assertThrows(IllegalArgumentException.class, () -> Parser.parseGroupsList(doc("<table><tr><td><div>x</div></td></tr></table>"), groups));

        List<User> found = new ArrayList<>();
        // Template for one search result row: image URL and alt text, then a link.
        String row = "<table><tr><td><img src='https://x/%s.jpg' alt='%s'></td><td><a href='%s'>n</a></td></tr></table>";
        Parser.parseSearch(doc(String.format(row, "a", "Ann", "/ann.lee?refid=4") + String.format(row, "g", "Hikers", "/groups/77?refid=4")
                + String.format(row, "n", "NoQuery", "/noq")), found);
        // Only two results; the row whose link has no query string is dropped.
        assertEquals(2, found.size());
        // A person's wall URL swaps the query for v=timeline, the name comes from the alt text and
        // the image from the img src.
        assertEquals(Arrays.asList("Ann", FB + "/ann.lee?v=timeline", "https://x/a.jpg", User.Type.PERSON),
                Arrays.asList(found.get(0).name, found.get(0).wallUrl, found.get(0).imageUrl, found.get(0).type));
        // A group keeps its link unchanged as the wall URL and takes its id from the path.
        assertEquals(Arrays.asList("77", FB + "/groups/77?refid=4", User.Type.GROUP),
                Arrays.asList(found.get(1).id, found.get(1).wallUrl, found.get(1).type));
    }

    @Test
    public void activityLogLinksPagesGifsAndNextSection() {
        Set<String> links = new HashSet<>();
        // Story links inside the month container are stored in the short story_fbid-and-id form,
        // so the variant with an extra parameter adds nothing new. Links that wrap an image and
        // substory links are skipped. A group permalink is kept, but the bare groups link is not.
        String more = Parser.extractLinksFromActivityLog(FB + "/allactivity", doc("<div id='month_2015_3'>"
                + "<div><a href='/story.php?story_fbid=1&id=9'>a</a><a href='/story.php?story_fbid=1&id=9&x'>same</a></div>"
                + "<div><a href='/story.php?story_fbid=2&id=9'><img src='/i.jpg'></a></div>"
                + "<div><a href='/story.php?story_fbid=3&id=9&substory_index=1'>s</a></div>"
                + "<div><a href='/groups/5/permalink/6/'>g</a><a href='/groups/?cat=1'>not</a></div></div>"
                + "<div id='m'><a href='/allactivity?sectionID=month_2015_3_more_'>more</a></div>"), links);
        assertEquals(new HashSet<>(Arrays.asList(FB + "/story.php?story_fbid=1&id=9", FB + "/groups/5/permalink/6/")), links);
        // The link whose sectionID is the current month followed by _more_ is returned, to load
        // the rest of that month.
        assertEquals(FB + "/allactivity?sectionID=month_2015_3_more_", more);

        // Navigation links with no story container, used to pick the following section.
        Document months = doc("<div id='m'><a href='/a?sectionID=month_2015_12'>Dec</a><a href='/a?sectionID=month_2015_1'>Jan</a>"
                + "<a href='/a?sectionID=year_2014'>2014</a></div>");
        // From month 2 of 2015 the next section is month 1. From month 1 it is the year 2014 link,
        // so months step backwards and then fall through to the year.
        assertEquals(FB + "/a?sectionID=month_2015_1", Parser.extractLinksFromActivityLog(FB + "/a?sectionID=month_2015_2", months, links));
        assertEquals(FB + "/a?sectionID=year_2014", Parser.extractLinksFromActivityLog(FB + "/a?sectionID=month_2015_1", months, links));
        // With no sectionID in the URL, the current month is read from the id of the month div in
        // the page, 2015_2, so month 1 follows again.
        assertEquals(FB + "/a?sectionID=month_2015_1", Parser.extractLinksFromActivityLog(FB + "/a",
                doc("<div id='month_2015_2'></div>" + months.body().html()), links));
        // A page with neither sections nor links is treated as a lost session and throws
        // ExpiredSessionException.
        assertThrows(ExpiredSessionException.class, () -> Parser.extractLinksFromActivityLog(FB + "/a", doc("<p>login</p>"), links));

        List<User> pages = new ArrayList<>();
        // A block with an unfan link yields a page user whose id is its link path without the
        // slash. The same next-section rule as for stories applies.
        assertEquals(FB + "/a?sectionID=month_2015_1", Parser.extractPagesFromActivityLog(FB + "/a?sectionID=month_2015_2",
                doc("<div class='c' id='u_0_5'><img src='/pg.jpg' alt='Cooking'><h3><a href='/cooking'>Cooking</a></h3>"
                        + "<a href='/a/unfan_fbpage?id=1'>Unlike</a></div>" + months.body().html()), pages));
        assertEquals(Arrays.asList("Cooking", "cooking", FB + "/pg.jpg", FB + "/cooking", User.Type.PAGE),
                Arrays.asList(pages.get(0).name, pages.get(0).id, pages.get(0).imageUrl, pages.get(0).wallUrl, pages.get(0).type));

        // The first block has a GIF redirect and no post link, so it is kept with the block's
        // image as thumbnail. The second links a post and is skipped.
        List<Video> gifs = Parser.extractGifsWithoutPost(doc("<div id='u_0_9'><img src='https://t.x/g.jpg'>"
                + "<a href='https://lm.facebook.com/l.php?u=https%3A%2F%2Fm.x%2Fk.gif&h=1'>gif</a></div><div id='u_1_0'>"
                + "<a href='/l.php?u=https%3A%2F%2Fm.x%2Fz.gif'>gif</a><a href='/story.php?story_fbid=1'>post</a></div>"));
        assertEquals(1, gifs.size());
        assertEquals(Arrays.asList(VideoType.GIF, "https://m.x/k.gif", "https://m.x/k.gif", "https://t.x/g.jpg"),
                Arrays.asList(gifs.get(0).type, gifs.get(0).id, gifs.get(0).src, gifs.get(0).thumbnail));
        // No such blocks gives null, not an empty list.
        assertNull(Parser.extractGifsWithoutPost(doc("<p>none</p>")));
    }

    @Test
    public void timelineAndGroupFeedNextPages() {
        List<Video> videos = new ArrayList<>();
        String url = FB + "/ann?v=timeline";
        // After the year container, the later of the two year links is chosen as the next page:
        // 2013 rather than 2012.
        String next = Parser.parseUserFeed(url, doc("<div id='u_0_0'><p>t</p><a href='" + MP4_LINK + "' target='_blank'>v</a></div>"
                + "<div><div class='c' id='year_2014'></div><div><a href='/ann?v=timeline&timestart=1&timeend=2'>2012</a>"
                + "<a href='/ann?v=timeline&timestart=3&timeend=4'>2013</a></div></div>"), videos);
        assertEquals(FB + "/ann?v=timeline&timestart=3&timeend=4", next);
        assertEquals("123", videos.get(0).id);
        // A timeline page without year navigation gives null.
        assertNull(Parser.parseUserFeed(url, doc("<div id='x'></div>"), videos));
        // In a group feed the link carrying bacr is the next page; the view=info link is ignored,
        // and a page with only that link gives null.
        assertEquals(FB + "/groups/5?bacr=9&r=1", Parser.parseGroupFeed(doc("<a href='/groups/5?view=info'>i</a><a href='/groups/5?bacr=9&r=1'>more</a>"), videos));
        assertNull(Parser.parseGroupFeed(doc("<a href='/groups/5?view=info'>i</a>"), videos));
    }

    @Test
    public void loginFormAndSessionUser() {
        // A login form whose hidden jazoest input appears both in the form and inside noscript.
        FormBody body = (FormBody) Parser.getLoginRequest(doc("<form><input type='hidden' name='lsd' value='L1'>"
                + "<input type='hidden' name='jazoest' value='J'><noscript><input type='hidden' name='jazoest' value='N'></noscript>"
                + "<input type='email' name='email'><input type='password' name='pass'><input type='submit' name='login' value='Log In'></form>"),
                "ann@x.com", "secret");
        List<String> pairs = new ArrayList<>();
        for (int i = 0; i < body.size(); i++) pairs.add(body.name(i) + "=" + body.value(i));
        // The hidden lsd is kept, both jazoest inputs are left out, email and pass carry the given
        // credentials, and the submit button's name and value are added, all in document order.
        assertEquals(Arrays.asList("lsd=L1", "email=ann@x.com", "pass=secret", "login=Log In"), pairs);
        // An empty form throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Parser.getLoginRequest(doc("<form></form>"), "a", "b"));

        // The name is the alt text up to the first comma, and the id is the value of the hidden
        // target input.
        User u = Parser.getUserInfoFromFirefoxProfile(doc("<a href='/ann'><img src='https://scontent.x/p.jpg' alt='Ann Lee, profile picture'></a>"
                + "<input type='hidden' name='target' value='100'>"));
        assertEquals(Arrays.asList("Ann Lee", "100", "https://scontent.x/p.jpg"), Arrays.asList(u.name, u.id, u.imageUrl));
        // Without that image, the name comes from the parenthesised text of the logout link and
        // the id from the composer link's target parameter. There is no image URL.
        u = Parser.getUserInfoFromFirefoxProfile(doc("<a href='/logout.php?h=1'>Log Out (Ann Lee)</a><a href='/composer?target=100'>x</a>"));
        assertEquals(Arrays.asList("Ann Lee", "100", null), Arrays.asList(u.name, u.id, u.imageUrl));

        // On a script page, the id and name are read as JSON string values.
        u = Parser.getUserInfoFromChromePage("{\"USER_ID\":\"100\",\"NAME\":\"Ann Lee\"}");
        assertEquals(Arrays.asList("Ann Lee", "100"), Arrays.asList(u.name, u.id));
        // A user id of 0 with an empty name gives null.
        assertNull(Parser.getUserInfoFromChromePage("{\"USER_ID\":\"0\",\"NAME\":\"\"}"));
    }

    @Test
    public void explorerPageUserIdFromTheActivityLink() {
        // Without JSON fields, the id is the path segment before allactivity, whether the href is
        // relative or absolute.
        assertEquals("100", Parser.getUserInfoFromChromePage("<a href='/100/allactivity?ref=bm'>Activity</a>").id);
        assertEquals("100", Parser.getUserInfoFromChromePage("<a href='" + FB + "/100/allactivity?ref=bm'>Activity</a>").id);
    }

    @Test
    public void imageSizeIsTheSmallerSide() {
        // The size token, s320x240 or p480x960, yields the smaller of its two numbers: 240 and
        // 480.
        assertEquals(240, Parser.extractImgSize("https://x/v/t1/s320x240/a.jpg"));
        assertEquals(480, Parser.extractImgSize("https://x/a_p480x960.jpg?x=1"));
        // A URL with no size token, or a null URL, gives 0.
        assertEquals(0, Parser.extractImgSize("https://x/a.jpg"));
        assertEquals(0, Parser.extractImgSize(null));
    }
}
