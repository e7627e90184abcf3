/*
 * Log argument whose text is only produced in toString, which reads LogFormatter.enabled at that
 * moment to choose between the supplier and the value's own text.
 */
package de.lanteno.logging;

import com.google.common.base.Preconditions;

import java.util.function.Supplier;

public class LazyMessage
{

    private final Object value;
    private final Supplier<String> supplier;

    LazyMessage(Object value, Supplier<String> supplier)
    {
        Preconditions.checkNotNull(supplier);

        this.value = value;
        this.supplier = supplier;
    }

    @Override
    public String toString()
    {
        // A null value prints as null without calling the supplier, whichever way the flag is set.
        if (value == null)
            return "null";

        return LogFormatter.enabled ? supplier.get() : value.toString();
    }

}
