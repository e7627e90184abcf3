/*
 * Visitor that walks a sample store and adds each file passing the filter to the caller's list.
 * Folders named testdata are skipped whole, as is the owner's _incubator folder while the
 * incubator is inactive.
 */
package de.lanteno.media.metadata;

import com.google.common.base.Predicate;

import de.lanteno.content.FsFilters;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.SimpleVisitor;
import de.lanteno.content.VisitResult;

import java.util.List;

class SampleCollector extends SimpleVisitor {
	
	final Predicate filter;
	final List matches;
	final SampleDb owner;
	
	SampleCollector(SampleDb owner, Predicate filter, List matches) {
		super();
		this.owner = owner;
		this.filter = filter;
		this.matches = matches;
	}
	
	@Override
	public VisitResult visitFolder(Folder p) {
		// The incubator folder and flag are read from the owner on every folder visit, so calling
		// setIncubatorActive between walks changes what is searched.
		if ((p.equals(owner.getVolume("_incubator")) && !owner.incubatorActive) 
				|| FsFilters.named(SampleDb.TEST_DATA_NAME).apply(p)) {
			return VisitResult.SKIP;
		} 
		return VisitResult.CONTINUE;
	}
	
	@Override
	public VisitResult visitFile(RegularFile item) {
		SampleDb.log.trace("checking {}", item);
		
		if (filter.apply(item)) {
			SampleDb.log.trace("{} matches predicate", item);
			matches.add(item);
		}
		
		return VisitResult.CONTINUE;
	}
}
