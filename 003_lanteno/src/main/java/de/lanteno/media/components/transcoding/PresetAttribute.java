/*
 * Wraps one value of any type together with an editable flag that starts true, and offers a
 * shallow copy plus equals and hashCode over both the value and the flag.
 */
package de.lanteno.media.components.transcoding;

public class PresetAttribute<T> implements Cloneable {

	private T value;
	private boolean editable = true;

	public PresetAttribute(T value) {
		super();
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

	public void setEditable(boolean isEditable) {
		this.editable = isEditable;
	}

	/**
	 * Object.clone copies the fields only, so the copy shares the same value object: changes made
	 * inside that object show through both attributes, while setValue on the copy leaves the
	 * original alone.
	 */
	public PresetAttribute<T> copy() {
		try {
			return (PresetAttribute<T>) clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so clone does not throw here; the catch only
			// satisfies the checked exception.
			throw new Error(e);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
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
		@SuppressWarnings("rawtypes")
		PresetAttribute other = (PresetAttribute) obj;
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
