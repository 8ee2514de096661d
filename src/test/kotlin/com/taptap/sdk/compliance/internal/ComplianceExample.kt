package com.taptap.sdk.compliance.internal

import com.taptap.sdk.base.network.NetworkServices
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Test

/**
 * The caller's part: creates the service through the network stand-in against the compliance
 * server stand-in on the port of the setting compliance.port, calls get and post, prints the
 * replies. README.md has the commands that start both.
 */
class ComplianceExample {
    @Test
    fun run() = runBlocking {
        val port = System.getProperty("compliance.port", "8765")
        val service = NetworkServices.create(ComplianceApiService::class.java, "http://127.0.0.1:$port/")
        val headers = mapOf("X-Client" to "example")
        println("get: " + service.get("compliance/v1/config", mapOf("client_id" to "game"), headers))
        val body = buildJsonObject { put("user", "player-1") }
        println("post: " + service.post("compliance/v1/check", mapOf("v" to "1"), headers, body))
    }
}
