/*
 * Converts a FileRequestResult to and from XML with TikXml. fromXml walks the current element and
 * sends each child tag through the childElementBinders map to a binder, which fills a ParsedFields
 * holder made fresh for that call; once no content is left, the holder becomes the result. toXml
 * writes the same tags back in a fixed order, and typeConverter1, made once in init, is used there
 * only for UNTIL. Reading and writing agree only because the map keys and the tag strings in toXml
 * are the same literals.
 */
package com.eltaza.otrapp2.api

import com.app.client.api.DateConverter
import com.app.client.api.FileRequestResultCentsBinder
import com.app.client.api.FileRequestResultDecodingsBinder
import com.app.client.api.FileRequestResultDecodingsLeftBinder
import com.app.client.api.FileRequestResultEmailBinder
import com.app.client.api.FileRequestResultFreeStreamUntilBinder
import com.app.client.api.FileRequestResultFreeStreamUntilNiceBinder
import com.app.client.api.FileRequestResultIdBinder
import com.app.client.api.FileRequestResultStatusBinder
import com.app.client.api.FileRequestResultStatusNiceBinder
import com.app.client.api.FileRequestResultUntilBinder
import com.app.client.api.FileRequestResultUntilNiceBinder

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.TypeConverterNotFoundException
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter

import java.io.IOException

import m.c.a.b_2

class `FileRequestResult$$TypeAdapter` : TypeAdapter<FileRequestResult> {

    /**
     * Keys are exact, case-sensitive tag names. Each binder is built with this adapter and, in
     * fromXml, receives the element and the ParsedFields to fill. DECODINGS and DECODINGS_LEFT
     * each have their own key, so looking up one never returns the other's binder.
     */
    @JvmField
    val childElementBinders: MutableMap<String, ChildElementBinder<ParsedFields?>> = HashMap()
    @JvmField
    val typeConverter1: DateConverter

    /**
     * Mutable scratch holder for one fromXml call. Binders set its fields as tags arrive, and only
     * at the end are they passed to the FileRequestResult constructor. The Int and Long fields
     * start at 0, so a missing GWP, DECODINGS, DECODINGS_LEFT or ID element yields 0.
     */
    class ParsedFields {
        lateinit var statusNice: String
        @JvmField
        var cents: Int = 0
        lateinit var status: String
        lateinit var freeStreamUntilNice: String
        lateinit var freeStreamUntil: String
        @JvmField
        var decodingsLeft: Int = 0
        @JvmField
        var decodings: Int = 0
        @JvmField
        var id: Long = 0
        lateinit var email: String
        lateinit var until: b_2
        lateinit var untilNice: String
    }

    init {
        typeConverter1 = DateConverter()

        // GWP is the tag for cents; the other keys spell their field names in capitals, with
        // DECODINGS_LEFT adding an underscore.
        childElementBinders.put("STATUSNICE", FileRequestResultStatusNiceBinder(this))
        childElementBinders.put("GWP", FileRequestResultCentsBinder(this))
        childElementBinders.put("STATUS", FileRequestResultStatusBinder(this))
        childElementBinders.put("FREESTREAMUNTILNICE", FileRequestResultFreeStreamUntilNiceBinder(this))
        childElementBinders.put("FREESTREAMUNTIL", FileRequestResultFreeStreamUntilBinder(this))
        childElementBinders.put("DECODINGS_LEFT", FileRequestResultDecodingsLeftBinder(this))
        childElementBinders.put("DECODINGS", FileRequestResultDecodingsBinder(this))
        childElementBinders.put("ID", FileRequestResultIdBinder(this))
        childElementBinders.put("EMAIL", FileRequestResultEmailBinder(this))
        childElementBinders.put("UNTIL", FileRequestResultUntilBinder(this))
        childElementBinders.put("UNTILNICE", FileRequestResultUntilNiceBinder(this))
    }

