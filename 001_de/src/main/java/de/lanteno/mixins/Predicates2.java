package de.lanteno.mixins;

import com.google.common.base.Predicate;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for specifying one or more predicates to filter the methods a {@link Fragment} implements.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Predicates2 {

    /**
     * Read only from the fragment class itself, not its superclasses, and only when it implements
     * InvocationHandler. Each class needs a no-arg constructor and is applied to Method objects.
     */
    Class<? extends Predicate<?>>[] predicates();
}
