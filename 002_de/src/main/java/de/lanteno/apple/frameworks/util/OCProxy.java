/*
 * Lets Objective-C messages reach a plain Java object. proxyFor stores the target and takes the
 * proxy's native object from create(). methodSignatureForSelector maps a selector to a public Java
 * method by name and argument count and builds its Objective-C type encoding. forwardInvocation
 * resolves the same method, reads each argument out of the NSInvocation, calls the method
 * reflectively and writes NSObject or Boolean results back. The target is the only shared state,
 * and every lookup reads its class.
 */
package de.lanteno.apple.frameworks.util;

import com.sun.jna.DefaultTypeMapper;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.PointerByReference;

import de.lanteno.apple.frameworks.foundation.NSInvocation;
import de.lanteno.apple.frameworks.foundation.NSMethodSignature;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.util.ClassLookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OCProxy extends NSObject {
    /**
     * Receiver of forwarded calls. Only the private constructor sets it, so only proxies made
     * through proxyFor have one.
     */
    private Object target;

    public OCProxy(Pointer p) {
        super(p);
    }

    public OCProxy() {
    }

    private OCProxy(final Object target) {
        super(null);
        this.target = target;
    }

    public static OCProxy proxyFor(Object instance) {
        final OCProxy proxy = new OCProxy(instance);
        // create() runs after target is stored, and the address it returns becomes this proxy's
        // NSObject pointer.
        proxy.setPointer(new Pointer(proxy.create()));
        return proxy;
    }

    /**
     * A null result leaves the return value unset. An NSObject result is returned as its address
     * and a Boolean as 1 or 0, each in pointer-sized memory (cleared for the Boolean). Any other result type throws,
     * while reflection failures are only printed.
     */
    public void forwardInvocation(long invocation, String signature) {
        final NSInvocation inv = new NSInvocation(new Pointer(invocation));
        // The incoming string goes through getMethod as a selector, so it follows the same name
        // and colon-count matching as methodSignatureForSelector.
        Method method = getMethod(signature);
        Object[] args = getArgs(inv, method.getParameterTypes());

        // getMethods can return public methods declared in non-public classes, and invoke would
        // refuse those without this call.
        method.setAccessible(true);
        try {
            Object result = method.invoke(target, args);

            if (result == null) return;
            if (result instanceof NSObject) {
                // The value is written into a pointer-sized buffer, and the buffer's address is
                // what setReturnValue gets, so it receives a pointer to the result rather than the
                // result itself.
                Memory m = new Memory(Native.POINTER_SIZE);
                m.setPointer(0, ((NSObject) result).getPointer());
                inv.setReturnValue(Pointer.nativeValue(m));
            } else if (Boolean.class.equals(result.getClass())) {
                Memory m = new Memory(Native.POINTER_SIZE);
                // Zeroing every byte first means false leaves all bytes 0, and true sets only the
                // first int to 1 while the remaining bytes stay 0.
                m.clear();
                if ((Boolean) result) {
                    m.setInt(0, 1);
                }
                inv.setReturnValue(Pointer.nativeValue(m));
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
     * Objective-C passes self and _cmd as arguments 0 and 1, so copying starts at index 2. For
     * example, n = 4 gives a two-element array filled from indices 2 and 3. paramTypes must hold
     * at least n - 2 entries.
     */
    public Object[] getArgs(NSInvocation inv, Class<?>[] paramTypes) {
        NSMethodSignature sig = inv.methodSignature();
        int n = sig.numberOfArguments();

        Object[] args = new Object[n - 2];
        for (int i = 2; i < n; i++) {
            args[i - 2] = getMethodArgument(inv, sig.getArgumentTypeAtIndex(i), i, paramTypes[i - 2]);
        }
        return args;
    }

    private Object getMethodArgument(NSInvocation inv, String type, int i, Class<?> paramType) {
        // The argument is copied into the pointer-sized buffer owned by r. The PointerType and
        // type-mapper branches treat the buffer's content as an address, while readPrimitive reads
        // the buffer itself.
        PointerByReference r = new PointerByReference();
        inv.getArgument_atIndex(r, i);

        // A PointerType parameter is built with its no-argument constructor and then given the raw
        // pointer. Primitive numeric types are read from the argument buffer. Any other type is
        // converted from the pointer's address by JNA's default type mapper.
        if (PointerType.class.isAssignableFrom(paramType)) {
            try {
                PointerType p = (PointerType) paramType.newInstance();
                p.setPointer(r.getValue());
                return p;
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        } else {
            Object value = readPrimitive(r.getPointer(), paramType);
            if (value != null) return value;
            return new DefaultTypeMapper().getFromNativeConverter(paramType).fromNative(Pointer.nativeValue(r.getValue()), null);
        }
    }

    /**
     * Reads from the start of the buffer with the width of the Java type, such as 4 bytes for int
     * or 8 for double. boolean, char and every other type give null, which sends the caller to the
     * type mapper.
     */
    private static Object readPrimitive(Pointer buf, Class<?> type) {
        if (byte.class.equals(type)) return buf.getByte(0);
        if (short.class.equals(type)) return buf.getShort(0);
        if (int.class.equals(type)) return buf.getInt(0);
        if (long.class.equals(type)) return buf.getLong(0);
        if (float.class.equals(type)) return buf.getFloat(0);
        if (double.class.equals(type)) return buf.getDouble(0);
        return null;
    }

    /**
     * Returns the native address of an NSMethodSignature for the matched method, or 0 when the
     * selector is null or no public method matches.
     */
    public long methodSignatureForSelector(String selector) {
        if (selector == null) return 0;

        Method method = getMethod(selector);
        if (method != null) {
            return Pointer.nativeValue(NSMethodSignature.signatureWithObjCTypes(ocSignatureFor(method)).getPointer());
        }
        return 0;
    }

    /**
     * Example: "setValue:forKey:" has 2 colons and becomes "setValue_forKey_", and dropping one
     * trailing underscore leaves "setValue_forKey". That name is matched against public methods
     * with exactly 2 parameters, and the first hit in getMethods order wins. A selector without
     * colons, such as "count", matches a no-argument method.
     */
    private Method getMethod(String selector) {
        int methodArgs = countColons(selector);
        selector = selector.replaceAll(":", "_");
        if (selector.endsWith("_")) {
            selector = selector.substring(0, selector.length() - 1);
        }

        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(selector) && m.getParameterTypes().length == methodArgs) {
                return m;
            }
        }
        return null;
    }

    private int countColons(String s) {
        int colons = 0;
        for (int i = 0; i < s.length(); i++) {
            if (':' == s.charAt(i)) {
                colons++;
            }
        }
        return colons;
    }

    // Objective-C type encoding: return type, then self and _cmd, then the parameters
    private String ocSignatureFor(Method method) {
        StringBuilder result = new StringBuilder();

        result.append(stringForType(method.getReturnType()));
        // Type codes for self (an object) and _cmd (a selector). Example: int add(int, double)
        // encodes as "i@:id".
        result.append("@:");

        final Class<?>[] parameterTypes = method.getParameterTypes();
        for (final Class paramType : parameterTypes) {
            result.append(stringForType(paramType));
        }
        return result.toString();
    }

    /**
     * Covers void and the numeric primitives. boolean, char and every reference type, boxed types
     * included, fall through to "@".
     */
    private String stringForType(Class<?> type) {
        if (void.class.equals(type)) return "v";
        else if (byte.class.equals(type)) return "c";
        else if (short.class.equals(type)) return "s";
        else if (int.class.equals(type)) return "i";
        else if (long.class.equals(type)) return "q";
        else if (float.class.equals(type)) return "f";
        else if (double.class.equals(type)) return "d";
        else return "@";
    }

    public static final String GRADLE_NAME = "de.lanteno.apple";
    public static final String GRADLE_VERSION = "0.14-SNAPSHOT";

    static {
        System.load(ClassLookup.lookup(OCProxy.class, "libAppleFrameworks.dylib"));
    }

    /**
     * Native constructor for the Objective-C side of the proxy. It is usable only after the static
     * block has loaded the library.
     */
    public native long create();
}
