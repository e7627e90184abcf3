/*
 * Builds Apache HttpClient instances with a shared setup: a User-Agent default header, and a pool
 * limit of 10 connections per route and 20 in total. The methods differ only in the request
 * config, which is either supplied or the default builder's, and in whether caller headers are
 * added in front of the User-Agent.
 */
package de.lanteno.media.components.http;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;

public interface HttpClientFactory
{
    public static HttpClient createClient(RequestConfig config)
    {
        return HttpClientBuilder.create().setDefaultRequestConfig(config).setDefaultHeaders(defaultHeaders()).setMaxConnPerRoute(10).setMaxConnTotal(20).build();
    }

    public static HttpClient createDefaultClient()
    {
        return HttpClientBuilder.create().setDefaultRequestConfig(defaultRequestConfigBuilder().build()).setDefaultHeaders(defaultHeaders()).setMaxConnPerRoute(10).setMaxConnTotal(20).build();
    }

    public static HttpClient createClientWithHeaders(@Nullable Collection<Header> headers)
    {
        // Null means no extra headers. The caller's collection is copied into a new list, and the
        // User-Agent header is appended after the caller's headers.
        List<Header> newHeaders = headers == null ? new ArrayList<>() : new ArrayList<>(headers);
        newHeaders.addAll(defaultHeaders());

        return HttpClientBuilder.create().setDefaultRequestConfig(defaultRequestConfigBuilder().build()).setDefaultHeaders(newHeaders).setMaxConnPerRoute(10).setMaxConnTotal(20).build();
    }

    static List<Header> defaultHeaders()
    {
        return Collections.singletonList(new BasicHeader(HttpHeaders.USER_AGENT, UserAgent.getUserAgent()));
    }

    static RequestConfig.Builder defaultRequestConfigBuilder()
    {
        // Both connecting and leasing a pooled connection time out after 10000 ms; this builder
        // sets no socket timeout.
        return RequestConfig.custom().setConnectTimeout(10000).setConnectionRequestTimeout(10000);
    }
}
