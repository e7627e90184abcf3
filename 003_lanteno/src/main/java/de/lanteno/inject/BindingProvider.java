/*
 * Creates and caches the object for one binding inside a container. On construction it fetches
 * reflection metadata for the implementation or supplier class: the constructor to call and the
 * fields and methods to inject, found once per class in a static cache. get builds the object from
 * the supplier or from that constructor and resolves each dependency through the container, which
 * hands back further providers, so creation recurses through the dependency graph. It then injects
 * fields, then methods, and runs the initialization hook. Singletons are kept in instance and
 * registered with the container for disposal.
 */
package de.lanteno.inject;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import de.lanteno.inject2.Qualifier2;
import de.lanteno.base.Disposable;
import de.lanteno.base.ThrowingAction;
import de.lanteno.inject.Binder.Binding;

import jakarta.inject.Inject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the binding and holds cached information.
 */
class BindingProvider<T> {

  private Logger logger = LoggerFactory.getLogger(getClass());

  private Container container;

  private Binding.Key key;

  private Binding binding;

  /**
   * Set only for singleton bindings, and only after creation and initialization finish; a failure
   * leaves it null, so the next get tries again.
   */
  private T instance;

  private InjectionMetadata metadata;

  /**
   * Container for injection metadata.
   */
  private static class InjectionMetadata {

    /**
     * Null when the inspected class is a Supplier, because supplier bindings never call a
     * constructor.
     */
    private InjectionSite constructor;

    private List<InjectionSite> fieldInjections;

    private List<InjectionSite> methodInjections;

  }

  /**
   * Metadata cache per class
   */
  private static LoadingCache<Class<?>, InjectionMetadata> metadataCache =
      CacheBuilder.newBuilder().maximumSize(10000L).build(new CacheLoader<Class<?>, InjectionMetadata>() {
        @Override
        public InjectionMetadata load(Class<?> type) {
          // The cache is static, so all containers and providers share the metadata for a class;
          // it holds at most 10000 classes and rebuilds evicted entries on the next request.
          // getUnchecked hands exceptions from buildMetadata, such as a missing constructor, to
          // callers wrapped in Guava's unchecked exception.
          return buildMetadata(type);
        }
      });

  /**
   * Creates a new binding provider.
   *
   * @param binding the binding to provide instances for
   */
  BindingProvider(Container container, Binding.Key key, Binding binding) {
    Preconditions.checkNotNull(container);
    Preconditions.checkNotNull(key.type);
    Preconditions.checkNotNull(binding);
    this.container = container;
    this.key = key;
    this.binding = binding;
    // A supplier binding is inspected through the supplier's own class and a class binding through
    // its implementation; each Binding constructor sets exactly one of the two.
    Class<?> type = binding.supplier != null ? binding.supplier.getClass() : binding.implementation;
    metadata = metadataCache.getUnchecked(type);
  }

  /**
   * Get the binding which this provider is assigned to
   *
   * @return the binding
   */
  Binding getBinding() {
    return binding;
  }

  /**
   * Get the cached instance or null if no instance is cached
   *
   * @return the cached instance
   */
  T getCachedInstance() {
    return instance;
  }

  /**
   * Get an instance.
   *
   * @return the instance
   */
  T get() {
    // A cached singleton skips everything below, including dependency resolution.
    if (instance != null) {
      return instance;
    }
    T obj;
    if (binding.supplier != null) {
      try {
        obj = (T) binding.supplier.get();
      } catch (Exception e) {
        throw new InjectionException("Failed to get '" + key.type + "' from '" +
            binding.supplier + "'", e);
      }
    } else {
      Constructor<?> constructor = (Constructor<?>) metadata.constructor.getMember();
      try {
        // Arguments follow the constructor's parameter order because the injection points sit in
        // an insertion-ordered set filled by parameter index; a zero-arg constructor gets an empty
        // array.
        obj = (T) constructor.newInstance(resolveDependencies(metadata.constructor.getInjectionPoints()).toArray());
      } catch (Exception e) {
        throw new InjectionException("Failed to create '" + key.type + "' from '" +
            constructor + "'", e);
      }
      // Fields are injected before methods, so injected methods can already use injected fields.
      // Both steps apply only to objects built by a constructor, never to supplier results.
      injectFields(obj);
      injectMethods(obj);

      // ThrowingAction serves as an init hook that runs after all injection; if the hook throws,
      // creation is aborted and nothing is cached.
      if (obj instanceof ThrowingAction) {
        try {
          ((ThrowingAction) obj).execute();
        } catch (Exception e) {
          throw new InjectionException("Failed to initialize '" + obj.getClass() + "'", e);
        }
      }
    }
    // Non-singletons are neither cached nor registered for disposal, so their lifetime belongs to
    // the caller.
    if (binding.singleton) {
      instance = obj;
      if (obj instanceof Disposable) {
        // Registration happens once, at first creation, because later calls return at the instance
        // check.
        container.<T>addDisposable((Disposable) obj);
      }
    }
    return obj;
  }

