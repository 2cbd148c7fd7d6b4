package com.example.calorielens.bugreport

/**
 * A bug report before submission: the user's [description], the [screen] it was
 * filed from, a JPEG screenshot and labelled [diagnostics] entries.
 */
data class BugReportDraft(
    val description: String,
    val screen: String,
    val screenshotJpeg: ByteArray,
    val diagnostics: Map<String, String>,
)
