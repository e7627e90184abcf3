/*
 * Looks up media containers in a volume's root folder on a background thread. Then, on the event
 * thread, it drills into the volume's tree node when that node is an ejectable device's root
 * holding media. NodeInsertListener creates and starts one loader for each newly inserted
 * available volume that is not the default system volume. The loader reaches the panel, its media
 * manager and its logger through that listener.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.swing2.DefaultSelection;
import de.lanteno.content.Folder;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.index.MountPath;
import de.lanteno.media.components.index.VolumeProvider;

import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

        class FolderMediaLoader extends SwingWorker {

            final Folder location;
            final MountPath mountPath;
            final ViewVolume volume;
            final DefaultMutableTreeNode treeNode;
            final VolumeProvider provider;
            final NodeInsertListener listener;

            FolderMediaLoader(NodeInsertListener listener,
                              Folder location,
                              MountPath mountPath,
                              ViewVolume volume,
                              DefaultMutableTreeNode treeNode,
                              VolumeProvider provider) {
                this.listener = listener;
                this.location = location;
                this.mountPath = mountPath;
                this.volume = volume;
                this.treeNode = treeNode;
                this.provider = provider;
            }

            /**
             * Called from doInBackground, so the container detection runs off the event thread.
             */
            protected Set<MediaHandler> loadContainers() {
                return listener.panel.mediaManager.detectMediaContainers(location, false, true);
            }

            @Override
            protected void done() {
                try {
                    // done runs on the event thread after doInBackground finishes, so get returns
                    // at once. A failure thrown in the background surfaces here as
                    // ExecutionException and is logged.
                    Set<MediaHandler> containers = (Set<MediaHandler>) get();
                    if (mountPath.getMountPoint().isEjectable() && mountPath.isRoot()
                            && !containers.isEmpty()) {

                        listener.panel.log.debug("Toggling media device {} ({}) as drilldown", volume.getName(), containers);

                        TreePath path = new TreePath(treeNode.getPath());

                        // Only a collapsed path is toggled, so a node that is already open is
                        // neither closed again nor reselected.
                        if (!listener.panel.isExpanded(path)) {
                            listener.panel.toggleDrillDown(path);
                            listener.panel.selectionSubject.setSelection(new DefaultSelection(path));
                        }
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    listener.panel.log.error("Error retrieving folder media containers for root of {}", provider, ex);
                }
            }

            @Override
            protected Object doInBackground() {
                return loadContainers();
            }
        }
