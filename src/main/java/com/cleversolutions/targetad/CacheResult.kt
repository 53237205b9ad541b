/*
 * Carries the chosen cache entry or null, plus a code and message.
 */
package com.cleversolutions.targetad

class CacheResult(
    val app: KitCache?,
    val code: Int,
    val message: String
)
