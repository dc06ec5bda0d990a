/*
 * Converts a single recording element to and from a GetRecordingResult. fromXml walks the
 * element's children, hands each known tag to its binder together with a RecordingValuesHolder,
 * and finally copies the holder's ten values into the data class constructor. Tags may arrive in
 * any order, because each one is looked up by name. toXml writes the ten fields back as child
 * elements under the same tag names the binder map expects, so both sides must change together
 * when a field is added or renamed.
 */
package com.eltaza.otrapp2.api

import com.eltaza.otrapp2.api.binders.DecodeCountBinder
import com.eltaza.otrapp2.api.binders.DeletedBinder
import com.eltaza.otrapp2.api.binders.DownloadCountBinder
import com.eltaza.otrapp2.api.binders.EndBinder
import com.eltaza.otrapp2.api.binders.EpgIdBinder
import com.eltaza.otrapp2.api.binders.GenreBinder
import com.eltaza.otrapp2.api.binders.BeginBinder
import com.eltaza.otrapp2.api.binders.StatusBinder
import com.eltaza.otrapp2.api.binders.StationBinder
import com.eltaza.otrapp2.api.binders.TitleBinder

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter

import java.io.IOException
import java.util.HashMap

/**
 * maps the recording xml elements into a GetRecordingResult object
 */
class `GetRecordingResult$$TypeAdapter`() : TypeAdapter<GetRecordingResult> {
    /**
     * Each field starts at its default in GetRecordingResult, such as "n/a" for status, and keeps
     * it when its element is absent.
     */
    class RecordingValuesHolder {
        @JvmField
        var epgId = 0L
        var station = ""
        var title = ""
        var genre = ""
        var begin = "" // the begin time
        @JvmField
        var decodeCount: Int = 0
        @JvmField
        var downloadCount: Int = 0
        var end = ""  // End time

        var status = "n/a"
        @JvmField
        var deleted = 0
    }

    /**
     * Holds ten entries, one per constructor parameter; a field whose tag has no entry here can
     * never be read and keeps its holder default.
     */
    @JvmField
    var childElementBinders: MutableMap<String, ChildElementBinder<RecordingValuesHolder>>

    init {
        childElementBinders = HashMap()

        // Registration order does not matter, since each entry is found by its tag name.
        childElementBinders["STATUS"] = StatusBinder(this)
        childElementBinders["STATION"] = StationBinder(this)
        childElementBinders["EPGID"] = EpgIdBinder(this)
        childElementBinders["TITLE"] = TitleBinder(this)
        childElementBinders["GENRE"] =  GenreBinder(this)
        childElementBinders["END"] = EndBinder(this)
        childElementBinders["BEGIN"] = BeginBinder(this)
        childElementBinders["DELETED"] = DeletedBinder(this)
        childElementBinders["DECODECOUNT"] = DecodeCountBinder(this)
        childElementBinders["DOWNLOADCOUNT"] = DownloadCountBinder(this)
    }

    @Throws(IOException::class)
    override fun fromXml(
        reader: XmlReader,
        typeAdapterConfig: TikXmlConfig
    ): GetRecordingResult? {
        // A fresh holder is made on every call, so values from one recording never carry into the
        // next.
        val getRecordingResult = RecordingValuesHolder()

        // No attribute maps to a field: each is skipped, and only in strict mode does a name not
        // starting with xmlns raise an IOException.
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

        // Example: <TITLE>News</TITLE><FOO/> in lenient mode sets title to News, skips FOO whole
        // and leaves every other field at its default; in strict mode FOO raises an IOException.
        while (true) {
            if (reader.hasElement()) {
                reader.beginElement()
                val qualifiedName = reader.nextElementName()
                val childElementBinder = childElementBinders[qualifiedName]
                if (childElementBinder != null) {
                    // A repeated tag calls the same binder again on the same holder.
                    childElementBinder.fromXml(reader, typeAdapterConfig, getRecordingResult)
                    reader.endElement()
                } else {
                    // Strict mode aborts the whole recording here, so one unknown child tag loses
                    // all fields read so far.
                    if (typeAdapterConfig.exceptionOnUnreadXml()) {
                        throw IOException(
                                "Could not map the xml element with the tag name <$qualifiedName> at path '" +
                                reader.path + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
                        )
                    }
                    reader.skipRemainingElement()
                }
            } else if (reader.hasTextContent()) {
                // Text directly inside the recording element, outside any child tag, has no field
                // to go to.
                if (typeAdapterConfig.exceptionOnUnreadXml()) {
                    throw IOException(
                            "Could not map the xml element's text content at path '" + reader.path + " to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
                    )
                }
                reader.skipTextContent()
            } else {
                // Reached once no child element or text is left, which is where the recording's
                // body ends.
                break
            }
        }

        // Argument order must follow the data class constructor. begin comes before the two counts
        // and end comes after them.
        return GetRecordingResult(
            getRecordingResult.epgId,
            getRecordingResult.station,
            getRecordingResult.title,
            getRecordingResult.genre,
            getRecordingResult.begin,
            getRecordingResult.decodeCount,
            getRecordingResult.downloadCount,
            getRecordingResult.end,
            getRecordingResult.status,
            getRecordingResult.deleted
        )
    }

