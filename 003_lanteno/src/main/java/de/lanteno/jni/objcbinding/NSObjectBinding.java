package de.lanteno.jni.objcbinding;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import de.lanteno.jni.codegen.CodeGenerator;
import de.lanteno.jni.codegen.Include;
import de.lanteno.jni.codegen.MethodBinding;
import de.lanteno.jni.codegen.TypeInfo;
import de.lanteno.jni.objc.NSObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Represents a binding to an NSObject or a subclass.
 */
public class NSObjectBinding {
    
    /**
     * Insertion order is kept and duplicate entries are dropped, so generated import lines come
     * out in the order they were first added.
     */
    private Set<Include> imports = new LinkedHashSet<>();
    private Set<String> includes = new LinkedHashSet<>();
    private List<String> declarations = new ArrayList<> ();
    // Bound methods of this class.
    private Set<NSMethodBinding> methods = new TreeSet<> (new MethodComparator());
    /**
     * Maps a method name to the number of bindable declared methods that carry that name.
     */
    private Map<String, Integer> overloadCounts = new HashMap<> ();
    private Class<? extends NSObject> objcClass;
    private CodeGenerator context;
    
    /**
     * Creates an empty NSObjectBinding.
     * @param objcClass The Java class that encapsulates this entity.
     */
    public NSObjectBinding(CodeGenerator context, Class<? extends NSObject> objcClass) {
    	this.context = context;
    	Preconditions.checkNotNull(objcClass);
        this.objcClass = objcClass;
        // Collect for overload counts.
        Method[] declaredMethods = objcClass.getDeclaredMethods();
        // getDeclaredMethods returns methods in no fixed order. Sorting by signature makes
        // counting and registration repeatable from run to run.
        Arrays.sort(declaredMethods, Comparator.comparing(Method::toString));
        // Counting runs as a separate pass before any binding is built, because each binding must
        // know up front whether its name is overloaded.
        for (Method method: declaredMethods) {
	    if (MethodBinding.isBindable(method)) {
		Integer count = overloadCounts.get(method.getName());
		if (count == null) {
		    overloadCounts.put(method.getName(), 1);
		} else {
		    overloadCounts.put(method.getName(), count+1);
		}
	    }
        }
        // Store adapters for these methods.
        for (Method method: declaredMethods) {
	    // A method counts as overloaded only when more than one bindable method shares its name,
	    // for example two native "init" methods.
	    if (MethodBinding.isBindable(method)) {
		// Register bound method.
		methods.add(new NSMethodBinding(this, method,
						overloadCounts.get(method.getName()) > 1));
	    }
        }
    }

    /**
     * Returns the assigned providing method index.
     */
    int methodIndex(NSMethodBinding method) {
	// The index is the method's position in jniFunctionName order. A method that is not in this
	// binding throws IllegalArgumentException.
	int index = Iterables.indexOf(methods,
				       Predicates.equalTo(method));
	Preconditions.checkArgument(index != -1);
	return index;
    }

    public CodeGenerator getContext() {
    	return context;
    }

    public TypeInfo getType() {
    	return new TypeInfo(context, objcClass);
    }
    
    public String getSimpleName() {
        return objcClass.getSimpleName();
    }

    /**
     * Returns the type name of this class for struct declarations.
     */
    public String getTypeName() {
	return getType().getStructPrefix();
    }
    
    public String getSimpleClassName() {
        return objcClass.getSimpleName();
    }

    /**
     * Returns the pathname of the class to bind with dots (usually) replaced
     * with slashes.
     */
    public String getInternalName() {
        // For example, "a.b.C" becomes "a/b/C". A nested class keeps its '$', so "a.b.C$D" becomes
        // "a/b/C$D".
        return objcClass.getName().replace('.','/');
    }

    /**
     * Returns the fully qualified name of the class to bind, using dots as
     * delimiters.
     */
    public String getQualifiedName() {
        return objcClass.getName();
    }

    public void addImport(Include importInfo) {
        if (!imports.contains(importInfo)) {
            imports.add(importInfo);
        }
    }

    public void addDeclaration(String declaration) {
	// The list is deduplicated with a linear search and keeps the order of first addition.
	if (!declarations.contains(declaration))
	    declarations.add(declaration);
    }

    /**
     * This returns the live list, so callers that change it change this binding.
     */
    public List<String> getDeclarations() {
	return declarations;
    }
    
    public Set<Include> getImports() {
        return imports;
    }
    
    public Set<String> getIncludes() {
	return includes;
    }
    
    public Set<NSMethodBinding> getMethods() {
        return methods;
    }

    /**
     * The ordering is by JNI function name only. Two methods with equal names compare as equal,
     * and the TreeSet keeps whichever was added first. Elements that are not a MethodBinding throw
     * ClassCastException.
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
    
}
