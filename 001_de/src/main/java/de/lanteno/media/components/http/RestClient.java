/*
 * Sends RestRequest objects through an Apache HttpClient and maps the reply to a RestResponse,
 * using one Gson instance for JSON bodies in both directions. The execute overloads funnel into
 * the Map variant. That variant substitutes {name} placeholders, builds the Apache request for the
 * method, then loops over attempts until a 2xx reply is returned or an error is thrown. A
 * RequestInterceptor runs before each attempt, and a RetryPolicy decides what happens on replies
 * that are not a success. Static helpers classify connection failures for logging.
 */
package de.lanteno.media.components.http;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.lanteno.base.Pair;
import de.lanteno.base.Version;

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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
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

    /**
     * Charset for reading response bodies and for encoding form parameters on POST and PUT.
     */
    private static final String ENCODING = "UTF-8";
    private static final Logger LOG = LoggerFactory.getLogger(RestClient.class);

    private HttpClient httpClient;
    /**
     * Number of extra attempts after the first one. The constructor sets it to 10, so one execute
     * call sends at most 11 times.
     */
    private final int retries;
    private final Gson gson;

    private RestClient(@Nonnull HttpClient httpClient) {
        this(httpClient, Collections.emptyList());
    }

    /**
     * The Version and OffsetDateTime adapters are always registered first; then each caller pair
     * is registered as a (type, adapter) pair on the GsonBuilder.
     */
    private RestClient(@Nonnull HttpClient httpClient, @Nonnull Collection<Pair<Type,Object>> typeAdapters) {
        GsonBuilder gsonBuilder = new GsonBuilder()
                .registerTypeAdapter(Version.class, new VersionTypeAdapter())
                .registerTypeAdapter(OffsetDateTime.class, new OffsetDateTimeAdapter());
        typeAdapters.forEach(pair -> gsonBuilder.registerTypeAdapter(pair.first, pair.second));
        this.httpClient = httpClient;
        this.gson = gsonBuilder.create();
        this.retries = 10;
    }

    @SafeVarargs
    @Nonnull
    public static RestClient create(@Nonnull Pair<Type,Object>... typeAdapters) {
        return new RestClient(HttpClientFactory.createDefaultClient(), Lists.newArrayList(typeAdapters));
    }

    /**
     * Each pair becomes a BasicHeader that is handed to HttpClientFactory; no extra Gson adapters
     * are registered.
     */
    @Nonnull
    public static RestClient create(@Nonnull Collection<Pair<String, String>> headers) {
        return new RestClient(HttpClientFactory.createClientWithHeaders(headers.stream()
                                                                               .map(pair -> new BasicHeader(pair.first, pair.second))
                                                                               .collect(Collectors.toList())));
    }

    @Nonnull
    public static RestClient create(HttpClient httpClient) {
        return new RestClient(httpClient);
    }

    /**
     * An unknown host is checked before a connection failure, and both get a one-line warning
     * without a stack trace; anything else logs the full throwable.
     */
    public static void logFailure(Logger logger, Throwable t) {
        if (isHostUnknown(t)) {
            logger.warn("Couldn't retrieve REST resource. Internet may not be available. {}", t.toString());
        } else if (isConnectionFailure(t)) {
            logger.warn("Connection to REST endpoint failed. Internet may be blocked. {}", t.toString());
        } else {
            logger.warn("Getting REST resource failed", t);
        }
    }

    /**
     * Unwraps ExecutionException and CompletionException recursively. For example, a
     * CompletionException around an ExecutionException around a ConnectException gives true, while
     * null or a missing cause gives false.
     */
    public static boolean isConnectionFailure(Throwable t) {
        if (t == null) {
            return false;
        } else if (t instanceof ExecutionException || t instanceof CompletionException) {
            return isConnectionFailure(t.getCause());
        } else {
            return t instanceof ConnectTimeoutException || t instanceof ConnectException;
        }
    }

    public static boolean isHostUnknown(Throwable t) {
        if (t == null) {
            return false;
        } else if (t instanceof ExecutionException || t instanceof CompletionException) {
            return isHostUnknown(t.getCause());
        } else {
            return t instanceof UnknownHostException;
        }
    }

    @Nonnull
    public Gson getGson() {
        return gson;
    }

    @Nonnull
    public <B, R> RestResponse<R> execute(@Nonnull RestRequest<B, R> request) {
        // An empty map means no placeholder is substituted; ImmutableMap.of() selects the Map
        // overload, not the varargs one.
        return execute(request, ImmutableMap.of());
    }

    /**
     * Takes alternating name and value strings; for instance ("id", "42") turns {id} in the URL
     * into 42. An odd count fails the Preconditions check with IllegalArgumentException before
     * anything is sent.
     */
    @Nonnull
    public <B, R> RestResponse<R> execute(@Nonnull RestRequest<B, R> request, String... uriVariables) {
        Map<String, String> variables = new HashMap<>();
        if (uriVariables.length > 0) {
            Preconditions.checkArgument(uriVariables.length % 2 == 0, "Incomplete uri variables");
            for (int i = 0; i < uriVariables.length; i += 2) {
                // A repeated name keeps its last value, since HashMap.put overwrites the earlier
                // one.
                variables.put(uriVariables[i], uriVariables[i + 1]);
            }
        }
        return execute(request, variables);
    }

    @Nonnull
    @SneakyThrows
    @SuppressWarnings("ThrowableResultIgnored")
    public <B, R> RestResponse<R> execute(@Nonnull RestRequest<B, R> request, @Nullable Map<String, String> variables) {
        HttpRequestBase httpRequest = null;
        HttpResponse response = null;
        try {
            String url = request.getUrl();
            if (variables != null) {
                for (Map.Entry<String, String> entry : variables.entrySet()) {
                    // Plain text replacement of every "{name}" occurrence; a placeholder with no
                    // matching entry stays in the URL unchanged.
                    url = url.replace("{" + entry.getKey() + "}", entry.getValue());
                }
            }

            StatusLine statusLine;

            LOG.debug("Executing REST request {}", request);

            if (request.getMethod() == HttpMethod.GET) {
                URIBuilder uriBuilder = new URIBuilder(url);
                // For GET, params become query parameters that are appended to any query the URL
                // already has.
                request.getParams().forEach(pair -> uriBuilder.addParameter(pair.first, pair.second));
                httpRequest = new HttpGet(uriBuilder.build());
            } else if (request.getMethod() == HttpMethod.POST || request.getMethod() == HttpMethod.PUT) {
                HttpEntityEnclosingRequestBase httpRequestBase;
                if (request.getMethod() == HttpMethod.PUT) {
                    httpRequest = new HttpPut(url);
                    httpRequestBase = (HttpPut) httpRequest;
                } else {
                    httpRequest = new HttpPost(url);
                    httpRequestBase = (HttpPost) httpRequest;
                }
                // The body type decides the entity. InputStream and byte[] bodies use the
                // request's content type, and anything else is sent as JSON with application/json
                // regardless of contentType. Params are form-encoded only when there is no body,
                // so when a body is present they are not sent at all.
                if (request.getValue() != null) {
                    if (request.getValue() instanceof InputStream) {
                        httpRequestBase.setEntity(
                                new RepeatableInputStreamEntity((InputStream) request.getValue(),
                                                                request.getContentLength(),
                                                                request.getContentType()));
                    } else if (request.getValue() instanceof byte[]) {
                        httpRequestBase.setEntity(
                                new ByteArrayEntity((byte[]) request.getValue(),
                                                    request.getContentType()));
                    } else {
                        // Only logs a warning for types that lack @RestResource; serialization
                        // goes ahead either way.
                        checkType(request.getValue());
                        String jsonBody = gson.toJson(request.getValue());
                        LOG.debug("Sending JSON body: {}", jsonBody);
                        httpRequestBase.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
                    }
                } else if (!request.getParams().isEmpty()) {
                    List<NameValuePair> parameters = request.getParams()
                                                            .stream()
                                                            .map(pair -> new BasicNameValuePair(pair.first, pair.second))
                                                            .collect(Collectors.toList());
                    httpRequestBase.setEntity(new UrlEncodedFormEntity(parameters, ENCODING));
                }
            } else {
                // The generic handler below catches this and rethrows it as a RestLoadException.
                throw new IllegalArgumentException("Method not supported");
            }

            // Headers are added once, outside the loop, so every retry sends the same set.
            for (Pair<String,String> header : request.getHeaders()) {
                httpRequest.addHeader(header.first, header.second);
            }

            // remainingTries starts at retries and is tested before it is decremented. Attempts 1
            // to 10 run with mayRetry true and attempt 11 with false, so a failing 11th reply
            // always throws.
            int remainingTries = retries;
            while (true) {
                if (request.getErrorHandler() != null) {
                    // Runs on the same Apache request object before each send, so any change it
                    // makes carries into later attempts.
                    request.getErrorHandler().apply(httpRequest);
                }

                LOG.debug("Executing request (retry #{}): {}", retries - remainingTries, httpRequest.getRequestLine());
                boolean mayRetry = (remainingTries-- > 0);
                response = httpClient.execute(httpRequest);
                statusLine = response.getStatusLine();
                HttpStatus status = HttpStatus.fromCode(statusLine.getStatusCode());
                // Response headers are copied into pairs here so that both the success result and
                // any RestResponseException carry them.
                List<Pair<String, String>> headers = Arrays.stream(response.getAllHeaders())
                                                           .map(header -> Pair.of(header.getName(), header.getValue()))
                                                           .collect(Collectors.toList());

                if (status.isSuccess()) {
                    LOG.debug("Received response from url ({}): {}", statusLine, url);
                    // Void.class means no body is expected: the entity is only logged at debug
                    // level and never parsed.
                    if (request.getResultType() == Void.class) {
                        logResponse(response);
                        return RestResponse.status(status)
                                           .addHeaders(headers)
                                           .build();
                    } else {
                        try (InputStreamReader reader = new InputStreamReader(new BufferedInputStream(response.getEntity().getContent()), ENCODING)) {
                            checkType(request.getResultType());
                            Object result;
                            // With debug on, the body is read into a string for logging and then
                            // parsed from that string; otherwise Gson reads the stream directly.
                            if (LOG.isDebugEnabled()) {
                                String body = readBody(response);
                                logBody(body);
                                result = gson.fromJson(body, request.getResultType());
                            } else {
                                result = gson.fromJson(reader, request.getResultType());
                            }
                            LOG.debug("Parsed Json: {}", result);
                            // Gson yields null for an empty body or a JSON null, and that is
                            // turned into a RestResponseException even though the status was a
                            // success.
                            if (result == null) {
                                throw new RestResponseException("There was a problem deserializing the response",
                                                                status,
                                                                statusLine.getReasonPhrase(),
                                                                headers,
                                                                readBody(response),
                                                                response.getEntity());
                            }
                            return RestResponse.status(status)
                                               .addHeaders(headers)
                                               .body((R) result);
                        }
                    }
                }

                // Reached only for statuses that are not a success; the body is read as text so it
                // can go into the exception.
                String body = readBody(response);
                logBody(body);

                boolean retry = false;
                if (request.getResponseHandler() != null) {
                    // The policy receives mayRetry, so it can see whether another attempt is still
                    // possible. Without a policy, retry stays false and the first failure throws.
                    retry = request.getResponseHandler().shouldRetry(httpRequest, response, mayRetry);
                }

                if (!(mayRetry & retry)) {
                    throw new RestResponseException("Error loading JSON resource, received status "+statusLine, status, statusLine.getReasonPhrase(),
                                                    headers, body, response.getEntity());
                }

                // Consumes the failed response's entity before the next send, releasing the
                // connection for the retry.
                EntityUtils.consumeQuietly(response.getEntity());
            }
        } catch (RestResponseException | UnknownHostException | ConnectTimeoutException | ConnectException e) {
            throw e;
        } catch (Exception e) {
            throw new RestLoadException("Loading JSON resource failed, aborting", e);
        } finally {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
            if (httpRequest != null) {
                httpRequest.reset();
            }
        }
    }

    /**
     * Overload for body values, chosen by compile-time type. A List is judged by its first
     * element's class, and an empty list is not checked.
     */
    private void checkType(@Nonnull Object value) {
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            if (list.size() > 0) {
                checkType(list.get(0).getClass());
            }
        } else {
            checkType(value.getClass());
        }
    }

    /**
     * Overload for declared result types. A parameterized type such as List<Item> checks each type
     * argument, not the raw type.
     */
    private void checkType(@Nonnull Type resultType) {
        if (resultType instanceof ParameterizedType) {
            ParameterizedType t = (ParameterizedType) resultType;
            for (Type p : t.getActualTypeArguments()) {
                warnIfNotRestResource(p);
            }
        } else {
            warnIfNotRestResource(resultType);
        }
    }

    private void warnIfNotRestResource(@Nonnull Type type) {
        // Only types that are an AnnotatedElement, such as Class, are inspected; wildcard and
        // generic array types are skipped.
        if (type instanceof AnnotatedElement && !(((AnnotatedElement) type).isAnnotationPresent(RestResource.class))) {
            LOG.warn("REST resource {} should implement the RestResource interface to avoid problems with obfuscation",
                    type);
        }
    }

    /**
     * Reads the entity only when debug is on; at other levels the finally block in execute
     * consumes it.
     */
    private void logResponse(HttpResponse httpResponse) {
        if (LOG.isDebugEnabled()) {
            try {
                logBody(EntityUtils.toString(httpResponse.getEntity()));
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
     * Never throws: a read failure is logged as a warning and yields an empty string.
     */
    private String readBody(HttpResponse httpResponse) {
        String body;
        try {
            HttpEntity entity = httpResponse.getEntity();
            body = EntityUtils.toString(entity);
        } catch (Exception e) {
            LOG.warn("Unable to read body as string", e);
            body = "";
        }
        return body;
    }
}
