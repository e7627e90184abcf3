package de.lanteno.mediatool.filter;

import de.lanteno.core.ResourcePath;
import de.lanteno.media.components.index.MetadataType;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

/**
 * Category that holds all items which have in their path components names that match a specified expression.
 * <p />
 * 
 * E.g. a <code>name</code> of <code>0_BACKUP</code> with a match mode {@link TextMatchMode#CONTAINS}
 * will result in all items being shown from any path that contains directory components the name 
 * <code>0_BACKUP</code> by ignoring case.
 * <p />
 *
 */
public class FolderFilter2 extends AbstractMediaFilter {
    
    /**
     * The folder scope for this filter.
     */
    private FolderMatchMode scope;

    private TextMatchMode matchMode;
    
    /**
     * The folder name of this filter's criterion.
     */
    private String folderName;
    
    /**
     * Constructor.
     * 
     * @param name Folder name to compare with in order to include an item or not.
     * @param matchMode The match mode used in the comparison {@link TextMatchMode}
     * @param scope Specifies which component is relevant for this filter, e.g. only the containing folder of the file 
     * or any parent directories.
     */
    public FolderFilter2(FolderMatchMode scope, TextMatchMode matchMode, String name) {
        super(MetadataType.FILE_DATA);
        this.scope = scope;
        this.matchMode = matchMode;
        this.folderName = name;
    }
    
    /**
     * Case is ignored by lower-casing both sides in the default locale.
     */
    private boolean matchesSegments(ResourcePath rp) {
        
        // The stream is single-use, and every case consumes it exactly once.
        final Stream<String> s = StreamSupport.stream(rp.spliterator(), false);
        switch (this.matchMode) {
                
            case IS:
                return s.anyMatch((String t) -> t.equalsIgnoreCase(folderName));
                
            case IS_NOT:
                // noneMatch is true for a path without segments, so the negative modes accept
                // empty paths while IS and CONTAINS reject them.
                return s.noneMatch((String t) -> t.equalsIgnoreCase(folderName));

            case CONTAINS:
                return s.anyMatch((String t) -> (t.toLowerCase().contains(folderName.toLowerCase())));

            case DOES_NOT_CONTAIN:
                return s.noneMatch((String t) -> (t.toLowerCase().contains(folderName.toLowerCase())));
                
            default:
                // An unknown match mode accepts every path.
                return true;
        }
    }

    /**
     * An empty folder name accepts every item, even in IS_NOT and DOES_NOT_CONTAIN. A null item or
     * an unknown scope matches nothing.
     */
    public boolean matches(@Nullable ViewItem mediaItem) {

        if (mediaItem == null) {
            return false;
        } else if (folderName.isEmpty()) {
            // Empty name matches all items.
            return true;
        } else {

            String pathOfItem = mediaItem.getPath();

            // Prepare full path object.
            ResourcePath rp = ResourcePath.parse(pathOfItem);

            if (this.scope == FolderMatchMode.CONTAINING_FOLDER) {
                
                // Tests only the last segment of the parent path, i.e. the folder directly containing
                // the file, never the file name itself.
                ResourcePath dir = ResourcePath.parse(rp.getParentPath());
                String folder = null;
                for (String segment : dir) {
                    folder = segment;
                }
                return matchesSegments(folder == null ? dir : ResourcePath.parse(folder));
            } else if (this.scope == FolderMatchMode.ANY_PARENT_FOLDER) {
                // Tests the parent path only, never the file name itself.
                return matchesSegments(ResourcePath.parse(rp.getParentPath()));
            } else {
                return false;
            }
        }
    }

	@Override
	public boolean apply(@Nullable ViewItem input) {
		return matches((ViewItem) input);
	}
}
