/*
 * Runtime annotation on types that names Guava Predicate implementation classes; it carries the
 * classes themselves, not instances of them.
 */
package de.lanteno.inject2;

import com.google.common.base.Predicate;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FilteredBy {
    Class<? extends Predicate<?>>[] predicates();
}
