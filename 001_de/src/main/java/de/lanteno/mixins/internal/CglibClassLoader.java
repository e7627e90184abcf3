/*
 * Class loader for generated proxy classes. It sends every class name beginning with the cglib
 * package prefix to the loader that loaded Enhancer, and all other names to its parent, so
 * generated classes link against the same cglib types as the generator.
 */
package de.lanteno.mixins.internal;

import net.sf.cglib.proxy.Enhancer;

class CglibClassLoader extends ClassLoader {

    private static final String cglibPackage = "net.sf.cglib";

    private static final ClassLoader cglibLoader = Enhancer.class.getClassLoader();

    /**
     * @param parent
     *            Parent loader of this class loader.
     */
    CglibClassLoader(final ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Plain prefix match, so any name starting with "net.sf.cglib" is covered, including
        // subpackages.
        if (name.startsWith(cglibPackage)) {
            final Class<?> clazz = cglibLoader.loadClass(name);
            if (resolve) {
                this.resolveClass(clazz);
            }
            return clazz;
        }
        return super.loadClass(name, resolve);
    }

}
