/*
 * Uploads each item through the FASP manager singleton and blocks until that item's session ends.
 * beforeTransfer must run before transferItem, since it sets faspManager. transferItem starts a
 * TransferOrder from the item's local file to the connection's RemoteLocation plus the destination
 * folder, then polls a stop flag. The manager calls back fileSessionEvent, which reports progress
 * bytes and sets sessionStopped on SESSION_STOP, ending the polling loop.
 */
package de.lanteno.media.components.aspera;

import com.asperasoft.faspmanager.ControlException;
import com.asperasoft.faspmanager.FaspManager;
import com.asperasoft.faspmanager.FileInfo;
import com.asperasoft.faspmanager.LocalLocation;
import com.asperasoft.faspmanager.RemoteLocation;
import com.asperasoft.faspmanager.SessionNotFoundException;
import com.asperasoft.faspmanager.SessionStats;
import com.asperasoft.faspmanager.TransferEvent;
import com.asperasoft.faspmanager.TransferListener;
import com.asperasoft.faspmanager.TransferOrder;
import com.asperasoft.faspmanager.XferParams;

import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.endpoint.AbstractUploadTask;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.UploadItem;

import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsperaTransfer extends AbstractUploadTask implements TransferListener{

    private static final Logger LOG = LoggerFactory.getLogger(AsperaTransfer.class);

    private FaspManager faspManager;
    /**
     * Written by the listener callback and read by the polling loop; reset before each session
     * starts.
     */
    private boolean sessionStopped = false;

  protected AsperaTransfer(List<UploadItem> items, Connection connection, FsPath destFolder, Map<String, Object> properties) {

    super(items, connection, destFolder, properties);
  }

    @Override
    protected void beforeTransfer() {
        faspManager = FaspManager.getSingleton();
    }

    @Override
    @SneakyThrows
    protected void transferItem(UploadItem item, FsPath destFolder) {
        LocalLocation sourceLocation = new LocalLocation();
        // The item must be an FsNode; its canonical local path is the single source path of this
        // transfer.
        sourceLocation.addPath(FileUtils.fromResource((FsNode) item.getItem()).getCanonicalPath());
        RemoteLocation destLocation = ((AsperaConnection) connection).getRemoteLocation();
        destLocation.addPath(destFolder.toString());
        TransferOrder transferOrder = new TransferOrder(sourceLocation, destLocation, new XferParams());
        // Cleared before starting so a SESSION_STOP from the previous item does not end this wait
        // at once.
        sessionStopped = false;
        String sessionID = faspManager.startTransfer(transferOrder);
        // Registers this object for this session's events, which drive progress reports and the
        // stop flag.
        faspManager.addSessionListener(sessionID, this);
        boolean interrupt = false;
        // wait for the session to stop, cancelling it when the thread gets interrupted
        while (!sessionStopped) {
            // Checks the interrupt flag on each 100 ms round as well as catching
            // InterruptedException from sleep, so both routes lead to cancelling the session.
            if (Thread.currentThread().isInterrupted()) {
                interrupt = true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                interrupt = true;
            }
            if (interrupt) {
                try {
                    // Cancelling is best effort: a session that is already gone or cannot be
                    // controlled is only logged, and the loop still exits.
                    faspManager.cancelTransfer(sessionID);
                } catch (SessionNotFoundException | ControlException e) {
                    LOG.warn("Failed to cancel transfer", e);
                }
                break;
            }
        }
        if (interrupt) {
            // Marks the task cancelled through the inherited cancelled holder; the method then
            // returns normally.
            cancelled.setValue(true);
        }
    }

    @Override
    protected void afterTransfer() {
    }

    @Override
    public void fileSessionEvent(TransferEvent event, SessionStats stats, FileInfo info) {
        switch (event) {
            case PROGRESS:
                // Passes the session's total transferred bytes from the stats rather than the size
                // of a single event.
                notifyBytesTransferred(stats.getTotalTransferredBytes());
                break;
            case SESSION_STOP:
                sessionStopped = true;
                break;
            default:
        }
    }
}
