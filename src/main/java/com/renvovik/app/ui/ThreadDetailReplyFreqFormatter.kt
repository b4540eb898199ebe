/*
 * Prefixes a warning with a dash, so "slow down" becomes "- slow down".
 */
package com.renvovik.app.ui

object ThreadDetailReplyFreqFormatter : (String) -> CharSequence {
    override fun invoke(warning: String): CharSequence = "- $warning"
}