  void injectFields(Object obj) {
    for (InjectionSite injection : metadata.fieldInjections) {
      List<Object> dependencies = resolveDependencies(injection.getInjectionPoints());
      Field field = (Field) injection.getMember();
      try {
        // A field site holds exactly one injection point, so the first resolved value is the one
        // assigned; an optional dependency with no binding sets the field to null.
        field.set(obj, dependencies.get(0));
      } catch (IllegalAccessException e) {
        throw new InjectionException("Failed to set field '" + field + "'", e);
      }
    }
  }

  void injectMethods(Object obj) {
    for (InjectionSite injection : metadata.methodInjections) {
      List<Object> dependencies = resolveDependencies(injection.getInjectionPoints());
      Method method = (Method) injection.getMember();
      try {
        // Arguments follow parameter order. For methods found by qualifier only the qualified
        // parameters are resolved, so each parameter of such a method needs a qualifier for the
        // argument count to match.
        method.invoke(obj, dependencies.toArray());
      } catch (Exception e) {
        throw new InjectionException("Failed to invoke method '" + method + "'", e);
      }
    }
  }

  /**
   * The injection points carry the program's Key; the container looks bindings up by the binder's key of the same
   * type, qualifier and name.
   */
  private static Binding.Key toBindingKey(Key key) {
    // Key equality depends only on type, name and qualifier, so this copy finds the same map
    // entries the original would.
    Binding.Key bindingKey = Binding.Key.of(key.type);
    bindingKey.qualifier = key.qualifier;
    bindingKey.name = key.name;
    return bindingKey;
  }

  /**
   * Resolve the dependencies of a injection site.
   *
   * @param injectionPoints the injection points
   */
  private List<Object> resolveDependencies(Set<InjectionPoint> injectionPoints) {
    ArrayList<Object> objects = new ArrayList<Object>();
    for (InjectionPoint injectionPoint : injectionPoints) {
      try {
        // Optional points ask with required set to false, which lets the container return null
        // instead of creating an implicit binding.
        BindingProvider<?> injectProvider = container.resolveProvider(toBindingKey(injectionPoint.getKey()), !injectionPoint.isOptional());
        if (injectionPoint.isOptional() && injectProvider == null) {
          objects.add(null);
        } else {
          objects.add(injectProvider.get());
        }
      } catch (InjectionException e) {
        // Each level of recursion wraps the failure again, so the cause chain traces the path from
        // the failing dependency up to the requested binding.
        throw new InjectionException("Failed to provide '" + injectionPoint + "' for '" + binding + "'", e);
      }
    }
    return objects;
  }

  private static InjectionMetadata buildMetadata(Class<?> type) {
    InjectionMetadata injection = new InjectionMetadata();
    // Suppliers produce their own objects, so no constructor is searched for them. An @Inject
    // constructor takes precedence over one found by qualified parameters or the public no-arg
    // fallback.
    if (!Supplier.class.isAssignableFrom(type)) {
      injection.constructor = findInjectConstructor(type);
      if (injection.constructor == null) {
        injection.constructor = findConstructor(type);
      }
    }
    injection.fieldInjections = findFieldInjections(type);
    // Sites flagged with Inject come first in each list, so they are injected before the sites
    // found by qualifier.
    injection.fieldInjections.addAll(findQualifiedFields(type));
    injection.methodInjections = findMethodInjections(type);
    injection.methodInjections.addAll(findAnnotatedMethods(type));
    return injection;
  }

