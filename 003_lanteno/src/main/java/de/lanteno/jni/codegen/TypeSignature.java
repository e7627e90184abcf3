package de.lanteno.jni.codegen;

import de.lanteno.jni.converters.TypeConverter;

/**
 * <p>Type metadata description interface.</p>
 */
public interface TypeSignature {
    /**
     * @return Return Java type metadata helper.
     */
    TypeInfo getType();
    /**
     * @return Converter for the type.
     */
    TypeConverter getParamConverter();
    /**
     * @return Converter for the component type of an array type, or {@code null} if there is none.
     */
    TypeConverter getComponentConverter();
}
