/*
 * Exposes a Frame.io account as a volume on top of StubResource. The root lists the projects of
 * every team plus shared projects, and deeper path segments are asset ids looked up through the
 * client. Path queries such as exists, isFolder, isFile and resolve all go through findEntry,
 * which lists the parent's children and matches by resource id first and then by display name.
 * Listings are fetched from the API on every call, and the only field is the client. Creating a
 * file or folder posts a child asset under the parent, using a project's root asset id when the
 * parent is a project.
 */
package de.lanteno.media.components.frameiovolume;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.media.components.frameio.endpoint.FrameIoConnection;
import de.lanteno.media.components.frameio.FrameIoClient;
import de.lanteno.media.components.frameio.FrameIoCreateAssetResource;
import de.lanteno.media.components.frameio.FrameIoProjectResource;
import de.lanteno.media.components.frameio.FrameIoTeamResource;
import de.lanteno.media.components.http.RestLoadException;
import de.lanteno.media.components.http.RestResponseException;
import de.lanteno.media.components.i18n.Localizer;
import de.lanteno.media.components.resource.StubResource;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

public class FrameIoVolume extends StubResource {

	private final FrameIoClient api;

	public FrameIoVolume(FrameIoConnection connection, boolean readonly) {
		super(readonly);
		Preconditions.checkNotNull(connection, "connection must not be null");
		// The client is taken once from the connection, and every later API call in this volume
		// uses it.
		this.api = connection.getClient();
	}

	public static FrameIoVolume create(FrameIoConnection connection) {
		return new FrameIoVolume(connection, false);
	}

	@Override
	protected void createFolder(FsPath path) {
		createAsset(path, "folder");
	}

	@Override
	protected void createFile(FsPath path) {
		createAsset(path, "file");
	}

	@SneakyThrows
	private void createAsset(FsPath path, String type) {
		// Only these two type strings are accepted, because the type is passed unchanged into the
		// create-asset request.
		if (!Sets.newHashSet("file", "folder").contains(type)) {
			throw new IllegalStateException("Cannot create frame io asset of type "+type+". Only 'file' and 'folder' allowed.");
		}
		try {
			if (path.getParent() == null) {
				throw new IOException("Cannot create root path"+path);
			}

			FsNode pathEntry = findEntry(path);
			if (pathEntry != null) {
				// An existing entry of the same kind makes the call a no-op. An existing entry of
				// the other kind falls through, and a create is still attempted.
				if ((pathEntry.isDirectory() && "folder".equals(type)) || (pathEntry.isFile() && "file".equals(type))) {
					return;
				}
			}

			FsNode parentEntry = findEntry(path.getParent());
			// Creation directly under the root is refused, because the root's children are
			// projects rather than assets. The parent must also exist and be writable.
			if (parentEntry != null && parentEntry.canWrite() && !parentEntry.equals(getRoot())) {
				FrameIoCreateAssetResource assetResource = new FrameIoCreateAssetResource(path.getFileName(), type);
				// getId turns a project parent into its root asset id. For example, a file created
				// at /<projectId>/x is added as a child of that project's root asset.
				api.createAssetChild(getId((WrappedResource)parentEntry), assetResource);
			} else throw new IOException("Parent not writable, cannot create item "+path);

		}
		catch (Exception e) {
			// Every failure, including the IOExceptions thrown above, reaches callers wrapped in a
			// RuntimeException.
			throw new RuntimeException(e);
		}

	}

	@Override
	protected boolean exists(FsPath path) {
		try {
			return findEntry(path) != null;
		} catch (Exception e) {
			// an IOException may reach here undeclared from the listing
			if (e instanceof IOException) {
				throw new RuntimeException(e);
			}
			throw e;
		}
	}

	@Override
	protected boolean isFolder(FsPath path) {
		FsNode e = findEntry(path);
		return e != null && e.isDirectory();
	}

	@Override
	protected boolean isFile(FsPath path) {
		FsNode e = findEntry(path);
		return e != null && e.isFile();
	}

	@Override
	protected URL toUrl(FsPath path, String... params) {
		throw new UnsupportedOperationException();
	}

	@Override
	public RegularFile toFile(FsNode entry) {
		// Returns null instead of throwing when the node is not one of this volume's file types.
		if (!(entry instanceof FrameIoFile)) {
			return null;
		}
		return (FrameIoFile) entry;
	}

	@Override
	public Folder toFolder(FsNode entry) {
		if (!(entry instanceof FrameIoResource)) {
			return null;
		}
		return (FrameIoResource) entry;
	}

