/*
 * Instances come only from the three factories. of, and ofAnnotation with Platform.Any, leave
 * guard and macro null, and isGuarded tests the guard alone. Sorting and equality ignore the case
 * of the header name.
 */
package de.lanteno.jni.codegen;

import de.lanteno.jni.Platform;
import de.lanteno.jni.PlatformTarget;

import java.util.Objects;

/**
 * Captures a C header include line to be added to a native
 * header or implementation. Include lines may be enclosed in C guards (e.g. #ifdef).
 */
public class Include implements Comparable {

    private final String header;
    private final String guard;
    private final String macro;

    private Include(String header, String guard, String macro) {
        this.header = header;
        this.guard = guard;
        this.macro = macro;
    }

    public static Include of(String header) {
        return new Include(header, null, null);
    }

    /**
     * The PlatformTarget's name is the header; Platform.Any means no guard, and any other platform
     * means an #ifdef on its macro.
     */
    public static Include ofAnnotation(PlatformTarget pt) {
        if (pt.platform() == Platform.Any) {
            return new Include(pt.name(), null, null);
        }
        return new Include(pt.name(), "#ifdef", pt.platform().getMacro());
    }

    public static Include ofGuarded(String header, String guard, String macro) {
        return new Include(header, guard, macro);
    }

    public String getHeader() {
        return header;
    }

    public boolean isGuarded() {
        return guard != null;
    }

    public String getGuard() {
        return guard;
    }

    public String endGuard() {
        return "#endif";
    }

    public String getMacro() {
        return macro;
    }

    /**
     * Compares header names only, in lower case, so "jni.h" sorts before "JNIUtil.h" because '.'
     * is below 'u'; guard and macro play no part, and a null argument throws NullPointerException.
     */
    public int compareByHeader(Include o) {
        if (o == null) {
            throw new NullPointerException();
        }
        return this.header.toLowerCase().compareTo(o.header.toLowerCase());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Include other = (Include) obj;

        // Header case is ignored but guard and macro must match exactly: "JNIUtil.h" and
        // "jniutil.h" without guards are equal, while the same header with and without #ifdef are
        // not.
        return (header.equalsIgnoreCase(other.header) && Objects.equals(guard, other.guard)
                && Objects.equals(macro, other.macro));
    }

    @Override
    public int hashCode() {
        return Objects.hash(header, guard, macro);
    }

    @Override
    public String toString() {
        return "value: " + header + ", " + guard + " " + macro;
    }

    @Override
    public int compareTo(Object o) {
        // Raw Comparable: any argument that is not an Include throws ClassCastException.
        return compareByHeader((Include) o);
    }

}
