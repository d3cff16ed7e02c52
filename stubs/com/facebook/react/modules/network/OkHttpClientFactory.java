// Stand-in for React Native's OkHttpClientFactory: lets the application make React Native's HTTP client.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public interface OkHttpClientFactory {
    OkHttpClient createNewNetworkModuleClient();
}
