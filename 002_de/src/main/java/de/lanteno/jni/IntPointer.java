/*
 * Maps native memory at a peer to an int array, using an ELEMENT_SIZE reported by native code when
 * the class is initialised. Element access turns an element offset into a byte address and calls
 * getInt0 or setInt0. Array copies run through an IntBuffer view of the same memory. get overrides
 * the Pointer method and returns element 0 boxed through getBoxed.
 */
package de.lanteno.jni;

import java.nio.IntBuffer;

public class IntPointer extends Pointer
{
        public static final long ELEMENT_SIZE = SIZEOF_INT();
        
        private static native long SIZEOF_INT();
        
        protected IntPointer( final long peer )
        {
                this( peer , null );
        }
        protected IntPointer( final long peer , final Runnable disposer )
        {
                super( peer , int.class , disposer );
        }
        /**
         * With an ELEMENT_SIZE of 4, at(10) yields peer + 40; the returned pointer has no
         * disposer.
         */
        public IntPointer at( final long offset )
        {
                return new IntPointer( peer + offset * ELEMENT_SIZE );
        }
        @SuppressWarnings( "unchecked" )
        @Override public IntPointer gc()
        {
                return (IntPointer)super.gc();
        }
        public static IntPointer allocate()
        {
                return STDLib.allocateZeroed( 1 , ELEMENT_SIZE ).asIntPointer();
        }
        public static IntPointer allocate( final long count )
        {
                return STDLib.allocateZeroed( count , ELEMENT_SIZE ).asIntPointer();
        }
        /**
         * The allocation is not zeroed here because writeFrom overwrites all values.length slots
         * immediately after.
         */
        public static IntPointer of( final int... values )
        {
                final IntPointer ptr = STDLib.allocate( values.length * ELEMENT_SIZE ).asIntPointer();
                ptr.writeFrom( values );
                return ptr;
        }
        public Integer getBoxed()
        {
                return getValue();
        }
        public int getValue()
        {
                return getAt( 0 );
        }
        public int getAt( final long offset )
        {
                return getInt0( getPeer() + offset * ELEMENT_SIZE );
        }
        static native int getInt0( long peer );
        public void readInto( final int[] bufferOut )
        {
                asBuffer( bufferOut.length ).get( bufferOut );
        }
        /**
         * nElements is in ints and asByteBuffer receives the byte count, so 3 ints of size 4 give
         * a 12-byte view.
         */
        public IntBuffer asBuffer( final long nElements )
        {
                return asByteBuffer( nElements * ELEMENT_SIZE ).asIntBuffer();
        }
        public IntPointer setValue( final int v )
        {
                return setAt( 0 , v );
        }
        public IntPointer setAt( final long offset , final int v )
        {
                setInt0( getPeer() + offset * ELEMENT_SIZE , v );
                return this;
        }
        static native void setInt0( long address , int newval );
        
        /**
         * Writes buffer.length ints starting at element 0.
         */
        public void writeFrom( final int[] buffer )
        {
                asBuffer( buffer.length ).put( buffer );
        }
        @Override public Iterable< IntPointer > asIterable( final long nElements )
        {
                return new IntPointerRange( this , nElements );
        }
        @Override public Object get()
        {
                return getBoxed();
        }
        /**
         * Advances by whole ints through at, so plus(1) moves ELEMENT_SIZE bytes.
         */
        @Override public Pointer plus( final long offset )
        {
                return at( offset );
        }
}
