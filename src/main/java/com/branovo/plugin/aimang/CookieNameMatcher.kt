/*
 * Tests whether a cookie's name appears in the given cookie list.
 */
package com.branovo.plugin.aimang

import okhttp3.Cookie

internal class CookieNameMatcher(private val cookies: List<Cookie>) : (Cookie) -> Boolean {
    override fun invoke(existing: Cookie) = cookies.any { it.name == existing.name }
}
