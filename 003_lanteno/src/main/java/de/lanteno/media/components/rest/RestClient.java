/*
 * Sends GET, POST and PUT requests through an Apache HttpClient and maps responses with Gson.
 * execute fills {name} placeholders in the URL, builds the request with query parameters, a
 * stream, byte or JSON body, or a form, then loops: it runs the request's success handler, sends
 * the request, and on a success status parses the body into the result type; on an error status it
 * asks the error handler whether to retry. Failures surface as RestResponseException,
 * TransportException, the original network exception or a wrapping RestException.
 */
package de.lanteno.media.components.rest;

import de.lanteno.media.components.http.HttpStatus;
import de.lanteno.media.components.http.RestResponseException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.lanteno.base.Pair;
import de.lanteno.base.Version;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient {

    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final Logger LOG = LoggerFactory.getLogger(RestClient.class);

    public enum HttpMethod {
        GET,
        POST,
        PUT
    }

    private final Gson gson;
    /**
     * Retries after the first attempt, fixed at 10, so a request is sent at most 11 times.
     */
    private final int maxRetries;
    private HttpClient httpClient;

    private RestClient(@Nonnull HttpClient client) {
        this(client, Collections.emptyList());
    }

    /**
     * The Version and OffsetDateTime adapters are registered first, then each caller pair of type
     * and adapter object in the given order.
     */
    private RestClient(@Nonnull HttpClient httpClient, @Nonnull Collection<Pair<Type, Object>> adapters) {
        GsonBuilder gsonBuilder = new GsonBuilder()
                .registerTypeAdapter(Version.class, new VersionTypeAdapter())
                .registerTypeAdapter(OffsetDateTime.class, new OffsetDateTimeAdapter());
        adapters.forEach(adapter -> gsonBuilder.registerTypeAdapter(adapter.first, adapter.second));
        this.httpClient = httpClient;
        this.gson = gsonBuilder.create();
        this.maxRetries = 10;
    }

    @Nonnull
    public static RestClient withAdapters(@Nonnull Pair<Type, Object>... adapters) {
        return new RestClient(HttpClients.createDefaultClient(), Lists.newArrayList(adapters));
    }

    @Nonnull
    public static RestClient withHeaders(@Nonnull Collection<Pair<String, String>> headers) {
        return new RestClient(
                HttpClients.createClientWithHeaders(headers.stream().map(h -> (Header) new BasicHeader(h.first, h.second)).collect(Collectors.toList()))
        );
    }

    @Nonnull
    public static RestClient of(@Nonnull HttpClient client) {
        return new RestClient(client);
    }

    /**
     * Checks the unknown-host case first, then connection failures, and logs only the exception
     * text for those two; anything else is logged with its stack trace.
     */
    public static void logFailure(Logger logger, Throwable ex) {
        if (isUnknownHostFailure(ex)) {
            logger.warn("Couldn't retrieve REST resource. Internet may not be available. {}", ex.toString());
        } else if (isConnectionFailure(ex)) {
            logger.warn("Connection to REST endpoint failed. Internet may be blocked. {}", ex.toString());
        } else {
            logger.warn("Getting REST resource failed", ex);
        }
    }

    /**
     * Unwraps ExecutionException and CompletionException causes recursively, so a
     * TransportException or ConnectException wrapped by a future is still recognised; null yields
     * false.
     */
    public static boolean isConnectionFailure(Throwable ex) {
        if (ex == null) {
            return false;
        }
        if (ex instanceof ExecutionException || ex instanceof CompletionException) {
            return isConnectionFailure(ex.getCause());
        } else {
            return ex instanceof TransportException || ex instanceof java.net.ConnectException;
        }
    }

    /**
     * Unwraps the same future wrappers and reports true only when the first cause that is not such
     * a wrapper is an UnknownHostException.
     */
    public static boolean isUnknownHostFailure(Throwable ex) {
        if (ex == null) {
            return false;
        }
        if (ex instanceof ExecutionException || ex instanceof CompletionException) {
            return isUnknownHostFailure(ex.getCause());
        } else {
            return ex instanceof java.net.UnknownHostException;
        }
    }

    @Nonnull
    public Gson getGson() {
        return this.gson;
    }

    @Nonnull
    public <B, R> RestResponse<R> execute(@Nonnull RestRequest<B, R> restRequest) {
        return execute(restRequest, ImmutableMap.of());
    }

    @Nonnull
    public <B, R> RestResponse<R> execute(@Nonnull RestRequest<B, R> restRequest, String... uriVariables) {
        Map<String, String> uriVariablesMap = new HashMap<>();
        if (uriVariables.length > 0) {
            Preconditions.checkArgument(uriVariables.length % 2 == 0, "Incomplete uri variables");
            for (int i = 0; i < uriVariables.length;) {
                uriVariablesMap.put(uriVariables[i++], uriVariables[i++]);
            }
        }
        return execute(restRequest, uriVariablesMap);
    }

    @Nonnull
    @SneakyThrows
    public <B, R> RestResponse<R> execute(@Nonnull RestRequest<B, R> restRequest, @Nullable Map<String, String> uriVariables) {
        HttpRequestBase request = null;
        HttpResponse response = null;
        try {
            String url = restRequest.getUrl();
            if (uriVariables != null) {
                for (Map.Entry<String, String> e : uriVariables.entrySet()) {
                    // Every occurrence of {name} is replaced with the raw value, for example
                    // "/items/{id}" with id=42 becomes "/items/42"; the value is inserted without
                    // URL encoding.
                    url = url.replace("{" + e.getKey() + "}", e.getValue());
                }
            }
            LOG.debug("Executing REST request {}", restRequest);
            if (restRequest.getMethod() == HttpMethod.GET) {
                URIBuilder builder = new URIBuilder(url);
                // For GET, params become query parameters appended by URIBuilder.
                restRequest.getParams().forEach(e -> builder.addParameter(e.first, e.second));
                request = new HttpGet(builder.build());
            } else if (restRequest.getMethod() == HttpMethod.POST || restRequest.getMethod() == HttpMethod.PUT) {
                // request keeps the common type used for headers, sending and reset, while
                // entityRequest gives access to setEntity.
                HttpEntityEnclosingRequestBase entityRequest;
                if (restRequest.getMethod() == HttpMethod.PUT) {
                    final HttpPut put = new HttpPut(url);
                    request = put;
                    entityRequest = put;
                } else {
                    final HttpPost post = new HttpPost(url);
                    request = post;
                    entityRequest = post;
                }
                if (restRequest.getBody() != null) {
                    // An InputStream body is sent with the request's content length and type and
                    // can be resent on a retry only if the stream is markable.
                    if (restRequest.getBody() instanceof InputStream) {
                        entityRequest.setEntity(
                                new RepeatableInputStreamEntity(
                                        (InputStream) restRequest.getBody(),
                                        restRequest.getContentLength(),
                                        restRequest.getContentType()
                                )
                        );
                    } else if (restRequest.getBody() instanceof byte[]) {
                        entityRequest.setEntity(
                                new ByteArrayEntity(
                                        (byte[]) restRequest.getBody(),
                                        restRequest.getContentType()
                                )
                        );
                    } else {
                        // Any other body is serialized to JSON; checkBodyType may log warnings
                        // about the body's types first.
                        checkBodyType(restRequest.getBody());
                        String json = gson.toJson(restRequest.getBody());
                        LOG.debug("Sending JSON body: {}", json);
                        entityRequest.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
                    }
                } else if (!restRequest.getParams().isEmpty()){
                    List<NameValuePair> ps = restRequest.getParams().stream()
                            .map(p -> (NameValuePair) new BasicNameValuePair(p.first, p.second))
                            .collect(Collectors.toList());
                    entityRequest.setEntity(new UrlEncodedFormEntity(ps, DEFAULT_CHARSET));
                }
            } else {
                // A null method also ends here, since it matches none of the branches, and is then
                // wrapped in a RestException.
                throw new IllegalArgumentException("Method not supported");
            }
            // Headers are added once, outside the retry loop, so they are not duplicated between
            // attempts.
            for (Pair<String, String> h : restRequest.getHeaders()) {
                request.addHeader(h.first, h.second);
            }
            int retries = maxRetries;
            while (true) {
                // The success handler runs before every attempt, so it has to tolerate being
                // applied repeatedly, as BasicAuth does by replacing its header.
                if (restRequest.getSuccessHandler() != null) {
                    restRequest.getSuccessHandler().customize(request);
                }
                LOG.debug("Executing request (retry #{}): {}", maxRetries - retries, request.getRequestLine());
                // canRetry is taken before the decrement: retries counts 10, 9, down to 1 giving
                // true, then 0 gives false, so the eleventh attempt is the last.
                boolean canRetry = retries-- > 0;
                response = httpClient.execute(request);
                StatusLine statusLine = response.getStatusLine();
                HttpStatus status = HttpStatus.fromCode(statusLine.getStatusCode());
                // Response headers are copied as name-value pairs for both RestResponse and
                // RestResponseException.
                List<Pair<String, String>> headers = Arrays.stream(response.getAllHeaders())
                        .map(h -> Pair.of(h.getName(), h.getValue()))
                        .collect(Collectors.toList());
                if (status.isSuccess()) {
                    LOG.debug("Received response from url ({}): {}", statusLine, url);
                    // A result type of Void.class skips parsing and returns a response without a
                    // resource.
                    if (restRequest.getResultType() != Void.class) {
                        try (InputStreamReader inputReader = new InputStreamReader(new BufferedInputStream(response.getEntity().getContent()), DEFAULT_CHARSET)) {
                            checkResourceType(restRequest.getResultType());
                            R resource;
                            // With debug logging the body is read as a string so it can be logged
                            // before parsing; otherwise Gson reads straight from the stream.
                            if (LOG.isDebugEnabled()) {
                                String body = readBody(response);
                                logBody(body);
                                resource = gson.fromJson(body, restRequest.getResultType());
                            } else {
                                resource = gson.fromJson(inputReader, restRequest.getResultType());
                            }
                            LOG.debug("Parsed Json: {}", resource);
                            // Gson yields null for an empty body or a JSON null, which is reported
                            // as a deserialization failure instead of a success without a
                            // resource.
                            if (resource == null) {
                                throw new RestResponseException(
                                        "There was a problem deserializing the response",
                                        status,
                                        statusLine.getReasonPhrase(),
                                        headers,
                                        readBody(response),
                                        response.getEntity()
                                );
                            } else {
                                return RestResponse.status(status).headers(headers).build(resource);
                            }
                        }
                    } else {
                        logResponse(response);
                        return RestResponse.status(status).headers(headers).build();
                    }
                } else {
                    // The error body is read as a string before the retry decision so it can be
                    // logged and put into the exception.
                    String body = readBody(response);
                    logBody(body);
                    boolean shouldRetry = false;
                    if (restRequest.getErrorHandler() != null) {
                        shouldRetry = restRequest.getErrorHandler().shouldRetry(request, response, canRetry);
                    }
                    // Retrying needs both an attempt left and an error handler that asks for it;
                    // without an error handler every error status throws at once.
                    if (!(canRetry & shouldRetry)) {
                        throw new RestResponseException(
                                "Error loading JSON resource, received status " + statusLine,
                                status,
                                statusLine.getReasonPhrase(),
                                headers,
                                body,
                                response.getEntity()
                        );
                    }
                    // Consuming the entity before the next attempt frees the connection for the
                    // resend.
                    EntityUtils.consumeQuietly(response.getEntity());
                }
            }
        } catch (ConnectTimeoutException ex) {
            // Connect timeouts are reported as transport failures
            throw new TransportException(ex.getMessage(), ex);
        } catch (RestResponseException | UnknownHostException | ConnectException ex) {
            // Exceptions already meaningful to callers pass through unchanged, so
            // isUnknownHostFailure and isConnectionFailure can recognise them.
            throw ex;
        } catch (Exception ex) {
            // Everything else, including URI syntax errors, the unsupported-method case and parse
            // failures, becomes a RestException with the original as its cause.
            throw new RestException("Loading JSON resource failed, aborting", ex);
        } finally {
            // Runs on every exit, including successful returns, so the response is drained and the
            // request reset even after an exception.
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
            if (request != null) {
                // Release client connections
                request.reset();
            }
        }
    }

    /**
     * Lists are checked through their first element's class only; an empty list is skipped since
     * it has no element to inspect.
     */
    private void checkBodyType(@Nonnull Object object) {
        if (object instanceof List) {
            if (((List) object).size() > 0) {
                checkResourceType(((List) object).get(0).getClass());
            }
        } else {
            checkResourceType(object.getClass());
        }
    }

    /**
     * For a parameterized type such as List<Item> each type argument is checked, here Item, rather
     * than List itself.
     */
    private void checkResourceType(@Nonnull Type type) {
        if (type instanceof ParameterizedType) {
            Arrays.stream(((ParameterizedType) type).getActualTypeArguments()).forEach(this::warnIfNotAnnotated);
        } else {
            warnIfNotAnnotated(type);
        }
    }

    /**
     * Only types that are AnnotatedElements, such as plain classes, are inspected; a missing
     * RestService annotation is logged as a warning and the request still proceeds.
     */
    private void warnIfNotAnnotated(@Nonnull Type type) {
        if (type instanceof AnnotatedElement && !((AnnotatedElement) type).isAnnotationPresent(RestService.class)) {
            LOG.warn("REST resource {} should implement the RestResource interface to avoid problems with obfuscation", type);
        }
    }

    /**
     * Reads the entity only when debug logging is on; a failure to read is logged at debug level
     * and otherwise ignored.
     */
    private void logResponse(HttpResponse response) {
        if (LOG.isDebugEnabled()) {
            try {
                logBody(EntityUtils.toString(response.getEntity()));
            } catch (Exception e) {
                LOG.debug("Error logging body", e);
            }
        }
    }

    private void logBody(String body) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Response body: {}", body);
        }
    }

    /**
     * Returns an empty string when the entity cannot be read, so error handling still has a body
     * to report.
     */
    private String readBody(HttpResponse response) {
        try {
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            LOG.warn("Unable to read body as string", e);
            return "";
        }
    }

}
