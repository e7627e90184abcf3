/*
 * Two methods match when both are null, or when they share a name and the same parameter types in
 * order. Return types and declaring classes are ignored, so an override matches the method it
 * overrides.
 */
package de.lanteno.base;

import java.lang.reflect.Method;

public class MethodEquality {
	public static boolean sameSignature(Method m1, Method m2) {
		if ((m1 == null) && (m2 == null)) {
			return true;
		}
		if ((m1 == null) || (m2 == null)) {
			return false;
		}
		return m1.getName().equals(m2.getName()) && sameParameterTypes(m1.getParameterTypes(), m2.getParameterTypes());
	}
	
	private static boolean sameParameterTypes(Class<?> params1[], Class<?> params2[]) {
		if (params1.length == params2.length) {
			int i;
			for (i = 0; i < params1.length; i++) {
				if (!params1[i].equals(params2[i]))
					return false;
			}
			return true;
		}
		return false;
	}
}
