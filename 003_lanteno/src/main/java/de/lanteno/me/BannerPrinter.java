/*
 * Implements Spring Boot's Banner: printBanner writes the whole resource as UTF-8 text, then a
 * line of vendor, application name, version and build number from the shared EngineSettings.
 */
package de.lanteno.me;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.springframework.boot.Banner;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;

/**
 * Prints the banner text followed by the engine's name, version and build.
 */
public class BannerPrinter implements Banner {

    private final Resource resource;
    private final EngineSettings settings;

    public BannerPrinter(Resource resource, EngineSettings settings) {
        this.resource = resource;
        this.settings = settings;
    }

    @Override
    public void printBanner(Environment environment, Class<?> sourceClass, PrintStream out) {
        // The stream is closed by try-with-resources; an unreadable resource prints its error
        // message in place of the banner, so the start goes on.
        try (InputStream in = resource.getInputStream()) {
            out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            out.println("Banner not readable: " + e.getMessage());
        }
        // Null settings skip the info line; otherwise it prints vendor, name, version, then
        // "(build n)", and an empty line after it.
        if (settings != null) {
            out.printf("%s %s %s (build %s)%n%n", settings.getVendorName(), settings.getApplicationName(),
                       settings.getVersion(), settings.getBuildNumber());
        }
    }
}
