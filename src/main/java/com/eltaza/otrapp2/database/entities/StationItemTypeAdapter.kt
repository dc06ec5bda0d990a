/*
 * Reads and writes StationItem as XML, element by element. The init block fills a tag-to-binder
 * map for LANGUAGE, POP, COUNTRY and TITLE. fromXml creates a fresh item, skips or rejects
 * attributes, passes each child element to its binder, and returns once neither elements nor text
 * remain. toXml writes the four fields as child elements in a fixed order, inside the given
 * element name.
 */
package com.eltaza.otrapp2.database.entities

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import java.io.IOException

class `StationItem$$TypeAdapter` : TypeAdapter<StationItem> {

    /**
     * fromXml looks up tags here by exact name, so a tag with no entry is skipped or rejected; a
     * newly mapped field needs an entry in this map too.
     */
    @JvmField
    var childElementBinders: MutableMap<String, ChildElementBinder<StationItem>>

    init {
        val childElementMap = HashMap<String, ChildElementBinder<StationItem>>()
        childElementMap["LANGUAGE"] = LanguageBinder(this)
        childElementMap["POP"] = PopBinder(this)
        childElementMap["COUNTRY"] = CountryBinder(this)
        childElementMap["TITLE"] = TitleBinder(this)

        this.childElementBinders = childElementMap
    }

    @Throws(IOException::class)
    override fun fromXml(reader: XmlReader, config: TikXmlConfig): StationItem {
        val stationItemToRead = StationItem()
        while (reader.hasAttribute()) {
            val attributeName = reader.nextAttributeName()
            // With exceptionOnUnreadXml on, any attribute fails the read except names starting
            // with xmlns, so namespace declarations still pass; otherwise every attribute value is
            // skipped.
            if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw IOException(
                    ("Could not map the xml attribute with the name " + '\''.toString() + attributeName + '\''.toString()
                            + " at path "
                            + reader.path + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                )
            }
            reader.skipAttributeValue()
        }
        // STATIONITEM child elements
        while (true) {
            if (reader.hasElement()) {
                reader.beginElement()
                val tagName = reader.nextElementName()
                val childElementBinder = this.childElementBinders[tagName]
                if (childElementBinder != null) {
                    childElementBinder.fromXml(reader, config, stationItemToRead)
                    // The binder reads only the element's content, so the element is closed here
                    // before the loop moves to the next sibling.
                    reader.endElement()
                    continue
                }
                if (config.exceptionOnUnreadXml()) {
                    throw IOException(
                        ("Could not map the xml element with the tag name <" + tagName + "> at path '" + reader.path + '\''.toString() + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                    )
                }
                // When unread XML is allowed, an unknown element is skipped together with all of
                // its nested content.
                reader.skipRemainingElement()
                continue
            }
            // With no child element and no text left, the end of this element comes next; any
            // field whose tag never appeared keeps its default value.
            if (!reader.hasTextContent()) {
                return stationItemToRead

            }
            if (config.exceptionOnUnreadXml()) {
                throw IOException(
                    ("Could not map the xml element's text content at path " + '\''.toString() + reader.path + " to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                )
            }
            // Stray text between child elements is dropped, and the loop looks for the next
            // element.
            reader.skipTextContent()
        }
    }

    @Throws(IOException::class)
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, stationItemToWrite: StationItem?, elementName: String?) {
        // A null item writes nothing, not even an empty element.
        if (stationItemToWrite != null) {
            // Without an element name, the wrapper tag is stationItem.
            if (elementName == null) {
                writer.beginElement("stationItem")
            } else {
                writer.beginElement(elementName)
            }
            // rank, priority and enabled are never written or read, so they are lost in a
            // write-then-read round trip.
            writer.beginElement("LANGUAGE")
            writer.textContent(stationItemToWrite.language)
            writer.endElement()
            writer.beginElement("POP")
            writer.textContent(stationItemToWrite!!.pop)
            writer.endElement()
            writer.beginElement("COUNTRY")
            writer.textContent(stationItemToWrite!!.country)
            writer.endElement()
            writer.beginElement("TITLE")
            writer.textContent(stationItemToWrite!!.title)
            writer.endElement()
            writer.endElement()
        }
    }
}
