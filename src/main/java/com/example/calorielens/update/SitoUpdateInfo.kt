package com.example.calorielens.update

/**
 * A verified app release newer than the installed one; sha256 is lowercase hex.
 */
data class SitoUpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val sha256: String,
    val bytes: Long,
)
