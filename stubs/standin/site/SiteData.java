// Stand-in site data: people, pages, groups, accounts, posts and activity logs read from the line-based site.txt.
package standin.site;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SiteData {

    static final class Ent {
        String kind, id, user, name, color, email, pass;
        final Set<String> links = new LinkedHashSet<>();   // friends of a person, members of a group
    }

    static final class Post {
        String id, author, wall, text, kind, mid, title;
        LocalDateTime date;
        int len;
        boolean hd;
    }

    static final class Log {
        String cat, kind, ref;
        LocalDate date;
    }

    final Map<String, Ent> ents = new LinkedHashMap<>();      // by id and by username
    final List<Post> posts = new ArrayList<>();               // newest first
    final Map<String, List<Log>> logs = new HashMap<>();      // by account id, newest first

    static SiteData load(Path file) throws IOException {
        SiteData d = new SiteData();
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] p = line.split("\\|");
            switch (p[0]) {
                case "person", "page" -> d.add(p[0], p[1], p[2], p[3], p[4]);
                case "group" -> d.add("group", p[1], p[1], p[2], p[3]).links.addAll(List.of(p[4].split(",")));
                case "account" -> {
                    Ent e = d.ents.get(p[1]);
                    e.email = p[2];
                    e.pass = p[3];
                }
                case "friends" -> {
                    for (String id : p[2].split(",")) {
                        d.ents.get(p[1]).links.add(id);
                        d.ents.get(id).links.add(p[1]);
                    }
                }
                case "post" -> {
                    Post o = new Post();
                    o.id = p[1];
                    o.author = p[2];
                    o.wall = p[3];
                    o.date = LocalDateTime.parse(p[4], f);
                    o.text = p[5];
                    String[] m = p[6].split(":", 4);
                    o.kind = m[0];
                    o.mid = m.length > 1 ? m[1] : null;
                    if (o.kind.equals("fb")) {
                        o.len = Integer.parseInt(m[2]);
                        o.hd = m[3].equals("hd");
                    } else if (m.length > 2) {
                        o.title = m[2];
                    }
                    d.posts.add(o);
                }
                case "log" -> {
                    Log l = new Log();
                    l.cat = p[2];
                    l.date = LocalDate.parse(p[3]);
                    l.kind = p[4].substring(0, p[4].indexOf(':'));
                    l.ref = p[4].substring(p[4].indexOf(':') + 1);
                    d.logs.computeIfAbsent(p[1], k -> new ArrayList<>()).add(l);
                }
                default -> throw new IOException("Unknown record: " + line);
            }
        }
        d.posts.sort(Comparator.comparing((Post o) -> o.date).reversed());
        d.logs.values().forEach(l -> l.sort(Comparator.comparing((Log o) -> o.date).reversed()));
        return d;
    }

    private Ent add(String kind, String id, String user, String name, String color) {
        Ent e = new Ent();
        e.kind = kind;
        e.id = id;
        e.user = user;
        e.name = name;
        e.color = color;
        ents.put(id, e);
        ents.put(user, e);
        return e;
    }

    Ent account(String email, String pass) {
        for (Ent e : ents.values())
            if (e.email != null && e.email.equalsIgnoreCase(email) && e.pass.equals(pass)) return e;
        return null;
    }

    Post post(String id) {
        for (Post p : posts) if (p.id.equals(id) || ("fb".equals(p.kind) && p.mid.equals(id))) return p;
        return null;
    }

    List<Log> logs(String account, String cat) {
        List<Log> r = new ArrayList<>();
        for (Log l : logs.getOrDefault(account, List.of())) if (cat == null || l.cat.equals(cat)) r.add(l);
        return r;
    }

    List<Ent> groupsOf(Ent me) {
        List<Ent> r = new ArrayList<>();
        for (Ent e : new LinkedHashSet<>(ents.values())) if (e.kind.equals("group") && e.links.contains(me.id)) r.add(e);
        return r;
    }

    /** Posts by the account, its friends and liked pages, and posts in its groups. */
    List<Post> feed(Ent me) {
        Set<String> s = new HashSet<>(me.links);
        s.add(me.id);
        for (Ent g : groupsOf(me)) s.add(g.id);
        for (Log l : logs(me.id, "likes")) if (l.kind.equals("page")) s.add(l.ref);
        List<Post> r = new ArrayList<>();
        for (Post p : posts) if (s.contains(p.author) || s.contains(p.wall)) r.add(p);
        return r;
    }

    List<Post> wall(String id) {
        List<Post> r = new ArrayList<>();
        for (Post p : posts) if (p.wall.equals(id)) r.add(p);
        return r;
    }
}
