/*
 * Collects the native methods declared directly on a Struct subclass as StructField descriptors
 * sorted by JNI function name, and exposes names derived from the class. It first counts natives
 * per method name, then builds each field with an overloaded flag that is set when the name
 * appears more than once. Each StructField registers handler names through addName while it is
 * being built, so names fills during construction.
 */
package de.lanteno.jni.structs;

import com.google.common.base.Preconditions;

import de.lanteno.jni.Struct;
import de.lanteno.jni.codegen.JniType;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class StructInfo {
    private Set<String> names = new TreeSet<>();

    private Set<String> references = new TreeSet<>();

    /**
     * Fields are ordered and deduplicated by JNI function name through the comparator.
     */
    private Set<StructField> fields = new TreeSet<>(new StructFieldComparator(this));

    private Map<String, Integer> nativeCounts = new HashMap<>();

    private Class<? extends Struct> type;

    public StructInfo(Class<? extends Struct> type) {
        Preconditions.checkNotNull(type);
        this.type = type;
        Method[] declaredMethods = type.getDeclaredMethods();

        // Counting finishes before any field is built. A getter x() and a setter x(int) give x=2,
        // so both are flagged as overloaded.
        for (Method declaredMethod : declaredMethods) {
            if (Modifier.isNative(declaredMethod.getModifiers())) {
                Integer currentCount = nativeCounts.get(declaredMethod.getName());

                if (currentCount == null) {
                    nativeCounts.put(declaredMethod.getName(), 1);
                } else {
                    nativeCounts.put(declaredMethod.getName(), currentCount + 1);
                }
            }
        }

        for (Method declaredMethod : declaredMethods) {
            if (Modifier.isNative(declaredMethod.getModifiers())) {
                fields.add(new StructField(this, declaredMethod, nativeCounts.get(declaredMethod.getName()) > 1));
            }
        }
    }

    public JniType getTypeInfo() {
        return new JniType(type);
    }

    public String getSimpleName() {
        return this.type.getSimpleName();
    }

    /**
     * Returns the struct prefix of a JniType that is built anew from the class on each call.
     */
    public String getJniTypeName() {
        return this.getTypeInfo().structPrefix();
    }


    public String getDisplayName() {
        return this.type.getSimpleName();
    }

    public String getInternalName() {
        // Slash form of the binary name, e.g. a.b.Point gives a/b/Point.
        return this.type.getName().replace('.', '/');
    }

    public void addName(String name) {
        this.names.add(name);
    }

    public Set<String> getNames() {
        return names;
    }

    public Set<String> getReferences() {
        return references;
    }

    public Set<StructField> getFields() {
        return fields;
    }
}
