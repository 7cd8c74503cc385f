/*
 * Groups string table entries under one language.
 */
package com.pelmerel.roilab.assets

data class StringTableAsset(
    val language: String,
    val data: ArrayList<StringTableEntry>
)
