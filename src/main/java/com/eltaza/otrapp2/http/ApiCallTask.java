/*
 * Builds the list of stations to offer from the popular-stations XML and filters it against a
 * saved JSON channel list. The XML is read through the file cache under STATION_LIST_CACHE, with
 * the client fetching it when the cache asks. Each ITEM element becomes a Station whose favourite
 * flag comes from a per-title boolean preference. A station found by name in the saved list is
 * kept only when its enabled flag equals the MANAGE_CHANNEL.SHOWN preference. Stations missing
 * from that list are always kept. The callback gets onJobs for a non-empty result or onProgress(0)
 * otherwise, and then onFinished.
 */
package com.eltaza.otrapp2.http;

import android.text.TextUtils;

import com.eltaza.otrapp2.http.cache.CacheStore;
import com.eltaza.otrapp2.http.cache.ContentSupplier;
import com.eltaza.otrapp2.http.cache.EmptyContentSupplier;
import com.eltaza.otrapp2.http.cache.FileCache;
import com.eltaza.otrapp2.http.cache.HttpCacheProvider;
import com.eltaza.otrapp2.http.callback.JobListCallback;
import com.eltaza.otrapp2.pojo.Channel;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.ChannelList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class ApiCallTask implements Runnable {
	final OtrApiClient client;
	final JobListCallback callback;

    public ApiCallTask(OtrApiClient client, JobListCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void run() {
        List<Station> stations = new ArrayList<>();
        try {
            FileCache cache = (FileCache) CacheStore.getInstance(client.contextRef.get());
            // The client call is handed to FileCache inside a supplier rather than made directly,
            // so FileCache decides whether it runs; the string that comes back, cached or fresh,
            // is what gets parsed.
            String content = cache.fetchUnless("STATION_LIST_CACHE", 30000, new ContentSupplier() {
                @Override
                public final String get() {
                    return client.getPopularStations();
                }
            }, "");
            if (!TextUtils.isEmpty(content)) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(
                        new InputSource(new ByteArrayInputStream(content.getBytes("utf-8"))));
                Element rootElement = document.getDocumentElement();
                if (rootElement != null) {
                    String stationsJson = HttpCacheProvider.create(client.contextRef.get()).fetch("com.eltaza.otrapp.dialogs.MANAGE_CHANNEL", -1, new EmptyContentSupplier());
                    ChannelList stationList;
                    // A saved list that is not valid JSON is treated as empty, so no station
                    // matches below and every parsed station is kept.
                    try {
                        stationList = ChannelList.parse(stationsJson);
                    } catch (JSONException e) {
                        stationList = new ChannelList();
                    }
                    // Defaults to true when the preference has never been written.
                    boolean defaultSelectionValue = AppUtils.getBooleanPreference(
                            client.contextRef.get(), "com.eltaza.otrapp.dialogs.MANAGE_CHANNEL.SHOWN", true);

                    NodeList nodeList = rootElement.getElementsByTagName("ITEM");
                    if (nodeList != null && nodeList.getLength() > 0) {
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Element node = (Element) nodeList.item(i);

                            Station newItem = new Station();
                            newItem.setTitle(AppUtils.getElementText(node, "TITLE"));
                            newItem.country = AppUtils.getElementText(node, "COUNTRY");
                            newItem.language = AppUtils.getElementText(node, "LANGUAGE");
                            boolean checked = AppUtils.getBooleanPreference(client.contextRef.get().getApplicationContext(),
                                    "com.eltaza.otrapp.stations.favorite=" + newItem.title, false);
                            newItem.favourite = checked;

                            Channel station = null;
                            // Matching is by exact, case-sensitive equality between the channel
                            // name and the station title; the first match wins.
                            for (Channel eachStation : stationList.channels) {
                                if (eachStation.name.equals(newItem.title)) {
                                    station = eachStation;
                                    break;
                                }
                            }
                            if (station == null) {
                                stations.add(newItem);
                            } else {
                                // Both clauses hold only when station.enabled equals
                                // defaultSelectionValue: with enabled=true and default=true each
                                // clause is true and the station is kept; with enabled=false and
                                // default=true the first clause is false and it is dropped.
                                if ((station.enabled || !defaultSelectionValue)
                                        && (!station.enabled || defaultSelectionValue)) {
                                    stations.add(newItem);
                                }
                            }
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
        // onFinished runs after either branch, also after any of the three caught exceptions,
        // since those handlers only log.
        if (stations.size() > 0) {
            callback.onJobs(stations);
        } else {
            callback.onProgress(0);
        }
        callback.onFinished();
    }
}
