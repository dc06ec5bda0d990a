/*
 * Holds the FormatsQuery2 list carried by repeated FORMAT elements in XML.
 */
package com.eltaza.otrapp2.api

import androidx.annotation.Keep

import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Xml

@Xml
@Keep
data class FormatsResult(
        @Element(name = "FORMAT")
        var formats: List<FormatsQuery2>? = null
)
