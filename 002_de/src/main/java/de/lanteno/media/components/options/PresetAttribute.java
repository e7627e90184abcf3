/*
 * Wraps one preset value together with an editable flag, which starts as true. The value may be
 * null, and equality and hashing take both the value and the flag into account.
 */
package de.lanteno.media.components.options;

public class PresetAttribute<T> implements Cloneable {

    private T value;
    private boolean editable = true;

    public PresetAttribute(T value) {
        this.value = value;
    }

    public PresetAttribute() {
        this(null);
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public PresetAttribute<T> copy() {
        try {
            // Object.clone makes a shallow copy. The copy gets its own editable flag but shares
            // the same value object, so a change to a mutable value through one is seen through
            // the other.
            return (PresetAttribute<T>) clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable; wrapping it in an Error spares
            // callers a checked exception.
            throw new Error(e);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (editable ? 1231 : 1237);
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        @SuppressWarnings("unchecked")
        PresetAttribute<T> other = (PresetAttribute<T>) obj;
        if (editable != other.editable)
            return false;
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("PresetAttribute [value=");
        sb.append(value);
        sb.append(", editable=");
        sb.append(editable);
        sb.append("]");
        return sb.toString();
    }
}
