package de.lanteno.braw;

/**
 * Configures items on the SDK such as the pipeline device and CPU threads.
 */
@SuppressWarnings("unused")
public class IBlackmagicRawConfiguration extends IUnknown {

	IBlackmagicRawConfiguration(long handle) {
		super(handle);
	}

	/**
	 * Configure SDK from one of the available pipeline devices
	 */
	public int setFromDevice(IBlackmagicRawPipelineDevice device) {
		// The native result code is returned as is, not checked. Passing a null device throws
		// NullPointerException before any native call.
		return SetFromDevice(handle, device.handle);
	}

	private native int SetFromDevice(long handle, long /*IBlackmagicRawPipelineDevice*/ device);

	/**
	 * Allow limiting the maximum number of CPU threads to be used
	 * on the CPU pipeline. Use getMaxCPUThreadCount to get the maximum available threads.
	 */
	public void setCPUThreads(int cpuThreads) {
		// The native setter returns nothing, so an out-of-range count is not reported back here.
		SetCPUThreads(handle, cpuThreads);
	}

	private native void SetCPUThreads(long handle, int /*uint32_t*/ cpuThreads);

	/**
	 * @return the current CPU thread count
	 */
	public int getCPUThreads() {
		return GetCPUThreads(handle);
	}

	private native int GetCPUThreads(long handle);

	/**
	 * @return the maximum available CPU threads for this system
	 */
	public int getMaxCPUThreadCount() {
		// This is the upper bound to use when choosing a value for setCPUThreads.
		return GetMaxCPUThreadCount(handle);
	}

	private native int GetMaxCPUThreadCount(long handle);

}
