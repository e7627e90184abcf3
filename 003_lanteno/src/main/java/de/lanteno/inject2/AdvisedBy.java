/*
 * Runtime annotation on interfaces listing ValueHolder classes; ProxyBuilder.create registers each
 * listed class as a concern of the composite.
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
public @interface AdvisedBy {
    Class<? extends ValueHolder>[] advisors();
}
