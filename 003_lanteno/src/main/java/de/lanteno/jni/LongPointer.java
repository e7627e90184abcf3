package de.lanteno.jni;

import java.nio.LongBuffer;

/**
 * A pointer to native longs. Each element is Library.longSize bytes wide, as reported by the
 * native side.
 */
public class LongPointer extends Pointer {

    static native int initIDs();

    protected LongPointer(long pointerPeer) {
        super(pointerPeer, long.class);
    }


    public LongPointer offset(long num) {
        // num counts elements. With longSize 8, offset(3) moves 24 bytes.
        return new LongPointer(peer + num * Library.longSize);
    }

    /**
     * Allocates memory for a single long element
     */
    public static LongPointer allocate() {
        // calloc returns zeroed memory. allocateValues uses malloc instead because writeValues
        // overwrites every element.
        return STDLib.calloc(1, Library.longSize).asLongPointer();
    }

    /**
     * Allocates memory for an array of long elements
     */
    public static LongPointer allocateArray(long pLength) {
        return STDLib.calloc(pLength, Library.longSize).asLongPointer();
    }

    /**
     * Allocates memory for an array of long elements and initializes the values
     */
    public static LongPointer allocateValues(long... values) {
        LongPointer p = STDLib.malloc(values.length * Library.longSize).asLongPointer();
        p.writeValues(values);
        return p;
    }



    public Long getBoxedValue() {
        return readValue();
    }

    public long readValue() {
        return readValue(0);
    }

    /**
     * @param pIndex the number of the element to read
     */
    public long readValue(long pIndex) {
        // pIndex counts elements, not bytes.
        return getLong0(getPeer() + pIndex * Library.longSize);
    }

    /**
     * @param pPeer address of the first byte
     */
    static native long getLong0(long pPeer);


    public void readValues(long[] target) {
        asLongBuffer2(target.length).get(target);
    }



    /**
     * pLength counts elements. The buffer is a view on native memory in native byte order, not a
     * copy.
     */
    public LongBuffer asLongBuffer2(long pLength) {
        return asByteBuffer(pLength * Library.longSize).asLongBuffer();
    }

    public LongPointer setValue(long pValue) {
        LongPointer.setLong0(getPeer(), pValue);
        return this;
    }

    public LongPointer setValue(long pElementIndex, long pValue) {
        LongPointer.setLong0(getPeer() + pElementIndex * Library.longSize, pValue);
        return this;
    }

    /**
     * @param pPeer address of the first byte
     */
    static native void setLong0(long pPeer, long pValue);


    public void writeValues(long[] values) {
        asLongBuffer2(values.length).put(values);
    }


    @Override
    public Object get() {
        return getBoxedValue();
    }

    @Override
    public Pointer plus(long num) {
        return offset(num);
    }
}