  /**
   * Field injection is used for fields which are flagged with @Inject.
   */
  private static List<InjectionSite> findFieldInjections(Class<?> type) {
    List<InjectionSite> result = new ArrayList<InjectionSite>();
    // Includes private and inherited fields, subclass first; InjectionPoint calls setAccessible,
    // which makes private fields writable.
    Set<Field> fields = getAllFields(type);
    for (Field field : fields) {
      Inject anInject = field.getAnnotation(Inject.class);
      if (anInject == null) continue;
      InjectionPoint injectionPoint = new InjectionPoint(field,
          anInject, field.getDeclaredAnnotations());
      result.add(new InjectionSite(field, injectionPoint));
    }
    return result;
  }

  /**
   * Field injection is used for fields which are annotated with some qualifier.
   */
  private static List<InjectionSite> findQualifiedFields(Class<?> type) {
    List<InjectionSite> result = new ArrayList<InjectionSite>();
    Set<Field> fields = getAllFields(type);
    for (Field field : fields) {
      Annotation[] annotations = field.getAnnotations();
      Annotation qualifier = findQualifier(annotations);
      if (qualifier == null) continue;
      InjectionPoint injectionPoint = new InjectionPoint(field,
          qualifier, annotations);
      result.add(new InjectionSite(field, injectionPoint));
    }
    return result;
  }

  /**
   * Method injection is used for methods which are flagged with @Inject.
   */
  private static List<InjectionSite> findMethodInjections(Class<?> type) {
    List<InjectionSite> result = new ArrayList<InjectionSite>();
    Set<Method> methods = getAllMethods(type);
    for (Method method : methods) {
      Inject anInject = method.getAnnotation(Inject.class);
      if (anInject == null) continue;
      Class<?>[] types = method.getParameterTypes();
      Annotation[][] annotations = method.getParameterAnnotations();
      // InjectionPoint does not override equals, so each parameter stays a separate entry even
      // when two share a type; the set only fixes their order.
      Set<InjectionPoint> injectionPoints = new LinkedHashSet<InjectionPoint>();
      for (int i = 0; i < types.length; i++) {
        InjectionPoint injectionPoint = new InjectionPoint(method,
            types[i], anInject, annotations[i]);
        injectionPoints.add(injectionPoint);
      }
      // A parameterless @Inject method is skipped because it has nothing to resolve.
      if (!injectionPoints.isEmpty()) {
        result.add(new InjectionSite(method, injectionPoints));
      }
    }
    return result;
  }

  /**
   * Method injection is used for methods which are annotated with some qualifier.
   */
  private static List<InjectionSite> findAnnotatedMethods(Class<?> type) {
    List<InjectionSite> result = new ArrayList<InjectionSite>();
    Set<Method> methods = getAllMethods(type);
    for (Method method : methods) {
      Annotation[][] annotations = method.getParameterAnnotations();
      Class<?>[] types = method.getParameterTypes();
      Set<InjectionPoint> injectionPoints = new LinkedHashSet<InjectionPoint>();
      // Parameters without a qualifier are left out, so a method is collected only if at least one
      // of its parameters is qualified.
      for (int i = 0; i < annotations.length; i++) {
        Annotation qualifier = findQualifier(annotations[i]);
        if (qualifier == null) continue;
        InjectionPoint injectionPoint = new InjectionPoint(method,
            types[i], qualifier, annotations[i]);
        injectionPoints.add(injectionPoint);
      }
      if (!injectionPoints.isEmpty()) {
        result.add(new InjectionSite(method, injectionPoints));
        break;
      }
    }
    return result;
  }

