/*
 * Orders JNI method descriptors by JNI function name with String.compareTo, so a set built with it
 * sorts by that name and treats equal names as one element.
 */
package de.lanteno.jni.natives;

import de.lanteno.jni.codegen.JniMethodDescriptor;

import java.util.Comparator;

class NativeMethodComparator implements Comparator<JniMethodDescriptor> {

    final NativeClass owner;

    NativeMethodComparator(NativeClass owner) {
        this.owner = owner;
    }

    public int compareMethods(JniMethodDescriptor method, JniMethodDescriptor method2) {
        return method.getJniFunctionName().compareTo(method2.getJniFunctionName());
    }

    @Override
    public int compare(JniMethodDescriptor method, JniMethodDescriptor method2) {
        return compareMethods(method, method2);
    }
}