    @Throws(IOException::class)
    override fun toXml(
        writer: XmlWriter,
        typeAdapterConfig: TikXmlConfig,
        getRecordingResult: GetRecordingResult?,
        elementName: String?
    ) {
        // A null recording produces no output at all.
        if (getRecordingResult == null) {
            return
        }
        // Without a caller-supplied name the wrapper tag is getRecordingResult; fromXml never
        // reads this name, since it starts inside the element.
        if (elementName == null) {
            writer.beginElement("getRecordingResult")
        } else {
            writer.beginElement(elementName)
        }

        // Children are written in the order STATUS, STATION, EPGID, TITLE, GENRE, END, BEGIN,
        // DELETED, DECODECOUNT, DOWNLOADCOUNT, which differs from the constructor order; fromXml
        // accepts this because it matches by tag name.
        if (getRecordingResult.status != null) {
            writer.beginElement("STATUS")
            if (getRecordingResult.status != null) {
                writer.textContent(getRecordingResult.status)
            }
            writer.endElement()
        }
        if (getRecordingResult.station != null) {
            writer.beginElement("STATION")
            if (getRecordingResult.station != null) {
                writer.textContent(getRecordingResult.station)
            }
            writer.endElement()
        }
        // Numeric fields are written without any check, so a recording with epgId 0 still emits
        // <EPGID>0</EPGID>.
        writer.beginElement("EPGID")
        writer.textContent(getRecordingResult.epgId)
        writer.endElement()

        if (getRecordingResult.title != null) {
            writer.beginElement("TITLE")
            if (getRecordingResult.title != null) {
                writer.textContent(getRecordingResult.title)
            }
            writer.endElement()
        }
        if (getRecordingResult.genre != null) {
            writer.beginElement("GENRE")
            if (getRecordingResult.genre != null) {
                writer.textContent(getRecordingResult.genre)
            }
            writer.endElement()
        }
        if (getRecordingResult.end != null) {
            writer.beginElement("END")
            if (getRecordingResult.end != null) {
                writer.textContent(getRecordingResult.end)
            }
            writer.endElement()
        }
        // BEGIN is written after END here, while the constructor takes begin first; only tag names
        // tie the two sides together.
        if (getRecordingResult.begin != null) {
            writer.beginElement("BEGIN")
            if (getRecordingResult.begin != null) {
                writer.textContent(getRecordingResult.begin)
            }
            writer.endElement()
        }


        // deleted and the two counts go through the Int overload of textContent, so a decodeCount
        // of 3 becomes the text 3.
        writer.beginElement("DELETED")
        writer.textContent(getRecordingResult.deleted)
        writer.endElement()
        writer.beginElement("DECODECOUNT")
        writer.textContent(getRecordingResult.decodeCount)
        writer.endElement()
        writer.beginElement("DOWNLOADCOUNT")
        writer.textContent(getRecordingResult.downloadCount)
        writer.endElement()

        // Closes the wrapper opened above; every beginElement in this method is paired with
        // exactly one endElement.
        writer.endElement()
    }
}
