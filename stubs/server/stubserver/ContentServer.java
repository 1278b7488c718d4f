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
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

public class ContentServer {
	static final int PAGE = 60, SHOW = 3, UNPAID = 2016, REFUSED = 2019, NOT_FOUND = 3000, BAD_REQUEST = 3001;

	static class Book {
		String id, type, name, author, cat, charge, series, pkg, updated, desc;
		int fee, mark, click, fav, flower, reader;
		int[] loaded; // clicks, flowers and favourites (at rank types 1-3) as the data set gives them
		boolean finished;
		List<Chapter> ch = new ArrayList<Chapter>();

		Book(String[] f) {
			id = f[1]; type = f[2]; name = f[3]; author = f[4]; cat = f[5]; charge = f[6]; fee = num(f[7], 0); mark = num(f[8], 0);
			click = num(f[9], 0); fav = num(f[10], 0); flower = num(f[11], 0); reader = num(f[12], 0);
			finished = f[13].equals("1"); series = f[14]; pkg = f[15]; updated = f[16]; desc = f[17];
			loaded = new int[] {0, click, flower, fav};
		}
	}

	static class Chapter {
		Book b;
		String id, vol, name, fasc;
		boolean free;
		int n, vn, pics, len;
		List<List<String>> pages = new ArrayList<List<String>>();
		List<Integer> offs = new ArrayList<Integer>();
	}

	static class Mark {
		String id, book, chapter;
		int pos;

		Mark(String id, Chapter c, int pos) {
			this.id = id; book = c.b.id; chapter = c.id; this.pos = pos;
		}
	}

	static class Cmt {
		String id, book, user, time, text;
		int up, down;
		boolean top, cream;

		Cmt(String id, String book, String user, String time, String text) {
			this.id = id; this.book = book; this.user = user; this.time = time; this.text = text;
		}
	}

	private HttpServer http;
	private String base;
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
	private String agent; // the request's Client-Agent: client version/screen size/...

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
		System.out.println("content server stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 18080).base);
	}

	// ---- data set ----

