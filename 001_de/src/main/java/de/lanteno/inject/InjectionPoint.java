/*
 * Describes one value to inject: the field, method or constructor it belongs to, the Key looked up
 * for it, the annotation that selected it, and whether it is optional. Provider2 creates these
 * while scanning a class and resolves each one into a field value or a call argument.
 */
package de.lanteno.inject;

import de.lanteno.mixins.Ignored;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

class InjectionPoint {
    private final Annotation qualifier;
    private final Key key;
    private final Member member;
    private final boolean optional;

    InjectionPoint(Field field, Annotation qualifier, Annotation[] annotations) {
        // Private members are made accessible here so that later set, invoke and newInstance calls
        // on them succeed.
        if (!field.isAccessible()) {
            field.setAccessible(true);
        }
        member = field;
        // A field's key comes from its own declared annotations, so a @Named field looks up the
        // named binding.
        key = Key.of(field.getType(), field.getDeclaredAnnotations());
        this.qualifier = qualifier;
        optional = hasOptionalAnnotation(annotations);
    }

    InjectionPoint(Constructor constructor, Class<?> type, Annotation qualifier, Annotation[] annotations) {
        if (!constructor.isAccessible()) {
            constructor.setAccessible(true);
        }
        member = constructor;
        key = Key.of(type, annotations);
        this.qualifier = qualifier;
        optional = hasOptionalAnnotation(annotations);
    }

    InjectionPoint(Method method, Class<?> type, Annotation qualifier, Annotation[] annotations) {
        if (!method.isAccessible()) {
            method.setAccessible(true);
        }
        member = method;
        key = Key.of(type, annotations);
        this.qualifier = qualifier;
        optional = hasOptionalAnnotation(annotations);
    }

    private static boolean hasOptionalAnnotation(Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            if (annotation instanceof Ignored) {
                return true;
            }
        }
        return false;
    }

    public Annotation getQualifier() {
        return qualifier;
    }

    public Key getKey() {
        return key;
    }

    public Member getMember() {
        return member;
    }

    public boolean isOptional() {
        return optional;
    }

    @Override
    public String toString() {
        return String.format("Injection Point: " + "[qualifier=%s, type=%s, member=%s, optional=%s]", qualifier
                .annotationType()
                .getName(), key.type.getName(), memberName(member), optional);
    }

    /**
     * For a constructor, this is the declaring class's name.
     */
    private static String memberName(Member member) {
        if (member instanceof Field) {
            return ((Field) member).getName();
        }
        else if (member instanceof Method) {
            return ((Method) member).getName();
        }
        else if (member instanceof Constructor) {
            return ((Constructor) member).getName();
        }
        else {
            return member.toString();
        }
    }
}
