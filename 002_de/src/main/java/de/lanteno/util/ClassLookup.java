/*
 * Resolves a library for the given class and name by delegating to NativeLoader.findLibrary.
 */
package de.lanteno.util;

import de.lanteno.jni.NativeLoader;

public class ClassLookup
{
        public static String lookup( final Class< ? > c , final String className )
        {
                return NativeLoader.findLibrary( c , className );
        }
}
