/*
 * Maps an XML root, turning each FILE element into a GetRecordingResult held in one mutable list.
 */
package com.eltaza.otrapp2.api

import androidx.annotation.Keep
import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Xml

@Xml
@Keep
data class GetRecordingRootResult(
	@Element(name = "FILE")
	var result: MutableList<GetRecordingResult>
)
