/*
 * Maps a version attribute and a channel child element.
 */
package com.eltaza.otrapp2.api

import androidx.annotation.Keep
import com.eltaza.otrapp2.database.entities.StationItem
import com.tickaroo.tikxml.annotation.Attribute
import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Xml

@Xml
@Keep
data class StationResult(
    @Element(name = "channel") var rss: StationQuery2? = null,
    @Attribute(name = "version") var version: String? = null
) {
    /**
     * Returns rss's items, or null without rss; it sits outside the constructor, so equals,
     * hashCode and copy ignore it.
     */
    var stations: List<StationItem>? = null
        get() = rss?.items
}
