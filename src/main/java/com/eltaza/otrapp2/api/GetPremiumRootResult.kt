package com.eltaza.otrapp2.api

import androidx.annotation.Keep

import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Xml

/**
 * xml object to hold the premium plans
 */

@Xml
@Keep
data class GetPremiumRootResult(
    @Element(name = "PREMIUMPLANS") // bind <PREMIUMPLANS> to this
    var list: GetPremiumListResult
)
