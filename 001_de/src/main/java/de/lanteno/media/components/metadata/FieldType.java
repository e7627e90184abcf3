package de.lanteno.media.components.metadata;

/**
 * The type of a metadata field.
 */
public enum FieldType
{
	/** regular string property */
	STRING( String.class ),

	/** large-text property */
	TEXT( String.class ),

	/** rating property */
	RATING( Rating.class );

	/** the type class */
	private final Class type;

	<T> FieldType( final Class<T> type )
	{
		// STRING and TEXT both hold String.class, so the value class alone does not tell them
		// apart.
		this.type = type;
	}

	/**
	 * Get the value type of the field.
	 *
	 * @return the type
	 */
	public Class getType()
	{
		return type;
	}
}
