/*
 * Gives a tree value's text: a Displayable's display name, otherwise its toString result; a null
 * value throws NullPointerException.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.base.Displayable;

public class TreeValueConverter {

    public String textOf(Object userObject, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (userObject instanceof Displayable) {
            return ((Displayable) userObject).getDisplayName();
        }

        return userObject.toString();
    }
}
