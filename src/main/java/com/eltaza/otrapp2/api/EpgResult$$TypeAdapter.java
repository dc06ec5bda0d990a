/*
 * Converts between EpgResult objects and XML through the tikxml XmlReader and XmlWriter. Reading
 * looks up each child element by tag name in the childElementBinders map, and the matching binder
 * fills one shared EpgResult. Anything without a binder either raises an IOException or is
 * skipped, depending on config.exceptionOnUnreadXml(). Writing emits a root element, then the ITEM
 * entries through the EpgItem adapter taken from the config, then whichever of the four text
 * fields are non-null.
 */
package com.eltaza.otrapp2.api;

import app.xml.binding.adapter.EpgResultCopyrightBinder;
import app.xml.binding.adapter.EpgResultDescriptionBinder;
import app.xml.binding.adapter.EpgResultItemBinder;
import app.xml.binding.adapter.EpgResultLinkBinder;
import app.xml.binding.adapter.EpgResultTitleBinder;

import com.eltaza.otrapp2.database.entities.EpgItem;
import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.ChildElementBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpgResult$$TypeAdapter implements TypeAdapter<EpgResult> {

    /**
     * Keys are exact, case-sensitive tag names: "ITEM" is upper case while the four text tags are
     * lower case, so an <item> child would find no binder.
     */
    public Map<String, ChildElementBinder<EpgResult>> childElementBinders = new HashMap<>();

    public EpgResult$$TypeAdapter() {
        childElementBinders.put("ITEM", new EpgResultItemBinder(this));
        childElementBinders.put("copyright", new EpgResultCopyrightBinder(this));
        childElementBinders.put("link", new EpgResultLinkBinder(this));
        childElementBinders.put("description", new EpgResultDescriptionBinder(this));
        childElementBinders.put("title", new EpgResultTitleBinder(this));
    }

    @Override
    public EpgResult fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
        EpgResult result = new EpgResult();

        // Attributes on the root are never mapped. With exceptionOnUnreadXml set, any attribute
        // whose name does not start with "xmlns" aborts the read; otherwise every attribute value
        // is skipped.
        while (reader.hasAttribute()) {
            String xmlName = reader.nextAttributeName();

            // ignore xmls namespace
            if (config.exceptionOnUnreadXml() && !xmlName.startsWith("xmlns")) {
                throw new IOException("Could not map the xml attribute with the name '" + xmlName + "' at path " + reader.getPath()
                    + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
            }
            reader.skipAttributeValue();
        }

        // Children are consumed in document order, but dispatch is by name, so tag order in the
        // input does not matter. The loop ends at the first point where neither a child element
        // nor text content remains.
        while (true) {
            if (reader.hasElement()) {
                reader.beginElement();
                String name = reader.nextElementName();

                ChildElementBinder<EpgResult> elementBinder = childElementBinders.get(name);
                if (elementBinder != null) {
                    elementBinder.fromXml(reader, config, result);
                    // Closes the child opened by beginElement above, after the binder has written
                    // into result.
                    reader.endElement();
                } else {
                    if (config.exceptionOnUnreadXml()) {
                        throw new IOException("Could not map the xml element with the tag name <" + name + "> at path '" + reader.getPath()
                            + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
                    } else {
                        // With the strict flag off, an unknown tag is passed over and the rest of
                        // the document still parses.
                        reader.skipRemainingElement();
                    }
                }
            } else {
                // Stray text directly inside the root is handled like an unknown tag: an error in
                // strict mode, otherwise dropped.
                if (reader.hasTextContent()) {
                    if (config.exceptionOnUnreadXml()) {
                        throw new IOException("Could not map the xml element's text content at path '" + reader.getPath()
                            + " to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
                    } else {
                        reader.skipTextContent();
                    }
                } else {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * A null value writes nothing, not even an empty element. The tag defaults to "epgResult"
     * unless the caller passes a name, and fromXml never checks the root name, so either form
     * reads back.
     */
    @Override public void toXml(XmlWriter writer, TikXmlConfig config, EpgResult value, String elementName) throws IOException {
        // NOTE if it has no value do nothing
        if (value == null) {
            return;
        }

        // NOTE build element name
        String rootName = "epgResult";
        if (elementName != null) {
            rootName = elementName;
        }

        // NOTE write everything to xml
        writer.beginElement(rootName);

            // Each entry goes through the adapter registered in config for EpgItem under the tag
            // "ITEM", which matches the reader's binder key. A null or empty list writes no ITEM
            // at all.
            List<EpgItem> collection = value.epg;
            if (collection != null) {
                int size = collection.size();
                for (int i = 0; i < size; i++) {
                    EpgItem item = collection.get(i);
                    config.getTypeAdapter(EpgItem.class).toXml(writer, config, item, "ITEM");
                }
            }
            if (value.copyright != null) {
                writer.beginElement("copyright");
                if (value.copyright != null) {
                    writer.textContent(value.copyright);
                }
                writer.endElement();
            }
            if (value.link != null) {
                writer.beginElement("link");
                if (value.link != null) {
                    writer.textContent(value.link);
                }
                writer.endElement();
            }
            if (value.description != null) {
                writer.beginElement("description");
                if (value.description != null) {
                    writer.textContent(value.description);
                }
                writer.endElement();
            }
            if (value.title != null) {
                writer.beginElement("title");
                if (value.title != null) {
                    writer.textContent(value.title);
                }
                writer.endElement();
            }

        writer.endElement();
    }
}
