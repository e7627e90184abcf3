package de.lanteno.mediatool.controls;

import de.lanteno.mixins.Binding2;

/**
 * Action tied to one ExtensionFilter; refreshSelectedState copies the filter's active flag into
 * the selected state.
 */
@Binding2(FilterActionImpl.class)
public interface FilterAction extends ComponentAwareAction {

    ExtensionFilter getFilter();

    void setFilter(ExtensionFilter filter);

    void refreshSelectedState();
}
