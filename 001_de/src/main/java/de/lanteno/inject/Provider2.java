/*
 * Creates and caches the object for one key in one container. It reads the constructor, field and
 * method injection sites of the implementation class once, keeping them in a static cache shared
 * by every container. On each resolve it either asks the binding's Supplier or constructs the
 * class, fills fields, calls injection methods and runs a ThrowingTask start-up. Each dependency
 * is resolved through the owning Container2, which returns a provider from its own or its parent's
 * bindings, so a resolve walks the dependency graph recursively.
 */
package de.lanteno.inject;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import de.lanteno.base.Disposable;
import de.lanteno.base.ThrowingTask;
import de.lanteno.mixins.MarkerAnnotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Provider2<T> {

    private Logger log = LoggerFactory.getLogger(getClass());
    private Container2 container;
    private Key key;
    private Binding2 binding;
    /**
     * Set only for singleton bindings; it is the value that later resolve calls return.
     */
    private T instance;
    private FactoryInfo factoryInfo;
    /**
     * Keyed by implementation class, so containers share the scanned sites; beyond 10000 classes,
     * entries are evicted and rebuilt on demand.
     */
    private static LoadingCache<Class<?>, FactoryInfo> infoCache = CacheBuilder.newBuilder()
                                                                               .maximumSize(10000)
                                                                               .build(new InfoLoader());

    Provider2(Container2 container, Key key, Binding2 binding) {
        Preconditions.checkNotNull(container);
        Preconditions.checkNotNull(key.type);
        Preconditions.checkNotNull(binding);
        this.container = container;
        this.key = key;
        this.binding = binding;
        // A supplier binding is scanned by the supplier's class; buildFactoryInfo skips the
        // constructor lookup for Supplier types, since they are never constructed here.
        Class implClass = binding.supplier != null ? binding.supplier.getClass() : binding.implementation;
        this.factoryInfo = infoCache.getUnchecked(implClass);
    }

    Binding2 getBinding() {
        return binding;
    }

    T getInstance() {
        return instance;
    }

    T resolve() {
        // A singleton whose value was null is fetched again on the next call, because null is also
        // the unset state.
        if (instance != null) {
            return instance;
        }
        Object magic = null;
        // Supplier results skip field and method injection and the ThrowingTask start-up; only
        // constructed objects receive them.
        if (binding.supplier != null) {
            try {
                magic = binding.supplier.get();
            }
            catch (Exception e) {
                throw new ContainerException("Failed to get '" + key.type + "' from '" + binding.supplier + "'", e);
            }
        }
        else {
            Constructor constructor = (Constructor) factoryInfo.constructorInjection.getMember();
            try {
                // Arguments follow the injection points' insertion order, which is the parameter
                // order. InjectionPoint keeps identity equality, so two parameters with the same
                // key are both kept in the set.
                magic = constructor.newInstance(resolveDependencies(factoryInfo.constructorInjection
                        .getInjectionPoints()).toArray());
            }
            catch (Exception e) {
                throw new ContainerException("Failed to create '" + key.type + "' from '" + constructor + "'", e);
            }
            // Fields are filled before methods are called, and both happen before run(), so a
            // start-up task can use injected values.
            injectFields(magic);
            injectMethods(magic);
            if (magic instanceof ThrowingTask) {
                try {
                    ((ThrowingTask) magic).run();
                }
                catch (Exception e) {
                    throw new ContainerException("Failed to initialize '" + magic.getClass() + "'", e);
                }
            }
        }
        // Only singletons are registered for disposal; a non-singleton Disposable is left to the
        // caller.
        if (binding.singleton) {
            instance = (T) magic;
            if (magic instanceof Disposable) {
                container.addDisposable((Disposable) magic);
            }
        }
        return (T) magic;
    }

    void injectFields(Object target) {
        for (InjectionSite field : factoryInfo.fieldInjections) {
            List<Object> deps = resolveDependencies(field.getInjectionPoints());
            Field f = (Field) field.getMember();
            try {
                // A field InjectionSite holds a single injection point, so its value is the first and
                // only entry. For an optional unbound field it is null.
                f.set(target, deps.get(0));
            }
            catch (IllegalAccessException e) {
                throw new ContainerException("Failed to set field '" + f + "'", e);
            }
        }
    }

    void injectMethods(Object target) {
        for (InjectionSite method : factoryInfo.methodInjections) {
            List<Object> deps = resolveDependencies(method.getInjectionPoints());
            Method m = (Method) method.getMember();
            try {
                m.invoke(target, deps.toArray());
            }
            catch (Exception e) {
                throw new ContainerException("Failed to invoke method '" + m + "'", e);
            }
        }
    }

    /**
     * Resolves a value for each injection point; an optional point without a binding yields null.
     */
    private List<Object> resolveDependencies(Set<InjectionPoint> dependencies) {
        List<Object> deps = new ArrayList<>();
        for (InjectionPoint dependency : dependencies) {
            try {
                // Optional points pass create as false, so an unbound optional key returns null
                // rather than a new binding. Required points get a binding made on demand, or a
                // ContainerException.
                Provider2<?> provider = container.getProvider(dependency.getKey(), !dependency.isOptional());
                if (dependency.isOptional() && provider == null) {
                    deps.add(null);
                }
                else {
                    deps.add(provider.resolve());
                }

            }
            catch (ContainerException e) {
                // Each level wraps the failure with its point and binding, so the cause chain
                // shows the path through the dependency graph; other runtime exceptions pass
                // through unwrapped.
                throw new ContainerException("Failed to provide '" + dependency + "' for '" + binding + "'", e);
            }
        }
        return deps;
    }

    static FactoryInfo buildFactoryInfo(Class<?> clazz) {
        FactoryInfo factoryInfo = new FactoryInfo();
        if (!Supplier.class.isAssignableFrom(clazz)) {
            // An @Inject public constructor wins; otherwise findDefaultConstructor picks one with
            // marked parameters, or the public no-argument constructor.
            factoryInfo.constructorInjection = findInjectConstructor(clazz);
            if (factoryInfo.constructorInjection == null) {
                factoryInfo.constructorInjection = findDefaultConstructor(clazz);
            }
        }
        // Both lists are built and merged: @Inject members first, then members with a marker
        // annotation.
        factoryInfo.fieldInjections = findInjectFields(clazz);
        factoryInfo.fieldInjections.addAll(findAnnotatedFields(clazz));
        factoryInfo.methodInjections = findInjectMethods(clazz);
        factoryInfo.methodInjections.addAll(findAnnotatedMethods(clazz));
        return factoryInfo;
    }

    private static List<InjectionSite> findInjectFields(Class<?> clazz) {
        List<InjectionSite> fields = new ArrayList<>();
        for (Field m : getAllFields(clazz)) {
            Inject anno = m.getAnnotation(Inject.class);
            if (anno == null) {
                continue;
            }
            InjectionPoint injectionPoint = new InjectionPoint(m, anno, m.getDeclaredAnnotations());
            fields.add(new InjectionSite(m, injectionPoint));
        }
        return fields;
    }

    private static List<InjectionSite> findAnnotatedFields(Class<?> clazz) {
        List<InjectionSite> fields = new ArrayList<>();
        // Keeps a field when any of its annotations is itself marked with MarkerAnnotation, such
        // as Primary or Secondary.
        for (Field m : getAllFields(clazz)) {
            Annotation[] annotations = m.getAnnotations();
            Annotation qualifier = findQualifier(annotations);
            if (qualifier != null) {
                InjectionPoint injectionPoint = new InjectionPoint(m, qualifier, annotations);
                fields.add(new InjectionSite(m, injectionPoint));
            }
        }
        return fields;
    }

    private static List<InjectionSite> findInjectMethods(Class<?> clazz) {
        List<InjectionSite> methods = new ArrayList<>();
        for (Method m : getAllMethods(clazz)) {
            Inject anno = m.getAnnotation(Inject.class);
            if (anno == null) {
                continue;
            }
            Class<?>[] params = m.getParameterTypes();
            Annotation[][] annotations = m.getParameterAnnotations();
            Set<InjectionPoint> injectionPoints = new LinkedHashSet<>();
            for (int i = 0; i < params.length; i++) {
                injectionPoints.add(new InjectionPoint(m, params[i], anno, annotations[i]));
            }
            // An @Inject method with no parameters gives no points and is therefore never called.
            if (!injectionPoints.isEmpty()) {
                methods.add(new InjectionSite(m, injectionPoints));
            }
        }
        return methods;
    }

    /**
     * Only the qualified parameters become points, and every method that has any is kept.
     */
    private static List<InjectionSite> findAnnotatedMethods(Class<?> clazz) {
        List<InjectionSite> methods = new ArrayList<>();
        for (Method m : getAllMethods(clazz)) {
            Annotation[][] ann = m.getParameterAnnotations();
            Class<?>[] params = m.getParameterTypes();
            Set<InjectionPoint> injectionPoints = new LinkedHashSet<>();
            for (int i = 0; i < ann.length; i++) {
                Annotation qualifier = findQualifier(ann[i]);
                if (qualifier != null) {
                    injectionPoints.add(new InjectionPoint(m, params[i], qualifier, ann[i]));
                }
            }
            if (!injectionPoints.isEmpty()) {
                methods.add(new InjectionSite(m, injectionPoints));
            }
        }
        return methods;
    }

    private static InjectionSite findInjectConstructor(Class<?> clazz) {

        // getConstructors returns only public constructors, in no set order, so with several
        // @Inject constructors the one chosen is not fixed.
        Constructor<?>[] constructors = clazz.getConstructors();
        for (Constructor<?> m : constructors) {
            Inject anno = m.getAnnotation(Inject.class);
            if (anno == null) {
                continue;
            }
            Set<InjectionPoint> injectionPoints = new LinkedHashSet<>();
            Class<?>[] params = m.getParameterTypes();
            Annotation[][] ann = m.getParameterAnnotations();
            for (int i = 0; i < params.length; i++) {
                injectionPoints.add(new InjectionPoint(m, params[i], anno, ann[i]));
            }
            return new InjectionSite(m, injectionPoints);
        }
        return null;
    }

    private static InjectionSite findDefaultConstructor(Class<?> clazz) {
        Constructor<?>[] constructors = clazz.getConstructors();
        InjectionSite injectee = null;
        // The first public constructor with at least one marked parameter is taken, and only its
        // marked parameters become arguments.
        for (Constructor<?> m : constructors) {
            Annotation[][] ann = m.getParameterAnnotations();
            Class<?>[] params = m.getParameterTypes();
            Set<InjectionPoint> injectionPoints = new LinkedHashSet<>();
            for (int i = 0; i < ann.length; i++) {
                Annotation qualifier = findQualifier(ann[i]);
                if (qualifier != null) {
                    injectionPoints.add(new InjectionPoint(m, params[i], qualifier, ann[i]));
                }
            }
            if (!injectionPoints.isEmpty()) {
                injectee = new InjectionSite(m, injectionPoints);
                break;
            }
        }
        if (injectee == null) {
            Constructor<?> constructor = null;
            try {
                // With no marked constructor, a public no-argument constructor is required; a
                // missing one raises a ContainerException.
                constructor = clazz.getConstructor();
            }
            catch (NoSuchMethodException e) {
                throw new ContainerException("No constructor found for " + clazz, e);
            }
            injectee = new InjectionSite(constructor, Collections.<InjectionPoint> emptySet());
        }
        return injectee;
    }

    /**
     * Gets all fields from a class including inherited fields but not the duplicated ones.
     */
    private static Set<Field> getAllFields(Class<?> type) {
        Preconditions.checkNotNull(type);
        Set<Field> fields = new LinkedHashSet<>();
        collectFields(type, fields);
        return fields;
    }

    /**
     * Walks from the class up to Object, subclass first, so subclass fields come first in the set
     * and are injected first. Field objects from different classes are never equal, so a hidden
     * superclass field is kept beside the subclass's field.
     */
    private static void collectFields(Class<?> type, Set<Field> fields) {
        if (type == null) {
            return;
        }
        for (Field field : type.getDeclaredFields()) {
            fields.add(field);
        }
        collectFields(type.getSuperclass(), fields);
    }

    /**
     * Gets all methods from a class including inherited methods but not the duplicated ones.
     */
    private static Set<Method> getAllMethods(Class<?> type) {
        Preconditions.checkNotNull(type);
        Set<Method> methods = new LinkedHashSet<>();
        collectMethods(type, methods);
        return methods;
    }

    /**
     * Walks superclasses only, not interfaces. Method objects from different declaring classes are
     * not equal, so an override and the method it overrides are both collected.
     */
    private static void collectMethods(Class<?> type, Set<Method> methods) {
        if (type == null) {
            return;
        }
        for (Method method : type.getDeclaredMethods()) {
            methods.add(method);
        }
        collectMethods(type.getSuperclass(), methods);
    }

    /**
     * Returns the first annotation whose type carries MarkerAnnotation, or null when none does.
     */
    private static Annotation findQualifier(Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            MarkerAnnotation markerAnnotation = annotation.annotationType().getAnnotation(MarkerAnnotation.class);
            if (markerAnnotation != null) {
                return annotation;
            }
        }
        return null;
    }
}
