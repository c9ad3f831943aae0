/*
 * A stand-in for RalviZa's cloud account server, for runs and tests on this machine. It keeps
 * everything in memory and does the real work: email+password accounts, Google accounts (from the
 * Google sign-in stand-in's identity tokens), Bearer sessions, each account's devices, one
 * preference backup per account and a queue of clipboard items per account. Plain HTTP on
 * 127.0.0.1; every reply is JSON, failures as {"error": "..."} (401: wrong password or unknown session).
 *
 * POST /api/register, /api/login {email, password} and /api/google {idToken} -> {token, email}
 * POST /api/logout; POST /api/account/delete {idToken}
 * GET /api/devices -> {devices}; POST /api/devices {id?, name, platform} -> {id, devices};
 * POST /api/devices/revoke {id}
 * GET /api/preferences -> {preferences}; POST /api/preferences {preferences}
 * GET /api/queue -> {items: [{id, text}]}; POST /api/queue/remove {id}; POST /api/queue/clear
 */
package com.ralviza.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

class CloudStandIn(port: Int = 0) : AutoCloseable {
    private class Account(val email: String, val passwordHash: String?, var googleSub: String?) {
        val devices = LinkedHashMap<String, JSONObject>()
        var preferences: JSONObject? = null
        val queue = LinkedHashMap<String, String>()
    }
    /** A session; device is set once the session's phone has synced, so revoking it ends the session. */
    private class Session(val email: String, var device: String? = null)
    private class Failure(val code: Int, message: String) : Exception(message)

    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, Session>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)
    override fun close() = stop()

    /** Queues a clipboard item for the account, as another device of it would; returns its id. */
    @Synchronized fun addQueued(email: String, text: String): String {
        val id = UUID.randomUUID().toString()
        (accounts[norm(email)] ?: throw IllegalArgumentException("No account $email")).queue[id] = text
        return id
    }
    @Synchronized fun hasAccount(email: String) = accounts.containsKey(norm(email))
    @Synchronized fun devices(email: String): List<JSONObject> =
        accounts[norm(email)]?.devices?.values?.map { JSONObject(it.toString()) } ?: emptyList()

    private fun handle(ex: HttpExchange) {
        val (code, reply) = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            200 to synchronized(this) { route(ex.requestMethod + " " + ex.requestURI.path.trimEnd('/'), body, token) }
        } catch (e: Failure) {
            e.code to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", "Bad request: ${e.message}")
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(call: String, b: JSONObject, token: String?): JSONObject = when (call) {
        "POST /api/register" -> {
            val email = norm(b.optString("email"))
            if (!email.matches(Regex("[^@\\s]+@[^@\\s]+"))) throw Failure(400, "Enter a valid email address")
            if (b.optString("password").isEmpty()) throw Failure(400, "Enter a password")
            if (email in accounts) throw Failure(409, "An account with this email already exists")
            accounts[email] = Account(email, hash(email, b.getString("password")), null)
            open(email)
        }
        "POST /api/login" -> {
            val email = norm(b.optString("email"))
            val hash = accounts[email]?.passwordHash
            if (hash == null || hash != hash(email, b.optString("password"))) throw Failure(401, "Wrong email or password")
            open(email)
        }
        "POST /api/google" -> {
            val (email, sub) = identity(b.optString("idToken"))
            val account = accounts.getOrPut(email) { Account(email, null, sub) }
            if (account.googleSub == null) account.googleSub = sub
            else if (account.googleSub != sub) throw Failure(403, "This Google account does not match")
            open(email)
        }
        "POST /api/logout" -> { sessions.remove(token); JSONObject() }
        "POST /api/account/delete" -> {
            val account = account(token)
            val (email, sub) = identity(b.optString("idToken"))
            if (email != account.email || (account.googleSub ?: sub) != sub)
                throw Failure(403, "Verify with the Google account of ${account.email} to delete it")
            accounts.remove(email)
            sessions.values.removeIf { it.email == email }
            JSONObject()
        }
        "GET /api/devices" -> JSONObject().put("devices", JSONArray(account(token).devices.values))
        "POST /api/devices" -> {
            val account = account(token)
            val id = b.optString("id").takeIf { it in account.devices } ?: UUID.randomUUID().toString()
            val device = account.devices.getOrPut(id) { JSONObject().put("id", id) }
            device.put("name", b.optString("name").ifBlank { "Device" }).put("platform", b.optString("platform"))
                .put("revoked", false).put("lastSeen", System.currentTimeMillis())
            sessions[token]!!.device = id
            JSONObject().put("id", id).put("devices", JSONArray(account.devices.values))
        }
        "POST /api/devices/revoke" -> {
            val account = account(token)
            val id = b.optString("id")
            (account.devices[id] ?: throw Failure(404, "No such device")).put("revoked", true)
            sessions.values.removeIf { it.email == account.email && it.device == id }
            JSONObject().put("devices", JSONArray(account.devices.values))
        }
        "GET /api/preferences" -> JSONObject().put("preferences",
            account(token).preferences ?: throw Failure(404, "No preferences backed up yet"))
        "POST /api/preferences" -> {
            account(token).preferences = b.getJSONObject("preferences")
            JSONObject()
        }
        "GET /api/queue" -> JSONObject().put("items",
            JSONArray(account(token).queue.map { (id, text) -> JSONObject().put("id", id).put("text", text) }))
        "POST /api/queue/remove" -> JSONObject().put("removed", account(token).queue.remove(b.optString("id")) != null)
        "POST /api/queue/clear" -> { account(token).queue.clear(); JSONObject() }
        else -> throw Failure(404, "Not found")
    }

    private fun account(token: String?): Account =
        sessions[token]?.let { accounts[it.email] } ?: throw Failure(401, "Signed out. Sign in again.")

    private fun open(email: String): JSONObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(email)
        return JSONObject().put("token", token).put("email", email)
    }

    /** Reads a Google stand-in identity token: header.payload, base64url, unsigned. */
    private fun identity(idToken: String): Pair<String, String> {
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(idToken.split('.')[1]))) }.getOrNull()
        // Unlike checking a real Google ID token, nothing here checks a signature, audience or
        // expiry. A genuine Google token, whose iss is accounts.google.com, fails the iss test and
        // gets 403.
        if (claims == null || claims.optString("iss") != "google-stand-in" || claims.optString("email").isEmpty() ||
            claims.optString("sub").isEmpty()) throw Failure(403, "Invalid Google identity token")
        return norm(claims.getString("email")) to claims.getString("sub")
    }

    private fun norm(email: String) = email.trim().lowercase()
    private fun hash(email: String, password: String) =
        MessageDigest.getInstance("SHA-256").digest("$email:$password".toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val server = CloudStandIn(42424)
            println("Cloud stand-in listening at ${server.url}")
        }
    }
}
