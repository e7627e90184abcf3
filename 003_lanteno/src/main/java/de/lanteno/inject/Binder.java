/*
 * Collects the bindings a module declares and later indexes them by key so the container can look
 * them up. A module calls the bind methods inside configure, and each call appends a Binding whose
 * fluent methods can still change its key and scope. The container then calls index once, after
 * configure returns, so keys changed by named or annotatedWith are stored under their final value.
 * Iteration keeps declaration order, while the index holds one binding per key.
 */
package de.lanteno.inject;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import jakarta.inject.Named;
import jakarta.inject.Qualifier;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Binding settings
 */
public class Binder implements Iterable<Binder.Binding> {

  /**
   * Every declared binding in declaration order, including ones whose key repeats;
   * Container.execute walks this list to find eager singletons.
   */
  private List<Binding> bindings = new ArrayList<Binding>();

  /**
   * Filled only by index; for a repeated key the later put replaces the earlier one, so the last
   * declaration wins on lookup.
   */
  private Map<Binding.Key, Binding> bindingsByKey = new LinkedHashMap<Binding.Key, Binding>();

  Binder() {
    // no-arg constructor
  }

  @SuppressWarnings("unchecked")
  public final <T> Binding bindToSupplier(Class<T> type, Supplier<? extends T> supplier) {
    Binding binding = new Binding(Binding.Key.of(type), supplier);
    bindings.add(binding);
    return binding;
  }

  @SuppressWarnings("unchecked")
  public final <T> Binding bindToImplementation(Class<T> type, Class<? extends T> impl) {
    Binding binding = new Binding(Binding.Key.of(type), impl);
    bindings.add(binding);
    return binding;
  }

  @SuppressWarnings("unchecked")
  public final <T> Binding bind(Class<T> type) {
    // Interfaces are rejected with IllegalArgumentException because a class bound to itself must
    // be constructible.
    Preconditions.checkArgument(!type.isInterface());
    return bindToImplementation(type, type);
  }

  /**
   * Get a binding for the given key
   *
   * @param key key
   * @return the binding
   */
  Binding getBinding(Binding.Key key) {
    // Returns null before index has run, or when this module declares nothing for the key.
    return bindingsByKey.get(key);
  }

  /**
   * Build the index of all bindings
   */
  void index() {
    for (Binding b : bindings) {
      bindingsByKey.put(b.key, b);
    }
  }

  @Override
  public Iterator<Binding> iterator() {
    return bindings.iterator();
  }

  public static class Binding {

    /**
     * Identity of a binding: the type plus an optional name and qualifier annotation type. name
     * and qualifier are mutable, so a key must not change after it has been put into a map, or its
     * hash bucket no longer matches.
     */
    public static class Key<T> {

      final Class<T> type;

      Class<Annotation> qualifier;

      String name;

      private Key(Class<T> type) {
        this.type = type;
      }

      public static <T> Key<T> of(Class<T> type) {
        return ofAnnotated(type, new Annotation[]{});
      }

      public static <T> Key<T> ofAnnotated(Class<T> type, Annotation[] annotations) {
        Preconditions.checkNotNull(type);
        Key<T> key = new Key<T>(type);
        for (Annotation annotation : annotations) {
          // Named is itself meta-annotated with the jakarta Qualifier, so it is tested first to
          // keep its value as a name instead of recording Named.class as the qualifier. Because of
          // the breaks, only the first matching annotation counts.
          if (annotation instanceof Named) {
            key.name = ((Named) annotation).value();
            break;
          }
          if (annotation.annotationType().getAnnotation(Qualifier.class) != null) {
            key.qualifier = (Class<Annotation>) annotation.annotationType();
            break;
          }
        }
        return key;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (o == null || getClass() != o.getClass()) {
          return false;
        }
        Key key = (Key) o;
        return Objects.equal(type, key.type) && Objects.equal(name, key.name)
            && Objects.equal(qualifier, key.qualifier);
      }

      @Override
      public int hashCode() {
        // Combines the same three fields that equals compares, using 0 for an absent name or
        // qualifier, so equal keys hash alike.
        int result = type.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (qualifier != null ? qualifier.hashCode() : 0);
        return result;
      }

    }

    Key key;

    Class<?> implementation;

    Supplier<?> supplier;

    boolean singleton;

    /**
     * Has effect only together with singleton, and only Container.execute reads it to create the
     * instance at startup.
     */
    boolean eager;

    public Binding(Key key, Class<?> impl) {
      Preconditions.checkNotNull(key.type);
      Preconditions.checkNotNull(impl);
      this.key = key;
      this.implementation = impl;
    }

    public Binding(Key key, Supplier<?> supplier) {
      Preconditions.checkNotNull(key.type);
      Preconditions.checkNotNull(supplier);
      this.key = key;
      this.supplier = supplier;
    }

    /**
     * Clears eager, so calling this after asEagerSingleton turns the binding back into a lazy
     * singleton.
     */
    public final Binding asSingleton() {
      singleton = true;
      eager = false;
      return this;
    }

    public final Binding asEagerSingleton() {
      singleton = true;
      eager = true;
      return this;
    }

    /**
     * Changes the shared key in place; this works only before index runs, because the index hashes
     * the key at that moment.
     */
    public final Binding named(String name) {
      key.name = name;
      return this;
    }

    public final Binding annotatedWith(Class<? extends Annotation> qualifier) {
      key.qualifier = (Class<Annotation>) qualifier;
      return this;
    }

    @Override
    public String toString() {
      return "Binding: [type=" + key.type + ", implementation=" + implementation + ", name=" + key.name + ", qualifier=" + key.qualifier + "]";
    }

  }

}
