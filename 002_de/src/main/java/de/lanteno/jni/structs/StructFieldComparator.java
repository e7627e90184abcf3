/*
 * Orders struct field descriptors by JNI function name with String.compareTo. A TreeSet using it
 * keeps one field per name and drops any later field whose name compares equal.
 */
package de.lanteno.jni.structs;

import de.lanteno.jni.codegen.JniMethodDescriptor;

import java.util.Comparator;

class StructFieldComparator implements Comparator<JniMethodDescriptor> {

    final StructInfo owner;

    StructFieldComparator(StructInfo owner) {
        this.owner = owner;
    }

    public int compareMethods(JniMethodDescriptor field, JniMethodDescriptor field2) {
        return field.getJniFunctionName().compareTo(field2.getJniFunctionName());
    }

    @Override
    public int compare(JniMethodDescriptor field, JniMethodDescriptor field2) {
        return compareMethods(field, field2);
    }
}
