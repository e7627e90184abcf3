/*
 * Holds the installed modules and turns keys into providers, creating implicit bindings for
 * concrete classes that no module declares. A container is filled with install; execute then
 * creates eager singletons once, and getInstance and the inject methods serve objects until
 * dispose runs the registered disposables. install is refused after execute, and dispose blocks
 * every later lookup. A lookup checks this container's cached providers, then its modules, then a
 * parent's explicit bindings, and only then falls back to an implicit binding.
 */
package de.lanteno.inject;

import com.google.common.base.Preconditions;

import de.lanteno.proxy.Delegate;
import de.lanteno.base.Disposable;
import de.lanteno.base.ThrowingAction;
import de.lanteno.inject.Binder.Binding;
import de.lanteno.inject.debug.DebugMode;

import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * A container that provides injection.
 */
public class Container implements Disposable, ThrowingAction {

  private final Logger logger = DebugMode.getLogger(getClass(), Level.DEBUG);

  private Container parent;

  private List<Binder> modules = new ArrayList<Binder>();

  private boolean initialized;

  private boolean disposed;

  /**
   * Holds one provider for each key ever requested here. Singleton instances live in the
   * providers, so this map is what keeps a singleton single within this container.
   */
  private Map<Binding.Key, BindingProvider<?>> providers = new LinkedHashMap<Binding.Key, BindingProvider<?>>();

  /**
   * Implicit bindings made by createBinding; declared bindings stay in the modules.
   */
  private Map<Binding.Key, Binding> bindings = new LinkedHashMap<Binding.Key, Binding>();

  private List<Disposable> disposables = new LinkedList<Disposable>();

  public Container() {
    // no-arg constructor
  }

  private Container(Container parent) {
    this.parent = parent;
  }

  @Override
  public void execute() {
    // Runs only once; a second call throws IllegalStateException.
    Preconditions.checkState(!initialized);
    for (Binder module : modules) {
      for (Binding b : module) {
        if (b.singleton && b.eager) {
          // make sure the object gets created
          getInstance(b.key.type);
        }
      }
    }
    initialized = true;
  }

  @Override
  public void dispose() {
    Preconditions.checkState(!disposed);
    // Disposables are inserted at the front, so they are disposed in reverse creation order: an
    // object goes before the singletons it was built from. A failure is logged and the loop
    // continues.
    for (Disposable d : disposables) {
      try {
        logger.debug("Disposing {}...", d);
        d.dispose();
        logger.debug("Disposing {} done", d);
      } catch (Exception e) {
        logger.error("Failed disposing " + d, e);
      }
    }
    disposed = true;
  }

  public Container install(Module module) {
    Preconditions.checkState(!initialized);
    Preconditions.checkState(!disposed);
    Binder binder = new Binder();
    // index must run after configure, because the module's fluent calls may still change keys
    // while it is configuring.
    module.configure(binder);
    binder.index();
    modules.add(binder);
    return this;
  }

  public Container createChild(Module... modules) {
    Preconditions.checkState(!disposed);
    // The child has its own providers, so a type the parent only created implicitly gets a
    // separate instance in the child.
    Container c = new Container(this);
    for (Module module : modules) {
      c.install(module);
    }
    return c;
  }

  public <T> T getInstance(Class<? super T> clazz) {
    return (T) resolve(Binding.Key.of(clazz));
  }

  private <T> T resolve(Binding.Key key) {
    Preconditions.checkState(!disposed);
    return this.<T>getProvider(key).get();
  }

  public void injectMethods(Object obj) {
    Preconditions.checkState(!disposed);
    BindingProvider<?> provider = getProvider(Binding.Key.of(obj.getClass()));
    try {
      provider.injectMethods(obj);
    } catch (Exception e) {
      throw new InjectionException(e);
    }
  }

  public void injectFields(Object obj) {
    Preconditions.checkState(!disposed);
    BindingProvider<?> provider = getProvider(Binding.Key.of(obj.getClass()));
    try {
      provider.injectFields(obj);
    } catch (Exception e) {
      throw new InjectionException(e);
    }
  }

  <T> BindingProvider<T> getProvider(Binding.Key key) {
    return resolveProvider(key, true);
  }

  @SuppressWarnings("unchecked")
  <T> BindingProvider<T> resolveProvider(Binding.Key key, boolean required) {
    BindingProvider<T> provider = (BindingProvider<T>) providers.get(key);
    if (provider == null) {
      Binding binding = findBinding(key);
      // Only explicit parent bindings are delegated. The parent's provider is returned without
      // being cached here, so each lookup asks the parent again.
      if (binding == null && parent != null && parent.hasBinding(key)) {
        return parent.<T>getProvider(key);
      }
      if (binding == null) {
        // Optional lookups stop here, so no implicit binding is created for them.
        if (!required) {
          return null;
        }
        binding = createBinding(key);
      }
      provider = new BindingProvider<T>(this, key, binding);
      providers.put(key, provider);
    }
    return provider;
  }

  <T> void addDisposable(Disposable disposable) {
    // The container is bound as a singleton supplier result and is itself Disposable; without this
    // check, dispose would be called on itself from inside its own loop.
    if (disposable == this) return;
    disposables.add(0, disposable);
  }

  private boolean hasBinding(Binding.Key key) {
    Binding binding = findBinding(key);
    return binding != null;
  }

  private Binding findBinding(Binding.Key key) {
    for (Binder module : modules) {
      Binding binding = module.getBinding(key);
      if (binding != null) {
        return binding;
      }
    }
    return null;
  }

  private <T> Binding createBinding(Binding.Key key) {
    Binding existingBinding = bindings.get(key);
    if (existingBinding != null) {
      return existingBinding;
    }
    // An interface can be bound implicitly only through a Delegate annotation that names exactly
    // one target; any other interface makes the lookup fail.
    if (key.type.isInterface()) {
      Delegate delegate = (Delegate) key.type.getAnnotation(Delegate.class);
      if (delegate != null) {
        Class<?>[] targets = delegate.targets();
        if (targets.length == 1) {
          Binding b = new Binding(key, targets[0]);
          Singleton sing = targets[0].getAnnotation(Singleton.class);
          if (sing != null) {
            b.asSingleton();
          }
          bindings.put(key, b);
          return b;
        }
      }
      throw new InjectionException("Cannot create a binding for " + key);
    }
    Binding binding = new Binding(key, key.type);
    // A concrete class binds to itself; @Singleton on the class makes it a lazy singleton.
    Singleton singleton = (Singleton) key.type.getAnnotation(Singleton.class);
    if (singleton != null) {
      binding.asSingleton();
    }
    bindings.put(key, binding);
    return binding;
  }

}
