/*
 * Computes new file names from a RenameSettings pattern and moves files to them. For each item,
 * createVariableResolver takes a snapshot of the variable bindings, computeNewFile expands the
 * pattern, applies the name transformer and resolves the target folder, and renameAll moves the
 * file while holding a read lock on the source and a write lock on the target. After each
 * successful move the cached metadata and item cache are moved straight away, while index metadata
 * is collected and replaced in one batch once the whole stream is processed. planRename runs the
 * same computation without moving anything.
 */
package de.lanteno.mediatool.rename;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.base.Pair;
import de.lanteno.base.ResourceException;
import de.lanteno.base.Templates;
import de.lanteno.base.ThrowingTask;
import de.lanteno.content.ByteSink;
import de.lanteno.content.ByteSource;
import de.lanteno.content.CopyBuilder;
import de.lanteno.content.CopyOption;
import de.lanteno.content.EntryUtils;
import de.lanteno.content.FsPath;
import de.lanteno.content.Folder;
import de.lanteno.content.IoSource;
import de.lanteno.content.MoveOption;
import de.lanteno.content.RegularFile;
import de.lanteno.e.LockFactory;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.mediatool.util.FunctionAdapters;
import de.lanteno.mediatool.variables.VariableBinding;
import de.lanteno.mediatool.variables.VariableContext;
import de.lanteno.mediatool.variables.EvaluationContext;
import de.lanteno.mediatool.variables.VariableDefinition;
import de.lanteno.mediatool.variables.VariableRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Renamer implements ThrowingTask {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Builds the resolver that Templates.replaceVariables calls for each placeholder.
     */
    @Inject
    VariableRegistry expressionFactory;

    /**
     * Used for moves in renameFile, folder lookup in computeNewFile and the batched index metadata
     * update in renameAll.
     */
    @Inject
    private IndexControl fileOperations;

    @Inject
    private MediaMetadataCache metadataCopier;

    /**
     * Mount points are compared to choose between a same-volume move and a copy followed by a
     * delete.
     */
    @Inject
    private MountPointRegistry volumeResolver;

    /**
     * Supplies the per-file read and write locks, keyed by RegularFile.
     */
    @Inject
    private LockFactory lockProvider;

    @Override
    public void run() {
    }

    /**
     * Throws ProcessingException when the pattern expands only partly, and the exception carries
     * the pair that would have been used. Unlike renameAll, it uses the settings' own sources as
     * contexts.
     */
    public Pair<RegularFile, RegularFile> planRename(SourceItem original, Integer index, RenameSettings forSettings)
            throws ProcessingException {
        return computeNewFile(
                createVariableResolver(original, index, forSettings.getSources(),
                        forSettings.getExtraVariables(), forSettings.getVariables()),
                forSettings.getPattern(), forSettings.getBaseDir(),
                forSettings.createNameTransformer(),
                forSettings.isKeepDirectoryStructure(), forSettings.getBaseFolder(),
                original);
    }

    /**
     * Example: Photo.jpg to photo.jpg differs only in case and passes REPLACE_EXISTING, while
     * photo.jpg to photo2.jpg takes the plain call. An unchanged name has equal paths and also
     * takes the plain call.
     */
    public void renameFile(RegularFile current, String newName) {
        final RegularFile newFile = current.getContainingFolder().resolveFile(newName);
        if (!newFile.getPath().equals(current.getPath()) && newFile.getPath().toString().equalsIgnoreCase(current.getPath().toString())) {
            // only difference is capitalization
            fileOperations.addItems(current, newFile, MoveOption.REPLACE_EXISTING);
        } else {
            fileOperations.addItems(current, newFile);
        }
    }

    public void renameAll(Stream<RegularFile> items, RenameSettings settings, Set<VariableContext> contexts, RenamedItemListener listener) {
        // Checked before the stream is consumed, so invalid settings touch no file.
        if (!settings.hasPattern()) {
            throw new IllegalStateException("Rename settings are invalid");
        }
        // Filled during the loop and applied to the index only after every item is done.
        final List<RegularFile> renamedItems = new ArrayList<>();
        final List allMetadata = new ArrayList<>();
        // Counts every item from 0 in stream order, including items that are later skipped; for a,
        // b, c with b failing, c still gets index 2.
        final AtomicInteger index = new AtomicInteger();
        items.forEach(i -> {

            final int itemIndex = index.getAndIncrement();
            SourceItem source = SourceItem.of(i);
            Pair<RegularFile, RegularFile> oldToNewFile;
            try {
                if (false) throw new ProcessingException(null, null, null);
                oldToNewFile = computeNewFile(
                        createVariableResolver(source, itemIndex, contexts,
                                settings.getExtraVariables(), settings.getVariables()),
                        settings.getPattern(), settings.getBaseDir(),
                        settings.createNameTransformer(),
                        settings.isKeepDirectoryStructure(), settings.getBaseFolder(),
                        source);
            } catch (ProcessingException e) {
                // A ProcessingException is logged, but the item is still renamed using the pair
                // the exception carries.
                logger.warn("Exception computing filename for filename pattern '{}' and {}", settings.getPattern(),
                        source, e);
                oldToNewFile = e.getFunction(); // partial replacement was performed
            } catch (Exception e) {
                logger.warn("Exception computing filename for filename pattern '{}' and {}", settings.getPattern(),
                        source, e);
                // Any other failure skips only this item, and the loop goes on.
                return;
            }

            // A pair whose two files are equal is left alone.
            if (!oldToNewFile.first.equals(oldToNewFile.second)) {
                try {
                    logger.debug("renaming {} to {}", oldToNewFile.first, oldToNewFile.second);
                    // The missing parent folder is created only when autocreation is on; otherwise
                    // the move is attempted as it is.
                    if (settings.getAutocreateDirectories() && !oldToNewFile.second.getParent().exists()) {
                        oldToNewFile.second.getParent().create();
                    }
                    IoSource oldSource = oldToNewFile.first;
                    IoSource newSource = oldToNewFile.second;
                    boolean success = false;
                    // The mount points are compared by reference, so the registry must return the
                    // same instance for one volume.
                    boolean crossVolume =
                            volumeResolver.findMountPointOf(oldToNewFile.first) != volumeResolver.findMountPointOf(oldToNewFile.second);

                    Lock sourceLock = lockProvider.forClass(RegularFile.class).lockFor(oldToNewFile.first).readLock();
                    Lock targetLock = lockProvider.forClass(RegularFile.class).lockFor(oldToNewFile.second).writeLock();
                    // Each lock waits at most 3 seconds. An interrupt during the wait throws, and
                    // the outer catch logs it for this item.
                    boolean sourceLocked = sourceLock.tryLock(3, TimeUnit.SECONDS);
                    // If only the source lock was taken, it is released below before giving up,
                    // and success stays false.
                    if (sourceLocked
                            && targetLock.tryLock(3, TimeUnit.SECONDS)) {
                        try {
                            if (crossVolume) {
                                try {
                                    logger.debug("performing cross-fs move {} -> {}", oldToNewFile.first, oldToNewFile.second);
                                    // Across volumes the file is copied, replacing any existing
                                    // target, and the source is then deleted; success only
                                    // requires that the source is gone.
                                    CopyBuilder.from((ByteSource) oldSource).to((ByteSink) newSource)
                                            .withOption(CopyOption.REPLACE_EXISTING).build().execute();

                                    oldToNewFile.first.delete();
                                    success = !oldToNewFile.first.exists();
                                } catch (Exception e) {
                                    logger.warn("Error during cross-fs move", e);
                                }
                            } else {
                                logger.debug("performing local move {} -> {}", oldToNewFile.first, oldToNewFile.second);
                                // Within one volume, success needs the source to be gone and the
                                // target to exist.
                                oldToNewFile.first.moveTo(oldToNewFile.second);
                                success = !oldToNewFile.first.exists() && oldToNewFile.second.exists();
                            }
                        } finally {
                            // Both locks are held at this point, because this block runs only
                            // after both tryLock calls succeed.
                            sourceLock.unlock();
                            targetLock.unlock();
                        }
                    } else {
                        if (sourceLocked) {
                            sourceLock.unlock();
                        }
                        // couldn't get lock, give up
                        logger.error("could not aquire lock for <{}, {}>", oldToNewFile.first, oldToNewFile.second);
                    }
                    // Metadata is moved only after the locks are released and only for a confirmed
                    // move; the listener receives the original item i.
                    if (success) {
                        metadataCopier.moveMetadata(oldSource, newSource);
                        metadataCopier.moveItemCache(oldSource, newSource);
                        renamedItems.add(i);
                        allMetadata.addAll(fileOperations.getMetadata(oldToNewFile.second));
                        listener.onRenamedItem(i);
                    } else {
                        logger.warn("failed to rename {} -> {}", oldToNewFile.first, oldToNewFile.second);
                    }
                } catch (Exception e) {
                    logger.warn("error renaming item " + i, e);
                }
            } else {
                logger.debug("Name unchanged for {}", oldToNewFile.first);
            }
        });
        // Old entries for all renamed items are removed before the collected metadata of their new
        // files is added.
        fileOperations.removeMetadata(renamedItems);
        fileOperations.addMetadata(allMetadata);

    }

    /**
     * Binding values are read once here, so later changes to the bindings do not reach this
     * resolver; every EvaluationContext built by the supplier shares that map. Collectors.toMap
     * throws IllegalStateException when one definition occurs in both lists.
     */
    private Function<String, Object> createVariableResolver(SourceItem item, Integer index,
            Set<VariableContext> forContext, List<VariableBinding> extraVariables, List<VariableBinding> variables) {
        Map<VariableDefinition<?>, Object> variablesByDefinition = Stream.concat(
                variables.stream(),
                extraVariables.stream())
                .collect(Collectors.toMap(VariableBinding::getDefinition, b -> {
                    Object value = b.getProperty().getValue();
                    // An unset variable without a default throws IllegalArgumentException. It is
                    // not a ProcessingException, so renameAll logs it and skips only this
                    // item.
                    if (value == null) {
                        if (b.getDefinition().hasDefaultValue()) {
                            value = b.getDefinition().getDefaultValue();
                        } else {
                            throw new IllegalArgumentException("No default value");
                        }
                    }
                    return value;
                }));
        return expressionFactory.createResolver(forContext, () -> {
            return new EvaluationContext(index, item, variablesByDefinition);
        });
    }

    @SneakyThrows
    private Pair<RegularFile, RegularFile> computeNewFile(
            final Function<String, Object> variableResolver,
            final String pattern, String targetFolderPath,
            Function<String, String> extraFilenameTransformer,
            boolean keepDirectoryStructure, Folder rootFolder,
            SourceItem source) {
        // A null resolver, pattern or source fails at once with NullPointerException.
        Preconditions.checkNotNull(variableResolver);
        Preconditions.checkNotNull(pattern);
        Preconditions.checkNotNull(source);
        ResourceException exc = null;
        String newName;
        try {
            // On a ResourceException the error is kept and the name falls back to e.getType(). The
            // transformer and folder resolution still run, and the resulting pair is attached to
            // the ProcessingException thrown at the end.
            newName = Templates.replaceVariables(pattern, FunctionAdapters.toGuavaFunction(variableResolver), true);
        } catch (ResourceException e) {
            exc = e;
            newName = e.getType();
        }
        // A null transformer leaves the expanded name unchanged.
        if (extraFilenameTransformer != null) {
            newName = extraFilenameTransformer.apply(newName);
        }
        final RegularFile currentFile = source.getItem();
        final Folder currentParent = currentFile.getContainingFolder();
        final Folder targetFolder;
        // A null or empty baseDir keeps the file in its current folder; a relative one such as
        // "out" resolves to a subfolder of the current folder.
        if (Strings.isNullOrEmpty(targetFolderPath)) {
            targetFolder = currentParent;
        } else {
            File targetFile = new File(targetFolderPath);
            if (!targetFile.isAbsolute()) {
                // relative to current folder
                targetFolder = currentParent.resolveFolder(targetFolderPath);
            } else {
                // With baseDir /export and a relative path of a/b from EntryUtils.relativePath,
                // the target becomes /export/a/b; without a rootFolder the flag is ignored.
                if (keepDirectoryStructure && rootFolder != null) {
                    FsPath subFolder = EntryUtils.relativePath(currentParent, rootFolder);
                    targetFile = new File(targetFile, subFolder.toString());
                }
                // An empty result list makes get(0) throw IndexOutOfBoundsException, which
                // renameAll's generic catch logs before skipping the item.
                try {
                    // The first folder found is used. An IOException is wrapped in a
                    // ResourceException, which renameAll logs before skipping the item.
                    targetFolder = fileOperations.findFoldersByFile(targetFile).get(0);
                } catch (IOException ioe) {
                    throw new de.lanteno.content.ResourceException("Exception computing filename", ioe);
                }
            }
        }
        RegularFile newFile = targetFolder.resolveFile(newName);
        // Thrown only after the target is resolved, so the caller can still use the partial
        // result.
        if (exc != null) {
            throw new ProcessingException("Exception computing filename", Pair.of(currentFile, newFile), exc);
        }
        return Pair.of(currentFile, newFile);
    }

}
