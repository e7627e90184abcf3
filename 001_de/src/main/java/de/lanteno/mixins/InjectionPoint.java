package de.lanteno.mixins;

import java.lang.annotation.Annotation;
import java.lang.reflect.Member;

/**
 * Provides information about an injection point.
 */
public interface InjectionPoint {

    /**
     * @return Annotation of the injection point.
     */
    public Annotation getAnnotation();

    /**
     * @return Type of the injection point.
     */
    public Class<?> getType();

    public boolean isOptional();

    /**
     * @return Injected field, method or constructor.
     */
    public Member getMember();
}
