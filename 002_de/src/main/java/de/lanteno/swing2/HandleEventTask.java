/*
 * Defers an event to a handler: running the task passes the stored event to the handler's handle
 * method.
 */
package de.lanteno.swing2;

class HandleEventTask
  implements Runnable {

  final Object event;

  final AbstractEventHandler handler;

  HandleEventTask(AbstractEventHandler handler, Object event) {
    this.handler = handler;
    this.event = event;
  }

  @Override
  public void run() {
    handler.handle(event);
  }

}
