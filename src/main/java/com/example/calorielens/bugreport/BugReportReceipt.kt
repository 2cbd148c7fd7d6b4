package com.example.calorielens.bugreport

/**
 * Result of a report submission: the report id, plus whether the report was
 * queued offline rather than sent immediately.
 */
data class BugReportReceipt(
    val reportId: String,
    val queuedOffline: Boolean,
)
