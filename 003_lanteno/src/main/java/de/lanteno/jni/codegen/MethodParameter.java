/*
 * Ties a parameter's name, optional alias and TypeInfo to its reflected Parameter. The constructor
 * builds a value converter, plus a component converter for arrays, and exposes both through
 * TypeSignature.
 */
package de.lanteno.jni.codegen;

import de.lanteno.jni.converters.TypeConverter;

import jakarta.annotation.Nonnull;

import java.lang.reflect.Parameter;

public class MethodParameter implements TypeSignature {

    private String name;
    private String alias;
    private TypeInfo type;
    private MethodBinding method;
    private final TypeConverter valueInfo;
    private final TypeConverter pointeeInfo;
    private final Parameter parameter;

    public MethodParameter(String name, TypeInfo type, Parameter parameter) {
        this(name, null, type, parameter);
    }

    public MethodParameter(String name, String alias, TypeInfo type, Parameter parameter) {
        this.name = name;
        this.alias = alias;
        this.type = type;
        this.valueInfo = new TypeConverter(this, type);
        // Array parameters also get a converter for their component type.
        this.pointeeInfo = type.isArray() ? new TypeConverter(this, type.getComponent()) : null;
        this.parameter = parameter;
    }

    /**
     * MethodBinding.addParameter calls this, so getMethod returns null until the parameter has
     * been added that way.
     */
    void setMethod(MethodBinding method) {
        this.method = method;
    }

    public MethodBinding getMethod() {
        return this.method;
    }

    public String getName() {
        return this.name;
    }

    public String getAlias() {
        return this.alias;
    }

    /**
     * Reads the jakarta Nonnull annotation from the reflected parameter passed at construction.
     */
    public boolean isNonNull() {
        return parameter.getAnnotation(Nonnull.class) != null;
    }


    @Override
    public TypeInfo getType() {
        return this.type;
    }

    @Override
    public TypeConverter getParamConverter() {
        return this.valueInfo;
    }

    /**
     * Null for non-array types, since the constructor builds a component converter only when the
     * type is an array.
     */
    @Override
    public TypeConverter getComponentConverter() {
        return this.pointeeInfo;
    }

}
