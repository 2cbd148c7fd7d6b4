package com.example.calorielens.ui

// Maps a list index to the item key supplied by the caller.
class TodayItemKeyLambda<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Throws if the index is out of range; Compose needs keys unique within the list.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
