/*
 * Final outcome codes of a job, matched by name against the upper-cased completion output.
 */
package de.lanteno.media.components.archiware;

enum JobCompletion {
  SUCCESS,
  EXCEPTION,
  FAILURE
}
