/*
 * Gives array-style access to longs in native memory at a peer, with ELEMENT_SIZE obtained from
 * native code during class initialisation. getLong0 and setLong0 handle one element at peer +
 * offset * ELEMENT_SIZE. readInto and writeFrom move whole arrays through the LongBuffer that
 * asBuffer builds on asByteBuffer. Factories allocate through STDLib: allocate zero-fills, and of
 * fills the memory from its arguments. get and getBoxed return element 0 as a Long.
 */
package de.lanteno.jni;

import java.nio.LongBuffer;

public class LongPointer extends Pointer
{
        public static final long ELEMENT_SIZE = SIZEOF_LONG();
        
        private static native long SIZEOF_LONG();
        
        protected LongPointer( final long peer )
        {
                this( peer , null );
        }
        protected LongPointer( final long peer , final Runnable disposer )
        {
                super( peer , long.class , disposer );
        }
        /**
         * If ELEMENT_SIZE is 8, at(4) lands on peer + 32; the new pointer carries no disposer.
         */
        public LongPointer at( final long offset )
        {
                return new LongPointer( peer + offset * ELEMENT_SIZE );
        }
        @SuppressWarnings( "unchecked" )
        @Override public LongPointer gc()
        {
                return (LongPointer)super.gc();
        }
        /**
         * Allocates room for one zero-initialised element.
         */
        public static LongPointer allocate()
        {
                return STDLib.allocateZeroed( 1 , ELEMENT_SIZE ).asLongPointer();
        }
        public static LongPointer allocate( final long count )
        {
                return STDLib.allocateZeroed( count , ELEMENT_SIZE ).asLongPointer();
        }
        public static LongPointer of( final long... values )
        {
                final LongPointer ptr = STDLib.allocate( values.length * ELEMENT_SIZE ).asLongPointer();
                ptr.writeFrom( values );
                return ptr;
        }
        public Long getBoxed()
        {
                return getValue();
        }
        public long getValue()
        {
                return getAt( 0 );
        }
        public long getAt( final long offset )
        {
                return getLong0( getPeer() + offset * ELEMENT_SIZE );
        }
        static native long getLong0( long peer );
        /**
         * bufferOut.length decides how many elements are read.
         */
        public void readInto( final long[] bufferOut )
        {
                asBuffer( bufferOut.length ).get( bufferOut );
        }
        /**
         * nElements counts longs, so four of them at size 8 give asByteBuffer a 32-byte length.
         */
        public LongBuffer asBuffer( final long nElements )
        {
                return asByteBuffer( nElements * ELEMENT_SIZE ).asLongBuffer();
        }
        /**
         * Writes element 0 directly at the peer, the same address setAt(0, v) would use.
         */
        public LongPointer setValue( final long v )
        {
                setLong0( getPeer() , v );
                return this;
        }
        public LongPointer setAt( final long offset , final long v )
        {
                setLong0( getPeer() + offset * ELEMENT_SIZE , v );
                return this;
        }
        static native void setLong0( long peer , long v );
        
        public void writeFrom( final long[] buffer )
        {
                asBuffer( buffer.length ).put( buffer );
        }
        /**
         * Returns a LongPointerRange covering nElements from this pointer.
         */
        @Override public Iterable< LongPointer > asIterable( final long nElements )
        {
                return new LongPointerRange( this , nElements );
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
