/*
 * Wraps a native pipeline device handle and exposes its instruction set, names, interop, bound
 * pipeline and OpenGL interop helper. Each getter allocates native out storage and passes its
 * address to a native method. It then runs the result code through RawException.check, converts
 * the written value into an enum, a String or a wrapper, and frees the storage in a finally block.
 * getPipeline combines three such outputs into a PipelineBinding, whose resource type is derived
 * from the pipeline.
 */
package de.lanteno.braw;

import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

/**
 * The pipeline device interface is created by
 * {@link IBlackmagicRawPipelineDeviceIterator#createDevice()}
 */
@SuppressWarnings("unused")
public class IBlackmagicRawPipelineDevice extends IUnknown {

	/**
	 * Holds the device's pipeline together with the raw context and queue addresses. The
	 * constructor chooses resourceType from the pipeline, so every instance gets one of four
	 * buffer types. For example, blackmagicRawPipelineMetal yields
	 * blackmagicRawResourceTypeBufferMetal.
	 */
	public static class PipelineBinding {
		public final Pipeline pipeline;
		public final Pointer<?> context;
		public final Pointer<?> queue;
		public final ResourceType resourceType;

		private PipelineBinding(Pipeline pipeline, Pointer<?> context, Pointer<?> queue) {
			this.pipeline = pipeline;
			this.context = context;
			this.queue = queue;
			switch (pipeline) {
				case blackmagicRawPipelineCUDA -> resourceType = ResourceType.blackmagicRawResourceTypeBufferCUDA;
				case blackmagicRawPipelineOpenCL -> resourceType = ResourceType.blackmagicRawResourceTypeBufferOpenCL;
				case blackmagicRawPipelineMetal -> resourceType = ResourceType.blackmagicRawResourceTypeBufferMetal;
				case blackmagicRawPipelineCPU -> resourceType = ResourceType.blackmagicRawResourceTypeBufferCPU;
				// Any pipeline other than the four listed makes construction fail, and the
				// exception propagates out of getPipeline.
				default -> throw new IllegalArgumentException("Failed to get resource type for pipeline:" + pipeline);
			}
		}
	}

	IBlackmagicRawPipelineDevice(long handle) {
		super(handle);
	}

	/**
	 * Set the best instruction set available for the current architecture
	 */
	public void setBestInstructionSet() {
		// The result code is checked here rather than returned, so a failure surfaces through
		// RawException.check.
		RawException.check(SetBestInstructionSet(handle));
	}

	private native int SetBestInstructionSet(long handle);

	/**
	 * @return The current instruction set
	 */
	public InstructionSet getInstructionSet() {
		final IntPointer out = IntPointer.allocate();
		try {
			RawException.check(GetInstructionSet(handle, out.getPeer()));
			return InstructionSet.fromValue(out.getInt());
		} finally {
			STDLib.release(out);
		}
	}

	private native int GetInstructionSet(long handle, long /*BlackmagicRawInstructionSet **/ instructionSet);

	/**
	 * @return The pipeline device name
	 */
	public String getName() {
		// The slot receives a BSTR, which BSTRGetCharactersAndFree turns into a Java String. The
		// slot itself is released afterwards.
		final Pointer out = STDLib.calloc(1, Library.pointerSize).asPointer(BSTR.class);
		try {
			RawException.check(GetName(handle, out.getPeer()));
			return BSTR.BSTRGetCharactersAndFree((BSTR) out.get());
		} finally {
			STDLib.release(out);
		}
	}

	private native int GetName(long handle, long /*BlackmagicRawString **/ name);

	/**
	 * @return The pipeline device API name
	 */
	public String getPipelineName() {
		final Pointer out = STDLib.calloc(1, Library.pointerSize).asPointer(BSTR.class);
		try {
			RawException.check(GetPipelineName(handle, out.getPeer()));
			return BSTR.BSTRGetCharactersAndFree((BSTR) out.get());
		} finally {
			STDLib.release(out);
		}
	}

	private native int GetPipelineName(long handle, long /*BlackmagicRawString **/ name);

	/***
	 * @return The interop used to create the pipeline device
	 */
	public Interop getInterop() {
		final IntPointer out = IntPointer.allocate();
		try {
			RawException.check(GetInterop(handle, out.getPeer()));
			return Interop.fromValue(out.getInt());
		} finally {
			STDLib.release(out);
		}
	}

	private native int GetInterop(long handle, long /*BlackmagicRawInterop **/ interop);

	/**
	 * @return The configured {@link Pipeline} and the associated context/queue
	 */
	public PipelineBinding getPipeline() {
		final IntPointer pipelineInt = IntPointer.allocate();
		// Context and queue are pointer-sized slots because the native side writes addresses into
		// them. Those addresses are only wrapped in VoidPointer here, not dereferenced.
		final PPointer context = STDLib.calloc(1, Library.pointerSize).asPPointer();
		final PPointer queue = STDLib.calloc(1, Library.pointerSize).asPPointer();
		try {
			RawException.check(GetPipeline(handle, pipelineInt.getPeer(), context.getPeer(), queue.getPeer()));
			return new PipelineBinding(Pipeline.fromValue(pipelineInt.getInt()),
					new VoidPointer(context.getPointer().getPeer()), new VoidPointer(queue.getPointer().getPeer()));
		} finally {
			// All three buffers are released even if fromValue or the PipelineBinding constructor
			// throws.
			STDLib.release(pipelineInt);
			STDLib.release(context);
			STDLib.release(queue);
		}
	}

	private native int GetPipeline(long handle, long /*BlackmagicRawPipeline **/ pipeline,
								   long /*void **/ undocumentedContext, long /*void **/ pipelineQueue);

	/**
	 * Returns a wrapper around the helper address that the native call writes. The slot is freed
	 * whether the call succeeds or not.
	 */
	public IBlackmagicRawOpenGLInteropHelper getOpenGLInteropHelper() {
		final PPointer out = STDLib.calloc(1, Library.pointerSize).asPPointer();
		try {
			RawException.check(GetOpenGLInteropHelper(handle, out.getPeer()));
			return new IBlackmagicRawOpenGLInteropHelper(out.getPointer().getPeer());
		} finally {
			STDLib.release(out);
		}
	}

	private native int GetOpenGLInteropHelper(long handle, long /*IBlackmagicRawOpenGLInteropHelper **/ interopHelper);
}
