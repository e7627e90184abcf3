/*
 * Resolves FieldMarker-annotated injection sites inside a composite. A site whose type the
 * composite type satisfies gets the enhanced object itself; otherwise it gets the instance of the
 * first mixin whose implementation fits the type.
 */
package de.lanteno.composite;

import de.lanteno.inject2.InjectionSite;
import de.lanteno.inject2.Resolver;
import de.lanteno.proxy.FieldMarker;

import java.util.Map;

public class CompositeResolver implements Resolver {

    private final Composite composite;
    private final Object self;
    private final Map<Mixin,Object> mixinInstances;

    public CompositeResolver(final Composite composite, final Object self, final Map<Mixin,Object> mixinInstances) {
        this.composite = composite;
        this.self = self;
        this.mixinInstances = mixinInstances;
    }

    @Override
    public Object resolve(InjectionSite injectionPoint) {
        if (!FieldMarker.class.isAssignableFrom(injectionPoint.annotation().annotationType())) {
            // Null means no value, which makes resolveArguments fail for a non-optional site
            // unless an earlier resolver already answered.
            return null;
        }
        Class<?> type = injectionPoint.type();
        if (type.isAssignableFrom(composite.getType())) {
            return self;
        }
        Mixin mixin = composite.mixinFor(type);
        if (mixin == null) {
            return null;
        }
        return mixinInstances.get(mixin);
    }
}
