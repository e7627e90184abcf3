/*
 * Typed view over a native address, whose element class is checked once in the constructor and
 * then drives every access. get and set scale an element index by JNI.sizeOf(type) and dispatch to
 * the static native accessors of the sized pointer classes. Struct, TypedPointer and id values are
 * rebuilt through reflective constructors. The as* conversions create new views over the same
 * address without copying memory. equals and hashCode compare the address alone.
 */
package de.lanteno.jni;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import de.lanteno.jni.objc.id;

import jakarta.annotation.Nonnull;

import java.lang.reflect.Constructor;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings({"unused", "unchecked"})
public class Pointer<P> extends NativeObject<Pointer<P>> {

    // Element class; it sets the stride for plus, get and set, and chooses the branch in get.
    private Class<P> type;

    static native int initIDs();


    // creation

    /**
     * Use method on pointer type classes instead.
     */
    Pointer(long pPeer, Class<P> pType) {
        super(pPeer);
        // A null type throws NullPointerException; a type outside the accepted list, such as
        // String.class, throws IllegalArgumentException.
        Preconditions.checkNotNull(pType);
        Preconditions.checkArgument(pType.isPrimitive()
                      || Pointer.class.isAssignableFrom(pType)
                      || TypedPointer.class.isAssignableFrom(pType)
                      || Void.class.isAssignableFrom(pType)
                      || Byte.class.isAssignableFrom(pType)
                      || Short.class.isAssignableFrom(pType)
                      || Integer.class.isAssignableFrom(pType)
                      || Struct.class.isAssignableFrom(pType)
                      || Buffer.class.isAssignableFrom(pType)
                      || Enum.class.isAssignableFrom(pType)
                      || id.class.isAssignableFrom(pType),
                      "Illegal pointer type: " + pType);
        type = pType;
    }

    @Override
    public long getPeer() {
        return peer;
    }

    public Class<P> getType() {
        return type;
    }

    /**
     * @return a new typed pointer with offset
     */
    public Pointer<P> plus(long pOffset) {
        // The offset counts elements, not bytes: with JNI.sizeOf(type) of 4, plus(3) on address
        // 0x1000 yields 0x100C with the same type.
        return new Pointer<>(peer + pOffset * JNI.sizeOf(type), type);
    }

    /**
     * @return java object referenced by the pointer, no value copying applied!
     */
    public P get() {
        return get(0);
    }

