package de.lanteno.inject2;

import java.lang.annotation.Annotation;
import java.lang.reflect.Member;

/**
 * Describes one injection point, as passed to Resolver.resolve.
 */
public interface InjectionSite {
    Annotation annotation();

    Class<?> type();

    /**
     * Returns whether the injection is optional.
     * 
     * @return whether the injection is optional
     */
    boolean isOptional();

    Member member();

}
