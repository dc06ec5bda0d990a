/*
 * Converts EpgItem objects to and from XML for TikXml by hand. fromXml creates a fresh EpgItem,
 * rejects or skips every attribute, then hands each child element to the binder registered for its
 * tag name in childElementBinders. Unknown elements and loose text are skipped, or raise an
 * IOException when config.exceptionOnUnreadXml() is on. toXml goes the other way, writing one
 * child element per mapped field, with station, type, description and ageRating passed through
 * stringConverter and start and end through dateTimeConverter. The two directions are linked only
 * through the shared tag names.
 */
package com.eltaza.otrapp2.database.entities

import app.shared.core.converters.DateTimeConverter
import app.shared.core.converters.StringConverter
import app.shared.core.xml.binders.AgeRatingBinder
import app.shared.core.xml.binders.DurationBinder
import app.shared.core.xml.binders.EndBinder
import app.shared.core.xml.binders.HighlightBinder
import app.shared.core.xml.binders.IdBinder
import app.shared.core.xml.binders.NiceDateBinder
import app.shared.core.xml.binders.PreviewVideoBinder
import app.shared.core.xml.binders.ProgrammingsBinder
import app.shared.core.xml.binders.ProgramLinkBinder
import app.shared.core.xml.binders.RatingBinder
import app.shared.core.xml.binders.RepeatCountBinder
import app.shared.core.xml.binders.RequestFileBinder
import app.shared.core.xml.binders.StartBinder
import app.shared.core.xml.binders.StationBinder
import app.shared.core.xml.binders.DownloadLinkBinder
import app.shared.core.xml.binders.TextBinder
import app.shared.core.xml.binders.TitleBinder
import app.shared.core.xml.binders.TypeBinder
import app.shared.core.xml.binders.WeekdayBinder

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.TypeConverterNotFoundException
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter

import java.io.IOException
import java.util.HashMap

/**
 * Adapter to deserialize XML elements with TIKXML.
 */
open class `EpgItem$$TypeAdapter` : TypeAdapter<EpgItem> {

    /**
     * Maps each tag name, matched case-sensitively, to the binder that reads that element into the
     * EpgItem, and every binder is built with this adapter. fromXml treats any tag that is missing
     * here as unknown.
     */
    var childElementBinders : MutableMap<String, ChildElementBinder<EpgItem>> = HashMap()
    /**
     * Used by toXml for SENDER, TYP, TEXT and FSK.
     */
    var stringConverter = StringConverter()
    /**
     * Used by toXml for BEGINN and ENDE.
     */
    var dateTimeConverter = DateTimeConverter()

    /**
     * Nineteen entries, one for each tag toXml writes, so written output finds a binder for every
     * child when read back.
     */
    init {
        childElementBinders["WEEKDAY"] = WeekdayBinder(this)
        childElementBinders["REQUESTFILE"] = RequestFileBinder(this)
        childElementBinders["TITEL"] = TitleBinder(this)
        childElementBinders["PROGRAMLINK"] = ProgramLinkBinder(this)
        childElementBinders["SENDER"] = StationBinder(this)
        childElementBinders["DOWNLOADLINK"] = DownloadLinkBinder(this)
        childElementBinders["BEGINN"] = StartBinder(this)
        childElementBinders["NICEDATE"] = NiceDateBinder(this)
        childElementBinders["HIGHLIGHT"] = HighlightBinder(this)
        childElementBinders["ENDE"] = EndBinder(this)
        childElementBinders["TYP"] = TypeBinder(this)
        childElementBinders["TEXT"] = TextBinder(this)
        childElementBinders["RATING"] = RatingBinder(this)
        childElementBinders["PREVIEWVIDEO"] = PreviewVideoBinder(this)
        childElementBinders["DAUER"] = DurationBinder(this)
        childElementBinders["PROGRAMMINGS"] = ProgrammingsBinder(this)
        childElementBinders["WDH"] = RepeatCountBinder(this)
        childElementBinders["ID"] = IdBinder(this)
        childElementBinders["FSK"] = AgeRatingBinder(this)
    }

