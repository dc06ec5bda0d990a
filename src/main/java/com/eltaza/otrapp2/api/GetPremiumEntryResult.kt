/*
 * Holds one premium plan read from XML. Each constructor parameter is bound to the upper-case
 * child element named in its annotation, and the paired type adapter fills and writes these
 * fields.
 */
package com.eltaza.otrapp2.api

import androidx.annotation.Keep

import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml

/**
 * Every parameter has a default, so the class can also be built without arguments.
 */
@Xml
@Keep
data class GetPremiumEntryResult(
        @param:PropertyElement(name = "ID")
        var id: String = "",
        @param:PropertyElement(name = "SHORT_CAPTION")
        var shortCaption: String = "",
        @param:PropertyElement(name = "CAPTION")
        var caption: String = "",
        @param:PropertyElement(name = "COSTS")
        var costs: Int = 0,
        @param:PropertyElement(name = "MONTHS")
        var months: Int = 0,
        @param:PropertyElement(name = "DECODINGS")
        var decodings: Int = 0,
        @param:PropertyElement(name = "RENEWABLE")
        var renewable: Int = 0,
        @param:PropertyElement(name = "MOBILE")
        var mobile: Int = 0,
        @param:PropertyElement(name = "FLATRATE_GB")
        var flatrateGB: Int = 0
)
