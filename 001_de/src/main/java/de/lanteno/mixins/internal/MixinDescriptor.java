/*
 * Descriptor for a mixin class that also finds its injection points. It records every field
 * carrying a marker-annotated annotation and the first method with such parameters, and picks the
 * first public constructor with such parameters, falling back to the public no-argument
 * constructor. All of this is computed once in the constructor. instantiate registers the
 * callbacks when the class is generated, then calls the chosen constructor with arguments obtained
 * from the resolvers.
 */
package de.lanteno.mixins.internal;

import com.google.common.base.Preconditions;

import de.lanteno.mixins.ValueResolver;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.NoOp;

public class MixinDescriptor extends Descriptor<Object> {

    /**
     * Insertion order is kept: fields first, subclass before superclass, then at most one method.
     */
    private Set<InjectionTarget> injectionPoints = new LinkedHashSet<InjectionTarget>();

    /**
     * Never null once construction succeeds.
     */
    private InjectionTarget constructorPoint = null;

    public MixinDescriptor(Class<?> mixedInType, Class<?> mixinType) {
        super(mixedInType, mixinType);
        try {
            Preconditions.checkNotNull(mixinType, "mixinType must not be null");
            // Interfaces are rejected only after the base constructor has already processed the
            // type.
            Preconditions.checkArgument(!Modifier.isInterface(mixinType.getModifiers()),
                    "mixin type must not be an interface");

            Set<Field> fields = collectFields(mixinType);
            // Includes private and static fields of every class up to Object; only fields with a
            // marker-annotated annotation become injection points.
            for (Field field : fields) {
                Annotation[] annotations = field.getAnnotations();
                Annotation annotation = Annotations.findMetaAnnotation(annotations);
                if (annotation != null) {
                    DisplayActions injectionPoint = new DisplayActions(field, annotation, Annotations
                        .hasIgnoredMarker(annotations));
                    injectionPoints.add(new InjectionTarget(field, injectionPoint));
                }
            }

            Set<Method> methods = collectMethods(mixinType);
            for (Method method : methods) {
                Annotation[][] allParametersAnnotations = method.getParameterAnnotations();
                Class<?>[] parameterTypes = method.getParameterTypes();
                Set<DisplayActions> methodInjectionPoints = new LinkedHashSet<DisplayActions>();
                // Parameters without a marker annotation are skipped, so a method with two
                // annotated parameters out of three yields two entries.
                for (int i = 0; i < allParametersAnnotations.length; i++) {
                    Annotation annotation = Annotations.findMetaAnnotation(allParametersAnnotations[i]);
                    if (annotation != null) {
                        methodInjectionPoints.add(new DisplayActions(method, parameterTypes[i], annotation,
                                Annotations.hasIgnoredMarker(allParametersAnnotations[i])));
                    }
                }
                if (!methodInjectionPoints.isEmpty()) {
                    this.injectionPoints.add(new InjectionTarget(method,
                            methodInjectionPoints));
                    // Only the first method with annotated parameters is kept; later methods are
                    // not examined.
                    break;
                }
            }

            // For a generated class, parameter annotations are read from the superclass's public
            // constructors, because the generated constructors do not carry them.
            for (Constructor<?> constructor : Enhancer.isEnhanced(proxyType) ? proxyType.getSuperclass()
                    .getConstructors() : proxyType.getConstructors()) {
                // Maps each superclass constructor to the generated constructor with the same
                // parameter types; if none exists, NoSuchMethodException is rethrown unwrapped.
                Constructor<?> proxyConstructor = Enhancer.isEnhanced(proxyType) ? proxyType.getConstructor(constructor
                        .getParameterTypes()) : constructor;
                Annotation[][] allParametersAnnotations = constructor.getParameterAnnotations();
                Class<?>[] parameterTypes = constructor.getParameterTypes();
                Set<DisplayActions> constructorInjectionPoints = new LinkedHashSet<DisplayActions>();
                for (int i = 0; i < allParametersAnnotations.length; i++) {
                    Annotation annotation = Annotations.findMetaAnnotation(allParametersAnnotations[i]);
                    if (annotation != null) {
                        constructorInjectionPoints.add(new DisplayActions(proxyConstructor, parameterTypes[i],
                                annotation, Annotations.hasIgnoredMarker(allParametersAnnotations[i])));
                    }
                }
                if (!constructorInjectionPoints.isEmpty()) {
                    this.constructorPoint = new InjectionTarget(proxyConstructor,
                            constructorInjectionPoints);
                    break;
                }
            }
            // Without an annotated constructor, a public no-argument constructor is required, or
            // construction fails.
            if (constructorPoint == null) {
                Constructor<?> constructor = proxyType.getConstructor();
                this.constructorPoint = new InjectionTarget(constructor,
                        Collections.<DisplayActions> emptySet());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * Returns the live set rather than a copy.
     */
    public Set<InjectionTarget> getInjectionPoints() {
        return injectionPoints;
    }

    /**
     * Only the constructor target is used here; field and method injection points are left to
     * callers of getInjectionPoints. The owner becomes the proxy passed to the handler's invoke.
     */
    @Override
    Object instantiate(Object owner, ValueResolver... resolvers) {
        try {
            Object instance;
            if (Enhancer.isEnhanced(this.proxyType)) {
                Enhancer.registerCallbacks(this.proxyType, new Callback[] { new InvocationHandlerInterceptor(
                        owner), NoOp.INSTANCE
                        });
            }
            instance = ((Constructor) this.constructorPoint.getMember()).newInstance(this.constructorPoint
                    .resolveArguments(resolvers));
            return instance;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public String toString() {
        return "Mixin: " + "[type=" + proxyType + "]";
    }

    private static Set<Field> collectFields(final Class<?> clazz) {
        Preconditions.checkNotNull(clazz);
        Set<Field> collected = new LinkedHashSet<Field>();
        collectFieldsInto(clazz, collected);
        return collected;
    }

    private static void collectFieldsInto(Class<?> clazz, Set<Field> collected) {
        // Recursion ends after Object; fields declared in interfaces are not collected.
        if (clazz == null) {
            return;
        }
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            collected.add(field);
        }
        collectFieldsInto(clazz.getSuperclass(), collected);
    }

    private static Set<Method> collectMethods(final Class<?> clazz) {
        Preconditions.checkNotNull(clazz);
        Set<Method> collected = new LinkedHashSet<Method>();
        collectMethodsInto(clazz, collected);
        return collected;
    }

    private static void collectMethodsInto(Class<?> clazz, Set<Method> collected) {
        if (clazz == null) {
            return;
        }
        Method[] methods = clazz.getDeclaredMethods();
        // A method overridden in a subclass is collected once per declaring class, subclass first.
        for (Method method : methods) {
            collected.add(method);
        }
        collectMethodsInto(clazz.getSuperclass(), collected);
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException sneakyThrow(Throwable t) throws X {
        throw (X) t;
    }
}
