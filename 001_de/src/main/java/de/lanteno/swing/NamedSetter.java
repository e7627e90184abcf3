package de.lanteno.swing;

/**
 * A strategy for applying some {@link Object} to a component.
 * 
 */
public abstract class NamedSetter<X>
{

	/**
	 * The name is fixed at construction and visible only within this package.
	 */
	final String name;

	public NamedSetter(String name_)
	{
		this.name = name_;
	}

	/**
	 * Applies the given {@link Object} to the specified targetComponent.
	 * 
	 * @param targetComponent
	 *            target component to which the given <tt>property</tt> should be applied
	 * @param property
	 *            the object that holds our value
	 */
	public abstract void applyValue(X targetComponent, Object property);
}
