/*
 * Runtime annotation on a type that lists Fragment classes; MixinBuilder.create collects it from
 * the composite interface and all its supertypes.
 */
package de.lanteno.mixins;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for specifying fragments.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Fragments {

    Class<? extends Fragment>[] fragments();
}
