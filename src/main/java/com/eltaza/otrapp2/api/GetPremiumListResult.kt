/*
 * Holds the list of premium plans, each read from a PLAN child element.
 */
package com.eltaza.otrapp2.api

import androidx.annotation.Keep

import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Xml

@Xml
@Keep
data class GetPremiumListResult(
        @param:Element(name = "PLAN") var entry: List<GetPremiumEntryResult>
)
