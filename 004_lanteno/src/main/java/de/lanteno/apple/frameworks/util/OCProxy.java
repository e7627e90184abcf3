/*
 * Exposes a Java object to Objective-C as a native proxy object and dispatches Objective-C
 * messages to the object's public Java methods. proxyFor stores the target and then binds the
 * proxy to a native object from create(). A selector is mapped to a Java method by turning colons
 * into underscores, dropping one trailing underscore, and requiring as many parameters as colons.
 * methodSignatureForSelector builds an Objective-C type encoding from that method, and
 * forwardInvocation unpacks the NSInvocation arguments, calls the method reflectively and writes
 * the result back. release frees the native object.
 */
package de.lanteno.apple.frameworks.util;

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
import de.lanteno.jni.NativeArtifacts;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@NativeArtifacts( library = "AppleFrameworks")
public class OCProxy extends NSObject {

  static {
    Library.load(OCProxy.class);
  }

  /**
   * Receiver of forwarded calls; it stays null for proxies built through the public constructors,
   * so only proxies from proxyFor can resolve selectors.
   */
  private Object target;
  
  public OCProxy(Pointer peer) {
    super(peer);
  }
  
  public OCProxy() {
  }

  private OCProxy(Object target) {
    // The native pointer is null here and is set by proxyFor right after construction, so this
    // object must not be used natively before then.
    super(null);
    this.target = target;
  }
  
  public static OCProxy proxyFor(Object target) {
    OCProxy ocProxy = new OCProxy(target);
    ocProxy.setPointer(new Pointer(ocProxy.create()));
    return ocProxy;
  }

