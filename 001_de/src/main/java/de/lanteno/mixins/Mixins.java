/*
 * Runtime annotation on a composite type naming Mixin subclasses; MixinBuilder.create registers
 * each as an InterceptorDescriptor, so it runs as a side-effect.
 */
package de.lanteno.mixins;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for composites to embed method interceptors.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mixins {

    Class<? extends Mixin>[] mixins();
}
