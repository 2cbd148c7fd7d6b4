/*
 * IOException carrying an optional HTTP status, a retry flag and a user-facing message.
 */
package com.example.calorielens.network

import java.io.IOException

class MealApiException(
    val status: Int?,
    val retryable: Boolean,
    val safeMessage: String,
    cause: Throwable? = null,
) : IOException(safeMessage, cause)
