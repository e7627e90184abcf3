/*
 * Sends Objective-C messages through JNA and picks the call by the requested result type. A
 * Structure result type goes through objc_msgSend_stret with a freshly created instance, and
 * read() then copies the native memory into its Java fields. Any other type goes through
 * objc_msgSend, looked up by name, with the receiver and selector placed before the arguments.
 */
package de.lanteno.apple.frameworks.foundation;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;

public class ObjcMessenger {

	public static <ScanType> ScanType msgSend(
			  final Class<ScanType> aScanTypeClass,
			  final Object aReceiver,
			  final Foundation.Selector aSelector,
			  final Object...           aArgs)
	{
		// Struct result types need a public no-argument constructor, and instantiation failures
		// are rethrown unchecked. Only this branch requires the receiver to be a Pointer or
		// PointerType.
		if (Structure.class.isAssignableFrom(aScanTypeClass)) {
			final ScanType result;
			try {
				result = aScanTypeClass.newInstance();
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			final Pointer outAddr = toPointer(aReceiver);
			Foundation.INSTANCE.objc_msgSend_stret((Structure) result, outAddr, aSelector, aArgs);
			((Structure) result).read();
			return result;

		} else {
			// The receiver and selector take slots 0 and 1, so two extra arguments make an array
			// of four. A null varargs array counts as empty.
			final int theNumberOfArgs = 2 + ((aArgs == null) ? 0 : aArgs.length);
			final Object[] argArray = new Object[theNumberOfArgs];
			argArray[0] = aReceiver;
			argArray[1] = aSelector;

			if (aArgs != null && aArgs.length > 0) {
				System.arraycopy(aArgs, 0, argArray, 2, aArgs.length);
			}

			// The library and the function are looked up again on every call in this branch.
			final NativeLibrary nativeLibrary = NativeLibrary.getInstance("Foundation");
			final Function function = nativeLibrary.getFunction("objc_msgSend");

			return (ScanType) function.invoke(aScanTypeClass, argArray);
		}
	}

	private static  Pointer toPointer(final Object aReceiver) {
		final Pointer outAddr;
		if (aReceiver instanceof PointerType) {
			outAddr = ((PointerType) aReceiver).getPointer();
		} else if (aReceiver instanceof Pointer) {
			outAddr = (Pointer) aReceiver;
		} else {
			throw new IllegalArgumentException("reciever is not a pointer");
		}
		return outAddr;
	}

}
