/*
 * Builds Apache HttpClient instances that allow 10 connections per route and 20 in total and send
 * a User-Agent header from UserAgent on every request. The three factories differ only in
 * configuration: one takes a caller's RequestConfig, one uses ten-second default timeouts, and one
 * adds caller headers to those defaults.
 */
package de.lanteno.media.components.rest;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;

public interface HttpClients {

    static HttpClient createClient(RequestConfig requestConfig) {
        return HttpClientBuilder.create()
                .setDefaultRequestConfig(requestConfig)
                .setDefaultHeaders(defaultHeaders())
                .setMaxConnPerRoute(10)
                .setMaxConnTotal(20)
                .build();
    }

    static HttpClient createDefaultClient() {
        return HttpClientBuilder.create()
                .setDefaultRequestConfig(defaultRequestConfig().build())
                .setDefaultHeaders(defaultHeaders())
                .setMaxConnPerRoute(10)
                .setMaxConnTotal(20)
                .build();
    }

    static HttpClient createClientWithHeaders(@Nullable Collection<Header> headers) {
        // A fresh ArrayList is needed because defaultHeaders returns an immutable singleton list;
        // a null collection yields only the User-Agent, and caller headers come before it.
        List<Header> combinedHeaders = headers == null ? new ArrayList<>() : new ArrayList<>(headers);
        combinedHeaders.addAll(defaultHeaders());
        return HttpClientBuilder.create()
                .setDefaultRequestConfig(defaultRequestConfig().build())
                .setDefaultHeaders(combinedHeaders)
                .setMaxConnPerRoute(10)
                .setMaxConnTotal(20)
                .build();
    }

    static List<Header> defaultHeaders() {
        return Collections.singletonList(new BasicHeader(HttpHeaders.USER_AGENT, UserAgent.getUserAgent()));
    }

    /**
     * Returns the builder rather than a built config so callers can add settings; both values are
     * milliseconds, so 10000 means ten seconds to connect and ten seconds to wait for a pooled
     * connection.
     */
    static RequestConfig.Builder defaultRequestConfig() {
        return RequestConfig.custom()
                .setConnectTimeout(10000)
                .setConnectionRequestTimeout(10000);
    }
}
