package com.example.calorielens.ui

/**
 * Dialog text; cancel defaults to null when no cancel label is given.
 */
private data class AuthContent(
    val title: String,
    val body: String,
    val primary: String,
    val cancel: String? = null
)
