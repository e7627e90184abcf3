/*
 * Star ratings from -1 (rejected) through 0 (unrated) to 5, each with a display symbol built once
 * in the constructor; fromValue maps an int back to its constant.
 */
package de.lanteno.media.components.metadata;

import javax.annotation.Nonnull;

/**
 * Rating metadata.
 */
public enum Rating
{
	REJECTED( -1 ),
	UNRATED( 0 ),
	ONE_STAR( 1 ),
	TWO_STARS( 2 ),
	THREE_STARS( 3 ),
	FOUR_STARS( 4 ),
	FIVE_STARS( 5 );

	private final int stars;
	private final String symbol;
	Rating( final int stars )
	{
		this.stars = stars;
		// -1 gets a cross mark, 0 an empty symbol, and 1 to 5 that many star characters, so
		// THREE_STARS gets three stars in a row.
		if ( stars == -1 )
		{
			symbol = "\u2717";
		}
		else if ( stars == 0 )
		{
			symbol = "";
		}
		else
		{
			final StringBuilder sb = new StringBuilder();
			final String STAR = "\u2605";
			for ( int x = 0; x < stars; x++ )
			{
				sb.append( STAR );
			}
			symbol = sb.toString();
		}
	}

	/**
	 * Get the integer rating value (may be -1).
	 *
	 * @return the star value
	 */
	public int getStars()
	{
		return stars;
	}

	/**
	 * Get a symbol representing the rating.
	 *
	 * @return the symbol
	 */
	public String getSymbol()
	{
		return symbol;
	}

	@Nonnull
	public static Rating fromValue( final int value )
	{
		switch ( value )
		{
			case -1: return REJECTED;
			case 0: return UNRATED;
			case 1: return ONE_STAR;
			case 2: return TWO_STARS;
			case 3: return THREE_STARS;
			case 4: return FOUR_STARS;
			case 5: return FIVE_STARS;
			// Any value outside -1 to 5, such as 6 or -2, is rejected rather than clamped to the
			// nearest rating.
			default: throw new IllegalArgumentException( "Illegal rating value: " + value );
		}
	}
}
