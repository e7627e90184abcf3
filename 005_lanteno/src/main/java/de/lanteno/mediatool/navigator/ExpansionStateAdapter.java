package de.lanteno.mediatool.navigator;

/**
 * Maps drag expand and collapse onto drill-down of the target panel: expand turns it on and
 * collapse turns it off.
 */
class ExpansionStateAdapter implements DragListener {

    final NavigatorPanel target;

    ExpansionStateAdapter(NavigatorPanel2 navigator, NavigatorPanel target) {
        this.target = target;
    }

    @Override
    public void collapse() {
        target.setDrillDown(false);
    }

    @Override
    public void expand() {
        target.setDrillDown(true);
    }
}
