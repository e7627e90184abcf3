package de.lanteno.jni.pointerbinding;

import com.google.common.base.Preconditions;

import de.lanteno.jni.PlatformSpec;
import de.lanteno.jni.TypedPointer;
import de.lanteno.jni.codegen.CodeGenerator;
import de.lanteno.jni.codegen.Include;
import de.lanteno.jni.codegen.TypeInfo;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Represents a binding to a typed pointer.
 */
public class TypedPointerBinding {
    
    /**
     * Ordered and free of duplicates, so include lines are emitted once each, in first-added
     * order.
     */
    private Set<Include> imports = new LinkedHashSet<>();
    private final Class<? extends TypedPointer> pointerClass;
    private CodeGenerator context;
    
    /**
     * Creates a TypedPointerBinding.
     */
    public TypedPointerBinding(CodeGenerator context, Class<? extends TypedPointer> pointerClass) {
    	this.context = context;
    	// Only pointerClass is checked for null. A null context is accepted as given.
    	Preconditions.checkNotNull(pointerClass);
    	this.pointerClass = pointerClass;
    }

    public TypeInfo getType() {
    	return new TypeInfo(context, pointerClass);
    }

    public void addImport(Include importLine) {
        if (!imports.contains(importLine)) {
            imports.add(importLine);
        }
    }

    public Set<Include> getImports() {
        return imports;
    }

    public String getSimpleName() {
        return pointerClass.getSimpleName();
    }

    /**
     * Returns the pathname of the class to bind with dots (usually) replaced
     * with slashes.
     */
    public String getInternalName() {
    	// For example, "a.b.Ptr" becomes "a/b/Ptr".
    	return pointerClass.getName().replace('.','/');
    }

    /**
     * Returns the fully qualified name of the class to bind, using dots as
     * delimiters.
     */
    public String getQualifiedName() {
        return pointerClass.getName();
    }

    /**
     * Returns whether this type binding is enabled only for certain platforms.
     */
    public boolean isGuarded() {
        // The guard getters read the PlatformSpec annotation directly. Call them only when this
        // returns true, or getAnnotation yields null and they throw NullPointerException.
        return pointerClass.isAnnotationPresent(PlatformSpec.class);
    }

    /**
     * Returns the first guard part.
     */
    public String getGuardStart() {
        // A strict PlatformSpec emits "#ifndef" for the macro, and a non-strict one emits
        // "#ifdef".
        return pointerClass.getAnnotation(PlatformSpec.class).strict() ?
            "#ifndef" : "#ifdef";
    }

    /**
     * Returns the second guard part.
     */
    public String getGuardEnd() {
        return "#endif";
    }

    /**
     * Returns the macro to be tested in the guard.
     */
    public String getGuardMacro() {
    	return pointerClass.getAnnotation(PlatformSpec.class).platform().getMacro();
    }
    
}