    @Throws(IOException::class)
    override fun fromXml(reader: XmlReader, config: TikXmlConfig): FileRequestResult {
        val parsedFields = ParsedFields()
        // Attributes belong to the opening tag, so they are consumed before any child content, and
        // none of them is mapped. In strict mode a name such as xmlns:a is still skipped because
        // it starts with xmlns, while any other name throws.
        while (reader.hasAttribute()) {
            val attributeName = reader.nextAttributeName()
            if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw IOException("Could not map the xml attribute with the name '$attributeName' at path " + reader.path + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
            }
            reader.skipAttributeValue()
        }


        // Each pass handles one child element or one run of text, and the loop leaves only by
        // return or throw. For an unknown tag such as FOO, strict mode throws; otherwise
        // skipRemainingElement drops it with its subtree and reading goes on. Element order in the
        // input does not matter, because lookup is by name.
        while (true) {
            if (reader.hasElement()) {
                reader.beginElement()
                val elementTagName = reader.nextElementName()
                val binder = childElementBinders.get(elementTagName)
                if (binder != null) {
                    binder.fromXml(reader, config, parsedFields)
                    // The binder has read the element's body, and endElement closes it so the next
                    // pass starts at the following sibling.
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
                    // With no element and no text left, this element's content is finished; this
                    // method does not call endElement for it, so closing it falls to the caller.
                    return FileRequestResult(parsedFields.id, parsedFields.email, parsedFields.freeStreamUntil, parsedFields.freeStreamUntilNice, parsedFields.status, parsedFields.statusNice, parsedFields.until, parsedFields.untilNice, parsedFields.cents, parsedFields.decodings, parsedFields.decodingsLeft)
                }
            }
        }
    }

    @Throws(IOException::class)
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: FileRequestResult?, rootElementName: String?) {
        // A null value writes nothing at all, not even an empty root element.
        if (value != null) {
            // Without a name from the caller the root is fileRequestResult; a parent adapter can
            // pass its own tag instead.
            if (rootElementName == null) {
                writer.beginElement("fileRequestResult")
            } else {
                writer.beginElement(rootElementName)
            }
            if (value.statusNice != null) {
                writer.beginElement("STATUSNICE")
                if (value.statusNice != null) writer.textContent(value.statusNice)
                writer.endElement()
            }
            // Numeric fields are written every time, so a cents of 0 still produces a GWP element
            // with text 0.
            writer.beginElement("GWP")
            writer.textContent(value.cents)
            writer.endElement()
            if (value.status != null) {
                writer.beginElement("STATUS")
                if (value.status != null) writer.textContent(value.status)
                writer.endElement()
            }
            if (value.freeStreamUntilNice != null) {
                writer.beginElement("FREESTREAMUNTILNICE")
                if (value.freeStreamUntilNice != null) writer.textContent(value.freeStreamUntilNice)
                writer.endElement()
            }
            if (value.freeStreamUntil != null) {
                writer.beginElement("FREESTREAMUNTIL")
                if (value.freeStreamUntil != null) writer.textContent(value.freeStreamUntil)
                writer.endElement()
            }
            writer.beginElement("DECODINGS_LEFT")
            writer.textContent(value.decodingsLeft)
            writer.endElement()
            writer.beginElement("DECODINGS")
            writer.textContent(value.decodings)
            writer.endElement()
            writer.beginElement("ID")
            writer.textContent(value.id)
            writer.endElement()
            if (value.email != null) {
                writer.beginElement("EMAIL")
                if (value.email != null) writer.textContent(value.email)
                writer.endElement()
            }
            if (value.until != null) {
                writer.beginElement("UNTIL")
                if (value.until != null) {
                    // typeConverter1 turns until into text. TypeConverterNotFoundException is
                    // rethrown unchanged, while any other failure is wrapped so that callers see
                    // an IOException, as the @Throws declaration states.
                    try {
                        writer.textContent(typeConverter1.write(value.until))
                    } catch (typeConverterNotFoundException: TypeConverterNotFoundException) {
                        throw typeConverterNotFoundException
                    } catch (e: Exception) {
                        throw IOException(e)
                    }

                }
                writer.endElement()
            }
            if (value.untilNice != null) {
                writer.beginElement("UNTILNICE")
                if (value.untilNice != null) writer.textContent(value.untilNice)
                writer.endElement()
            }
            writer.endElement()
        }
    }
}
