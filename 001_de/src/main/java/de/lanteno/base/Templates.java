package de.lanteno.base;

import com.google.common.base.Function;
import com.google.common.base.Supplier;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces ${key} placeholders in a text with the values a function gives for their keys.
 */
public final class Templates {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([a-zA-Z\\.\\-\\_\\:]*)\\}");

    private Templates() {
    }

    /**
     * A null value gives ""; a Supplier gives its value. A key whose lookup throws keeps its placeholder; with
     * continueOnError every other placeholder is still replaced before the failure is thrown,
     * otherwise the first failure is thrown at once. The thrown exception carries the template as
     * its resource, the text replaced so far as its type, and the failures by key.
     */
    public static String replaceVariables(String template, Function<String, ?> values, boolean continueOnError)
            throws ResourceException {
        Map<String, Throwable> failures = new LinkedHashMap<>();
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(1);
            String replacement;
            try {
                Object value = values.apply(key);
                // a variable may hand its text in a holder (the separator does)
                if (value instanceof Supplier) {
                    value = ((Supplier<?>) value).get();
                }
                replacement = value == null ? "" : value.toString();
            } catch (RuntimeException e) {
                failures.put(key, e);
                replacement = matcher.group();
                if (!continueOnError) {
                    matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
                    matcher.appendTail(result);
                    throw new ResourceException("Cannot resolve '" + key + "'", template, result.toString(), failures);
                }
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        if (!failures.isEmpty()) {
            throw new ResourceException("Cannot resolve " + failures.keySet(), template, result.toString(), failures);
        }
        return result.toString();
    }
}
