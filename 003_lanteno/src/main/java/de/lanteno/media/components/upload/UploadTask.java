/*
 * A Callable upload producing an UploadResult, observed through added listeners.
 */
package de.lanteno.media.components.upload;

import java.util.concurrent.Callable;

public interface UploadTask extends Callable<UploadResult>{
	
	public void addListener(UploadListener l);
	
	public void removeListener(UploadListener l);
	
}
