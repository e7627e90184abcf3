/*
 * Registers fixed object instances with a Binder under the types found for each instance's class.
 * Every type of one instance is bound to one shared supplier, so each lookup returns that same
 * object.
 */
package de.lanteno.app.desktop;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import de.lanteno.app.Assembler;
import de.lanteno.app.Binder;
import de.lanteno.base.ClassUtils;

class InstanceBindings implements Assembler {

    final Object[] instances;

    InstanceBindings(Application app, Object[] instances) {
        this.instances = instances;
    }

    /* (non-Javadoc)
     * @see de.lanteno.app.Assembler#assemble(de.lanteno.app.Binder)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void assemble(Binder binder) {
        // Null entries are skipped, so the array may contain gaps.
        for (Object instance : instances) {
            if (instance != null) {
                Supplier<Object> supplier = Suppliers.ofInstance(instance);
                // Interfaces and then superclasses, up to Object, all map to the same supplier
                // created just above.
                for (Class<?> clazz : ClassUtils.getInterfaces((Class<Object>) instance.getClass(), null)) {
                    binder.bind(clazz, supplier);
                }
                for (Class<?> clazz : ClassUtils.getSuperclasses((Class<Object>) instance.getClass(), Object.class)) {
                    binder.bind(clazz, supplier);
                }
            }
        }
    }

}
