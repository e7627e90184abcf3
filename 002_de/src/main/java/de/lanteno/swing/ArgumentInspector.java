/*
 * Reads the first two array entries; fewer than two throws ArrayIndexOutOfBoundsException.
 */
package de.lanteno.swing;

public class ArgumentInspector
{
    public static void inspect(String[] args) {
        String name = args[0];
        String name2 = args[1];
    }
}
