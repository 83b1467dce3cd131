/*
 * Fires third-party monitoring pings. Each report call starts a new thread that walks the URL list
 * in order and does a blocking GET for each URL through request. request appends params as
 * URL-encoded query pairs, sets the headers, waits for the status code and logs failures. Each URL
 * is handled on its own, so one failing ping does not stop the rest, and response bodies are never
 * read.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * 第三方监测链接上报
 */
public final class MonitorReporter {

    /**
     * 在后台线程逐个 GET 请求 urls；params 追加到 query，headers 设为请求头
     */
    public static void report(final List<String> urls, final Map<String, Object> params, final List<DynamicHeader> headers) {
        // A null or empty list returns at once without starting a thread.
        if (urls == null || urls.isEmpty()) {
            return;
        }
        // A fresh thread per call, not a pool. URLs of one call go out one after another, each
        // allowed up to 10 s to connect plus 10 s to read.
        new Thread(() -> {
            for (String url : urls) {
                request(url, params, headers);
            }
        }, "MonitorReporter").start();
    }

    private static void request(String url, Map<String, Object> params, List<DynamicHeader> headers) {
        HttpURLConnection connection = null;
        try {
            StringBuilder sb = new StringBuilder(url);
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    sb.append(sb.indexOf("?") < 0 ? '?' : '&')
                            .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                            .append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
            }
            connection = (HttpURLConnection) new URL(sb.toString()).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (headers != null) {
                for (DynamicHeader header : headers) {
                    connection.setRequestProperty(header.name, header.value);
                }
            }
            // getResponseCode sends the request and blocks. Codes of 400 and above are logged, and
            // anything lower is treated as success.
            int code = connection.getResponseCode();
            if (code >= 400) {
                TapADLogger.e("MonitorReporter: " + url + " responded " + code);
            }
        } catch (Exception e) {
            TapADLogger.e("MonitorReporter: report failed " + url, e);
        } finally {
            if (connection != null) {
                // disconnect runs after failures too, releasing the connection.
                connection.disconnect();
            }
        }
    }
}
