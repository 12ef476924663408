/*
 * Opens HTTPS connections with the SDK's connect and read timeouts from ICVSSConfig already set;
 * nothing is sent until the caller uses the connection.
 */
package com.brivaro.icvss.utils;

import com.brivaro.icvss.api.ICVSSConfig;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS requests to the ICVSS servers, trusted through the JVM's default trust store.
 */
public class HttpUtils {

    public static HttpsURLConnection openHttpsConnection(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(ICVSSConfig.connectTimeoutMs);
        connection.setReadTimeout(ICVSSConfig.readTimeoutMs);
        return connection;
    }
}
