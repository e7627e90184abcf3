/*
 * A labelled value fixed at construction. evaluate renders that value through the subclass's
 * format method.
 */
package de.lanteno.mediatool.delivery;

public abstract class Variable<T> {

    private T value;
    private String label;

    public Variable(String label, T value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public abstract String format(T value);

    public String evaluate() {
        return format(value);
    }
}
