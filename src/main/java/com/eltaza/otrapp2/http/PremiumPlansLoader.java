/*
 * Gets the premium plan XML through CacheStore under the key "GetPremium", falling back to the
 * client when CacheStore calls the supplier. It repairs the text so it can be parsed and reads the
 * first PREMIUMPLANS element. Each child element becomes a ScoreEntry, and only the plans with
 * non-zero costs go to onChannels. Empty input or a missing element leads to onStart instead, and
 * parse failures only print a stack trace.
 */
package com.eltaza.otrapp2.http;

import com.eltaza.otrapp2.http.cache.CacheStore;
import com.eltaza.otrapp2.http.cache.ContentSupplier;
import com.eltaza.otrapp2.http.callback.ChannelListCallback;
import com.eltaza.otrapp2.pojo.ScoreEntry;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads the premium plans and passes the ones that cost something to the callback.
 */
public final class PremiumPlansLoader implements Runnable
{

	final OtrApiClient client;
	final ChannelListCallback callback;

	public PremiumPlansLoader(OtrApiClient client, ChannelListCallback callback) {
		this.client = client;
		this.callback = callback;
	}

	@Override
	public void run() {
		Element dElem;
		NodeList nList;
		Node node;
		NodeList nodeList;
		Element item;

		List<ScoreEntry> premiumList = new ArrayList<>();
		// CacheStore decides whether it returns stored text or calls this supplier, which asks the
		// client for the plans.
		String xmlString = CacheStore.getInstance(client.contextRef.get())
				.fetch("GetPremium", 300000L, new ContentSupplier() {
					@Override
					public String get() {
						return OtrApiClient.getInstance(client.contextRef.get()).getPremiumPlans();
					}
				});
		// Empty text ends the run with onStart, and onChannels is never called.
		if (xmlString.equals("")) {
			callback.onStart();
			return;
		}

		/* "0" is no valid tag name; also cut everything between two closing OTR tags */
		xmlString = xmlString.replace("<0>", "<BEGINNER>").replace("</0>", "</BEGINNER>");
		// The lazy [\S\s] match spans line breaks and collapses everything from one closing OTR
		// tag through the next into a single one. For example, "</OTR>junk</OTR>" becomes
		// "</OTR>".
		xmlString = xmlString.replaceAll("</OTR>[\\S\\s]*?</OTR>", "</OTR>");
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		Document doc;
		try {
			builder = builderFactory.newDocumentBuilder();
			doc = builder.parse(new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))));
			dElem = doc.getDocumentElement();
			if (dElem == null) {
				callback.onStart();
				return;
			}
			nList = dElem.getElementsByTagName("PREMIUMPLANS");
			if (nList == null) {
				callback.onStart();
				return;
			}
			// Null here means the document has no PREMIUMPLANS element.
			node = nList.item(0);
			if (node == null) {
				callback.onStart();
				return;
			}
			nodeList = node.getChildNodes();
			if (nodeList == null) {
				callback.onStart();
				return;
			}

			for (int i = 0; i < nodeList.getLength(); i++) {
				// Text nodes such as whitespace between the plan tags are skipped.
				if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
					item = (Element) nodeList.item(i);
					ScoreEntry entry = new ScoreEntry();
					// The plan's tag name becomes the user field, for example BEGINNER after the
					// rewrite of <0>.
					entry.user = item.getNodeName();
					entry.reason = AppUtils.getElementText(item, "CAPTION");
					// A missing or non-numeric value makes parseInt throw NumberFormatException,
					// and none of the catches below handle it.
					entry.points = Integer.parseInt(AppUtils.getElementText(item, "COSTS"));
					entry.months = Integer.parseInt(AppUtils.getElementText(item, "MONTHS"));
					entry.decodings = Integer.parseInt(AppUtils.getElementText(item, "DECODINGS"));

					// Free plans are dropped. For example, COSTS 0 is skipped and COSTS 500 is
					// kept.
					if (entry.points != 0)
						premiumList.add(entry);
				}
			}
			// The list can be empty if every plan was free.
			callback.onChannels(premiumList);
		} catch (ParserConfigurationException e) {
			// On any parse failure no callback method is called.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
