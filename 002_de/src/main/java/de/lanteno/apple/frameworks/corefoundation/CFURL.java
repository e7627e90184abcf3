/*
 * Wraps a native CoreFoundation URL. It exposes the URL's string, path and file-system forms
 * through CoreFoundation calls and converts to java.net.URL. The factories build a URL from a
 * string or from path bytes, and Ref is a pointer out-parameter holder.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.net.MalformedURLException;
import java.net.URL;

public class CFURL extends CFType {

	public CFURL() {
	}

	public CFURL(final Pointer peer) {
		super(peer);
	}

	public static long getCFURLTypeID() {
		return CoreFoundation.INSTANCE.CFURLGetTypeID().longValue();
	}

	public CFString getURLString() {
		return CoreFoundation.INSTANCE.CFURLGetString( this );
	}

	public CFString getURLPath() {
		return CoreFoundation.INSTANCE.CFURLCopyPath( this );
	}

	public CFString getFileSystemPath() {
		return CoreFoundation.INSTANCE.CFURLCopyFileSystemPath( this, 0 );
	}

	public String getFileSystemRepresentation() {
		// Uses a fixed 2024-byte buffer and reads a NUL-terminated string from offset 0.
		final Memory mem = new Memory( 2024 );
		CoreFoundation.INSTANCE.CFURLGetFileSystemRepresentation( this, (byte) 1, mem, new NativeLong( 2024 ) );
		return mem.getString( 0 );
	}

	@Override
	public URL get() {
		// Converts the CFString form into java.net.URL. A MalformedURLException is rethrown
		// unchecked, so callers see a RuntimeException.
		try {
			return new URL( this.getURLString().get() );
		}
		catch( MalformedURLException e ) {
			throw new RuntimeException( e );
		}
	}

	public static CFURL create( final String urlString ) {
		// The temporary CFString is released in finally after CFURLCreateWithString, even if that
		// call throws. The returned URL is not released here.
		final CFString str = CFString.create(urlString);
		try {
			return CoreFoundation.INSTANCE.CFURLCreateWithString( CFAllocator.DEFAULT, str, null );
		}
		finally {
			if (str != null) {
				str.release();
			}
		}
	}

	public static CFURL createFromFileSystemRepresentation( final String pathString ) {
		final CFString str = CFString.create(pathString);
		try {
			final byte[] bytes = pathString.getBytes();
			// One byte beyond the string's bytes leaves room for the terminating NUL that
			// setString writes, while the length passed to CoreFoundation excludes it.
			final Memory mem = new Memory( bytes.length + 1 );
			mem.setString( 0, pathString );
			return CoreFoundation.INSTANCE.CFURLCreateFromFileSystemRepresentation( CFAllocator.DEFAULT, mem, new CFIndex( bytes.length ), false );
		}
		finally {
			if (str != null) {
				str.release();
			}
		}
	}

	public static Ref byReference() {
		return new Ref();
	}

	public static class Ref extends PointerByReference {

		public CFURL cfURL() {
			// A null out-value gives null.
			return (this.getValue() != null) ? new CFURL( this.getValue() ) : null;
		}

	}

}
