package de.lanteno.media.components.p2;

/**
 * The ClipInfo class is a data class to store metadata of the XML file within the CLIP sub folder
 * of a P2 media container.<br>
 * The data inside this CLIP XML managed in the following data objects:<br>
 * {@code ClipInfo}
 * <ul>
 *     <li>{@code ClipName}</li>
 *     <li>{@code GlobalClipID}</li>
 *     <li>{@link ClipRelation} (optional)<br>
 *         <ul>
 *         <li>{@code Top}</li>
 *         <li>{@code Next} (optional)</li>
 *         </ul>
 *     </li>
 *     <li>{@link ClipFormats}<br>
 *         <ul>
 *         <li>{@link ThumbnailFormat} (optional)</li>
 *         <li>{@link ProxyFormat} (optional)</li>
 *         </ul>
 *     </li>
 * </ul>
 */
public class ClipInfo {

	/**
	 * Identifies a clip by name, by GlobalClipID or by both; either value may be null, but parsing
	 * never yields both null.
	 */
	public static class ClipIdentity {
		private String name;
		private String globalId;

		public ClipIdentity(String clipName, String globalClipID) {
			this.name = clipName;
			this.globalId = globalClipID;
		}

		public String getName() {
			return name;
		}

		public String getGlobalId() {
			return globalId;
		}
	}

	/**
	 * Top is always present after parsing; next is null when the clip file has no Next element.
	 */
	public static class ClipRelation {
		private ClipIdentity top;
		private ClipIdentity next;

		public ClipRelation(ClipIdentity t, ClipIdentity n) {
			top = t;
			next = n;
		}

		public ClipIdentity getTop() {
			return top;
		}

		public ClipIdentity getNext() {
			return next;
		}
	}

	/**
	 * Holds the single Connection element of a Relation.
	 */
	public static class ClipConnection {
		private ClipRelation relation;

		public ClipConnection(ClipRelation r) {
			relation = r;
		}

		public ClipRelation getRelation() {
			return relation;
		}
	}

	public static class ThumbnailFormat {
		private String format;

		public ThumbnailFormat(String f) {
			format = f;
		}

		public String getFormat() {
			return format;
		}
	}

	public static class ProxyFormat {
		private String format;

		public ProxyFormat(String f) {
			format = f;
		}

		public String getFormat() {
			return format;
		}
	}

	/**
	 * Either format is null when the matching element is absent.
	 */
	public static class ClipFormats {
		private ThumbnailFormat thumbnail;
		private ProxyFormat proxy;

		public ClipFormats(ThumbnailFormat t, ProxyFormat p) {
			thumbnail = t;
			proxy = p;
		}

		public ThumbnailFormat getThumbnail() {
			return thumbnail;
		}

		public ProxyFormat getProxy() {
			return proxy;
		}
	}

	private String name;
	private String globalId;

	/**
	 * Null when the clip file has no Relation element; such a clip forms a shot on its own.
	 */
	private ClipConnection relation;

	/**
	 * Number of Audio elements in the EssenceList; 0 means no audio tracks are built.
	 */
	private int nAudio = 0;
	private boolean hasVideo = false;

	/**
	 * Always set by ClipParser.parseClip; the find methods there dereference it without a null
	 * check.
	 */
	private ClipFormats formats;

	public ClipInfo(String name, String globalId) {
		this.name = name;
		this.globalId = globalId;
	}

	public void setRelation(ClipConnection relation) {
		this.relation = relation;
	}

	public String getName() {
		return name;
	}

	public String getGlobalId() {
		return globalId;
	}

	public ClipConnection getRelation() {
		return relation;
	}

	public void setAudioCount(int nAudio) {
		this.nAudio = nAudio;
	}

	public int getAudioCount() {
		return nAudio;
	}

	public void setHasVideo(boolean hasVideo) {
		this.hasVideo = hasVideo;
	}

	public boolean hasVideo() {
		return hasVideo;
	}

	public void setFormats(ClipFormats f) {
		formats = f;
	}

	public ClipFormats getFormats() {
		return formats;
	}
}
