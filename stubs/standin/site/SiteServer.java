// Stand-in server for the social network's mobile site: login and session cookies, pages in the markup the app's
// Parser reads, the video embed page and the media files (with Range), all generated per request from site.txt.
package standin.site;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs a local HttpServer on the loopback address that plays a mobile social site, with login,
 * cookie sessions, HTML pages and generated media, all built per request from the SiteData loaded
 * at start. Every request passes through route. Media paths are answered without a session. Other
 * paths need an xs cookie found in the in-memory session map whose account id equals c_user, or
 * they get the login form. Pages set their base and links to the public host in FB, while picture,
 * video and image URLs point at this server's own base, so media requests come back here. Sessions
 * live only in the map, so a restart logs every client out.
 */
public class SiteServer {
    static final String FB = "https://mbasic.facebook.com";
    static final int FEED_PAGE = 3, GROUP_PAGE = 3, LOG_PAGE = 3, FRIENDS_PAGE = 4, SEARCH_PAGE = 8;
    private static final DateTimeFormatter POST_DATE = DateTimeFormatter.ofPattern("MMMM d, yyyy 'at' h:mm a", Locale.US);
    private static final DateTimeFormatter LOG_DATE = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US);
    private static final Pattern VIDEO = Pattern.compile("/media/v/(\\d+)_(sd|hd)\\.mp4");
    private static final Pattern PICTURE = Pattern.compile("/scontent/p/([\\w.]+)_s(\\d+)x(\\d+)\\.png");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final SiteData data;
    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();   // xs cookie -> account id
    private final SecureRandom random = new SecureRandom();

    public SiteServer(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        data = SiteData.load(Paths.get(System.getProperty("site.data", "stubs/standin/site/site.txt")));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "site-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static SiteServer start(int port) throws IOException {
        return new SiteServer(port);
    }

    public String getBaseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new SiteServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089).getBaseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.startsWith("/media/") || path.startsWith("/scontent/") || path.startsWith("/external/")) {
            media(ex, path, q);
            return;
        }
        if (path.equals("/video/embed")) {
            html(ex, 200, embed(q.get("video_id")));
            return;
        }
        if (path.startsWith("/video_redirect") || path.equals("/l.php")) {
            String to = q.get(path.equals("/l.php") ? "u" : "src");
            if (to == null) send(ex, 404, "text/plain", new byte[0]);
            else redirect(ex, to);
            return;
        }
        if (path.equals("/login.php") || path.startsWith("/login/")) {
            login(ex);
            return;
        }
        Map<String, String> cookies = cookies(ex);
        String id = sessions.get(cookies.getOrDefault("xs", ""));
        SiteData.Ent me = id != null && id.equals(cookies.get("c_user")) ? data.ents.get(id) : null;
        if (path.equals("/logout.php")) {
            sessions.remove(cookies.getOrDefault("xs", ""));
            for (String c : new String[]{"c_user", "xs"})
                ex.getResponseHeaders().add("Set-Cookie", c + "=deleted; Expires=Thu, 01 Jan 1970 00:00:01 GMT; Max-Age=0; Path=/");
            redirect(ex, "/login.php");
            return;
        }
        if (me == null) {
            html(ex, 200, loginPage(null));
            return;
        }
        String[] seg = path.substring(1).split("/");
        String body = null;
        if (path.equals("/") || path.equals("/home.php") || path.equals("/stories.php")) body = feed(me, q);
        else if (path.equals("/friends/center/friends/")) body = friends(me, q);
        else if (path.equals("/search/")) body = search(me, q);
        else if (path.equals("/story.php")) body = postPage(me, data.post(q.getOrDefault("story_fbid", "")));
        else if (path.equals("/video.php")) body = postPage(me, data.post(q.getOrDefault("v", "")));
        else if (path.equals("/profile.php")) body = wall(me, data.ents.get(q.getOrDefault("id", "")), q);
        else if (seg[0].equals("groups")) {
            if (seg.length == 1) body = groups(me);
            else if (seg.length >= 4 && seg[2].equals("permalink")) body = postPage(me, data.post(seg[3]));
            else body = groupFeed(me, data.ents.get(seg[1]), q);
        } else if (seg.length == 2 && seg[1].equals("allactivity")) body = activity(me, q);
        else if (seg.length == 1) body = wall(me, seg[0].equals("me") ? me : data.ents.get(seg[0]), q);
        if (body == null) html(ex, 404, page(me, "Page not found", "<div id=\"root\"><span>This page isn't available.</span></div>"));
        else html(ex, 200, body);
    }

    private void login(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            html(ex, 200, loginPage(null));
            return;
        }
        Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        // Accounts are checked only against the entries in the data file, and no other login step
        // is involved.
        SiteData.Ent acc = data.account(form.get("email"), form.get("pass"));
        if (acc == null) {
            html(ex, 200, loginPage("The email address or password that you've entered is incorrect."));
            return;
        }
        // The session token is random and held only in memory. Both cookies last a year, but they
        // become useless as soon as the server stops.
        byte[] token = new byte[16];
        random.nextBytes(token);
        String xs = HexFormat.of().formatHex(token);
        sessions.put(xs, acc.id);
        ex.getResponseHeaders().add("Set-Cookie", "c_user=" + acc.id + "; Max-Age=31536000; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "xs=" + xs + "; Max-Age=31536000; Path=/; HttpOnly");
        redirect(ex, "/home.php");
    }

    // ---- pages

    private String page(SiteData.Ent me, String title, String body) {
        StringBuilder s = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><base href=\"")
                .append(FB).append("/\"><title>").append(esc(title)).append("</title></head><body>");
        if (me != null) s.append("<div id=\"header\"><a href=\"").append(url(me)).append("\">")
                .append(img(pic(me, 160), 40, 40, me.name + ", profile picture")).append("</a> <a href=\"").append(FB)
                .append("/home.php\">Home</a><input type=\"hidden\" name=\"target\" value=\"").append(me.id).append("\"></div>");
        s.append(body);
        if (me != null) s.append("<div id=\"footer\"><a href=\"").append(FB).append("/logout.php?h=Af").append(me.id)
                .append("\">Log Out (").append(esc(me.name)).append(")</a></div><script>var env={\"USER_ID\":\"")
                .append(me.id).append("\",\"NAME\":\"").append(esc(me.name)).append("\"};</script>");
        return s.append("</body></html>").toString();
    }

    private String loginPage(String error) {
        return page(null, "Log in", "<div id=\"root\">" + (error == null ? "" : "<div id=\"login_error\"><span>" + esc(error) + "</span></div>")
                + "<form method=\"post\" action=\"" + FB + "/login/device-based/regular/login/?refsrc=deprecated&amp;lwv=100\" id=\"login_form\">"
                + "<input type=\"hidden\" name=\"lsd\" value=\"AV" + Long.toHexString(random.nextLong()) + "\">"
                + "<input type=\"hidden\" name=\"jazoest\" value=\"2917\"><input type=\"hidden\" name=\"m_ts\" value=\""
                + System.currentTimeMillis() / 1000 + "\"><input type=\"hidden\" name=\"li\" value=\"x\">"
                + "<noscript><input type=\"hidden\" name=\"_fb_noscript\" value=\"true\"></noscript>"
                + "<div><input type=\"text\" name=\"email\" autocomplete=\"on\" placeholder=\"Email\"></div>"
                + "<div><input type=\"password\" name=\"pass\" placeholder=\"Password\"></div>"
                + "<div><input type=\"submit\" name=\"login\" value=\"Log In\"></div></form></div>");
    }

    private String feed(SiteData.Ent me, Map<String, String> q) {
        List<SiteData.Post> ps = data.feed(me);
        int off = Integer.parseInt(q.getOrDefault("aftercursorr", "0"));
        StringBuilder s = new StringBuilder("<div id=\"root\"><div id=\"m_newsfeed_stream\"><section>");
        for (int i = off; i < Math.min(ps.size(), off + FEED_PAGE); i++) s.append(post(ps.get(i), i));
        s.append("</section></div>");
        if (off + FEED_PAGE < ps.size())
            s.append("<div id=\"m_more_item\"><a href=\"/stories.php?aftercursorr=").append(off + FEED_PAGE).append("&amp;refid=8\">See More Stories</a></div>");
        return page(me, "News Feed", s.append("</div>").toString());
    }

    private String wall(SiteData.Ent me, SiteData.Ent e, Map<String, String> q) {
        if (e == null || e.kind.equals("group")) return null;
        List<SiteData.Post> ps = data.wall(e.id);
        TreeSet<Integer> years = new TreeSet<>(Comparator.reverseOrder());
        for (SiteData.Post p : ps) years.add(p.date.getYear());
        String ts = q.get("timestart");
        int year = ts != null ? LocalDateTime.ofEpochSecond(Long.parseLong(ts), 0, ZoneOffset.UTC).getYear() : years.isEmpty() ? 0 : years.first();
        StringBuilder s = new StringBuilder("<div id=\"root\"><div id=\"profile\"><h1>").append(esc(e.name))
                .append("</h1></div><div id=\"timelineBody\"><div class=\"timeline\" id=\"").append(ts != null ? "year_" + year : "recent").append("\">");
        int n = 0;
        for (SiteData.Post p : ps) if (p.date.getYear() == year) s.append(post(p, n++));
        s.append("</div><div class=\"years\">");
        for (int y : years)
            if (y < year) s.append("<a href=\"").append(url(e)).append("?timestart=").append(epoch(y)).append("&amp;timeend=")
                    .append(epoch(y + 1)).append("&amp;tm=AQ\">").append(y).append("</a> ");
        return page(me, e.name, s.append("</div></div></div>").toString());
    }

    private String groupFeed(SiteData.Ent me, SiteData.Ent g, Map<String, String> q) {
        if (g == null || !g.kind.equals("group")) return null;
        List<SiteData.Post> ps = data.wall(g.id);
        int off = Integer.parseInt(q.getOrDefault("bacr", "0"));
        StringBuilder s = new StringBuilder("<div id=\"root\"><h1>").append(esc(g.name)).append("</h1><div id=\"m_group_stories_container\">");
        for (int i = off; i < Math.min(ps.size(), off + GROUP_PAGE); i++) s.append(post(ps.get(i), i));
        s.append("</div>");
        if (off + GROUP_PAGE < ps.size()) s.append("<div id=\"m_more_item\"><a href=\"").append(url(g)).append("?bacr=")
                .append(off + GROUP_PAGE).append("&amp;multi_permalinks&amp;refid=18\">See More Posts</a></div>");
        return page(me, g.name, s.append("</div>").toString());
    }

    private String postPage(SiteData.Ent me, SiteData.Post p) {
        return p == null ? null : page(me, p.text, "<div id=\"root\"><div id=\"m_story_permalink_view\">" + post(p, 0)
                + "<div id=\"ufi\"><span>Like · Comment · Share</span></div></div></div>");
    }

    private String activity(SiteData.Ent me, Map<String, String> q) {
        String cat = q.get("category_key");
        List<SiteData.Log> all = data.logs(me.id, cat);
        YearMonth newest = all.isEmpty() ? YearMonth.now() : YearMonth.from(all.get(0).date);
        YearMonth oldest = all.isEmpty() ? newest : YearMonth.from(all.get(all.size() - 1).date);
        String sid = q.get("sectionID");
        YearMonth sec = newest;
        if (sid != null) {
            String[] f = sid.split("_");
            sec = YearMonth.of(Integer.parseInt(f[1]), f[0].equals("year") ? 12 : Integer.parseInt(f[2]));
        } else sid = "month_" + sec.getYear() + "_" + sec.getMonthValue();
        List<SiteData.Log> in = new ArrayList<>();
        for (SiteData.Log l : all) if (YearMonth.from(l.date).equals(sec)) in.add(l);
        int off = Integer.parseInt(q.getOrDefault("offset", "0"));
        String act = FB + "/" + me.id + "/allactivity?" + (cat == null ? "" : "category_key=" + cat + "&amp;");
        StringBuilder s = new StringBuilder("<div id=\"root\"><h3>Activity Log</h3><div id=\"").append(esc(sid)).append("\">");
        for (int i = off; i < Math.min(in.size(), off + LOG_PAGE); i++) s.append(entry(me, in.get(i), i));
        s.append("</div>");
        if (off + LOG_PAGE < in.size()) s.append("<div id=\"more_section\"><a href=\"").append(act).append("offset=").append(off + LOG_PAGE)
                .append("&amp;more=").append(esc(sid)).append("_more_").append(off + LOG_PAGE).append("&amp;sectionID=").append(esc(sid)).append("\">See More</a></div>");
        s.append("<div id=\"tl_nav\">");
        for (YearMonth m = newest; !m.isBefore(oldest); m = m.minusMonths(1))
            s.append("<a href=\"").append(act).append("sectionID=month_").append(m.getYear()).append('_').append(m.getMonthValue()).append("\">")
                    .append(m.getMonth().getDisplayName(TextStyle.FULL, Locale.US)).append(' ').append(m.getYear()).append("</a> ");
        for (int y = newest.getYear() - 1; y >= oldest.getYear(); y--)
            s.append("<a href=\"").append(act).append("sectionID=year_").append(y).append("\">").append(y).append("</a> ");
        return page(me, "Activity Log", s.append("</div></div>").toString());
    }

    private String entry(SiteData.Ent me, SiteData.Log l, int n) {
        String verb = switch (l.cat) {
            case "likes" -> " liked ";
            case "tagsbyotherscluster" -> " was tagged in ";
            case "ownvideos" -> " uploaded ";
            case "savedforlater" -> " saved ";
            default -> " watched ";
        };
        StringBuilder s = new StringBuilder("<div class=\"entry\" id=\"u_1_").append(n).append("\">");
        if (l.kind.equals("post")) {
            SiteData.Post p = data.post(l.ref);
            SiteData.Ent a = data.ents.get(p.author);
            s.append("<div><span>").append(esc(me.name + verb + (a == me ? "a post" : a.name + "'s post") + "."))
                    .append("</span></div><div><a href=\"").append(esc(storyUrl(p))).append("\">").append(esc(p.text)).append("</a></div>");
        } else if (l.kind.equals("gif")) {
            s.append("<div><span>").append(esc(me.name + verb + "a GIF.")).append("</span></div><div><a href=\"")
                    .append(esc(outLink(gif(l.ref), l.ref))).append("\">").append(img(safe(gif(l.ref), 300, 300), 150, 150, "")).append("</a></div>");
        } else {
            SiteData.Ent pg = data.ents.get(l.ref);
            s.append("<div>").append(img(pic(pg, 100), 50, 50, pg.name)).append("</div><h3><a href=\"/").append(pg.user).append("\">")
                    .append(esc(pg.name)).append("</a></h3><div><span>").append(esc(me.name + verb + pg.name + ".")).append("</span></div><div><a href=\"")
                    .append(FB).append("/a/pages/unfan_fbpage/?id=").append(pg.id).append("&amp;gfid=AQ\">Unlike</a></div>");
        }
        return s.append("<div><abbr>").append(l.date.format(LOG_DATE)).append("</abbr></div></div>").toString();
    }

    private String friends(SiteData.Ent me, Map<String, String> q) {
        List<String> ids = new ArrayList<>(me.links);
        int ppk = Integer.parseInt(q.getOrDefault("ppk", "0"));
        StringBuilder s = new StringBuilder("<div id=\"root\"><h3>Friends (").append(ids.size()).append(")</h3>");
        for (int i = ppk * FRIENDS_PAGE; i < Math.min(ids.size(), (ppk + 1) * FRIENDS_PAGE); i++) {
            SiteData.Ent f = data.ents.get(ids.get(i));
            s.append("<div class=\"friend\"><table><tbody><tr><td>").append(img(pic(f, 60), 40, 40, f.name))
                    .append("</td><td><a href=\"/friends/hovercard/mbasic/?uid=").append(f.id).append("&amp;redirectURI=%2Ffriends%2Fcenter%2Ffriends%2F\">")
                    .append(esc(f.name)).append("</a></td></tr></tbody></table></div>");
        }
        if ((ppk + 1) * FRIENDS_PAGE < ids.size())
            s.append("<div id=\"m_more_friends\"><a href=\"/friends/center/friends/?ppk=").append(ppk + 1).append("\">See More Friends</a></div>");
        return page(me, "Friends", s.append("</div>").toString());
    }

    private String groups(SiteData.Ent me) {
        StringBuilder s = new StringBuilder("<div id=\"root\"><table><tbody><tr><td><div><h3>Your Groups</h3></div><div><ul>");
        for (SiteData.Ent g : data.groupsOf(me))
            s.append("<li><a href=\"/groups/").append(g.id).append("?refid=27\">").append(esc(g.name)).append("</a></li>");
        return page(me, "Groups", s.append("</ul></div></td></tr></tbody></table></div>").toString());
    }

    private String search(SiteData.Ent me, Map<String, String> q) {
        String query = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        List<SiteData.Ent> found = new ArrayList<>();
        for (SiteData.Ent e : new LinkedHashSet<>(data.ents.values()))
            if (!query.isEmpty() && e != me && e.name.toLowerCase(Locale.ROOT).contains(query)) found.add(e);
        int off = Integer.parseInt(q.getOrDefault("s", "0"));
        StringBuilder s = new StringBuilder("<div id=\"root\"><div id=\"BrowseResultsContainer\">");
        for (int i = off; i < Math.min(found.size(), off + SEARCH_PAGE); i++) {
            SiteData.Ent e = found.get(i);
            String href = e.kind.equals("group") ? "/groups/" + e.id : "/" + e.user;
            s.append("<div class=\"result\"><table><tbody><tr><td>").append(img(pic(e, 60), 60, 60, e.name)).append("</td><td><a href=\"")
                    .append(href).append("?refid=46\">").append(esc(e.name)).append("</a></td></tr></tbody></table></div>");
        }
        return page(me, "Search", s.append("</div></div>").toString());
    }

    private String embed(String vid) {
        SiteData.Post p = vid == null ? null : data.post(vid);
        if (p == null || !p.kind.equals("fb") || !p.mid.equals(vid))
            return page(null, "Video", "<div><span>This video is unavailable.</span></div>");
        String json = "{\"video_id\":\"" + vid + "\",\"sd_src\":\"" + video(vid, false) + "\"" + (p.hd ? ",\"hd_src\":\"" + video(vid, true) + "\"" : "") + "}";
        return page(null, p.text, "<div id=\"player\">" + img(base + "/media/t/" + vid + "_hq.jpg", 640, 360, "")
                + "</div><script>new VideoPlayer(" + json + ");</script>");
    }

    /** One story: author (and wall) heading, text in a p, media link with target, date in abbr and a full story link. */
    private String post(SiteData.Post p, int n) {
        SiteData.Ent a = data.ents.get(p.author), w = data.ents.get(p.wall);
        StringBuilder s = new StringBuilder("<div class=\"story\" id=\"u_0_").append(n).append("\"><div><header><h3><span><strong><a href=\"")
                .append(url(a)).append("\">").append(esc(a.name)).append("</a></strong>");
        if (w != a) s.append(" &#9654; <a href=\"").append(url(w)).append("?refid=18\">").append(esc(w.name)).append("</a>");
        s.append("</span></h3></header><div><p>").append(esc(p.text)).append("</p></div>");
        String link = null, inner = null;
        switch (p.kind) {
            case "fb" -> {
                link = FB + "/video_redirect/?src=" + enc(video(p.mid, false)) + "&source=media_collage&id=" + p.mid;
                inner = img(base + "/media/t/" + p.mid + ".jpg", 320, 180, "") + "<span style=\"font-size:small\">("
                        + p.len / 60 + ":" + String.format(Locale.US, "%02d", p.len % 60) + ")</span>";
            }
            case "yt", "ytb" -> {
                link = outLink(p.kind.equals("yt") ? "https://www.youtube.com/watch?v=" + p.mid + "&feature=share" : "https://youtu.be/" + p.mid, p.id);
                inner = img(safe("https://i.ytimg.com/vi/" + p.mid + "/hqdefault.jpg", 320, 180), 320, 180, "") + "<h3>" + esc(p.title) + "</h3>";
            }
            case "gif" -> {
                link = outLink(gif(p.mid), p.id);
                inner = img(safe(gif(p.mid), 300, 300), 300, 300, "");
            }
            default -> {
            }
        }
        if (link != null) s.append("<div><a href=\"").append(esc(link)).append("\" class=\"media\" target=\"_blank\">").append(inner).append("</a></div>");
        return s.append("</div><footer><abbr>").append(p.date.format(POST_DATE)).append("</abbr> <a href=\"").append(esc(storyUrl(p)))
                .append("\">Full Story</a></footer></div>").toString();
    }

    private static String url(SiteData.Ent e) {
        return e.kind.equals("group") ? FB + "/groups/" + e.id : FB + "/" + e.user;
    }

    private String storyUrl(SiteData.Post p) {
        return data.ents.get(p.wall).kind.equals("group") ? FB + "/groups/" + p.wall + "/permalink/" + p.id + "/"
                : FB + "/story.php?story_fbid=" + p.id + "&id=" + p.wall;
    }

    private static String outLink(String target, String h) {
        return "https://lm.facebook.com/l.php?u=" + enc(target) + "&h=AT0" + h;
    }

    private String pic(SiteData.Ent e, int size) {
        return base + "/scontent/p/" + e.id + "_s" + size + "x" + size + ".png";
    }

    private String video(String id, boolean hd) {
        return base + "/media/v/" + id + (hd ? "_hd" : "_sd") + ".mp4";
    }

    private String gif(String id) {
        return base + "/media/g/" + id + ".gif";
    }

    private String safe(String target, int w, int h) {
        return base + "/external/safe_image.php?d=AQ&w=" + w + "&h=" + h + "&url=" + enc(target);
    }

    private static String img(String src, int w, int h, String alt) {
        return "<img src=\"" + esc(src) + "\" width=\"" + w + "\" height=\"" + h + "\" alt=\"" + esc(alt) + "\">";
    }

    private static long epoch(int year) {
        return LocalDate.of(year, 1, 1).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
    }

    // ---- files

    private void media(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        Matcher m;
        // Video files here are not real recordings. The body is 48 KiB, or 96 KiB for hd, of
        // random bytes seeded by the path hash, overlaid with a short fixed header. The same URL
        // always yields the same bytes, but no player can decode them as a real video file would
        // be. An hd request for a post without hd, or an id that is not an fb video post, falls
        // through to the 404 at the end.
        if ((m = VIDEO.matcher(path)).matches()) {
            SiteData.Post p = data.post(m.group(1));
            boolean hd = m.group(2).equals("hd");
            if (p != null && p.kind.equals("fb") && p.mid.equals(m.group(1)) && (p.hd || !hd)) {
                byte[] b = new byte[(hd ? 96 : 48) * 1024];
                new Random(path.hashCode()).nextBytes(b);
                byte[] head = "\0\0\0\030ftypmp42\0\0\0\0mp42isom".getBytes(ISO_8859_1);
                System.arraycopy(head, 0, b, 0, head.length);
                bytes(ex, "video/mp4", b);
                return;
            }
        } else if ((m = PICTURE.matcher(path)).matches() && data.ents.containsKey(m.group(1))) {
            int w = Integer.parseInt(m.group(2)), h = Integer.parseInt(m.group(3));
            bytes(ex, "image/png", image("png", w, h, Color.decode(data.ents.get(m.group(1)).color)));
            return;
        } else if (path.matches("/media/g/\\d+\\.gif")) {
            bytes(ex, "image/gif", image("gif", 240, 240, color(path)));
            return;
        } else if (path.matches("/media/t/\\d+(_hq)?\\.jpg")) {
            boolean hq = path.contains("_hq");
            bytes(ex, "image/jpeg", image("jpg", hq ? 640 : 320, hq ? 360 : 180, color(path.replace("_hq", ""))));
            return;
        } else if (path.equals("/external/safe_image.php") && q.containsKey("url")) {
            String u = q.get("url"), f = u.endsWith(".gif") ? "gif" : "jpg";
            int w = Integer.parseInt(q.getOrDefault("w", "320")), h = Integer.parseInt(q.getOrDefault("h", "180"));
            bytes(ex, "image/" + (f.equals("gif") ? "gif" : "jpeg"), image(f, w, h, color(u)));
            return;
        }
        send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
    }

    private static Color color(String seed) {
        return new Color(Color.HSBtoRGB((seed.hashCode() & 0xffff) / 65535f, 0.55f, 0.8f));
    }

    private static byte[] image(String format, int w, int h, Color c) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.brighter().brighter());
        int d = Math.min(w, h) / 2;
        g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** Sends a file, or the part a "Range: bytes=a-b" header asks for with 206 and Content-Range. */
    private static void bytes(HttpExchange ex, String type, byte[] b) throws IOException {
        // Only a single byte range is understood. A suffix range such as bytes=-100 on a
        // 49152-byte file gives 49052-49151, and an end past the file is clipped. A header that
        // does not match the pattern, for example several ranges, sets from past the end and so
        // gets 416.
        Headers h = ex.getResponseHeaders();
        h.set("Accept-Ranges", "bytes");
        int from = 0, to = b.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches() && !(m.group(1) + m.group(2)).isEmpty()) {
                if (m.group(1).isEmpty()) from = Math.max(0, b.length - Integer.parseInt(m.group(2)));
                else {
                    from = Integer.parseInt(m.group(1));
                    if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
                }
            } else from = b.length;
            if (from > to) {
                h.set("Content-Range", "bytes */" + b.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        }
        h.set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            h.set("Content-Length", String.valueOf(to - from + 1));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, to - from + 1);
        ex.getResponseBody().write(b, from, to - from + 1);
    }

    // ---- HTTP helpers

    private static void html(HttpExchange ex, int code, String html) throws IOException {
        send(ex, code, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> c = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String kv : header.split(";")) {
                int i = kv.indexOf('=');
                if (i > 0) c.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
            }
        return c;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
