package com.eltaza.otrapp2.api

import androidx.annotation.Keep
import app.xml.api.adapter.DateTimeConverter
import app.xml.api.adapter.DecimalConverter
import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml
import m.c.a.b_2
import java.math.BigDecimal

/**
 * Account information read from the API's XML response.
 */
@Xml @Keep
data class AccountResult(
    @PropertyElement(name = "ID") var id: Long = 0,

    @PropertyElement(name = "EMAIL") var email: String = "",

    @PropertyElement(name = "FREESTREAMUNTIL") var freeStreamUntil: String = "-",

    /**
     * Human-readable version of [freeStreamUntil].
     */
    @PropertyElement(name = "FREESTREAMUNTILNICE") var freeStreamUntilNice: String = "-",

    @PropertyElement(name = "STATUS") var status: String = "",

    @PropertyElement(name = "STATUSNICE") var statusNice: String = "",

    @PropertyElement(name = "UNTIL", converter = DateTimeConverter::class) var until: b_2 = b_2(0L),

    @PropertyElement(name = "UNTILNICE") var untilNice: String = "",

    /**
     * Read from the GWP element.
     */
    @PropertyElement(name = "GWP", converter = DecimalConverter::class) var cents: BigDecimal = BigDecimal.ZERO,

    @PropertyElement(name = "DECODINGS") var decodings: Int = 0,

    @PropertyElement(name = "DECODINGS_LEFT") var decodingsLeft: Int = 0
)