    /**
     * @return java object referenced by the pointer with offset, no value copying applied!
     */
    public P get(long pPeerOffset) {
        // A zero address returns null before any native read, whatever the type.
        if (peer == 0) {
            return null;
        }

        // An index of zero skips the sizeOf call; otherwise the index is scaled to bytes exactly
        // as in plus.
        long offset = 0;
        if (pPeerOffset != 0) {
            offset = pPeerOffset * JNI.sizeOf(type);
        }

        // return the correct type
        if (Struct.class.isAssignableFrom(getType())) {
            // A struct lives inline, so the element address itself is wrapped. setAccessible
            // allows a non-public (long) constructor, and reflection failures surface as
            // RuntimeException.
            try {
                Constructor<P> cons = type.getDeclaredConstructor(long.class);
                cons.setAccessible(true);
                return cons.newInstance(peer + offset);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if (TypedPointer.class.isAssignableFrom(getType())) {

            // Here the memory holds a pointer, so the stored address is read and wrapped instead;
            // a stored zero gives null.
            long p = PPointer.getPointedToPointer(peer + offset);
            if (p == 0) {
                return null;
            }
            try {
                Constructor<P> cons = type.getDeclaredConstructor(long.class);
                cons.setAccessible(true);
                return cons.newInstance(p);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }


        } else if (id.class.isAssignableFrom(getType())) {
            long p = PPointer.getPointedToPointer(peer + offset);
            if (p == 0) {
                return null;
            }
            try {
                // id types are built through a (long, boolean) constructor, with true passed as
                // the second argument.
                Constructor<P> cons = type.getDeclaredConstructor(long.class, boolean.class);
                cons.setAccessible(true);
                return cons.newInstance(p, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        } else if (double.class.isAssignableFrom(type)) {
            // Primitive element types are read with the matching native getter and boxed; any type
            // not matched in this chain ends in AssertionError.
            return (P)Double.valueOf(DoublePointer.getDouble0(peer + offset));
        } else if (float.class.isAssignableFrom(type)) {
            return (P)Float.valueOf(FloatPointer.getFloat0(peer + offset));
        } else if (int.class.isAssignableFrom(type)) {
            return (P)Integer.valueOf(IntPointer.getInt0(peer + offset));
        } else if (long.class.isAssignableFrom(type)) {
            return (P)Long.valueOf(LongPointer.getLong0(peer + offset));
        } else if (short.class.isAssignableFrom(type)) {
            return (P)Short.valueOf(ShortPointer.getShort0(peer + offset));
        } else if (byte.class.isAssignableFrom(type)) {
            return (P)Byte.valueOf(BytePointer.getByte0(peer + offset));
        } else if (void.class.isAssignableFrom(type)) {
            return null;
        } else if (IntEnum.class.isAssignableFrom(type)) {
            // IntEnum is tested before Integer, so an enum element is mapped from its int value by
            // JNI.enumFromValue.
            return (P)JNI.enumFromValue(IntPointer.getInt0(peer + offset), (Class<IntEnum>)type);
        } else if (Integer.class.isAssignableFrom(type)) {
            return (P)Integer.valueOf(IntPointer.getInt0(peer + offset));
        }

        throw new AssertionError("Illegal type: " + type);
    }

    /**
     * Use for setting java struct objects in native memory
     */
    public Pointer<P> set(P pData) {
        return set(0, pData);
    }

    /**
     * Use for setting java struct objects in native memory
     */
    public Pointer<P> set(long pPeerOffset, P pData) {

        // The element index is scaled to a byte offset the same way as in get.
        long offset = 0;
        if (pPeerOffset != 0) {
            offset = pPeerOffset * JNI.sizeOf(type);
        }

        // Dispatch here uses the runtime class of pData, not the declared type. A null value is
        // written as a zero address only for TypedPointer types; any other null ends in
        // AssertionError.
        if (pData == null && TypedPointer.class.isAssignableFrom(getType())) {
            PPointer.setPointedToPointer(peer + offset, 0);
        } else if (pData instanceof Struct) {
            Struct s = (Struct)pData;
            // A struct is copied by value: JNI.sizeOf(s) bytes are copied from the struct's own
            // memory to the target address.
            setStruct(peer + offset, s.ptr.getPeer(), JNI.sizeOf(s));
        } else if (pData instanceof TypedPointer) {
            PPointer.setPointedToPointer(peer + offset, ((TypedPointer)pData).getPeer());
        } else if (pData instanceof Double) {
            DoublePointer.setDouble0(peer + offset, (Double)pData);
        } else if (pData instanceof Float) {
            FloatPointer.setFloat0(peer + offset, (Float)pData);
        } else if (pData instanceof Integer) {
            IntPointer.setInt0(peer + offset, (Integer)pData);
        } else if (pData instanceof Long) {
            LongPointer.setLong0(peer + offset, (Long)pData);
        } else if (pData instanceof Short) {
            ShortPointer.setShort0(peer + offset, (Short)pData);
        } else if (pData instanceof Byte) {
            BytePointer.setByte0(peer + offset, (Byte)pData);
        } else if (pData instanceof IntEnum) {
            // An IntEnum is stored as its int value, which is the form get reads back through
            // enumFromValue.
            IntPointer.setInt0(peer + offset, ((IntEnum)pData).value());
        } else {
            throw new AssertionError("Illegal type: " + type);
        }
        return this;
    }

    /**
     * @param pStructPeer peer of the struct (not pointer!) to set
     */
    private static native void setStruct(long pTarget, long pStructPeer, long pSizeof);


    // conversion

    @Nonnull
    public <T> Pointer<T> asPointer(Class<T> pType) {
        // Reinterprets the same address; the new type must pass the constructor check.
        return new Pointer<T>(peer, pType);
    }

    /**
     * Convenience method for cast(new Pointer()).asPPointer();
     */
    public <T> PPointer<T> asPPointer(Class<T> pType) {
        return asPointer(pType).asPPointer();
    }

    public PPointer<P> asPPointer() {
        return new PPointer<>(getPeer(), this);
    }

    public ShortPointer asShortPointer() {
        // The sized views share this address and copy nothing, so writes through one are seen
        // through the other.
        return new ShortPointer(peer);
    }

    public BytePointer asBytePointer() {
        return new BytePointer(peer);
    }

    public IntPointer asIntPointer() {
        return new IntPointer(peer);
    }

    public LongPointer asLongPointer() {
        return new LongPointer(peer);
    }

    public FloatPointer asFloatPointer() {
        return new FloatPointer(peer);
    }

    public DoublePointer asDoublePointer() {
        return new DoublePointer(peer);
    }

    public <T extends TypedPointer<T>> T asTypedPointer(Class<T> pType) {
        try {
            // Requires a (long) constructor on the typed pointer class and wraps reflection
            // failures in RuntimeException.
            Constructor<T> cons = pType.getDeclaredConstructor(long.class);
            cons.setAccessible(true);
            return cons.newInstance(peer);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * @param pLength the number of bytes to wrap
     */
    public ByteBuffer asByteBuffer(long pLength) {
        // A ByteBuffer starts out big-endian, so the native order is set here; this makes
        // multi-byte views such as LongPointer.asLongBuffer2 read values as the native side laid
        // them out.
        return asByteBuffer0(peer, pLength).order(ByteOrder.nativeOrder());
    }

    private static native ByteBuffer asByteBuffer0(long pPeer, long pLength);


    /**
     * @return a Pointer to the wrapped buffer or null. A copy is NOT performed.
     */
    public static final BytePointer fromByteBuffer(ByteBuffer pBuffer) {
        // A null buffer gives null; otherwise the pointer addresses the buffer's own memory.
        if (pBuffer == null) {
            return null;
        } else {
            return new BytePointer(fromByteBuffer0(pBuffer));
        }
    }

    /**
     * @param pBuffer NotNull byte buffer
     * @return peer of the wrapped buffer
     */
    private static native long fromByteBuffer0(ByteBuffer pBuffer);



    @Override
    public boolean equals(Object other) {
        // Only the address is compared, so a LongPointer and a Pointer of another type at the same
        // address are equal.
        return other instanceof Pointer && peer == ((Pointer)other).peer;
    }

    @Override
    public int hashCode() {
        // Hashes the address alone, which keeps hashCode consistent with equals.
        return Long.valueOf(peer).hashCode();
    }


    /**
     * @return the string at the pointer's memory of length pLength
     */
    public final String toString(long pLength) {
        // The length must fit in an int; 3000000000 fails this check. The bytes are decoded as
        // UTF-8, including any zero bytes, and invalid sequences become replacement characters.
        Preconditions.checkArgument(pLength == (int)pLength);
        byte[] data = new byte[(int)pLength];
        asByteBuffer(pLength).get(data);
        return new String(data, Charsets.UTF_8);
    }


    @Override
    public String toString() {
        // Shows the address in hexadecimal along with the element class.
        return "Pointer{" + "peer=0x" + Long.toHexString(peer) + ", type=" + type + '}';
    }
}