  private static InjectionSite findInjectConstructor(Class<?> type) {
    InjectionSite injectionSite = null;
    // getConstructors returns only public constructors, in no defined order. The first one
    // carrying @Inject wins, and each of its parameters becomes an injection point whether or not
    // it is qualified.
    for (Constructor<?> constructor : type.getConstructors()) {
      Inject anInject = constructor.getAnnotation(Inject.class);
      if (anInject == null) continue;
      Set<InjectionPoint> injectionPoints = new LinkedHashSet<InjectionPoint>();
      Class<?>[] types = constructor.getParameterTypes();
      Annotation[][] annotations = constructor.getParameterAnnotations();
      for (int i = 0; i < types.length; i++) {
        InjectionPoint injectionPoint = new InjectionPoint(constructor,
            types[i], anInject, annotations[i]);
        injectionPoints.add(injectionPoint);
      }
      injectionSite = new InjectionSite(constructor, injectionPoints);
      break;
    }
    return injectionSite;
  }

  private static InjectionSite findConstructor(Class<?> type) {
    InjectionSite injectionSite = null;
    for (Constructor<?> constructor : type.getConstructors()) {
      Annotation[][] annotations = constructor.getParameterAnnotations();
      Class<?>[] types = constructor.getParameterTypes();
      Set<InjectionPoint> injectionPoints = new LinkedHashSet<InjectionPoint>();
      // Only qualified parameters become injection points. For a constructor chosen here, the
      // argument array therefore matches the parameter list only if every parameter carries a
      // qualifier.
      for (int i = 0; i < annotations.length; i++) {
        Annotation qualifier = findQualifier(annotations[i]);
        if (qualifier == null) continue;
        InjectionPoint injectionPoint = new InjectionPoint(constructor,
            types[i], qualifier, annotations[i]);
        injectionPoints.add(injectionPoint);
      }
      if (!injectionPoints.isEmpty()) {
        injectionSite = new InjectionSite(constructor, injectionPoints);
        break;
      }
    }
    if (injectionSite == null) {
      // if no alternative was found, use a "regular" zero-arg constructor
      Constructor<?> constructor = null;
      try {
        // getConstructor finds only a public no-arg constructor; a class without one, and without
        // a qualifying constructor, cannot be built.
        constructor = type.getConstructor();
      } catch (NoSuchMethodException e) {
        throw new InjectionException("No constructor found for " + type, e);
      }
      injectionSite = new InjectionSite(constructor, Collections.emptySet());
    }
    return injectionSite;
  }

  /**
   * Get all fields of the class.
   *
   * @param type class type
   * @return set of fields
   */
  private static Set<Field> getAllFields(Class<?> type) {
    Preconditions.checkNotNull(type);

    Set<Field> result = new LinkedHashSet<Field>();
    collectFields(type, result);
    return result;
  }

  /**
   * Collect fields recursively, including inherited fields.
   */
  private static void collectFields(Class<?> type, Set<Field> fields) {
    // The recursion stops after Object, whose superclass is null.
    if (type == null) return;
    for (Field field : type.getDeclaredFields()) {
      fields.add(field);
    }
    collectFields(type.getSuperclass(), fields);
  }

  /**
   * Get all methods of the class.
   *
   * @param type class type
   * @return set of methods
   */
  private static Set<Method> getAllMethods(Class<?> type) {
    Preconditions.checkNotNull(type);

    Set<Method> result = new LinkedHashSet<Method>();
    collectMethods(type, result);
    return result;
  }

  /**
   * Collect methods recursively, including inherited methods.
   */
  private static void collectMethods(Class<?> type, Set<Method> methods) {
    if (type == null) return;
    for (Method method : type.getDeclaredMethods()) {
      methods.add(method);
    }
    collectMethods(type.getSuperclass(), methods);
  }

  /**
   * Find the first annotation which is flagged as qualifier.
   *
   * @param annotations array of annotations
   * @return the qualifier, if any, <code>null</code> otherwise
   */
  private static Annotation findQualifier(Annotation[] annotations) {
    for (Annotation annotation : annotations) {
      Class<?> annotationType = annotation.annotationType();
      // Qualifiers are recognized here by the Qualifier2 meta-annotation, whereas
      // Binding.Key.ofAnnotated looks for the jakarta Qualifier when it builds the key.
      Qualifier2 jiQualifier = annotationType.getAnnotation(Qualifier2.class);
      if (jiQualifier != null) {
        return annotation;
      }
    }
    return null;
  }

}
