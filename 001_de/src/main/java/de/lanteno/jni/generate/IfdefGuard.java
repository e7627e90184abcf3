/*
 * Pairs a header name such as jni.h with an optional preprocessor guard symbol; the generator
 * builds these as include targets for the bindings, either unguarded or tied to a platform's
 * ifdef. Equality, hashing and ordering look only at the value, compared case-insensitively, so
 * "JNI.h" and "jni.h" count as equal even when their guards differ.
 */
package de.lanteno.jni.generate;

public class IfdefGuard implements Comparable {

    private String value;
    private String ifdef;

    private IfdefGuard(String value, String ifdef) {
        this.value = value;
        this.ifdef = ifdef;
    }

    public static IfdefGuard ofValue(String value) {
        return new IfdefGuard(value, null);
    }

    public static IfdefGuard ofValueAndIfdef(String value, String ifdef) {
        return new IfdefGuard(value, ifdef);
    }

    public String getValue() {
        return value;
    }

    public boolean hasIfdef() {
        return ifdef != null;
    }

    public String getIfdef() {
        return ifdef;
    }

    /**
     * A null argument throws rather than being ordered, so sorting a list that holds null fails;
     * "Pointer.h" sorts before "stdint.h" because both are lowercased first.
     */
    public int compareValue(IfdefGuard o) {
        if (o == null)
            throw new NullPointerException();
        else
            return this.value.toLowerCase().compareTo(o.value.toLowerCase());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IfdefGuard that = (IfdefGuard) o;
        return this.value.toLowerCase().equals(that.value.toLowerCase());
    }

    @Override
    public int hashCode() {
        return value.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return "ifdef value: " + value + ", ifdef: " + ifdef;
    }

    @Override
    public int compareTo(Object o) {
        return compareValue((IfdefGuard) o);
    }
}
