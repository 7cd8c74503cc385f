/*
 * Describes a product by key and image, with availability and season identifiers.
 */
package com.pelmerel.roilab.assets

data class ProductAsset(
    val productKey: String,
    val image: String,
    val available: Boolean,
    val seasons: List<String>
)
