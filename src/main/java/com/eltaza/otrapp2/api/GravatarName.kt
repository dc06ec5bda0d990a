/*
 * Holds a profile's given, family and formatted names, each defaulting to empty.
 */
package com.eltaza.otrapp2.api

import androidx.annotation.Keep

@Keep
data class GravatarName(
	var givenName: String = "",
	var familyName: String = "",
	var formatted: String = ""
)
