/*
 * Shrink order for PriorityLayout; components with a lower weight are shrunk first.
 */
package de.lanteno.swing;

enum Priority
{
    PRIORITY_VERY_HIGH(300),
    PRIORITY_HIGH(200),
    PRIORITY_MEDIUM(100),
    PRIORITY_LOW(0);

    final int weight;

    Priority(int i)
    {
        weight = i;
    }
}
