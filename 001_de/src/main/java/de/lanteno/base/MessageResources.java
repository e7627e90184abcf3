package de.lanteno.base;

import java.util.Map;
import java.util.MissingResourceException;

/**
 * Configuration values by id (flags, numbers, texts) as {@link MessageLoader} read them.
 */
public class MessageResources {

  private final Map<String, String> values;

  MessageResources(Map<String, String> values) {
    this.values = values;
  }

  /** @return the value, null if there is none */
  public String findString(String id) {
    return values.get(id);
  }

  /** @throws MissingResourceException if there is no value */
  public String getString(String id) {
    String value = values.get(id);
    if (value == null) {
      throw new MissingResourceException("No value for " + id, MessageResources.class.getName(), id);
    }
    return value;
  }

  /** @return the value converted to the type, the default if there is none */
  public <T> T getValue(String id, Class<T> type, T defaultValue) {
    String value = values.get(id);
    return value == null ? defaultValue : convert(value.trim(), type);
  }

  /** @throws MissingResourceException if there is no value */
  public <T> T getRequiredValue(String id, Class<T> type) {
    return convert(getString(id).trim(), type);
  }

  @SuppressWarnings("unchecked")
  private static <T> T convert(String value, Class<T> type) {
    Object result;
    if (type == Boolean.class || type == Boolean.TYPE) {
      result = Boolean.valueOf(value);
    } else if (type == Integer.class || type == Integer.TYPE) {
      result = Integer.valueOf(value);
    } else if (type == Long.class || type == Long.TYPE) {
      result = Long.valueOf(value);
    } else if (type == Double.class || type == Double.TYPE) {
      result = Double.valueOf(value);
    } else if (type == String.class) {
      result = value;
    } else {
      throw new IllegalArgumentException("Unsupported value type " + type);
    }
    return (T) result;
  }
}
