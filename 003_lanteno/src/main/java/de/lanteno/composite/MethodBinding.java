/*
 * Ties a composite method to the argument index it targets, its mixin, and the fragments and side
 * effects around it. It also keeps a stack of reusable CompositeInvocation objects linked through
 * their next field.
 */
package de.lanteno.composite;

import java.util.List;

public class MethodBinding {
    private final Composite composite;
    private final int argIndex;
    private final Mixin mixin;
    private final List<FragmentComposite> fragments;
    private final List<SideEffect> sideEffects;
    private CompositeInvocation head = null;
    
    public MethodBinding(Composite composite, int argIndex, Mixin mixin, List<FragmentComposite> fragments, List<SideEffect> sideEffects) {
        this.composite = composite;
        this.argIndex = argIndex;
        this.mixin = mixin;
        this.fragments = fragments;
        this.sideEffects = sideEffects;
    }
    
    Composite getComposite() {
        return composite;
    }
    
    Mixin getMixin() {
        return mixin;
    }
    
    List<FragmentComposite> getFragments() {
        return fragments;
    }
    
    List<SideEffect> getSideEffects() {
        return sideEffects;
    }
    
    Object getArgument(Object[] arguments) {
        // Throws ArrayIndexOutOfBoundsException when arguments has fewer than argIndex + 1
        // elements.
        return arguments[argIndex];
    }

    /**
     * Returns the top invocation, or null when the stack is empty; container is unused.
     * Synchronized with push so the head swap is atomic.
     */
    synchronized CompositeInvocation pop(Object container) {
        CompositeInvocation result = head;
        
        if (head != null) {
            head = head.getNext();
        }
        
        return result;
    }

    synchronized void push(CompositeInvocation invocation) {
        invocation.setNext(head);
        head = invocation;
    }
}
