/*
 * Typed parameter of a job label, holding a value of type T with its default, range bounds, step,
 * option list and the TypeCode that names the type. Only value and options can change after
 * construction; the other fields are final, and ID and name pass through the write-once setters.
 */
package de.lanteno.media.components.telestream;

import de.lanteno.media.components.http.RestResource;

import java.util.List;

@RestResource
public class VantageJobInputsParam<T> extends VantageEntity {

  private final String description;
  private T value;
  private final T defaultValue;
  private final T minimum;
  private final T maximum;
  private final T increment;
  private List<T> options;
  private final TypeCode typeCode;

  VantageJobInputsParam(String id,
                        String name,
                        String description,
                        T value,
                        T defaultValue,
                        T minimum,
                        T maximum,
                        T increment,
                        TypeCode typeCode) {
    setId(id);
    setName(name);
    this.description = description;
    this.value = value;
    this.defaultValue = defaultValue;
    this.minimum = minimum;
    this.maximum = maximum;
    this.increment = increment;
    this.typeCode = typeCode;
  }

  /**
   * Field-by-field copy; the values and the options list are shared with the source rather than
   * copied, so changing an element of options affects both.
   */
  VantageJobInputsParam(VantageJobInputsParam<T> src) {
    setId(src.getId());
    setName(src.getName());
    description = src.description;
    value = src.value;
    defaultValue = src.defaultValue;
    minimum = src.minimum;
    maximum = src.maximum;
    increment = src.increment;
    typeCode = src.typeCode;
    options = src.options;
  }

  public String getDescription() {
    return description;
  }

  public T getIncrement() {
    return increment;
  }

  public T getMaximum() {
    return maximum;
  }

  public T getMinimum() {
    return minimum;
  }

  public T getValue() {
    return value;
  }

  public void setValue(T value) {
    this.value = value;
  }

  public T getDefaultValue() {
    return defaultValue;
  }

  public List<T> getOptions() {
    return options;
  }

  /**
   * Stores the given list itself, so later changes the caller makes to it show up here.
   */
  public void setOptions(List<T> options) {
    this.options = options;
  }

  public TypeCode getTypeCode() {
    return typeCode;
  }
}
