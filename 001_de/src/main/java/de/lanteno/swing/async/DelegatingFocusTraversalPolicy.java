/*
 * Decorates a `FocusTraversalPolicy`. Five methods forward unchanged, so Tab order and the default
 * component stay as the wrapped policy defines them; only `getInitialComponent` can answer
 * differently.
 */
package de.lanteno.swing.async;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Window;

/**
 * Hands every traversal question to the wrapped policy, except that a window first focuses
 * the given component (when there is one).
 */
class DelegatingFocusTraversalPolicy extends FocusTraversalPolicy {

    private final FocusTraversalPolicy wrappedPolicy;
    /**
     * May be null, in which case the wrapped policy picks the initial component.
     */
    private final Component initialFocusOwner;

    DelegatingFocusTraversalPolicy(FocusTraversalPolicy wrappedPolicy, Component initialFocusOwner) {
        this.wrappedPolicy = wrappedPolicy;
        this.initialFocusOwner = initialFocusOwner;
    }

    @Override
    public Component getComponentAfter(Container aContainer, Component aComponent) {
        return wrappedPolicy.getComponentAfter(aContainer, aComponent);
    }

    @Override
    public Component getComponentBefore(Container aContainer, Component aComponent) {
        return wrappedPolicy.getComponentBefore(aContainer, aComponent);
    }

    @Override
    public Component getFirstComponent(Container aContainer) {
        return wrappedPolicy.getFirstComponent(aContainer);
    }

    @Override
    public Component getLastComponent(Container aContainer) {
        return wrappedPolicy.getLastComponent(aContainer);
    }

    @Override
    public Component getDefaultComponent(Container aContainer) {
        return wrappedPolicy.getDefaultComponent(aContainer);
    }

    @Override
    public Component getInitialComponent(Window window) {
        // The stored component is returned as it is for whatever window asks. The wrapped policy
        // is consulted only when none was given.
        return initialFocusOwner != null ? initialFocusOwner : wrappedPolicy.getInitialComponent(window);
    }
}
