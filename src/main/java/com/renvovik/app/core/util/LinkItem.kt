/*
 * Immutable holder for a URL, its description and an audio flag.
 */
package com.renvovik.app.core.util

data class LinkItem(val url: String, val description: String, val isAudio: Boolean)
