/*
 * Reads and writes the XML wrapper that holds the premium plans list. Reading fills a mutable
 * PremiumListHolder through binders looked up by child tag name, then builds the immutable
 * GetPremiumRootResult from it. Writing does not use the binders: it hands the list to whatever
 * adapter the TikXml config has registered for GetPremiumListResult. Both directions use the tag
 * PREMIUMPLANS, and the binder map must be filled in init before fromXml runs.
 */
package com.eltaza.otrapp2.api

import com.eltaza.otrapp2.api.binders.PremiumPlansBinder

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter

import java.io.IOException
import java.util.HashMap

/**
 * the following is to map the premium plans list into a GetPremiumRootResult object
 */

class `GetPremiumRootResult$$TypeAdapter` : TypeAdapter<GetPremiumRootResult> {

    /**
     * Mutable scratch object the binder fills while parsing; list is lateinit because no value
     * exists until the PREMIUMPLANS element has been read.
     */
    class PremiumListHolder {
        lateinit var list: GetPremiumListResult
    }

    /**
     * Keyed by exact, case-sensitive tag name, so <premiumplans> would not match; a tag missing
     * from this map counts as unread XML.
     */
    @JvmField
    var childElementBinders: MutableMap<String, ChildElementBinder<PremiumListHolder>>

    init {
        childElementBinders = HashMap()

        // The binder is built with this adapter and, during fromXml, is handed the holder to fill.
        childElementBinders["PREMIUMPLANS"] = PremiumPlansBinder(this)
    }

    @Throws(IOException::class)
    override fun fromXml(
        reader: XmlReader,
        typeAdapterConfig: TikXmlConfig
    ): GetPremiumRootResult {
        // Attributes are read first, so the reader must already sit inside this element's start
        // tag; this method never begins or ends its own element.
        val premiumListholder = PremiumListHolder()

        // No attribute is ever mapped: each one is skipped, and in strict mode any name not
        // starting with xmlns, such as id, raises an IOException, while namespace declarations
        // always pass.
        while (reader.hasAttribute()) {
            val attrName = reader.nextAttributeName()

            if (typeAdapterConfig.exceptionOnUnreadXml()) {
                if (!attrName.startsWith("xmlns")) {
                    throw IOException(
                        "Could not map the xml attribute with the name '" + attrName + "' at path " +
                                reader.path + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
                    )
                }
            }

            reader.skipAttributeValue()
        }

        // Consumes children until neither an element nor text content remains, which marks the end
        // of this element's body.
        while (true) {
            if (reader.hasElement()) {
                reader.beginElement()
                val qualifiedName = reader.nextElementName()
                val childElementBinder = childElementBinders[qualifiedName]
                if (childElementBinder != null) {
                    childElementBinder.fromXml(reader, typeAdapterConfig, premiumListholder)
                    // Closes the child only after its binder has read it; the unmapped branch
                    // below uses skipRemainingElement instead.
                    reader.endElement()
                } else {
                    if (typeAdapterConfig.exceptionOnUnreadXml()) {
                        throw IOException(
                                "Could not map the xml element with the tag name <$qualifiedName> at path '" +
                                reader.path + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
                        )
                    }
                    reader.skipRemainingElement()
                }
            } else if (reader.hasTextContent()) {
                if (typeAdapterConfig.exceptionOnUnreadXml()) {
                    throw IOException(
                            "Could not map the xml element's text content at path '" + reader.path + " to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
                    )
                }
                reader.skipTextContent()
            } else {
                break
            }
        }



        // If no PREMIUMPLANS child arrived, reading the lateinit list here throws
        // UninitializedPropertyAccessException instead of returning an empty result.
        return GetPremiumRootResult(premiumListholder.list)
    }

    @Throws(IOException::class)
    override fun toXml(
        writer: XmlWriter,
        typeAdapterConfig: TikXmlConfig,
        getPremiumRootResult: GetPremiumRootResult?,
        elementName: String?
    ) {
        // A null result writes nothing, not even an empty element.
        if (getPremiumRootResult == null) {
            return
        }
        writer.beginElement(elementName ?: "getPremiumRootResult")


        if (getPremiumRootResult.list != null) {
            // The list adapter is looked up in the config on every call instead of being kept in a
            // field.
            val xxxTypeAdapter = typeAdapterConfig
                .getTypeAdapter<GetPremiumListResult>(GetPremiumListResult::class.java)
            xxxTypeAdapter.toXml(writer, typeAdapterConfig, getPremiumRootResult.list, "PREMIUMPLANS")
        }

        writer.endElement()
    }
}
