/*
 * Typed view of a native address: it keeps the peer and an element class, and it reaches element n
 * by scaling n by PointerHelper.sizeOf of that class. Reads dispatch on the element class, and
 * writes dispatch on the runtime class of the value; both call the static native accessors of the
 * matching pointer class. Struct and typed-pointer elements are built through reflection, using
 * their long-argument constructor. The as... methods wrap the same address under another view and
 * hand on this pointer's disposer, so each view holds the same disposer object.
 */
package de.lanteno.jni;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.lang.reflect.Constructor;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Pointer<P> extends NativeObject<Pointer<P>> {
    /**
     * Native size of a pointer, fetched once during class initialisation.
     */
    public static final long SIZEOF;

    static {
        // The STDLib native library must be loaded before SIZEOF() runs, otherwise the native call
        // has nothing to bind to and fails.
        NativeLoader.load(STDLib.class);
        SIZEOF = SIZEOF();
    }

    /**
     * The element class; it decides the stride used by plus, get and set, and which branch get
     * takes.
     */
    private Class<P> type;

    Pointer(long peer, Class<P> type) {
        this(peer, type, null);
    }

    /**
     * A null type fails with NullPointerException. A class outside the listed kinds fails with
     * IllegalArgumentException. The disposer goes to NativeObject and may be null.
     */
    Pointer(long peer, Class<P> type, Runnable disposer) {
        super(peer, disposer);
        Preconditions.checkNotNull(type);
        Preconditions.checkArgument(type.isPrimitive()
                                    || Pointer.class.isAssignableFrom(type)
                                    || TypedPointer.class.isAssignableFrom(type)
                                    || Void.class.isAssignableFrom(type)
                                    || Byte.class.isAssignableFrom(type)
                                    || Integer.class.isAssignableFrom(type)
                                    || Struct.class.isAssignableFrom(type)
                                    || Buffer.class.isAssignableFrom(type)
                                    || Enum.class.isAssignableFrom(type),
                "Illegal pointer type: " + type);
        this.type = type;
    }

    @Override
    public long getPeer() {
        return peer;
    }

    public Class<P> getType() {
        return type;
    }

    /**
     * The offset counts elements, not bytes: if sizeOf(type) is 8, plus(3) moves the address 24
     * bytes. The new pointer gets no disposer.
     */
    public Pointer<P> plus(long offset) {
        return new Pointer<P>(peer + offset * PointerHelper.sizeOf(type), type);
    }

    public P get() {
        return get(0);
    }

    /**
     * A zero peer gives null before any memory is read. For offset 0, sizeOf is never called, so
     * element classes without a known size can still be read at index 0.
     */
    public P get(long offset) {
        if (peer == 0) {
            return null;
        }
        long byteOffset = 0;
        if (offset != 0) {
            byteOffset = offset * PointerHelper.sizeOf(type);
        }
        // Builds a struct object over the element's own address instead of copying its bytes.
        if (Struct.class.isAssignableFrom(getType())) {
            try {
                Constructor c = type.getDeclaredConstructor(long.class);
                c.setAccessible(true);
                P p = (P) c.newInstance(peer+byteOffset);
                // Only element 0 starts at this pointer's address, so only that element takes on
                // the disposer; later elements lie inside the same block.
                if (offset == 0) {
                    // the first element shares this pointer's disposer
                    ((NativeObject) p).setDisposer(getDisposer());
                }
                return p;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // The slot holds an address. A stored zero maps to null, and any other value is wrapped
        // through the type's long constructor.
        if (TypedPointer.class.isAssignableFrom(getType())) {
            long p = PPointer.getPointedToPointer(peer+byteOffset);
            if (p == 0) {
                return null;
            }
            try {
                Constructor c = type.getDeclaredConstructor(long.class);
                c.setAccessible(true);
                P v = (P) c.newInstance(p);
                return v;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Primitive element classes read the value at the byte offset and box it into the matching
        // wrapper.
        if (double.class.isAssignableFrom(type)) {
            return (P) Double.valueOf(DoublePointer.getDouble0(peer+byteOffset));
        }
        if (float.class.isAssignableFrom(type)) {
            return (P) Float.valueOf(FloatPointer.getFloat0(peer+byteOffset));
        }
        if (int.class.isAssignableFrom(type)) {
            return (P) Integer.valueOf(IntPointer.getInt0(peer+byteOffset));
        }
        if (long.class.isAssignableFrom(type)) {
            return (P) Long.valueOf(LongPointer.getLong0(peer+byteOffset));
        }
        if (short.class.isAssignableFrom(type)) {
            return (P) Short.valueOf(ShortPointer.getShort0(peer+byteOffset));
        }
        // A Byte element class is read the same way as the primitive byte.
        if (byte.class.isAssignableFrom(type) || Byte.class.isAssignableFrom(type)) {
            return (P) Byte.valueOf(BytePointer.getByte0(peer+byteOffset));
        }
        if (void.class.isAssignableFrom(type)) {
            return null;
        }
        // Reads an int and maps it to the constant whose value() matches. If no constant matches,
        // enumOf throws IllegalArgumentException.
        if (IntEnum.class.isAssignableFrom(type)) {
            return (P) PointerHelper.enumOf(IntPointer.getInt0(peer+byteOffset), type);
        }
        if (Integer.class.isAssignableFrom(type)) {
            return (P) Integer.valueOf(IntPointer.getInt0(peer+byteOffset));
        }
        // Element classes that the constructor accepts but that match no branch above, such as a
        // Buffer subclass, end here.
        throw new AssertionError("Illegal type: " + type);
    }

    public Pointer<P> set(P value) {
        return set(0, value);
    }

    /**
     * The branch is chosen from the value's runtime class, not from the pointer's element class.
     * The method returns this so calls can be chained.
     */
    public Pointer<P> set(long offset, P value) {
        long byteOffset = 0;
        if (offset != 0) {
            byteOffset = offset * PointerHelper.sizeOf(type);
        }
        // A null value is handled only for typed-pointer element classes. For any other class,
        // null matches no instanceof test and ends in the AssertionError.
        if (value == null && TypedPointer.class.isAssignableFrom(getType())) {
            // TypedPointer are essentially pointers-to-pointers and setting null means that the pointed-to-pointer will be set to null
            PPointer.setPointedToPointer(peer + byteOffset, 0);
            return this;
        }
        if (value instanceof Struct) {
            Struct struct = (Struct) value;
            // The struct is copied by value: sizeOf(struct) bytes are read from the struct's own
            // address into the slot.
            setStruct(peer+byteOffset, struct.ptr.getPeer(), PointerHelper.sizeOf(struct));
        } else if (value instanceof TypedPointer) {
            PPointer.setPointedToPointer(peer + byteOffset, ((TypedPointer) value).getPeer());
        } else if (value instanceof Double) {
            DoublePointer.setDouble0(peer+byteOffset, (Double)value);
        } else if (value instanceof Float) {
            FloatPointer.setFloat0(peer+byteOffset, (Float)value);
        } else if (value instanceof Integer) {
            IntPointer.setInt0(peer+byteOffset, (Integer)value);
        } else if (value instanceof Long) {
            LongPointer.setLong0(peer+byteOffset, (Long)value);
        } else if (value instanceof Short) {
            ShortPointer.setShort0(peer+byteOffset, (Short)value);
        } else if (value instanceof Byte) {
            BytePointer.setByte0(peer+byteOffset, (Byte)value);
        } else if (value instanceof IntEnum) {
            // IntEnum values are stored as their int value(), which matches how get reads them
            // back.
            IntPointer.setInt0(peer+byteOffset, ((IntEnum) value).value());
        } else {
            throw new AssertionError("Illegal type: " + type);
        }
        return this;
    }

    private static native void setStruct(long pointer, long value_peer, long num_bytes);

    /**
     * Same address under a new element class; the constructor's type check still applies to the
     * new class.
     */
    public <T> Pointer<T> asPointer(Class<T> type) {
        return new Pointer<T>(peer, type, getDisposer());
    }

    public <T> PPointer<T> asPPointer(Class<T> type) {
        return asPointer(type).asPPointer();
    }

    public PPointer<P> asPPointer() {
        // Passes this pointer as well as its address and disposer to the PPointer constructor.
        return new PPointer<P>(getPeer(), this, getDisposer());
    }

    public ShortPointer asShortPointer() {
        return new ShortPointer(peer, getDisposer());
    }

    public BytePointer asBytePointer() {
        return new BytePointer(peer, getDisposer());
    }

    public IntPointer asIntPointer() {
        return new IntPointer(peer, getDisposer());
    }

    public LongPointer asLongPointer() {
        return new LongPointer(peer, getDisposer());
    }

    public FloatPointer asFloatPointer() {
        return new FloatPointer(peer, getDisposer());
    }

    public DoublePointer asDoublePointer() {
        return new DoublePointer(peer, getDisposer());
    }

    /**
     * The typed pointer is built through reflection with no disposer. A missing or failing long
     * constructor is rethrown wrapped in a RuntimeException.
     */
    public <T extends TypedPointer<T>> T asTypedPointer(Class<T> type) {
        try {
            Constructor c = type.getDeclaredConstructor(long.class);
            c.setAccessible(true);
            return (T) c.newInstance(peer);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The native view covers len bytes at this address. It is set to native byte order so that
     * multi-byte reads from it match the platform's layout.
     */
    public ByteBuffer asByteBuffer(long len) {
        return asByteBuffer0(peer, len).order(ByteOrder.nativeOrder());
    }

    private static native ByteBuffer asByteBuffer0(long peer, long len);

    /**
     * A null buffer gives null. Otherwise the result is Byte-typed and has no disposer.
     */
    public static final Pointer<Byte> fromByteBuffer(ByteBuffer b) {
        if (b == null) {
            return null;
        }
        return new Pointer<Byte>(fromByteBuffer0(b), Byte.class);
    }

    private static native long fromByteBuffer0(ByteBuffer b);

    /**
     * Only addresses are compared; two pointers at the same peer with different element classes
     * are equal, and hashCode agrees with that.
     */
    @Override
    public boolean equals(Object other) {
        return (other instanceof Pointer) && peer == ((Pointer) other).peer;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(peer).hashCode();
    }

    /**
     * max must fit in an int, or IllegalArgumentException is thrown. Exactly max bytes are decoded
     * as UTF-8 with no stop at a zero byte, so any zero bytes become U+0000 characters.
     */
    public final String toString(long max) {
        Preconditions.checkArgument(max == (int) max);
        final byte[] data = new byte[(int)max];
        asByteBuffer(max).get(data);
        return new String(data, Charsets.UTF_8);
    }

    @Override
    public String toString() {
        return "Pointer" + "{" +
                "peer=" + "0x" + Long.toHexString(peer) +
                ", type=" + type +
                '}';
    }

    /**
     * Only struct, pointer-subclass and primitive element classes can be iterated. A Void pointer,
     * for example, is not primitive (only void is), so it throws.
     */
    public Iterable<? extends Pointer<P>> asIterable(long count) {
        boolean is_struct = Struct.class.isAssignableFrom(getType());
        boolean is_pointer = Pointer.class.isAssignableFrom(getType());
        boolean is_primitive = getType().isPrimitive();
        if (is_struct || is_pointer || is_primitive) {
            return new PointerRange2<P>(this, count);
        }
        throw new IllegalArgumentException("Unsupported iteration type " + getType());
    }

    private static native long SIZEOF();

}
