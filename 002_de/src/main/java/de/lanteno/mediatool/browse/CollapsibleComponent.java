package de.lanteno.mediatool.browse;

/**
 * A component that can be collapsed; the navigator's column layout keeps collapsed ones at their
 * preferred height.
 */
public interface CollapsibleComponent {

    boolean isExpanded();
}
