/*
 * Lets Objective-C send messages to a plain Java object. proxyFor creates a native proxy through
 * create() and stores its address as this object's peer. methodSignatureForSelector and
 * forwardInvocation match Objective-C's forwarding pair: the signature is built first, then the
 * invocation is run. Both map the selector to a public Java method by name and colon count.
 * Arguments are read from the NSInvocation according to the Java parameter types, and the result
 * is written back as an object pointer or a boolean. release frees the native proxy.
 */
package de.lanteno.apple.frameworks.util2;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import de.lanteno.apple.frameworks.foundation.NSInvocation;
import de.lanteno.apple.frameworks.foundation.NSMethodSignature;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@NativeLibrary2(name = "AppleFrameworks")
public class OCProxy extends NSObject {

	/**
	 * Only proxies built by proxyFor set this; getMethod calls target.getClass().
	 */
	private Object target;

	static {
		Library.loadLibraries(OCProxy.class);
	}

	public OCProxy(Pointer peer) {
		super(peer);
	}

	public OCProxy() {

	}

	/**
	 * The peer starts out null and is filled in by proxyFor once the native object exists.
	 */
	private OCProxy(Object target) {
		super(null);
		this.target = target;
	}

	/**
	 * The Java object must be fully set up before create(), since the native proxy forwards back
	 * into it. The caller owns the native object until release().
	 */
	public static OCProxy proxyFor(Object target) {
		OCProxy proxy = new OCProxy(target);
		long proxyPointer = proxy.create();
		Pointer peer = new Pointer(proxyPointer);
		proxy.setPointer(peer);
		return proxy;
	}

	@SuppressWarnings("unused")
	public void forwardInvocation(long nsInvocationPtr, String selector) {
		NSInvocation nsInvocation = new NSInvocation(new Pointer(nsInvocationPtr));
		Method method = getMethod(selector);
		Object[] args = getArgs(nsInvocation, method.getParameterTypes());
		// getMethods lists public methods of non-public classes too, and invoking those needs
		// access to be forced.
		method.setAccessible(true);
		try {
			Object result = method.invoke(target, args);
			if (result == null) {
				return;
			}
			if (result instanceof NSObject) {
				NSObject nsResult = (NSObject) result;
				PointerByReference pointerRef = new PointerByReference(nsResult.getPointer());
				long returnValue = Pointer.nativeValue(pointerRef.getPointer());
				nsInvocation.setReturnValue(returnValue);
			} else if (Boolean.class.equals(result.getClass())) {
				Memory memory = new Memory(Native.POINTER_SIZE);
				memory.clear();
				if (((Boolean) result).booleanValue()) {
					memory.setInt(0, 1);
				}
				long returnValue = Pointer.nativeValue(memory);
				nsInvocation.setReturnValue(returnValue);
			} else {
				throw new UnsupportedOperationException("not yet implemented " + result);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();

		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: "foo:bar:" has four arguments, so the array has two slots; indexes 2 and 3 are read
	 * with parameterTypes[0] and [1].
	 */
	public Object[] getArgs(NSInvocation nsInvocation, Class<?>[] parameterTypes) {
		NSMethodSignature nsMethodSignature = nsInvocation.methodSignature();
		long numArgs = nsMethodSignature.numberOfArguments();
		Object[] args = new Object[(int) numArgs - 2];

		// the first two arguments are self and _cmd
		for (int i = 2; i < numArgs; i++) {
			String e = nsMethodSignature.getArgumentTypeAtIndex(i);
			Object methodArgument = getMethodArgument(nsInvocation, e, i, parameterTypes[i-2]);
			args[i-2] = methodArgument;
		}
		return args;
	}

	/**
	 * PointerType arguments are read as a raw pointer into a new instance made by the no-argument
	 * constructor. Booleans are read as an int, and any nonzero value means true. Every other type
	 * throws.
	 */
	private Object getMethodArgument(NSInvocation nsInvocation, String e, int i, Class<?> type) {
		if (PointerType.class.isAssignableFrom(type)) {
			PointerByReference pointerRef = new PointerByReference();
			nsInvocation.getArgument_atIndex(pointerRef, i);
			try {
				PointerType value = (PointerType) type.newInstance();
				value.setPointer(pointerRef.getValue());
				return value;
			} catch (InstantiationException e1) {
				throw new RuntimeException(e1);
			} catch (IllegalAccessException e1) {
				throw new RuntimeException(e1);
			}
		}
		if (boolean.class.isAssignableFrom(type)) {
			IntByReference pointerRef = new IntByReference();
			nsInvocation.getArgument_atIndex(pointerRef, i);
			int result = pointerRef.getValue();
			return result != 0;
		}
		throw new IllegalArgumentException("Unsupported argument type: " + type);
	}

	@SuppressWarnings("unused")
	public long methodSignatureForSelector(String selector) {
		if (selector == null) {
			return 0;
		}
		Method method = getMethod(selector);
		if (method != null) {
			String signature = ocSignatureFor(method);
			NSMethodSignature methodSignature = NSMethodSignature.signatureWithObjCTypes(signature);
			return Pointer.nativeValue(methodSignature.getPointer());
		}
		return 0;
	}

	// maps an Objective-C selector such as "foo:bar:" to the Java method "foo_bar" with as many parameters as colons
	private Method getMethod(String selector) {
		// The colon count sets the parameter count: "foo" matches foo(), and "foo:bar:" becomes
		// "foo_bar" with two parameters. Overloads with the same name and count are chosen in the
		// order of getMethods.
		int colons = countColons(selector);
		selector = selector.replaceAll(":", "_");
		if (selector.endsWith("_")) {
			selector = selector.substring(0, selector.length() - 1);
		}
		Method[] methods = target.getClass().getMethods();
		for (Method method : methods) {
			if (method.getName().equals(selector) && method.getParameterTypes().length == colons) {
				return method;
			}
		}
		return null;
	}

	private int countColons(String selector) {
		int result = 0;
		for (int i = 0; i < selector.length(); i++) {
			if (':' == selector.charAt(i)) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Example: void setDone(boolean) gives "v@:i", that is the return type, then "@:" for self and
	 * _cmd, then one code for each parameter.
	 */
	private String ocSignatureFor(Method method) {
		StringBuilder signature = new StringBuilder();
		String returnType = stringForType(method.getReturnType());
		signature.append(returnType);
		signature.append("@:");
		Class<?>[] parameterTypes = method.getParameterTypes();
		for (Class<?> parameterType : parameterTypes) {
			String string = stringForType(parameterType);
			signature.append(string);
		}
		return signature.toString();
	}

	private String stringForType(Class<?> parameterType) {
		if (void.class.equals(parameterType)) {
			return "v";
		} else if (byte.class.equals(parameterType)) {
			return "c";
		} else if (short.class.equals(parameterType)) {
			return "s";
		} else if (int.class.equals(parameterType)) {
			return "i";
		} else if (long.class.equals(parameterType)) {
			return "q";
		} else if (float.class.equals(parameterType)) {
			return "f";
		} else if (double.class.equals(parameterType)) {
			return "d";
		} else if (boolean.class.equals(parameterType)) {
			// Booleans travel as an int, matching how arguments and return values are read and written.
			return "i";
		} else {
			// Every other type, reference types included, encodes as an object.
			return "@";
		}
	}

	private native long create();

	/**
	 * After this the peer points to freed memory.
	 */
	public void release() {
		long nativeValue = Pointer.nativeValue(getPointer());
		release(nativeValue);
	}
	private static native void release(long nativeValue);

}
