/*
 * Wraps a callback object as a block handle tied to a native peer address, where zero means no
 * native memory is held. block checks the callback and returns a handle whose peer is zero. copy
 * takes a new peer from copy0 when one exists and otherwise only sets copyToHeap on the new
 * handle. release calls release0 only while the peer is nonzero and then zeroes it, so repeated
 * calls make no further native call.
 */
package de.lanteno.jni;

import com.google.common.base.Preconditions;

import de.lanteno.base.ClassScanner;

import java.util.Set;

public class Block< C >
{
        private long peer;
        private Object callback;
        private long callbackPeer;
        private boolean copyToHeap;
        
        private Block()
        {
        }
        
        /**
         * A null callback fails at getClass with a NullPointerException; a hierarchy with zero
         * marked types, or with two or more, fails the check below with IllegalArgumentException.
         */
        public static < C > Block< C > block( final Object callback )
        {
                final Set< Class< ? >> classes = ClassScanner.getTypeHierarchy( callback.getClass() , null );
                
                // the callback must implement exactly one marked type
                int i = 0;
                for( final Class< ? > c : classes )
                {
                        if( c.isAnnotationPresent( Marked.class ) )
                                ++i;
                }
                
                Preconditions.checkArgument( i == 1 );
                
                final Block< C > b = new Block< C >();
                b.callback = callback;
                return b;
        }
        
        /**
         * Because block always returns peer 0, copy takes its copyToHeap branch, so the result is
         * flagged but isHeapAllocated still reports false.
         */
        public static < C > Block< C > heapBlock( final C callback )
        {
                final Block< C > b = block( callback );
                return b.copy();
        }
        
        public Block< C > copy()
        {
                final Block< C > block = new Block< C >();
                block.callback = callback;
                if( isHeapAllocated() )
                {
                        block.peer = copy0( peer );
                }
                else
                {
                        block.copyToHeap = true;
                }
                return block;
        }
        public void release()
        {
                copyToHeap = false;
                if( isHeapAllocated() )
                {
                        release0( peer , callbackPeer );
                        peer = 0;
                }
        }
        public boolean isHeapAllocated()
        {
                return peer != 0;
        }
        public long getPeer()
        {
                return peer;
        }
        
        public Pointer< ? > getPointer()
        {
                return new Pointer<Void>( getPeer() , Void.class );
        }
        
        private native long copy0( long peer );
        private native void release0( long peer , long callbackPeer );
}
