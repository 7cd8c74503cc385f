package com.pelmerel.roilab.assets

/**
 * Pairs one lookup key with its text.
 */
data class StringTableEntry(
    var key: String,
    var text: String
)
