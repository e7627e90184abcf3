/*
 * Checked connection error; AbstractUploadTask wraps one from connect in an UploadException and
 * only logs one from disconnect.
 */
package de.lanteno.media.components.endpoint;

public class TransferException extends Exception
{

   public TransferException(String message)
   {
      super(message);
   }

   public TransferException(Throwable cause)
   {
      super(cause);
   }

   public TransferException(String message, Throwable cause)
   {
      super(message, cause);
   }

}
