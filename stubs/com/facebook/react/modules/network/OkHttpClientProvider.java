// Stand-in for React Native's OkHttpClientProvider: makes the HTTP client of React Native's
// networking, through the application's factory when one is set.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public class OkHttpClientProvider {
    private static OkHttpClientFactory factory;

    public static void setOkHttpClientFactory(OkHttpClientFactory okHttpClientFactory) {
        factory = okHttpClientFactory;
    }

    public static OkHttpClient createClient() {
        // With no factory this is OkHttp's default client; React Native's disables timeouts and
        // adds its cookie jar.
        return factory != null ? factory.createNewNetworkModuleClient() : new OkHttpClient();
    }
}
