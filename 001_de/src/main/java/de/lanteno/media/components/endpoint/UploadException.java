/*
 * Thrown by AbstractUploadTask.transfer when connecting fails.
 */
package de.lanteno.media.components.endpoint;

public class UploadException extends Exception
{

   public UploadException(String message, Throwable cause)
   {
      super(message, cause);
   }

}
