/*
 * Collects the bindable methods that a `Struct` subclass declares and wraps each in a
 * `StructMethodBinding`. A first pass counts bindable methods per name. A second pass creates the
 * bindings, flagging a method as overloaded when its name was counted more than once. Each member
 * binding calls back into `addImport` while it is constructed, so imports accumulate here,
 * deduplicated and in first-insertion order. The struct class itself is exposed as the annotated
 * element for platform guarding.
 */
package de.lanteno.jni.structbinding;

import com.google.common.base.Preconditions;

import de.lanteno.jni.Struct;
import de.lanteno.jni.codegen.CodeGenerator;
import de.lanteno.jni.codegen.GuardedElement;
import de.lanteno.jni.codegen.Include;
import de.lanteno.jni.codegen.MethodBinding;
import de.lanteno.jni.codegen.TypeInfo;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Represents a binding to a struct.
 */
public class StructBinding implements GuardedElement {
    
    private Set<Include> imports = new LinkedHashSet<>();
    private Set<String> includes = new LinkedHashSet<>();
    // Bound methods of this class.
    private Set<StructMethodBinding> methods = new TreeSet<>(new MethodComparator());
    /**
     * Filled completely before any binding is created, because the overloaded flag needs each
     * name's final count.
     */
    private Map<String, Integer> overloadCounts = new HashMap<>();
    private Class<? extends Struct> structClass;
    private CodeGenerator context;
    
    /**
     * Creates an empty StructBinding.
     */
    public StructBinding(CodeGenerator context, Class<? extends Struct> structClass) {
    	this.context = context;
    	Preconditions.checkNotNull(structClass);
        this.structClass = structClass;
        // Collect for overload counts.
        Method[] declaredMethods = structClass.getDeclaredMethods();
        // Sorting by `toString` fixes the iteration order, because `getDeclaredMethods` returns
        // methods in no specified order.
        Arrays.sort(declaredMethods, Comparator.comparing(Method::toString));
        for (Method method: declaredMethods) {
            if (MethodBinding.isBindable(method)) {
                Integer count = overloadCounts.get(method.getName());
                if (count == null) {
                    overloadCounts.put(method.getName(), 1);
                } else {
                    // For example, two bindable `width` methods give a count of 2, so both are
                    // flagged overloaded, while a lone `height` gives 1 and is not.
                    overloadCounts.put(method.getName(), count+1);
                }
            }
        }
        // Store adapters for these methods.
        for (Method method: declaredMethods) {
            // This is the same test as in the counting loop, so the count lookup below always
            // finds an entry.
            if (MethodBinding.isBindable(method)) {
                // Register bound method.
                methods.add(new StructMethodBinding(this, method,
                					     overloadCounts.get(method.getName()) > 1));
            }
        }
    }

    public CodeGenerator getContext() {
    	return context;
    }

    public TypeInfo getType() {
    	return new TypeInfo(context, structClass);
    }
    
    public String getSimpleName() {
        return structClass.getSimpleName();
    }

    /**
     * Returns the type name of this class for struct declarations.
     */
    public String getTypeName() {
	// A new `TypeInfo` is built on each call and only its struct prefix is used.
	return getType().getStructPrefix();
    }
    
    public String getSimpleClassName() {
        return structClass.getSimpleName();
    }

    /**
     * Returns the pathname of the class to bind with dots (usually) replaced
     * with slashes.
     */
    public String getInternalName() {
        // A name such as `a.b.Outer$Inner` becomes `a/b/Outer$Inner`; the nested-class `$` is
        // kept.
        return structClass.getName().replace('.','/');
    }

    /**
     * Returns the fully qualified name of the class to bind, using dots as
     * delimiters.
     */
    public String getQualifiedName() {
        return structClass.getName();
    }

    public void addImport(Include importInfo) {
        // Equality of `Include` decides duplicates, so an equal include is kept once, in the
        // position where it was first added.
        if (!imports.contains(importInfo)) {
            imports.add(importInfo);
        }
    }

    public Set<Include> getImports() {
        return imports;
    }
    
    public Set<String> getIncludes() {
	return includes;
    }
    
    public Set<StructMethodBinding> getMethods() {
        return methods;
    }

    /**
     * The set uses this ordering for identity as well, so two bindings whose JNI function names
     * compare equal count as one element and only the first is kept. Non-`MethodBinding` arguments
     * fail the cast.
     */
    private class MethodComparator implements Comparator {
        public int compareByName(MethodBinding m1, MethodBinding m2) {
            return m1.jniFunctionName().compareTo(m2.jniFunctionName());
        }
    
        @Override
        public int compare(Object o1, Object o2) {
            return compareByName((MethodBinding)o1, (MethodBinding)o2);
        }
    }

    @Override
    public AnnotatedElement getElement() {
    	// Guard information is read from annotations on the struct class itself.
    	return structClass;
    }
    
}
