/*
 * Callback through which a ReadyListener reports that its work finished or was cancelled.
 */
package de.lanteno.swing2;

public interface Completion {
    public void complete();
    
    public void cancel();
}
