/*
 * Holds one station read from XML: TITLE, LANGUAGE, COUNTRY and POP map to elements, while rank,
 * priority and enabled have no mapping and keep their defaults unless set in code.
 */
package com.eltaza.otrapp2.database.entities

import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml

/**
 * Representation of an otr station object.
 */
@Xml
class StationItem {

    @PropertyElement(name = "TITLE")
    var title: String = "ZDF"

    @PropertyElement(name = "LANGUAGE")
    var language: String = "DE"

    @PropertyElement(name = "COUNTRY")
    var country: String = "DE"

    var rank: Int = 0

    var priority: Int = 0

    var enabled: Boolean = true

    @PropertyElement(name = "POP")
    var pop: Int = 0

    /**
     * Two items with the same title are equal whatever their other fields hold, so sets and map
     * keys keep one entry per title.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as StationItem

        if (title != other.title) return false

        return true
    }

    override fun hashCode(): Int {
        return title.hashCode()
    }

    override fun toString(): String {
        return "StationItem(name='$title', la='$language', co='$country' , prio='$priority')"
    }
}
