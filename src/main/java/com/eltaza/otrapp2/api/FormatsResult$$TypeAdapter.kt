/*
 * Converts a FormatsResult, a list of FormatsQuery2 items, to and from XML with TikXml. On
 * reading, each FORMAT child goes to FormatsResultFormatBinder, which receives the ParsedFormats
 * holder for that call. On writing, each list item is handed to the FormatsQuery2 adapter that
 * config supplies, under the tag FORMAT, so both directions use the same tag. Any other child is
 * skipped, or rejected in strict mode.
 */
package com.eltaza.otrapp2.api

import com.app.client.api.FormatsResultFormatBinder

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter

import java.io.IOException

class `FormatsResult$$TypeAdapter` : TypeAdapter<FormatsResult> {
    @JvmField
    val childElementBinders: MutableMap<String, ChildElementBinder<ParsedFormats?>> = HashMap()

    /**
     * Per-call holder whose list stays null unless the binder sets it, so an element with no
     * FORMAT children reads back as FormatsResult(null) rather than an empty list.
     */
    class ParsedFormats {
        @JvmField
        var formats: List<FormatsQuery2>? = null
    }

    init {
        this.childElementBinders["FORMAT"] = FormatsResultFormatBinder(this)
    }

    @Throws(IOException::class)
    override fun fromXml(reader: XmlReader, config: TikXmlConfig): FormatsResult {
        val parsedFormats = ParsedFormats()
        // Attributes come off the opening tag before any children. Strict mode throws on any name
        // that does not begin with xmlns; otherwise each one is skipped.
        while (reader.hasAttribute()) {
            val attributeName = reader.nextAttributeName()
            if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw IOException("Could not map the xml attribute with the name '$attributeName' at path " + reader.path + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
            }
            reader.skipAttributeValue()
        }


        // Handles one child or text run per pass and returns once the element has no content left,
        // leaving the caller to close it.
        while (true) {
            if (reader.hasElement()) {
                reader.beginElement()
                val elementTagName = reader.nextElementName()
                val binder = this.childElementBinders[elementTagName]
                if (binder != null) {
                    binder.fromXml(reader, config, parsedFormats)
                    reader.endElement()
                    continue
                }

                if (config.exceptionOnUnreadXml()) {
                    throw IOException("Could not map the xml element with the tag name <$elementTagName> at path '" + reader.path + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                } else {
                    reader.skipRemainingElement()
                    continue
                }
            } else {
                if (reader.hasTextContent()) {
                    if (config.exceptionOnUnreadXml()) {
                        throw IOException("Could not map the xml element's text content at path '" + reader.path + " to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                    } else {
                        reader.skipTextContent()
                    }
                } else {
                    return FormatsResult(parsedFormats.formats)
                }
            }
        }
    }



    @Throws(IOException::class)
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: FormatsResult?, rootElementName: String?) {
        if (value != null) {
            if (rootElementName == null) {
                writer.beginElement("formatsResult")
            } else {
                writer.beginElement(rootElementName)
            }
            // A null list writes an empty root, and so does an empty list; both read back as null
            // formats.
            if (value.formats != null) {
                val iterator: Iterator<*> = value.formats!!.iterator()
                while (iterator.hasNext()) {
                    val format: FormatsQuery2 = iterator.next() as FormatsQuery2
                    // The adapter is looked up from config for every item. Passing FORMAT as the
                    // name makes each item its own FORMAT element, which is the tag the reading
                    // map expects.
                    config.getTypeAdapter(FormatsQuery2::class.java).toXml(writer, config, format, "FORMAT")
                }
            }
            writer.endElement()
        }
    }
}
