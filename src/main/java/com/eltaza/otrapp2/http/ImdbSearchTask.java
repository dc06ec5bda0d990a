/*
 * Searches programme listings by title and turns the SHOW elements of the XML reply into EpgEntry
 * rows, adding a header row whenever the day changes. The URL-encoded title and the detailed flag
 * shape both the search request and the file-cache key, so each combination is cached separately.
 * If the parser reports an unterminated entity reference, parsing is retried once with bare
 * ampersands escaped. The callback first gets onError, then onHeaderList for a non-empty result or
 * onProgress(0), and finally onFinished.
 */
package com.eltaza.otrapp2.http;

import android.text.TextUtils;

import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.http.cache.CacheStore;
import com.eltaza.otrapp2.http.cache.ContentSupplier;
import com.eltaza.otrapp2.http.cache.FileCache;
import com.eltaza.otrapp2.http.callback.HeaderListUpdateCallback;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class ImdbSearchTask implements Runnable {
	final OtrApiClient client;
	final HeaderListUpdateCallback callback;
	final String title;
	final boolean detailed;

    public ImdbSearchTask(OtrApiClient client, HeaderListUpdateCallback callback, String title, boolean detailed) {
        this.client = client;
        this.callback = callback;
        this.title = title;
        this.detailed = detailed;
    }

    @Override
    public final void run() {
        callback.onError();
        List<EpgEntry> epgList = new ArrayList<>();
        String encodedTitle;
        try {
            // URL encoding turns spaces into plus signs, so the title "Foo Bar" is sent and cached
            // as Foo+Bar.
            encodedTitle = URLEncoder.encode(title, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }
        try {
            FileCache cache = (FileCache) CacheStore.getInstance(client.contextRef.get());
            // The key joins the prefix, the flag and the encoded title, e.g. IMDB_CACHEtrueFoo+Bar
            // after the prefix, so detailed and plain results for one title are kept apart.
            String content = cache.fetchUnless("com.eltaza.OTRApp.IMDB_CACHE" + detailed + encodedTitle, 0, new ContentSupplier() {
                @Override
                public final String get() {
                    return client.search(encodedTitle, detailed);
                }
            }, "");
            if (!TextUtils.isEmpty(content)) {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document;
                if (documentBuilder == null) {
                    callback.onProgress(0);
                    callback.onFinished();
                    return;
                }
                try {
                    document = documentBuilder.parse(
                            new InputSource(new ByteArrayInputStream(content.getBytes("utf-8"))));
                } catch (SAXParseException e) {
                    // Only this parser message triggers the retry; any other SAXParseException is
                    // rethrown and caught below as SAXException, leaving the list empty.
                    if (e.toString().contains("unterminated entity ref")) {
                        // NOTE: Escape bare ampersands, then parse again
                        String fixedContent = content.replaceAll("&(?![A-Za-z][A-Za-z0-9]*;|#[0-9]+;|#[xX][0-9A-Fa-f]+;)", "&amp;");
                        // A failure of this second parse is not caught here and goes to the outer
                        // handlers.
                        document = documentBuilder.parse(
                                new InputSource(new ByteArrayInputStream(fixedContent.getBytes("utf-8"))));
                    } else {
                        throw e;
                    }
                }
                Element rootElement = document.getDocumentElement();
                if (rootElement == null) {
                    callback.onProgress(0);
                    callback.onFinished();
                    return;
                }
                NodeList nodeList = rootElement.getElementsByTagName("SHOW");
                if (nodeList != null && nodeList.getLength() > 0) {
                    DateTime lastDate = null;  // NOTE: For adding date headers
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element node = (Element) nodeList.item(i);
					// SHOW elements lacking an id, begin or end are skipped, since those three are
					// parsed as numbers below.
					if (!TextUtils.isEmpty(AppUtils.getElementText(node, "EPGID"))
							&& !TextUtils.isEmpty(AppUtils.getElementText(node, "BEGIN"))
							&& !TextUtils.isEmpty(AppUtils.getElementText(node, "END"))) {
						EpgEntry epgItem = new EpgEntry();
						epgItem.epgId = Long.parseLong(AppUtils.getElementText(node, "EPGID"));
						epgItem.textDescription = AppUtils.getElementText(node, "TEXT");
						epgItem.stationName = AppUtils.getElementText(node, "STATION");
						epgItem.setStation(new Station(epgItem.stationName));
						// BEGIN and END are epoch seconds, scaled to milliseconds and placed in
						// App.timeZone, so day boundaries follow that zone.
						epgItem.setTimes(
                            new DateTime(Long.parseLong(AppUtils.getElementText(node, "BEGIN")) * 1000L, App.timeZone),
                            new DateTime(Long.parseLong(AppUtils.getElementText(node, "END")) * 1000L, App.timeZone));
						EpgEntry dateHeader = new EpgEntry();
						dateHeader.header = true;
                        // For shows on days 1, 1, 2 this yields header, show, show, header, show:
                        // the first show always gets a header, and later ones get one only when
                        // isDifferentDay separates their begin from the previous show's.
                        if (lastDate == null) {
						lastDate = epgItem.begin;
                            dateHeader.title = epgItem.begin.toString("yyyy-MM-dd");
						epgList.add(dateHeader);
					} else {
                            if (AppUtils.isDifferentDay(lastDate, epgItem.begin)) {
                                dateHeader.title = epgItem.begin.toString("yyyy-MM-dd");
                                epgList.add(dateHeader);
						}
                            lastDate = epgItem.begin;
						}
                        // The decoded value is both compared with COMING_SOON, which sets
                        // downloadability to 2, and stored through setFileRequest.
                        String fileRequest = URLDecoder.decode(AppUtils.getElementText(node, "FILEREQUEST"), "UTF-8");
						if ("COMING_SOON".equals(fileRequest)) {
							epgItem.downloadability = 2;
						}
						epgItem.title = AppUtils.getElementText(node, "TITLE");
                        epgItem.programLink = URLDecoder.decode(AppUtils.getElementText(node, "PROGRAMLINK"), "UTF-8");
						epgItem.setFileRequest(fileRequest);
						epgItem.search = true;
						epgItem.future = true;
                        epgList.add(epgItem);
					}
				}
			}
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		// An IO or parse exception partway through the loop keeps the entries already added, so a
		// partial list can still reach onHeaderList.
		if (epgList.size() > 0) {
            callback.onHeaderList(epgList);
		} else {
            callback.onProgress(0);
		}
        callback.onFinished();
	}
}
