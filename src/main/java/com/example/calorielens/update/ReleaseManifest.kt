package com.example.calorielens.update

import kotlinx.serialization.Serializable

/**
 * The app release manifest, Sito.release.json; property names are the JSON keys.
 */
@Serializable
internal data class ReleaseManifest(
    val applicationId: String,
    val versionName: String,
    val versionCode: Int,
    val bytes: Long,
    val sha256: String,
)
