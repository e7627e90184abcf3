/*
 * Upload task run as a Callable that produces an UploadResult and reports progress to listeners.
 */
package de.lanteno.media.components.endpoint;

import java.util.concurrent.Callable;

public interface Uploader extends Callable<UploadResult>
{
   public void addListener(UploadListener listener);

   public void removeListener(UploadListener listener);
}
