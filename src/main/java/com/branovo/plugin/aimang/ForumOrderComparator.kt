/*
 * Sorts forums by the position of their fid in a given list, with unlisted forums last.
 */
package com.branovo.plugin.aimang

import com.mineto.forum.plugin.base.model.ForumInfo

internal class ForumOrderComparator(private val order: List<String>) : Comparator<ForumInfo> {
    /**
     * Every unlisted fid maps to Int.MAX_VALUE - 1, so unlisted forums tie among themselves.
     */
    override fun compare(a: ForumInfo, b: ForumInfo) = compareValues(
        order.indexOf(a.fid).let { if (it >= 0) it else Int.MAX_VALUE - 1 },
        order.indexOf(b.fid).let { if (it >= 0) it else Int.MAX_VALUE - 1 }
    )
}
