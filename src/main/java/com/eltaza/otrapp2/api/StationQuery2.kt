/*
 * Models a station query reply as XML: descriptive text elements plus a nested STATIONS element
 * read as StationQuery3, whose station list passes through items.
 */
package com.eltaza.otrapp2.api

import androidx.annotation.Keep
import com.eltaza.otrapp2.database.entities.StationItem
import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml

/**
 * Title is the only non-nullable property, and a missing stations element leaves items null.
 */
@Xml
@Keep
data class StationQuery2(
        @PropertyElement(name="title")var title: String = "",
        @PropertyElement(name="description")var description: String? = "",
        @PropertyElement(name="link")var link: String? = "",
        @PropertyElement(name="copyright")var copyright: String? = "",
        @PropertyElement(name="user")var user: String? = "",
        @PropertyElement(name="updated")var updated: String? = "",
        @Element(name="STATIONS")var stations: StationQuery3? = null
){
    // Reads always come from the stations element; the setter only stores the value
    var items: List<StationItem>? = null
        get() = stations?.items
}
