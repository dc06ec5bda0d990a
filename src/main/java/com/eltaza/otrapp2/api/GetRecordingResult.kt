/*
 * Holds one recording's fields, each bound to an upper-case child tag; a tag absent from the input
 * leaves the default shown, so a recording without STATUS reads as "n/a" and its numbers as 0.
 */
package com.eltaza.otrapp2.api

import androidx.annotation.Keep

import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml

@Xml
@Keep
data class GetRecordingResult(
    @PropertyElement(name = "EPGID") var epgId: Long = 0L,
    @PropertyElement(name = "STATION") var station: String = "",
    @PropertyElement(name = "TITLE") var title: String = "",
    @PropertyElement(name = "GENRE") var genre: String = "",
    @PropertyElement(name = "BEGIN") var begin: String = "", // the begin time
    @PropertyElement(name = "DECODECOUNT") var decodeCount: Int = 0,
    @PropertyElement(name = "DOWNLOADCOUNT") var downloadCount: Int = 0,
    @PropertyElement(name = "END") var end: String = "", // the end time
    @PropertyElement(name = "STATUS") var status: String = "n/a",
    @PropertyElement(name = "DELETED") var deleted: Int = 0
)
