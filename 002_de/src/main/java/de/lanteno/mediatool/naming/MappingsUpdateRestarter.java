/*
 * Runs the owning presenter's startUpdate on a fresh thread. A worker's done() starts it after a
 * cancelled pass.
 */
package de.lanteno.mediatool.naming;

class MappingsUpdateRestarter extends Thread {
    final MappingsUpdateWorker worker;
    MappingsUpdateRestarter(MappingsUpdateWorker worker){
        this.worker = worker;
    }
    @Override
    public void run() {
        worker.owner.startUpdate();
    }
}
