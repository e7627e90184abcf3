package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;

/**
 * Descriptor for metadata fields.
 */
public class FieldSpec
{
	/** field name */
	private final String name;

	/** type of field */
	private final FieldType type;

	/** optional label */
	private final String label;

	/** field is user-defined */
	private final boolean userDefined;

	/**
	 * Create a field spec.
	 *
	 * @param name the field name
	 */
	private FieldSpec( final String name, final FieldType type, final String label, boolean userDefined )
	{
		super();
		// Name and type are required; a null for either throws NullPointerException here.
		Preconditions.checkNotNull( name );
		Preconditions.checkNotNull( type );
		// A user-defined field must carry a label, while built-in fields may leave it null.
		Preconditions.checkArgument( !userDefined || label != null, "null label for user-defined field" );
		this.name = name;
		this.type = type;
		this.label = label;
		this.userDefined = userDefined;
	}

	/**
	 * Creates a built-in field with no label, so the label check above always passes.
	 */
	public static FieldSpec of( final String name, final FieldType type )
	{
		return new FieldSpec( name, type, null, false );
	}

	/**
	 * Get the field name.
	 *
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Get the type of the field.
	 *
	 * @return the type
	 */
	public FieldType getType()
	{
		return type;
	}

	/**
	 * Get the label assigned to the field, optional.
	 *
	 * @return the label
	 */
	public String getLabel()
	{
		return label;
	}

	public boolean isUserDefined()
	{
		return userDefined;
	}


	@Override
	public String toString()
	{
		// Prints as name and type, e.g. "title (STRING)"; the label and the user-defined flag are
		// left out.
		final StringBuilder sb = new StringBuilder( name );
		sb.append( " (" ).append( type );
		sb.append( ')' );
		return sb.toString();
	}
}
