/*
 * Downloads the user's favourite stations as XML straight from the client, with no cache. Each
 * ITEM element becomes a Station built from its TITLE, COUNTRY and LANGUAGE texts. No preferences
 * are read and no filter is applied. Every path that reaches the end calls onJobs and then
 * onFinished. An empty content string, a parse error or a document with no ITEM elements therefore
 * all deliver an empty list rather than onProgress(0).
 */
package com.eltaza.otrapp2.http;

import android.text.TextUtils;

import com.eltaza.otrapp2.http.callback.JobListCallback;
import com.eltaza.otrapp2.pojo.Station;
import com.eltaza.otrapp2.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class FavoriteStationsLoader implements Runnable {
    final OtrApiClient client;
    final JobListCallback callback;

    public FavoriteStationsLoader(OtrApiClient client, JobListCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void run() {
        List<Station> stations = new ArrayList<>();
        try {
            // The held client supplies only its context here; the request itself goes through the
            // instance returned by OtrApiClient.getInstance.
            String content = OtrApiClient.getInstance(client.contextRef.get()).getFavoriteStations();
            if (!TextUtils.isEmpty(content)) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(
                        new InputSource(new ByteArrayInputStream(content.getBytes("utf-8"))));
                Element rootElement = document.getDocumentElement();
                if (rootElement != null) {
                    // getElementsByTagName searches all descendants, so ITEM elements are found at
                    // any depth under the root, in document order.
                    NodeList nodeList = rootElement.getElementsByTagName("ITEM");
                    if (nodeList != null && nodeList.getLength() > 0) {
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Element node = (Element) nodeList.item(i);
                            String title = AppUtils.getElementText(node, "TITLE");
                            String country = AppUtils.getElementText(node, "COUNTRY");
                            String language = AppUtils.getElementText(node, "LANGUAGE");
                            Station newItem = new Station(title, country, language);
                            stations.add(newItem);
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
        callback.onJobs(stations);
        callback.onFinished();
    }
}
