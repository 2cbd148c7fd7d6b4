@file:JvmName("PendantMediaInboxKt")

package com.example.calorielens.capture

/**
 * Any entry with the same key is replaced, and the incoming entry goes last.
 */
fun mergePendingPendantMedia(
    current: List<PendingPendantMedia>,
    incoming: PendingPendantMedia,
): List<PendingPendantMedia> = current.filterNot { it.key == incoming.key } + incoming
