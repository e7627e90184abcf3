/*
 * Exposes a value's JNI type and its return and array-component converters.
 */
package de.lanteno.jni.codegen;

import de.lanteno.jni.types.converter.Converter;

public interface ConvertibleValue {

    JniType getType();

    Converter getReturnConverter();

    Converter getComponentConverter();
}
