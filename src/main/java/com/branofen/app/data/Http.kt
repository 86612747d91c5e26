package com.branofen.app.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Shared HTTP client + fetch helpers. Every request carries a browser-like
 * User-Agent.
 */
object Http {

    private const val UA =
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0 Safari/537.36"

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Client that does NOT follow redirects. */
    val noRedirect: OkHttpClient = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    fun request(url: String, referer: String? = null): Request {
        val b = Request.Builder().url(url).header("User-Agent", UA)
        referer?.let { b.header("Referer", it) }
        return b.build()
    }

    /**
     * GET a URL and return the response body as a String. Throws on any non-2xx.
     * `referer` is sent when given. `client` defaults to the shared one.
     */
    @Throws(IOException::class)
    fun get(url: String, referer: String? = null, client: OkHttpClient = this.client): String {
        client.newCall(request(url, referer)).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("GET $url -> HTTP ${resp.code}")
            return resp.body!!.string()
        }
    }

    /** Raw-bytes GET. Same UA/timeouts. */
    @Throws(IOException::class)
    fun getBytes(url: String, referer: String? = null, client: OkHttpClient = this.client): ByteArray {
        client.newCall(request(url, referer)).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("GET $url -> HTTP ${resp.code}")
            return resp.body!!.bytes()
        }
    }
}
