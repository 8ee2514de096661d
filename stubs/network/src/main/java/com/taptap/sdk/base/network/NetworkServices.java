// Stand-in for the SDK's network layer: its one job for a service, creating it from the annotated
// interface for a base URL, with bodies and replies converted as kotlinx JSON. The HTTP work is
// the relocated Retrofit's.
package com.taptap.sdk.base.network;

import com.taptap.sdk.retrofit2.Converter;
import com.taptap.sdk.retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElement;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public final class NetworkServices {
  private static final MediaType json = MediaType.parse("application/json; charset=utf-8");

  private NetworkServices() {
  }

  public static <T> T create(Class<T> service, String baseUrl) {
    return new Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(new JsonConverters())
        .build()
        .create(service);
  }

  private static final class JsonConverters extends Converter.Factory {
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(
        Type type, Annotation[] annotations, Retrofit retrofit) {
      return type == JsonElement.class
          ? body -> Json.Default.parseToJsonElement(body.string())
          : null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(
        Type type, Annotation[] parameters, Annotation[] methods, Retrofit retrofit) {
      return type instanceof Class && JsonElement.class.isAssignableFrom((Class<?>) type)
          ? value -> RequestBody.create(json, value.toString())
          : null;
    }
  }
}
