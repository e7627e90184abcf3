/*
 * Produces the elements of a PointerRange one at a time. It reflects on the concrete class of the
 * range's base pointer and calls that class's (long) constructor with each successive address.
 * index is the iterator's only mutable state and advances once per next.
 */
package de.lanteno.jni;

import java.lang.reflect.Constructor;
import java.util.Iterator;

class PointerRangeIterator< T extends TypedPointer< T > > implements Iterator< T >
{
        final PointerRange< T > range;
        long index;
        
        PointerRangeIterator( final PointerRange< T > pointerRange )
        {
                this.range = pointerRange;
                index = 0;
        }
        
        @Override public boolean hasNext()
        {
                // A count of 0 or less yields no elements.
                return index < range.count;
        }
        @Override public T next()
        {
                return nextPointer();
        }
        
        /**
         * The concrete class must declare a constructor taking a single long; failures in lookup
         * or construction surface as a RuntimeException that wraps the cause.
         */
        public T nextPointer()
        {
                try
                {
                        // instantiate the concrete pointer type through its (long peer) constructor
                        final Constructor< ? > ctor = range.pointer.getClass().getDeclaredConstructor( long.class );
                        ctor.setAccessible( true );
                        // The stride is Library.pointerSize and index is incremented after use. With
                        // SIZEOF 8, indexes 0, 1 and 2 give peer, peer + 8 and peer + 16.
                        final long address = range.pointer.getPeer() + index++ * Library.pointerSize;
                        @SuppressWarnings( "unchecked" )
                        final T t = (T)ctor.newInstance( address );
                        return t;
                }
                catch( final Exception e )
                {
                        throw new RuntimeException( e );
                }
        }
        @Override public void remove()
        {
                throw new UnsupportedOperationException();
        }
}
