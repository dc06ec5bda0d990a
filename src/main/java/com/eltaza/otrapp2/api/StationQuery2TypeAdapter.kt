package com.eltaza.otrapp2.api

import app.xml.adapter.binders.CopyrightBinder
import app.xml.adapter.binders.StationsBinder
import app.xml.adapter.binders.LinkBinder
import app.xml.adapter.binders.DescriptionBinder
import app.xml.adapter.binders.TitleBinder
import app.xml.adapter.binders.UserBinder
import app.xml.adapter.binders.UpdatedBinder
import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import java.io.IOException
import java.util.HashMap

class `StationQuery2$$TypeAdapter` : TypeAdapter<StationQuery2> {

    // Values collected from the child elements before the query is built
    class StationQuery2Fields {
        @JvmField var title: String? = null
        @JvmField var description: String? = null
        @JvmField var link: String? = null
        @JvmField var copyright: String? = null
        @JvmField var user: String? = null
        @JvmField var updated: String? = null
        @JvmField var stations: StationQuery3? = null
    }

    /**
     * Tag lookup is case-sensitive: every key is lowercase except STATIONS, so a <Title> element
     * would count as unmapped.
     */
    @JvmField var childElementBinders: MutableMap<String, ChildElementBinder<StationQuery2Fields>> = HashMap()

    init {
        childElementBinders["copyright"] = CopyrightBinder(this)
        childElementBinders["STATIONS"] = StationsBinder(this)
        childElementBinders["link"] = LinkBinder(this)
        childElementBinders["description"] = DescriptionBinder(this)
        childElementBinders["title"] = TitleBinder(this)
        childElementBinders["user"] = UserBinder(this)
        childElementBinders["updated"] = UpdatedBinder(this)
    }

    @Throws(IOException::class)
    override fun fromXml(reader: XmlReader, config: TikXmlConfig): StationQuery2 {

        val fields = StationQuery2Fields()

        while (reader.hasAttribute()) {
            val attrName = reader.nextAttributeName()
            // With exceptionOnUnreadXml on, any attribute other than an xmlns declaration throws;
            // otherwise its value is skipped so the reader moves on.
            if (config.exceptionOnUnreadXml() && !attrName.startsWith("xmlns")) {
                throw IOException(
                        "Could not map the xml attribute with the name '$attrName' at path ${reader.path} to java class. Have you annotated such a field in your java class to map this xml attribute?" +
                        " Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
            }
            reader.skipAttributeValue()
        }

        while (true) {
            if (reader.hasElement()) {
                reader.beginElement()
                val tagName = reader.nextElementName()
                val binder = childElementBinders[tagName]
                if (binder != null) {
                    // endElement after the binder closes the child opened above, so the following
                    // sibling is the next thing read.
                    binder.fromXml(reader, config, fields)
                    reader.endElement()
                    continue
                }

                if (config.exceptionOnUnreadXml()) {
                    throw IOException(
                            "Could not map the xml element with the tag name <$tagName> at path '${reader.path}' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
                    )
                }
                // In lenient mode the unknown element and everything nested in it are skipped.
                reader.skipRemainingElement()
                continue
            }

            // Loose text between child elements is never mapped to a property.
            if (reader.hasTextContent()) {
                if (config.exceptionOnUnreadXml()) {
                    throw IOException(
                            "Could not map the xml element's text content at path '${reader.path} to java class. Have you annotated such a field in your java class to map the xml element's text content?" +
                            " Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
                    )
                }
                reader.skipTextContent()
                continue
            }

            break
        }

        // A reply with no title element fails here with a NullPointerException. The other fields
        // stay null when absent rather than taking the constructor's empty-string defaults, since
        // every argument is passed explicitly.
        return StationQuery2(fields.title!!, fields.description, fields.link, fields.copyright, fields.user, fields.updated, fields.stations)
    }

    @Throws(IOException::class)
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: StationQuery2?, tagName: String?) {
        // A null value produces no output at all.
        if (value == null) return

        // Without a tag name the root is written as stationQuery2.
        if (tagName == null) {
            writer.beginElement("stationQuery2")
        } else {
            writer.beginElement(tagName)
        }
        
        // Nullable values are left out when null but written as an empty element when they hold an
        // empty string.
        if (value.copyright != null) {
            writer.beginElement("copyright")
            if (value.copyright != null) {
                writer.textContent(value.copyright)
            }
            writer.endElement()
        }

        if (value.stations != null) {
            // The nested element is named STATIONS here whatever default tag the StationQuery3
            // adapter would use.
            config.getTypeAdapter(StationQuery3::class.java).toXml(writer, config, value.stations, "STATIONS")
        }
        if (value.link != null) {
            writer.beginElement("link")
            if (value.link != null) {
                writer.textContent(value.link)
            }
            writer.endElement()
        }
        if (value.description != null) {
            writer.beginElement("description")
            if (value.description != null) {
                writer.textContent(value.description)
            }
            writer.endElement()
        }
        // Title cannot be null, so this element is written on every call.
        if (value.title != null) {
            writer.beginElement("title")
            if (value.title != null) {
                writer.textContent(value.title)
            }
            writer.endElement()
        }
        if (value.user != null) {
            writer.beginElement("user")
            if (value.user != null) {
                writer.textContent(value.user)
            }
            writer.endElement()
        }
        if (value.updated != null) {
            writer.beginElement("updated")
            if (value.updated != null) {
                writer.textContent(value.updated)
            }
            writer.endElement()
        }

        // Closes the root element opened at the start of this method.
        writer.endElement()
    }
}
