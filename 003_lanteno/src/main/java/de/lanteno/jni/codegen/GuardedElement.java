/*
 * Supplies C preprocessor guard text for a reflected element marked @PlatformSpec: strict means
 * #ifndef, otherwise #ifdef, on the platform macro, closed by #endif. guardDirective and
 * guardMacro require isGuarded to be true.
 */
package de.lanteno.jni.codegen;

import de.lanteno.jni.PlatformSpec;

import java.lang.reflect.AnnotatedElement;

public interface GuardedElement {

    AnnotatedElement getElement();

    default boolean isGuarded() {
        return getElement().isAnnotationPresent(PlatformSpec.class);
    }

    default String guardDirective() {
        return getElement().getAnnotation(PlatformSpec.class).strict() ? "#ifndef" : "#ifdef";
    }

    default String endDirective() {
        return "#endif";
    }

    default String guardMacro() {
        return getElement().getAnnotation(PlatformSpec.class).platform().getMacro();
    }

}
