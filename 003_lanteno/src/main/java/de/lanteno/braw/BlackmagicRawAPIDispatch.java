/*
 * Loads the native raw-decoding libraries once at class load and manages one process-wide factory
 * through a fixed lifecycle: initialize, then getFactory and getPipelineDevice, then release.
 * initialize records every pipeline the factory reports. getPipelineDevice creates one device per
 * supported pipeline on first request and caches it. release frees the cached devices and the
 * factory and marks the sdk finalized, after which initialize, getFactory and release fail their
 * state checks. All of these lifecycle methods synchronize on the class.
 */
package de.lanteno.braw;

import com.google.common.base.Preconditions;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeTypeMapping;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NativeTypeMapping(name = "de.lanteno.braw")
@NativeLibrary2(name = "braw", aliases = {
        "com.braw:libc++abi",
        "com.braw:libc++",
        "com.braw:BlackmagicRawAPI"
})
public class BlackmagicRawAPIDispatch extends Library {
    private static final Logger LOG = LoggerFactory.getLogger(BlackmagicRawAPIDispatch.class);
    // Set when library loading fails, so the class still loads and isLoaded reports false instead
    // of every use throwing.
    private static Error loadError = null;
    private static volatile IBlackmagicRawFactory factory;
    private static volatile boolean finalized;
    private static final HashSet<Pipeline> supportedPipelines;
    private static final Map<Pipeline, IBlackmagicRawPipelineDevice> pipelineDevices;

    static {
        try {
            loadLibraries(BlackmagicRawAPIDispatch.class);
        } catch (Error e) {
            loadError = e;
            LOG.warn("Failed to load BlackmagicRawAPI library. Please check if the OpenGL dependency is available on your system [{}]", e.getMessage());
        }

        supportedPipelines = new LinkedHashSet<>();
        pipelineDevices = new LinkedHashMap<>();
    }

    public static boolean isLoaded() {
        return loadError == null;
    }

    public static synchronized void initialize() {
        Preconditions.checkState(!finalized, "Blackmagic raw sdk has been finalized");
        Preconditions.checkState(factory == null, "Blackmagic raw sdk already initialized");

        // When the libraries are missing this returns without creating a factory, so a later
        // getFactory fails its not-initialized check.
        if (!isLoaded()) {
            LOG.warn("Failed to initialize native libraries for Blackmagic raw sdk");
            return;
        }

        factory = createFactory();
        IBlackmagicRawPipelineIterator iterator = factory.createPipelineIterator(Interop.blackmagicRawInteropNone);
        // The iterator starts on the first pipeline, so that pipeline is read before advancing.
        // The loop continues only while next() returns 0.
        do {
            Pipeline pipeline = iterator.getPipeline();
            LOG.info("Found pipeline [{}]", pipeline);
            supportedPipelines.add(pipeline);
        } while (iterator.next() == 0);

        IUnknown.releaseQuietly(iterator);
    }

    public static synchronized IBlackmagicRawFactory getFactory() {
        Preconditions.checkState(!finalized, "Blackmagic raw sdk has been finalized");
        Preconditions.checkState(factory != null, "Blackmagic raw sdk has not been initialized");
        return factory;
    }

    public static synchronized IBlackmagicRawPipelineDevice getPipelineDevice(Pipeline pipeline) {
        // Only pipelines found by initialize are accepted, so before initialize every call fails
        // this check.
        Preconditions.checkArgument(supportedPipelines.contains(pipeline));

        IBlackmagicRawPipelineDevice pipelineDevice = pipelineDevices.get(pipeline);
        if (pipelineDevice == null) {
            InstructionSet processingInstructionSet;

            IBlackmagicRawPipelineDeviceIterator iterator = factory.createPipelineDeviceIterator(pipeline, Interop.blackmagicRawInteropNone);
            // For the CPU pipeline, keep looking while the best instruction set differs from the device's current one
            do {
                // Releases the device from the previous round before replacing it, so only the
                // device finally kept stays referenced. On the first round the variable is still
                // null.
                IUnknown.releaseQuietly(pipelineDevice);
                pipelineDevice = iterator.createDevice();
                // Non-CPU pipelines take the first device the iterator yields.
                if (pipeline != Pipeline.blackmagicRawPipelineCPU) {
                    pipelineDevice.setBestInstructionSet();
                    break;
                }

                processingInstructionSet = pipelineDevice.getInstructionSet();
                pipelineDevice.setBestInstructionSet();
            } while (processingInstructionSet != pipelineDevice.getInstructionSet() && iterator.next() == 0);

            IUnknown.releaseQuietly(iterator);
            pipelineDevices.put(pipeline, pipelineDevice);
        }

        return pipelineDevice;
    }

    public static synchronized void release() {
        Preconditions.checkState(!finalized, "Blackmagic raw sdk has already been finalized");
        Preconditions.checkState(factory != null, "Blackmagic raw sdk has not been initialized");

        pipelineDevices.values().forEach(IUnknown::releaseQuietly);
        IUnknown.releaseQuietly(factory);
        finalized = true;
    }

    private static IBlackmagicRawFactory createFactory() {
        // A zero handle from native code means creation failed, and it becomes an
        // IllegalStateException.
        long peer = CreateBlackmagicRawFactoryInstance0();
        if (peer == 0L) {
            throw new IllegalStateException("Failed to create blackmagicraw factory");
        }
        return new IBlackmagicRawFactory(peer);
    }

    private static native long CreateBlackmagicRawFactoryInstance0();
}
