/*
 * Iterable over count consecutive typed pointers starting at pointer. Each iterator call returns a
 * fresh PointerRangeIterator starting at index 0, so the range can be walked repeatedly.
 */
package de.lanteno.jni;

import java.util.Iterator;

class PointerRange< T extends TypedPointer< T > > implements Iterable< T >
{
        final long count;
        final TypedPointer< T > pointer;
        
        PointerRange( final TypedPointer< T > pointer , final long count )
        {
                this.pointer = pointer;
                this.count = count;
        }
        
        @Override public Iterator< T > iterator()
        {
                return new PointerRangeIterator< T >( this );
        }
}
