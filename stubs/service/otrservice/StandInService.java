// Stand-in for the recording web service, which cannot be had. A small working replacement on the
// JDK's HTTP server: state in memory (ServiceState), seeded from stubs/service/seed.txt, each
// request answered from that state in the formats the app's parsers read. Start it with
// StandInService.start(port) (0 = any free port) or main(port); point the app at it with
// -Dotr.service=http://127.0.0.1:<port>.
package otrservice;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import otrservice.ServiceState.Account;
import otrservice.ServiceState.Format;
import otrservice.ServiceState.Show;
import otrservice.ServiceState.Tier;

public final class StandInService {
    public static final int DEFAULT_PORT = 18731;
    private static final String SEED = "stubs/service/seed.txt";
    private static final String COOKIE = "OTRSESSION";
    private static final String WIN = "windows-1252";
    private static final String NOT_LOGGED_IN = "NOT_LOGGED_IN";

    private interface Handler {
        void handle(Call call) throws IOException;
    }

    private final ServiceState state;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Handler> routes = new HashMap<>();

    private StandInService(int port, Path seed) throws IOException {
        state = new ServiceState(seed);
        String api = "/downloader/api/";
        String android = api + "android/";
        routes.put(android + "apikey.php", c -> text(c, state.apiKey));
        routes.put(android + "login.php", this::login);
        routes.put(android + "signup.php", this::signUp);
        routes.put(android + "account.php", this::account);
        routes.put(android + "stations.php", this::stations);
        routes.put(android + "epg_export.php", this::epgExport);
        routes.put(android + "epg.php", this::epg);
        routes.put(android + "search.php", this::search);
        routes.put(android + "highlights.php", this::highlights);
        routes.put(android + "happyhour.php", c -> xml(c, "<OTR><START>" + state.happyStart + "</START><END>" + state.happyEnd + "</END></OTR>"));
        routes.put(android + "version.php", this::version);
        routes.put(android + "screenshot.php", this::screenshot);
        routes.put(android + "formats.php", this::formats);
        routes.put(api + "formats.php", this::formats);
        routes.put(api + "request_file.php", this::formats);
        routes.put(api + "request_file2.php", this::formats);
        routes.put(api + "request_file3.php", this::formats);
        routes.put(android + "mirrors.php", this::mirrors);
        routes.put(android + "download.php", this::download);
        routes.put(android + "homeload.php", this::homeload);
        routes.put(android + "record.php", this::record);
        routes.put(android + "unrecord.php", this::unrecord);
        routes.put(android + "recordings.php", c -> recordings(c, true));
        routes.put(android + "recorded.php", c -> recordings(c, false));
        routes.put(android + "wishlists.php", this::wishlists);
        routes.put(android + "ftppushs.php", this::ftpPushes);
        routes.put(android + "ftppush.php", this::ftpPush);
        routes.put(api + "deleteftppush.php", this::deleteFtpPush);
        routes.put(android + "premium.php", this::premiumPlans);
        routes.put(android + "premium_book.php", this::bookPremium);
        routes.put(android + "watchlist.php", c -> json(c, state.flixMeta(), null));
        routes.put(android + "watchlist_shows.php", c -> json(c, state.flixShows(null, origin(c)), "JSON-Length"));
        routes.put(android + "watchlist_search.php", c -> json(c, state.flixShows(c.param("searchtext"), origin(c)), "JSON-Length"));
        routes.put(android + "watchlist_buy.php", this::buyEpisode);
        routes.put(android + "watchlist_file.php", this::episodeFile);
        routes.put("/quelle_neu1.php", this::decodeKey);
        routes.put("/_ah/api/api/v1/proxy", this::decodeProxy);
        routes.put("/otrkeyfinder/", this::mirrorSearch);
        routes.put("/show.php", this::showPage);
        routes.put("/apks/android/app.apk", c -> file(c, "app.apk", state.data("app.apk")));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-service");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
    }

    /** Starts the service on the port (0 = any free port) with the seed file of the project. */
    public static StandInService start(int port) {
        return start(port, Paths.get(SEED));
    }

    public static StandInService start(int port, Path seed) {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true"); // placeholder images need no display
        }
        try {
            return new StandInService(port, seed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        StandInService service = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stand-in recording service on http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + service.getPort() + "/ (app: -Dotr.service=http://"
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + service.getPort() + ")");
    }

