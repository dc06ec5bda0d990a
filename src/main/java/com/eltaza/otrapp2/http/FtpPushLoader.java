/*
 * Loads the FTP push jobs as XML through CacheStore, under the key GetFTP with 300000 as the age
 * argument. Each complete ITEM element is mapped onto a RecordingInfo. The finished list goes to
 * onDetails on the main looper, while onStart and onFinished are called on the thread running this
 * task. Empty content, or any caught parse, IO or number-format error, ends with onProgress(0) and
 * onFinished instead.
 */
package com.eltaza.otrapp2.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.eltaza.otrapp2.http.cache.CacheStore;
import com.eltaza.otrapp2.http.cache.ContentSupplier;
import com.eltaza.otrapp2.http.callback.DetailListCallback;
import com.eltaza.otrapp2.pojo.RecordingInfo;
import com.eltaza.otrapp2.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class FtpPushLoader implements Runnable {
    final OtrApiClient client;
    final DetailListCallback callback;

    public FtpPushLoader(OtrApiClient client, DetailListCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            // This goes through CacheStore.fetch with no default string, unlike the station lists,
            // which use FileCache.fetchUnless.
            String content = CacheStore.getInstance(client.contextRef.get()).fetch("GetFTP", 300000, new ContentSupplier() {
                @Override
                public final String get() {
                    return OtrApiClient.getInstance(client.contextRef.get()).getFtpPushs();
                }
            });
            if (!TextUtils.isEmpty(content)) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(
                        new InputSource(new ByteArrayInputStream(content.getBytes("utf-8"))));
                Element rootElement = document.getDocumentElement();
                final List<RecordingInfo> detailList = new ArrayList<>();
                if (rootElement != null) {
                    NodeList nodeList = rootElement.getElementsByTagName("ITEM");
                    if (nodeList != null && nodeList.getLength() > 0) {
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            boolean isValidItem = false;
                            Element eachFTPPushElement = (Element) nodeList.item(i);
                            RecordingInfo eachFTPPush = new RecordingInfo();
                            // An item is kept only if FTPPUSH_ID, ADDED and LASTTRY are all
                            // non-empty; RETRIES and SUCCESS are not checked, so a non-numeric
                            // value there throws NumberFormatException, which abandons the whole
                            // list rather than just this item.
                            if (!TextUtils.isEmpty(AppUtils.getElementText(eachFTPPushElement, "FTPPUSH_ID"))
                                    && !TextUtils.isEmpty(AppUtils.getElementText(eachFTPPushElement, "ADDED"))
                                    && !TextUtils.isEmpty(AppUtils.getElementText(eachFTPPushElement, "LASTTRY"))) {
                                isValidItem = true;

                                // RecordingInfo fields carry push data: the push id goes into
                                // recordingId, FILENAME into title, HOST into channel, MESSAGE
                                // into description, RETRIES into priority, DELETELINK into status
                                // and SUCCESS into quality.
                                eachFTPPush.recordingId = Long.parseLong(AppUtils.getElementText(eachFTPPushElement, "FTPPUSH_ID"));
                                eachFTPPush.title = AppUtils.getElementText(eachFTPPushElement, "FILENAME");
                                eachFTPPush.channel = AppUtils.getElementText(eachFTPPushElement, "HOST");
                                eachFTPPush.description = AppUtils.getElementText(eachFTPPushElement, "MESSAGE");
                                // ADDED and LASTTRY are seconds and are scaled to milliseconds for
                                // Date, so 90 becomes 90000.
                                eachFTPPush.startTime = new Date(Long.parseLong(AppUtils.getElementText(eachFTPPushElement, "ADDED")) * 1000L);
                                eachFTPPush.endTime = new Date(Long.parseLong(AppUtils.getElementText(eachFTPPushElement, "LASTTRY")) * 1000L);
                                eachFTPPush.priority = Integer.parseInt(AppUtils.getElementText(eachFTPPushElement, "RETRIES"));
                                eachFTPPush.status = AppUtils.getElementText(eachFTPPushElement, "DELETELINK");
                                eachFTPPush.quality = Integer.parseInt(AppUtils.getElementText(eachFTPPushElement, "SUCCESS"));
                            }
                            if (isValidItem) {
                                detailList.add(eachFTPPush);
                            }
                        }
                    }
                }
                // detailList is final so the posted Runnable can capture it; post returns at once,
                // so onStart and onFinished below may reach the callback before onDetails does.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        callback.onDetails(detailList);
                    }
                });
                callback.onStart();
                callback.onFinished();
                // Returning here keeps the fallback below from also firing onProgress(0) after a
                // successful parse.
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        callback.onProgress(0);
        callback.onFinished();
    }
}
