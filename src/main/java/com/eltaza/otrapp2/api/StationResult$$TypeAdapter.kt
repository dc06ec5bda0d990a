/*
 * Reads a StationResult from XML and writes it back: a version attribute plus one channel child
 * element handled as a StationQuery2. fromXml fills a fresh ResultHolder in two steps. It first
 * dispatches attributes through attributeBinders, then child elements through childElementBinders,
 * skipping or rejecting anything unmapped. It then builds the StationResult from the holder's rss
 * and version. toXml writes the version attribute and then hands the channel to the StationQuery2
 * adapter from the config.
 */
package com.eltaza.otrapp2.api

import app.xml.adapter.binder.StationResultChannelBinder
import app.xml.adapter.binder.StationResultVersionBinder
import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.AttributeBinder
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import java.io.IOException
import java.util.HashMap

class `StationResult$$TypeAdapter` : TypeAdapter<StationResult> {
    @JvmField
    var attributeBinders: MutableMap<String, AttributeBinder<ResultHolder>> = HashMap()
    @JvmField
    var childElementBinders: MutableMap<String, ChildElementBinder<ResultHolder>> = HashMap()

    /**
     * Each binder receives this adapter; the keys must match the XML names exactly, since version
     * and channel are the only names fromXml maps.
     */
    init {
        attributeBinders["version"] = StationResultVersionBinder(this)
        childElementBinders["channel"] = StationResultChannelBinder(this)
    }

    @Throws(IOException::class)
    override fun fromXml(reader: XmlReader, config: TikXmlConfig): StationResult {
        val holder = ResultHolder()

        // Attributes belong to the opening tag, so they are consumed before any child content;
        // e.g. version="2.0" goes to the version binder, while an unknown lang attribute is
        // skipped, or throws under exceptionOnUnreadXml.
        while (reader.hasAttribute()) {
            val attrName = reader.nextAttributeName()
            val binder = attributeBinders[attrName]
            if (binder != null) {
                binder.fromXml(reader, config, holder)
            } else {
                if (config.exceptionOnUnreadXml()) {
                    if (!attrName.startsWith("xmlns")) {
                        throw IOException("Could not map the xml attribute with the name '$attrName' at path ${reader.getPath()} to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                    }
                }
                reader.skipAttributeValue()
            }
        }

        while (true) {
            if (reader.hasElement()) {
                reader.beginElement()
                val tagName = reader.nextElementName()
                val elementBinder = childElementBinders[tagName]
                if (elementBinder != null) {
                    elementBinder.fromXml(reader, config, holder)
                    reader.endElement()
                } else {
                    // The check comes before skipping, so under exceptionOnUnreadXml the first
                    // unknown tag aborts the whole parse with an IOException.
                    if (config.exceptionOnUnreadXml()) {
                        throw IOException("Could not map the xml element with the tag name <$tagName> at path '${reader.getPath()}' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                    }

                    reader.skipRemainingElement()
                }
            } else if (reader.hasTextContent()) {
                if (config.exceptionOnUnreadXml()) {
                    throw IOException("Could not map the xml element's text content at path '${reader.getPath()}' to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                } else {
                    reader.skipTextContent()
                }
            } else {
                break
            }
        }

        // Fields no binder set stay null, so an element with neither version nor channel yields
        // StationResult(null, null).
        return StationResult(holder.rss, holder.version)
    }

    @Throws(IOException::class)
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: StationResult?, tagName: String?) {
        if (value != null) {
            val elementTag = tagName ?: "stationResult"
            writer.beginElement(elementTag)
            // The attribute is written before the channel child, as attributes belong to the start
            // tag; a null version is left out rather than written empty.
            val version = value.version
            if (version != null) {
                writer.attribute("version", version)
            }

            val rss = value.rss
            if (rss != null) {
                config.getTypeAdapter<StationQuery2>(StationQuery2::class.java).toXml(writer, config, rss, "channel")
            }
            writer.endElement()
        }
    }

    // Collects the parsed values until the StationResult is built.
    class ResultHolder {
        @JvmField
        var version: String? = null
        @JvmField
        var rss: StationQuery2? = null
    }
}
