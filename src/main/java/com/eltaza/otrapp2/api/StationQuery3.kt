/*
 * Holds the StationItem entries carried by repeated ITEM elements, null when none were read.
 */
package com.eltaza.otrapp2.api

import androidx.annotation.Keep
import com.eltaza.otrapp2.database.entities.StationItem
import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Xml

@Xml
@Keep
data class StationQuery3(@Element(name = "ITEM") var items: List<StationItem>? = null)
