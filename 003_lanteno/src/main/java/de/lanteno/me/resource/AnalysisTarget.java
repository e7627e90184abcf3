/*
 * Single-constant enum naming the target value that the analysis sections accept.
 */
package de.lanteno.me.resource;

public enum AnalysisTarget {
    kyno
}
