/*
 * Stand-in for unlimited.fc.client.api.FileListData (FileCatalyst's client API, which no package registry
 * serves; the FileCatalyst server it talks to is not here): a directory listing, one item per entry.
 */
package unlimited.fc.client.api;

import java.util.ArrayList;

public class FileListData extends ArrayList<FileListDataItem> {
}
