/*
 * Resolves objects for Keys by pairing each key with a Provider2. The provider is built from the
 * first matching module binding, from a binding in the parent container, or from a binding made on
 * demand for a concrete or @DefaultImplementation class. Modules are added first, then run()
 * builds the eager singletons once; after that, getInstance and the inject methods serve lookups
 * until dispose() disposes the registered singletons. Providers are cached per key, so a singleton
 * lives inside its container's provider.
 */
package de.lanteno.inject;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.base.ThrowingTask;
import de.lanteno.mixins.binding.DefaultImplementation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Container2 implements Disposable, ThrowingTask {

    private Logger log = LoggerFactory.getLogger(getClass());
    private Container2 parent;
    private List<Bindings2> moduleBindings = new ArrayList<>();
    private boolean initialized;
    private boolean disposed;

    /**
     * Caches one provider per key; the bindings map below holds only the bindings made on demand
     * by createBinding.
     */
    private Map<Key, Provider2<?>> providers = new LinkedHashMap<>();
    private Map<Key, Binding2> bindings = new LinkedHashMap<>();
    /**
     * Holds the singletons that need disposal, newest first because addDisposable inserts at the
     * head, so disposal runs in reverse creation order.
     */
    private List<Disposable> disposables = new LinkedList<>();

    public Container2() {
    }

    private Container2(Container2 parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // A second call throws IllegalStateException. Eager singletons are built in module order
        // and, within a module, in bind order.
        Preconditions.checkState(!initialized);
        for (Bindings2 bindings2 : moduleBindings) {
            for (Binding2 binding : bindings2) {
                if (binding.singleton && binding.eager) {
                    resolve(binding.key);
                }
            }
        }
        initialized = true;
    }

    @Override
    public void dispose() {
        Preconditions.checkState(!disposed);
        for (Disposable disposable : disposables) {
            // A failing disposable is logged and the rest are still disposed.
            try {
                disposable.dispose();
            }
            catch (Exception e) {
                log.error("Failed disposing " + disposable, e);
            }
        }
        disposed = true;
    }

    public Container2 addModule(Module2 module) {
        Preconditions.checkState(!initialized);
        Preconditions.checkState(!disposed);
        // Assembling and then indexing means that names and qualifiers set during assemble are
        // part of the indexed keys.
        Bindings2 bindings = new Bindings2();
        module.assemble(bindings);
        bindings.index();
        moduleBindings.add(bindings);
        return this;
    }

    public Container2 createChild(Module2... modules) {
        Preconditions.checkState(!disposed);
        // The child delegates to this container only bindings declared in this container's own
        // modules. Keys bound only in a grandparent, or created on demand here, get a new provider
        // in the child.
        Container2 child = new Container2(this);
        for (Module2 module : modules) {
            child.addModule(module);
        }
        return child;
    }

    public <T> T getInstance(Class<? super T> type) {
        // The key carries no name or qualifier, so bindings made with named or qualifiedWith are
        // not reached from here.
        return resolve(Key.of(type));
    }

    private <T> T resolve(Key key) {
        Preconditions.checkState(!disposed);
        Provider2<T> provider = getProvider(key);
        return provider.resolve();
    }

    public void injectMethods(Object target) {
        Preconditions.checkState(!disposed);
        // Uses the provider for the target's runtime class, creating a self binding if none
        // exists, so the injection sites come from that binding's implementation class;
        // injectFields works the same way.
        Provider2 provider = getProvider(Key.of(target.getClass()));
        try {
            provider.injectMethods(target);
        }
        catch (Exception e) {
            throw new ContainerException(e);
        }
    }

    public void injectFields(Object target) {
        Preconditions.checkState(!disposed);
        Provider2 provider = getProvider(Key.of(target.getClass()));
        try {
            provider.injectFields(target);
        }
        catch (Exception e) {
            throw new ContainerException(e);
        }
    }

    <T> Provider2<T> getProvider(Key key) {
        return getProvider(key, true);
    }

    <T> Provider2<T> getProvider(Key key, boolean create) {
        // With create false, an unbound key yields null instead of a new binding;
        // resolveDependencies uses this for optional points. A delegated parent provider is not
        // cached here, so each call asks the parent again.
        Provider2<T> provider = (Provider2<T>) providers.get(key);
        if (provider == null) {
            Binding2 binding = findBinding(key);
            if (binding == null && parent != null) {
                if (parent.hasBinding(key)) {
                    provider = parent.getProvider(key);
                    return provider;
                }
            }
            if (binding == null) {
                if (create) {
                    binding = createBinding(key);
                }
                else {
                    return null;
                }
            }
            provider = new Provider2<T>(this, key, binding);
            providers.put(key, provider);
        }
        return provider;
    }

    <T> void addDisposable(Disposable disposable) {
        // Skips the container itself, which ContainerModule binds as a singleton; registering it
        // would make dispose call itself repeatedly.
        if (disposable != this) {
            disposables.add(0, disposable);
        }
    }

    private boolean hasBinding(Key key) {
        Binding2 binding = findBinding(key);
        return binding != null;
    }

    private <T> Binding2 findBinding(Key key) {
        for (Bindings2 b : moduleBindings) {
            Binding2 binding = b.find(key);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }

    private <T> Binding2 createBinding(Key key) {

        Binding2 binding = bindings.get(key);
        if (binding != null) {
            return binding;
        }
        // An interface needs @DefaultImplementation naming exactly one class; otherwise, including
        // when several classes are named, a ContainerException is thrown.
        if (key.type.isInterface()) {
            DefaultImplementation annotation = (DefaultImplementation) key.type.getAnnotation(DefaultImplementation.class);
            if (annotation != null) {
                Class[] implsClasses = annotation.value();
                if (implsClasses.length == 1) {
                    binding = new Binding2(key, implsClasses[0]);
                    if (implsClasses[0].getAnnotation(Singleton.class) != null) {
                        binding.asSingleton();
                    }
                    bindings.put(key, binding);
                    return binding;
                }
            }
            throw new ContainerException("Cannot create a binding for " + key);
        }
        binding = new Binding2(key, key.type);
        // @Singleton on the class gives a lazy singleton; without it, each lookup builds a new
        // instance.
        if (key.type.getAnnotation(Singleton.class) != null) {
            binding.asSingleton();
        }
        bindings.put(key, binding);
        return binding;

    }

}
