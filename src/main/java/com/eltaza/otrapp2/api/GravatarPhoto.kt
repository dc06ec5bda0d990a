/*
 * Pairs a photo value with its type, both defaulting to empty strings.
 */
package com.eltaza.otrapp2.api

import androidx.annotation.Keep

@Keep
data class GravatarPhoto(
	var value: String = "",
	var type: String = ""
)