    // ---------------------------------------------------------------- request plumbing

    /** One request: method, path, parameters (query and form body) and the session's account. */
    private static final class Call {
        final HttpExchange exchange;
        final String method, path, rawQuery;
        final Map<String, String> params = new HashMap<>();
        final Account account;

        Call(HttpExchange exchange, ServiceState state) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            URI uri = exchange.getRequestURI();
            path = uri.getPath() == null ? "/" : uri.getPath().replaceAll("/{2,}", "/");
            rawQuery = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            parse(rawQuery);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if ("POST".equals(method) && type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(ServiceState.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            }
            Account found = null;
            List<String> cookies = exchange.getRequestHeaders().get("Cookie");
            if (cookies != null) {
                for (String header : cookies) {
                    for (String cookie : header.split(";")) {
                        String[] kv = cookie.trim().split("=", 2);
                        if (kv.length == 2 && COOKIE.equals(kv[0])) found = state.sessions.get(kv[1]);
                    }
                }
            }
            account = found;
        }

        private void parse(String query) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        long number(String name) {
            try {
                return Long.parseLong(param(name).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /** The value as sent, not decoded. */
        String raw(String name) {
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
            }
            return "";
        }
    }

    private void dispatch(HttpExchange exchange) {
        try {
            Call call = new Call(exchange, state);
            Handler handler = routes.get(call.path);
            if (handler != null) {
                handler.handle(call);
            } else if (call.path.startsWith("/files/") || call.path.startsWith("/mirror/")) {
                servedFile(call);
            } else if (call.path.startsWith("/avatar/")) {
                avatar(call);
            } else if (call.path.matches("(?i).*\\.(jpe?g|png|gif)")) {
                image(call, call.path);
            } else {
                reply(call, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // the reply was already under way
            }
        } finally {
            exchange.close();
        }
    }

    private static void reply(Call c, int status, String type, byte[] body, String... headers) throws IOException {
        Headers h = c.exchange.getResponseHeaders();
        for (int i = 0; i + 1 < headers.length; i += 2) h.add(headers[i], headers[i + 1]);
        if (type != null) h.set("Content-Type", type);
        if ("HEAD".equals(c.method) || body == null || body.length == 0) {
            c.exchange.sendResponseHeaders(status, -1);
            return;
        }
        c.exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = c.exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void text(Call c, String text) throws IOException {
        reply(c, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void xml(Call c, String xml) throws IOException {
        reply(c, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void json(Call c, String json, String lengthHeader) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        if (lengthHeader == null) reply(c, 200, "application/json; charset=utf-8", body);
        else reply(c, 200, "application/json; charset=utf-8", body, lengthHeader, String.valueOf(body.length));
    }

    /** The address the client reached this service at (for links handed on to other apps). */
    private static String origin(Call c) {
        String host = c.exchange.getRequestHeaders().getFirst("Host");
        return host == null ? ServiceState.ORIGIN : "http://" + host;
    }

    /** Answers NOT_LOGGED_IN and returns null when the request has no session. */
    private static Account session(Call c) throws IOException {
        if (c.account == null) text(c, NOT_LOGGED_IN);
        return c.account;
    }

    /** Answers the checksum error and returns false when "cs" is not the key apikey.php hands out. */
    private boolean checksum(Call c) throws IOException {
        if (state.apiKey.equals(c.param("cs"))) return true;
        reply(c, 200, "text/plain; charset=" + WIN, "Fehler: Prüfsumme ungültig".getBytes(WIN));
        return false;
    }

    static String decode(String text, String charset) {
        try {
            return URLDecoder.decode(text, charset);
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return text;
        }
    }

    static String encode(String text, String charset) {
        try {
            return URLEncoder.encode(text, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String el(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    // ---------------------------------------------------------------- account

    private void login(Call c) throws IOException {
        String[] result = state.login(c.param("email"), c.param("password"));
        if (result[1] == null) {
            text(c, result[0]);
        } else {
            reply(c, 200, "text/plain; charset=utf-8", result[0].getBytes(StandardCharsets.UTF_8),
                    "Set-Cookie", COOKIE + "=" + result[1] + "; Path=/; HttpOnly");
        }
    }

    private void signUp(Call c) throws IOException {
        String[] result = state.signUp(c.param("email"));
        xml(c, "<OTR>" + el("OK", "ACCOUNT_CREATED".equals(result[0]) ? 1 : 0) + el("MESSAGE", result[0])
                + el("PASSWORD", result[1]) + "</OTR>");
    }

    private void account(Call c) throws IOException {
        Account a = session(c);
        if (a == null) return;
        if (!c.param("email").isEmpty() && !c.param("email").equalsIgnoreCase(a.email)) {
            text(c, "USER_NOT_FOUND");
            return;
        }
        synchronized (state) {
            boolean premium = ServiceState.premium(a);
            xml(c, "<OTR>" + el("ID", a.id) + el("EMAIL", a.email) + el("STATUS", premium ? "premium" : "basic")
                    + el("UNTIL", a.premiumUntil > 0 ? a.premiumUntil : a.created) + el("GWP", a.points)
                    + el("DECODINGS", premium ? 100 : 10) + "</OTR>");
        }
    }

    private void bookPremium(Call c) throws IOException {
        Account a = session(c);
        if (a == null) return;
        String result = state.bookPlan(a, c.param("plan"));
        xml(c, result.matches("\\d+") ? "<OTR>" + el("VALID_UNTIL", result) + "</OTR>" : "<OTR>" + el("ERRORMESSAGE", result) + "</OTR>");
    }

    private void premiumPlans(Call c) throws IOException {
        StringBuilder b = new StringBuilder("<OTR><PREMIUMPLANS>");
        for (ServiceState.Plan p : state.plans) {
            b.append('<').append(p.tag).append('>').append(el("CAPTION", p.caption)).append(el("COSTS", p.costs))
                    .append(el("MONTHS", p.months)).append(el("DECODINGS", p.decodings)).append("</").append(p.tag).append('>');
        }
        xml(c, b.append("</PREMIUMPLANS></OTR>").toString());
    }

    private void avatar(Call c) throws IOException {
        String name = c.path.substring("/avatar/".length());
        if (!name.endsWith(".json")) {
            image(c, c.path);
            return;
        }
        String hash = name.substring(0, name.length() - 5);
        synchronized (state) {
            for (Account a : state.accounts.values()) {
                if (!ServiceState.md5(a.email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).equals(hash)) continue;
                String local = a.email.substring(0, a.email.indexOf('@'));
                String[] parts = local.split("[._-]");
                String given = capital(parts[0]);
                String family = parts.length > 1 ? capital(parts[parts.length - 1]) : "Nutzer";
                json(c, "{\"entry\":[{\"id\":\"" + a.id + "\",\"hash\":\"" + hash + "\",\"displayName\":" + ServiceState.json(local)
                        + ",\"name\":{\"givenName\":" + ServiceState.json(given) + ",\"familyName\":" + ServiceState.json(family)
                        + ",\"formatted\":" + ServiceState.json(given + " " + family) + "}}]}", null);
                return;
            }
        }
        reply(c, 404, "text/plain; charset=utf-8", "User not found".getBytes(StandardCharsets.UTF_8));
    }

    private static String capital(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private void version(Call c) throws IOException {
        xml(c, "<OTR>" + el("VERSIONCODE", state.update[0]) + el("VERSIONNAME", state.update[1]) + el("TIMESTAMP", state.update[2])
                + el("CHANGELOG", state.update[3]) + el("URL", "https://www.media-app.example/apks/android/app.apk") + "</OTR>");
    }

    // ---------------------------------------------------------------- stations and EPG

    private void stations(Call c) throws IOException {
        List<String> titles = new ArrayList<>();
        if ("favorites".equals(c.param("type"))) {
            Account a = session(c);
            if (a == null) return;
            synchronized (state) {
                if (a.favorites != null) titles.addAll(a.favorites);
            }
            for (int i = 0; titles.isEmpty() && i < Math.min(12, state.stations.size()); i++) titles.add(state.stations.get(i).title);
            if (titles.isEmpty()) titles.add(state.stations.get(0).title);
        } else {
            for (ServiceState.Station s : state.stations) titles.add(s.title);
        }
        StringBuilder b = new StringBuilder("<OTR>");
        for (String title : titles) {
            int i = state.stationIndex(title);
            if (i < 0) continue;
            ServiceState.Station s = state.stations.get(i);
            b.append("<ITEM>").append(el("TITLE", s.title)).append(el("COUNTRY", s.country)).append(el("LANGUAGE", s.language)).append("</ITEM>");
        }
        xml(c, b.append("</OTR>").toString());
    }

    /** One EPG item. Compact and URL-encoded texts for the export; one tag a line and plain texts by id. */
    private String epgItem(Show s, boolean export) {
        String nl = export ? "" : "\n";
        String title = s.template.title, station = s.stationTitle, genre = s.template.genre, text = s.template.text;
        if (export) {
            title = encode(title, WIN);
            station = encode(station, WIN);
            genre = encode(genre, WIN);
            text = encode(text, WIN);
        }
        return "<ITEM>" + nl + el("ID", s.id) + nl + el("BEGIN", s.begin) + nl + el("END", s.end) + nl
                + el("DURATION", s.template.minutes) + nl + el("STATION", station) + nl + el("TITLE", title) + nl
                + el("TYP", genre) + nl + el("TEXT", text) + nl + el("HIGHLIGHT", state.isHighlight(s) ? 1 : 0) + nl
                + el("WEEKDAY", ServiceState.weekday(s)) + nl + el("WDH", s.repeat ? 1 : 0) + nl + el("PROGRAMINGS", state.programmings(s)) + nl
                + el("RATING", s.template.stars) + nl + el("REQUESTFILE", encode(state.formatsUrl(s), "UTF-8")) + nl
                + el("DOWNLOADLINK", ServiceState.ORIGIN + "/otrkeyfinder/?search=" + encode(s.template.title, "UTF-8")) + nl
                + el("INFOLINK", ServiceState.ORIGIN + "/show.php?id=" + s.id) + nl
                + el("PROGRAMLINK", ServiceState.ORIGIN + "/show.php?id=" + s.id) + nl + "</ITEM>";
    }

    private static void epgReply(Call c, String items) throws IOException {
        reply(c, 200, "text/xml; charset=" + WIN,
                ("<?xml version=\"1.0\" encoding=\"" + WIN + "\"?><OTR>" + items + "</OTR>").getBytes(WIN));
    }

    /** EPG of the stations for the date and the day after. */
    private void epgExport(Call c) throws IOException {
        if (!checksum(c)) return;
        LocalDate date;
        try {
            date = LocalDate.parse(c.param("date"));
        } catch (RuntimeException e) {
            date = LocalDate.now(ServiceState.ZONE);
        }
        StringBuilder b = new StringBuilder();
        for (String name : c.raw("stations").split(",")) {
            int station = state.stationIndex(decode(name, WIN));
            if (station < 0) continue;
            for (int d = 0; d < 2; d++) {
                for (Show s : state.day(station, date.plusDays(d))) b.append(epgItem(s, true));
            }
        }
        epgReply(c, b.toString());
    }

    private void epg(Call c) throws IOException {
        if (!checksum(c)) return;
        Show s = state.show(c.number("id"));
        epgReply(c, s == null ? "" : "\n" + epgItem(s, false) + "\n");
    }

    private void search(Call c) throws IOException {
        String term = c.param("title").trim().toLowerCase(Locale.ROOT);
        boolean future = "1".equals(c.param("future"));
        LocalDate today = LocalDate.now(ServiceState.ZONE);
        long now = ServiceState.now();
        List<Show> found = new ArrayList<>();
        if (!term.isEmpty()) {
            for (Show s : state.shows(future ? today : today.minusDays(7), future ? today.plusDays(7) : today)) {
                if ((future ? s.begin > now : s.end < now) && s.template.title.toLowerCase(Locale.ROOT).contains(term)) found.add(s);
            }
        }
        found.sort((a, b) -> future ? Long.compare(a.begin, b.begin) : Long.compare(b.begin, a.begin));
        StringBuilder b = new StringBuilder("<OTR>");
        for (Show s : found.subList(0, Math.min(100, found.size()))) {
            b.append("<SHOW>").append(el("EPGID", s.id)).append(el("BEGIN", s.begin)).append(el("END", s.end))
                    .append(el("TEXT", s.template.text)).append(el("STATION", s.stationTitle)).append(el("TITLE", s.template.title))
                    .append(el("FILEREQUEST", future ? "COMING_SOON" : encode(state.formatsUrl(s), "UTF-8")))
                    .append(el("PROGRAMLINK", encode(ServiceState.ORIGIN + "/show.php?id=" + s.id, "UTF-8"))).append("</SHOW>");
        }
        xml(c, b.append("</OTR>").toString());
    }

    private void highlights(Call c) throws IOException {
        LocalDate today = LocalDate.now(ServiceState.ZONE);
        long now = ServiceState.now();
        List<Show> upcoming = state.shows(today, today.plusDays(2));
        upcoming.sort((a, b) -> Long.compare(a.begin, b.begin));
        StringBuilder b = new StringBuilder("<OTR>");
        for (String title : state.highlights) {
            for (Show s : upcoming) {
                if (s.begin <= now || !s.template.title.equals(title)) continue;
                b.append("<ITEM>").append(el("EPGID", s.id)).append(el("TITLE", s.template.title)).append(el("START", s.begin))
                        .append(el("SCREENSHOT", encode(ServiceState.ORIGIN + state.thumbnailPath(s, "B"), "UTF-8")))
                        .append("<PREVIEWVIDEO/></ITEM>");
                break;
            }
        }
        xml(c, b.append("</OTR>").toString());
    }

    private void screenshot(Call c) throws IOException {
        if (!checksum(c)) return;
        Show s = state.show(c.number("epgid"));
        String size = c.param("size").matches("[A-Za-z0-9]{1,2}") ? c.param("size") : "B";
        String location = s != null ? state.thumbnailPath(s, size) : "/thumbs/none/" + c.number("epgid") + "____" + size + ".jpg";
        reply(c, 302, null, null, "Location", location);
    }

    /** A plain generated PNG whose colour follows the path. */
    private static void image(Call c, String path) throws IOException {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(Math.floorMod(path.hashCode(), 360) / 360f, 0.35f, 0.55f));
        g.fillRect(0, 0, 320, 180);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        reply(c, 200, "image/png", out.toByteArray(), "Cache-Control", "max-age=86400");
    }

    private void showPage(Call c) throws IOException {
        Show s = state.show(c.number("id"));
        String body = s == null ? "<p>Unbekannte Sendung</p>" : "<h1>" + esc(s.template.title) + "</h1><p>" + esc(s.stationTitle)
                + ", " + ServiceState.local(s.begin) + "</p><p>" + esc(s.template.text) + "</p>";
        reply(c, 200, "text/html; charset=utf-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- formats and downloads

    private void formats(Call c) throws IOException {
        Account a = session(c);
        if (a == null) return;
        Show s = state.show(c.number("epgid"));
        if (s == null) {
            text(c, "NOT_FOUND");
            return;
        }
        if (!state.available(s)) {
            text(c, s.end > ServiceState.now() ? "NOT_READY" : "DELETED");
            return;
        }
        StringBuilder b = new StringBuilder("<OTR>");
        for (Format f : state.formats) {
            String name = ServiceState.filename(s, f);
            byte[] data = state.data(name);
            // SIZE in KiB; a link ends with the file name; a tier the account cannot pay comes without a link.
            // A link is handed on to players and downloaders: it points at the address the app reached and
            // opens without the session, for this account and this show, format and tier only (its key).
            b.append('<').append(f.key).append('>').append(el("FORMATCAPTION", f.caption)).append(el("FILENAME", name))
                    .append(el("SIZE", data.length / 1024)).append(el("MD5", ServiceState.md5(data))).append("<DOWNLOADS>");
            for (Tier t : state.tiers) {
                b.append("<ITEM>").append(el("TITLE", t.title));
                if (state.affordable(a, s, f, t)) {
                    String link = "epgid=" + s.id + "&format=" + f.key + "&tier=" + t.index;
                    b.append(el("URL", origin(c) + "/downloader/api/android/download.php?" + link + "&user=" + encode(a.email, "UTF-8")
                            + "&key=" + state.linkKey(a, link) + "&file=" + name));
                }
                b.append(el("COSTS", t.costs + " Cent")).append(el("STREAM", f.stream ? 1 : 0)).append("</ITEM>");
            }
            b.append("</DOWNLOADS>").append(el("INFOTEXT", f.caption + ", " + s.template.minutes + " Minuten"))
                    .append(el("SCREENSHOT", ServiceState.ORIGIN + state.thumbnailPath(s, "2")))
                    .append(el("SCREENSHOT_HQ", ServiceState.ORIGIN + state.thumbnailPath(s, "B"))).append("</").append(f.key).append('>');
        }
        xml(c, b.append("</OTR>").toString());
    }

    /** Mirror links of a show that is over (free, no login). */
    private void mirrors(Call c) throws IOException {
        Show s = state.show(c.number("epgid"));
        StringBuilder b = new StringBuilder("<OTR>");
        if (s != null && s.end <= ServiceState.now()) {
            for (Format f : state.formats) {
                if (f.stream) continue;
                b.append("<ITEM>").append(el("FORMAT", f.key))
                        .append(el("URL", ServiceState.ORIGIN + "/mirror/" + ServiceState.filename(s, f))).append("</ITEM>");
            }
        }
        xml(c, b.append("</OTR>").toString());
    }

    /**
     * Buys the tier of a format (once) for the session's account, or without a session for the account the
     * link was handed to (user, key), and redirects to the file; errors come as X-OTR-Error headers
     * (24 premium only, 901 no flatrate, 803 no priority download left, 3 file being prepared: ask again).
     * A free (queue) download answers 503 with X-OTR-Queueposition until its turn.
     */
    private void download(Call c) throws IOException {
        Account a = c.account != null ? c.account : state.account(c.param("user"));
        if (a == null || (c.account == null && !state.linkKey(a, "epgid=" + c.param("epgid") + "&format="
                + c.param("format") + "&tier=" + c.param("tier")).equals(c.param("key")))) {
            reply(c, 403, "text/plain; charset=utf-8", NOT_LOGGED_IN.getBytes(StandardCharsets.UTF_8),
                    "X-OTR-Error-Code", "10", "X-OTR-Error-Message", NOT_LOGGED_IN);
            return;
        }
        String[] result = purchase(a, c.number("epgid"), c.param("format"), (int) c.number("tier"));
        if (result[0] != null) {
            String code = "PREMIUM_ONLY".equals(result[0]) ? "24" : "NO_FLATRATE".equals(result[0]) ? "901"
                    : "NO_PRIORITY_LEFT".equals(result[0]) ? "803" : "NOT_ENOUGH_POINTS".equals(result[0]) ? "30"
                    : "NOT_READY".equals(result[0]) ? "41" : "40";
            reply(c, 200, "text/plain; charset=utf-8", result[0].getBytes(StandardCharsets.UTF_8),
                    "X-OTR-Error-Code", code, "X-OTR-Error-Message", result[0]);
            return;
        }
        if (state.prepare(result[1]) && "HEAD".equals(c.method)) {
            reply(c, 200, "text/plain; charset=utf-8", null, "X-OTR-Error-Code", "3", "X-OTR-Error-Message", "PREPARING");
            return;
        }
        // a free download waits its turns in the queue: 503 with the position, counted down per GET
        Integer turns = state.queued.get(result[1]);
        if ("GET".equals(c.method) && turns != null && turns > 0) {
            state.queued.put(result[1], turns - 1);
            reply(c, 503, "text/plain; charset=utf-8", "QUEUED".getBytes(StandardCharsets.UTF_8),
                    "X-OTR-Queueposition", String.valueOf(turns));
            return;
        }
        reply(c, 302, null, null, "Location", "/files/" + result[1] + "/" + state.files.get(result[1]));
    }

    private String[] purchase(Account a, long epgId, String formatKey, int tierIndex) {
        Show s = state.show(epgId);
        Format f = state.format(formatKey);
        Tier t = state.tier(tierIndex);
        if (s == null || f == null || t == null) return new String[]{"NOT_FOUND", null};
        return state.buy(a, s, f, t);
    }

    /** /files/TOKEN/NAME (bought) and /mirror/NAME (free): the generated file, with Range support. */
    private void servedFile(Call c) throws IOException {
        String rest = c.path.substring(c.path.indexOf('/', 1) + 1);
        String name = rest;
        if (c.path.startsWith("/files/")) {
            int slash = rest.indexOf('/');
            name = slash < 0 ? null : state.files.get(rest.substring(0, slash));
            if (name == null || !name.equals(rest.substring(slash + 1))) name = null;
        } else if (!name.matches("[A-Za-z0-9_.-]+\\.otrkey")) {
            name = null;
        }
        if (name == null) {
            reply(c, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        file(c, name, state.data(name));
    }

    private static void file(Call c, String name, byte[] data) throws IOException {
        String range = c.exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        String type = name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            reply(c, 200, type, data, "Accept-Ranges", "bytes");
            return;
        }
        long start, end;
        if (m.group(1).isEmpty()) {
            start = Math.max(0, data.length - Long.parseLong(m.group(2)));
            end = data.length - 1;
        } else {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Long.parseLong(m.group(2)));
        }
        if (start >= data.length || start > end) {
            reply(c, 416, null, null, "Content-Range", "bytes */" + data.length);
            return;
        }
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(data, (int) start, part, 0, part.length);
        reply(c, 206, type, part, "Accept-Ranges", "bytes", "Content-Range", "bytes " + start + "-" + end + "/" + data.length);
    }

    /** Sends a download to the user's hoster: the url is one of the download links of formats.php. */
    private void homeload(Call c) throws IOException {
        Account a = session(c);
        if (a == null) return;
        Map<String, String> link = new HashMap<>();
        try {
            String query = new URI(c.param("url").trim()).getRawQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) link.put(pair.substring(0, eq), decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (Exception e) {
            text(c, "ERROR");
            return;
        }
        long epgId;
        int tier;
        try {
            epgId = Long.parseLong(link.get("epgid"));
            tier = Integer.parseInt(link.get("tier"));
        } catch (RuntimeException e) {
            text(c, "ERROR");
            return;
        }
        String[] result = purchase(a, epgId, link.get("format"), tier);
        text(c, result[0] == null ? "OK" : result[0]);
    }

    // ---------------------------------------------------------------- recordings and wishlists

    private void record(Call c) throws IOException {
        Account a = session(c);
        if (a == null) return;
        xml(c, "<OTR>" + el("EPGID", c.number("epgid")) + el("RESULT", state.record(a, c.number("epgid"))) + "</OTR>");
    }

    private void unrecord(Call c) throws IOException {
        Account a = session(c);
        if (a == null) return;
        xml(c, "<OTR>" + el("EPGID", c.number("epgid")) + el("RESULT", state.unrecord(a, c.number("epgid")) ? "DELETED" : "NOT_FOUND") + "</OTR>");
    }

    /** Recordings still to come or running (upcoming) or over (recorded): FILE items. */
    private void recordings(Call c, boolean upcoming) throws IOException {
        Account a = session(c);
        if (a == null) return;
        long now = ServiceState.now();
        StringBuilder b = new StringBuilder("<OTR>");
        synchronized (state) {
            for (Map.Entry<Long, int[]> r : a.recordings.entrySet()) {
                Show s = state.show(r.getKey());
                if (s == null || (s.end > now) != upcoming) continue;
                int downloads = r.getValue()[0], decodings = r.getValue()[1];
                boolean deleted = !upcoming && !state.available(s);
                String status = upcoming ? (s.begin > now ? "Geplant" : "Läuft") : deleted ? "Gelöscht"
                        : decodings > 0 ? "Dekodiert" : downloads > 0 ? "Heruntergeladen" : "Aufgenommen";
                b.append("<FILE>").append(el("EPGID", s.id)).append(el("STATION", s.stationTitle)).append(el("TITLE", s.template.title))
                        .append(el("GENRE", s.template.genre)).append(el("BEGIN", s.begin)).append(el("END", s.end))
                        .append(el("DECODECOUNT", decodings)).append(el("DOWNLOADCOUNT", downloads)).append(el("STATUS", status))
                        .append(el("DELETED", deleted ? 1 : 0)).append(el("FILEREQUEST", encode(state.formatsUrl(s), "UTF-8")))
                        .append("</FILE>");
            }
        }
        xml(c, b.append("</OTR>").toString());
    }

    private void wishlists(Call c) throws IOException {
        Account a = session(c);
        if (a == null) return;
        StringBuilder b = new StringBuilder("<OTR>");
        synchronized (state) {
            for (ServiceState.Wish w : a.wishes) {
                b.append("<WISHLIST>").append(el("ID", w.id)).append(el("TERM", w.term)).append(el("CREATED", w.created))
                        .append(el("CREATED_NICE", ServiceState.local(w.created).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))))
                        .append("</WISHLIST>");
            }
        }
        xml(c, b.append("</OTR>").toString());
    }

    // ---------------------------------------------------------------- FTP pushes

    private void ftpPushes(Call c) throws IOException {
        Account a = session(c);
        if (a == null) return;
        StringBuilder b = new StringBuilder("<OTR>");
        synchronized (state) {
            for (ServiceState.Push p : a.pushes) {
                b.append("<ITEM>").append(el("FTPPUSH_ID", p.id)).append(el("FILENAME", p.filename)).append(el("HOST", p.host))
                        .append(el("MESSAGE", p.message)).append(el("ADDED", p.added)).append(el("LASTTRY", p.lastTry))
                        .append(el("RETRIES", p.retries))
                        .append(el("DELETELINK", ServiceState.API + "deleteftppush.php?ftppush_id=" + p.id))
                        .append(el("SUCCESS", p.success)).append("</ITEM>");
            }
        }
        xml(c, b.append("</OTR>").toString());
    }

    private void ftpPush(Call c) throws IOException {
        Account a = session(c);
        if (a == null) return;
        xml(c, "<OTR>" + el("RESULT", state.push(a, c.param("filename"), c.param("host"))) + "</OTR>");
    }

    private void deleteFtpPush(Call c) throws IOException {
        if (!checksum(c)) return;
        Account a = session(c);
        if (a == null) return;
        text(c, state.deletePush(a, c.number("ftppush_id")) ? "OK" : "NOT_FOUND");
    }

    // ---------------------------------------------------------------- Flix

    private void buyEpisode(Call c) throws IOException {
        Account a = session(c);
        if (a == null) return;
        text(c, state.buyEpisode(a, (int) c.number("series"), (int) c.number("season"), (int) c.number("episode")));
    }

    private void episodeFile(Call c) throws IOException {
        file(c, "flix_" + c.number("series") + "_" + c.number("season") + "_" + c.number("episode") + ".mp4",
                state.data("flix_" + c.number("series") + "_" + c.number("season") + "_" + c.number("episode") + ".mp4"));
    }

    // ---------------------------------------------------------------- decoder key and mirror search

    /** The query is the decoder's request itself (code=K=V&K=V...). */
    private void decodeKey(Call c) throws IOException {
        String request = c.rawQuery.startsWith("code=") ? c.rawQuery.substring(5) : c.rawQuery;
        reply(c, 200, "text/plain; charset=iso-8859-1", state.decodeKey(request).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Same answer through the proxy: params is the Base64 request, the reply is {"data": ...}. */
    private void decodeProxy(Call c) throws IOException {
        String encoded = decode(c.raw("params").replace("+", "%2B"), "UTF-8").replaceAll("\\s", "");
        String request;
        try {
            request = new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            request = "";
        }
        json(c, "{\"data\":" + ServiceState.json(state.decodeKey(request)) + "}", null);
    }

    private void mirrorSearch(Call c) throws IOException {
        String term = c.param("search").toLowerCase(Locale.ROOT);
        StringBuilder b = new StringBuilder("<html><body><h1>Mirror</h1><ul>");
        LocalDate today = LocalDate.now(ServiceState.ZONE);
        long now = ServiceState.now();
        int count = 0;
        for (Show s : state.shows(today.minusDays(7), today)) {
            if (s.end > now || term.isEmpty() || count >= 50) continue;
            for (Format f : state.formats) {
                String name = ServiceState.filename(s, f);
                if (f.stream || !(name.toLowerCase(Locale.ROOT).contains(term) || s.template.title.toLowerCase(Locale.ROOT).contains(term))) continue;
                b.append("<li><a href=\"/mirror/").append(esc(name)).append("\">").append(esc(name)).append("</a></li>");
                count++;
            }
        }
        reply(c, 200, "text/html; charset=utf-8", b.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }
}
