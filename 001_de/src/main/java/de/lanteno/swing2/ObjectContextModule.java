/*
 * Binding module that makes given objects injectable by type: each non-null instance is bound,
 * through a supplier returning that same instance, to all its interfaces and all classes in its
 * hierarchy up to Object as ClassUtils reports them. SwingApplication builds child containers from
 * it in createInstance.
 */
package de.lanteno.swing2;

import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import de.lanteno.inject.Bindings2;
import de.lanteno.inject.Module2;
import de.lanteno.base.ClassUtils;

class ObjectContextModule implements Module2
{
  final Object[] instances;
  final SwingApplication app;

  ObjectContextModule( final SwingApplication app, final Object[] instances )
  {
    this.app = app;
    this.instances = instances;
  }

  @Override
  public void assemble( Bindings2 binder )
  {
    for( Object o : instances )
    {
      // Null entries in the array are skipped rather than bound.
      if( o != null )
      {
        Supplier<Object> supplier = Suppliers.ofInstance( o );
        for( Class i : ClassUtils.getAllInterfaces( o.getClass(), (Predicate<Class<?>>)null ) )
        {
          binder.bind( i, supplier );
        }
        for( Class i : ClassUtils.getClassHierarchy( o.getClass(), Object.class ) )
        {
          binder.bind( i, supplier );
        }
      }
    }
  }
}
