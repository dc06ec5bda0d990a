/*
 * Maps FormatsQuery3, a list wrapper, to and from XML. Reading gathers ITEM children into a
 * FormatsQuery3Fields holder through the single registered binder, then wraps the list in a new
 * FormatsQuery3. Attributes, unknown tags and text get the same strict-or-skip handling as in the
 * other adapters. Writing emits one ITEM per entry using the FormatsQuery4 adapter from the
 * config.
 */
package com.eltaza.otrapp2.api;

import app.xml.binding.adapter.FormatsQuery3ItemBinder;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.ChildElementBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormatsQuery3$$TypeAdapter implements TypeAdapter<FormatsQuery3> {

    /**
     * Only "ITEM" has a binder, so every other child is an error in strict mode and skipped
     * otherwise.
     */
    public Map<String, ChildElementBinder<FormatsQuery3Fields>> childElementBinders = new HashMap<>();

    public FormatsQuery3$$TypeAdapter() {
        childElementBinders.put("ITEM", new FormatsQuery3ItemBinder(this));
    }

    @Override
    public FormatsQuery3 fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
        FormatsQuery3Fields fields = new FormatsQuery3Fields();

        while (reader.hasAttribute()) {
            String xmlName = reader.nextAttributeName();

            // ignore xmls namespace
            if (config.exceptionOnUnreadXml() && !xmlName.startsWith("xmlns")) {
                throw new IOException("Could not map the xml attribute with the name '" + xmlName + "' at path " + reader.getPath()
                        + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
            }
            reader.skipAttributeValue();
        }

        while (true) {
            if (reader.hasElement()) {
                reader.beginElement();
                String name = reader.nextElementName();

                ChildElementBinder<FormatsQuery3Fields> elementBinder = childElementBinders.get(name);
                if (elementBinder != null) {
                    elementBinder.fromXml(reader, config, fields);
                    reader.endElement();
                } else {
                    if (config.exceptionOnUnreadXml()) {
                        throw new IOException("Could not map the xml element with the tag name <" + name + "> at path '" + reader.getPath()
                                + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
                    } else {
                        reader.skipRemainingElement();
                    }
                }
            } else {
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

        // If no ITEM was seen, the binder never ran and the holder's list is still null, so the
        // result's list is null rather than empty.
        return new FormatsQuery3(
                fields.list
        );
    }

    /**
     * The default tag is "formatsQuery3"; FormatsQuery2's writer passes "DOWNLOADS" instead.
     */
    @Override public void toXml(XmlWriter writer, TikXmlConfig config, FormatsQuery3 value, String elementName) throws IOException {
        // NOTE if it has no value do nothing
        if (value == null) {
            return;
        }

        // NOTE build element name
        String rootName = "formatsQuery3";
        if (elementName != null) {
            rootName = elementName;
        }

        // NOTE write everything to xml
        writer.beginElement(rootName);

        // A null or empty list still yields the root element, only without ITEM children. Called
        // from FormatsQuery2 with three entries, this writes a DOWNLOADS element holding three
        // ITEM elements.
        if (value.getList() != null) {
            List<FormatsQuery4> collection = value.getList();
            if (collection != null) {
                int size = collection.size();
                for (int i = 0; i < size; i++) {
                    FormatsQuery4 item = collection.get(i);
                    // The adapter is fetched from config on each iteration, and every entry, null
                    // ones included, is passed to it unchanged.
                    config.getTypeAdapter(FormatsQuery4.class).toXml(writer, config, item, "ITEM");
                }
            }

        }

        writer.endElement();
    }

    /**
     * Holder the ITEM binder fills during fromXml; its list starts as null.
     */
    public static class FormatsQuery3Fields {
        public List<FormatsQuery4> list;
    }
}
