/*
 * A named value that subclasses turn into folder-name text through format; getFormattedValue
 * applies format to the value stored at construction.
 */
package de.lanteno.mediatool.endpoint;

public abstract class DeliveryFolderVariable<T> {

    private String name;
    private T value;

    public DeliveryFolderVariable(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public abstract String format(T value);

    public String getFormattedValue() {
        return format(value);
    }

}
