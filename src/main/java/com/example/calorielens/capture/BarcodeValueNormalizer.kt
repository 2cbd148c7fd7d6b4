package com.example.calorielens.capture

/**
 * Extracts a product code from a scanned value: plain 8–14 digit codes are kept,
 * otherwise the GTIN after application identifier 01 is taken from a "(01)" element
 * string, a raw GS1 string or a "/01/" URL path. Returns null if none matches.
 */
fun normalizeScannedBarcode(rawValue: String?): String? {
    val raw = rawValue?.trim().orEmpty()
    if (raw.isEmpty()) return null

    // Plain 8 to 14 digit codes are already bare product codes and are returned unchanged.
    if (raw.matches(Regex("\\d{8,14}"))) return raw

    Regex("\\(01\\)(\\d{14})")
        .find(raw)
        ?.groupValues
        ?.getOrNull(1)
        ?.let { return it }

    // Group separators become spaces before searching the raw GS1 form, so an 01 after one still
    // follows a non-digit.
    val withoutGroupSeparators = raw.replace("\u001D", " ")
    // The 01 must start the value or follow a non-digit, not sit inside another number.
    Regex("(?:^|[^0-9])01(\\d{14})")
        .find(withoutGroupSeparators)
        ?.groupValues
        ?.getOrNull(1)
        ?.let { return it }

    Regex("/01/(\\d{14})(?:[/?#]|$)")
        .find(raw)
        ?.groupValues
        ?.getOrNull(1)
        ?.let { return it }

    return null
}
