/*
 * Abstract Pointer base whose type parameter is the subclass itself, passed through unchanged.
 */
package de.lanteno.jni;

public abstract class TypedPointer<T extends TypedPointer<T>> extends Pointer<T>
{
    static native int initIDs();

    protected TypedPointer(long address, Class<T> type)
    {
        super(address, type);
    }
}
