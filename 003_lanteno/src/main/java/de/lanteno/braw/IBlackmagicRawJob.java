package de.lanteno.braw;

import de.lanteno.jni.IntPointer;
import de.lanteno.jni.STDLib;

/**
 * The job class is returned by manual processing or decoding
 *
 * @see IBlackmagicRawFrame
 * @see IBlackmagicRawManualDecoderFlow1
 * @see IBlackmagicRawManualDecoderFlow2
 */
@SuppressWarnings("unused")
public class IBlackmagicRawJob extends IUnknown {

	public enum JobStatus {
		SUCCESS,
		ERROR,
		INTERRUPTED,
	}

	/**
	 * Held only on the Java side. No native call reads or writes it, and it stays null until
	 * setStatus is called.
	 */
	private JobStatus status;

	IBlackmagicRawJob(long handle) {
		super(handle);
	}

	/**
	 * Submit the job for processing
	 */
	public void submit() {
		// submit checks its result code, while abort returns the code unchecked.
		RawException.check(Submit(handle));
	}

	private native int Submit(long handle);

	/**
	 * Abort the job
	 */
	public int abort() {
		return Abort(handle);
	}

	private native int Abort(long handle);

	/**
	 * @return the user data assigned to this job instance
	 */
	@SuppressWarnings("unchecked")
	public <T> T getUserData() {
		final IntPointer out = IntPointer.allocate();
		try {
			// The native call returns the object itself and writes its result code into out, so
			// the check must come after the call.
			final Object userData = GetUserData(handle, out.getPeer());
			RawException.check(out.getInt());
			// The cast to T is erased. A type mismatch only surfaces as ClassCastException where
			// the caller assigns the result.
			return (T) userData;
		} finally {
			STDLib.release(out);
		}
	}

	private native Object GetUserData(long handle, long /* uint32_t* */ outResult);

	/**
	 * Assign an object instance to this job. Can be set and redeemed by your client code
	 *
	 * @param userData any object instance
	 */
	public void setUserData(Object userData) {
		RawException.check(SetUserData(handle, userData));
	}

	private native int SetUserData(long handle, Object /* java.lang.Object */ userData);

	/**
	 * Returns this so the status can be set while chaining.
	 */
	public IBlackmagicRawJob setStatus(JobStatus status) {
		this.status = status;
		return this;
	}

	public JobStatus getStatus() {
		return status;
	}
}
