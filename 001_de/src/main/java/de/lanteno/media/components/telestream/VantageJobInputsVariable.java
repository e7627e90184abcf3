/*
 * Typed job variable holding a value of type T, its default and the TypeCode naming the type; only
 * the value can change after construction.
 */
package de.lanteno.media.components.telestream;

import de.lanteno.media.components.http.RestResource;

@RestResource
public class VantageJobInputsVariable<T> extends VantageEntity {

  private final String description;
  private T value;
  private final T defaultValue;
  private final TypeCode typeCode;

  /**
   * ID and name go through the write-once setters.
   */
  VantageJobInputsVariable(String id,
                           String name,
                           String description,
                           T value,
                           T defaultValue,
                           TypeCode typeCode) {
    setId(id);
    setName(name);
    this.description = description;
    this.value = value;
    this.defaultValue = defaultValue;
    this.typeCode = typeCode;
  }

  /**
   * Shallow copy: value and defaultValue are shared with the source, so mutable values are not
   * duplicated.
   */
  VantageJobInputsVariable(VantageJobInputsVariable<T> src) {
    setId(src.getId());
    setName(src.getName());
    description = src.description;
    value = src.value;
    defaultValue = src.defaultValue;
    typeCode = src.typeCode;
  }

  public String getDescription() {
    return description;
  }

  public T getValue() {
    return value;
  }

  public T getDefaultValue() {
    return defaultValue;
  }

  public TypeCode getTypeCode() {
    return typeCode;
  }

  public void setValue(T value) {
    this.value = value;
  }
}
