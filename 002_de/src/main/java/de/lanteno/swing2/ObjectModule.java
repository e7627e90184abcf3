/*
 * Injection module that binds each non-null argument object to every interface and class in its
 * type hierarchy, so a child injector can resolve it by any of those types. BaseSwingApplication
 * uses it to pass extra objects into deprecated lookups.
 */
package de.lanteno.swing2;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import de.lanteno.base.ClassUtils;
import de.lanteno.inject.Bindings2;
import de.lanteno.inject.Module2;

class ObjectModule
    implements Module2 {

  final Object[] args;

  final BaseSwingApplication app;

  ObjectModule(BaseSwingApplication app, Object[] args) {
    this.app = app;
    this.args = args;
  }

  @SuppressWarnings({
    "unchecked",
    "rawtypes"
  })
  @Override
  public void assemble(Bindings2 binder) {
    for (Object object : args) {
      if (object == null) {
         continue;
      }
      // One supplier is shared by both loops, so every binding made for an object yields that same
      // instance.
      final Supplier supplier = Suppliers.ofInstance(object);
      for (Class classOrInterface : ClassUtils.getAllInterfaces(object.getClass(), null)) {
        binder.bind(classOrInterface, supplier);
      }
      for (Class classOrInterface : ClassUtils.getClassHierarchy(object.getClass(), Object.class)) {
        binder.bind(classOrInterface, supplier);
      }
    }
  }

}
