/*
 * Turns a user-given location string into an absolute URI, and tests URIs for remote schemes or
 * for having both a scheme and a path. parse tries, in order, strings with a scheme, then tilde
 * and relative paths, then absolute paths. Null input or any exception yields an empty Optional.
 */
package de.lanteno.me.util;

import com.google.common.base.Strings;

import de.lanteno.content.Path2;
import de.lanteno.platform.HardwareSupport;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriComponentsBuilder;

public final class LocationParser {

    private static final Logger log = LoggerFactory.getLogger(LocationParser.class);

    @Nonnull
    public static Optional<URI> parse(@Nullable String location) {
        if (location == null) {
            return Optional.empty();
        }
        try {
            if (location.matches("^\\w{2,}:.*")) {
                return Optional.of(URI.create(location.replaceAll("\\s", "%20")));
            } else {
                // A leading tilde becomes the user.home value. On Windows its backslashes are
                // turned to slashes first, since replaceFirst would treat them as escapes in the
                // replacement.
                if (location.startsWith("~")) {
                    String home = System.getProperty("user.home");
                    if (HardwareSupport.isWindows()) {
                        home = home.replaceAll("\\\\", "/");
                    }
                    location = location.replaceFirst("^~", home);
                }
                // Relative paths resolve against the current working directory. For example, 'a/b'
                // becomes the file URI of a/b under that directory.
                if (!Path2.of(location).isAbsolute()) {
                    return Optional.of(Path.of("").toAbsolutePath().resolve(location).toAbsolutePath().toUri());
                }
                URI uri;
                try {
                    // If the platform Path rejects the string, it is parsed as a URI instead,
                    // again with spaces escaped.
                    uri = Path.of(location).toUri();
                } catch (InvalidPathException e) {
                    uri = URI.create(location.replaceAll("\\s", "%20"));
                }
                // A URI without a scheme, which comes from the fallback parse, gets the file
                // scheme and keeps its path.
                if (uri.getScheme() != null) {
                    return Optional.of(uri);
                } else {
                    return Optional.of(
                            UriComponentsBuilder.fromUri(uri)
                                    .scheme("file")
                                    .replacePath(uri.getPath())
                                    .build()
                                    .toUri()
                    );
                }
            }

        } catch (Exception ex) {
            // A failure is only logged at debug level and never propagates to the caller.
            log.debug("Parsing location {} failed", location, ex);
            return Optional.empty();
        }
    }

    /**
     * Only s3, https and http count as remote. The lookup is case-sensitive, so 'HTTP' is not
     * remote.
     */
    public static boolean isRemote(URI uri) {
        return uri.getScheme() != null && Set.of("s3", "https", "http").contains(uri.getScheme());
    }

    /**
     * A string that cannot be parsed gives false instead of throwing.
     */
    public static boolean isValidUri(String value) {
        try {
            return hasPathAndScheme(new URI(value));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public static boolean hasPathAndScheme(URI uri) {
        if (Strings.isNullOrEmpty(uri.getPath())) {
            return false;
        } else if (Strings.isNullOrEmpty(uri.getScheme())) {
            return false;
        } else {
            return true;
        }
    }
}
