package de.lanteno.mixins.internal;

import de.lanteno.mixins.ValueResolver;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A field, method or constructor of a mixin together with its injection points in parameter
 * order.
 */
class InjectionTarget {

    private final Member member;
    private final List<DisplayActions> points;

    InjectionTarget(Field field, DisplayActions point) {
        this.member = field;
        this.points = Collections.singletonList(point);
    }

    InjectionTarget(Member member, Set<DisplayActions> points) {
        this.member = member;
        this.points = new ArrayList<>(points);
    }

    Member getMember() {
        return member;
    }

    Object[] resolveArguments(ValueResolver... resolvers) {
        Object[] values = new Object[points.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = points.get(i).resolve(resolvers);
        }
        return values;
    }

    /**
     * Sets the field, or calls the method, of the given instance with the resolved values.
     */
    void inject(Object instance, ValueResolver... resolvers) throws ReflectiveOperationException {
        Object[] values = resolveArguments(resolvers);
        if (member instanceof Field) {
            Field field = (Field) member;
            field.setAccessible(true);
            field.set(instance, values[0]);
        } else if (member instanceof Method) {
            Method method = (Method) member;
            method.setAccessible(true);
            method.invoke(instance, values);
        }
    }
}
