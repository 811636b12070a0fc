/*
 * A CookieJar that lives only in memory. Saving merges the new cookies into the host's list, and
 * loading returns that host's unexpired cookies. Both methods lock the jar, so calls on several
 * threads don't interleave.
 */
package io.zalvetia.android.core

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

// Keeps the cookies that responses set, per host, in memory, and sends them back to that host
class CookieInterceptor : CookieJar {
    private val cookieStore = mutableMapOf<String, List<Cookie>>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // A new cookie replaces a stored one of the same name, matched on name alone. For example,
        // stored session=1 and theme=dark plus incoming session=2 leave theme=dark and session=2.
        val kept = cookieStore[url.host].orEmpty().filter { old -> cookies.none { it.name == old.name } }
        cookieStore[url.host] = kept + cookies
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Expired cookies are skipped here but stay in the map. A cookie parsed without Expires or
        // Max-Age gets OkHttp's far-future expiresAt, so it is always sent.
        return cookieStore[url.host].orEmpty().filter { it.expiresAt > System.currentTimeMillis() }
    }
}
