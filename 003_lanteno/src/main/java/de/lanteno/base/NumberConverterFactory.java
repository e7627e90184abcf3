/*
 * Produces functions, one per requested Number subclass, that turn strings into numbers. The
 * parsing itself is delegated to NumberParser.
 */
package de.lanteno.base;

import java.util.function.Function;

final class NumberConverterFactory implements FunctionFactory<String,Number> {

    @Override
    public <T extends Number> Function<String, T> createFunction(Class<T> targetType) {
        return new NumberConverter<>(targetType);
    }

    private static final class NumberConverter<T extends Number> implements Function {
        private final Class<T> type;

        public NumberConverter(Class<T> type) {
            this.type = type;
        }

        public T convert(String source) {
            // Only the exactly empty string yields null. Whitespace-only text goes on to
            // NumberParser, as does every other input.
            if (source.isEmpty()) {
                return null;
            } else {
                return NumberParser.parseNumber(source, type);
            }
        }

        @Override
        public Object apply(Object o) {
            return convert((String)o);
        }
    }
}
