/*
 * Runtime-retained field marker; ComponentProvider binds fields carrying it, or @Inject, into its
 * injection container.
 */
package de.lanteno.ui;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface InjectedField
{
}
