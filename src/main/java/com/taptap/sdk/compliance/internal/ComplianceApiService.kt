/*
 * Declares a Retrofit-style HTTP interface in which each call supplies its URL, query parameters
 * and headers, and gets back untyped JSON for the caller to parse; both methods suspend, so they
 * must be called from a coroutine.
 */
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.base.network.annotation.Module
import com.taptap.sdk.base.network.annotation.RequiresAuthorization
import com.taptap.sdk.retrofit2.http.Body
import com.taptap.sdk.retrofit2.http.GET
import com.taptap.sdk.retrofit2.http.HeaderMap
import com.taptap.sdk.retrofit2.http.POST
import com.taptap.sdk.retrofit2.http.QueryMap
import com.taptap.sdk.retrofit2.http.Url
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Module(name = "TapCompliance", version = "4.11.0-beta.1")
@RequiresAuthorization
internal interface ComplianceApiService {
    @GET
    suspend fun get(
        @Url path: String,
        @QueryMap query: Map<String, String>,
        @HeaderMap headers: Map<String, String>
    ): JsonElement

    /**
     * Works like get, but also sends body as the JSON request body.
     */
    @POST
    suspend fun post(
        @Url path: String,
        @QueryMap query: Map<String, String>,
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): JsonElement
}
