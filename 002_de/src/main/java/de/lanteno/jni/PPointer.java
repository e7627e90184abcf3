/*
 * Treats native memory at a peer as an array of pointer-sized slots, each holding the address of
 * something of type P. Slots are SIZEOF bytes apart, and the native helpers getPointedToPointer
 * and setPointedToPointer are called with one slot's address. Reads wrap the stored address in a
 * new Pointer tagged with pointedType. The generic get and set overrides route to the same slot
 * methods.
 */
package de.lanteno.jni;

import java.util.Iterator;

public class PPointer< P > extends Pointer
{
        static final long SIZEOF = Library.pointerSize;
        /**
         * Type tag given to every Pointer that getPointerAt builds; the constructors copy it from
         * the type of the sample pointer.
         */
        Class< P > pointedType;
        
        PPointer( final long peer , final Pointer< P > point )
        {
                this( peer , point , null );
        }
        /**
         * The superclass receives the sample pointer's runtime class as its type, while
         * pointedType takes the sample's own type.
         */
        PPointer( final long peer , final Pointer< P > point , final Runnable disposer )
        {
                super( peer , (Class) point.getClass() );
                pointedType = point.getType();
        }
        private PPointer( final long peer , final Class< P > pointedType )
        {
                this( peer , pointedType , null );
        }
        /**
         * A placeholder Pointer with peer 0 exists only to carry pointedType into the main
         * constructor.
         */
        private PPointer( final long peer , final Class< P > pointedType , final Runnable disposer )
        {
                this( peer , new Pointer< P >( 0 , pointedType ) , disposer );
        }
        /**
         * With SIZEOF 8, at(3) starts at peer + 24, which is the fourth slot.
         */
        public PPointer< P > at( final long offset )
        {
                return new PPointer< P >( peer + offset * SIZEOF , pointedType );
        }
        @SuppressWarnings( "unchecked" )
        public PPointer< P > gc()
        {
                return this;
        }
        public static < P > PPointer< P > allocate( Class< P > clazz )
        {
                return STDLib.calloc( 1 , SIZEOF ).asPPointer( clazz );
        }
        public static < P > PPointer< P > allocate( final long count , Class< P > clazz )
        {
                return STDLib.calloc( count , SIZEOF ).asPPointer( clazz );
        }
        /**
         * malloc leaves the slot unset, but setPointer fills it before the result is returned.
         */
        public static < P > PPointer< P > pointingTo( final Pointer< P > pointer )
        {
                final PPointer< P > ptr = STDLib.malloc( SIZEOF ).asPPointer( pointer.getType() );
                ptr.setPointer( pointer );
                return ptr;
        }
        public PPointer< P > setPointer( final Pointer< P > p )
        {
                return setPointerAt( 0 , p );
        }
        public PPointer< P > setPointerAt( final long offset , final Pointer< P > p )
        {
                setPointedToPointer( getPeer() + offset * SIZEOF , p.getPeer() );
                return this;
        }
        static native long setPointedToPointer( long address , long newval );
        
        public Pointer< P > getPointer()
        {
                return getPointerAt( 0 );
        }
        /**
         * A PPointer whose own peer is 0 returns null instead of reading memory; otherwise the
         * slot's stored address, which may itself be 0, becomes a new Pointer.
         */
        public Pointer< P > getPointerAt( final long offset )
        {
                if( peer == 0 )
                {
                        return null;
                }
                return new Pointer< P >( getPointedToPointer( peer + offset * SIZEOF ) ,  pointedType );
        }
        native static long getPointedToPointer( long address );
        public Iterable< PPointer< P > > asIterable( final long nElements )
        {
                return new Iterable< PPointer< P > >()
                {
                        
                        @Override
                        public Iterator< PPointer< P > > iterator()
                        {
                                return new PPointerIterator< P >( PPointer.this , nElements );
                        }
                };
        }
        /**
         * The instance is cast to Pointer, so any other type throws ClassCastException.
         */
        @Override public Pointer set(final long offset, final Object instance) {
        	return setPointerAt(offset, (Pointer)instance);
        }
        @Override public Pointer set(final Object instance) {
        	return setPointer((Pointer)instance);
        }
        @Override public Object get(final long offset) {
        	return getPointerAt(offset);
        }
        @Override public Object get() {
        	return getPointer();
        }
        @Override public Pointer plus( final long offset )
        {
                return at( offset );
        }
}
