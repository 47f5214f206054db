package com.vellemex.voicemessagereco

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.util.concurrent.TimeUnit

/**
 * Blocking HTTP calls, so callers run it off the main thread. A request that can't reach the
 * server throws an IOException; an error status throws an IllegalStateException.
 */
class OkHttpClientWrapper {

    fun get(url: String): String = execute(Request.Builder().url(url).build())

    fun post(url: String, json: String): String =
            execute(Request.Builder().url(url).post(RequestBody.create(JSON, json)).build())

    private fun execute(request: Request): String {
        client.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code()} from ${request.url()}" }
            return response.body()!!.string()
        }
    }

    companion object {
        private val JSON = MediaType.get("application/json; charset=utf-8")

        // One client for the whole app shares its connection pool; recognition of a two-minute
        // message takes longer than OkHttp's default 10 s read timeout.
        private val client = OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
    }
}
