/*
 * Immutable pairing of a comment slot type with its text. The type is checked as non-null at
 * construction, while the text may be null.
 */
package de.lanteno.apple.fcp.library;

import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

public class Comment2 {

    /**
     * Four master-comment slots and two clip-comment slots.
     */
    public static enum CommentType {
        MASTERCOMMENT1,
        MASTERCOMMENT2,
        MASTERCOMMENT3,
        MASTERCOMMENT4,
        CLIPCOMMENTA,
        CLIPCOMMENTB
    }

    private final CommentType type;
    private final String text;

    public Comment2(@Nonnull CommentType type, String text) {
        Preconditions.checkNotNull(type, "comment type required");
        this.type = type;
        this.text = text;
    }

    @Nonnull
    public CommentType getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
