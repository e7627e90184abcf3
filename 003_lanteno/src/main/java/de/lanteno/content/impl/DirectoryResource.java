/*
 * Folder backed by a StorageHandler whose resolving helpers join a relative path onto this
 * folder's location and build DirectoryResource or FileResource objects; only resolveTo checks
 * storage first. Listings come lazily from the handler's list2, are wrapped as AbstractResource,
 * and are then filtered or converted to Entry and Folder views. walk visits the tree depth first,
 * calling the visitor before and after each folder and once per file, and turns IOExceptions into
 * onError calls.
 */
package de.lanteno.content.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import de.lanteno.content.CloseableIterable;
import de.lanteno.content.Entry;
import de.lanteno.content.Folder;
import de.lanteno.content.FileObject;
import de.lanteno.content.Path2;
import de.lanteno.content.ResourceFilters;
import de.lanteno.content.Visitor;
import de.lanteno.content.Volume;

import java.io.IOException;

class DirectoryResource extends AbstractResource implements Folder {

	DirectoryResource(Volume volume, Path2 location) {
		super(volume, location);
	}

	@Override
	public FileObject resolve(String... relative) {
		// Goes through resolveTo, so it may return null; resolveFolder and resolveFile never check
		// storage.
		return resolveTo(Path2.of(relative));
	}

	@Override
	public Folder resolveFolder(String... dirs) {
		// Calls the Path2 overload of copyTo below, which only builds a DirectoryResource at the
		// joined path.
		return copyTo(Path2.of(dirs));
	}

	@Override
	public Entry resolveFile(String... names) {
		return copyFileTo(Path2.of(names));
	}

	@Override
	public void walk(Visitor visitor) {
		if (!isRegularFile()) return;

		// The visitor's results for this top folder are ignored; only the calls inside
		// walkChildren react to SKIP and TERMINATE.
		visitor.visitFolder(this);
		walkChildren(visitor);
		visitor.visitFolderPost(this);
	}

	private void walkChildren(Visitor visitor) {
		// try-with-resources closes the handler listing on every exit, including break and return;
		// an IOException from listing or closing goes to onError, whose answer is ignored here.
		try (CloseableIterable<FileObject> children = listChildren()) {
			for (FileObject child : children) {
				if (child.isFolder()) {
					DirectoryResource dir = (DirectoryResource) FileObject.toPath(child);

					// SKIP leaves out this folder's children and its post-visit call; TERMINATE
					// ends the loop over the current level's children.
					Visitor.VisitResult preResult = visitor.visitFolder(dir);
					if (preResult == Visitor.VisitResult.SKIP) {
						continue;
					} else if (preResult == Visitor.VisitResult.TERMINATE) {
						break;
					}
					try {
						dir.walkChildren(visitor);
					} catch (Exception e) {
						// handler calls may throw IOException without declaring it
						if (!(e instanceof IOException)) throw e;
						// After a failed subfolder listing, TERMINATE stops this level, and any
						// other answer goes on to the post-visit.
						Visitor.VisitResult onErrorResult = visitor.onError((IOException) e);
						if (onErrorResult == Visitor.VisitResult.TERMINATE) return;
					}
					if (visitor.visitFolderPost(dir) == Visitor.VisitResult.TERMINATE) return;
				} else {
					if (visitor.visitFile(FileObject.toEntry(child)) == Visitor.VisitResult.TERMINATE) return;
				}
			}
		} catch (IOException e) {
			visitor.onError(e);
		}

	}


	@Override
	public void mkdirs() {
		this.handler.createDirectories(location);
	}

	@Override
	public Entry copyFileTo(Path2 pathToFile) {
		return new FileResource(volume, Path2.concat(location, pathToFile));
	}

	@Override
	public FileObject resolveTo(Path2 pathToFile) {
		Preconditions.checkArgument(pathToFile != null);
		Path2 path = Path2.concat(location, pathToFile);

		// A missing path gives null rather than a resource; an existing one is typed by the
		// handler's isDirectory answer at this moment.
		if (!handler.exists(path)) return null;

		return handler.isDirectory(path)?new DirectoryResource(volume, path):new FileResource(volume, path);
	}

	@Override
	public Folder copyTo(Path2 dir) {
		return new DirectoryResource(volume, Path2.concat(location, dir));
	}

	@SuppressWarnings("unchecked")
	@Override
	public CloseableIterable<FileObject> listChildren() {
		// Each child path becomes a plain AbstractResource, so isFolder and isFile on it ask the
		// handler.
		return CloseableIterable.transform(handler.list2(location), path -> (FileObject) new AbstractResource(volume, (Path2) path));
	}


	@Override
	public CloseableIterable<FileObject> listChildrenMatching(
			Predicate<? super FileObject> predicate) {
		return CloseableIterable.filter(listChildren(), predicate);
	}

	@Override
	public CloseableIterable<Entry> listFiles() {
		// Filtering by ResourceFilters happens before conversion, so FileObject.toEntry only sees
		// children the filter accepted.
		return CloseableIterable.transform(CloseableIterable.filter(listChildren(), ResourceFilters.files()), FileObject::toEntry);
	}

	@Override
	public CloseableIterable<Entry> listFilesMatching(
			Predicate<? super Entry> predicate) {
		return CloseableIterable.filter(listFiles(), predicate);
	}

	@Override
	public CloseableIterable<Folder> listFolders() {
		return CloseableIterable.transform(CloseableIterable.filter(listChildren(), ResourceFilters.folders()), FileObject::toPath);
	}

	@Override
	public CloseableIterable<Folder> listFoldersMatching(
			Predicate<? super Folder> predicate) {
		return CloseableIterable.filter(listFolders(), predicate);
	}

	@Override
	public Folder getParent() {
		// A location with no parent gives null; any other parent is built without checking
		// storage.
		if (this.location.getParent() == null) return null;

		return new DirectoryResource(this.volume, this.location.getParent());
	}

}
