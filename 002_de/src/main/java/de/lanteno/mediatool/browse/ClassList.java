/*
 * Holds a public, mutable array of classes and has no behavior of its own.
 */
package de.lanteno.mediatool.browse;

public class ClassList {
    
    public Class[] types;

}