	@Override
	public FsNode resolve(URI path) {
		return findEntry(FsPath.of(path.getPath().split("/")));
	}

	public FsNode findEntry(FsPath p) {
		// A path without a parent is the root.
		if (p.getParent() == null) {
			return getRoot();
		}
		Listing<FsNode> l = listChildren(p.getParent());
		// The resource id is matched first. The cast requires every listed child to be a
		// WrappedResource.
		FsNode entry = l.stream().filter(fsNode -> ((WrappedResource)fsNode).getResourceId().equals(p.getFileName())).findFirst().orElse(null);
		// The name fallback applies only to paths longer than one segment. Projects directly under
		// the root are therefore found by id only, and looking one up by its name returns null.
		if (entry == null && p.size() > 1) {
			entry = l.stream().filter(fsNode -> fsNode.getName().equals(p.getFileName())).findFirst().orElse(null);
		}
		return entry;
	}

	@Override
	protected Listing<FsNode> listChildren(FsPath path, final Predicate<? super FsNode> filter) {

		Iterator<String> ip = path.iterator();

		try {


			// list projects
			if (!ip.hasNext()) {
				final List<FsNode> children = listVolumes().stream().filter(filter::apply).collect(Collectors.toList());
				return () -> children.iterator();
			}
			else {
				// resolve path
				String fsid = ip.next();
				// The first segment must be a project's resource id. A name or an unknown id
				// yields an empty listing.
				FrameIoResource parent = (FrameIoProject) listVolumes().stream().filter(fsNode -> ((WrappedResource)fsNode).getResourceId().equals(fsid)).findFirst().orElse(null);
				if (parent == null) {
					return () -> Collections.emptyIterator();
				}
				while (ip.hasNext()) {
					String sid = ip.next();
					// Each further segment costs one getAsset call. It is resolved by id alone and
					// is not checked against the current parent's children.
					parent = (FrameIoResource) resolveChild(parent, sid);
				}

				// The filter runs after the full fetch. The result is copied into a list so the
				// Listing can be iterated more than once.
				final List<FsNode> children = listChildrenOf(parent).stream().filter(filter::apply).collect(Collectors.toList());
				return () -> children.iterator();
			}

		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	Listing<FsNode> listVolumes() {

		// Projects are kept in a HashSet, so the listing order is unspecified.
		Set<FsNode> volumes = new HashSet<>();

		for (FrameIoTeamResource team : api.listTeams()) {
			for (FrameIoProjectResource project : api.listProjects(team.getId())) {
				volumes.add(new FrameIoProject(project, this, getRoot(), team.getName()));
			}
		}

		for (FrameIoProjectResource project : api.listSharedProjects()) {

			String teamName;
			// A shared project is labelled with its team's name when the team can be fetched. If
			// it has no team id or the lookup fails, it gets the generic shared label.
			if (!Strings.isNullOrEmpty(project.getTeamId())) {
				try {
					FrameIoTeamResource teamResource = api.getTeam(project.getTeamId());
					teamName = Localizer.format("FrameIOVolume.SharedIn", teamResource.getName());
				}
				catch(Exception e) {
					teamName = Localizer.format("FrameIOVolume.Shared");
				}
			}
			else {
				teamName = Localizer.format("FrameIOVolume.Shared");
			}

			volumes.add(new FrameIoProject(project, this, getRoot(), teamName));
		}

		return volumes::iterator;
	}

	private WrappedResource resolveChild(FrameIoResource parent, String id) {
		return FrameIoResourceFactory.create(api.getAsset(id), this, parent);
	}

	public String getId(WrappedResource resource) {
		// Asset API calls address a project through its root asset, while every other resource
		// uses its own id.
		if (resource instanceof FrameIoProject) {
			return ((FrameIoProject) resource).getRootAsset().getId();
		}
		else {
			return resource.getResourceId();
		}
	}

	Listing<FsNode> listChildrenOf(FrameIoResource parent) {
		String id = getId(parent);
		final List<FsNode> nodes = api.listAssetChildren(id).stream().map(resource -> FrameIoResourceFactory.create(resource, this, parent)).collect(Collectors.toList());
		return () -> nodes.iterator();
	}

	Listing<Folder> listFolders(FrameIoResource parent) {
		String id = getId(parent);
		// The API is asked for folder-type children only, so no client-side filtering is needed.
		final List<Folder> children = api.listAssetChildrenByType(id, "folder").stream().map(resource -> FrameIoResourceFactory.createFolder(resource, this, parent)).collect(Collectors.toList());
		return () -> children.iterator();
	}
}
