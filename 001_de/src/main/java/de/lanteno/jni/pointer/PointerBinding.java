/*
 * Describes one TypedPointer subclass for the JNI generator: it builds TypeDescriptors for that
 * class, reports its names, and collects the IfdefGuard targets it depends on, in first-added
 * order and without duplicates.
 */
package de.lanteno.jni.pointer;

import com.google.common.base.Preconditions;

import de.lanteno.jni.TypedPointer;
import de.lanteno.jni.generate.IfdefGuard;
import de.lanteno.jni.generate.JniGenerator;
import de.lanteno.jni.generate.TypeDescriptor;

import java.util.LinkedHashSet;
import java.util.Set;

public class PointerBinding
{

    private Set<IfdefGuard> targets = new LinkedHashSet<>();
    private final Class<? extends TypedPointer> pointerClass;
    private JniGenerator context;

    public PointerBinding(JniGenerator context, Class<? extends TypedPointer> pointerClass)
    {
        this.context = context;
        Preconditions.checkNotNull(pointerClass);
        this.pointerClass = pointerClass;
    }

    /**
     * Each call builds a new descriptor bound to the generator context.
     */
    public TypeDescriptor createPointer()
    {
        return new TypeDescriptor(context, pointerClass);
    }

    public void addTarget(IfdefGuard target) {
        if(!targets.contains(target)) {
            targets.add(target);
        }
    }

    public Set<IfdefGuard> getTargets() {
        return targets;
    }

    public String getSimpleName()
    {
        return pointerClass.getSimpleName();
    }

    public String getInternalName()
    {
        // Gives the JVM internal form, so a.b.Ptr becomes a/b/Ptr.
        return pointerClass.getName().replace('.', '/');
    }

    public String getName()
    {
        return pointerClass.getName();
    }

}
