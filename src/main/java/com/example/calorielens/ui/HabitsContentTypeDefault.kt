package com.example.calorielens.ui

// Default content type for habit list items: none is assigned.
object HabitsContentTypeDefault : (Any?) -> Nothing? {
    /**
     * Always returns null, so every item shares one unspecified content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
