package com.example.calorielens.ui

/**
 * Prompt kinds for a catalog item, visible only within this file.
 */
private enum class CatalogPrompt {
    NUTRITION_WARNING,
    DUPLICATE,
    DELETE
}
