/*
 * FAILED on an exception, CANCELLED when fewer files finished than were listed.
 */
package de.lanteno.media.components.endpoint;

public enum UploadStatus
{
   FAILED,
   CANCELLED,
   COMPLETED;
}
