package com.example.calorielens.ui

// Default content type: every item has none.
class TodayItemContentTypeLambda<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item keeps the bounds check, so a bad index throws instead of returning
        // null.
        items[index]
        return null
    }
}
