package com.example.calorielens

/**
 * The backend environment a build is made for, read from BuildConfig.SITO_ENVIRONMENT. A name that
 * isn't known counts as production.
 */
internal enum class SitoEnvironmentPolicy {
    DEVELOPMENT,
    PRODUCTION;

    companion object {
        fun from(name: String): SitoEnvironmentPolicy =
            entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: PRODUCTION
    }
}
