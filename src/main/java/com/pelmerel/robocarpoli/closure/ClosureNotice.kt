package com.pelmerel.robocarpoli.closure

import com.google.gson.Gson

/**
 * The service-closure notice, parsed from the notice server's JSON object (keys as the property
 * names). All times are seconds since the epoch; updatedAt is when the notice was published.
 */
data class ClosureNotice(
    val updatedAt: Long = 0L,
    val active: Boolean = false,
    val title: String? = null,
    val body: String = "",
    val salesEndAt: Long = 0L,
    val distributionEndAt: Long = 0L,
    val serviceEndAt: Long = 0L,
    val faqUrl: String = "",
    val supportEmail: String = ""
) {
    fun salesEnded(now: Long) = active && now >= salesEndAt

    fun serviceEnded(now: Long) = active && now >= serviceEndAt

    // Shown from its publication on, while it is active.
    fun visible(now: Long) = active && now >= updatedAt

    companion object {
        // Null for anything that is not a notice object.
        fun parse(json: String): ClosureNotice? =
            runCatching { Gson().fromJson(json, ClosureNotice::class.java) }.getOrNull()
    }
}
