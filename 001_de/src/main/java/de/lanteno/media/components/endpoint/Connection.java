/*
 * Link to an Endpoint that AbstractUploadTask opens with connect and closes with disconnect.
 */
package de.lanteno.media.components.endpoint;

public interface Connection
{
   void connect() throws TransferException;
   
   void disconnect() throws TransferException;
   
   Endpoint getEndpoint();
}
