/*
 * Gathers the native methods declared directly on a NativeLoader subclass into NativeMethod
 * descriptors sorted by JNI function name, and holds the name sets that those descriptors and
 * other code add to. Construction takes two passes: the first counts natives per Java method name,
 * and the second builds each NativeMethod with an overloaded flag that is true when that name
 * occurs more than once. NativeMethod gets its index through indexOfMethod, so indexes follow the
 * sorted order.
 */
package de.lanteno.jni.natives;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import de.lanteno.jni.NativeLoader;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class NativeClass {

    private Set<String> names = new TreeSet<>();

    private Set<String> extraNames = new TreeSet<>();

    private List<String> orderedNames = new ArrayList<>();

    private Class<? extends NativeLoader> type;

    /**
     * The comparator orders by JNI function name, so a second method whose name compares equal
     * counts as a duplicate and is not added.
     */
    private Set<NativeMethod> methods = new TreeSet<>(new NativeMethodComparator(this));

    private Map<String, Integer> overloadCounts = new HashMap<>();

    public NativeClass(Class<? extends NativeLoader> type) {
        Preconditions.checkNotNull(type);
        this.type = type;
        Method[] declaredMethods = type.getDeclaredMethods();

        // Every count must be final before any NativeMethod is built, because the flag depends on
        // the total. For example, two native foo overloads give foo=2 and both get true, while a
        // lone bar gets false.
        for (Method declaredMethod : declaredMethods) {
            if (Modifier.isNative(declaredMethod.getModifiers())) {
                Integer currentCount = overloadCounts.get(declaredMethod.getName());

                if (currentCount == null) {
                    overloadCounts.put(declaredMethod.getName(), 1);
                } else {
                    overloadCounts.put(declaredMethod.getName(), currentCount + 1);
                }
            }
        }

        for (Method declaredMethod : declaredMethods) {
            if (Modifier.isNative(declaredMethod.getModifiers())) {
                methods.add(
                        new NativeMethod(this, declaredMethod, overloadCounts.get(declaredMethod.getName()) > 1));
            }
        }
    }

    public String getSimpleName() {
        return this.type.getSimpleName();
    }

    public void addName(String name) {
        this.names.add(name);
    }

    public void addOrderedName(String name) {
        this.orderedNames.add(name);
    }

    public List<String> getOrderedNames() {
        return orderedNames;
    }

    public Set<String> getNames() {
        return names;
    }

    public Set<String> getExtraNames() {
        return extraNames;
    }

    public Set<NativeMethod> getMethods() {
        return methods;
    }

    int indexOfMethod(NativeMethod method) {
        // Scans the sorted set linearly, matching with equals. A method that is not in the set
        // throws IllegalArgumentException.
        int index = Iterables.indexOf(methods, Predicates.equalTo(method));
        Preconditions.checkArgument(index != -1);
        return index;
    }


}
