/*
 * Immutable description of one injection site: the member to set, invoke or construct through, the
 * value type wanted, the marking annotation and whether a missing value is allowed. Each
 * constructor makes its member accessible first, so later reflective set or invoke calls also work
 * on non-public members.
 */
package de.lanteno.composite;

import de.lanteno.inject2.InjectionSite;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

public class DefaultInjectionPoint implements InjectionSite {

    private final Annotation annotation;
    private final Class<?> type;
    private final Member member;
    private final boolean optional;

    DefaultInjectionPoint(final Field member, final Annotation annotation, final boolean optional) {

        if (!member.isAccessible()) {
            member.setAccessible(true);
        }

        this.member = member;
        // For fields the wanted type is the field's declared type; the constructor and method
        // variants take it from the caller.
        this.type = member.getType();
        this.annotation = annotation;
        this.optional = optional;
    }

    DefaultInjectionPoint(final Constructor member, final Class<?> type, final Annotation annotation, final boolean optional) {

        if (!member.isAccessible()) {
            member.setAccessible(true);
        }

        this.member = member;
        this.type = type;
        this.annotation = annotation;
        this.optional = optional;
    }

    DefaultInjectionPoint(final Method member, final Class<?> type, final Annotation annotation, final boolean optional) {

        if (!member.isAccessible()) {
            member.setAccessible(true);
        }

        this.member = member;
        this.type = type;
        this.annotation = annotation;
        this.optional = optional;
    }

    @Override
    public Annotation annotation() {
        return annotation;
    }

    @Override
    public Class<?> type() {

        return type;
    }

    @Override
    public Member member() {

        return member;
    }

    @Override
    public boolean isOptional() {

        return optional;
    }

    @Override
    public String toString() {

        return String.format("Injection Point: [annotation=%s, type=%s, member=%s]", annotation.annotationType().getName(), type.getName(), nameOf(member));
    }

    /**
     * Constructor.getName yields the declaring class's name, so constructor sites print as that
     * class name.
     */
    private static String nameOf(Member member) {

        if (member instanceof Field) {
            return ((Field)member).getName();
        }
        if (member instanceof Method) {
            return ((Method)member).getName();
        }
        if (member instanceof Constructor) {
            return ((Constructor)member).getName();
        }
        return member.toString();
    }
}
