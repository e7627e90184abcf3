package de.lanteno.apple.frameworks.videotoolbox;

import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.util2.LazyGlobal;

public interface OnlyTheseFramesModes {
    /*
     * Decode all frames.
     */
    LazyGlobal<CFString> allFrames = LazyGlobal.create("VideoToolbox", "kVTDecompressionProperty_OnlyTheseFrames_AllFrames", CFString.class);

    /*
     * Decode only frames that have been marked as non-droppable.
     */
    LazyGlobal<CFString> nonDroppableFrames = LazyGlobal.create("VideoToolbox", "kVTDecompressionProperty_OnlyTheseFrames_NonDroppableFrames", CFString.class);

    /*
     * Decode only I frames. I frames frequently occur at the beginning of scenes or when there are dramatic changes to the video content.
     */
    LazyGlobal<CFString> iFrames = LazyGlobal.create("VideoToolbox", "kVTDecompressionProperty_OnlyTheseFrames_IFrames", CFString.class);

    /*
     * Decode only key frames. Key frames are frames that depend only on themselves.
     */
    LazyGlobal<CFString> keyFrames = LazyGlobal.create("VideoToolbox", "kVTDecompressionProperty_OnlyTheseFrames_KeyFrames", CFString.class);
}
