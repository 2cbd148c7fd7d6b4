/*
 * Picks which of two lists a manual catalog view starts on.
 */
package com.example.calorielens.ui

enum class ManualCatalogStart {
    CATALOG,
    MY_PRODUCTS
}
