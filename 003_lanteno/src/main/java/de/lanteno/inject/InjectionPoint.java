/*
 * Describes one value to inject into a field, constructor parameter or method parameter: the key
 * to resolve, the annotation that marked it, and whether it may stay null. Each constructor makes
 * its member accessible and derives the key from the type and annotations; BindingProvider reads
 * the key and the optional flag when it resolves dependencies.
 */
package de.lanteno.inject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

import de.lanteno.inject2.Injected;
import de.lanteno.inject.Binder.Binding;

/**
 * A point of injection (field, method, constructor)
 */
class InjectionPoint {

  /**
   * The annotation that caused the point to be found, either Inject or a qualifier; it is not part
   * of the key.
   */
  private final Annotation qualifier;

  private final Binding.Key key;

  private final Member member;

  private final boolean optional;

  InjectionPoint(Field field, Annotation qualifier, Annotation[] annotations) {
    // Lets BindingProvider later write private fields and call non-public constructors and methods
    // without access errors.
    if (!field.isAccessible()) {
      field.setAccessible(true);
    }
    this.member = field;
    // The key comes from the field's own declared annotations, so a Named value or a jakarta
    // qualifier on the field selects the binding.
    this.key = Binding.Key.ofAnnotated(field.getType(), field.getDeclaredAnnotations());
    this.qualifier = qualifier;
    optional = hasOptionalAnnotation(annotations);
  }

  InjectionPoint(Constructor<?> constructor, Class<?> type, Annotation qualifier, Annotation[] annotations) {
    if (!constructor.isAccessible()) {
      constructor.setAccessible(true);
    }
    this.member = constructor;
    // The key is built from all parameter annotations: a Named value becomes the name; otherwise
    // the first jakarta-qualified annotation becomes the qualifier; otherwise only the bare type
    // is used.
    this.key = Binding.Key.ofAnnotated(type, annotations);
    this.qualifier = qualifier;
    optional = hasOptionalAnnotation(annotations);
  }

  InjectionPoint(Method method, Class<?> type, Annotation qualifier, Annotation[] annotations) {
    if (!method.isAccessible()) {
      method.setAccessible(true);
    }
    this.member = method;
    this.key = Binding.Key.ofAnnotated(type, annotations);
    this.qualifier = qualifier;
    optional = hasOptionalAnnotation(annotations);
  }

  private static boolean hasOptionalAnnotation(Annotation[] annotations) {
    for (Annotation a : annotations) {
      // A point is optional when it carries Injected; resolution then supplies null instead of
      // failing when nothing is bound.
      if (a instanceof Injected) {
        return true;
      }
    }
    return false;
  }

  /**
   * Get the qualifier
   *
   * @return the qualifier annotation
   */
  public Annotation getQualifier() {
    return qualifier;
  }

  /**
   * Get the key of the binding to provide the injection
   *
   * @return the key
   */
  public Binding.Key getKey() {
    return key;
  }

  /**
   * Get the member (field, method, constructor)
   *
   * @return the member
   */
  public Member getMember() {
    return member;
  }

  /**
   * Is the injection optional/nullable?
   *
   * @return <code>true</code>, if the injection is optional
   */
  public boolean isOptional() {
    return optional;
  }

  @Override
  public String toString() {
    // Needs a non-null qualifier; BindingProvider passes one for every point it creates.
    return String.format(
        "Injection Point: [qualifier=%s, type=%s, member=%s, optional=%s]",
        qualifier.annotationType().getName(),
        key.type.getName(),
        getMemberName(member),
        optional);
  }

  private static String getMemberName(Member member) {
    // Constructors report the declaring class name as their name.
    if (member instanceof Field) return ((Field) member).getName();
    else if (member instanceof Method) return ((Method) member).getName();
    else if (member instanceof Constructor) return ((Constructor) member).getName();
    else return member.toString();
  }
}
