/*
 * Guava predicate that accepts a reflected method only when it is both public and native and
 * declares no parameters; apply delegates to matches, so either entry point gives the same answer.
 */
package de.lanteno.jni;

import com.google.common.base.Predicate;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

class NativeMethodFilter implements Predicate< Method >
{
        final Struct struct;
        
        NativeMethodFilter( final Struct struct )
        {
                this.struct = struct;
        }
        
        @Override public boolean apply( final Method input )
        {
                return matches( input );
        }
        public boolean matches( final Method method )
        {
                return Modifier.isNative( method.getModifiers() ) && Modifier.isPublic( method.getModifiers() ) && method.getParameterTypes().length == 0;
        }
}
