/*
 * Checked error raised when an EndpointFactory cannot create an endpoint.
 */
package de.lanteno.media.components.endpoint;

public class EndpointException extends Exception
{

   public EndpointException(String message, Throwable cause)
   {
      super(message, cause);
   }

}
