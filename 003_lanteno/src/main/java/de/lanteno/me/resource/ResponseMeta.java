package de.lanteno.me.resource;

import jakarta.annotation.Nullable;

/**
 * Meta information of an answer, written as "_meta".
 */
public record ResponseMeta(@Nullable ResponseProcessingMeta processing) {
}
