package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.NSString;

public class CFString extends CFPropertyList {
	
	public CFString() {
	}

	public CFString(final Pointer peer) {
		super(peer);
	}

	/**
	 * Wraps the same pointer; nothing is copied or retained.
	 */
	public static CFString create( final NSString string ) {
		return new CFString( string.getPointer() );
	}

	/**
	 * The length counts UTF-16 units, so a character outside the basic plane counts as two,
	 * matching the char array.
	 */
	public static CFString create( final String val ) {
		final char[] chars = val.toCharArray();
		return CoreFoundation.INSTANCE.CFStringCreateWithCharacters( CFAllocator.DEFAULT, chars, new NativeLong( val.length() ) );
	}

	/**
	 * pos and len are in UTF-16 units and must lie within the string; the caller owns the new
	 * string.
	 */
	public CFString subString( int pos, int len ) {
		CFRange range = new CFRange( pos, len );
		return CoreFoundation.INSTANCE.CFStringCreateWithSubstring( CFAllocator.DEFAULT, this, range );
	}

	/**
	 * The buffer is sized for the worst case in the target encoding plus the terminating NUL. The
	 * text ends at the first zero byte and is then decoded with the default Java charset.
	 */
	public String getCString( int encoding ) {
		final int len = CoreFoundation.INSTANCE.CFStringGetMaximumSizeForEncoding( CFIndex.valueOf( length() ), encoding ).intValue() + 1;
		final Memory ptr = new Memory( len );
		// Zeroed first, so a failed conversion reads back as an empty string.
		ptr.clear();
		CoreFoundation.INSTANCE.CFStringGetCString( this, ptr, CFIndex.valueOf( len ), encoding );
		final byte[] bytes = ptr.getByteArray( 0, (int) ptr.indexOf( 0, (byte) 0 ) );
		return new String( bytes );
	}

	@Override
	public String get() {
		// Fast path: the native string may expose its UTF-16 buffer directly. When it returns
		// null, the characters are copied out instead.
		final Pointer chars = CoreFoundation.INSTANCE.CFStringGetCharactersPtr( this );
		final long len = this.length();
		if( chars != null ) {
			// the buffer holds UTF-16 code units
			return new String( chars.getCharArray( 0, (int) len ) );
		}
		final char[] ary = new char[(int) len];
		logger.debug( "Reading {} chars from {}", len, this.getPointer() );
		CoreFoundation.INSTANCE.CFStringGetCharacters(this, new CFRange( 0, len ), ary );
		return new String( ary );
	}

	public long length() {
		return CoreFoundation.INSTANCE.CFStringGetLength( this ).longValue();
	}

	public static long getCFStringTypeID() {
		return CoreFoundation.INSTANCE.CFStringGetTypeID().longValue();
	}

}