    override fun fromXml(reader: XmlReader, config: TikXmlConfig): EpgItem {
        val value = EpgItem()
        // Attributes are consumed before any child element can be read; none maps to a field, so
        // each one is either rejected or skipped.
        while (reader.hasAttribute()) {
            val attributeName = reader.nextAttributeName()
            // Namespace declarations starting with xmlns are always skipped, even in strict mode.
            if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw IOException("Could not map the xml attribute with the name '${attributeName}" +
                        "' at path ${reader.path} to java class. Have you annotated such a field in " +
                        "your java class to map this xml attribute? Otherwise you can turn this " +
                        "error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
            }
            reader.skipAttributeValue()
        }
        var tagName: String
        // Child elements and text content may alternate; read until neither is left
        while (true) {
            if (reader.hasElement()) {
                // Steps into the child element so nextElementName can return its tag.
                reader.beginElement()
                tagName = reader.nextElementName()

                // Looked up by exact tag name, so elements may arrive in any order, and an element
                // repeated in the input reaches its binder again.
                val binder = childElementBinders[tagName]
                if (binder != null) {
                    binder.fromXml(reader, config, value)
                    // Closes the child element begun above once the binder has read from it.
                    reader.endElement()
                } else if(config.exceptionOnUnreadXml()) {
                    throw IOException("Could not map the xml element with the tag name <${tagName}> at " +
                            "path '${reader.path}' to java class. Have you annotated such a field in your java " +
                            "class to map this xml attribute? Otherwise you can turn this error message " +
                            "off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                } else {
                    // In lenient mode an unknown element is skipped whole; unlike the binder
                    // branch, no endElement call follows.
                    reader.skipRemainingElement()
                }
            } else if (reader.hasTextContent()) {
                if (config.exceptionOnUnreadXml()) {
                    throw IOException("Could not map the xml element's text content at path '${reader.path}" +
                            " to java class. Have you annotated such a field in your java class to map " +
                            "the xml element's text content? Otherwise you can turn this error message " +
                            "off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                } else {
                    // Loose text between child elements is dropped in lenient mode.
                    reader.skipTextContent()
                }
            } else {
                // Reached when the reader sees neither a child nor text, that is, at the end of
                // this element's content; fields with no matching child keep the defaults from
                // EpgItem().
                return value
            }
        }
    }

    /**
     * Writes value as one element with a child per mapped field, in the order shown; this need not
     * match the input order, because fromXml dispatches by name.
     */
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: EpgItem?, elementName: String?) {

        // A null item produces no output at all, not even an empty element.
        if (value == null) {
            return
        }
        // Without a caller-supplied name, the element is called epgItem.
        if (elementName == null) {
            writer.beginElement("epgItem")
        } else {
            writer.beginElement(elementName)
        }
        if (value.weekday != null) {
            writer.beginElement("WEEKDAY")
            if (value.weekday != null) {
                writer.textContent(value.weekday)
            }
            writer.endElement()
        }
        if (value.requestFile != null) {
            writer.beginElement("REQUESTFILE")
            if (value.requestFile != null) {
                writer.textContent(value.requestFile)
            }
            writer.endElement()
        }
        // TITEL is written from programTitle; title and recorded are never written, so they are
        // lost when an item is written and read back.
        if (value.programTitle != null) {
            writer.beginElement("TITEL")
            if (value.programTitle != null) {
                writer.textContent(value.programTitle)
            }
            writer.endElement()
        }
        if (value.programLink != null) {
            writer.beginElement("PROGRAMLINK")
            if (value.programLink != null) {
                writer.textContent(value.programLink)
            }
            writer.endElement()
        }
        if (value.station != null) {
            writer.beginElement("SENDER")
            if (value.station != null) {
                try {
                    // A missing converter error passes through unchanged; any other failure in the
                    // converter is wrapped, so callers see an IOException.
                    writer.textContent(stringConverter.write(value.station))
                } catch (e: TypeConverterNotFoundException) {
                    throw e
                } catch (e: Exception) {
                    throw IOException(e)
                }
            }
            writer.endElement()
        }
        if (value.downloadLink != null) {
            writer.beginElement("DOWNLOADLINK")
            if (value.downloadLink != null) {
                writer.textContent(value.downloadLink)
            }
            writer.endElement()
        }
        if (value.start != null) {
            writer.beginElement("BEGINN")
            if (value.start != null) {
                try {
                    // start goes through dateTimeConverter, the same converter class that is named
                    // on the property for reading, and its failures are wrapped as for SENDER.
                    writer.textContent(dateTimeConverter.write(value.start))
                } catch (e: TypeConverterNotFoundException) {
                    throw e
                } catch (e: Exception) {
                    throw IOException(e)
                }
            }
            writer.endElement()
        }
        if (value.niceDate != null) {
            writer.beginElement("NICEDATE")
            if (value.niceDate != null) {
                writer.textContent(value.niceDate)
            }
            writer.endElement()
        }
        // Int fields are written unconditionally, so a default 0 still appears as a HIGHLIGHT
        // element holding 0.
        writer.beginElement("HIGHLIGHT")
        writer.textContent(value.highlight)
        writer.endElement()
        if (value.end != null) {
            writer.beginElement("ENDE")
            if (value.end != null) {
                try {
                    writer.textContent(dateTimeConverter.write(value.end))
                } catch (e: TypeConverterNotFoundException) {
                    throw e
                } catch (e: Exception) {
                    throw IOException(e)
                }
            }
            writer.endElement()
        }
        if (value.type != null) {
            writer.beginElement("TYP")
            if (value.type != null) {
                try {
                    writer.textContent(stringConverter.write(value.type))
                } catch (e: TypeConverterNotFoundException) {
                    throw e
                } catch (e: Exception) {
                    throw IOException(e)
                }
            }
            writer.endElement()
        }
        if (value.description != null) {
            writer.beginElement("TEXT")
            if (value.description != null) {
                try {
                    writer.textContent(stringConverter.write(value.description))
                } catch (e: TypeConverterNotFoundException) {
                    throw e
                } catch (e: Exception) {
                    throw IOException(e)
                }
            }
            writer.endElement()
        }
        writer.beginElement("RATING")
        // rating is written even when it is the default 1 from EpgItem.
        writer.textContent(value.rating)
        writer.endElement()
        if (value.previewVideo != null) {
            writer.beginElement("PREVIEWVIDEO")
            if (value.previewVideo != null) {
                writer.textContent(value.previewVideo)
            }
            writer.endElement()
        }
        writer.beginElement("DAUER")
        writer.textContent(value.duration)
        writer.endElement()
        writer.beginElement("PROGRAMMINGS")
        writer.textContent(value.programmingCount)
        writer.endElement()
        writer.beginElement("WDH")
        writer.textContent(value.repeatCount)
        writer.endElement()
        writer.beginElement("ID")
        // The Long id is written even when it is still the default 0.
        writer.textContent(value.epgId)
        writer.endElement()
        if (value.ageRating != null) {
            writer.beginElement("FSK")
            if (value.ageRating != null) {
                try {
                    writer.textContent(stringConverter.write(value.ageRating))
                } catch (e: TypeConverterNotFoundException) {
                    throw e
                } catch (e: Exception) {
                    throw IOException(e)
                }
            }
            writer.endElement()
        }
        // Closes the outer element begun at the start of this method.
        writer.endElement()

    }
}
