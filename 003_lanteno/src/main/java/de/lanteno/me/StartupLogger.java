/*
 * Once the Spring Boot application is ready, logs each property whose name starts with
 * de.lanteno.me, sorted by name, followed by one summary line with the application name, scheme,
 * host, port, processor count and formatted maximum heap. The ServerProperties and EngineSettings
 * beans are read from the event's context, so both must be registered or getBean throws.
 */
package de.lanteno.me;

import de.lanteno.content.ByteUnit;

import jakarta.annotation.Nonnull;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.web.server.autoconfigure.ServerProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;

public class StartupLogger implements ApplicationListener<ApplicationReadyEvent>, Ordered {

    private static final Logger log = LoggerFactory.getLogger(StartupLogger.class);

    /**
     * Called when the ApplicationReadyEvent is published.
     *
     * @param event - the published ApplicationReadyEvent.
     */
    @Override
    public void onApplicationEvent(final @Nonnull ApplicationReadyEvent event) {
        // All the work happens in logStartupInfo, which is public and takes the same event.
        logStartupInfo(event);
    }

    public void logStartupInfo(final @Nonnull ApplicationReadyEvent event) {
        final ApplicationContext applicationContext = event.getApplicationContext();
        final ServerProperties startupConfig = applicationContext.getBean(ServerProperties.class);
        final EngineSettings engineSettings = applicationContext.getBean(EngineSettings.class);
        // The bound port is read from the environment; if the property is unset, null is logged in
        // its place.
        final String port = applicationContext.getEnvironment().getProperty("local.server.port");
        final ConfigurableEnvironment env = event.getApplicationContext().getEnvironment();

        // Only enumerable property sources can list their names. A name present in several sources
        // is logged once per source, each time with the value env.getProperty resolves for it.
        env.getPropertySources()
           .stream()
           .filter(it -> it instanceof EnumerablePropertySource<?>)
           .map(it -> (EnumerablePropertySource<?>) it)
           .map(EnumerablePropertySource::getPropertyNames)
           .flatMap(Arrays::stream)
           .filter(prop -> prop.startsWith("de.lanteno.me"))
           .sorted()
           .forEach(prop -> {
               final Object val = env.getProperty(prop);
               log.info("{}: '{}'", prop, val);
           });

        // The scheme is https only when an Ssl block exists and is enabled. A null address is
        // shown as localhost. maxMemory is formatted to two decimals in the unit ByteUnit.forBytes
        // picks for it.
        final long maxMemory = Runtime.getRuntime().maxMemory();
        log.info("{} started: [{}://{}:{}]. Available processors: [{}], maxMemory: [{}]",
                 engineSettings.getApplicationName(),
                 startupConfig.getSsl() == null || !startupConfig.getSsl().isEnabled() ? "http" : "https",
                 startupConfig.getAddress() != null ? startupConfig.getAddress() : "localhost",
                 port,
                 Runtime.getRuntime().availableProcessors(),
                 ByteUnit.forBytes(maxMemory).format(maxMemory, 2));
    }

    @Override
    public int getOrder() {
        // Integer.MAX_VALUE is Ordered's lowest precedence, so this listener runs after the other
        // ordered ApplicationReadyEvent listeners.
        return Integer.MAX_VALUE;
    }
}
