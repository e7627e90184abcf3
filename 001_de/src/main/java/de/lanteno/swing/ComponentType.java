/*
 * Layout roles passed as constraints to PriorityLayout; separators are never shrunk.
 */
package de.lanteno.swing;

public enum ComponentType
{
    ELEMENT,
    SEPARATOR
}
