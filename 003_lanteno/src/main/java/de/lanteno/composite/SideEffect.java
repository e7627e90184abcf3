/*
 * Fragment built from a type and a mixin class, matched to methods by Composite.build.
 */
package de.lanteno.composite;

import de.lanteno.inject2.Mixin;

public class SideEffect extends CompositeBase<Mixin> {

    public SideEffect(final Class<?> type, final Class<? extends Mixin> mixinType) {
        super(type, mixinType);
    }
}
