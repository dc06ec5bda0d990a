/*
 * Data holder for one file request result, read from and written to XML.
 */
package com.eltaza.otrapp2.api

import androidx.annotation.Keep

import com.app.client.api.DateConverter

import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml

import m.c.a.b_2

@Xml
@Keep
data class FileRequestResult(
        @PropertyElement(name = "ID")
        var id: Long = 0,
        @PropertyElement(name = "EMAIL")
        var email: String = "",
        @PropertyElement(name = "FREESTREAMUNTIL")
        var freeStreamUntil: String = "-",
        @PropertyElement(name = "FREESTREAMUNTILNICE")
        var freeStreamUntilNice: String = "-",
        @PropertyElement(name = "STATUS")
        var status: String = "",
        @PropertyElement(name = "STATUSNICE")
        var statusNice: String = "",
        @PropertyElement(name = "UNTIL", converter = DateConverter::class)
        var until: b_2 = b_2(0L),
        @PropertyElement(name = "UNTILNICE")
        var untilNice: String = "",
        @PropertyElement(name = "GWP")
        var cents: Int = 0,
        @PropertyElement(name = "DECODINGS")
        var decodings: Int = 0,
        @PropertyElement(name = "DECODINGS_LEFT")
        var decodingsLeft: Int = 0
)
