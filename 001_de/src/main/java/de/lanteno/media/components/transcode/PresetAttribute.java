package de.lanteno.media.components.transcode;

/**
 * Attribute of a transcode preset. New attributes are editable.
 */
public class PresetAttribute<T> implements Cloneable {

	private T value;
	private boolean editable;
	
	public PresetAttribute(T value) {
		editable = true;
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
	/**
	 * Same as getValue; callers use both names.
	 */
	public T get() {
		return getValue();
	}
	/**
	 * Same as setValue, so a subclass's setValue rule applies to both.
	 */
	public void set(T value) {
		setValue(value);
	}
	public boolean isEditable() {
		return editable;
	}
	/**
	 * Same as isEditable: a control for the attribute is enabled while it may be edited.
	 */
	public boolean isEnabled() {
		return isEditable();
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	
	/**
	 * This is a shallow copy, so the value object is shared. The class is Cloneable, so the catch
	 * cannot be reached.
	 */
	public PresetAttribute<T> copy() {
		try {
			return (PresetAttribute<T>) clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}

	/**
	 * A shallow clone, like copy, but never dispatched to a subclass's copy.
	 */
	public PresetAttribute<T> duplicate() {
		try {
			return (PresetAttribute<T>) clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 match Boolean.hashCode, keeping hashCode consistent with equals.
		result = prime * result + (editable ? 1231 : 1237);
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	/**
	 * Two attributes are equal only if both editable and value match.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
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
		StringBuilder builder = new StringBuilder();
		builder.append("PresetAttribute [value=");
		builder.append(value);
		builder.append(", editable=");
		builder.append(editable);
		builder.append("]");
		return builder.toString();
	}
	
	

}
