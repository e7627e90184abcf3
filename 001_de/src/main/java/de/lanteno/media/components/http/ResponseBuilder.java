/*
 * Narrows HeadersBuilder to a response builder that can also finish with a body.
 */
package de.lanteno.media.components.http;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ResponseBuilder extends HeadersBuilder<ResponseBuilder> {

    @Nonnull
    <B> RestResponse<B> body(@Nullable B body);
}
