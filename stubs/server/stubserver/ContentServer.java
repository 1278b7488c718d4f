/*
 * A stand-in replacement for the content server, for running and testing the client.
 * It answers the client's Actions (request header "Action") from the small data set in data.txt
 * beside this file and keeps every change in memory. Sign-in and billing are plain stand-ins:
 * charged content stays unpaid and every order is refused, unless a test calls setPaid(id).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

public class ContentServer {
    static final int PAGE = 60, SHOW = 3, NOT_FOUND = 3000, BAD_REQUEST = 3001, UNPAID = 2016, REFUSED = 2019;

    static class Book {
        String id, type, name, author, cat, charge, series, pkg, updated, desc;
        int fee, mark, click, fav, flower, reader;
        boolean finished;
        List<Chapter> ch = new ArrayList<Chapter>();
    }

    static class Chapter {
        Book b;
        String id, vol, name, fasc;
        boolean free;
        int n, pics;
        List<List<String>> pages = new ArrayList<List<String>>();
        List<Integer> offs = new ArrayList<Integer>();
    }

    static class Mark {
        String id, book, chapter;
        int pos;
    }

    static class Cmt {
        String id, book, user, time, text;
        int up, down;
        boolean top, cream;
    }

    private HttpServer http;
    private String base;
    private final Map<String, String[]> cats = new LinkedHashMap<String, String[]>();
    private final Map<String, Book> books = new LinkedHashMap<String, Book>();
    private final Map<String, Chapter> chapters = new HashMap<String, Chapter>();
    private final Map<String, List<String[]>> recs = new HashMap<String, List<String[]>>();
    private final List<Cmt> comments = new ArrayList<Cmt>();
    private final List<Mark> history = new ArrayList<Mark>(), marks = new ArrayList<Mark>();
    private final List<String> favs = new ArrayList<String>(), reserved = new ArrayList<String>(),
            subs = new ArrayList<String>(), pkgs = new ArrayList<String>();
    private final Set<String> paid = new HashSet<String>();
    private final List<String[]> sent = new ArrayList<String[]>();
    private String[] user;
    private int seq = 100;
    private StringBuilder b;
    private int rc;

    public static ContentServer start(int port) {
        try {
            ContentServer s = new ContentServer();
            s.load();
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.http.createContext("/", s::handle);
            s.http.start();
            s.base = "http://127.0.0.1:" + s.http.getAddress().getPort();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    /** Makes orders of this book (or package) succeed and its charged chapters readable. */
    public synchronized void setPaid(String contentId) {
        paid.add(contentId);
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("content server stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : "18080"));
    }

    // ---- data set ----

    private void load() throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(ContentServer.class.getResourceAsStream("data.txt"), "UTF-8"));
        for (String l; (l = r.readLine()) != null; ) {
            if (l.length() == 0 || l.startsWith("#")) {
                continue;
            }
            String[] f = l.split("\\|", -1);
            if (f[0].equals("K")) {
                cats.put(f[1], f);
            } else if (f[0].equals("B")) {
                Book k = new Book();
                k.id = f[1]; k.type = f[2]; k.name = f[3]; k.author = f[4]; k.cat = f[5]; k.charge = f[6];
                k.fee = num(f[7], 0); k.mark = num(f[8], 0); k.click = num(f[9], 0); k.fav = num(f[10], 0);
                k.flower = num(f[11], 0); k.reader = num(f[12], 0); k.finished = f[13].equals("1");
                k.series = f[14]; k.pkg = f[15]; k.updated = f[16]; k.desc = f[17];
                books.put(k.id, k);
            } else if (f[0].equals("H")) {
                chapter(books.get(f[1]), f);
            } else if (f[0].equals("M")) {
                Cmt m = new Cmt();
                m.id = f[1]; m.book = f[2]; m.user = f[3]; m.time = f[4]; m.up = num(f[5], 0); m.down = num(f[6], 0);
                m.top = f[7].equals("1"); m.cream = f[8].equals("1"); m.text = f[9];
                comments.add(m);
            } else {
                if (f[0].equals("X")) {
                    f[3] = time(-num(f[3], 0));
                }
                rec(f[0]).add(f);
            }
        }
        r.close();
        user = rec("U").get(0);
    }

    /** Adds a chapter; a text chapter is split into pages of about PAGE characters, whole paragraphs each. */
    private void chapter(Book k, String[] f) {
        Chapter c = new Chapter();
        c.b = k; c.n = k.ch.size(); c.id = k.id + (c.n < 9 ? "0" : "") + (c.n + 1); c.vol = f[2]; c.name = f[3]; c.free = f[4].equals("1");
        List<String> vols = new ArrayList<String>();
        for (Chapter x : k.ch) {
            if (!vols.contains(x.vol)) {
                vols.add(x.vol);
            }
        }
        c.fasc = "v" + k.id + (vols.contains(c.vol) ? vols.indexOf(c.vol) + 1 : vols.size() + 1);
        if (k.type.equals("2")) {
            c.pics = num(f[5], 1);
        } else {
            List<String> page = null;
            int len = 0, off = 0;
            for (String p : f[5].split("/")) {
                if (page == null || len + p.length() > PAGE) {
                    page = new ArrayList<String>();
                    c.pages.add(page);
                    c.offs.add(off);
                    len = 0;
                }
                page.add(p);
                len += p.length();
                off += p.length();
            }
        }
        k.ch.add(c);
        chapters.put(c.id, c);
    }

    private List<String[]> rec(String kind) {
        List<String[]> l = recs.get(kind);
        if (l == null) {
            recs.put(kind, l = new ArrayList<String[]>());
        }
        return l;
    }

    private String[] find(String kind, String id) {
        for (String[] f : rec(kind)) {
            if (f[1].equals(id)) {
                return f;
            }
        }
        return null;
    }

    // ---- transport ----

    private synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), raw = x.getRequestURI().getRawQuery();
        Map<String, String> q = new HashMap<String, String>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) {
                q.put(p.substring(0, i), p.substring(i + 1));
            }
        }
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = x.getRequestBody().read(buf)) > 0; ) {
            in.write(buf, 0, n);
        }
        b = new StringBuilder();
        rc = 0;
        byte[] out = null;
        String type = "text/xml; charset=UTF-8";
        int status = 200;
        try {
            String id = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
            if (path.startsWith("/cover/") && books.containsKey(id)) {
                out = png(48, 64, color(id), 0);
                type = "image/png";
            } else if (path.startsWith("/comic/") && chapters.containsKey(id)) {
                Chapter c = chapters.get(id);
                if (!open(c)) {
                    product(c);
                } else {
                    byte[] file = comicFile(c);
                    String range = x.getRequestHeaders().getFirst("Range");
                    out = file;
                    if (range != null && range.startsWith("bytes=")) {
                        String[] r = range.substring(6).split("-", -1);
                        int from = Math.min(num(r[0], 0), file.length), to = r[1].length() == 0 ? file.length - 1 : Math.min(num(r[1], 0), file.length - 1);
                        out = Arrays.copyOfRange(file, from, Math.max(from, to + 1));
                        x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
                        status = 206;
                    }
                    type = "application/octet-stream";
                }
            } else if (path.startsWith("/cover/") || path.startsWith("/comic/")) {
                rc = NOT_FOUND;
            } else {
                action(x.getRequestHeaders().getFirst("Action"), q, new String(in.toByteArray(), "UTF-8"));
            }
        } catch (NoSuchElementException e) {
            b = new StringBuilder();
            rc = NOT_FOUND;
        } catch (RuntimeException e) {
            b = new StringBuilder();
            rc = BAD_REQUEST;
        }
        if (out == null) {
            out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response>\n" + b + "</Response>\n").getBytes("UTF-8");
        }
        if ("gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("encoding-type"))) {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            GZIPOutputStream g = new GZIPOutputStream(z);
            g.write(out);
            g.close();
            out = z.toByteArray();
            x.getResponseHeaders().set("Encoding-Type", "gzip");
        }
        x.getResponseHeaders().set("result-code", String.valueOf(rc));
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("TimeStamp", time(0));
        x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    // ---- XML, one element a line ----

    private void o(String tag) {
        b.append('<').append(tag).append(">\n");
    }

    private void c(String tag) {
        b.append("</").append(tag).append(">\n");
    }

    /** A leaf element; left out when there is no value. */
    private void e(String tag, Object v) {
        if (v != null && v.toString().length() > 0) {
            b.append('<').append(tag).append('>').append(esc(v.toString())).append("</").append(tag).append(">\n");
        }
    }

    /** A name/value parameter of a block item. */
    private void p(String name, Object v) {
        if (v != null) {
            o("Parameter");
            e("name", name);
            e("value", v);
            c("Parameter");
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The raw text between the first <tag> and the following </tag> of a request body. */
    static String sec(String s, String tag) {
        int i = s == null ? -1 : s.indexOf("<" + tag + ">"), j = i < 0 ? -1 : s.indexOf("</" + tag + ">", i);
        return j < 0 ? null : s.substring(i + tag.length() + 2, j);
    }

    /** The text of a request element, unescaped as the client escapes it (its ® comes as "&reg"). */
    static String val(String s, String tag) {
        String v = sec(s, tag);
        return v == null ? null : v.replace("&lt;", "<").replace("&gt;", ">").replace("&copy;", "\u00a9")
                .replace("&reg;", "\u00ae").replace("&reg", "\u00ae").replace("&amp;", "&").trim();
    }

    static int num(String s, int def) {
        return s == null || s.length() == 0 ? def : Integer.parseInt(s.trim());
    }

    static <T> T need(T t) {
        if (t == null) {
            throw new NoSuchElementException();
        }
        return t;
    }

    /** The page of a list that start (from 1) and count ask for. */
    static <T> List<T> page(List<T> l, String start, String count, int def) {
        int from = Math.max(num(start, 1), 1) - 1, to = Math.min(l.size(), from + num(count, def));
        return from >= to ? new ArrayList<T>() : new ArrayList<T>(l.subList(from, to));
    }

    static String time(int days) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    static String yuan(int fen) {
        return String.format("%d.%02d", fen / 100, fen % 100);
    }

    // ---- the Actions ----

    private void action(String a, Map<String, String> q, String body) {
        String id = q.get("contentId"), start = q.get("start"), count = q.get("count");
        Book k = id == null ? null : books.get(id);
        if (a == null) {
            a = "";
        }
        switch (a) {
        case "authenticate4":
            o("UserInfo");
            e("userId", user[1]);
            c("UserInfo");
            welcome();
            o("GetCatalogList");
            channels();
            c("GetCatalogList");
            break;
        case "getCatalogList":
            o("GetCatalogListRsp");
            channels();
            c("GetCatalogListRsp");
            break;
        case "getCatalogInfo":
            o("BlockList");
            for (String[] l : need(blocksOf(q.get("catalogId")))) {
                block(l, null, null);
            }
            c("BlockList");
            break;
        case "getBlockContent": {
            String[] l = need(blockById(q.get("blockId")));
            e("totalRecordCount", items(l).size());
            o("BlockList");
            block(l, start == null ? "1" : start, count == null ? "10" : count);
            c("BlockList");
            break;
        }
        case "getBookRecommendInfo":
            recommend(need(k));
            break;
        case "getContentInfo":
            detail(need(k), num(count, 3));
            break;
        case "addFavorite":
            if (!favs.contains(need(k).id)) {
                favs.add(0, k.id);
                k.fav++;
            }
            break;
        case "submitVote":
            e("flowerValue", ++need(k).flower);
            break;
        case "bookUpdate":
            if (!reserved.contains(need(k).id)) {
                reserved.add(0, k.id);
            }
            e("message", "预订成功,《" + k.name + "》更新时将通知您");
            break;
        case "unbookUpdate":
            reserved.remove(need(k).id);
            shelf(reserved, start, count, 20);
            break;
        case "getBookUpdateList":
            shelf(reserved, start, count, 20);
            break;
        case "getFavorite":
            shelf(favs, start, count, 10);
            break;
        case "deleteFavorite":
            if (!favs.remove(need(k).id)) {
                throw new NoSuchElementException();
            }
            k.fav--;
            shelf(favs, start, count, 10);
            break;
        case "deleteAllFavorite":
            for (String f : favs) {
                books.get(f).fav--;
            }
            favs.clear();
            break;
        case "getNewBookmark":
            bookmarks(sec(body, "SystemBookmark"), sec(body, "UserBookmark"), null);
            break;
        case "addSystemBookmark":
        case "addUserBookmark": {
            Chapter ch = need(chapters.get(val(body, "chapterID")));
            Mark m = new Mark();
            m.book = ch.b.id;
            m.chapter = ch.id;
            m.pos = num(val(body, "position"), 0);
            if (a.equals("addUserBookmark")) {
                m.id = "u" + seq++;
                marks.add(0, m);
                bookmarks(null, "", m.book);
            } else {
                Mark old = mark(history, m.book);
                if (old == null) {
                    ch.b.reader++;
                }
                history.remove(old);
                m.id = "s" + seq++;
                history.add(0, m);
            }
            break;
        }
        case "deleteBookmark": {
            String bid = q.get("bookmarkId");
            boolean gone = false;
            for (List<Mark> l : Arrays.asList(history, marks)) {
                for (Iterator<Mark> i = l.iterator(); i.hasNext(); ) {
                    if (i.next().id.equals(bid)) {
                        i.remove();
                        gone = true;
                    }
                }
            }
            need(gone ? "" : null);
            break;
        }
        case "deleteAllSystemBookmark":
            history.clear();
            break;
        case "deleteAllUserBookmark":
            marks.clear();
            break;
        case "getNewSubscriptionList": {
            String s = sec(body, "Subscription");
            o("SubscriptionList");
            e("totalRecordCount", subs.size());
            for (String sid : page(subs, val(s, "start"), val(s, "count"), 20)) {
                Book x = books.get(sid);
                Mark m = mark(history, sid);
                o("ContentInfo");
                e("contentType", x.type);
                e("contentID", x.id);
                e("contentName", x.name);
                e("chapterID", m != null ? m.chapter : x.ch.get(0).id);
                c("ContentInfo");
            }
            c("SubscriptionList");
            if (sec(body, "CatalogSubscription") != null) {
                o("CatalogSubscriptionList");
                e("totalRecordCount", pkgs.size());
                for (String pid : pkgs) {
                    o("CatalogInfo");
                    e("catalogID", pid);
                    e("catalogName", cats.get(pid)[4]);
                    c("CatalogInfo");
                }
                c("CatalogSubscriptionList");
            }
            break;
        }
        case "unsubscribeCatalog":
            need(pkgs.remove(q.get("catalogId")) ? "" : null);
            break;
        case "getChapterList":
            chapterList(need(k), start, count);
            break;
        case "getChapterInfo2":
        case "getReloadChapterInfo":
        case "getChapterInfo": {
            Chapter ch = q.get("chapterId") != null ? need(chapters.get(q.get("chapterId"))) : need(k).ch.get(0);
            if (!open(ch)) {
                product(ch);
            } else {
                chapterInfo(ch, q.get("pageOrder"), q.get("offset"));
            }
            break;
        }
        case "subscribeContent":
        case "subscribeContent2":
        case "subscribeContent3": {
            String f = q.get("fascicleId"), cid = q.get("chapterId");
            need(k);
            Chapter ch = k.ch.get(0);
            int fee = k.fee;
            if (f != null) {
                fee = 0;
                ch = null;
                for (Chapter x : k.ch) {
                    if (x.fasc.equals(f)) {
                        ch = ch == null ? x : ch;
                        fee += x.free ? 0 : k.fee;
                    }
                }
            } else if (cid != null && !cid.equals("-1")) {
                ch = chapters.get(cid);
                fee = k.fee * num(count, 1);
            }
            if (order(k, fee, need(ch).b.charge) && !a.equals("subscribeContent")) {
                chapterInfo(ch, q.get("pageOrder"), null);
            }
            break;
        }
        case "subscribeCatalog": {
            String[] pk = need(cats.get(q.get("catalogId")));
            if (!pk[3].equals("pkg")) {
                throw new IllegalArgumentException();
            } else if (!paid.contains(pk[1])) {
                rc = REFUSED;
            } else if (!pkgs.contains(pk[1])) {
                pkgs.add(pk[1]);
                rec("X").add(0, new String[] {"X", "3", pk[4], time(0), pk[6], "0"});
            }
            break;
        }
        case "getFascicleList": {
            List<String> seen = new ArrayList<String>();
            for (Chapter x : need(k).ch) {
                if (!seen.contains(x.fasc)) {
                    seen.add(x.fasc);
                }
            }
            e("totalRecordCount", seen.size());
            o("FascicleInfoList");
            for (String f : seen) {
                int fee = 0;
                String name = null;
                for (Chapter x : k.ch) {
                    if (x.fasc.equals(f)) {
                        fee += x.free ? 0 : k.fee;
                        name = x.vol;
                    }
                }
                o("FascicleInfo");
                e("fascicleID", f);
                e("productID", "p" + f);
                e("feeDescription", name + (fee == 0 ? " 免费" : " 本册" + yuan(fee) + "元"));
                e("isOrdered", fee == 0 || paid.contains(k.id));
                c("FascicleInfo");
            }
            c("FascicleInfoList");
            break;
        }
        case "getComment":
            comments(need(k), start, count);
            break;
        case "submitComment": {
            Book x = need(books.get(val(body, "contentID")));
            Cmt m = new Cmt();
            m.id = "c" + seq++;
            m.book = x.id;
            m.user = user[1];
            m.time = time(0);
            m.text = val(body, "comment");
            need(m.text.length() > 0 ? m : null);
            comments.add(m);
            comments(x, "1", val(body, "count"));
            break;
        }
        case "submitCommentVote": {
            Cmt m = null;
            for (Cmt x : comments) {
                m = x.id.equals(q.get("commentId")) ? x : m;
            }
            if ("2".equals(q.get("vote"))) {
                need(m).down++;
            } else {
                need(m).up++;
            }
            e("flowerValue", m.up);
            e("eggValue", m.down);
            break;
        }
        case "feedback":
            sent.add(new String[] {a, val(body, "content")});
            break;
        case "recommendedService":
        case "recommendedContent":
            if (a.equals("recommendedContent")) {
                need(books.get(val(body, "contentID")));
            }
            sent.add(new String[] {a, phone(body), val(body, "message"), val(body, "contentID"), val(body, "chapterID")});
            break;
        case "getPresentBookInfo":
            e("description", "赠送《" + need(k).name + "》给好友,资费" + yuan(k.fee) + "元,由您支付.");
            break;
        case "presentBook": {
            Book x = need(books.get(val(body, "contentId")));
            String to = phone(body);
            if (order(x, x.fee, "15")) {
                rec("P").add(0, new String[] {"P", "out", x.id, to, time(0)});
                e("description", "您已成功将《" + x.name + "》赠送给" + to);
            } else {
                e("description", "赠送失败,请稍后再试");
            }
            break;
        }
        case "getCatalogContent":
        case "getSerialContentInfo": {
            String[] kc = cats.get(q.get("catalogId"));
            List<Book> l = a.equals("getCatalogContent") ? booksIn(need(kc)[1]) : series(need(k));
            e("totalRecordCount", l.size());
            e("description", kc == null ? null : kc[7]);
            for (Book x : page(l, start, count, 10)) {
                o("ContentInfo");
                e("contentID", x.id);
                e("contentName", x.name);
                e("isLastest", x.finished ? null : "true");
                e("recommend", x.charge.equals("0") ? "免费" : null);
                c("ContentInfo");
            }
            break;
        }
        case "getNewsInfo": {
            String[] n = need(find("N", q.get("newsId")));
            List<String[]> same = new ArrayList<String[]>();
            for (String[] x : rec("N")) {
                if (x[2].equals(n[2])) {
                    same.add(x);
                }
            }
            int i = same.indexOf(n);
            String[][] near = {i > 0 ? same.get(i - 1) : null, i + 1 < same.size() ? same.get(i + 1) : null};
            String[] tags = {"lastNewsInfo", "nextNewsInfo"};
            for (int j = 0; j < 2; j++) {
                if (near[j] != null) {
                    o(tags[j]);
                    e("newsID", near[j][1]);
                    e("newsName", near[j][3]);
                    c(tags[j]);
                }
            }
            o("newsInfo");
            e("newsName", n[3]);
            e("content", n[4]);
            c("newsInfo");
            break;
        }
        case "getRankType2":
            for (String[] r : rec("R")) {
                e("CatalogID", q.get("catalogId"));
                e("rankType", r[1]);
                e("rankName", r[2]);
            }
            o("RankTimeList");
            for (String[] t : rec("T")) {
                o("RankTime");
                e("rankTimeID", t[1]);
                e("rankTimeName", t[2]);
                c("RankTime");
            }
            c("RankTimeList");
            break;
        case "getCatalogRank":
        case "getSpecifiedRank": {
            String type = q.get("rankType") == null ? "1" : q.get("rankType");
            List<Book> l = ranked(q.get("catalogId"), type);
            if (a.equals("getSpecifiedRank")) {
                e("totalRecordCount", l.size());
                rank(page(l, start, count, 20), type);
            } else {
                for (String[] t : rec("T")) {
                    o("RankTime");
                    e("rankTimeID", t[1]);
                    rank(page(l, "1", count, 10), type);
                    c("RankTime");
                }
            }
            break;
        }
        case "getHotSearchInfo": {
            o("TopContent");
            for (Book x : page(ranked(null, "1"), "1", "10", 10)) {
                o("ContentInfo");
                e("contentID", x.id);
                e("contentName", x.name);
                c("ContentInfo");
            }
            c("TopContent");
            String[] tags = {"HotContentSearch", "HotAuthorSearch"};
            for (int j = 0; j < 2; j++) {
                o(tags[j]);
                for (String[] s : rec("S")) {
                    if (s[1].equals(String.valueOf(j + 1))) {
                        e("searchContent", s[2]);
                    }
                }
                c(tags[j]);
            }
            break;
        }
        case "searchContent":
            search(body);
            break;
        case "getAuthorInfo": {
            String[] au = need(find("A", q.get("authorId")));
            e("authorID", au[1]);
            e("authorName", au[2]);
            e("propertyName", "简介");
            e("propertyValue", au[3]);
            List<Book> l = new ArrayList<Book>();
            for (Book x : books.values()) {
                if (x.author.equals(au[1])) {
                    l.add(x);
                }
            }
            e("totalRecordCount", l.size());
            o("ContentInfoList");
            for (Book x : page(l, start, count, 10)) {
                o("ContentInfo");
                e("contentID", x.id);
                e("contentName", x.name);
                c("ContentInfo");
            }
            c("ContentInfoList");
            break;
        }
        case "getMessage":
            messages(start, count);
            break;
        case "readMessage":
            need(find("G", q.get("messageID")))[6] = "true";
            break;
        case "deleteMessage": {
            boolean gone = false;
            for (String mid = sec(body, "messageID"); mid != null; mid = sec(body, "messageID")) {
                gone |= rec("G").remove(find("G", mid.trim()));
                body = body.substring(body.indexOf("</messageID>") + 12);
            }
            need(gone ? "" : null);
            messages(start, count);
            break;
        }
        case "deleteAllMessage":
            rec("G").clear();
            break;
        case "getPresentBookList": {
            String[] dir = {"out", "in"}, req = {"PresentBooks", "AcceptBooks"}, tag = {"Present", "Accept"};
            for (int j = 0; j < 2; j++) {
                String s = sec(body, req[j]);
                if (s != null) {
                    List<String[]> l = new ArrayList<String[]>();
                    for (String[] g : rec("P")) {
                        if (g[1].equals(dir[j])) {
                            l.add(g);
                        }
                    }
                    o("Get" + tag[j] + "BooksRsp");
                    e("totalRecordCount", l.size());
                    if (!l.isEmpty()) {
                        o(tag[j] + "BookList");
                        for (String[] g : page(l, val(s, "start"), val(s, "count"), 10)) {
                            o(tag[j] + "BookInfo");
                            e("contentId", g[2]);
                            e("contentName", books.get(g[2]).name);
                            e("phone", g[3]);
                            e("time", g[4]);
                            c(tag[j] + "BookInfo");
                        }
                        c(tag[j] + "BookList");
                    }
                    c("Get" + tag[j] + "BooksRsp");
                }
            }
            break;
        }
        case "getConsumeHistoryList": {
            String from = q.get("begintime") == null ? "0" : q.get("begintime"), to = q.get("endtime") == null ? "9" : q.get("endtime");
            List<String[]> l = new ArrayList<String[]>();
            int fee = 0, coupon = 0;
            for (String[] r : rec("X")) {
                String day = r[3].substring(0, 10).replace("-", "");
                if (day.compareTo(from) >= 0 && day.compareTo(to) <= 0) {
                    l.add(r);
                    fee += num(r[4], 0);
                    coupon += num(r[5], 0);
                }
            }
            o("GetConsumeHistoryListRsp");
            e("couponInfo", "您的书券余额:" + yuan(num(user[2], 0)) + "元");
            e("totalFee", fee);
            e("totalCouponFee", coupon);
            e("totalRecordCount", l.size());
            if (!l.isEmpty()) {
                o("ConsumeRecordList");
                for (String[] r : page(l, start, count, 10)) {
                    o("ConsumeRecord");
                    e("chargeMode", r[1]);
                    e("contentName", r[2]);
                    e("time", r[3].substring(5, 16));
                    e("fee", r[4]);
                    e("couponFee", r[5]);
                    c("ConsumeRecord");
                }
                c("ConsumeRecordList");
            }
            c("GetConsumeHistoryListRsp");
            break;
        }
        case "checkUpdate":
            e("mustUpdate", "false");
            break;
        case "getUserInfo":
            o("UserInfo");
            o("ParameterList");
            p("UpdateType", user[3]);
            c("ParameterList");
            c("UserInfo");
            break;
        case "modifyUserInfo": {
            String v = val(sec(body, "ParameterList"), "value");
            if (!"UpdateType".equals(val(body, "name")) || !"123".contains(v) || v.length() != 1) {
                throw new IllegalArgumentException();
            }
            user[3] = v;
            break;
        }
        default:
            rc = BAD_REQUEST;
        }
    }

    // ---- sign-in, channels, block pages ----

    private void welcome() {
        int unread = 0;
        for (String[] m : rec("G")) {
            unread += m[6].equals("true") ? 0 : 1;
        }
        o("WelcomeInfo");
        e("messageCount", unread);
        if (!history.isEmpty()) {
            Mark m = history.get(0);
            Book k = books.get(m.book);
            Chapter ch = chapters.get(m.chapter);
            e("contentID", k.id);
            e("contentName", k.name);
            e("chapterID", ch.id);
            e("chapterName", ch.name);
            e("position", m.pos);
            e("contentType", k.type);
            e("isUpdate", !k.finished && ch.n + 1 < k.ch.size() ? "1" : "0");
        }
        for (String[] ad : rec("AD")) {
            o("TxtAdList");
            o("TxtAds");
            e("txtAdContent", ad[1]);
            e("txtBookId", ad[2]);
            c("TxtAds");
            c("TxtAdList");
        }
        if (!pkgs.isEmpty()) {
            e("catalogID", pkgs.get(0));
            e("catalogName", cats.get(pkgs.get(0))[4]);
        }
        e("ticketInfo", user[2]);
        c("WelcomeInfo");
    }

    private void channels() {
        e("timestamp", rec("V").get(0)[1]);
        o("ChannelList");
        for (String[] ch : rec("C")) {
            o("Channel");
            e("channelID", ch[1]);
            e("channelName", ch[2]);
            boolean child = false;
            for (String kind : new String[] {"tab", "cat"}) {
                for (String[] k : cats.values()) {
                    if (k[2].equals(ch[1]) && k[3].equals(kind)) {
                        if (kind.equals("cat") && !child) {
                            o("ChildCatalogList");
                            child = true;
                        }
                        o("CatalogInfo");
                        e("catalogID", k[1]);
                        e("catalogName", k[4]);
                        e("isRecommend", kind.equals("tab") ? String.valueOf(k[5].equals("1")) : null);
                        c("CatalogInfo");
                    }
                }
            }
            if (child) {
                c("ChildCatalogList");
            }
            c("Channel");
        }
        c("ChannelList");
    }

    /** The blocks of a catalog page: those of the data set, else made from the catalog's books. */
    private List<String[]> blocksOf(String cat) {
        List<String[]> l = new ArrayList<String[]>();
        for (String[] f : rec("L")) {
            if (f[2].equals(cat)) {
                l.add(f);
            }
        }
        String[] k = cats.get(cat);
        if (l.isEmpty() && k != null) {
            String ids = "";
            for (Book x : booksIn(cat)) {
                ids += (ids.length() > 0 ? "," : "") + x.id;
            }
            if (k[3].equals("pkg")) {
                l.add(new String[] {"L", "k" + cat, cat, "12", k[4], "0", cat});
                l.add(new String[] {"L", "p" + cat, cat, "1", "书包内图书", "0", ids});
            } else {
                l.add(new String[] {"L", "k" + cat, cat, "4", k[4], ids.split(",").length > SHOW ? "1" : "0", ids});
            }
        }
        return l.isEmpty() ? null : l;
    }

    private String[] blockById(String id) {
        String[] f = find("L", id);
        if (f == null && id != null && id.length() > 1 && blocksOf(id.substring(1)) != null) {
            for (String[] x : blocksOf(id.substring(1))) {
                f = x[1].equals(id) ? x : f;
            }
        }
        return f;
    }

    /** The item ids of a block: books, catalogs, authors or news; rank blocks and type 11 are worked out. */
    private List<String> items(String[] l) {
        List<String> ids = new ArrayList<String>();
        if (l[3].equals("7") || l[3].equals("11")) {
            for (Book x : l[3].equals("7") ? ranked(l[2], l[6]) : booksIn(l[6])) {
                ids.add(x.id);
            }
        } else if (!l[3].equals("6") && !l[3].equals("12") && !l[3].equals("21") && l[6].length() > 0) {
            ids.addAll(Arrays.asList(l[6].split(",")));
        }
        return ids;
    }

    /** One block; a page of its items when start is given, else the first few as on a catalog page. */
    private void block(String[] l, String start, String count) {
        String t = l[3];
        boolean more = l[5].equals("1") && start == null;
        List<String> ids = start != null ? page(items(l), start, count, 10) : more ? page(items(l), "1", "" + SHOW, SHOW) : items(l);
        o("Block");
        e("blockID", l[1]);
        e("blockName", l[4]);
        e("blockType", t);
        e("isMore", more ? "1" : "0");
        if (t.equals("12") || t.equals("21")) {
            String[] k = cats.get(l[6]);
            o("ContentInfoList");
            o("ContentInfo");
            o("ParameterList");
            if (t.equals("12")) {
                p("content", k[7] + "资费:" + yuan(num(k[6], 0)) + "元/月");
                p("showOrder", pkgs.contains(k[1]) ? null : "true");
                p("showMore", "true");
                p("catalogId", k[1]);
            } else {
                Book x = books.get(l[6]);
                p("content", "尊敬的用户,您已读完《" + x.name + "》" + (x.finished ? "全本,欢迎阅读更多精彩图书." : "最新章节,作者正在努力更新中."));
                p("showUpdate", x.finished ? null : "true");
            }
            c("ParameterList");
            c("ContentInfo");
            c("ContentInfoList");
        } else if (!ids.isEmpty()) {
            o("ContentInfoList");
            for (String id : ids) {
                o("ContentInfo");
                e("contentID", id);
                o("ParameterList");
                item(t, id, l);
                c("ParameterList");
                c("ContentInfo");
            }
            c("ContentInfoList");
        }
        c("Block");
    }

    /** The parameters of one block item, as the client reads them for the block type. */
    private void item(String t, String id, String[] l) {
        if ("8 9 16 18".contains(t)) {
            String[] k = need(cats.get(id));
            p("catalogName", k[4]);
            p("catalogID", id);
            p("catalogType", t.equals("9") ? null : k[3].equals("pkg") ? "6" : "1");
            p("content", t.equals("18") ? k[7] : null);
        } else if (t.equals("10")) {
            String[] au = need(find("A", id));
            p("authorName", au[2]);
            p("authorId", id);
        } else if (t.equals("17")) {
            String[] n = need(find("N", id));
            p("name", n[3]);
            p("catalogId", n[2]);
        } else {
            Book k = need(books.get(id));
            p("name", k.name);
            if (t.equals("7")) {
                String[] r = need(find("R", l[6]));
                p("rankValue", stat(k, l[6]) + r[3]);
                p("rankType", l[6]);
                p("rankTime", "3");
            } else {
                p("image", k.finished ? null : "1");
                p("recommend", k.charge.equals("0") ? "免费" : null);
                p("description", t.equals("5") ? k.desc : null);
            }
            if (t.equals("15")) {
                p("authorName", find("A", k.author)[2]);
                p("authorId", k.author);
            }
            if (t.equals("11")) {
                p("catalogId", l[6]);
                p("catalogType", "1");
            }
        }
    }

    /** The end-of-book page: a notice (with the update-notice button for unfinished books) and other books. */
    private void recommend(Book k) {
        o("BlockList");
        block(new String[] {"L", "e" + k.id, k.id, "21", "温馨提示", "0", k.id}, null, null);
        String ids = "";
        for (Book x : ranked(k.type, "1")) {
            ids += x == k ? "" : (ids.length() > 0 ? "," : "") + x.id;
        }
        if (ids.length() > 0) {
            block(new String[] {"L", "r" + k.id, k.id, "1", "猜你喜欢", "0", ids}, null, null);
        }
        c("BlockList");
    }
