/*
 * Treats native memory at a peer as bytes, with element offsets scaled by ELEMENT_SIZE. A native
 * call supplies that size while the class initialises, so the native library must already be
 * loaded. Single bytes go through getByte0 and setByte0. Whole arrays go through the ByteBuffer
 * from asByteBuffer, sized by the array length. Factories allocate through STDLib: allocate
 * zero-fills, while of takes unzeroed memory and overwrites it at once.
 */
package de.lanteno.jni;

import java.util.Iterator;

public class BytePointer extends Pointer
{
        public static final long ELEMENT_SIZE = SIZEOF_BYTE();
        
        private static native long SIZEOF_BYTE();
        protected BytePointer( final long peer )
        {
                this( peer , null );
        }
        protected BytePointer( final long peer , final Runnable disposer )
        {
                super( peer , byte.class , disposer );
        }
        /**
         * Offsets count elements, so with an ELEMENT_SIZE of 1, at(5) addresses peer + 5. The
         * result is built with the one-argument constructor, so it carries no disposer.
         */
        public BytePointer at( final long offset )
        {
                return new BytePointer( peer + offset * ELEMENT_SIZE );
        }
        @SuppressWarnings( "unchecked" )
        @Override public BytePointer gc()
        {
                return (BytePointer)super.gc();
        }
        public static BytePointer allocate()
        {
                return STDLib.allocateZeroed( 1 , ELEMENT_SIZE ).asBytePointer();
        }
        public static BytePointer allocate( final long count )
        {
                return STDLib.allocateZeroed( count , ELEMENT_SIZE ).asBytePointer();
        }
        public static BytePointer of( final byte... bytes )
        {
                // The int length is widened to long before the multiply, so even the largest array
                // length cannot overflow the byte count.
                final BytePointer ptr = STDLib.allocate( bytes.length * ELEMENT_SIZE ).asBytePointer();
                ptr.writeFrom( bytes );
                return ptr;
        }
        public Byte getBoxed()
        {
                return getValue();
        }
        public byte getValue()
        {
                return getAt( 0 );
        }
        public byte getAt( final long offset )
        {
                return getByte0( getPeer() + offset * ELEMENT_SIZE );
        }
        static native byte getByte0( long peer );
        public void readInto( final byte[] bufferOut )
        {
                asByteBuffer( bufferOut.length ).get( bufferOut );
        }
        public BytePointer setValue( final byte v )
        {
                return setAt( 0 , v );
        }
        /**
         * Returns this so writes can be chained, as in setAt(0, a).setAt(1, b).
         */
        public BytePointer setAt( final long offset , final byte v )
        {
                setByte0( getPeer() + offset * ELEMENT_SIZE , v );
                return this;
        }
        static native void setByte0( long address , byte newval );
        
        public void writeFrom( final byte[] buffer )
        {
                asByteBuffer( buffer.length ).put( buffer );
        }
        /**
         * Each iterator call starts a new BytePointerIterator at this pointer, so the returned
         * Iterable can be traversed more than once.
         */
        @Override public Iterable< BytePointer > asIterable( final long nElements )
        {
                return new Iterable< BytePointer >()
                {
                        @Override
                        public Iterator< BytePointer > iterator()
                        {
                                return new BytePointerIterator( BytePointer.this , nElements );
                        }
                };
        }
        @Override public Object get()
        {
                return getBoxed();
        }
        @Override public Pointer plus( final long offset )
        {
                return at( offset );
        }
}
