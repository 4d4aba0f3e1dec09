package com.seldeza.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The app's HTTP client for the SeldeZa API: JSON in, JSON out. A reply carrying
 * `{"error": {"code": ..., "message": ...}}` becomes an ApiException with the code from
 * ApiException.errorCodes; a reply that is not such JSON becomes ApiException.invalidResponse().
 */
class ApiClient(private val baseUrl: () -> String) {
    /** Gives the signed-in parent's session token, sent with every request when there is one. */
    @Volatile
    var tokenSource: () -> String? = { null }

    suspend fun get(path: String): JSONObject = request("GET", path, null)

    suspend fun post(path: String, body: JSONObject = JSONObject()): JSONObject = request("POST", path, body)

    suspend fun delete(path: String): JSONObject = request("DELETE", path, null)

    private suspend fun request(method: String, path: String, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        val text = try {
            val connection = URL(baseUrl().trimEnd('/') + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            tokenSource()?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            stream?.bufferedReader()?.use { it.readText() } ?: ""
        } catch (e: IOException) {
            throw ApiException(ApiException.errorCodes["ERUKN"]!!, e.message ?: "Network error.")
        }
        parse(text)
    }

    companion object {
        /** Reads a reply: its `error` object becomes an ApiException, anything unreadable invalidResponse(). */
        fun parse(text: String): JSONObject {
            val json = try {
                JSONObject(text)
            } catch (e: JSONException) {
                throw ApiException.invalidResponse()
            }
            val error = json.optJSONObject("error") ?: return json
            val code = ApiException.errorCodes[error.optString("code")] ?: ApiException.errorCodes["ERUKN"]!!
            throw ApiException(code, error.optString("message"))
        }
    }
}
