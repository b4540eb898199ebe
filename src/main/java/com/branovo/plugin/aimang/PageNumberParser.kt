/*
 * Reads a regex match's first group as an Int, or null if it is not numeric.
 */
package com.branovo.plugin.aimang

import kotlin.text.MatchResult

internal object PageNumberParser : (MatchResult) -> Int? {
    override fun invoke(match: MatchResult) = match.groupValues[1].toIntOrNull()
}
