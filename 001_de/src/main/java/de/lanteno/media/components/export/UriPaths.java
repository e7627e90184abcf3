/*
 * Computes paths and URIs for exported files. One method finds the parent chain that a set of
 * files shares; the others build a link to a target, either under a fixed strip path or relative
 * to a source URI. relativize compares decoded path segments, and escapeFragment re-escapes the
 * result so that URI.create can parse it.
 */
package de.lanteno.media.components.export;

import com.google.common.net.UrlEscapers;

import de.lanteno.content.FsPath;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UriPaths {
	
	private static Logger logger = LoggerFactory.getLogger(UriPaths.class);
	
	
	/**
	 * Starts from the first file's parent and climbs until it is an ancestor of each later file,
	 * stopping early at size zero. The result lists that ancestor, each parent above it, and last
	 * subpath(0, 0); an empty iterator gives an empty list.
	 */
	public static List<FsPath> commonAncestorPath(Iterator<RegularFile> sequenceContents) {
		FsPath smallestFirst = null;
		while(sequenceContents.hasNext()) {
			RegularFile nextFile = sequenceContents.next();
			if(smallestFirst == null) {
				smallestFirst = nextFile.getPath().getParent();
			} else {
				while(smallestFirst.size() > 0 && !smallestFirst.isAncestorOf(nextFile.getPath())) {
					smallestFirst = smallestFirst.getParent();
				}
			}
			if(smallestFirst.size() == 0) {
				break;
			}
		}
		
		logger.debug("LCA: {}", smallestFirst);
		
		List<FsPath> result = new ArrayList<>();
		if(smallestFirst != null) {
			FsPath current = smallestFirst;
			while(current.size() > 0) {
				result.add(current);
				current = current.getParent();
			}
			result.add(smallestFirst.subpath(0, 0));
		}
		return result;
	}
	
	public static URI resolveUriWithHost(@Nullable FsPath stripPath, @Nullable URI sourceUri, @Nonnull RegularFile target, @Nullable String host) throws URISyntaxException {
		URI uri = resolveUri(stripPath, sourceUri, target);
		// Only an absolute URI without a host, such as a target that relativize returned
		// unchanged, gets the host; relative results are returned as they are.
		if(uri.isAbsolute() && uri.getHost() == null) {
			return new URIBuilder(uri).setHost(host).build();
		}
		return uri;
	}
	
	public static URI resolveUri(@Nullable FsPath stripPath, @Nullable URI sourceUri, @Nonnull RegularFile target) {
		// With a strip path, the target's own directory is ignored and only its file name is
		// appended to the strip path.
		if(stripPath != null) {
			return URI.create(escapeFragment(stripPath.resolve(target.getPath().getFileName()).toString()));
		} else {
			return relativize(sourceUri, FileUtils.fromContent((IoSource) target).getAbsoluteFile().toPath().toUri());
		}
	}
	
	/**
	 * Builds a URI for {@code to} relative to {@code from}. A {@code from} path without
	 * a trailing slash is treated as a file, so its last component is dropped.
	 */
	@SneakyThrows
	private static URI relativize(URI from, URI to) {
		// A missing source, or hosts that differ ignoring case, leaves the target absolute and
		// unchanged.
		if(from == null || (from.getHost() != null && to.getHost() != null && !from.getHost().equalsIgnoreCase(to.getHost()))) {
			return to;
		}
		
		URI fn = from.normalize();
		URI tn = to.normalize();
	
		// Plus signs are pre-escaped so that URLDecoder keeps them instead of turning them into
		// spaces.
		String[] frag1 = URLDecoder.decode(fn.toASCIIString().replace("+", "%2B"), "UTF-8").split("/");
		String[] frag2 = URLDecoder.decode(tn.toASCIIString().replace("+", "%2B"), "UTF-8").split("/");
	
		// Drop the final path component unless the path ends with a slash
		if(frag1.length > 0 && !fn.getPath().endsWith("/")) {
			frag1 = Arrays.copyOf(frag1, frag1.length - 1);
		}
	
		int lastCommonRoot = -1;
		int commonIndex = 0;
		while(commonIndex < frag1.length && commonIndex < frag2.length) {
			if(frag1[commonIndex].equals(frag2[commonIndex])) {
				lastCommonRoot = commonIndex;
				commonIndex += 1;
			} else {
				break;
			}
		}
	
		StringBuilder res = new StringBuilder();
		// Example: from file:/a/b/c.txt gives [file:, a, b] once c.txt is dropped, and to
		// file:/a/d/e.jpg gives [file:, a, d, e.jpg]. Two segments match, so one ../ is written,
		// then d/e.jpg, giving ../d/e.jpg.
		for(int i = 0; i < frag1.length - commonIndex; i++) {
			res.append("../");
		}
		for(int i = lastCommonRoot + 1; i < frag2.length; i++) {
			if(i != lastCommonRoot + 1) {
				res.append("/");
			}
			res.append(frag2[i]);
		}
		return URI.create(escapeFragment(res.toString()));
	}
	
	private static String escapeFragment(String path) {
		// Semicolons are additionally escaped to %3B after the fragment escaper runs.
		return UrlEscapers.urlFragmentEscaper().escape(path).replace(";", "%3B");
	}

}
