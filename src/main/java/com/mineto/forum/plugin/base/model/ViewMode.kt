/*
 * Listing modes, each pairing a stored key with a display label.
 */
package com.mineto.forum.plugin.base.model

enum class ViewMode(val key: String, val label: String) {
    LATEST("latest", "最新主题"),
    LATEST_REPLY("latest_reply", "最新回复"),
    HOT("hot", "热门主题"),
    ESSENCE("essence", "精华主题"),
    MY_THREADS("my_threads", "我的发表"),
    MY_POSTS("my_posts", "我的回复");

    companion object {
        /**
         * Unmatched keys fall back to LATEST.
         */
        fun fromKey(key: String) = entries.find { it.key == key } ?: LATEST
    }
}
