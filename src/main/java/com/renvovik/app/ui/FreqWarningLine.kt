/*
 * Turns a warning string into a dash-prefixed list line.
 */
package com.renvovik.app.ui

internal object FreqWarningLine : (String) -> CharSequence {
    override fun invoke(warning: String): CharSequence = "- $warning"
}
