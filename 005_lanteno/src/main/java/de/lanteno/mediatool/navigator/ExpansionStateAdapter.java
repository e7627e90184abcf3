/*
 * Drag listener that highlights the target category panel while a drag is over it and removes the
 * highlight when the drag leaves.
 */
package de.lanteno.mediatool.navigator;

class ExpansionStateAdapter implements DragListener {

    final CategoryPanel target;

    ExpansionStateAdapter(NavigatorPanel2 navigator, CategoryPanel target) {
        this.target = target;
    }

    @Override
    public void onExit() {
        target.setHighlighted(false);
    }

    @Override
    public void onEnter() {
        target.setHighlighted(true);
    }
}
