/*
 * Read-only keyed configuration lookup, with typed and string getters. There are variants that
 * fall back to a default or throw when a key is absent, plus a presence test. The annotations mark
 * which results may be null.
 */
package de.lanteno.base;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

public interface Environment {

    public boolean contains(@Nonnull String key);

    @Nullable
    public String getString(@Nonnull String key);

    @Nonnull
    public String getStringOrDefault(@Nonnull String key, @Nonnull String def);

    @Nullable
    public <T> T get(@Nonnull String key, @Nonnull Class<T> expectedType);

    @Nonnull
    public <T> T getOrDefault(@Nonnull String key, @Nonnull Class<T> expectedType, @Nonnull T def);

    @Nonnull
    public String getRequiredString(@Nonnull String key);

    @Nonnull
    public <T> T getRequired(@Nonnull String key, @Nonnull Class<T> expectedType);

}
