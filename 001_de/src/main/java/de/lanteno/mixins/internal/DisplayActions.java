package de.lanteno.mixins.internal;

import de.lanteno.mixins.InjectionPoint;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Member;

/**
 * One injection point of a mixin: an annotated field, or an annotated parameter of a method or
 * constructor. It is optional when its annotations carry the Ignored marker.
 */
class DisplayActions implements InjectionPoint {

    private final Member member;
    private final Class<?> type;
    private final Annotation annotation;
    private final boolean optional;

    DisplayActions(Field field, Annotation annotation, boolean optional) {
        this(field, field.getType(), annotation, optional);
    }

    DisplayActions(Member member, Class<?> type, Annotation annotation, boolean optional) {
        this.member = member;
        this.type = type;
        this.annotation = annotation;
        this.optional = optional;
    }

    @Override
    public Annotation getAnnotation() {
        return annotation;
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    @Override
    public boolean isOptional() {
        return optional;
    }

    @Override
    public Member getMember() {
        return member;
    }

    /**
     * The first non-null value the resolvers give, in their order; null for an optional point that
     * none resolves.
     */
    Object resolve(de.lanteno.mixins.ValueResolver... resolvers) {
        for (de.lanteno.mixins.ValueResolver resolver : resolvers) {
            Object value = resolver.resolve(this);
            if (value != null) {
                return value;
            }
        }
        if (optional) {
            return null;
        }
        throw new IllegalStateException("No value for injection point " + member + " (" + type.getName() + ")");
    }
}
