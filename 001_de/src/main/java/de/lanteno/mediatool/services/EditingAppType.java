/*
 * Closed set of editing application kinds, reported by each application's type.
 */
package de.lanteno.mediatool.services;

public enum EditingAppType { 
    ADOBE_PREMIERE_PRO, 
    FCPX, 
    FINAL_CUT_PRO, 
    KYNO, 
    DAVINCI_RESOLVE
}
