/*
 * Value object naming a folder, a recursion flag and metadata field sets to index; matches tests
 * whether an IndexRequest asks for the same path, recursion and field sets.
 */
package de.lanteno.mediatool.filter;

import com.google.common.collect.Sets;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.IndexRequest;
import de.lanteno.media.components.index.MetadataType;

import java.util.Arrays;

public class IndexingRequirements
{
	public final FsPath              path;
	public final boolean               recursive;
	public final MetadataType[]        fieldSets;


	IndexingRequirements(FsPath path, boolean recursive, MetadataType[] fieldSets)
	{
		this.path        = path;
		this.recursive   = recursive;
		this.fieldSets   = fieldSets;
	}


	final boolean matches(final IndexRequest req)
	{
		if (!path.equals(req.getPath()))
			return (false);

		if (this.recursive != req.isRecursive())
			return (false);

		// Compares as a set: the array becomes a HashSet, so order and repeats do not matter here,
		// unlike in equals.
		if (!Sets.newHashSet(this.fieldSets).equals(req.getFieldSets()))
			return (false);

		return (true);
	}


	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		IndexingRequirements that = (IndexingRequirements) o;

		if (recursive != that.recursive) return false;
		if (!path.equals(that.path)) return false;
		// Arrays.equals is order-sensitive, so {A, B} and {B, A} are unequal here although matches
		// treats them alike.
		return Arrays.equals(fieldSets, that.fieldSets);

	}


	@Override
	public int hashCode()
	{
		// Combines the same three fields as equals with the usual factor 31, so equal objects
		// share a hash code.
		int result = path.hashCode();
		result = 31 * result + (recursive ? 1 : 0);
		result = 31 * result + Arrays.hashCode(fieldSets);
		return result;
	}


	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder("IndexingRequirements{");
		sb.append("path=").append(path);
		sb.append(", recursive=").append(recursive);
		sb.append(", fieldSets=").append(Arrays.toString(fieldSets));
		sb.append('}');
		return sb.toString();
	}

}
