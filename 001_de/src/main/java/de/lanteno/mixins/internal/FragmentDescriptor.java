/*
 * Descriptor for a Fragment subclass; only fixes the type parameter and keeps all base behaviour.
 */
package de.lanteno.mixins.internal;

import de.lanteno.mixins.Fragment;

public class FragmentDescriptor extends Descriptor<Fragment> {

    public FragmentDescriptor(Class<?> mixedInType, Class<? extends Fragment> fragmentType) {
        super(mixedInType, fragmentType);
    }

}
