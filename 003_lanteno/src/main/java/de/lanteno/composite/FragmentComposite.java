/*
 * A composite part whose implementation is a ValueHolder, so its instances can be chained by
 * CompositeInvocation.
 */
package de.lanteno.composite;

import de.lanteno.inject2.ValueHolder;

public class FragmentComposite extends CompositeBase<ValueHolder> {

    public FragmentComposite(Class<?> compositeType, Class<? extends ValueHolder> implType) {
        super(compositeType, implType);
    }
}
