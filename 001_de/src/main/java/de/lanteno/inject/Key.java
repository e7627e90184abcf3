/*
 * Identifies a binding by its class plus an optional @Named name or qualifier annotation type. Two
 * keys are equal only when all three match, and Container2 and Bindings2 use keys as hash map
 * keys.
 */
package de.lanteno.inject;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.lang.annotation.Annotation;

import javax.inject.Named;
import javax.inject.Qualifier;

public class Key<T> {

    final Class<T> type;
    Class<Annotation> qualifier;
    String name;

    Key(Class<T> type) {
        this.type = type;
    }

    public static <T> Key<T> of(Class<T> type) {
        return of(type, new Annotation[0]);
    }

    public static <T> Key<T> of(Class<T> type, Annotation[] annotations) {
        Preconditions.checkNotNull(type);
        Key<T> key = new Key<>(type);
        for (Annotation annotation : annotations) {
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
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Key key = (Key) o;

        return Objects.equal(this.type, key.type)
                && Objects.equal(this.name, key.name)
                && Objects.equal(this.qualifier, key.qualifier);
    }

    @Override
    public int hashCode() {
        // The name and qualifier feed the hash, so a key must not change after it is put into a
        // hash map.
        int result = type.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (qualifier != null ? qualifier.hashCode() : 0);
        return result;
    }
}
