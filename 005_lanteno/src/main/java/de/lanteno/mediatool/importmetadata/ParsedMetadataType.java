/*
 * Tags parsed metadata so format predicates can tell XML from CSV.
 */
package de.lanteno.mediatool.importmetadata;

enum ParsedMetadataType {

        XML,
        CSV
}
