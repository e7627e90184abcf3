/*
 * Runnable that reads the list of NavigatorNode objects out of a Transferable in
 * FileTransferable.NODE_FLAVOR and passes it to the owner's allDirectories. Unsupported-flavor and
 * I/O failures are logged through the owner's logger instead of being thrown, so the run simply
 * ends.
 */
package de.lanteno.mediatool.navigator;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

class DropTransferTask implements Runnable {

  final Transferable transferable;
  final AbstractDropHandler owner;

  DropTransferTask(AbstractDropHandler owner, Transferable transferable) {
    this.owner = owner;
    this.transferable = transferable;
  }

  @Override
  public void run() {
    try {
      // Unchecked cast: the node flavor is taken to carry a List of NavigatorNode.
      @SuppressWarnings("unchecked")
      List<NavigatorNode> nodeList = (List<NavigatorNode>)
          transferable.getTransferData(FileTransferable.NODE_FLAVOR);
      owner.allDirectories(nodeList);

    } catch (UnsupportedFlavorException e) {
      owner.logger.error("unsupported flavor", e);

    } catch (IOException e) {
      owner.logger.error("unexpected io exception", e);
    }
  }
}
