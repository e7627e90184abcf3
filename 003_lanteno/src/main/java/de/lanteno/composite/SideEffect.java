package de.lanteno.composite;

import de.lanteno.composite.SideEffectFragment;

/**
 * Binds a side-effect fragment class to a type through CompositeBase.
 */
public class SideEffect extends CompositeBase<SideEffectFragment> {

    public SideEffect(final Class<?> type, final Class<? extends SideEffectFragment> mixinType) {
        super(type, mixinType);
    }
}