	private void load() throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(ContentServer.class.getResourceAsStream("data.txt"), "UTF-8"));
		for (String l; (l = r.readLine()) != null; ) {
			String[] f = l.split("\\|", -1);
			if (l.length() == 0 || l.startsWith("#")) continue;
			if (f[0].equals("B")) {
				books.put(f[1], new Book(f));
			} else if (f[0].equals("H")) {
				chapter(books.get(f[1]), f);
			} else if (f[0].equals("M")) {
				Cmt m = new Cmt(f[1], f[2], f[3], f[4], f[5]);
				m.up = num(f[6], 0); m.down = num(f[7], 0); m.top = f[8].equals("1"); m.cream = f[9].equals("1");
				comments.add(m);
			} else {
				if (f[0].equals("X")) f[3] = time(-num(f[3], 0));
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
		Chapter last = c.n > 0 ? k.ch.get(c.n - 1) : null;
		c.vn = last == null ? 1 : last.vol.equals(c.vol) ? last.vn : last.vn + 1;
		c.fasc = "v" + k.id + "-" + c.vn;
		if (k.type.equals("2")) c.pics = num(f[5], 1);
		else {
			List<String> page = null;
			int len = 0;
			for (String p : f[5].split("/")) {
				if (page == null || len + p.length() > PAGE) {
					c.pages.add(page = new ArrayList<String>());
					c.offs.add(c.len);
					len = 0;
				}
				page.add(p);
				len += p.length();
				c.len += p.length();
			}
		}
		k.ch.add(c);
		chapters.put(c.id, c);
	}

	private List<String[]> rec(String kind) {
		List<String[]> l = recs.get(kind);
		if (l == null) recs.put(kind, l = new ArrayList<String[]>());
		return l;
	}

	private List<String[]> rec(String kind, Predicate<String[]> p) {
		List<String[]> l = new ArrayList<String[]>();
		for (String[] f : rec(kind)) if (p.test(f)) l.add(f);
		return l;
	}

	private String[] find(String kind, final String id) {
		List<String[]> l = rec(kind, f -> f[1].equals(id));
		return l.isEmpty() ? null : l.get(0);
	}

	private List<Book> books(Predicate<Book> p) {
		List<Book> l = new ArrayList<Book>();
		for (Book x : books.values()) if (p.test(x)) l.add(x);
		return l;
	}

	// ---- transport ----

	private synchronized void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), raw = x.getRequestURI().getRawQuery(), range = x.getRequestHeaders().getFirst("Range");
		Map<String, String> q = new HashMap<String, String>();
		for (String p : raw == null ? new String[0] : raw.split("&")) if (p.indexOf('=') > 0) q.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		byte[] out = new byte[4096];
		for (int n; (n = x.getRequestBody().read(out)) > 0; ) in.write(out, 0, n);
		b = new StringBuilder();
		rc = 0;
		agent = x.getRequestHeaders().getFirst("Client-Agent");
		out = null;
		String type = "text/xml; charset=UTF-8", id = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
		int status = 200;
		try {
			Chapter c = chapters.get(id);
			if (path.startsWith("/cover/") && books.containsKey(id)) {
				out = png(48, 64, color(id), 0);
				type = "image/png";
			} else if (path.startsWith("/comic/") && c != null && !open(c)) {
				product(c);
			} else if (path.startsWith("/comic/") && c != null) {
				byte[] file = comicFile(c);
				out = file;
				type = "application/octet-stream";
				if (range != null && range.startsWith("bytes=")) {
					String[] r = range.substring(6).split("-", -1);
					int from = Math.min(num(r[0], 0), file.length), to = Math.min(num(r[1], file.length - 1), file.length - 1);
					out = Arrays.copyOfRange(file, from, Math.max(from, to + 1));
					x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
					status = 206;
				}
			} else if (path.startsWith("/cover/") || path.startsWith("/comic/")) {
				rc = NOT_FOUND;
			} else {
				action(String.valueOf(x.getRequestHeaders().getFirst("Action")), q, new String(in.toByteArray(), "UTF-8"));
			}
		} catch (RuntimeException e) {
			b = new StringBuilder();
			rc = e instanceof NoSuchElementException ? NOT_FOUND : BAD_REQUEST;
		}
		if (out == null) out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response>\n" + b + "</Response>\n").getBytes("UTF-8");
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

	// ---- XML: one element a line ----

	private void o(String tag) {
		b.append('<').append(tag).append(">\n");
	}

	private void c(String tag) {
		b.append("</").append(tag).append(">\n");
	}

	/** Leaf elements, given as tag, value, tag, value...; one without a value is left out. */
	private void e(Object... tv) {
		for (int i = 0; i < tv.length; i += 2) {
			if (tv[i + 1] != null && tv[i + 1].toString().length() > 0) b.append('<').append(tv[i]).append('>').append(esc(tv[i + 1].toString())).append("</").append(tv[i]).append(">\n");
		}
	}

	/** An element holding only leaves. */
	private void w(String tag, Object... tv) {
		o(tag);
		e(tv);
		c(tag);
	}

	/** A name/value parameter of a block item. */
	private void p(String name, Object v) {
		if (v != null) w("Parameter", "name", name, "value", v);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The raw text between the first <tag> and the following </tag> of a request body. */
	static String sec(String s, String tag) {
		int i = s == null ? -1 : s.indexOf("<" + tag + ">"), j = i < 0 ? -1 : s.indexOf("</" + tag + ">", i);
		return j < 0 ? null : s.substring(i + tag.length() + 2, j);
	}

	/** The text of a request element, unescaped as the client escapes it. */
	static String val(String s, String tag) {
		String v = sec(s, tag);
		return v == null ? null : v.replace("&lt;", "<").replace("&gt;", ">").replace("&copy;", "\u00a9").replace("&reg;", "\u00ae").replace("&amp;", "&").trim();
	}

	static int num(String s, int def) {
		return s == null || s.length() == 0 ? def : Integer.parseInt(s.trim());
	}

	static <T> T need(T t) {
		if (t == null || Boolean.FALSE.equals(t)) throw new NoSuchElementException();
		return t;
	}

	/** The page of a list that start (from 1) and count ask for. */
	static <T> List<T> page(List<T> l, String start, String count, int def) {
		int from = Math.max(num(start, 1), 1) - 1, to = Math.min(l.size(), from + num(count, def));
		return from >= to ? new ArrayList<T>() : new ArrayList<T>(l.subList(from, to));
	}

	/** Whether dotted version a is above b ("1.0.10" is above "1.0.9"). */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? num(x[i], 0) : 0) - (i < y.length ? num(y[i], 0) : 0);
			if (d != 0) return d > 0;
		}
		return false;
	}

	/** The update fields, for sign-in and checkUpdate: the data set's newest client version (UP) against the client's. */
	private void update() {
		String[] up = rec("UP").get(0);
		if (newer(up[1], String.valueOf(agent).split("/")[0])) e("updateVersion", up[1], "updateURL", base + up[2], "updateMessage", up[3], "mustUpdate", "" + up[4].equals("1"));
		else e("mustUpdate", "false");
	}

	static String time(int days) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	static String yuan(int fen) {
		return String.format("%d.%02d", fen / 100, fen % 100);
	}

	// ---- the Actions ----

	private void action(final String a, Map<String, String> q, final String body) {
		String start = q.get("start"), count = q.get("count");
		Book k = books.get(String.valueOf(q.get("contentId")));
		switch (a) {
		case "authenticate4":
			o("ClientInfo");
			update();
			c("ClientInfo");
			w("UserInfo", "userId", user[1]);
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
		case "getBlockContent": {
			String[] l = a.equals("getBlockContent") ? need(block(q.get("blockId"))) : null;
			if (l != null) e("totalRecordCount", items(l).size());
			o("BlockList");
			for (String[] x : l != null ? Collections.singletonList(l) : need(blocks(q.get("catalogId")))) block(x, l == null ? null : start == null ? "1" : start, count);
			c("BlockList");
			break;
		}
		case "getBookRecommendInfo": {
			o("BlockList");
			block(new String[] {"L", "e" + need(k).id, k.id, "21", "温馨提示", "0", k.id}, null, null);
			String ids = "";
			for (Book x : ranked(k.type, "1", null)) ids += x == k ? "" : "," + x.id;
			if (ids.length() > 0) block(new String[] {"L", "r" + k.id, k.id, "1", "猜你喜欢", "0", ids.substring(1)}, null, null);
			c("BlockList");
			break;
		}
		case "getContentInfo":
			detail(need(k), num(count, 3));
			break;
		case "addFavorite":
			if (!favs.contains(need(k).id)) k.fav++;
			favs.remove(k.id);
			favs.add(0, k.id);
			break;
		case "submitVote":
			e("flowerValue", ++need(k).flower);
			break;
		case "bookUpdate":
			if (!reserved.contains(need(k).id)) reserved.add(0, k.id);
			e("message", "预订成功,《" + k.name + "》更新时将通知您");
			break;
		case "unbookUpdate":
			reserved.remove(need(k).id);
			// then the reservations, as the bookshelf needs
		case "getBookUpdateList":
			shelf(reserved, start, count, 20);
			break;
		case "deleteFavorite":
			need(favs.remove(need(k).id));
			k.fav--;
			// then the favourites
		case "getFavorite":
			shelf(favs, start, count, 10);
			break;
		case "deleteAllFavorite":
			for (String f : favs) books.get(f).fav--;
			favs.clear();
			break;
		case "getNewBookmark":
			bookmarks(sec(body, "SystemBookmark"), sec(body, "UserBookmark"), null);
			break;
		case "addUserBookmark":
		case "addSystemBookmark": {
			Chapter ch = need(chapters.get(val(body, "chapterID")));
			Mark m = new Mark((a.equals("addUserBookmark") ? "u" : "s") + seq++, ch, num(val(body, "position"), 0));
			if (a.equals("addUserBookmark")) {
				marks.add(0, m);
				bookmarks(null, "", m.book);
			} else {
				if (mark(history, m.book) == null) ch.b.reader++;
				else m.id = mark(history, m.book).id; // a book keeps its reading-history entry
				history.remove(mark(history, m.book));
				history.add(0, m);
			}
			break;
		}
		case "deleteBookmark": {
			final String id = q.get("bookmarkId");
			need(history.removeIf(m -> m.id.equals(id)) | marks.removeIf(m -> m.id.equals(id)));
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
			for (String id : page(subs, val(s, "start"), val(s, "count"), 20)) {
				Book x = books.get(id);
				Mark m = mark(history, id);
				w("ContentInfo", "contentType", x.type, "contentID", x.id, "contentName", x.name, "chapterID", m != null ? m.chapter : x.ch.get(0).id);
			}
			c("SubscriptionList");
			if (sec(body, "CatalogSubscription") != null) {
				o("CatalogSubscriptionList");
				e("totalRecordCount", pkgs.size());
				for (String id : pkgs) w("CatalogInfo", "catalogID", id, "catalogName", find("K", id)[4]);
				c("CatalogSubscriptionList");
			}
			break;
		}
		case "unsubscribeCatalog":
			need(pkgs.remove(q.get("catalogId")));
			break;
		case "getChapterList":
			chapterList(need(k), start, count);
			break;
		case "getChapterInfo2":
		case "getReloadChapterInfo":
		case "getChapterInfo": {
			Chapter ch = q.get("chapterId") != null ? need(chapters.get(q.get("chapterId"))) : need(k).ch.get(0);
			if (!open(ch)) product(ch);
			else chapterInfo(ch, q.get("pageOrder"), q.get("offset"));
			break;
		}
		case "subscribeContent":
		case "subscribeContent2":
		case "subscribeContent3": {
			String f = q.get("fascicleId"), cid = q.get("chapterId");
			Chapter ch = need(k).ch.get(0);
			int fee = k.fee;
			if (f != null) {
				ch = null;
				for (Chapter x : k.ch) ch = ch == null && x.fasc.equals(f) ? x : ch;
				fee = fee(k, f);
			} else if (cid != null && !cid.equals("-1")) {
				need(k.ch.contains(ch = chapters.get(cid)));
				fee = 0; // the charged ones of count chapters (at least this one) from it
				for (Chapter x : k.ch) fee += x.n >= ch.n && x.n - ch.n < Math.max(num(count, 1), 1) && type(x).equals("1") ? k.fee : 0;
			}
			if (order(k, fee, need(ch).b.charge) && !a.equals("subscribeContent")) chapterInfo(ch, q.get("pageOrder"), null);
			break;
		}
		case "subscribeCatalog": {
			String[] pk = need(find("K", q.get("catalogId")));
			if (!pk[3].equals("pkg")) throw new IllegalArgumentException();
			if (!paid.contains(pk[1])) rc = REFUSED;
			else if (!pkgs.contains(pk[1])) {
				pkgs.add(pk[1]);
				rec("X").add(0, new String[] {"X", "3", pk[4], time(0), pk[6], "0"});
			}
			break;
		}
		case "getFascicleList":
			e("totalRecordCount", need(k).ch.get(k.ch.size() - 1).vn);
			o("FascicleInfoList");
			for (Chapter x : k.ch) {
				int fee = fee(k, x.fasc);
				if (x.n == 0 || !x.fasc.equals(k.ch.get(x.n - 1).fasc)) w("FascicleInfo", "fascicleID", x.fasc, "productID", "p" + x.fasc,
						"feeDescription", x.vol + (fee == 0 ? " 免费" : " 本册" + yuan(fee) + "元"), "isOrdered", fee == 0 || paid.contains(k.id));
			}
			c("FascicleInfoList");
			break;
		case "getComment":
			comments(need(k), start, count);
			break;
		case "submitComment": {
			Book x = need(books.get(val(body, "contentID")));
			String text = need(val(body, "comment"));
			if (text.length() == 0) throw new IllegalArgumentException();
			comments.add(new Cmt("c" + seq++, x.id, user[1], time(0), text));
			comments(x, "1", val(body, "count"));
			break;
		}
		case "submitCommentVote": {
			Cmt m = null;
			for (Cmt x : comments) m = x.id.equals(q.get("commentId")) ? x : m;
			if ("2".equals(q.get("vote"))) need(m).down++;
			else need(m).up++;
			e("flowerValue", m.up, "eggValue", m.down);
			break;
		}
		case "feedback":
			sent.add(new String[] {a, need(val(body, "content"))});
			break;
		case "recommendedContent":
			need(books.get(val(body, "contentID")));
			// then kept like a recommendation of the client
		case "recommendedService":
			sent.add(new String[] {a, phone(body), val(body, "message"), val(body, "contentID"), val(body, "chapterID")});
			break;
		case "getPresentBookInfo":
			e("description", "赠送《" + need(k).name + "》给好友,资费" + yuan(k.fee) + "元,由您支付.");
			break;
		case "presentBook": {
			Book x = need(books.get(val(body, "contentId")));
			String to = phone(body);
			if (order(x, x.fee, "15")) rec("P").add(0, new String[] {"P", "out", x.id, to, time(0)});
			e("description", rc == 0 ? "您已成功将《" + x.name + "》赠送给" + to : "赠送失败,请稍后再试");
			break;
		}
		case "getCatalogContent":
		case "getSerialContentInfo": {
			String[] kc = find("K", q.get("catalogId"));
			if (a.equals("getCatalogContent") && kc == null) need(find("C", q.get("catalogId")));
			List<Book> l = a.equals("getCatalogContent") ? booksIn(q.get("catalogId")) : series(need(k));
			e("totalRecordCount", l.size(), "description", kc == null ? null : kc[7]);
			for (Book x : page(l, start, count, 10)) w("ContentInfo", "contentID", x.id, "contentName", x.name, "isLastest", x.finished ? null : "true", "recommend", x.charge.equals("0") ? "免费" : null);
			break;
		}
		case "getNewsInfo": {
			final String[] n = need(find("N", q.get("newsId")));
			List<String[]> same = rec("N", x -> x[2].equals(n[2]));
			int i = same.indexOf(n);
			if (i > 0) w("lastNewsInfo", "newsID", same.get(i - 1)[1], "newsName", same.get(i - 1)[3]);
			if (i + 1 < same.size()) w("nextNewsInfo", "newsID", same.get(i + 1)[1], "newsName", same.get(i + 1)[3]);
			w("newsInfo", "newsName", n[3], "content", n[4]);
			break;
		}
		case "getRankType2":
			for (String[] r : rec("R")) e("CatalogID", q.get("catalogId"), "rankType", r[1], "rankName", r[2]);
			o("RankTimeList");
			for (String[] t : rec("T")) w("RankTime", "rankTimeID", t[1], "rankTimeName", t[2]);
			c("RankTimeList");
			break;
		case "getCatalogRank":
		case "getSpecifiedRank": {
			String type = q.get("rankType") == null ? "1" : q.get("rankType");
			if (a.equals("getSpecifiedRank")) {
				List<Book> l = ranked(q.get("catalogId"), type, q.get("rankTime"));
				e("totalRecordCount", l.size());
				rank(page(l, start, count, 20), type, q.get("rankTime"));
			} else for (String[] t : rec("T")) {
				o("RankTime");
				e("rankTimeID", t[1]);
				rank(page(ranked(q.get("catalogId"), type, t[1]), "1", count, 10), type, t[1]);
				c("RankTime");
			}
			break;
		}
		case "getHotSearchInfo": {
			o("TopContent");
			for (Book x : page(ranked(null, "1", null), "1", "10", 10)) w("ContentInfo", "contentID", x.id, "contentName", x.name);
			c("TopContent");
			String[] hot = {"HotContentSearch", "HotAuthorSearch"};
			for (int j = 0; j < 2; j++) {
				o(hot[j]);
				for (String[] s : rec("S")) if (s[1].equals("" + (j + 1))) e("searchContent", s[2]);
				c(hot[j]);
			}
			break;
		}
		case "searchContent":
			search(body);
			break;
		case "getAuthorInfo": {
			final String[] au = need(find("A", q.get("authorId")));
			List<Book> l = books(x -> x.author.equals(au[1]));
			e("authorID", au[1], "authorName", au[2], "propertyName", "简介", "propertyValue", au[3], "totalRecordCount", l.size());
			o("ContentInfoList");
			for (Book x : page(l, start, count, 10)) w("ContentInfo", "contentID", x.id, "contentName", x.name);
			c("ContentInfoList");
			break;
		}
		case "readMessage":
			need(find("G", q.get("messageID")))[6] = "true";
			break;
		case "deleteMessage":
			need(rec("G").removeIf(m -> body.contains("<messageID>" + m[1] + "</messageID>")));
			// then the message page
		case "getMessage":
			messages(start, count);
			break;
		case "deleteAllMessage":
			rec("G").clear();
			break;
		case "getPresentBookList":
			for (final String[] j : new String[][] {{"Present", "out"}, {"Accept", "in"}}) {
				String s = sec(body, j[0] + "Books");
				List<String[]> l = rec("P", g -> g[1].equals(j[1]));
				if (s == null) continue;
				o("Get" + j[0] + "BooksRsp");
				e("totalRecordCount", l.size());
				if (!l.isEmpty()) o(j[0] + "BookList");
				for (String[] g : page(l, val(s, "start"), val(s, "count"), 10)) w(j[0] + "BookInfo", "contentId", g[2], "contentName", books.get(g[2]).name, "phone", g[3], "time", g[4]);
				if (!l.isEmpty()) c(j[0] + "BookList");
				c("Get" + j[0] + "BooksRsp");
			}
			break;
		case "getConsumeHistoryList": {
			final String from = q.get("begintime") == null ? "0" : q.get("begintime"), to = q.get("endtime") == null ? "9" : q.get("endtime");
			List<String[]> l = rec("X", r -> r[3].substring(0, 10).replace("-", "").compareTo(from) >= 0 && r[3].substring(0, 10).replace("-", "").compareTo(to) <= 0);
			int fee = 0, coupon = 0;
			for (String[] r : l) {
				fee += num(r[4], 0);
				coupon += num(r[5], 0);
			}
			o("GetConsumeHistoryListRsp");
			e("couponInfo", "您的书券余额:" + yuan(num(user[2], 0)) + "元", "totalFee", fee, "totalCouponFee", coupon, "totalRecordCount", l.size());
			if (!l.isEmpty()) o("ConsumeRecordList");
			for (String[] r : page(l, start, count, 10)) w("ConsumeRecord", "chargeMode", r[1], "contentName", r[2], "time", r[3].substring(5, 16), "fee", r[4], "couponFee", r[5]);
			if (!l.isEmpty()) c("ConsumeRecordList");
			c("GetConsumeHistoryListRsp");
			break;
		}
		case "checkUpdate":
			update();
			break;
		case "getUserInfo":
			o("UserInfo");
			o("ParameterList");
			p("UpdateType", user[3]);
			c("ParameterList");
			c("UserInfo");
			break;
		case "modifyUserInfo": {
			String v = String.valueOf(val(body, "value"));
			if (!"UpdateType".equals(val(body, "name")) || !v.matches("[123]")) throw new IllegalArgumentException();
			user[3] = v;
			break;
		}
		default:
			rc = BAD_REQUEST;
		}
	}

	// ---- sign-in, channels, block pages ----

	private void welcome() {
		o("WelcomeInfo");
		e("messageCount", rec("G", m -> !m[6].equals("true")).size());
		if (!history.isEmpty()) {
			Chapter ch = chapters.get(history.get(0).chapter);
			e("contentID", ch.b.id, "contentName", ch.b.name, "chapterID", ch.id, "chapterName", ch.name, "position", history.get(0).pos,
					"contentType", ch.b.type, "isUpdate", updated(ch));
		}
		for (String[] ad : rec("AD")) {
			o("TxtAdList");
			w("TxtAds", "txtAdContent", ad[1], "txtBookId", ad[2]);
			c("TxtAdList");
		}
		if (!pkgs.isEmpty()) e("catalogID", pkgs.get(0), "catalogName", find("K", pkgs.get(0))[4]);
		e("ticketInfo", user[2]);
		c("WelcomeInfo");
	}

	/** The channels, each with its columns and then its categories. */
	private void channels() {
		e("timestamp", rec("V").get(0)[1]);
		o("ChannelList");
		for (final String[] ch : rec("C")) {
			o("Channel");
			e("channelID", ch[1], "channelName", ch[2]);
			for (String[] k : rec("K", k -> k[2].equals(ch[1]) && k[3].equals("tab"))) w("CatalogInfo", "catalogID", k[1], "catalogName", k[4], "isRecommend", "" + k[5].equals("1"));
			List<String[]> child = rec("K", k -> k[2].equals(ch[1]) && k[3].equals("cat"));
			if (!child.isEmpty()) o("ChildCatalogList");
			for (String[] k : child) w("CatalogInfo", "catalogID", k[1], "catalogName", k[4]);
			if (!child.isEmpty()) c("ChildCatalogList");
			c("Channel");
		}
		c("ChannelList");
	}

	/** The blocks of a catalog page: those of the data set, else made from the catalog (package page or book list). */
	private List<String[]> blocks(final String cat) {
		List<String[]> l = rec("L", f -> f[2].equals(cat));
		String[] k = find("K", cat);
		if (l.isEmpty() && k != null) {
			String ids = "";
			for (Book x : booksIn(cat)) ids += "," + x.id;
			ids = ids.length() > 0 ? ids.substring(1) : "";
			if (k[3].equals("pkg")) {
				l.add(new String[] {"L", "k" + cat, cat, "12", k[4], "0", cat});
				l.add(new String[] {"L", "p" + cat, cat, "1", "书包内图书", "0", ids});
			} else l.add(new String[] {"L", "k" + cat, cat, "4", k[4], ids.split(",").length > SHOW ? "1" : "0", ids});
		}
		return l.isEmpty() ? null : l;
	}

	private String[] block(String id) {
		String[] f = find("L", id);
		if (f == null && id != null && id.length() > 1 && blocks(id.substring(1)) != null) {
			for (String[] x : blocks(id.substring(1))) f = x[1].equals(id) ? x : f;
		}
		return f;
	}

	/** The items of a block: books, catalogs, authors or news; rank blocks (7) and type 11 work theirs out. */
	private List<String> items(String[] l) {
		List<String> ids = new ArrayList<String>();
		if (l[3].equals("7") || l[3].equals("11")) {
			for (Book x : l[3].equals("7") ? ranked(l[2], l[6], null) : booksIn(l[6])) ids.add(x.id);
		} else if (!Arrays.asList("6", "12", "21").contains(l[3]) && l[6].length() > 0) {
			ids.addAll(Arrays.asList(l[6].split(",")));
		}
		return ids;
	}

	/** One block: a page of its items when start is given, else the first few as on a catalog page. */
	private void block(String[] l, String start, String count) {
		String t = l[3];
		boolean more = l[5].equals("1") && start == null;
		List<String> all = items(l), ids = start != null ? page(all, start, count, 10) : more ? page(all, "1", "" + SHOW, SHOW) : all;
		o("Block");
		e("blockID", l[1], "blockName", l[4], "blockType", t, "isMore", more ? "1" : "0");
		if (t.equals("12") || t.equals("21") || !ids.isEmpty()) o("ContentInfoList");
		if (t.equals("12") || t.equals("21")) {
			String[] k = find("K", l[6]);
			Book x = books.get(l[6]);
			o("ContentInfo");
			o("ParameterList");
			if (t.equals("12")) {
				p("content", k[7] + "资费:" + yuan(num(k[6], 0)) + "元/月");
				p("showOrder", pkgs.contains(k[1]) ? null : "true");
				p("showMore", "true");
				p("catalogId", k[1]);
			} else {
				p("content", "尊敬的用户，您好：您已读完《" + x.name + "》" + (x.finished ? "全本,欢迎阅读更多精彩图书." : "最新章节,作者正在努力更新中."));
				p("showUpdate", x.finished ? null : "true");
			}
			c("ParameterList");
			c("ContentInfo");
		}
		for (String id : ids) {
			o("ContentInfo");
			e("contentID", id);
			o("ParameterList");
			item(t, id, l);
			c("ParameterList");
			c("ContentInfo");
		}
		if (t.equals("12") || t.equals("21") || !ids.isEmpty()) c("ContentInfoList");
		c("Block");
	}

	/** The parameters of one block item, as the client reads them for the block type. */
	private void item(String t, String id, String[] l) {
		if (Arrays.asList("8", "9", "16", "18").contains(t)) {
			String[] k = need(find("K", id));
			p("catalogName", k[4]);
			p("catalogID", id);
			p("catalogType", t.equals("9") ? null : k[3].equals("pkg") ? k[8] : "1");
			p("content", t.equals("18") ? k[7] : null);
		} else if (t.equals("10")) {
			p("authorName", need(find("A", id))[2]);
			p("authorId", id);
		} else if (t.equals("17")) {
			p("name", need(find("N", id))[3]);
			p("catalogId", find("N", id)[2]);
		} else {
			Book k = need(books.get(id));
			p("name", k.name);
			if (t.equals("7")) {
				p("rankValue", stat(k, l[6], null) + need(find("R", l[6]))[3]);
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

	// ---- books ----

	/** The books of a channel (by its id), a category or a package, in data order; null: all. */
	private List<Book> booksIn(final String cat) {
		return books(x -> cat == null || cat.equals(x.type) || cat.equals(x.cat) || cat.equals(x.pkg));
	}

	private List<Book> series(final Book k) {
		return books(x -> x != k && k.series.length() > 0 && k.series.equals(x.series));
	}

	/**
	 * A book's clicks (rank type 1), flowers (2) or favourites (3): in all, or in a rank time that has
	 * RT records (week, month), those of the data set plus what changed since it was loaded.
	 */
	private int stat(Book k, String rankType, final String rankTime) {
		int i = "2".equals(rankType) ? 2 : "3".equals(rankType) ? 3 : 1, now = i == 2 ? k.flower : i == 3 ? k.fav : k.click;
		List<String[]> period = rec("RT", r -> r[1].equals(rankTime));
		int then = 0;
		for (String[] r : period) then += r[2].equals(k.id) ? num(r[2 + i], 0) : 0;
		return period.isEmpty() ? now : then + now - k.loaded[i];
	}

	/** The books of a catalog, most clicks (rank type 1), flowers (2) or favourites (3) in the rank time first. */
	private List<Book> ranked(String cat, final String rankType, final String rankTime) {
		List<Book> l = booksIn(cat);
		Collections.sort(l, (x, y) -> stat(y, rankType, rankTime) - stat(x, rankType, rankTime));
		return l;
	}

	private void rank(List<Book> l, String rankType, String rankTime) {
		String unit = need(find("R", rankType))[3];
		for (Book x : l) w("RankContent", "contentID", x.id, "contentName", x.name, "rankValue", stat(x, rankType, rankTime) + unit);
	}

	/** "1" when the book goes on past this chapter and is still being written. */
	private static String updated(Chapter ch) {
		return !ch.b.finished && ch.n + 1 < ch.b.ch.size() ? "1" : "0";
	}

	private void detail(Book k, int count) {
		int words = 0;
		for (Chapter x : k.ch) words += x.len;
		String[] au = find("A", k.author);
		Chapter last = k.ch.get(k.ch.size() - 1);
		k.click++;
		e("contentID", k.id, "contentName", k.name, "contentType", k.type, "smallLogo", base + "/cover/" + k.id + ".png", "mark", k.mark);
		e("clickValue", k.click, "favoriteValue", k.fav, "flowerValue", k.flower, "readerValue", k.reader, "authorName", au[2], "authorID", au[1]);
		e("chargeMode", k.charge, "chargeDesc", k.charge.equals("0") ? "免费" : yuan(k.fee) + (k.charge.equals("1") ? "元/本" : "元/章"));
		e("isSerial", "true", "isFinished", k.finished ? "1" : "0", "count", k.type.equals("1") ? words : null, "totalChapterCount", k.ch.size());
		e("description", k.desc.substring(0, k.desc.indexOf('。') + 1), "longDescription", k.desc);
		e("fascicleDesc", k.charge.equals("2") && last.vn > 1 ? "分册购买" : null, "canBookUpdate", "" + !k.finished);
		e("isUpdate", reserved.contains(k.id) ? "1" : "0", "isMore", series(k).isEmpty() ? "0" : "1");
		w("LastestChapter", "chapterID", last.id, "chapterName", last.name, "type", type(last));
		o("VolumnInfoList");
		String vol = null;
		for (Chapter x : page(k.ch, "1", "" + count, 3)) e("volumnName", x.vol.equals(vol) ? null : (vol = x.vol), "chapterID", x.id, "chapterName", x.name, "type", type(x));
		c("VolumnInfoList");
		List<Cmt> l = bookComments(k);
		if (!l.isEmpty()) o("CommentList");
		for (Cmt m : page(l, "1", "" + count, 3)) comment(m);
		if (!l.isEmpty()) c("CommentList");
		if (!series(k).isEmpty()) o("SerialContentList");
		for (Book x : series(k)) e("contentID", x.id, "contentName", x.name, "isLastest", "" + !x.finished);
		if (!series(k).isEmpty()) c("SerialContentList");
	}

	/** A chapter's type for the lists: 0 free, 1 charged. */
	private static String type(Chapter x) {
		return x.free || x.b.charge.equals("0") ? "0" : "1";
	}

	private void chapterList(Book k, String start, String count) {
		Chapter last = k.ch.get(k.ch.size() - 1);
		Mark m = mark(history, k.id);
		e("totalRecordCount", k.ch.size());
		w("LastestChapter", "volumnName", last.vol, "chapterID", last.id, "chapterName", last.name, "updateTime", k.updated);
		if (m != null) w("Bookmark", "chapterID", m.chapter, "chapterName", chapters.get(m.chapter).name, "position", m.pos);
		o("VolumnInfoList");
		String vol = null;
		for (Chapter x : page(k.ch, start, count, 30)) {
			e("volumnName", x.vol.equals(vol) ? null : (vol = x.vol));
			w("ChapterInfo", "chapterID", x.id, "chapterName", x.name, "type", type(x));
		}
		c("VolumnInfoList");
	}

	// ---- reading and billing ----

	private boolean open(Chapter c) {
		return type(c).equals("0") || paid.contains(c.b.id) || pkgs.contains(c.b.pkg);
	}

	/** The fee of the charged chapters of a volume. */
	private static int fee(Book k, String fasc) {
		int fee = 0;
		for (Chapter x : k.ch) fee += x.fasc.equals(fasc) && type(x).equals("1") ? k.fee : 0;
		return fee;
	}

	/** An order: refused unless it costs nothing or the book was made paid; else kept on the shelf and in the spending history. */
	private boolean order(Book k, int fee, String chargeMode) {
		if (fee > 0 && !paid.contains(k.id)) {
			rc = REFUSED;
			return false;
		}
		if (!chargeMode.equals("15")) {
			subs.remove(k.id);
			subs.add(0, k.id);
		}
		if (fee > 0) rec("X").add(0, new String[] {"X", chargeMode, k.name, time(0), "" + fee, "0"});
		return true;
	}

	/** The answer to a charged chapter that is not paid: result 2016 and the offers the 资费 page shows. */
	private void product(Chapter ch) {
		Book k = ch.b;
		String[] pk = find("K", k.pkg);
		int left = 0;
		for (Chapter x : k.ch) left += x.n >= ch.n && type(x).equals("1") ? 1 : 0;
		rc = UNPAID;
		o("GetContentProductInfoRsp");
		e("productID", "p" + k.id, "chargeMode", k.charge, "chargeDesc", (k.charge.equals("1") ? "订购全本(" : "订购本章(") + yuan(k.fee) + "元)");
		e("feeDescription", "《" + k.name + "》" + (k.charge.equals("1") ? "按本计费," + yuan(k.fee) + "元可读全本." : ch.name + "为收费章节," + yuan(k.fee) + "元/章."));
		e("couponInfo", "您有书券" + yuan(num(user[2], 0)) + "元", "isOrdered", "false", "chargeText", "资费从话费中扣除\\n已订购的内容再次阅读不重复收费", "isMixed", "0");
		if (k.charge.equals("2") && left > 1) {
			o("BatchProductInfoList");
			w("BatchProductInfo", "serialCount", left, "feeDescription", "连续订购" + left + "章共" + yuan(left * k.fee) + "元", "chargeDesc", "订" + left + "章");
			c("BatchProductInfoList");
		}
		if (k.charge.equals("2") && k.ch.get(k.ch.size() - 1).vn > 1) {
			w("FascicleInfo", "productID", "p" + ch.fasc, "fascicleID", ch.fasc, "feeDescription", ch.vol + "共" + yuan(fee(k, ch.fasc)) + "元", "chargeDesc", "订本册");
		}
		if (pk != null) w("CatalogInfo", "catalogID", pk[1], "catalogName", pk[4], "catalogType", pk[8],
				"feeDescription", "订购" + pk[4] + "," + yuan(num(pk[6], 0)) + "元/月,畅读书包内全部图书.", "chargeDesc", "包月" + yuan(num(pk[6], 0)) + "元");
		c("GetContentProductInfoRsp");
	}

	/** A page of a text chapter (by pageOrder, else the page holding offset), or the comic file URL of a comic chapter. */
	private void chapterInfo(Chapter ch, String pageOrder, String offset) {
		Book k = ch.b;
		int pg = 0;
		for (int i = 0; i < ch.offs.size(); i++) pg = ch.offs.get(i) <= num(offset, 0) ? i : pg;
		pg = Math.max(0, Math.min(num(pageOrder, pg), ch.pages.size() - 1));
		o("ChapterInfo");
		e("chapterID", ch.id, "chapterName", ch.name, "fascicleID", ch.fasc, "totalPage", k.type.equals("2") ? ch.pics : ch.pages.size());
		for (int off : ch.offs) e("offset", off);
		e("contentChargeMode", k.charge, "isFinished", k.finished ? "1" : "0", "isMixed", "0");
		String[] tags = {"PrevChapter", "NextChapter"};
		for (int j = 0; j < 2; j++) {
			Chapter x = ch.n - 1 + 2 * j >= 0 && ch.n - 1 + 2 * j < k.ch.size() ? k.ch.get(ch.n - 1 + 2 * j) : null;
			if (x != null) w(tags[j], "chapterID", x.id, "chapterName", x.name, "chargeMode", type(x).equals("0") ? "0" : k.charge, "type", type(x),
					"fascicleID", x.fasc, "productId", j == 1 ? "p" + k.id : null);
		}
		StringBuilder s = new StringBuilder("<chapter><title>").append(esc(ch.name)).append("</title>");
		for (String p : ch.pages.isEmpty() ? new ArrayList<String>() : ch.pages.get(pg)) s.append("<p>").append(esc(p)).append("</p>");
		e("content", k.type.equals("2") ? base + "/comic/" + ch.id : s.append("</chapter>"));
		c("ChapterInfo");
	}

	// ---- bookshelf, comments, search, messages ----

	private static Mark mark(List<Mark> l, String book) {
		for (Mark m : l) if (m.book.equals(book)) return m;
		return null;
	}

	/** Favourites or reservations: a page of books with their authors. */
	private void shelf(List<String> ids, String start, String count, int def) {
		e("totalRecordCount", ids.size());
		for (String id : page(ids, start, count, def)) {
			Book k = books.get(id);
			w("ContentInfo", "contentID", k.id, "contentName", k.name, "contentType", k.type, "authorName", find("A", k.author)[2]);
		}
	}

	/** Reading history (a book an entry, newest first) and user bookmarks (by book), each paged if asked for; or one book's marks. */
	private void bookmarks(String sys, String usr, String onlyBook) {
		if (sys != null) {
			o("GetSystemBookmarkRsp");
			e("totalRecordCount", history.size());
			for (Mark m : page(history, val(sys, "start"), val(sys, "count"), 10)) {
				Chapter ch = chapters.get(m.chapter);
				o("ContentInfo");
				e("contentID", ch.b.id, "contentType", ch.b.type, "contentName", ch.b.name, "authorName", find("A", ch.b.author)[2]);
				w("Bookmark", "bookmarkID", m.id, "chapterID", m.chapter, "chapterName", ch.name, "position", m.pos);
				e("isUpdate", updated(ch));
				c("ContentInfo");
			}
			c("GetSystemBookmarkRsp");
		}
		if (usr != null) {
			List<String> ids = new ArrayList<String>();
			for (Mark m : marks) if (!ids.contains(m.book) && (onlyBook == null || onlyBook.equals(m.book))) ids.add(m.book);
			o("GetUserBookmarkRsp");
			e("totalRecordCount", ids.size());
			for (String id : page(ids, val(usr, "start"), val(usr, "count"), 10)) {
				o("ContentInfo");
				e("contentID", id, "contentType", books.get(id).type, "contentName", books.get(id).name);
				for (Mark m : marks) if (m.book.equals(id)) w("Bookmark", "bookmarkID", m.id, "chapterID", m.chapter, "chapterName", chapters.get(m.chapter).name, "position", m.pos);
				c("ContentInfo");
			}
			c("GetUserBookmarkRsp");
		}
	}

	/** A book's comments: pinned ones first, then the newest. */
	private List<Cmt> bookComments(Book k) {
		List<Cmt> l = new ArrayList<Cmt>();
		int pinned = 0;
		for (Cmt m : comments) {
			if (m.book.equals(k.id)) l.add(m.top ? 0 : pinned, m);
			if (m.book.equals(k.id) && m.top) pinned++;
		}
		return l;
	}

	private void comments(Book k, String start, String count) {
		List<Cmt> l = bookComments(k);
		e("totalRecordCount", l.size());
		if (!l.isEmpty()) o("CommentList");
		for (Cmt m : page(l, start, count, 20)) comment(m);
		if (!l.isEmpty()) c("CommentList");
	}

	/** One comment, its floor counted in posting order; isCream comes last, as the comment list needs. */
	private void comment(Cmt m) {
		int floor = 0;
		for (Cmt x : comments.subList(0, comments.indexOf(m) + 1)) floor += x.book.equals(m.book) ? 1 : 0;
		w("Comment", "commentID", m.id, "fromUser", m.user, "time", m.time, "content", m.text, "order", floor,
				"flowerValue", m.up, "eggValue", m.down, "isTop", m.top ? "1" : "0", "isCream", m.cream ? "1" : "0");
	}

	/** The friend's number of a recommendation or gift; it must be given. */
	private static String phone(String body) {
		String s = val(body, "msisdn");
		if (s == null || s.length() == 0) throw new IllegalArgumentException();
		return s;
	}

	/** Books whose name, author or description has the keyword (searchType 2: the author); a keyword that finds some turns hot. */
	private void search(String body) {
		final String kw = need(val(body, "searchContent")), types = String.valueOf(val(body, "contentType"));
		final boolean author = "2".equals(val(body, "searchType")), any = !types.contains("1") && !types.contains("2");
		if (kw.length() == 0) throw new IllegalArgumentException();
		List<Book> l = books(k -> (any || types.contains(k.type)) && (find("A", k.author)[2].contains(kw) || !author && (k.name.contains(kw) || k.desc.contains(kw))));
		if (!l.isEmpty() && rec("S", s -> s[2].equals(kw)).isEmpty()) rec("S").add(0, new String[] {"S", author ? "2" : "1", kw});
		e("totalRecordCount", l.size());
		for (Book k : page(l, val(body, "start"), val(body, "count"), 20)) {
			w("ContentInfo", "contentID", k.id, "name", k.name, "authorID", k.author, "authorName", find("A", k.author)[2], "description", k.desc);
		}
	}

	/** A page of messages; their text is XML as in the data set (<content contentid=".."> names a book). */
	private void messages(String start, String count) {
		List<String[]> l = rec("G");
		e("totalRecordCount", l.size(), "unreadRecordCount", rec("G", m -> !m[6].equals("true")).size());
		if (!l.isEmpty()) o("MessageList");
		for (String[] m : page(l, start, count, 20)) {
			w("Message", "messageID", m[1], "messageType", m[2], "isRead", m[6], "fromUser", m[3], "fromUserName", m[4], "time", m[5], "content", m[7]);
		}
		if (!l.isEmpty()) c("MessageList");
	}

	// ---- images ----

	static int color(String seed) {
		return 0x404040 | (seed.hashCode() * 0x9E3779B1 & 0xBFBFBF);
	}

	/** A plain PNG: a coloured face (shaded on a cover, n 0, so that it takes over 1 KB as real covers do), a dark border and n dark squares at the top (the page number). */
	static byte[] png(int w, int h, int rgb, int n) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				boolean dark = x < 3 || y < 3 || x >= w - 3 || y >= h - 3 || y >= 10 && y < 20 && x >= 10 && (x - 10) % 14 < 10 && (x - 10) / 14 < n;
				im.setRGB(x, y, dark ? 0x202020 : n == 0 ? rgb ^ (x * y & 0x1f) : rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "png", out);
		return out.toByteArray();
	}

	/**
	 * The comic file of a chapter: the paged container that unnamed.BitmapDecoder reads, laid out
	 * as the viewer (ReaderView) fetches it by HTTP Range: bytes 0-71, the index at 72, then a
	 * page. All numbers little-endian:
	 *   0..23   header: "CMIC", int index position (72), int page count, int file size (at 12),
	 *           int info position (24), byte 0, version 4 (byte 21), has index 1 (22), has extra 0 (23)
	 *   24..71  info (BitmapDecoder's info): "CMIC", major 4 and minor 0 (bytes 4, 5), bytes 6, 7
	 *           = 0 (not scrambled), int 48 (its length), short page count (at 12), the size record
	 *           at 16 (8 zero bytes, short tile width, tile height, page width, page height), zeros,
	 *           short 16 and short 16 (at 44, 46: position and length of the size record)
	 *   72..    index, 8 bytes a page: flag 1, 0, 24-bit length, 24-bit position in the file
	 *   then    the pages, one PNG each
	 */
	static byte[] comicFile(Chapter ch) throws IOException {
		int w = 240, h = 320, n = ch.pics, at = 72 + n * 8;
		List<byte[]> pics = new ArrayList<byte[]>();
		for (int i = 0; i < n; i++) {
			pics.add(png(w, h, color(ch.id + i), i + 1));
			at += pics.get(i).length;
		}
		ByteBuffer f = ByteBuffer.allocate(at).order(ByteOrder.LITTLE_ENDIAN);
		f.put("CMIC".getBytes("US-ASCII")).putInt(72).putInt(n).putInt(at).putInt(24).put(new byte[] {0, 4, 1, 0});
		f.put("CMIC".getBytes("US-ASCII")).put(new byte[] {4, 0, 0, 0}).putInt(48).putShort((short) n).position(24 + 16 + 8);
		f.putShort((short) w).putShort((short) h).putShort((short) w).putShort((short) h).position(24 + 44);
		f.putShort((short) 16).putShort((short) 16);
		int pos = 72 + n * 8;
		for (byte[] p : pics) {
			f.put(new byte[] {1, 0, (byte) p.length, (byte) (p.length >> 8), (byte) (p.length >> 16), (byte) pos, (byte) (pos >> 8), (byte) (pos >> 16)});
			pos += p.length;
		}
		for (byte[] p : pics) f.put(p);
		return f.array();
	}
}
