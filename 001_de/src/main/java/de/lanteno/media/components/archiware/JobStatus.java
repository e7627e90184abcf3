/*
 * Job states matched by name against status output; COMPLETED, CANCELLED and TERMINATED end the
 * polling in Archiver.
 */
package de.lanteno.media.components.archiware;

enum JobStatus {
  STARTED,
  STOPPED,
  UNKNOWN,
  SCHEDULED,
  PENDING,
  RUNNING,
  CANCELLED,
  COMPLETED,
  TERMINATED
}
