/*
 * Base for pointer classes typed by themselves: asIterable walks nElements of them through a
 * PointerRange, and gc narrows the result of Pointer.gc back to T so calls chain without casts.
 */
package de.lanteno.jni;

public abstract class TypedPointer< T extends TypedPointer< T > > extends Pointer< T >
{
        protected TypedPointer( final long peer , final Class< T > clazz ){
                this( peer , clazz , null );
        }
        protected TypedPointer( final long peer , final Class< T > clazz , final Runnable disposer )
        {
                super( peer , clazz , disposer );
        }
        @Override public Iterable< T > asIterable( final long nElements )
        {
                return new PointerRange< T >( this , nElements );
        }
        @SuppressWarnings( "unchecked" )
        @Override public T gc()
        {
                return (T)super.gc();
        }
}
