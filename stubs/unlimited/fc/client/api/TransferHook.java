/*
 * Stand-in for unlimited.fc.client.api.TransferHook (FileCatalyst's client API, which no package registry
 * serves; the FileCatalyst server it talks to is not here): a running upload that tells its observers of progress and its end.
 */
package unlimited.fc.client.api;

import java.util.Observable;

public class TransferHook extends Observable {

    private volatile boolean cancelled;
    private volatile boolean complete;
    private volatile String errorMessage;
    private volatile int statusCode;
    private volatile long bytesSoFarCurrentFile;

    public void setCancelled() {
        cancelled = true;
    }

    public boolean isTransferCancelled() {
        return cancelled;
    }

    public boolean isTransferComplete() {
        return complete;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public long getBytesSoFarCurrentFile() {
        return bytesSoFarCurrentFile;
    }

    public boolean isTransferError() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
