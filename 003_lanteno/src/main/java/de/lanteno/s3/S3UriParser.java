/*
 * Splits an http or https S3 URL into bucket and key, taking the bucket either from the first path
 * segment (path-style) or from the first host label (virtual-hosted). The key is null when the URL
 * names only the bucket.
 */
package de.lanteno.s3;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.net.URI;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class S3UriParser {

    public record BucketKey(String bucket, String key) {
        public BucketKey {
            Preconditions.checkNotNull(bucket);
        }
    }

    private S3UriParser() {
    }

    /**
     * The path must start with a slash followed by a non-empty bucket segment; the optional key is
     * everything after the next slash, so /my-bucket/a/b.txt gives my-bucket and a/b.txt.
     */
    private static final Pattern BUCKET_PATH_PATTERN =
            Pattern.compile("^/(?<bucket>[^/]+)(?:/(?<key>.*))?$");

    public static BucketKey parse(String input, boolean pathStyle) {
        URI uri = URI.create(Objects.requireNonNull(input, "uri"));
        // The scheme is lowercased, so HTTPS is accepted as well.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        Preconditions.checkArgument(!Strings.isNullOrEmpty(scheme), "URI must have a scheme");
        Preconditions.checkArgument(Set.of("http", "https").contains(scheme),
                "Unsupported scheme: " + scheme);
        String host = uri.getHost();
        if (Strings.isNullOrEmpty(host)) {
            throw new IllegalArgumentException("Invalid URI: no hostname");
        }
        // getPath returns the decoded path, so percent-escapes in the key arrive decoded.
        String path = Strings.nullToEmpty(uri.getPath());
        if (pathStyle) {
            Matcher m = BUCKET_PATH_PATTERN.matcher(path);
            if (!m.matches()) {
                throw new IllegalArgumentException("Path-style URI requires a bucket name in the path");
            }
            String bucket = m.group("bucket");
            String key = Strings.emptyToNull(m.group("key"));
            return new BucketKey(bucket, key);
        } else {
            // A host without a dot, or one starting with a dot, has no bucket label;
            // my-bucket.s3.amazonaws.com yields the bucket my-bucket.
            int i = host.indexOf('.');
            if (i <= 0) {
                throw new IllegalArgumentException("Virtual-hosted URI requires a subdomain for the bucket name");
            }
            String bucket = host.substring(0, i);
            // Only one leading slash is removed, and an empty result becomes a null key.
            String key = stripLeadingSlash(path);
            return new BucketKey(bucket, Strings.emptyToNull(key));
        }
    }

    private static String stripLeadingSlash(String s) {
        if (Strings.isNullOrEmpty(s)) return s;
        return s.charAt(0) == '/' ? s.substring(1) : s;
    }
}
