/*
 * Maps FormatsQuery2 to and from XML. FormatsQuery2 receives its values through a constructor, so
 * reading first collects every child into a mutable FormatsQuery2Fields holder via the tag-keyed
 * binders. The object is built only once the children run out. Writing emits each non-null string
 * as a text element, always emits SIZE, and hands DOWNLOADS to the FormatsQuery3 adapter taken
 * from the config. Unmapped attributes, elements and text either raise an IOException or are
 * skipped, according to config.exceptionOnUnreadXml().
 */
package com.eltaza.otrapp2.api;

import app.xml.binding.adapter.FormatsQuery2CaptionBinder;
import app.xml.binding.adapter.FormatsQuery2DownloadsBinder;
import app.xml.binding.adapter.FormatsQuery2FilenameBinder;
import app.xml.binding.adapter.FormatsQuery2FormatTagBinder;
import app.xml.binding.adapter.FormatsQuery2InfotextBinder;
import app.xml.binding.adapter.FormatsQuery2Md5Binder;
import app.xml.binding.adapter.FormatsQuery2ScreenshotBinder;
import app.xml.binding.adapter.FormatsQuery2ScreenshotHqBinder;
import app.xml.binding.adapter.FormatsQuery2SizeBinder;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.ChildElementBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FormatsQuery2$$TypeAdapter implements TypeAdapter<FormatsQuery2> {

    /**
     * Binders target the FormatsQuery2Fields holder, not FormatsQuery2 itself. Keys are upper-case
     * tag names, and the caption field is fed from FORMATCAPTION.
     */
    public Map<String, ChildElementBinder<FormatsQuery2Fields>> childElementBinders = new HashMap<>();

    public FormatsQuery2$$TypeAdapter() {
        childElementBinders.put("FORMATTAG", new FormatsQuery2FormatTagBinder(this));
        childElementBinders.put("SCREENSHOT", new FormatsQuery2ScreenshotBinder(this));
        childElementBinders.put("FORMATCAPTION", new FormatsQuery2CaptionBinder(this));
        childElementBinders.put("INFOTEXT", new FormatsQuery2InfotextBinder(this));
        childElementBinders.put("SCREENSHOT_HQ", new FormatsQuery2ScreenshotHqBinder(this));
        childElementBinders.put("SIZE", new FormatsQuery2SizeBinder(this));
        childElementBinders.put("FILENAME", new FormatsQuery2FilenameBinder(this));
        childElementBinders.put("DOWNLOADS", new FormatsQuery2DownloadsBinder(this));
        childElementBinders.put("MD5", new FormatsQuery2Md5Binder(this));
    }

    @Override
    public FormatsQuery2 fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
        FormatsQuery2Fields fields = new FormatsQuery2Fields();

        // Attributes are never mapped. In strict mode any attribute not starting with "xmlns"
        // stops the read; otherwise its value is skipped.
        while (reader.hasAttribute()) {
            String xmlName = reader.nextAttributeName();

            // ignore xmls namespace
            if (config.exceptionOnUnreadXml() && !xmlName.startsWith("xmlns")) {
                throw new IOException("Could not map the xml attribute with the name '" + xmlName + "' at path " + reader.getPath()
                        + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
            }
            reader.skipAttributeValue();
        }

        // Children may arrive in any order and any may be absent. Whatever is missing keeps the
        // holder's default: null, or 0 for size.
        while (true) {
            if (reader.hasElement()) {
                reader.beginElement();
                String name = reader.nextElementName();

                ChildElementBinder<FormatsQuery2Fields> elementBinder = childElementBinders.get(name);
                if (elementBinder != null) {
                    elementBinder.fromXml(reader, config, fields);
                    reader.endElement();
                } else {
                    if (config.exceptionOnUnreadXml()) {
                        throw new IOException("Could not map the xml element with the tag name <" + name + "> at path '" + reader.getPath()
                                + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
                    } else {
                        // Outside strict mode an unknown tag is passed over rather than failing
                        // the whole read.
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

        // The constructor rejects null for all seven string values. A response lacking, for
        // example, <MD5> therefore never yields a FormatsQuery2, because construction does not
        // complete normally. A missing SIZE gives 0 and a missing DOWNLOADS gives null, and both
        // are accepted.
        return new FormatsQuery2(
                fields.formatTag,
                fields.caption,
                fields.filename,
                fields.size,
                fields.md5,
                fields.screenshot,
                fields.infotext,
                fields.screenshotHq,
                fields.downloads
        );
    }

    /**
     * A null value writes nothing. Otherwise the root tag is "formatsQuery2" unless the caller
     * supplies one.
     */
    @Override public void toXml(XmlWriter writer, TikXmlConfig config, FormatsQuery2 value, String elementName) throws IOException {
        // NOTE if it has no value do nothing
        if (value == null) {
            return;
        }

        // NOTE build element name
        String rootName = "formatsQuery2";
        if (elementName != null) {
            rootName = elementName;
        }

        // NOTE write everything to xml
        writer.beginElement(rootName);

        // Strings are written only when non-null, so an empty string still produces its element,
        // just with empty text.
        if (value.getFormatTag() != null) {
            writer.beginElement("FORMATTAG");
            if (value.getFormatTag() != null) {
                writer.textContent(value.getFormatTag());
            }
            writer.endElement();
        }
        if (value.getScreenshot() != null) {
            writer.beginElement("SCREENSHOT");
            if (value.getScreenshot() != null) {
                writer.textContent(value.getScreenshot());
            }
            writer.endElement();
        }
        if (value.getCaption() != null) {
            writer.beginElement("FORMATCAPTION");
            if (value.getCaption() != null) {
                writer.textContent(value.getCaption());
            }
            writer.endElement();
        }
        if (value.getInfotext() != null) {
            writer.beginElement("INFOTEXT");
            if (value.getInfotext() != null) {
                writer.textContent(value.getInfotext());
            }
            writer.endElement();
        }
        if (value.getScreenshotHq() != null) {
            writer.beginElement("SCREENSHOT_HQ");
            if (value.getScreenshotHq() != null) {
                writer.textContent(value.getScreenshotHq());
            }
            writer.endElement();
        }

        // SIZE is a primitive long with no null state, so it is written unconditionally, 0
        // included.
        writer.beginElement("SIZE");
        writer.textContent(value.getSize());
        writer.endElement();

        if (value.getFilename() != null) {
            writer.beginElement("FILENAME");
            if (value.getFilename() != null) {
                writer.textContent(value.getFilename());
            }
            writer.endElement();
        }
        if (value.getDownloads() != null) {
            // Delegates to the FormatsQuery3 adapter with the element name "DOWNLOADS". This
            // overrides that adapter's default root name, so the tag matches the reader's binder
            // key.
            config.getTypeAdapter(FormatsQuery3.class).toXml(writer, config, value.getDownloads(), "DOWNLOADS");
        }
        if (value.getMd5() != null) {
            writer.beginElement("MD5");
            if (value.getMd5() != null) {
                writer.textContent(value.getMd5());
            }
            writer.endElement();
        }

        writer.endElement();
    }

    /**
     * Mutable staging area for fromXml: binders set its public fields one child at a time, and the
     * constructor call at the end reads them all. Its defaults are null and 0, not the "" and "-"
     * defaults of FormatsQuery2's no-arg constructor.
     */
    public static class FormatsQuery2Fields {
        public String formatTag;
        public String caption;
        public String filename;
        public FormatsQuery3 downloads;
        public long size;
        public String md5;
        public String screenshot;
        public String infotext;
        public String screenshotHq;
    }
}
