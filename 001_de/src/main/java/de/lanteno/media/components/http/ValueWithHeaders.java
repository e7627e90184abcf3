/*
 * Holds an optional value of type B together with a list of name/value header pairs in final
 * fields; only subclasses can construct one. Lookups by header name and checks for the value work
 * on these fields.
 */
package de.lanteno.media.components.http;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.base.Pair;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ValueWithHeaders<B>
{
	/**
	 * Shared instance with no value and no headers; its wildcard type means callers must cast it
	 * to a concrete type.
	 */
	public static final ValueWithHeaders<?> EMPTY = new ValueWithHeaders<>();

    @Nonnull
    private final List<Pair<String, String>> headers;
    @Nullable
    private final B value;

    private ValueWithHeaders()
    {
        super();
        this.value = null;
        this.headers = ImmutableList.of();
    }

    protected ValueWithHeaders(@Nullable B value)
    {
        this.value = value;
        this.headers = ImmutableList.of();
    }

    protected ValueWithHeaders(@Nonnull List<Pair<String, String>> headers)
    {
        this.value = null;
        this.headers = headers;
    }
    
    protected ValueWithHeaders(@Nullable B value, @Nonnull List<Pair<String, String>> headers)
    {
        this.value = value;
        this.headers = headers;
    }

    @Nonnull
    public List<Pair<String, String>> getHeaders()
    {
        return headers;
    }

    @Nonnull
    public Optional<String> findHeader(@Nonnull String name)
    {
        // Names match ignoring case and surrounding spaces, and the first match wins. One pair of
        // enclosing double quotes is stripped from the matched value, so "abc" becomes abc.
        return headers.stream().filter(pair -> pair.first.trim().equalsIgnoreCase(name.trim())).map(pair -> pair.second).map(s -> {
            String value = s;
        	if (value.startsWith("\"") && value.endsWith("\""))
        	{
        		value = value.substring(1, value.length() - 1);
        	}
        	
        	return value;
        }).findFirst();
    }

    @Nullable
    public B getValue()
    {
		return value;
	}

    @Nonnull
	public B requireValue()
	{
		// Throws NullPointerException when there is no value, so call hasValue first if the value
		// may be absent.
		Preconditions.checkNotNull(value);
		return value;
	}

	public boolean hasValue()
	{
		return value != null;
	}
}
