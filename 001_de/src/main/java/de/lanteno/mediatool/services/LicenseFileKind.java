/*
 * Selects which of LicenseFileStore's two license files is meant: the main one or the temporary
 * one.
 */
package de.lanteno.mediatool.services;

enum LicenseFileKind { 
    MAIN, 
    TEMP 
}
