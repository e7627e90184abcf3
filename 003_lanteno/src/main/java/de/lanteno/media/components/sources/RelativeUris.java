package de.lanteno.media.components.sources;

import com.google.common.net.UrlEscapers;

import de.lanteno.content.ChannelSource;
import de.lanteno.content.Entry;
import de.lanteno.content.Path2;
import de.lanteno.file.FileHelper;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelativeUris {

    private static Logger LOG = LoggerFactory.getLogger(RelativeUris.class);


    /**
     * Returns the chain from the deepest common folder up to the root. The last element is the
     * empty path from subpath(0, 0). An empty iterator gives an empty list.
     */
    public static List<Path2> findCommonAncestors(Iterator<Entry> items) {
        Path2 lca = null;
        while (items.hasNext()) {
            Entry fobj = items.next();
            if(lca == null) {
                lca = fobj.getPath().getParent();
            }else{
                while(lca.getNameCount() > 0 && !lca.isAncestorOf(fobj.getPath())){
                    lca = lca.getParent();
                }
            }
            // Once the ancestor is the root, no later entry can change it, so the remaining
            // entries are skipped.
            if(lca.getNameCount() == 0){
                break;
            }
        }
        LOG.debug("LCA: {}", lca);
        List<Path2> ancestors = new ArrayList<>();
        if(lca != null){
            Path2 ancestor = lca;
            while(ancestor.getNameCount() > 0){
                ancestors.add(ancestor);
                ancestor = ancestor.getParent();
            }
            ancestors.add(lca.subpath(0, 0));
        }
        return ancestors;
    }

    /**
     * Similar to {@link #resolveUri(Path2, URI, Entry)} but additionally resolves empty host names in absolute URIs using externallySpecifiedHost.
     *
     * @param rootFolder the common ancestor (folder) of all entries in the collection to be processed
     * @param baseContentPath if an entry is not available by an entity resolver's uri then its resource's path can
     *                        be resolved by an entity resolver (to the file system or otherwise)
     * @param entry the media entry to be created
     * @param externallySpecifiedHost specified externally in order to resolve
     * @return the resolved URI for the entry
     * @throws URISyntaxException if the computed URI is not valid
     */
    public static URI resolveUriWithHost(@Nullable Path2 rootFolder, @Nullable URI baseContentPath,
            @Nonnull Entry entry, @Nullable String externallySpecifiedHost) throws URISyntaxException {
        URI resolvedUri = resolveUri(rootFolder, baseContentPath, entry);
        // Only absolute URIs that have no host get the external host; relative URIs and URIs that
        // already have a host are returned unchanged.
        if(resolvedUri.isAbsolute() && resolvedUri.getHost() == null){
            return new URIBuilder(resolvedUri).setHost(externallySpecifiedHost).build();
        }else{
            return resolvedUri;
        }

    }

    /**
     *
     * @param rootFolder the common ancestor (folder) of all entries in the collection to be processed
     * @param baseContentPath if an entry is not available by an entity resolver's uri then its resource's path can
     *                        be resolved by an entity resolver (to the file system or otherwise)
     * @param entry the media entry to be created
     * @return the resolved URI for the entry
     */
    public static URI resolveUri(@Nullable Path2 rootFolder, @Nullable URI baseContentPath,
            @Nonnull Entry entry) {
        // With a root folder only the entry's file name is used, resolved against that root.
        // Otherwise the entry's file URI is made relative to baseContentPath.
        if(rootFolder != null){
            return URI.create(escapeFragment(rootFolder.resolve(entry.getPath().getFileName()).toString()));
        }else{
            URI childUri = FileHelper.contentToFile((ChannelSource) entry).getAbsoluteFile().toPath().toUri();
            return relativize(baseContentPath, childUri);
        }
    }

    @SneakyThrows
    private static URI relativize(URI parentUri, URI childUri) {

        // With no base, or when both URIs name different hosts (compared case-insensitively), the
        // absolute child URI is returned as is.
        if(parentUri == null || (parentUri.getHost() != null && childUri.getHost() != null && !parentUri.getHost().equalsIgnoreCase(childUri.getHost()))){
            return childUri;
        }

        URI n = parentUri.normalize();
        URI c = childUri.normalize();
        // Segments are compared after decoding, so encoded and unencoded forms of the same name
        // match. The scheme, as in "file:", ends up in the first segment.
        String[] p = URLDecoder.decode(n.toASCIIString().replace("+", "%2B"), "UTF-8").split("/");
        String[] c2 = URLDecoder.decode(c.toASCIIString().replace("+", "%2B"), "UTF-8").split("/");

        // A base that does not end in "/" is a file, so its last segment is dropped. Example: the
        // base file:/a/b/x.txt and the child file:/a/c/y.mp4 share "file:" and "a", which leaves
        // one "../" followed by c/y.mp4, giving ../c/y.mp4.
        if(p.length > 0 && !n.getPath().endsWith("/")){
            p = Arrays.copyOf(p, p.length - 1);// cut the last element off if it's not a folder
        }

        int i = 0;
        StringBuilder r = new StringBuilder();

        while(i < p.length && i < c2.length && p[i].equals(c2[i])){
            i++;
        }

        for(int ixUp = 0; ixUp < p.length - i; ixUp++){
            r.append("../");
        }

        for(int j = i; j < c2.length; j++){
            if(j != i){
                r.append("/");
            }
            r.append(c2[j]);
        }

        return URI.create(escapeFragment(r.toString()));
    }

    /**
     * Re-escapes characters such as spaces that decoding turned back into raw text, and always
     * encodes ';' as %3B, since the fragment escaper leaves it unescaped.
     */
    private static String escapeFragment(String s){
        return UrlEscapers.urlFragmentEscaper().escape(s).replace(";", "%3B");
    }
}
