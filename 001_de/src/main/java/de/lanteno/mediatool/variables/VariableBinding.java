/*
 * Pairs a VariableDefinition with a JavaFX Property holding its current value, so UI controls can
 * bind to the property while the definition supplies the type and the default. createProperty
 * builds that property from the definition's value class. Equality and hashing use the definition
 * together with the property's current value, so a binding's hash changes whenever its value is
 * set.
 */
package de.lanteno.mediatool.variables;

import java.util.Objects;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class VariableBinding<V> {
  private final VariableDefinition<V> definition;
  private final Property<V> property;

  public static <V> Property<V> createProperty(VariableDefinition<V> definition) {
    return createProperty(definition, definition.getDefaultValue());
  }

  /**
   * Only String and Integer value classes are handled; any other class, such as Boolean or Preset,
   * throws IllegalArgumentException.
   */
  public static <V> Property<V> createProperty(VariableDefinition<V> definition, V value) {
    Class<V> valueClass = definition.getValueClass();
    Property result;
    if (valueClass == String.class) {
      result = new SimpleStringProperty((String) value);
    } else if (valueClass == Integer.class) {
      // SimpleIntegerProperty takes an int, so a null Integer value throws NullPointerException on
      // unboxing.
      result = new SimpleIntegerProperty((Integer) value);
    } else {
      throw new IllegalArgumentException("Unknown value class " + valueClass);
    }

    return result;
  }

  public VariableBinding(VariableDefinition<V> definition, Property<V> valueProperty) {
    this.definition = definition;
    this.property = valueProperty;
  }

  public VariableBinding(VariableDefinition<V> definition) {
    this.definition = definition;
    this.property = createProperty(definition);
  }

  public VariableDefinition<V> getDefinition() {
    return definition;
  }

  public Property<V> getProperty() {
    return property;
  }

  public void setValue(V value) {
    property.setValue(value);
  }

  /**
   * Compares by equals, so a value set back to one equal to the default counts as default again; a
   * null default matches only a null value.
   */
  public boolean isDefault() {
    Object defaultValue = definition.getDefaultValue();
    return Objects.equals(property.getValue(), defaultValue);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof VariableBinding)) return false;

    VariableBinding other = (VariableBinding) obj;
    if (!definition.equals(other.definition)) return false;

    return Objects.equals(property.getValue(), other.property.getValue());
  }

  @Override
  public int hashCode() {
    int result = definition.hashCode();
    result = 31 * result + Objects.hashCode(property.getValue());
    return result;
  }

  @Override
  public String toString() {
    return "VariableWithValue{" + "valueProperty=" + property + ", variableValue=" + definition + '}';
  }
}
