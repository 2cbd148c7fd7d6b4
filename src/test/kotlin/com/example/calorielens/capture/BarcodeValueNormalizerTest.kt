/*
 * Pins down normalizeScannedBarcode. Plain codes come back trimmed. GS1 strings with application
 * identifier 01 give its 14-digit GTIN. Anything without a usable code gives null.
 */
package com.example.calorielens.capture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BarcodeValueNormalizerTest {
    @Test
    fun plainCodesAreKeptAndGs1FormsGiveTheirGtin() {
        assertEquals("4601234567893", normalizeScannedBarcode(" 4601234567893 "))
        // The bracketed, separator-delimited and link forms all give the 14 digits after 01. What
        // follows is ignored, whether it is (17), the field after the GS1 separator or the query
        // string.
        assertEquals("04601234567893", normalizeScannedBarcode("(01)04601234567893(17)250101"))
        assertEquals("04601234567893", normalizeScannedBarcode("0104601234567893\u001D10ABC"))
        assertEquals("04601234567893", normalizeScannedBarcode("https://id.example/01/04601234567893?x=1"))
    }

    @Test
    fun valuesWithoutAProductCodeGiveNull() {
        assertNull(normalizeScannedBarcode(null))
        assertNull(normalizeScannedBarcode("   "))
        assertNull(normalizeScannedBarcode("1234567"))
        // A 01 inside a longer number is not an application identifier.
        assertNull(normalizeScannedBarcode("9901046012345678931"))
        // Fifteen digits after /01/ do not make a GTIN, so the link gives null.
        assertNull(normalizeScannedBarcode("https://id.example/01/046012345678935"))
    }
}
