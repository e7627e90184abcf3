package de.lanteno.mixins.internal;

import de.lanteno.mixins.Mixin;

/**
 * Describes a side-effect type of a composite; its instances run after each call they accept.
 */
public class InterceptorDescriptor extends Descriptor<Mixin> {

    public InterceptorDescriptor(Class<?> compositeType, Class<? extends Mixin> interceptorType) {
        super(compositeType, interceptorType);
    }
}
