/*
 * Reads a StationQuery3 from XML and writes it back, turning each ITEM child element into a
 * StationItem entry. fromXml fills a fresh ItemHolder in two passes. First it walks the attributes
 * of the open element, then it loops over the child content. ITEM elements go to the binder
 * registered in childElementBinders, and anything else is skipped or rejected. Finally it builds
 * the result from the holder. toXml goes the other way and writes one ITEM element per list entry
 * through the StationItem adapter taken from the config.
 */
package com.eltaza.otrapp2.api

import app.xml.adapter.binder.StationQuery3ItemBinder
import com.eltaza.otrapp2.database.entities.StationItem
import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import java.io.IOException
import java.util.HashMap

class `StationQuery3$$TypeAdapter` : TypeAdapter<StationQuery3> {
    /**
     * Keyed by exact tag name, and the HashMap lookup is case-sensitive, so only an element named
     * ITEM reaches the binder; item or Item counts as unmapped.
     */
    @JvmField
    var childElementBinders: MutableMap<String, ChildElementBinder<ItemHolder>> = HashMap()

    init {
        childElementBinders["ITEM"] = StationQuery3ItemBinder(this)
    }

    @Throws(IOException::class)
    override fun fromXml(reader: XmlReader, config: TikXmlConfig): StationQuery3 {
        val holder = ItemHolder()

        // No attribute is mapped here, so each one is skipped; with exceptionOnUnreadXml set, any
        // name not starting with xmlns throws, so namespace declarations are always tolerated.
        while (reader.hasAttribute()) {
            val attrName = reader.nextAttributeName()
            if (config.exceptionOnUnreadXml()) {
                if (!attrName.startsWith("xmlns")) {
                    throw IOException("Could not map the xml attribute with the name '$attrName' at path ${reader.getPath()} to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                }
            }
            reader.skipAttributeValue()
        }

        // Runs until the reader finds neither a child element nor text, which ends this element's
        // content; e.g. two ITEM children are both passed to the same binder with the same holder.
        while (true) {
            if (reader.hasElement()) {
                reader.beginElement()
                val tagName = reader.nextElementName()
                val elementBinder = childElementBinders[tagName]
                if (elementBinder != null) {
                    elementBinder.fromXml(reader, config, holder)
                    reader.endElement()
                } else {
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

        // fromXml never assigns holder.items itself, so with no ITEM child the result holds null
        // rather than an empty list.
        return StationQuery3(holder.items)
    }

    @Throws(IOException::class)
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: StationQuery3?, tagName: String?) {
        if (value != null) {
            val elementTag = tagName ?: "stationQuery3"
            writer.beginElement(elementTag)
            val items = value.items
            // A null list writes an empty element, the same output as an empty list.
            if (items != null) {
                for (i in items) {
                    config.getTypeAdapter<StationItem>(StationItem::class.java).toXml(writer, config, i, "ITEM")
                }
            }
            writer.endElement()
        }
    }

    // Collects the parsed values until the StationQuery3 is built.
    class ItemHolder {
        @JvmField
        var items: List<StationItem>? = null
    }
}
