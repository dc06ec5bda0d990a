/*
 * Holds one programme-guide entry that TikXml fills from child elements whose names match the
 * annotations, so a missing element leaves the default shown here. recorded and title have no
 * annotation and are never set from the XML. equals and hashCode use the same eleven fields, which
 * keeps them consistent. epgId, the links, weekday, niceDate, highlight, repeatCount and
 * programTitle play no part, so items that differ only in those fields compare equal.
 */
package com.eltaza.otrapp2.database.entities

import app.shared.core.converters.DateTimeConverter
import app.shared.core.converters.StringConverter

import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml

import m.c.a.b_2
import m.c.a.h_2

@Xml
open class EpgItem {


    @PropertyElement(name = "ID")
    var epgId = 0L

    /**
     * Not read from or written to XML, yet compared in equals, so two otherwise identical items
     * stop being equal once only one is marked.
     */
    var recorded = false

    @PropertyElement(converter = DateTimeConverter::class, name = "BEGINN")
    var start: b_2 = b_2()

    @PropertyElement(converter = DateTimeConverter::class, name = "ENDE")
    var end: b_2 = b_2()

    @PropertyElement(name = "DAUER")
    var duration = 0

    @PropertyElement(converter = StringConverter::class, name = "SENDER")
    var station = "Unknown"

    @PropertyElement(converter = StringConverter::class, name = "TYP")
    var type = "Unknown"

    @PropertyElement(converter = StringConverter::class, name = "TEXT")
    var description = "Unknown"

    @PropertyElement(converter = StringConverter::class, name = "FSK")
    var ageRating = "?"

    @PropertyElement(name = "RATING")
    var rating = 1

    @PropertyElement(name = "WEEKDAY")
    var weekday = ""

    @PropertyElement(name = "NICEDATE")
    var niceDate = ""

    @PropertyElement(name = "REQUESTFILE")
    var requestFile = ""

    @PropertyElement(name = "DOWNLOADLINK")
    var downloadLink = ""

    @PropertyElement(name = "PROGRAMLINK")
    var programLink = ""

    @PropertyElement(name = "PREVIEWVIDEO")
    var previewVideo = ""

    @PropertyElement(name = "PROGRAMMINGS")
    var programmingCount = 0

    @PropertyElement(name = "HIGHLIGHT")
    var highlight = 0

    @PropertyElement(name = "WDH")
    var repeatCount = 0

    /**
     * Separate from programTitle, which takes TITEL; equals, hashCode and toString use this field,
     * not programTitle.
     */
    var title = "Unknown"

    @PropertyElement(name = "TITEL")
    var programTitle = "Unknown"

    /**
     * Whole minutes come from integer division of the a value of h_2(start, end) by 60000, so an a
     * of 5,399,999 gives 89, not 90.
     */
    fun getDurationMinutes() = (h_2(start, end)).a / 60000

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact class match, so an instance of a subclass of this open class never
        // equals a plain EpgItem.
        if (javaClass != other?.javaClass) return false

        other as EpgItem

        if (start != other.start) return false
        if (end != other.end) return false
        if (duration != other.duration) return false
        if (station != other.station) return false
        if (title != other.title) return false
        if (type != other.type) return false
        if (description != other.description) return false
        if (ageRating != other.ageRating) return false
        if (programmingCount != other.programmingCount) return false
        if (rating != other.rating) return false
        if (recorded != other.recorded) return false

        return true
    }

    override fun hashCode(): Int {
        var result = start.hashCode()
        result = 31 * result + end.hashCode()
        result = 31 * result + duration
        result = 31 * result + station.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + ageRating.hashCode()
        result = 31 * result + programmingCount
        result = 31 * result + rating
        result = 31 * result + recorded.hashCode()
        return result
    }

    override fun toString(): String {
        // Shows only some fields; the links, type and description are left out.
        return "EpgItem(epgId=$epgId, recorded=$recorded start=$start, length=$duration, station='$station', title='$title', programmings=$programmingCount, rating=$rating)"
    }
}
