/*
 * Row choices: keep each file's value, set one value, add tags, or replace tags.
 */
package de.lanteno.mediatool.filter;

enum EditOption {

    KEEP,
    CHANGE,
    ADD,
    REPLACE;
}
