/*
 * Tells cglib which callback each proxied method uses: public, non-final methods get index 0, and
 * every other method gets index 1.
 */
package de.lanteno.composite;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.sf.cglib.proxy.CallbackFilter;

class ProxyCallbackFilter implements CallbackFilter {

    ProxyCallbackFilter(CompositeFactory compositeFactory ) {
    }

    @Override
    public int accept(Method method) {
        if (Modifier.isFinal(method.getModifiers())) {
            // In CompositeFactory, index 1 is NoOp, so the superclass code runs directly.
            return 1; // don't replace final methods
        } else if (!Modifier.isPublic(method.getModifiers())) {
            return 1; // don't replace non-public methods
        }
        return 0;
    }
}
