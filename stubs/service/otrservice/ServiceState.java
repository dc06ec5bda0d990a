// Stand-in for the recording web service, which cannot be had: the in-memory state of the
// stand-in (accounts, stations, generated EPG, recordings, FTP pushes, plans, Flix catalogue),
// seeded from stubs/service/seed.txt. JDK only.
package otrservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ServiceState {
    static final ZoneId ZONE = ZoneId.of("Europe/Berlin");
    /** Absolute links in replies name the host the app's code names; the app maps it to its setting. */
    static final String ORIGIN = "https://www.media-archive.example";
    static final String API = ORIGIN + "/downloader/api/";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}$");
    private static final String[] WEEKDAYS = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};

    static final class Station {
        final String title, country, language;
        Station(String title, String country, String language) {
            this.title = title; this.country = country; this.language = language;
        }
    }

    static final class Template {
        final int minutes, stars;
        final String title, genre, text;
        Template(int minutes, String title, String genre, int stars, String text) {
            this.minutes = Math.max(15, minutes); this.title = title; this.genre = genre; this.stars = stars; this.text = text;
        }
    }

    static final class Show {
        long id, begin, end;
        int station;
        String stationTitle;
        Template template;
        boolean repeat; // its template was on earlier that day
    }

    static final class Account {
        int id;
        String email, password, state;
        long points, premiumUntil, created;
        final Map<Long, int[]> recordings = new LinkedHashMap<>(); // epg id -> {downloads, decodings}
        final List<Push> pushes = new ArrayList<>();
        final List<Wish> wishes = new ArrayList<>();
        final Map<String, String> purchases = new HashMap<>(); // what was bought -> file token
        int priorityLeft = -1; // priority downloads left, -1 = no limit
        List<String> favorites;
    }

    static final class Push {
        long id, added, lastTry;
        String filename, host, message;
        int retries, success;
    }

    static final class Wish {
        int id;
        String term;
        long created;
    }

    static final class Plan {
        String tag, caption;
        int costs, months, decodings;
    }

    static final class Format {
        String key, caption, suffix;
        boolean stream;
    }

    static final class Tier {
        int index, costs;
        String title;
        boolean premiumOnly;
    }

    static final class Series {
        String title, genre;
        int seasons, episodes, costs;
    }

    final List<Station> stations = new ArrayList<>();
    final Map<String, List<Template>> templates = new HashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> sessions = new ConcurrentHashMap<>();
    final List<String> highlights = new ArrayList<>();
    final List<Plan> plans = new ArrayList<>();
    final List<Format> formats = new ArrayList<>();
    final List<Tier> tiers = new ArrayList<>();
    final List<Series> series = new ArrayList<>();
    final Map<String, String> flixErrors = new LinkedHashMap<>();
    final Map<String, String> files = new ConcurrentHashMap<>(); // token -> file name
    private final Set<String> prepared = ConcurrentHashMap.newKeySet(); // tokens whose file is on the download server
    final Map<String, Integer> queued = new ConcurrentHashMap<>(); // token -> turns still to wait
    private final Map<Long, List<Show>> days = new ConcurrentHashMap<>();
    private final Map<String, byte[]> fileData = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String linkSecret = token(16);
    String apiKey = "";
    int happyStart = 0, happyEnd = 8, retentionDays = 14, queueTurns = 0;
    String[] update = {"231", "2.3.1", "0", ""};
    private int nextAccountId = 1, nextWishId = 1;
    private long nextPushId = 1000;

    ServiceState(Path seed) throws IOException {
        List<String[]> later = new ArrayList<>();
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            switch (f[0]) {
                case "apikey": apiKey = f[1]; break;
                case "happyhour": happyStart = Integer.parseInt(f[1]); happyEnd = Integer.parseInt(f[2]); break;
                case "update": update = new String[]{f[1], f[2], f[3], f.length > 4 ? f[4] : ""}; break;
                case "retention": retentionDays = Integer.parseInt(f[1]); break;
                case "queue": queueTurns = Integer.parseInt(f[1]); break;
                case "account": {
                    Account a = addAccount(f[1], f[2], f[3]);
                    a.points = Long.parseLong(f[4]);
                    a.premiumUntil = "0".equals(f[5]) ? 0 : LocalDate.parse(f[5]).atStartOfDay(ZONE).toEpochSecond();
                    break;
                }
                case "station": stations.add(new Station(f[1], f[2], f[3])); break;
                case "show":
                    templates.computeIfAbsent(f[1], k -> new ArrayList<>())
                            .add(new Template(Integer.parseInt(f[2]), f[3], f[4], Integer.parseInt(f[5]), f[6]));
                    break;
                case "highlight": highlights.add(f[1]); break;
                case "plan": {
                    Plan p = new Plan();
                    p.tag = f[1]; p.caption = f[2]; p.costs = Integer.parseInt(f[3]);
                    p.months = Integer.parseInt(f[4]); p.decodings = Integer.parseInt(f[5]);
                    plans.add(p);
                    break;
                }
                case "format": {
                    Format fm = new Format();
                    fm.key = f[1]; fm.caption = f[2]; fm.suffix = f[3]; fm.stream = "1".equals(f[4]);
                    formats.add(fm);
                    break;
                }
                case "tier": {
                    Tier t = new Tier();
                    t.index = Integer.parseInt(f[1]); t.title = f[2]; t.costs = Integer.parseInt(f[3]); t.premiumOnly = "1".equals(f[4]);
                    tiers.add(t);
                    break;
                }
                case "flix": {
                    Series s = new Series();
                    s.title = f[1]; s.genre = f[2]; s.seasons = Integer.parseInt(f[3]);
                    s.episodes = Integer.parseInt(f[4]); s.costs = Integer.parseInt(f[5]);
                    series.add(s);
                    break;
                }
                case "flixerror": flixErrors.put(f[1], f[2]); break;
                default: later.add(f); // needs stations, shows and accounts
            }
        }
        long now = now();
        for (String[] f : later) {
            Account a = accounts.get(f[1].toLowerCase(Locale.ROOT));
            if (a == null) continue;
            switch (f[0]) {
                case "recording": {
                    Show s = showAt(f[2], LocalDate.now(ZONE).plusDays(Integer.parseInt(f[3])), LocalTime.parse(f[4]));
                    if (s != null) a.recordings.put(s.id, new int[]{Integer.parseInt(f[5]), Integer.parseInt(f[6])});
                    break;
                }
                case "priority": a.priorityLeft = Integer.parseInt(f[2]); break;
                case "favorites": {
                    List<String> list = new ArrayList<>();
                    Collections.addAll(list, f[2].split(","));
                    a.favorites = list;
                    break;
                }
                case "wish": {
                    Wish w = new Wish();
                    w.id = nextWishId++; w.term = f[2]; w.created = now - Long.parseLong(f[3]) * 86400L;
                    a.wishes.add(w);
                    break;
                }
                case "ftppush": {
                    Push p = addPush(a, f[2], f[3]);
                    p.message = f[4]; p.retries = Integer.parseInt(f[5]); p.success = Integer.parseInt(f[6]);
                    p.added = now - Long.parseLong(f[7]) * 3600L; p.lastTry = p.added + 600;
                    break;
                }
                default:
            }
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    // ---------------------------------------------------------------- accounts and sessions

    private Account addAccount(String email, String password, String state) {
        Account a = new Account();
        a.id = nextAccountId++;
        a.email = email;
        a.password = password;
        a.state = state;
        a.created = now();
        accounts.put(email.toLowerCase(Locale.ROOT), a);
        return a;
    }

    synchronized Account account(String email) {
        return email == null ? null : accounts.get(email.trim().toLowerCase(Locale.ROOT));
    }

    /** @return {reply, session code or null} */
    synchronized String[] login(String email, String password) {
        Account a = account(email);
        if (a == null) return new String[]{"USER_NOT_FOUND", null};
        if ("locked".equals(a.state)) return new String[]{"LOGIN_LOCKED", null};
        if (!a.password.equals(password)) return new String[]{"PASSWORD_WRONG", null};
        if (!"active".equals(a.state)) return new String[]{"ACCOUNT_NOT_ACTIVE", null};
        String code = token(16);
        sessions.put(code, a);
        return new String[]{code, code};
    }

    /** @return {message, password} */
    synchronized String[] signUp(String email) {
        email = email == null ? "" : email.trim();
        if (email.isEmpty()) return new String[]{"EMAIL_MISSING", ""};
        if (!EMAIL.matcher(email).matches()) return new String[]{"EMAIL_NOT_VALID", ""};
        if (account(email) != null) return new String[]{"EMAIL_ALREADY_SIGNED_UP", ""};
        String password = token(5);
        addAccount(email, password, "active");
        return new String[]{"ACCOUNT_CREATED", password};
    }

    static boolean premium(Account a) {
        return a.premiumUntil > now();
    }

    /** Key of an account's download link (its epgid, format and tier): the link opens without a session. */
    String linkKey(Account a, String link) {
        return md5((linkSecret + "\n" + a.email + "\n" + link).getBytes(StandardCharsets.UTF_8));
    }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    // ---------------------------------------------------------------- EPG

    int stationIndex(String title) {
        for (int i = 0; i < stations.size(); i++) {
            if (stations.get(i).title.equalsIgnoreCase(title.trim())) return i;
        }
        return -1;
    }

    /** The station's shows of that day, from 00:00 local time on; ids encode day, station and slot. */
    List<Show> day(int station, LocalDate date) {
        return days.computeIfAbsent(date.toEpochDay() * 1000L + station, k -> generate(station, date));
    }

    private List<Show> generate(int station, LocalDate date) {
        Station st = stations.get(station);
        List<Template> list = new ArrayList<>();
        if (templates.containsKey(st.title)) list.addAll(templates.get(st.title));
        if (templates.containsKey("*")) list.addAll(templates.get("*"));
        List<Show> shows = new ArrayList<>();
        if (list.isEmpty()) return shows;
        long epochDay = date.toEpochDay();
        int offset = (int) Math.floorMod(epochDay * 7L + station * 3L, (long) list.size());
        long t = date.atStartOfDay(ZONE).toEpochSecond();
        long dayEnd = date.plusDays(1).atStartOfDay(ZONE).toEpochSecond();
        for (int slot = 0; t < dayEnd && slot < 100; slot++) {
            Show s = new Show();
            s.template = list.get((offset + slot) % list.size());
            s.repeat = slot >= list.size();
            s.id = epochDay * 100000L + station * 100L + slot;
            s.station = station;
            s.stationTitle = st.title;
            s.begin = t;
            s.end = t + s.template.minutes * 60L;
            t = s.end;
            shows.add(s);
        }
        return Collections.unmodifiableList(shows);
    }

    Show show(long id) {
        if (id <= 0) return null;
        int station = (int) (id % 100000L / 100L);
        int slot = (int) (id % 100L);
        if (station >= stations.size()) return null;
        List<Show> list = day(station, LocalDate.ofEpochDay(id / 100000L));
        return slot < list.size() ? list.get(slot) : null;
    }

    Show showAt(String station, LocalDate date, LocalTime time) {
        int index = stationIndex(station);
        if (index < 0) return null;
        long at = date.atTime(time).atZone(ZONE).toEpochSecond();
        for (Show s : day(index, date)) {
            if (s.begin <= at && at < s.end) return s;
        }
        return null;
    }

    /** Shows of all stations on the days from..to (inclusive). */
    List<Show> shows(LocalDate from, LocalDate to) {
        List<Show> all = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            for (int i = 0; i < stations.size(); i++) all.addAll(day(i, d));
        }
        return all;
    }

    synchronized int programmings(Show s) {
        int count = (int) (s.id * 7L % 40L);
        for (Account a : accounts.values()) {
            if (a.recordings.containsKey(s.id)) count++;
        }
        return count;
    }

    static ZonedDateTime local(long epochSecond) {
        return java.time.Instant.ofEpochSecond(epochSecond).atZone(ZONE);
    }

    static String weekday(Show s) {
        return WEEKDAYS[local(s.begin).getDayOfWeek().getValue() - 1];
    }

    boolean isHighlight(Show s) {
        return highlights.contains(s.template.title);
    }

    /** Downloadable: over, and not older than the retention time. */
    boolean available(Show s) {
        long now = now();
        return s.end <= now && s.end > now - retentionDays * 86400L;
    }

    String formatsUrl(Show s) {
        return API + "formats.php?epgid=" + s.id;
    }

    String thumbnailPath(Show s, String size) {
        return "/thumbs/" + local(s.begin).format(DateTimeFormatter.ofPattern("yy.MM.dd")) + "/" + s.id + "____" + size + ".jpg";
    }

    // ---------------------------------------------------------------- files

    Format format(String key) {
        for (Format f : formats) if (f.key.equals(key)) return f;
        return null;
    }

    Tier tier(int index) {
        for (Tier t : tiers) if (t.index == index) return t;
        return null;
    }

    static String slug(String text) {
        return text.replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_|_$", "");
    }

    static String filename(Show s, Format f) {
        ZonedDateTime begin = local(s.begin);
        return slug(s.template.title) + "_" + begin.format(DateTimeFormatter.ofPattern("yy.MM.dd_HH-mm")) + "_"
                + s.stationTitle.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "") + "_" + s.template.minutes
                + "_TVOON_DE" + f.suffix;
    }

    /** A small generated file for the name, the same bytes every time; an .otrkey one is encoded. */
    byte[] data(String name) {
        return fileData.computeIfAbsent(name, n -> {
            Random r = new Random(n.hashCode());
            byte[] b = new byte[96 * 1024 + Math.floorMod(n.hashCode(), 64) * 1024];
            r.nextBytes(b);
            if (n.endsWith(".otrkey")) {
                encode(n, b);
            }
            return b;
        });
    }

    /**
     * The .otrkey format of the stand-ins (ours, no real cryptography): "OTRKEYFILE", then a header
     * "FN=name&SZ=content length&OH=md5 of the decoded content&FH=md5 of the stored content&" padded
     * with spaces to byte 512, then the content, each byte XORed with the name's decoder key (its
     * characters, cycled). The decoded content is what b held from byte 512 on.
     */
    static void encode(String name, byte[] b) {
        byte[] content = Arrays.copyOfRange(b, 512, b.length);
        String decodedMd5 = md5(content);
        byte[] key = decoderKey(name).getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < content.length; i++) content[i] ^= key[i % key.length];
        byte[] header = ("OTRKEYFILE" + "FN=" + name + "&SZ=" + content.length + "&OH=" + decodedMd5 + "&FH=" + md5(content) + "&")
                .getBytes(StandardCharsets.US_ASCII);
        Arrays.fill(b, 0, 512, (byte) ' ');
        System.arraycopy(header, 0, b, 0, header.length);
        System.arraycopy(content, 0, b, 512, content.length);
    }

    static String decoderKey(String file) {
        return md5(("key:" + file).getBytes(StandardCharsets.UTF_8));
    }

    /** The show with a file of this name (any format), or null. */
    Show showOfFile(String name) {
        Matcher m = Pattern.compile("_(\\d\\d\\.\\d\\d\\.\\d\\d)_\\d\\d-\\d\\d_").matcher(name);
        if (!m.find()) return null;
        LocalDate day = LocalDate.parse(m.group(1), DateTimeFormatter.ofPattern("yy.MM.dd"));
        for (Show s : shows(day, day)) {
            for (Format f : formats) if (filename(s, f).equals(name)) return s;
        }
        return null;
    }

    /**
     * Buys a download (once per show, format and tier); deducts the tier's costs.
     *
     * @return {error or null, file token or null}
     */
    synchronized String[] buy(Account a, Show s, Format f, Tier t) {
        String key = s.id + "/" + f.key + "/" + t.index;
        String token = a.purchases.get(key);
        if (token != null) return new String[]{null, token};
        if (!available(s)) return new String[]{s.end > now() ? "NOT_READY" : "DELETED", null};
        if (t.premiumOnly && !premium(a)) return new String[]{"PREMIUM_ONLY", null};
        if (f.stream && !premium(a)) return new String[]{"NO_FLATRATE", null};
        if (t.premiumOnly && a.priorityLeft == 0) return new String[]{"NO_PRIORITY_LEFT", null};
        if (a.points < t.costs) return new String[]{"NOT_ENOUGH_POINTS", null};
        a.points -= t.costs;
        if (t.premiumOnly && a.priorityLeft > 0) a.priorityLeft--;
        int[] counts = a.recordings.get(s.id);
        if (counts != null) counts[0]++;
        token = token(16);
        a.purchases.put(key, token);
        files.put(token, filename(s, f));
        if (t.costs == 0) queued.put(token, queueTurns);
        return new String[]{null, token};
    }

    /** True the first time the bought file is asked for: it is then copied to the download server. */
    boolean prepare(String token) {
        return prepared.add(token);
    }

    /** True when the account can pay the tier (or bought it already). */
    synchronized boolean affordable(Account a, Show s, Format f, Tier t) {
        return a.points >= t.costs || a.purchases.containsKey(s.id + "/" + f.key + "/" + t.index);
    }

    /** @return "OK" or an error key */
    synchronized String buyEpisode(Account a, int seriesIndex, int season, int episode) {
        if (seriesIndex < 0 || seriesIndex >= series.size()) return "NOT_FOUND";
        Series s = series.get(seriesIndex);
        if (season < 1 || season > s.seasons || episode < 1 || episode > s.episodes) return "NOT_FOUND";
        String key = "flix/" + seriesIndex + "/" + season + "/" + episode;
        if (a.purchases.containsKey(key)) return "OK";
        if (a.points < s.costs) return "NOT_ENOUGH_POINTS";
        a.points -= s.costs;
        a.purchases.put(key, "");
        return "OK";
    }

    /** @return new premium-until time, or the error message */
    synchronized String bookPlan(Account a, String tag) {
        for (Plan p : plans) {
            if (!p.tag.equals(tag) || p.costs <= 0) continue;
            if (a.points < p.costs) return "Nicht genug Punkte: " + p.costs + " nötig, " + a.points + " vorhanden";
            a.points -= p.costs;
            a.premiumUntil = Math.max(now(), a.premiumUntil) + p.months * 30L * 86400L;
            return String.valueOf(a.premiumUntil);
        }
        return "Unbekannter Tarif";
    }

    // ---------------------------------------------------------------- recordings, pushes, decoding

    /** @return ADDED, STARTED (show is running), DOUBLE, TOO_LATE or NOT_FOUND */
    synchronized String record(Account a, long id) {
        Show s = show(id);
        if (s == null) return "NOT_FOUND";
        if (a.recordings.containsKey(id)) return "DOUBLE";
        long now = now();
        if (s.end <= now) return "TOO_LATE";
        a.recordings.put(id, new int[]{0, 0});
        return s.begin <= now ? "STARTED" : "ADDED";
    }

    synchronized boolean unrecord(Account a, long id) {
        return a.recordings.remove(id) != null;
    }

    synchronized Push addPush(Account a, String filename, String host) {
        Push p = new Push();
        p.id = nextPushId++;
        p.filename = filename;
        p.host = host;
        p.message = "Wartet auf Uebertragung";
        p.added = now();
        p.lastTry = p.added;
        a.pushes.add(p);
        return p;
    }

    /** @return ADDED, DOUBLE or ERROR */
    synchronized String push(Account a, String filename, String host) {
        if (filename.trim().isEmpty() || host.trim().isEmpty()) return "ERROR";
        for (Push p : a.pushes) {
            if (p.filename.equals(filename) && p.host.equalsIgnoreCase(host)) return "DOUBLE";
        }
        addPush(a, filename, host);
        return "ADDED";
    }

    synchronized boolean deletePush(Account a, long id) {
        for (Push p : a.pushes) {
            if (p.id == id) return a.pushes.remove(p);
        }
        return false;
    }

    /**
     * Answers a decoder key request: pairs KEY=VALUE separated by '&amp;' carrying the account
     * (EMAIL|A|E|USER|U), its password (PW|P|PASS|PASSWORD) and the file name (FN|FILE|F|FILENAME).
     * Error 1: unknown account or wrong password; 3: no show has a file of that name; 4: the
     * account neither recorded nor bought that show. A key handed out counts as a decoding.
     */
    synchronized String decodeKey(String request) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : request.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(pair.substring(0, eq).trim().toUpperCase(Locale.ROOT), StandInService.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String email = first(fields, "EMAIL", "A", "E", "USER", "U");
        String password = first(fields, "PW", "P", "PASS", "PASSWORD");
        String file = first(fields, "FN", "FILE", "F", "FILENAME");
        Account a = account(email);
        if (a == null || password == null || !a.password.equals(password) || !"active".equals(a.state)) return "Error 1";
        Show s = file == null || !file.endsWith(".otrkey") ? null : showOfFile(file);
        if (s == null) return "Error 3";
        int[] counts = a.recordings.get(s.id);
        boolean bought = a.purchases.keySet().stream().anyMatch(k -> k.startsWith(s.id + "/"));
        if (counts == null && !bought) return "Error 4";
        if (counts != null) counts[1]++;
        return "KEY=" + decoderKey(file) + "&FN=" + file + "&OK=1&";
    }

    private static String first(Map<String, String> fields, String... names) {
        for (String n : names) if (fields.containsKey(n)) return fields.get(n);
        return null;
    }

    // ---------------------------------------------------------------- Flix

    String flixMeta() {
        StringBuilder errors = new StringBuilder();
        for (Map.Entry<String, String> e : flixErrors.entrySet()) {
            errors.append(errors.length() > 0 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
        }
        // FlixManager URL-decodes every prefix and path, so they are sent encoded.
        String images = url("https://static.media.example/images/series_zip/");
        return "{\"general\":{\"url_prefixes\":{\"api\":" + url(API + "android/") + ",\"common_cover\":" + images
                + ",\"cover\":" + images + ",\"episode_screenshot\":" + images
                + ",\"actor\":" + url("https://www.media.example/v2/watchlist/img/actors/") + ",\"genre_icons\":" + images
                + "}},\"api_urls\":{\"all_shows\":" + url("watchlist_shows.php") + ",\"search\":"
                + url("watchlist_search.php?searchtext=%s") + "},\"download_errors\":{" + errors + "}}";
    }

    private static String url(String text) {
        return json(StandInService.encode(text, "UTF-8"));
    }

    /** The episode's video link goes to the player app, which cannot reach placeholder hosts: it points at {@code origin}. */
    String flixShows(String filter, String origin) {
        StringBuilder out = new StringBuilder("{\"shows\":[");
        long now = now();
        boolean firstSeries = true;
        for (int i = 0; i < series.size(); i++) {
            Series s = series.get(i);
            if (filter != null && !s.title.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))) continue;
            out.append(firstSeries ? "" : ",").append("{\"title\":").append(json(s.title)).append(",\"genre\":").append(json(s.genre))
                    .append(",\"common_cover\":").append(json(slug(s.title) + ".jpg")).append(",\"season_count\":").append(s.seasons)
                    .append(",\"seasons\":[");
            firstSeries = false;
            for (int season = 1; season <= s.seasons; season++) {
                out.append(season > 1 ? "," : "").append("{\"season\":\"").append(season).append("\",\"cover\":")
                        .append(json(slug(s.title) + "_s" + season + ".jpg")).append(",\"episode_count\":").append(s.episodes)
                        .append(",\"episodes\":[");
                for (int e = 1; e <= s.episodes; e++) {
                    String query = "series=" + i + "&season=" + season + "&episode=" + e;
                    long added = now - ((long) (s.seasons - season) * s.episodes + (s.episodes - e) + i) * 86400L;
                    out.append(e > 1 ? "," : "").append("{\"episode\":\"").append(e).append("\",\"title\":")
                            .append(json(s.title + " - Folge " + e)).append(",\"episode_screenshot\":")
                            .append(json(StandInService.encode(slug(s.title) + "_s" + season + "e" + e + ".jpg", "UTF-8")))
                            .append(",\"testurl\":").append(json(StandInService.encode(API + "android/watchlist_buy.php?" + query, "UTF-8")))
                            .append(",\"url\":").append(json(StandInService.encode(origin + "/downloader/api/android/watchlist_file.php?" + query, "UTF-8")))
                            .append(",\"min_gia_start\":\"0\",\"costs\":\"").append(s.costs).append("\",\"more_data\":\"\",\"added\":\"")
                            .append(added).append("\"}");
                }
                out.append("]}");
            }
            out.append("]}");
        }
        return out.append("]}").toString();
    }

    // ---------------------------------------------------------------- small helpers

    static String json(String text) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }

    static String md5(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(java.io.InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
