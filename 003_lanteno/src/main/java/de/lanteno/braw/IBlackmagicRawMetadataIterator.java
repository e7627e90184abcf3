package de.lanteno.braw;

import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

/**
 * Use to iterate a metadata collection
 */
@SuppressWarnings("unused")
public class IBlackmagicRawMetadataIterator extends IUnknown {

	IBlackmagicRawMetadataIterator(long handle) {
		super(handle);
	}

	/**
	 * Iterate to the next value in the collection
	 *
	 * @return the native result code
	 */
	public int next() {
		// The result code is returned unchecked. Callers decide from it whether another item is
		// current.
		return Next(handle);
	}

	private native int Next(long handle);

	/**
	 * Query the key for the current metadata property
	 *
	 * @return the key of the metadata property
	 */
	public String getKey() {
		// Pointer-sized slot for the key string. The key is converted with
		// BSTRGetCharactersAndFree, and finally releases only this slot.
		final Pointer out = STDLib.calloc(1, Library.pointerSize).asPointer(BSTR.class);
		try {
			RawException.check(GetKey(handle, out.getPeer()));
			return BSTR.BSTRGetCharactersAndFree((BSTR) out.get());
		} finally {
			STDLib.release(out);
		}
	}

	private native int GetKey(long handle, long /* LPCOLESTR* */ key);

	/**
	 * Query the current metadata Variant value
	 *
	 * @return the {@link Variant} metadata
	 */
	public Variant getValue() {
		// Pointer-sized slot that native fills with the value. Variant.fromPointer reads it before
		// finally frees the slot.
		final Pointer out = STDLib.calloc(1, Library.pointerSize);
		try {
			// the native call returns the variant type, the value is written into the buffer
			return Variant.fromPointer(out, BlackmagicRawVariantType.fromValue(GetValue(handle, out.getPeer())));
		} finally {
			STDLib.release(out);
		}
	}

	private native int GetValue(long handle, long /* PROPVARIANT* */ value);
}
