/*
 * Predicate matching posts by the same author as the given post; posts with an empty authorId
 * never match.
 */
package com.renvovik.app.ui

import com.mineto.forum.plugin.base.model.PostItem

class ThreadDetailConfirmBlockUserFilter(private val post: PostItem) : (PostItem) -> Boolean {
    override fun invoke(it: PostItem): Boolean = it.authorId.isNotEmpty() && it.authorId == post.authorId
}
