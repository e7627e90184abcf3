/*
 * Treats native memory at a peer as an array of doubles whose element width, ELEMENT_SIZE, comes
 * from a native call during class initialisation. Element reads and writes go through getDouble0
 * and setDouble0 at peer + offset * ELEMENT_SIZE. Bulk copies go through a DoubleBuffer view built
 * by asBuffer. allocate returns zero-filled memory from STDLib, while of allocates without zeroing
 * and fills every slot from the array straight away.
 */
package de.lanteno.jni;

import java.nio.DoubleBuffer;

public class DoublePointer extends Pointer
{
        public static final long ELEMENT_SIZE = SIZEOF_DOUBLE();
        
        private static native long SIZEOF_DOUBLE();
        
        protected DoublePointer( final long peer )
        {
                this( peer , null );
        }
        protected DoublePointer( final long peer , final Runnable disposer )
        {
                super( peer , double.class , disposer );
        }
        /**
         * With an ELEMENT_SIZE of 8, at(2) points to peer + 16; the new pointer is made without a
         * disposer.
         */
        public DoublePointer at( final long offset )
        {
                return new DoublePointer( peer + offset * ELEMENT_SIZE );
        }
        @SuppressWarnings( "unchecked" )
        @Override public DoublePointer gc()
        {
                return (DoublePointer)super.gc();
        }
        public static DoublePointer allocate()
        {
                return STDLib.allocateZeroed( 1 , ELEMENT_SIZE ).asDoublePointer();
        }
        public static DoublePointer allocate( final long count )
        {
                return STDLib.allocateZeroed( count , ELEMENT_SIZE ).asDoublePointer();
        }
        public static DoublePointer of( final double... values )
        {
                final DoublePointer ptr = STDLib.allocate( values.length * ELEMENT_SIZE ).asDoublePointer();
                ptr.writeFrom( values );
                return ptr;
        }
        public double getValue()
        {
                return getAt( 0 );
        }
        public double getAt( final long offset )
        {
                return getDouble0( getPeer() + offset * ELEMENT_SIZE );
        }
        static native double getDouble0( long peer );
        
        /**
         * Copies exactly bufferOut.length doubles starting at element 0, so the memory must hold
         * at least that many.
         */
        public void readInto( final double[] bufferOut )
        {
                asBuffer( bufferOut.length ).get( bufferOut );
        }
        /**
         * Views nElements * ELEMENT_SIZE bytes starting at the peer and reinterprets them as
         * doubles, so nElements counts doubles, not bytes.
         */
        public DoubleBuffer asBuffer( final long nElements )
        {
                return asByteBuffer( nElements * ELEMENT_SIZE ).asDoubleBuffer();
        }
        public DoublePointer setValue( final double v )
        {
                setDouble0( getPeer() , v );
                return this;
        }
        public DoublePointer setAt( final long offset , final double v )
        {
                setDouble0( getPeer() + offset * ELEMENT_SIZE , v );
                return this;
        }
        static native void setDouble0( long peer , double d );
        
        public void writeFrom( final double[] buffer )
        {
                asBuffer( buffer.length ).put( buffer );
        }
        /**
         * Returns a DoublePointerRange of nElements starting at this pointer.
         */
        @Override public Iterable< DoublePointer > asIterable( final long nElements )
        {
                return new DoublePointerRange( this , nElements );
        }
        @Override public Pointer plus( final long offset )
        {
                return at( offset );
        }
}
