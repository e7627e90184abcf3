/*
 * Describes a mixin implementation by its injection targets. These are the fields and methods in
 * its class chain whose annotations, or parameter annotations, include one of a Qualifier2-marked
 * type, plus one constructor chosen for creation. Constructor annotations are read on the
 * unproxied class and mapped to the generated counterpart when CompositeBase replaced the class.
 * createInstance registers the container's interceptor, then builds the instance through that
 * constructor with arguments resolved from the given resolvers.
 */
package de.lanteno.composite;

import com.google.common.base.Preconditions;

import de.lanteno.inject2.InjectionSite;
import de.lanteno.inject2.Resolver;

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

/**
 * Mixin implementation together with the injection targets found on its
 * fields, methods and constructors.
 */
public class Mixin extends CompositeBase<Object> {
    /**
     * Insertion-ordered, with fields first (subclass before superclass) and then methods.
     */
    private Set<InjectionTarget> members = new LinkedHashSet<InjectionTarget>();
    private InjectionTarget constructorMember = null;
    
    public Mixin(Class<?> interfaceType, Class<? extends Object> mixinType) {
        super(interfaceType, mixinType);
        
        try {
            Preconditions.checkNotNull(mixinType, "mixinType must not be null");
            Preconditions.checkArgument(!Modifier.isInterface(mixinType.getModifiers()), "mixin type must not be an interface");
            
            // A field counts when any of its annotations has a Qualifier2-marked type;
            // hasMarkerAnnotation records whether an Injected annotation sits beside it.
            for (Field field : collectFields(mixinType)) {
                final Annotation[] annotations = field.getAnnotations();
                final Annotation inj = AnnotationUtils.findMetaAnnotation(annotations);
                
                if (inj != null) {
                    DefaultInjectionPoint ip = new DefaultInjectionPoint(field, inj, AnnotationUtils.hasMarkerAnnotation(annotations));
                    members.add(new InjectionTarget(field, ip));
                }
            }
            
            for (Method method : collectMethods(mixinType)) {
                final Annotation[][] parameterAnnotations = method.getParameterAnnotations();
                final Class<?>[] parameterTypes = method.getParameterTypes();
                // TODO use an immutable collection here
                Set<InjectionSite> ips = new LinkedHashSet<InjectionSite>();
                
                // Only qualified parameters become sites: a method (String a, String b) with only
                // b qualified yields one site for index 1, and methods with none are skipped.
                for (int i = 0; i < parameterAnnotations.length; i++) {
                    final Annotation parameterAnnotation = AnnotationUtils.findMetaAnnotation(parameterAnnotations[i]);
                    if (parameterAnnotation != null) {
                        DefaultInjectionPoint ip = new DefaultInjectionPoint(method, parameterTypes[i], parameterAnnotation, 
                                AnnotationUtils.hasMarkerAnnotation(parameterAnnotations[i]));
                        ips.add(ip);
                    }
                }
                
                if (!ips.isEmpty()) {
                    // TODO use an immutable collection here
                    members.add(new InjectionTarget(method, ips));
                }
            }
            
            // For a generated class, annotations are read from the superclass constructors, while
            // con2 is the generated constructor with the same parameter types, which is the one
            // later invoked.
            Constructor<?>[] impl = null;
            if (Enhancer.isEnhanced(implType)) {
                impl = implType.getSuperclass().getConstructors();
            }
            else {
                impl = implType.getConstructors();
            }
            for (Constructor<?> constructor : impl) {
                final Constructor<?> con2;
                if (Enhancer.isEnhanced(implType)) {
                    con2 = implType.getConstructor(constructor.getParameterTypes());
                }
                else {
                    con2 = constructor;
                }
                final Annotation[][] parameterAnnotations = constructor.getParameterAnnotations();
                final Class<?>[] parameterTypes = constructor.getParameterTypes();
                Set<InjectionSite> ips = new LinkedHashSet<InjectionSite>();
                
                for (int i = 0; i < parameterAnnotations.length; i++) {
                    Annotation[] as = parameterAnnotations[i];
                    final Annotation parameterAnnotation = AnnotationUtils.findMetaAnnotation(as);
                    if (parameterAnnotation != null) {
                        DefaultInjectionPoint ip = new DefaultInjectionPoint(con2, parameterTypes[i], parameterAnnotation,
                                AnnotationUtils.hasMarkerAnnotation(parameterAnnotations[i]));
                        ips.add(ip);
                    }
                }
                
                // The first constructor in getConstructors order with at least one qualified
                // parameter wins; that order is unspecified, so two such constructors give no
                // fixed choice.
                if (!ips.isEmpty()) {
                    constructorMember = new InjectionTarget(con2, ips);
                    break;
                }
            }

            // fall back to the public no-arg constructor
            if (constructorMember == null) {
                // Throws NoSuchMethodException, rethrown unchecked, when implType has no public
                // no-arg constructor.
                Constructor<?> c = implType.getConstructor();
                constructorMember = new InjectionTarget(c, Collections.emptySet());
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public Set<InjectionTarget> getMembers() {
        return members;
    }

    @Override
    Object createInstance(Object container, Resolver... arg) {
        try {
            if (Enhancer.isEnhanced(implType)) {
                // Uses the same callback order as configureEnhancer, with the interceptor at 0 and
                // NoOp at 1; registration must precede construction so the new object picks them
                // up.
                Enhancer.registerCallbacks(implType, new Callback[] { new CompositeInterceptor(container), NoOp.INSTANCE });
            }

            // The fallback constructor carries an empty site set, so it is called with whatever
            // resolveArguments yields for no sites.
            return ((Constructor<?>) constructorMember.getMember()).newInstance(constructorMember.resolveArguments(arg));
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    @Override
    public String toString() {
        return "Mixin: [type=" + implType + "]";
    }

    private static Set<Field> collectFields(Class<?> c) {
        Preconditions.checkNotNull(c);
        Set<Field> result = new LinkedHashSet<Field>();
        collectFieldsInto(c, result);
        return result;
    }
    
    /**
     * Recurses through getSuperclass until null, so interfaces are never visited and subclass
     * fields come before superclass ones, private ones included.
     */
    private static void collectFieldsInto(Class<?> c, Set<Field> result) {
        if (c == null) {
            return;
        }
        
        for (Field field : c.getDeclaredFields()) {
            result.add(field);
        }
        
        collectFieldsInto(c.getSuperclass(), result);
    }

    private static Set<Method> collectMethods(Class<?> c) {
        Preconditions.checkNotNull(c);
        Set<Method> result = new LinkedHashSet<Method>();
        collectMethodsInto(c, result);
        return result;
    }
    
    /**
     * Uses the same walk for methods, declared at any visibility on each class level including
     * Object; an overridden method appears once per declaring class.
     */
    private static void collectMethodsInto(Class<?> c, Set<Method> result) {
        if (c == null) {
            return;
        }
        
        for (Method method: c.getDeclaredMethods()) {
            result.add(method);
        }
        
        collectMethodsInto(c.getSuperclass(), result);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
