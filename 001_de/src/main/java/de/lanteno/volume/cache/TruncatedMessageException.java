package de.lanteno.volume.cache;

import de.lanteno.base.TextUtils;
import de.lanteno.base.TextUtils.AbbreviationPosition;

/**
 * Exception whose message is the given text truncated to 100 characters; the full text stays available.
 */
public class TruncatedMessageException extends Exception {

    private final String text;

    public TruncatedMessageException(String message) {
        super(TextUtils.abbreviate(message, 100, AbbreviationPosition.END));
        // Keeps the untruncated text for callers that need the full detail.
        this.text = message;
    }

    public String getText() {
        return text;
    }
}
