/*
 * Holds one Gravatar profile entry; string fields default to empty, while photos, name and urls
 * have no default and must be supplied.
 */
package com.eltaza.otrapp2.api

import androidx.annotation.Keep

@Keep
data class GravatarEntry(
        var id: String = "",
        var hash: String = "",
        var requestHash: String = "",
        var profileUrl: String = "",
        var preferredUsername: String = "",
        var thumbnailUrl: String = "",
        var photos: List<GravatarPhoto>,
        var name: GravatarName,
        var displayName: String = "",
        var urls: List<String>
    )
