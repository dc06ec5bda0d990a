/*
 * Fetches the popular-stations XML directly from the client and builds one Station per ITEM
 * element. Stations are numbered from 1 in document order, take their favourite flag from a
 * per-title preference and their enabled state from StationTable. If the reply parses but holds no
 * ITEM elements, fifty placeholder stations are made instead. Empty content or a caught parser or
 * IO error marks the run as failed, which skips both the placeholders and onJobs and ends in
 * onProgress(0). The callback gets onError first and onFinished last.
 */
package com.eltaza.otrapp2.http;

import android.text.TextUtils;

import com.eltaza.otrapp2.database.epg.StationTable;
import com.eltaza.otrapp2.http.callback.JobListCallback;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class PopularStationsLoader implements Runnable {
	final OtrApiClient client;
	final JobListCallback callback;

    public PopularStationsLoader(OtrApiClient client, JobListCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.onError();
        List<Station> stations = new ArrayList<>();
        // Set on empty content and in every exception handler; it separates a failed fetch from a
        // valid reply that simply has no items.
        boolean failed = false;
        try {
            String content = OtrApiClient.getInstance(client.contextRef.get()).getPopularStations();
            if (!TextUtils.isEmpty(content)) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(
                        new InputSource(new ByteArrayInputStream(content.getBytes("utf-8"))));
                Element rootElement = document.getDocumentElement();
                if (rootElement != null) {
                    NodeList nodeList = rootElement.getElementsByTagName("ITEM");
                    if (nodeList != null && nodeList.getLength() > 0) {
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Element node = (Element) nodeList.item(i);
                            Station station = new Station();
                            station.setTitle(AppUtils.getElementText(node, "TITLE"));
                            station.country = AppUtils.getElementText(node, "COUNTRY");
                            station.language = AppUtils.getElementText(node, "LANGUAGE");
                            boolean checked = AppUtils.getBooleanPreference(
                                    client.contextRef.get().getApplicationContext(), "com.eltaza.otrapp.stations.favorite=" + station.title, false);
                            station.favourite = checked;
                            // sortOrder is 1-based: the third ITEM gets 3.
                            station.sortOrder = i + 1;
                            // The enabled state comes from StationTable, not from the XML; the
                            // placeholder loop below fills it the same way.
                            StationTable.loadEnabledState(client.contextRef.get(), station);
                            stations.add(station);
                        }
                    }
                }
            } else {
                failed = true;
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            failed = true;
        } catch (SAXException e) {
            e.printStackTrace();
            failed = true;
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }
        // Placeholders are named Station1 to Station50, with sortOrder 1 to 50, country and
        // language de, and a random favourite flag that can differ on every run.
        if (stations.size() == 0 && !failed) {
            // NOTE: Create dummy stations
            Random generator = new Random();
            for (int i = 1; i <= 50; i++) {
                Station station = new Station();
                station.favourite = generator.nextBoolean();
                station.sortOrder = i;
                station.country = "de";
                station.language = "de";
                station.setTitle("Station" + i);
                StationTable.loadEnabledState(client.contextRef.get(), station);
                stations.add(station);
            }
        }
        // Given the steps above, onJobs is reached either with the parsed stations or with the
        // fifty placeholders.
        if (!failed && stations.size() > 0) {
            callback.onJobs(stations);
        } else {
            callback.onProgress(0);
        }
        callback.onFinished();
    }
}
