/*
 * Pairs a VariableDefinition with a JavaFX Property holding its value. The static factories build
 * that property from the definition's value class, and equality and hashing combine the
 * definition's name with the current value.
 */
package de.lanteno.mediatool.variables;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class VariableWithValue<V> {

    //--- instance attributes ----------------------------------------------------------------------------------------

    private final VariableDefinition<V> variable;

    /**
     * The value of the entry: value is dependent on the variable (may be number, string, custom type such as enum).
     */
    private final Property<V> valueProperty;

    public static <V> Property<V> createDefaultProperty(VariableDefinition<V> variable) {
        return createProperty(variable, variable.getDefaultValue());
    }

    public static <V> Property<V> createProperty(VariableDefinition<V> variable, V value) {

        final Property<V> property;

        // Only String and Integer definitions get a property. Any other value class, such as
        // Boolean or TranscodingPreset, throws IllegalArgumentException.
        final Class<V> variableClass = variable.getValueClass();
        if(variableClass == String.class) {
            // A null String is accepted and gives a property holding null.
            property = (Property<V>) new SimpleStringProperty((String) value);
        }
        else if (variableClass == Integer.class) {
            // SimpleIntegerProperty takes an int, so a null Integer throws NullPointerException on
            // unboxing; the unchecked cast treats this Property<Number> as Property<V>.
            property = (Property<V>) new SimpleIntegerProperty((Integer) value);
        }
        else {
            throw new IllegalArgumentException("Unknown value class " + variableClass);
        }
        return property;
    }

    //--- public constructors ----------------------------------------------------------------------------------------

    public VariableWithValue(VariableDefinition<V> variable, Property<V> valueProperty) {
        this.variable = variable;
        // The given property is kept as is, so callers sharing it share the value.
        this.valueProperty = valueProperty;
    }

    public VariableWithValue(VariableDefinition<V> variable) {
        this.variable = variable;
        // Throws IllegalArgumentException for definitions whose value class has no property
        // branch.
        this.valueProperty = createDefaultProperty(variable);
    }

    //--- getter and setter for instance attributes ------------------------------------------------------------------

    public VariableDefinition<V> getVariable() {
        return variable;
    }

    public Property<V> getValueProperty() {
        return valueProperty;
    }

    public void setValue(V value) {
        // Writes through the shared property, so anything bound to it or listening on it sees the
        // change.
        valueProperty.setValue(value);
    }

    //--- overridden Object methods ----------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof VariableWithValue)) {
            return false;
        }
        final VariableWithValue<?> variableWithValue = (VariableWithValue<?>) o;
        // allow skipping getter:
        //noinspection SimplifiableIfStatement
        if(!variable.equals(variableWithValue.variable)) {
            return false;
        }
        // Definitions compare by name; values compare with equals called on this side's value,
        // which must not be null.
        return valueProperty.getValue().equals(variableWithValue.valueProperty.getValue());
    }

    @Override
    public int hashCode() {
        int result = variable.hashCode();
        final V value = valueProperty.getValue();
        // Depends on the current value, so changing the value while this object sits in a
        // hash-based collection leaves it under the old hash.
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "VariableWithValue{" +
                "valueProperty=" + valueProperty +
                ", variableValue=" + variable +
                '}';
    }
}
