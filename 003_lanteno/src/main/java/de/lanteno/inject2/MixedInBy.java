/*
 * Runtime annotation on interfaces listing Mixin subclasses; ProxyBuilder.create registers each
 * listed class as a side effect of the composite.
 */
package de.lanteno.inject2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MixedInBy {
    Class<? extends Mixin>[] mixins();
}
