/*
 * Exception whose message is the given text, prefixed with TargetAds.
 */
package com.cleversolutions.targetad

class TargetAdException(message: String) : Exception("TargetAds$message")
