/*
 * Models one programme-guide show and its download options. An entry is built from a database row
 * by fromCursor, or rebuilt from the text made by toJson through fromJson. parseFormats later
 * fills the methods map from server XML. When nothing parses, it falls back to the mirror links
 * from OtrApiClient. begin and end drive a cached Timing that setTimes computes and currentTiming
 * refreshes until the show is past. The cursor column indices are static, so every instance shares
 * them, and they are resolved from the first cursor read.
 */
package com.eltaza.otrapp2.pojo;

import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.Price;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EpgEntry {
    /**
     * Where the show lies relative to the current time: ended, running, or not yet started.
     */
    public enum Timing {PAST, CURRENT, FUTURE}

    // column indices in cursor:
    private static int epgIdColumn = -1;
    /**
     * -1 means not yet resolved. fromCursor looks all indices up only while epgIdColumn is -1 and
     * reuses them for every later cursor, so each cursor passed in must have the same column
     * layout.
     */
    private static int beginColumn = -1;
    private static int endColumn = -1;
    private static int lengthColumn = -1;
    private static int channelColumn = -1;
    private static int titleColumn = -1;
    private static int typeColumn = -1;
    private static int descriptionColumn = -1;
    private static int highlightColumn = -1;
    private static int weekdayColumn = -1;
    private static int wdhColumn = -1;
    private static int programmingsColumn = -1;
    private static int ratingColumn = -1;
    private static int requestFileColumn = -1;
    private static int downloadLinkColumn = -1;
    private static int infoLinkColumn = -1;
    private static int programLinkColumn = -1;
    private static int recordingColumn = -1;
    private static int spareColumn = -1;
    private static int inDbColumn = -1;

    public long epgId = 0;
    public Station station = null;
    /**
     * Kept equal to station.title by setStation; fromCursor also assigns it directly from the
     * channel column.
     */
    @NonNull
    public String stationName = "";
    /**
     * Set through setTimes where the cached timing must follow; fromJson assigns begin and end
     * directly without touching timing.
     */
    public DateTime begin = null;
    public DateTime end = null;
    public String title = null;
    public String programLink = null;
    public String downloadLink = null;
    public boolean recording = false;
    private String infoLink = null;
    private boolean recorded = false;
    public boolean header = false;
    public boolean future = false;
    public boolean homeloading = false;
    public boolean search = false;

    /**
     * fromCursor stores it in milliseconds, converting from the seconds held in the database.
     */
    private long addedToDb = 0; // timestamp
    /**
     * markDownloadFailed writes the -2 marker; toJson and fromJson carry the value through
     * unchanged.
     */
    private long filesize = 0; // set to -2 to mark a failed download
    public String fileRequest = null;
    public int downloadCount = 0;
    public int decodeCount = 0;
    public String paid = null;
    public String genre = null;
    public String content = null;
    public String status = null;
    public String formats = null;
    public String filename = null;
    public String duration = null;

    /**
     * volatile so a change made on one thread becomes visible to others without locking; it is not
     * written by toJson.
     */
    public volatile boolean busy = false;
    public boolean wishlisted = false;

    public String textDescription = null;
    public int highlight = 0;
    public String weekday = null;
    public int weekdayHd = 0;
    public int programmings = 0;
    public String screenshot = null;
    public String screenshotHQ = null;

    /**
     * Keyed by format name, which is the XML element name in parseFormats. parseFormats and
     * fromJson add to it without clearing it, so a repeated call merges entries and a format with
     * the same name replaces the older one.
     */
    public Map<String, VideoOffer> methods = new HashMap<>();
    public String methodUrl = null;
    public int downloadability = 1;
    public int rating = 0;

    /**
     * Cached result of the begin/end comparison; null until setTimes runs, and not part of the
     * JSON form.
     */
    private Timing timing = null;
    public boolean selected = false;

    private float progressPercent = 0; // download progress in %
    private int progressLarge = 0;
    private int downloadSpeed = 0;
    private boolean downloadComplete = false;
    private boolean cancelDownload = false;

    private String savedTo = null;
    private boolean queued = false;
    private Object tag = null;
    private String hash = null;
    private long timestampFinish = 0;
    private int downloadStatus = -1;

    private boolean pinned = false;

    private final List<Object> pendingItems = new ArrayList<>();

    /**
     * Reads the cursor's current row, so the caller must position it first. Column lookups use
     * getColumnIndexOrThrow outside the try, so a missing column throws to the caller. Any failure
     * while reading values is printed, and the partly filled entry is still returned.
     */
    public static @NonNull EpgEntry fromCursor(@NonNull Cursor cursor) {
        EpgEntry epgEntry = new EpgEntry();

        // fill static column integers, if they have not been set yet
        if (epgIdColumn == -1) {
            epgIdColumn = cursor.getColumnIndexOrThrow("epg_id");
            beginColumn = cursor.getColumnIndexOrThrow("begin");
            endColumn = cursor.getColumnIndexOrThrow("end");
            lengthColumn = cursor.getColumnIndexOrThrow("length");
            channelColumn = cursor.getColumnIndexOrThrow("channel");
            titleColumn = cursor.getColumnIndexOrThrow("title");
            typeColumn = cursor.getColumnIndexOrThrow("type");
            descriptionColumn = cursor.getColumnIndexOrThrow("description");
            highlightColumn = cursor.getColumnIndexOrThrow("highlight");
            weekdayColumn = cursor.getColumnIndexOrThrow("weekday");
            wdhColumn = cursor.getColumnIndexOrThrow("wdh");
            programmingsColumn = cursor.getColumnIndexOrThrow("programmings");
            ratingColumn = cursor.getColumnIndexOrThrow("rating");
            requestFileColumn = cursor.getColumnIndexOrThrow("request_file");
            downloadLinkColumn = cursor.getColumnIndexOrThrow("download_link");
            infoLinkColumn = cursor.getColumnIndexOrThrow("info_link");
            programLinkColumn = cursor.getColumnIndexOrThrow("program_link");
            recordingColumn = cursor.getColumnIndexOrThrow("recording");
            inDbColumn = cursor.getColumnIndexOrThrow("in_db");
        }

        try {
            epgEntry.epgId = cursor.getLong(epgIdColumn);
            // The database holds epoch seconds while DateTime takes milliseconds, hence the *
            // 1000: 1500000000 becomes 1500000000000 ms. setTimes also sets the cached timing.
            epgEntry.setTimes(
                    new DateTime(cursor.getLong(beginColumn) * 1000),
                    new DateTime(cursor.getLong(endColumn) * 1000)
            );
            // The length column is an integer but duration is kept as text, e.g. 90 becomes "90".
            epgEntry.duration = String.valueOf(cursor.getInt(lengthColumn));
            // The Station(String) constructor keeps the channel text as given, not upper-cased as
            // setTitle would. setStation copies it into stationName, which the next line assigns
            // again.
            epgEntry.setStation(new Station(cursor.getString(channelColumn)));
            epgEntry.stationName = cursor.getString(channelColumn);
            epgEntry.title = cursor.getString(titleColumn);
            epgEntry.genre = cursor.getString(typeColumn);
            epgEntry.textDescription = cursor.getString(descriptionColumn);
            epgEntry.highlight = cursor.getInt(highlightColumn);
            epgEntry.weekday = cursor.getString(weekdayColumn);
            epgEntry.weekdayHd = cursor.getInt(wdhColumn);
            epgEntry.programmings = cursor.getInt(programmingsColumn);
            epgEntry.rating = cursor.getInt(ratingColumn);
            // Routed through setFileRequest so the stored value is URL-decoded and its endpoint
            // path rewritten.
            epgEntry.setFileRequest(cursor.getString(requestFileColumn));
            epgEntry.downloadLink = cursor.getString(downloadLinkColumn);
            epgEntry.infoLink = cursor.getString(infoLinkColumn);
            epgEntry.programLink = cursor.getString(programLinkColumn);
            // Only the value 1 counts as recording; 0 or any other number gives false.
            epgEntry.recording = cursor.getInt(recordingColumn) == 1;
            // Seconds to milliseconds, as for begin and end.
            epgEntry.addedToDb = cursor.getLong(inDbColumn) * 1000;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return epgEntry;
    }

    /**
     * Returns the position of the show relative to now. It recomputes on each call unless the
     * value is already PAST, which can only stay PAST as time moves on; a null timing is
     * recomputed too. begin and end must be set. Example: for a show from 20:00 to 21:00, a call
     * at 20:30 yields CURRENT and one at 21:05 yields PAST, which is then kept without further
     * checks.
     */
    public final @NonNull Timing currentTiming() {
        if (timing != Timing.PAST) {
            if (end.isBeforeNow()) timing = Timing.PAST;
            else if (begin.isAfterNow()) timing = Timing.FUTURE;
            else timing = Timing.CURRENT;
        }
        return timing;
    }

    /**
     * store object information in String which is suitable for storing it in DB or local file.
     * @return JSON String
     */
    public @NonNull String toJson() {
        // Writes every persisted field under the key fromJson reads. weekdayHd goes under "whd",
        // so renaming either side breaks the round trip. Selection, busy, wishlist, tag, pinned
        // and timing state are not written.
        JSONObject obj = new JSONObject();
        try {
            obj.put("epgId", epgId);
            // The station is nested as its own JSON text, not as an object. A missing station
            // writes an empty string, which fromJson fails to parse and then replaces with a
            // default Station.
            obj.put("station", station != null ? station.toJson() : "");
            // A missing time is written as 0, which fromJson turns into a DateTime at the epoch
            // rather than null.
            obj.put("begin", begin==null ? 0L : begin.getMillis());
            obj.put("end", end!=null ? end.getMillis() : 0L);
            // org.json drops a key whose value is null, so null strings are left out here and
            // fromJson's has() checks keep the current value in place.
            obj.put("title", title);
            obj.put("programLink", programLink);
            obj.put("downloadLink", downloadLink);
            obj.put("infoLink", infoLink);
            obj.put("recording", recording);
            obj.put("recorded", recorded);
            obj.put("header", header);
            obj.put("future", future);
            obj.put("homeloading", homeloading);
            obj.put("search", search);
            obj.put("fileRequest", fileRequest);
            obj.put("downloadCount", downloadCount);
            obj.put("decodeCount", decodeCount);
            obj.put("paid", paid);
            obj.put("genre", genre);
            obj.put("content", content);
            obj.put("status", status);
            obj.put("formats", formats);
            obj.put("filename", filename);
            obj.put("duration", duration);
            obj.put("addedToDb", addedToDb);
            obj.put("methodUrl", methodUrl);
            obj.put("textDescription", textDescription);
            obj.put("highlight", highlight);
            obj.put("weekday", weekday);
            obj.put("whd", weekdayHd);
            obj.put("programmings", programmings);
            obj.put("screenshot", screenshot);
            obj.put("screenshotHQ", screenshotHQ);
            obj.put("downloadability", downloadability);
            obj.put("rating", rating);
            JSONArray methodsArray = new JSONArray();
            if (methods != null) {
                for (String key : methods.keySet()) {
                    // Each map entry becomes a pair of key and obj, so the format key is stored
                    // next to the serialised VideoOffer.
                    methodsArray.put(new JSONObject().put("key", key).put("obj", methods.get(key).toJson()));
                }
            }
            obj.put("methods", methodsArray);
            obj.put("progressPercent", progressPercent);
            obj.put("progressLarge", progressLarge);
            obj.put("downloadSpeed", downloadSpeed);
            obj.put("downloadComplete", downloadComplete);
            obj.put("cancelDownload", cancelDownload);
            obj.put("savedTo", savedTo);
            obj.put("queued", queued);
            obj.put("hash", hash);
            obj.put("filesize", filesize);
            obj.put("timestampFinish", timestampFinish);
            obj.put("downloadStatus", downloadStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a JSONException the keys written before the failure are still returned.
        return obj.toString();
    }

    /**
     * fill all data of this object from json string. json string is like created with toJson().
     * @param json String
     */
    public void fromJson(@NonNull String json) {
        // epgId, station, begin and end are read without has(), so text lacking one of them
        // throws, is printed, and leaves every later field untouched. The other keys are optional
        // and keep this object's current values when absent.
        try {
            JSONObject jObj = new JSONObject(json);
            epgId = jObj.getLong("epgId");
            Station st = new Station();
            String jStation = jObj.getString("station");
            // Station text that is not valid JSON or lacks a key leaves st with its defaults, or
            // with the fields read before the failure, and setStation still runs.
            try {
                JSONObject jsonStation = new JSONObject(jStation);
                st.title = jsonStation.getString("title");
                st.country = jsonStation.getString("country");
                st.language = jsonStation.getString("language");
                st.favourite = jsonStation.getBoolean("favourite");
                st.enabled = jsonStation.getBoolean("enabled");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setStation(st);
            // Assigned directly rather than through setTimes, so the cached timing is not changed
            // here; on a fresh entry currentTiming computes it on first use.
            begin = new DateTime(jObj.getLong("begin"));
            end = new DateTime(jObj.getLong("end"));
            if (jObj.has("title")) title = jObj.getString("title");
            if (jObj.has("programLink")) programLink = jObj.getString("programLink");
            if (jObj.has("downloadLink")) downloadLink = jObj.getString("downloadLink");
            if (jObj.has("infoLink")) infoLink = jObj.getString("infoLink");
            if (jObj.has("recording")) recording = jObj.getBoolean("recording");
            if (jObj.has("recorded")) recorded = jObj.getBoolean("recorded");
            if (jObj.has("header")) header = jObj.getBoolean("header");
            if (jObj.has("future")) future = jObj.getBoolean("future");
            if (jObj.has("homeloading")) homeloading = jObj.getBoolean("homeloading");
            if (jObj.has("search")) search = jObj.getBoolean("search");
            if (jObj.has("fileRequest")) fileRequest = jObj.getString("fileRequest");
            if (jObj.has("downloadCount")) downloadCount = jObj.getInt("downloadCount");
            if (jObj.has("decodeCount")) decodeCount = jObj.getInt("decodeCount");
            if (jObj.has("paid")) paid = jObj.getString("paid");
            if (jObj.has("genre")) genre = jObj.getString("genre");
            if (jObj.has("content")) content = jObj.getString("content");
            if (jObj.has("status")) status = jObj.getString("status");
            if (jObj.has("formats")) formats = jObj.getString("formats");
            if (jObj.has("filename")) filename = jObj.getString("filename");
            if (jObj.has("duration")) duration = jObj.getString("duration");
            if (jObj.has("addedToDb")) addedToDb = jObj.getLong("addedToDb");
            if (jObj.has("methodUrl")) methodUrl = jObj.getString("methodUrl");
            if (jObj.has("textDescription")) textDescription = jObj.getString("textDescription");
            if (jObj.has("highlight")) highlight = jObj.getInt("highlight");
            if (jObj.has("weekday")) weekday = jObj.getString("weekday");
            if (jObj.has("whd")) weekdayHd = jObj.getInt("whd");
            if (jObj.has("programmings")) programmings = jObj.getInt("programmings");
            if (jObj.has("screenshot")) screenshot = jObj.getString("screenshot");
            if (jObj.has("screenshotHQ")) screenshotHQ = jObj.getString("screenshotHQ");
            if (jObj.has("downloadability")) downloadability = jObj.getInt("downloadability");
            if (jObj.has("rating")) rating = jObj.getInt("rating");
            // Entries are added to the existing map; null results from VideoOffer.fromJson are
            // skipped and a repeated key replaces the earlier offer.
            if (jObj.has("methods")) {
                JSONArray arr = jObj.getJSONArray("methods");
                JSONObject entryObj;
                for (int i=0; i<arr.length(); i++) {
                    entryObj = arr.getJSONObject(i);
                    String key = entryObj.getString("key");
                    VideoOffer val = VideoOffer.fromJson(entryObj.getJSONObject("obj"));
                    if (val != null) methods.put(key, val);
                }
            }
            // Stored as a JSON number and narrowed back to float.
            if (jObj.has("progressPercent")) progressPercent = (float)jObj.getDouble("progressPercent");
            if (jObj.has("progressLarge")) progressLarge = jObj.getInt("progressLarge");
            if (jObj.has("downloadSpeed")) downloadSpeed = jObj.getInt("downloadSpeed");
            if (jObj.has("downloadComplete")) downloadComplete = jObj.getBoolean("downloadComplete");
            if (jObj.has("cancelDownload")) cancelDownload = jObj.getBoolean("cancelDownload");
            if (jObj.has("savedTo")) savedTo = jObj.getString("savedTo");
            if (jObj.has("queued")) queued = jObj.getBoolean("queued");
            if (jObj.has("hash")) hash = jObj.getString("hash");
            if (jObj.has("filesize")) filesize = jObj.getLong("filesize");
            if (jObj.has("timestampFinish")) timestampFinish = jObj.getLong("timestampFinish");
            if (jObj.has("downloadStatus")) downloadStatus = jObj.getInt("downloadStatus");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public @NonNull String toString() {
        // Gives the title field unchanged, which is null when no title was set.
        return title;
    }

    /**
     * parse xml from server that lists all available download methods for this show.
     * @param xml from server
     * @return true if there is at least one download format available
     */
    public final boolean parseFormats(@NonNull String xml) {
        // Expects a root element whose element children each describe one format, with the child's
        // tag name becoming the format key. Each child yields a VideoOffer with caption, file
        // name, size, MD5 and one DownloadUrl per ITEM, stored in methods. Text and whitespace
        // nodes between the children are skipped.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));
            if (doc == null) return false;
            Element docEl = doc.getDocumentElement();
            if (docEl == null) return false;
            VideoOffer videoOffer;
            String urlTitle;
            String url;
            Price price;
            boolean isMirror;
            NodeList childNodes;
            Node childNode;
            Node child;
            Element item;
            NodeList potentialDirectDownloads = docEl.getChildNodes();
            if (potentialDirectDownloads != null && potentialDirectDownloads.getLength() > 0) {
                for (int i = 0; i < potentialDirectDownloads.getLength(); i++) {
                    childNode = potentialDirectDownloads.item(i);
                    if (childNode.getNodeType() != Node.ELEMENT_NODE) continue;
                    videoOffer = new VideoOffer();
                    videoOffer.downloadFormat = childNode.getNodeName();
                    videoOffer.niceName = AppUtils.getElementText((Element) childNode, "FORMATCAPTION");
                    videoOffer.filename = AppUtils.getElementText((Element) childNode, "FILENAME");
                    // A missing or empty SIZE gives size 0.
                    if (!TextUtils.isEmpty(AppUtils.getElementText((Element) childNode, "SIZE")))
                        videoOffer.size = Long.parseLong(AppUtils.getElementText((Element) childNode, "SIZE"));
                    else
                        videoOffer.size = 0L;
                    videoOffer.hash = AppUtils.getElementText((Element) childNode, "MD5");
                    // getElementsByTagName searches all descendants of the format element, so
                    // nested ITEM elements are included as well.
                    childNodes = ((Element) childNode).getElementsByTagName("ITEM");
                    for (int j=0; j < childNodes.getLength(); j++) {
                        child = childNodes.item(j);
                        item = (Element) child;
                        urlTitle = AppUtils.getElementText(item, "TITLE");
                        url = AppUtils.getElementText(item, "URL");
                        String priceStr = AppUtils.getElementText(item, "COSTS");
                        String stream = AppUtils.getElementText(item, "STREAM");
                        // COSTS must hold the amount followed by a space, e.g. "0.50 x" gives
                        // "0.50". Without a space, indexOf returns -1 and substring throws
                        // StringIndexOutOfBoundsException. The catch below then ends parsing with
                        // only the formats already added.
                        String amount = priceStr.substring(0, priceStr.indexOf(" "));
                        price = new Price(amount);
                        // A STREAM value of 1 marks the URL as a mirror; anything else, including
                        // empty, does not.
                        isMirror = stream.equalsIgnoreCase("1");
                        videoOffer.addUrlMethod(new VideoOffer.DownloadUrl(videoOffer.downloadFormat, urlTitle, url, price, isMirror));
                    }
                    videoOffer.infoText = AppUtils.getElementText((Element) childNode, "INFOTEXT");

                    // The screenshot fields belong to the entry, not the offer, so each format
                    // overwrites them and the last format element's values remain.
                    screenshot = AppUtils.getElementText((Element) childNode, "SCREENSHOT"); // low quality screenshot
                    screenshotHQ = AppUtils.getElementText((Element) childNode, "SCREENSHOT_HQ"); // high quality screenshot
                    // Two format elements with the same tag name leave only the later one.
                    methods.put(videoOffer.downloadFormat, videoOffer);
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DOMException e) {
            e.printStackTrace();
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The fallback runs only when methods is still empty, so entries left from fromJson or an
        // earlier call suppress it.
        if (methods.size() == 0) {
            String key;
            // no methods found, fall back to the download links returned by the API client
            Map<String, Uri> shortFormats = OtrApiClient.getInstance().getMirrorDownloadLinks(epgId);
            if (shortFormats.size() > 0) {
                for (Iterator<String> it = shortFormats.keySet().iterator(); it.hasNext();) {
                    key = it.next();
                    Uri uri = shortFormats.get(key);
                    VideoOffer videoOffer = new VideoOffer();
                    videoOffer.downloadFormat = key;
                    videoOffer.niceName = MediaFormat.toDisplayName(key);
                    // These links come with no size, hash or cost, so size 0, hash "0" and price
                    // "0" are filled in. The file name is the last segment of the link's path, and
                    // the show title labels the single URL.
                    videoOffer.filename = uri.getLastPathSegment();
                    videoOffer.size = 0L;
                    videoOffer.hash = "0";
                    Price price = new Price("0");
                    boolean isMirror = false;
                    videoOffer.addUrlMethod(new VideoOffer.DownloadUrl(videoOffer.downloadFormat, title, uri.toString(), price, isMirror));
                    videoOffer.infoText = "";
                    // Screenshots are cleared because the links carry none.
                    screenshot = "";
                    screenshotHQ = "";
                    methods.put(videoOffer.downloadFormat, videoOffer);
                    new StringBuilder().append(key).append(": ").append(shortFormats.get(key));
                    AppUtils.log();
                }
            }
        }
        // True when at least one offer exists, whether parsed now, added by the fallback, or
        // already present before the call.
        return methods.size() > 0;
    }

    /**
     * station must not be null, since its title is read; stationName is kept in step here.
     */
    public final void setStation(Station station) {
        this.station = station;
        this.stationName = station.title;
    }

    /**
     * Both times must be non-null. The cached timing uses the same checks as currentTiming: a show
     * whose end has passed is PAST and one not yet begun is FUTURE. Anything else, including a
     * show ending exactly now, is CURRENT.
     */
    public final void setTimes(DateTime begin, DateTime end) {
        this.begin = begin;
        this.end = end;
        if (end.isBeforeNow()) timing = Timing.PAST;
        else if (begin.isAfterNow()) timing = Timing.FUTURE;
        else timing = Timing.CURRENT;
    }

    /**
     * Decodes percent-escapes first, and '+' becomes a space, so the replacements below match the
     * plain path. Java always supports UTF-8, so the empty catch is not reached in practice. Four
     * endpoint paths are then rewritten to the android formats path, e.g.
     * "host/api/request_file2.php?id=5" becomes "host/api/android/formats.php?id=5". The new path
     * contains none of the replaced strings, so the rewrite leaves an already rewritten path
     * unchanged.
     */
    public final void setFileRequest(@NonNull String fileRequest) {
        try {
            fileRequest = URLDecoder.decode(fileRequest, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        this.fileRequest = fileRequest
                .replace("api/formats.php", "api/android/formats.php")
                .replace("api/request_file.php", "api/android/formats.php")
                .replace("api/request_file2.php", "api/android/formats.php")
                .replace("api/request_file3.php", "api/android/formats.php");
    }

    /**
     * Sets filesize to the -2 failure marker, which toJson stores along with the rest.
     */
    public void markDownloadFailed() {
        filesize = -2;
    }
}
