/*
 * Computes output-file mappings for the presenter's input files on a background thread and feeds
 * them to the preview list in batches. The presenter's dirty and updating flags steer it: dirty
 * stops the loop and makes done() schedule a restart, while a cleared updating flag only stops it.
 * Each item is mapped by the renamer, validated against the new files collected so far and
 * published. process() then appends the batches to previewItems on the event thread.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.base.Pair;
import de.lanteno.media.components.SourceItem;

import java.io.File;
import java.util.HashSet;
import java.util.List;

import javax.swing.SwingWorker;

class MappingsUpdateWorker extends SwingWorker<Object, MappingResult> {
    final NamingPreviewPresenter owner;

    MappingsUpdateWorker(NamingPreviewPresenter owner){
        this.owner = owner;
    }

    protected Void computeMappings() throws Exception{
        if(NamingPreviewPresenter.LOG.isDebugEnabled()) NamingPreviewPresenter.LOG.debug("Starting mappings update worker on {} items", owner.inputFiles.size());
        int idx = 0;
        HashSet<File> newFiles = new HashSet<>();
            // idx counts only successfully mapped items, so it is both the index passed to
            // computeMapping and the value checked against noLimit to end the loop.
            for (SourceItem item : owner.inputFiles) {
                if (idx < NamingPreviewPresenter.noLimit) {
                    if(owner.dirty.get()){
                        NamingPreviewPresenter.LOG.debug("Mapping update requested, cancelling running update");
                        break;
                    } else if (owner.updating.get()) {
                        try {
                            Pair<File, File> mapping = owner.renamer.computeMapping(item, idx, owner.namingPreset);
                            NamingPreviewPresenter.LOG.trace("Computed mapping {}", mapping);
                            ValidationIssue result = owner.validateFile(mapping.second, idx, newFiles);
                            MappingResult r = new MappingResult(mapping, result);
                            publish(r);
                            idx++;
                        } catch (Exception e){
                            NamingPreviewPresenter.LOG.error("Error processing " + item + e.getMessage(), e);
                            throw e;
                        }
                    } else {
                        NamingPreviewPresenter.LOG.debug("Mapping update stopped, cancelling running update");
                        break;
                    }
                } else {
                    break;
                }
            }
            return null;
    }

    @Override
    protected Object doInBackground() throws Exception {
        return computeMappings();
    }

    @Override
    protected void process(List<MappingResult> chunks) {
        if(NamingPreviewPresenter.LOG.isDebugEnabled()) NamingPreviewPresenter.LOG.debug("Processing {} mappings", chunks.size());
        owner.previewItems.addAll(chunks);
    }

    @Override
    protected void done() {
        try {
            if(owner.dirty.get()){
                NamingPreviewPresenter.LOG.debug("Mappings update requested, current update has been canceled");
                // Restarting on a separate thread keeps startUpdate off the event thread that
                // done() runs on.
                new MappingsUpdateRestarter(this).start();
            } else {
                if(owner.updating.get()) {
                    owner.updateErrorState();
                    NamingPreviewPresenter.LOG.debug("Mappings update done");
                }
            }
        }finally{
            // Runs on every path, including right after a restarter thread was started, so
            // updating is cleared and busyBinding recomputed in all cases.
            owner.updating.set(false);
            owner.busyBinding.invalidate();
        }
    }
}
