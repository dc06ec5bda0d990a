/*
 * Wraps the mutable list of GravatarEntry profiles kept under the entry field.
 */
package com.eltaza.otrapp2.api

import androidx.annotation.Keep

@Keep
data class GravatarResult(
	var entry: MutableList<GravatarEntry>
)
