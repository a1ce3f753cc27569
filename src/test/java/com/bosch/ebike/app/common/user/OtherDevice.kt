/*
 * A second client of an existing account, talking to the backend server over HTTP apart from the
 * app under test. The constructor logs in once and keeps the token from the answer; send attaches
 * that token to every later JSON request and returns only the status code.
 */
package com.bosch.ebike.app.common.user

import com.bosch.ebike.stubs.backend.BackendServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/** Another device of the same user (the web portal, a second phone) talking to the backend directly. */
class OtherDevice(private val server: BackendServer, email: String, password: String) {
    private val http = OkHttpClient()
    private val token: String

    init {
        val login = JsonObject().apply {
            addProperty("username", email)
            addProperty("password", password)
            addProperty("mobile_id", "other-device")
        }
        // The login runs synchronously while the object is built, so the server must be running
        // and the account must already exist.
        val answer = http.newCall(request("POST", "app/token/public", login).build()).execute()
        token = JsonParser.parseString(answer.body()!!.string()).asJsonObject.get("token_value").asString
    }

    /** Sends one authorised request; returns the HTTP status. */
    fun send(method: String, path: String, body: JsonObject): Int {
        // The authorisation value is the kept token, a colon, and the same mobile id the login
        // sent.
        val call = request(method, path, body).header("X-Authorization", "$token:other-device").build()
        return http.newCall(call).execute().use { it.code() }
    }

    private fun request(method: String, path: String, body: JsonObject) = Request.Builder()
        .url(server.baseUrl() + path)
        .method(method, RequestBody.create(MediaType.parse("application/json"), body.toString()))
}
