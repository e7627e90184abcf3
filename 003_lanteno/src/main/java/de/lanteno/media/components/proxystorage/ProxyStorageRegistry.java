package de.lanteno.media.components.proxystorage;

import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.content.Path2;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileHelper;
import de.lanteno.logging.ObjectLabels;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityManager;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.Transcoder;
import de.lanteno.scheduling.Task;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of proxy storage policies. No two registered policies share the same folder path,
 * suffix and sub-folder flag, because registerPolicy compares with isSamePolicy. One of the
 * policies may be marked as the default.
 */
public class ProxyStorageRegistry {
    private static Logger logger = LoggerFactory.getLogger(ProxyStorageRegistry.class);

    private final Set<ProxyStoragePolicy> policies = new HashSet<>();
    /**
     * This is null until setDefaultPolicy is called. While it is null, getDefaultProxies throws
     * IllegalStateException.
     */
    private ProxyStoragePolicy defaultPolicy;
    private final Transcoder transcoder;
    private final ActivityManager activityManager;

    @Inject
    public ProxyStorageRegistry(Transcoder transcoder, ActivityManager activityManager) {
        this.transcoder = transcoder;
        this.activityManager = activityManager;
    }

    public ProxyStoragePolicy getDefaultPolicy() {
        return defaultPolicy;
    }

    public List<ProxyStoragePolicy> getPolicies() {
        // Returns a snapshot copy. Its order follows the HashSet, which defines none.
        return List.copyOf(policies);
    }

    /**
     * Sets the specified policy as the default to be applied in calls to {@link #getDefaultProxies(RegularFile)}.
     * The policy will be added to the list of registered policy if not yet present.
     * If there already is a policy registered that represents the same settings, the existing policy object
     * is used. If not, then the specified one is added.
     */
    public void setDefaultPolicy(ProxyStoragePolicy policy) {
        this.defaultPolicy = registerPolicy(policy);
    }

    /**
     * Registers the given policy unless a policy representing the same settings is already registered.
     *
     * @return the registered policy, either the given one or the existing one
     */
    ProxyStoragePolicy registerPolicy(ProxyStoragePolicy policy) {
        // Policies are matched by their settings, not by name. A policy with another name but the
        // same folder, suffix and flag is dropped, and the existing one is returned. Callers must
        // keep using the returned instance.
        Optional<ProxyStoragePolicy> repl = policies.stream().filter(policy::isSamePolicy).findFirst();
        if (repl.isPresent()) {
            logger.warn("Ignoring proxy storage policy '{}'. A policy representing the same " +
                    "settings has already been registered as {}", policy.getName(), repl.get().getName());
            return repl.get();
        }
        policies.add(policy);
        return policy;
    }

    /**
     * Convenience method allowing to create and register a policy at the same time.
     */
    public ProxyStoragePolicy createPolicy(String name, String proxySuffix, Path2 proxyFolderPath, boolean subDirPerPreset) {
        return registerPolicy(new ProxyStoragePolicy(name, proxySuffix, proxyFolderPath, subDirPerPreset));
    }

    /**
     * Removes the first proxy storage policy found with the specified name (case insensitive).
     * Note that in case the specified policy is the current default, it remains the current one
     * until being replaced.
     *
     * @return Returns true if a policy having this name has been removed
     */
    public boolean removePolicy(@Nonnull String name) {
        // Only the first policy with a matching name is removed. The HashSet has no defined order,
        // so if several share a name, which one goes is unspecified. The default policy is left
        // untouched.
        Optional<ProxyStoragePolicy> repl = policies.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst();
        if (repl.isPresent()) {
            return removePolicy(repl.get());
        }
        return false;
    }

    public boolean removePolicy(ProxyStoragePolicy policy) {
        // ProxyStoragePolicy declares no equals, so this removes only that very instance, not a
        // policy with equal settings.
        Set<ProxyStoragePolicy> toRemove = policies.stream().filter(policy::equals).collect(Collectors.toSet());
        return policies.removeAll(toRemove);
    }

