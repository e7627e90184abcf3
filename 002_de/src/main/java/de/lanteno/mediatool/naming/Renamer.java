/*
 * Computes target paths for media files from a naming pattern and moves the files there.
 * planRename and renameAll share one path. createNameFunction snapshots the settings' variable
 * values into a resolver. resolveTarget interpolates the pattern with it, applies the replacer and
 * places the name in the source directory or a base directory, absolute or relative. For each
 * file, renameAll then optionally creates missing directories and locks the source for reading and
 * the target for writing. It moves by copy-and-delete across file systems or by File.renameTo
 * otherwise, and moves metadata and cache entries on success. Path removals and new paths are
 * published once, after all files are processed.
 */
package de.lanteno.mediatool.naming;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.base.ThrowingRunnable;
import de.lanteno.content.CopyBuilder;
import de.lanteno.content.CopyOption;
import de.lanteno.files.CopyOption2;
import de.lanteno.content.IoSource;
import de.lanteno.files.FileSource;
import de.lanteno.files.FileTarget;
import de.lanteno.content.RegularFile;
import de.lanteno.files.FilePredicates;
import de.lanteno.file.FileUtils;
import de.lanteno.locks.LockFactory;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.index.DeviceManager;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.mediatool.support.FunctionAdapters;
import de.lanteno.mediatool.variables.Context;
import de.lanteno.mediatool.variables.EvaluationContext;
import de.lanteno.mediatool.variables.VariableDefinition;
import de.lanteno.mediatool.variables.VariableRegistry;
import de.lanteno.mediatool.variables.VariableWithValue;

