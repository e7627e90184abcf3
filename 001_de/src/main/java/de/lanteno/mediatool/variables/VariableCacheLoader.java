/*
 * Loads the value for a placeholder key into a Guava cache. It fetches an EvaluationContext from
 * the supplier, looks the key up in the key-to-variable map and evaluates that variable. An
 * unknown key is logged as a warning and, like a null result, yields an empty string, since Guava
 * loaders must not return null. Any exception during evaluation is rethrown wrapped with the key,
 * source and index.
 */
package de.lanteno.mediatool.variables;

import com.google.common.cache.CacheLoader;

import java.util.Map;

import javax.annotation.Nonnull;

class VariableCacheLoader extends CacheLoader<String, Object> {

  final ContextSupplier supplier;
  final Map<String, Variable> variablesByKey;
  final VariableRegistry registry;

  VariableCacheLoader(final VariableRegistry registry,final ContextSupplier supplier, final Map<String,
      Variable> variablesByKey) {
    this.registry = registry;
    this.supplier = supplier;
    this.variablesByKey = variablesByKey;
  }

  public Object resolve(@Nonnull String key) {
    Object result;
    Object value = null;
    // Fetched before the try so the error message can use it; a failure in the supplier itself
    // propagates unwrapped.
    final EvaluationContext context = supplier.get();
    try {
      Variable variable = variablesByKey.get(key);
      if (variable == null) {
        VariableRegistry.LOG.warn("no variable registered for key " + key + ", keys = " + variablesByKey.keySet());
      } else {
        value = variable.evaluate(context);
      }
      result = value != null ? value : "";
      VariableRegistry.LOG.debug("returning " + key + "->" + result);
      return result;
    } catch (Exception ex) {
      throw new RuntimeException(
          "error extracting variable value for key " + key
              + ", source " + context.getSource()
              + ", index " + context.getIndex(), ex);
    }
  }

  @Override
  public Object load(@Nonnull String key) {
    return this.resolve(key);
  }
}
