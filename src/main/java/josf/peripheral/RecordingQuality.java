/*
 * Pairs each recording quality level with a JPEG quality and a cap on frames per second.
 */
package josf.peripheral;

/**
 * The quality level of a recording: how much each frame weighs, and how many frames a second are kept at most.
 */
public enum RecordingQuality {

	LOW(40, 5),
	MEDIUM(60, 10),
	/**
	 * HIGH has the best JPEG quality and, with 0, no frame-rate cap at all.
	 */
	HIGH(80, 0);

	/** JPEG quality of the stored frames. */
	final int jpegQuality;
	/** At most this many frames a second reach the recording; 0 = all of them. */
	final int maxFramesPerSecond;

	RecordingQuality(int jpegQuality, int maxFramesPerSecond) {
		this.jpegQuality = jpegQuality;
		this.maxFramesPerSecond = maxFramesPerSecond;
	}
}
