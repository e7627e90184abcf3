/*
 * Holds one named, typed value in a volatile field, so a write from one thread is visible to
 * readers in other threads; an immutable attribute rejects every setValue call.
 */
package de.lanteno.attribute;

import com.google.common.base.Preconditions;

public class SimpleAttribute<T> implements Attribute2<T> {

    private final String        name;
    private volatile T          value;
    private final boolean       immutable;
    private final Class<? super T> type;
    private final AttributeSet2 context;

    public
    SimpleAttribute(String name, T value, boolean immutable, Class<? super T> type, AttributeSet2 context) {

        // Name and type must be non-null, or construction fails with NullPointerException; value
        // and context may be null.
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(type);

        this.name       = name;
        this.value      = value;
        this.immutable  = immutable;
        this.type       = type;
        this.context    = context;

    }

    public
    SimpleAttribute(Attribute2<T> attr) {

        // Copies the source's fields and shares its value object rather than cloning it.
        this(
            attr.getName(),
            attr.getValue(),
            attr.isImmutable(),
            attr.getType(),
            attr.getContainer()
        );

    }

    @Override
    public void
    setValue(T newValue) {

        // The flag is fixed at construction, so an immutable attribute throws
        // IllegalStateException here for as long as it exists.
        if (immutable) {
            throw new IllegalStateException("cannot modify immutable attribute '"+this.name+"'");
        }

        this.value = newValue;

    }

    @Override
    public T
    getValue() {
        return this.value;
    }

    @Override
    public T
    valueOrDefault(T def) {
        // A stored null yields def; for example, valueOrDefault(5) returns 5 while the value is
        // null.
        return this.value != null ? this.value : def;
    }

    @Override
    public boolean
    isImmutable() {
        return this.immutable;
    }

    @Override
    public AttributeSet2
    getContainer() {
        return this.context;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<? super T>
    getType() {
        return this.type;
    }

    @Override
    public String
    toString() {
        return String.format("Attribute['%s' <%s>, value=%s]", this.name, this.type.getName(), this.value);
    }

}
