package de.lanteno.mediatool.events;

import de.lanteno.mediatool.navigator.ViewNode;

/**
 * Posted by the navigator when drill-down is switched on or off for a volume or folder node.
 */
public class DrillDownChangedEvent {

    private final ViewNode node;
    private final boolean drillDown;

    public DrillDownChangedEvent(ViewNode node, boolean drillDown) {
        this.node = node;
        this.drillDown = drillDown;
    }

    @Override
    public String toString() {
        return "DrillDownChangedEvent{node=" + node + ", drillDown=" + drillDown + '}';
    }
}
