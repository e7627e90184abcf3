/*
 * Declares a fluent builder that collects headers; its self type B lets each add call return the
 * concrete builder, and build ends the chain in a RestResponse.
 */
package de.lanteno.media.components.http;

import de.lanteno.base.Pair;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface HeadersBuilder<B extends HeadersBuilder<B>> {

    @Nonnull
    <T> RestResponse<T> build();

    @Nonnull
    B addHeader(@Nonnull String name, @Nullable String value);

    @Nonnull
    B addHeaders(@Nonnull List<Pair<String, String>> headers);

    @Nonnull
    B addHeaders(@Nonnull Map<String, String> headers);
}
