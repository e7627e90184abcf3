package de.lanteno.media.av.analysis;

/**
 * Default callback, accepts all and doesn't influence
 * the analysis.
 */
public class AcceptAllCallback implements ResultFilter {

	/**
	 * Each overload returns true, so analysis is never ended early.
	 */
	@Override
	public boolean matches( MediaAnalysis.Packet result ) {
		return true;
	}


	@Override
	public boolean matches( MediaAnalysis.VideoFrame result ) {
		return true;
	}


	@Override
	public boolean matches( MediaAnalysis.AudioFrame result ) {
		return true;
	}

}