import java.io.File;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Renamer implements ThrowingRunnable {
    private Logger logger = LoggerFactory.getLogger(getClass());
    
    @Inject 
    VariableRegistry variableResolver;
    @Inject
    private MediaManager fileOperations;
    @Inject
    private MediaCache mediaRegistry;
    @Inject
    private DeviceManager volumeResolver;
    @Inject
    private LockFactory lockProvider;
    
    @Override
    public void run() {
        
    }
    
    /**
     * Only computes the source and target pair, without touching the disk; the contexts come from
     * the settings' own options, while renameAll takes them as a parameter.
     */
    public Pair<File, File> planRename(SourceItem item, Integer recordNo, RenameSettings options) {
        return resolveTarget(
                createNameFunction(item,  recordNo, options.getOptions(), options.getObservables(), options.getVariables()),
                options.getPattern(),
                options.getBaseDir(),
                options.createReplacer(),
                item);
    }
    
    public void renameItem(RegularFile item, String newName) {
        RegularFile newItem = item.getParent().resolveEntry(newName);
        
        // Plain copy when the name is unchanged or differs beyond letter case; REPLACE_EXISTING is
        // passed only when the new name differs from the old solely in case. Example: a.jpg to
        // A.jpg replaces, while a.jpg to b.jpg does not.
        if(newItem.getPath().equals(item.getPath()) || !newItem.getPath().toString().equalsIgnoreCase(item.getPath().toString())) {
            fileOperations.copyItem(item, newItem);
        } else {
            fileOperations.copyItem(item, newItem, CopyOption.REPLACE_EXISTING);
        }
    }
    
    public void renameAll(Stream<RegularFile> items, RenameSettings options, Set<Context> contexts, RenamedItemListener listener) {
        // Fails before any file is touched when the pattern is null or empty.
        if(!options.hasPattern()) {
            throw new IllegalStateException("Rename settings are invalid");
        }

        List<RegularFile> changed = new ArrayList<>();
        List changedPaths = new ArrayList<>();
        
        // Counts every item in stream order from 0, including skipped and failed ones, and serves
        // as the record number for name variables.
        AtomicInteger index = new AtomicInteger();
        items.forEach(it -> {
            int i = index.getAndIncrement();
            SourceItem source = new SourceItem(it);
            try {
                Pair<File, File> pair = resolveTarget(
                    createNameFunction(source, i, contexts, options.getObservables(), options.getVariables()),                                            
                    options.getPattern(), 
                    options.getBaseDir(), 
                    options.createReplacer(),
                    source);
                
                // Returning from the lambda skips only this item; File.equals compares abstract
                // paths.
                if(pair.first.equals(pair.second)) {
                    logger.debug("Name unchanged for {}", pair.first);
                    return;
                }
                
                logger.debug("renaming {} to {}", pair.first, pair.second);
                
                if(options.getAutocreateDirectories()) {
                    File dir = pair.second.getParentFile();
                    // Ancestors are gathered before mkdirs, because once created they would no
                    // longer pass the non-existence filter.
                    List<File> ancestors = FileUtils.ancestors(dir, Predicates.not(FilePredicates.exists()));
                    // mkdirs returns false when the directory already exists, so events are
                    // published only for directories created by this call.
                    boolean created = dir.mkdirs();
                    if(created) {
                        ancestors.stream().forEach(fso -> {
                            fileOperations.publishPathEvents(fileOperations.getPathsIn(fso));
                        });
                    }
                }
                
                // Handles are taken before the move, so afterwards they still name the old path
                // for the metadata and cache transfer.
                IoSource sourceHandle = fileOperations.toSystemId(pair.first);
                IoSource targetHandle = fileOperations.toSystemId(pair.second);
                
                boolean success = false;
                
                // Compares the two mount-point lookups by reference; differing results select
                // copy-and-delete instead of renameTo.
                boolean crossFs = volumeResolver.getMountPointForFile(pair.first) != volumeResolver.getMountPointForFile(pair.second);
                
                Lock sourceLock = lockProvider.factoryFor(File.class).lockFor(pair.first).readLock();
                Lock targetLock = lockProvider.factoryFor(File.class).lockFor(pair.second).writeLock();
                
                // Each lock waits up to 3 seconds. tryLock can throw InterruptedException, which
                // the outer catch logs as a failed item.
                boolean sourceLocked = sourceLock.tryLock(3, TimeUnit.SECONDS);
                if(sourceLocked && targetLock.tryLock(3, TimeUnit.SECONDS)) { 
                    try {
                    if(crossFs) {
                        try {
                            logger.debug("performing cross-fs move {} -> {}", pair.first, pair.second);
                            CopyBuilder.from((FileSource)sourceHandle).to((FileTarget)targetHandle).option(CopyOption2.REPLACE_EXISTING).build().execute();
                            // Success needs both the copy and the deletion of the source; if the
                            // copy completes but the delete fails, the move counts as failed and
                            // the file exists in both places.
                            success = pair.first.delete();
                        } catch(Exception e) {
                            logger.warn("Error during cross-fs move", e);
                        }            
                    } 
                    else {
                        logger.debug("performing local move {} -> {}", pair.first, pair.second);
                        
                        success = pair.first.renameTo(pair.second);
                    }
                    
                    } finally {
                        // Both locks are released even if the move throws, since both were
                        // acquired on this path.
                        sourceLock.unlock();
                        targetLock.unlock();
                    }
                } else {
                    // release the source lock if only the target lock could not be acquired
                    if(sourceLocked) {
                        sourceLock.unlock();
                    }
                    logger.error("could not aquire lock for <" + pair.first + ", " + pair.second + ">");
                }
                
                // When the locks could not be acquired, success stays false, so the item is logged
                // as failed.
                if(success) {
                    mediaRegistry.moveMetadata(sourceHandle, targetHandle);
                    mediaRegistry.moveCache(sourceHandle, targetHandle);

                    changed.add(it);
                    changedPaths.addAll(fileOperations.getPathsIn(pair.second));
                    // The listener receives the item as it came from the stream, not a handle on
                    // the new path.
                    listener.onRenamedItem(it);
                } else {
                    logger.warn("failed to rename {} -> {}", pair.first, pair.second);
                }
            } catch (Exception e) {
                logger.warn("error renaming item " + it, e);
            }
        });
        
        // Published once after all items: removals for the original files first, then events for
        // the paths under the new locations.
        fileOperations.publishPathRemovals(changed);
        fileOperations.publishPathEvents(changedPaths);
    }
    
    private Function<String, Object> createNameFunction(SourceItem item,
                                                        Integer recordNo,
                                                        Set<Context> contexts,
                                                        List<VariableWithValue> observables,
                                                        List<VariableWithValue> variables) {

        // Variables and observables are merged into one snapshot map, and Collectors.toMap throws
        // IllegalStateException if one definition appears in both lists. A null value falls back
        // to the definition's default, or fails with IllegalArgumentException when there is none.
        Map<VariableDefinition<?>, Object> values = Stream.concat(variables.stream(), observables.stream()).collect(Collectors.toMap(VariableWithValue::getVariable, v -> {
            Object value = v.getValueProperty().getValue();
            if(value == null) {
                if(v.getVariable().hasDefaultValue()) {
                    return v.getVariable().getDefaultValue();
                } else {
                    throw new IllegalArgumentException("No default value");
                }
            } else {
                return value;
            }
        }));

        // The supplier builds a fresh EvaluationContext with the record number, the item and the
        // snapshot map whenever the resolver asks for one.
        Function<String, Object> nameProvider = variableResolver.createResolver(contexts, () ->
                new EvaluationContext(recordNo, item, values));


        return nameProvider;
    }
    
    
    private Pair<File, File> resolveTarget(
            Function<String, Object> values, 
            String fileNamePattern, 
            String baseDir,
            Function<String, String> replacer,
            SourceItem item) {
        
        Preconditions.checkNotNull(values);
        Preconditions.checkNotNull(fileNamePattern);
        Preconditions.checkNotNull(item);
        // Only the file name is built from the pattern; a name containing separators places the
        // target in a subdirectory of targetDir.
        String fileName = Interpolator.interpolate(fileNamePattern, FunctionAdapters.adaptTo(values), true);
        
        
        // The replacer runs on the interpolated name, after all variables have been substituted.
        if(replacer != null) {
            fileName = replacer.apply(fileName);
        }
        
        File sourceDir = FileUtils.fromContent(item.getItem().getParent()).getAbsoluteFile();
        
        File targetDir;
        // Example: for /photos/a.jpg, an empty baseDir targets /photos, "/out" targets /out, and
        // "out" targets /photos/out.
        if(Strings.isNullOrEmpty(baseDir)) {
            targetDir = sourceDir;
        } else {
            File baseDirAsf = new File(baseDir);
            if(baseDirAsf.isAbsolute()) {
                targetDir = baseDirAsf;
            } else {
                targetDir = new File(sourceDir, baseDir);
            }
        }
        
        File newFile = new File(targetDir, fileName).getAbsoluteFile();
        
        // The source is rebuilt from the absolute parent directory and the item's name, so both
        // files of the pair are absolute.
        return Pair.of(new File(sourceDir, item.getItem().getName()), newFile);
    }
}
