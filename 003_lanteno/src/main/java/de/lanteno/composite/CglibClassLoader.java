/*
 * Sends every class name starting with net.sf.cglib to the loader that loaded Enhancer and
 * delegates all other names to the parent, so generated classes defined here link against cglib's
 * own copy.
 */
package de.lanteno.composite;

import net.sf.cglib.proxy.Enhancer;

class CglibClassLoader extends ClassLoader {
    private static final String CGLIB_PACKAGE = "net.sf.cglib";
    private static final ClassLoader cglibLoader = Enhancer.class.getClassLoader();

    CglibClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith(CGLIB_PACKAGE)) {
            final Class<?> c = cglibLoader.loadClass(name);
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
        else {
            return super.loadClass(name, resolve);
        }
    }
}
