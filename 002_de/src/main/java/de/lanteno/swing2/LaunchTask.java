/*
 * Runs the application's prepare step and then starts a SwingAppWorker. Any exception is logged
 * and rethrown as an Error that names the application class.
 */
package de.lanteno.swing2;

class LaunchTask
  implements Runnable {

  final BaseSwingApplication app;

  LaunchTask(BaseSwingApplication app) {
    this.app = app;
  }

  @Override
  public void run() {
    try {
      app.prepare();
      new SwingAppWorker(app).execute();
    } catch (Exception ex) {
      String errorText = String.format("SwingApplication %s failed to launch", app.getClass().getName());
      app.log.error(errorText, ex);
      throw new Error(errorText, ex);
    }
  }

}
