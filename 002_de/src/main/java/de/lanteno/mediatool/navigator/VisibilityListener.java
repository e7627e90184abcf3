/*
 * Drop hover listener that expands the navigator panel when a hover starts and collapses it when
 * the hover ends.
 */
package de.lanteno.mediatool.navigator;

class VisibilityListener implements DropHoverListener {
    final NavigatorPanel view;
    final Navigator navigator;

    VisibilityListener(Navigator navigator, NavigatorPanel view) {
        this.navigator = navigator;
        this.view = view;
    }

    @Override
    public void onHoverEnd() {
        view.setExpanded(false);
    }

    @Override
    public void onHoverStart() {
        view.setExpanded(true);
    }
}
