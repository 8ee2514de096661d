// Stand-in for the compliance server: on loopback, port from the setting compliance.port, it
// answers every request with JSON computed from it: method, path, query, the headers it got and
// the body (parsed as JSON, or null when there is none).
package com.meldelix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;

public final class ComplianceServer {
  private ComplianceServer() {
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.getInteger("compliance.port", 8765));
    System.out.println("Compliance server stand-in on http://127.0.0.1:"
        + server.getAddress().getPort() + "/");
  }

  /** Port 0 takes a free one; the bound port is server.getAddress().getPort(). */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      Map<String, JsonElement> query = new LinkedHashMap<>();
      String rawQuery = exchange.getRequestURI().getRawQuery();
      if (rawQuery != null) {
        for (String pair : rawQuery.split("&")) {
          int equals = pair.indexOf('=');
          query.put(decode(equals < 0 ? pair : pair.substring(0, equals)),
              JsonElementKt.JsonPrimitive(equals < 0 ? "" : decode(pair.substring(equals + 1))));
        }
      }
      Map<String, JsonElement> headers = new LinkedHashMap<>();
      for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
        headers.put(header.getKey().toLowerCase(),
            JsonElementKt.JsonPrimitive(String.join(",", header.getValue())));
      }
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Map<String, JsonElement> reply = new LinkedHashMap<>();
      reply.put("method", JsonElementKt.JsonPrimitive(exchange.getRequestMethod()));
      reply.put("path", JsonElementKt.JsonPrimitive(exchange.getRequestURI().getPath()));
      reply.put("query", new JsonObject(query));
      reply.put("headers", new JsonObject(headers));
      reply.put("body", body.isEmpty() ? JsonNull.INSTANCE : Json.Default.parseToJsonElement(body));
      byte[] bytes = new JsonObject(reply).toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(bytes);
      }
    });
    server.start();
    return server;
  }

  private static String decode(String value) {
    return URLDecoder.decode(value, StandardCharsets.UTF_8);
  }
}
