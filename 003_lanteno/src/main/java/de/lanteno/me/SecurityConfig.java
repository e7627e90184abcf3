package de.lanteno.me;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * With de.lanteno.me.secure-endpoints (the default) the REST endpoints under /api/ ask for HTTP
 * Basic credentials: spring.security.user.name (default "user") and spring.security.user.password.
 * Without a configured password one is generated at start and logged.
 */
@Configuration(proxyBeanMethods = false)
public class SecurityConfig {

    private static final Logger log = LoggerFactory.getLogger(SecurityConfig.class);

    @Bean
    public FilterRegistrationBean<BasicAuthFilter> basicAuthFilter(MediaEngineProperties properties, Environment env) {
        final FilterRegistrationBean<BasicAuthFilter> registration = new FilterRegistrationBean<>();
        // A registration still needs a filter instance, so one with null credentials is set and
        // the registration disabled; if enabled, it would reject every request.
        if (!properties.isSecureEndpoints()) {
            log.info("REST endpoints are not secured");
            registration.setEnabled(false);
            registration.setFilter(new BasicAuthFilter(null));
            return registration;
        }
        final String user = env.getProperty("spring.security.user.name", "user");
        // An empty password counts as unset, so it is also replaced by a random UUID string that
        // changes on each start.
        String password = env.getProperty("spring.security.user.password");
        if (password == null || password.isEmpty()) {
            password = UUID.randomUUID().toString();
            log.warn("Using generated password for REST user '{}': {}", user, password);
        }
        registration.setFilter(new BasicAuthFilter(user + ":" + password));
        registration.addUrlPatterns("/api/*");
        return registration;
    }

    static class BasicAuthFilter extends OncePerRequestFilter {

        private final byte[] expected;

        BasicAuthFilter(String credentials) {
            this.expected = credentials == null ? null : credentials.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
                throws ServletException, IOException {
            final String header = request.getHeader(HttpHeaders.AUTHORIZATION);
            // "Basic " is matched case-insensitively, space included; a missing header, another
            // scheme or null expected bytes falls through to 401.
            if (expected != null && header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
                byte[] given;
                try {
                    given = Base64.getDecoder().decode(header.substring(6).trim());
                } catch (IllegalArgumentException e) {
                    // Malformed Base64 becomes an empty array, which can't equal "user:password"
                    // (it holds at least the colon), so it ends in 401, not an exception.
                    given = new byte[0];
                }
                // isEqual compares the arrays whole rather than stopping at the first differing
                // byte; the decoded text must equal "user:password" exactly, case included.
                if (MessageDigest.isEqual(expected, given)) {
                    chain.doFilter(request, response);
                    return;
                }
            }
            // This header makes clients ask for Basic credentials for the realm "Media Engine".
            response.setHeader(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"Media Engine\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }
}
