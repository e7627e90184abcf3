/*
 * Checks an int-backed enum class and collects what code generation needs for it: the constant
 * names in declaration order and a descriptor for its value() method. Names and references added
 * later are kept sorted and deduplicated in TreeSets.
 */
package de.lanteno.jni.enums;

import com.google.common.base.Preconditions;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.codegen.JniMethodDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import lombok.SneakyThrows;

public class EnumInfo {
    private Set<String> names = new TreeSet<>();

    private Set<String> references = new TreeSet<>();

    private Class type;

    private List<String> enumNames = new ArrayList<>();

    private JniMethodDescriptor valueMethod;

    @SneakyThrows
    public EnumInfo(Class type) {
        Preconditions.checkNotNull(type);

        // The class must implement IntEnum and declare fromValue(int) itself. Failing either check
        // throws IllegalArgumentException before any field is set.
        Preconditions.checkArgument(IntEnum.class.isAssignableFrom(type));
        try {
            type.getDeclaredMethod("fromValue", int.class);
        } catch (NoSuchMethodException exc) {
            throw new IllegalArgumentException(
                    type.getName() + " is required to have a 'fromValue(int)' method");
        }

        this.type = type;

        // getEnumConstants returns the constants in declaration order, so enumNames follows the
        // order of the source.
        for (Object enumConstant : type.getEnumConstants()) {
            Enum e = (Enum) enumConstant;
            enumNames.add(e.name());
        }

        // value() must be declared on the class itself. Otherwise getDeclaredMethod throws
        // NoSuchMethodException, which @SneakyThrows lets escape without a throws clause.
        valueMethod = new EnumValueMethod(this,
                type.getDeclaredMethod("value"));
    }

    public String getSimpleName() {
        return type.getSimpleName();
    }

    public String getInternalName() {
        return type.getName().replace('.', '/');
    }

    public List<String> getEnumNames() {
        return enumNames;
    }

    public JniMethodDescriptor getValueMethod() {
        return valueMethod;
    }

    public void addName(String name) {
        this.names.add(name);
    }

    public Set<String> getNames() {
        return names;
    }

    public void addReference(String reference) {
        this.references.add(reference);
    }

    public Set<String> getReferences() {
        return references;
    }
}
