package com.example.calorielens.ui

/**
 * Private to this file, so no code outside it can name these pages.
 */
private enum class ManualCatalogPage {
    CATALOG,
    QUANTITY,
    EDITOR,
    INGREDIENTS,
    RECIPE_YIELD,
    MY_PRODUCTS,
    PERSONAL_CARD
}
