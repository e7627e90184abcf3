/*
 * A function that turns a prepared S3ContentBuilder into a Content; S3ClientCache.getContent takes
 * one.
 */
package de.lanteno.s3;

import de.lanteno.io.Content;

import java.util.function.Function;

public interface ClientResolver extends Function<S3ContentBuilder, Content> {
    @Override
    Content apply(S3ContentBuilder builder);
}