    /**
     * Delegates to all registered policies' {@link ProxyStoragePolicy#listProxies(RegularFile)} methods and concatenates their results.
     * <br>
     * <p style="font-weight: bold;">!!! Performance caution !!!<p>
     * Avoid using this method to find proxy files that might be an entry in an automatically created list. Prefer {@link #hasProxies(RegularFile)} instead!
     */
    @Nonnull
    public List<RegularFile> listProxies(@Nonnull RegularFile item) {
        // Each policy lists its own proxy folders, so the cost grows with the number of policies.
        // A policy that fails with an IOException contributes an empty part instead of failing the
        // whole call.
        return policies.stream().flatMap(p -> findProxies(item, p).stream()).collect(Collectors.toUnmodifiableList());
    }

    /**
     * Returns all proxies associated with the specified item identified by the default policy.
     */
    @Nonnull
    public List<RegularFile> getDefaultProxies(@Nonnull RegularFile item) {
        if (defaultPolicy == null) {
            throw new IllegalStateException("No default proxy storage policy specified");
        }
        return findProxies(item, defaultPolicy);
    }

    /**
     * Searches for proxies assigned to the given item based on the given policy.
     */
    @Nonnull
    public List<RegularFile> findProxies(@Nonnull RegularFile item, @Nonnull ProxyStoragePolicy policy) {
        try {
            // keeps the IOException handler valid although listProxies declares none
            if (false) {
                throw (IOException) null;
            }
            // The copy is unmodifiable, so later changes to the policy's list cannot reach the
            // caller.
            return List.copyOf(policy.listProxies(item));
        } catch (IOException ioe) {
            logger.error("Could not find proxies for given policy {}", policy.getName(), ioe);
            return List.of();
        }
    }

    /**
     * Compares the given item with each of the registered policy to determine whether
     * it identifies a proxy file.
     */
    public boolean hasProxies(@Nonnull RegularFile item) {
        // This only compares path segments and names, without listing any folder. That is why it
        // is the cheap check for whether an item itself is a proxy.
        return policies.stream().anyMatch(p -> p.matchesPolicy(item));
    }

    /**
     * Submits a request to the transcoder to create a proxy for the specified file.
     *
     * @param item   the source file
     * @param policy the policy defining the target location of the transcoded file
     * @param preset the preset specifying target format and quality
     * @return the descriptor of the transcoding activity or null if nothing has been submitted
     */
    public ActivityDescriptor transcodeProxy(RegularFile item, ProxyStoragePolicy policy, Preset preset) {
        // The program's preset holds no smart-proxy flag; the library's transcoder read it nowhere.
        List<Task> tasks = transcoder.submitBatch(preset, List.of(SourceItem.of(item)),
                (sourceItem, context) -> {
                    // The target is built as parent folder, proxy folder path, optional preset
                    // folder, base name plus suffix, and preset extension. For example,
                    // "/M/clip.mov" with path "Proxies", suffix "_p", a preset sub folder "H264"
                    // and extension "mp4" gives "/M/Proxies/H264/clip_p.mp4".
                    Folder proxyRoot = sourceItem.getItem().getParent().resolveFolderPath(FsPath.of(policy.getProxyFolderPath().toString()));
                    Folder actualFolder = policy.isSubDirPerPreset() ? proxyRoot.resolveFolder(preset.getName()) : proxyRoot;
                    String pathName = policy.proxyFileName(FileHelper.removeExtension(sourceItem.getItem().getName()));
                    String fileSuffix = "." + preset.fileExtension().getValue();
                    return actualFolder.resolveFile(pathName + fileSuffix);
                });

        if (tasks.isEmpty()) {
            logger.debug("No proxy transcoding run received. item:{}, ProxyStoragePolicy:{}, TranscodingSettings:{}", ObjectLabels.label(item), policy, preset);
            return null;
        }

        // Only one source item was submitted, so the first task's activity is the one reported.
        return activityManager.getActivity(tasks.get(0).getName()).getDescriptor();
    }
}
