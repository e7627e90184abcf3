/*
 * Guava predicate that accepts any class assignable to the held type; for example, ArrayList.class
 * passes for List.class but List.class does not pass for ArrayList.class.
 */
package de.lanteno.base;

import com.google.common.base.Predicate;

class AssignableFromPredicate implements Predicate<Class<?>> {
  final Class type;

  AssignableFromPredicate(Class type) {
    this.type = type;
  }

  public boolean matches(Class<?> input) {
    return type.isAssignableFrom(input);
  }

  @Override
  public boolean apply(Class<?> input) {
    return matches(input);
  }
}
