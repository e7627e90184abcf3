/*
 * Converts a value to a requested class. Strings become numbers through NumberConverterFactory or
 * booleans through BooleanParser, and any other value is returned unchanged only when it is
 * already of the target type. A null result is allowed only for a non-primitive target, which
 * defaultIfNull checks on each of these paths. Both parsers are created once, in the constructor.
 */
package de.lanteno.base;

import com.google.common.base.Preconditions;

public class DefaultConversionService implements ObjectAdapter {
    private final BooleanParser booleanConverter;
    private final NumberConverterFactory numberConverter;

    public DefaultConversionService() {
        this.booleanConverter = new BooleanParser();
        this.numberConverter = new NumberConverterFactory();
    }

    @Override
    public <T> T convert(Object source, Class<T> targetType) {
        return (T)convertValue(source, targetType);
    }
    
    private Object convertValue(Object value, Class<?> targetType) {
        Preconditions.checkNotNull(targetType, "Target type to convert to cannot be null");
        
        Class<?> sourceType = value != null ? value.getClass() : null;

        if (sourceType == null) {
            Preconditions.checkArgument(value == null, "Source must be [null] if source type == [null]");

            // A null source converts to null, or fails if the target is primitive, such as
            // int.class.
            return defaultIfNull(targetType, null);
        }
        if (!ClassUtils.toWrapperType(sourceType).isInstance(value)) {
            throw new IllegalArgumentException(
                    "Source to convert from must be an instance of [" + sourceType + "]; instead it was a [" +
                            value.getClass().getName() + "]");
        }
        
        Class<?> sourceCl = ClassUtils.toWrapperType(sourceType);
        Class<?> targetCl = ClassUtils.toWrapperType(targetType);

        // For example "42" with target Integer goes to the number converter. An empty string comes
        // back as null, so a primitive target then throws.
        if (sourceCl == String.class && Number.class.isAssignableFrom(targetCl)) {
            return defaultIfNull(targetType, numberConverter.createFunction(cast(targetCl)).apply((String)value));
        } else if (sourceCl == String.class && targetCl == Boolean.class) {
            // Blank text parses to null and is handled like an empty number string. Unknown words
            // throw from the parser.
            return defaultIfNull(targetType, booleanConverter.parseBoolean((String)value));
        } else {
            return checkAssignable(value, sourceCl, targetCl);
        }
    }
    
    /**
     * Passes the value through only if the target accepts both the class and the instance. For
     * example an Integer asked for as String throws here.
     */
    private Object checkAssignable(Object value, Class<?> sourceType, Class<?> targetType) {
        if (value == null) {
            return defaultIfNull(targetType, null);
        } else if (targetType.isAssignableFrom(sourceType) && targetType.isInstance(value)) {
            return value;
        } else {
            throw new IllegalArgumentException("No converter found from " + sourceType + " to " + targetType);
        }
    }

    /**
     * Returns the value unchanged. It throws only when a null would be assigned to a primitive
     * type.
     */
    private Object defaultIfNull(Class<?> targetType, Object value) {
        if (value == null) {
            requireNonPrimitive(targetType);
        }
        return value;
    }

    private void requireNonPrimitive(Class<?> type) {
        if (type.isPrimitive()) {
            throw new IllegalArgumentException("A null value cannot be assigned to a primitive type");
        }
    }

    @SuppressWarnings("unchecked")
    private <T> Class<T> cast(Class<?> type) {
        return (Class<T>) type;
    }
}
