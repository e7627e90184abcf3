package de.lanteno.me;

import jakarta.annotation.Nonnull;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.UUID;

import org.slf4j.MDC;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Puts a per-request trace id into the MDC so every log line written for the request carries it.
 */
public class TraceIdFilter extends OncePerRequestFilter {

    // Header carrying an incoming trace id
    public static final String TRACE_ID_HEADER = "x-signiant-trace-id";

    // MDC key for the trace id
    public static final String TRACE_ID_KEY = "traceId";

    @Override
    protected void doFilterInternal(
            final @Nonnull HttpServletRequest request,
            final @Nonnull HttpServletResponse response,
            final @Nonnull FilterChain filterChain
    ) throws ServletException, IOException {
        // A present header is used as is, even if it is empty; only a missing header gets a random
        // UUID. Removal in finally keeps the id from staying on a pooled servlet thread for its
        // next request.
        try {
            // Try to take the trace id from the incoming header
            final String incomingTraceId = request.getHeader(TRACE_ID_HEADER);
            final String traceId = (incomingTraceId != null) ? incomingTraceId : UUID.randomUUID().toString();

            // Store in MDC for log output
            MDC.put(TRACE_ID_KEY, traceId);

            // Continue the filter chain
            filterChain.doFilter(request, response);
        } finally {
            // Clean up MDC after request completes
            MDC.remove(TRACE_ID_KEY);
        }
    }
}
