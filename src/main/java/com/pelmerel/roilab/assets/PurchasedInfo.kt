/*
 * Lists the product and season identifiers recorded as purchased.
 */
package com.pelmerel.roilab.assets

data class PurchasedInfo(
    val products: List<String>,
    val seasons: List<String>
)
