/*
 * Orders native methods by comparing their JNI symbol strings; in a TreeSet, two methods with
 * equal symbols count as one, so the later one is dropped.
 */
package de.lanteno.jni.struct;

import de.lanteno.jni.generate.NativeMethod;

import java.util.Comparator;

/**
 * Compares native methods by their JNI symbol.
 */
class MethodNameComparator implements Comparator<NativeMethod>
{

    final StructBinding owner;

    MethodNameComparator(StructBinding owner)
    {
        this.owner = owner;
    }

    public int compareNames(NativeMethod m1, NativeMethod m2)
    {
        return m1.getJniSymbol().compareTo(m2.getJniSymbol());
    }

    @Override
    public int compare(NativeMethod m1, NativeMethod m2)
    {
        return compareNames(m1, m2);
    }

}
