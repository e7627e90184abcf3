package de.lanteno.mediatool.tagedit;

import de.lanteno.mixins.binding.Binding2;

import javax.swing.Action;

@Binding2(
        implementation = RemoveTagActionImpl.class
)
public interface RemoveTagAction extends Action {
}
