/*
 * Reads and writes native memory at a peer as a float array, with the per-element width
 * ELEMENT_SIZE fetched from native code while the class initialises. Single elements use getFloat0
 * and setFloat0 at the byte address peer + offset * ELEMENT_SIZE. Arrays are copied through the
 * FloatBuffer that asBuffer layers over asByteBuffer. allocate gives zeroed memory; of allocates
 * unzeroed memory and overwrites it with the given values.
 */
package de.lanteno.jni;

import java.nio.FloatBuffer;

public class FloatPointer extends Pointer
{
        public static final long ELEMENT_SIZE = SIZEOF_FLOAT();
        
        private static native long SIZEOF_FLOAT();
        
        protected FloatPointer( final long peer )
        {
                this( peer , null );
        }
        protected FloatPointer( final long peer , final Runnable disposer )
        {
                super( peer , float.class , disposer );
        }
        /**
         * If ELEMENT_SIZE is 4, at(3) addresses peer + 12; no disposer is passed on to the new
         * pointer.
         */
        public FloatPointer at( final long offset )
        {
                return new FloatPointer( peer + offset * ELEMENT_SIZE );
        }
        @SuppressWarnings( "unchecked" )
        @Override public FloatPointer gc()
        {
                return (FloatPointer)super.gc();
        }
        public static FloatPointer allocate()
        {
                return STDLib.allocateZeroed( 1 , ELEMENT_SIZE ).asFloatPointer();
        }
        public static FloatPointer allocate( final long count )
        {
                return STDLib.allocateZeroed( count , ELEMENT_SIZE ).asFloatPointer();
        }
        /**
         * The byte size is values.length * ELEMENT_SIZE, so five floats of size 4 request 20
         * bytes, and an empty array requests zero.
         */
        public static FloatPointer of( final float... values )
        {
                final FloatPointer ptr = STDLib.allocate( values.length * ELEMENT_SIZE ).asFloatPointer();
                ptr.writeFrom( values );
                return ptr;
        }
        public float getValue()
        {
                return getAt( 0 );
        }
        public float getAt( final long offset )
        {
                return getFloat0( getPeer() + offset * ELEMENT_SIZE );
        }
        static native float getFloat0( long peer );
        public void readInto( final float[] bufferOut )
        {
                asBuffer( bufferOut.length ).get( bufferOut );
        }
        public FloatBuffer asBuffer( final long nElements )
        {
                return asByteBuffer( nElements * ELEMENT_SIZE ).asFloatBuffer();
        }
        /**
         * Delegates to setAt with offset 0 and returns this for chaining.
         */
        public FloatPointer setValue( final float v )
        {
                return setAt( 0 , v );
        }
        public FloatPointer setAt( final long offset , final float v )
        {
                setFloat0( getPeer() + offset * ELEMENT_SIZE , v );
                return this;
        }
        static native void setFloat0( long address , float newval );
        
        /**
         * Copies the whole array starting at element 0, so the memory must hold buffer.length
         * floats.
         */
        public void writeFrom( final float[] buffer )
        {
                asBuffer( buffer.length ).put( buffer );
        }
        @Override public Iterable< FloatPointer > asIterable( final long nElements )
        {
                return new FloatPointerRange( this , nElements );
        }
        @Override public Pointer plus( final long offset )
        {
                return at( offset );
        }
}
