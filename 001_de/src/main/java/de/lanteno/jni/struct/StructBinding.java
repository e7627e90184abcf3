/*
 * Gathers the native-bindable methods of a Struct class into NativeMethodBindings kept sorted by
 * JNI symbol. The constructor runs two passes over the declared methods: the first counts bindable
 * methods per Java name, and the second builds each binding, marking it overloaded when its name
 * occurs more than once. While they are built, those bindings add their ifdef guards to this
 * object's targets, so targets is complete once construction ends.
 */
package de.lanteno.jni.struct;

import com.google.common.base.Preconditions;

import de.lanteno.jni.Struct;
import de.lanteno.jni.generate.IfdefGuard;
import de.lanteno.jni.generate.JniGenerator;
import de.lanteno.jni.generate.NativeMethod;
import de.lanteno.jni.generate.TypeDescriptor;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class StructBinding
{

    private Set<IfdefGuard> targets = new LinkedHashSet<>();

    private Set<String> names = new LinkedHashSet<>();

    /**
     * Methods with equal JNI symbols collapse to the first one added.
     */
    private Set<NativeMethodBinding> methods = new TreeSet<>(new MethodNameComparator(this));

    private Map<String, Integer> overloadCounts = new HashMap<>();

    private Class<? extends Struct> structClass;

    private JniGenerator context;

    public StructBinding(JniGenerator context, Class<? extends Struct> structClass)
    {
        this.context = context;
        Preconditions.checkNotNull(structClass);
        this.structClass = structClass;

        Method[] classMethods = structClass.getDeclaredMethods();
        // getDeclaredMethods returns no fixed order; sorting by signature text makes binding
        // creation order repeatable.
        Arrays.sort(classMethods, Comparator.comparing(Method::toString));

        // loop 1: count overloads, order is important only for loop2
        for (Method method : classMethods)
        {
            if (NativeMethod.isNativeBindable(method))
            {
                // Two bindable methods named get give a count of 2, so both bindings are flagged
                // overloaded; a lone size stays at 1.
                Integer overloadCount = overloadCounts.get(method.getName());
                if (overloadCount == null)
                {
                    overloadCounts.put(method.getName(), 1);
                }
                else
                {
                    overloadCounts.put(method.getName(), ++overloadCount);
                }
            }
        }
        // loop 2: process method, sort is important here for predictable output
        for (Method method : classMethods)
        {
            if (NativeMethod.isNativeBindable(method))
            {
                // Field initializers have already run, so the bindings can call addTarget on this
                // before the constructor returns.
                methods.add(new NativeMethodBinding(this, method, overloadCounts.get(method.getName()) > 1));
            }
        }
    }

    public JniGenerator getContext()
    {
        return context;
    }

    public TypeDescriptor createPointer()
    {
        return new TypeDescriptor(context, structClass);
    }

    public String getSimpleName()
    {
        return structClass.getSimpleName();
    }

    public String getPointerName()
    {
        // Builds a fresh descriptor on each call just to read its pointer name.
        return createPointer().getPointerName();
    }

    public String getShortName()
    {
        return structClass.getSimpleName();
    }

    public String getInternalName()
    {
        return structClass.getName().replace('.', '/');
    }

    public String getName()
    {
        return structClass.getName();
    }

    public void addTarget(IfdefGuard target) {
        if(!targets.contains(target)) {
            targets.add(target);
        }
    }

    public Set<IfdefGuard> getTargets() {
        return targets;
    }

    public Set<String> getNames() {
        return names;
    }

    public Set<NativeMethodBinding> getMethods()
    {
        return methods;
    }

}
