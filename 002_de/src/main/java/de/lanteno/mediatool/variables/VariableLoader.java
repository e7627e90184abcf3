/*
 * Guava CacheLoader behind VariableRegistry.createResolver: for a key it takes a fresh context
 * from the supplier, evaluates the registered variable and returns its value. A missing variable
 * or a null result becomes an empty string.
 */
package de.lanteno.mediatool.variables;

import com.google.common.cache.CacheLoader;

import java.util.Map;

class VariableLoader extends CacheLoader<String, Object> {

    final EvaluationSupplier contextSupplier;

    final Map<String, Variable> variablesByKey;

    final VariableRegistry registry;

    VariableLoader(VariableRegistry registry, EvaluationSupplier contextSupplier, Map<String, Variable> variablesByKey) {
        super();
        this.registry = registry;
        this.contextSupplier = contextSupplier;
        this.variablesByKey = variablesByKey;
    }

    public Object loadValue(String key) {

        // not null: cache does not store null values
        Object value = null;
        final EvaluationContext context = contextSupplier.get();
        try {
            final Variable variable = variablesByKey.get(key);
            if(variable == null) {
                registry.log.warn("no variable registered for key " + key + ", keys = " + variablesByKey.keySet());
            }
            else {
                value = variable.evaluate(context);
            }
            if(value == null) {
                // Guava's LoadingCache rejects null from a loader, so an empty string stands for
                // no value.
                value = "";
            }
            registry.log.debug("returning " + key + "->" + value);
        }
        catch(Exception e) {
            // Wraps any failure with the key, source and index; the cache wraps it once more when
            // it hands it back from get.
            throw new RuntimeException("error extracting variable value for key " + key + ", source " + context.getSource() + ", index " + context.getIndex(), e);
        }
        return value;
    }


    @Override
    public Object load(String key) {
        return loadValue(key);
    }


}