  /**
   * Invokes the Java method matching the selector of the given NSInvocation on the target and
   * stores its return value in the invocation.
   */
  public void forwardInvocation(final long peer, final String selector) {
    final NSInvocation nsInvocation = new NSInvocation(new Pointer(peer));
    // Uses the same selector-to-method mapping as methodSignatureForSelector, so both agree on
    // which Java method handles a selector.
    Method method = getMethod(selector);
    Object[] args = getArgs(nsInvocation, method.getParameterTypes());
    method.setAccessible(true);
    try {
      Object retVal = method.invoke(target, args);
      if (retVal == null) {
        // Nothing to do
      } else if (retVal instanceof NSObject) {
        NSObject nsObject = (NSObject) retVal;
        // setReturnValue receives the address of a pointer-sized cell holding the object's
        // pointer, not the object pointer itself.
        PointerByReference pointerByReference = new PointerByReference(nsObject.getPointer());
        nsInvocation.setReturnValue(Pointer.nativeValue(pointerByReference.getPointer()));
      } else if (Boolean.class.equals(retVal.getClass())) {
        // A pointer-sized zeroed buffer encodes false; true writes int 1, matching the "i"
        // encoding that stringForType gives booleans.
        Memory return_buffer = new Memory(Native.POINTER_SIZE);
        return_buffer.clear();
        if ((boolean) retVal) {
          return_buffer.setInt(0, 1);
        }
        nsInvocation.setReturnValue(Pointer.nativeValue(return_buffer));
      } else {
        // This exception is not among those caught below, so it propagates to the caller; the
        // three reflection exceptions are only printed, and the return value is then never set.
        throw new UnsupportedOperationException("not yet implemented " + retVal);
      }
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
  }

  public Object[] getArgs(NSInvocation nsInvocation, Class<?>[] paramTypes) {
    NSMethodSignature methodSignature = nsInvocation.methodSignature();
    int numberOfArguments = methodSignature.numberOfArguments();
    // The first two Objective-C arguments are self and the selector, so Java argument k sits at
    // invocation index k + 2; e.g. three signature arguments give a one-element array.
    Object[] args = new Object[numberOfArguments - 2];
    for (int i = 2; i < numberOfArguments; i++) {
      String type = methodSignature.getArgumentTypeAtIndex(i);
      // paramTypes must have at least numberOfArguments - 2 entries, or this indexing throws.
      Object arg_i = getMethodArgument(nsInvocation, type, i, paramTypes[i - 2]);
      args[i - 2] = arg_i;
    }
    return args;
  }

  private Object getMethodArgument(NSInvocation nsInvocation, String type, int i,
      Class<?> paramType) {
    Object result;
    // Any PointerType subclass is created through its no-argument constructor and given the
    // pointer read from the invocation; a class without one ends up in a RuntimeException.
    if (PointerType.class.isAssignableFrom(paramType)) {
      PointerByReference pointerByReference = new PointerByReference();
      nsInvocation.getArgument_atIndex(pointerByReference, i);
      try {
        PointerType pt = (PointerType) paramType.newInstance();
        pt.setPointer(pointerByReference.getValue());
        result = pt;
      } catch (InstantiationException ex) {
        throw new RuntimeException(ex);
      } catch (IllegalAccessException ex) {
        throw new RuntimeException(ex);
      }
    } else if (boolean.class.isAssignableFrom(paramType)) {
      IntByReference intByReference = new IntByReference();
      nsInvocation.getArgument_atIndex(intByReference, i);
      // Read as an int because booleans are encoded as "i"; any nonzero value becomes true.
      result = intByReference.getValue() != 0;
    } else {
      throw new IllegalArgumentException("Unsupported argument type: " + paramType);
    }
    return result;
  }

  public long methodSignatureForSelector(final String selector) {
    long retVal = 0;
    // Returning 0 for a null selector or no matching method means no signature is available.
    if (selector == null) {
      return retVal;
    }
    Method method = getMethod(selector);
    if (method != null) {
      String ocSignature = ocSignatureFor(method);
      NSMethodSignature nsMethodSignature = NSMethodSignature.signatureWithObjCTypes(ocSignature);
      retVal = Pointer.nativeValue(nsMethodSignature.getPointer());
    }
    return retVal;
  }

  private Method getMethod(final String selector) {
    int numColons = countColons(selector);
    // E.g. "doA:withB:" becomes "doA_withB_", then "doA_withB", and matches only a two-parameter
    // method; "count" has no colons and needs a zero-parameter method.
    String methodName = selector.replaceAll(":", "_");
    if (methodName.endsWith("_")) {
      methodName = methodName.substring(0, methodName.length() - 1);
    }
    
    // getMethods covers public methods only, including inherited ones; the first name and arity
    // match wins, so overloads with the same parameter count are not told apart.
    Method[] methods = target.getClass().getMethods();
    for (Method method : methods) {
      if (method.getName().equals(methodName)) {
        Class<?>[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length == numColons) {
          return method;
        }
      }
    }
    return null;
  }

  private int countColons(String selector) {
    int colons = 0;
    for (int cIndex = 0; cIndex < selector.length(); cIndex++) {
      if (':' == selector.charAt(cIndex)) {
        colons++;
      }
    }
    return colons;
  }

  private String ocSignatureFor(Method method) {
    StringBuilder builder = new StringBuilder();
    builder.append(stringForType(method.getReturnType()));
    // "@:" encodes the hidden self and selector arguments; e.g. boolean f(NSObject x) yields
    // "i@:@".
    builder.append("@:");
    Class<?>[] parameterTypes = method.getParameterTypes();
    for (Class<?> parameterType : parameterTypes) {
      builder.append(stringForType(parameterType));
    }
    return builder.toString();
  }

  /**
   * Any type not listed here, including all reference types, is encoded as an object "@". Booleans
   * encode as an int, the way their arguments and return values are read and written.
   */
  private String stringForType(Class<?> retType) {
    if (void.class.equals(retType)) {
      return "v";
    } else if (byte.class.equals(retType)) {
      return "c";
    } else if (short.class.equals(retType)) {
      return "s";
    } else if (int.class.equals(retType)) {
      return "i";
    } else if (long.class.equals(retType)) {
      return "q";
    } else if (float.class.equals(retType)) {
      return "f";
    } else if (double.class.equals(retType)) {
      return "d";
    } else if (boolean.class.equals(retType)) {
      return "i";
    }

    return "@";
  }

  private native long create();

  public void release() {
    // Passes this proxy's native address to the static native release.
    release(Pointer.nativeValue(getPointer()));
  }

  private native static void release(long proxyAddr);

}
