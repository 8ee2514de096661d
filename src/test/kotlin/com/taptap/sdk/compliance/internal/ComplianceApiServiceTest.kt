/*
 * Checks that a ComplianceApiService made by NetworkServices.create sends method, path, query,
 * headers and JSON body as ComplianceServer echoes them back, each test against its own server on
 * a free loopback port. Replies are parsed as JSON objects and read through the text helper at the
 * end.
 */
package com.taptap.sdk.compliance.internal

import com.meldelix.stubs.ComplianceServer
import com.sun.net.httpserver.HttpServer
import com.taptap.sdk.base.network.NetworkServices
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** get and post through the Retrofit proxy, as the network layer creates it, against the server stand-in. */
class ComplianceApiServiceTest {
    private lateinit var server: HttpServer
    private lateinit var service: ComplianceApiService

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, read back from server.address.
        server = ComplianceServer.start(0)
        // The base URL ends with a slash, as Retrofit requires, so the relative path
        // "compliance/v1/config" arrives as /compliance/v1/config.
        service = NetworkServices.create(
            ComplianceApiService::class.java,
            "http://127.0.0.1:${server.address.port}/"
        )
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun getSendsPathQueryAndHeadersAndParsesTheReply() = runBlocking {
        // The space in "game 1" makes the query value travel encoded and come back decoded; the
        // header is read as "x-client" because the server lower-cases names.
        val reply = service.get(
            "compliance/v1/config",
            mapOf("client_id" to "game 1"),
            mapOf("X-Client" to "bridge")
        ).jsonObject
        assertEquals("GET", reply.text("method"))
        assertEquals("/compliance/v1/config", reply.text("path"))
        assertEquals("game 1", reply["query"]!!.jsonObject.text("client_id"))
        assertEquals("bridge", reply["headers"]!!.jsonObject.text("x-client"))
        // A GET with no body comes back as JsonNull.
        assertEquals(JsonNull, reply["body"])
    }

    @Test
    fun postSendsAJsonBody() = runBlocking {
        val body = buildJsonObject {
            put("user", "u1")
            put("age", 17)
        }
        // Empty header map, so the content type checked below comes only from the body's JSON
        // encoding.
        val reply = service.post("compliance/v1/check", mapOf("v" to "2"), emptyMap(), body).jsonObject
        assertEquals("POST", reply.text("method"))
        assertEquals("2", reply["query"]!!.jsonObject.text("v"))
        assertEquals(
            "application/json; charset=utf-8",
            reply["headers"]!!.jsonObject.text("content-type")
        )
        assertEquals(body, reply["body"])
    }

    /**
     * Throws when the key is missing, failing the test at that read.
     */
    private fun JsonObject.text(key: String) = this[key]!!.jsonPrimitive.content
}
