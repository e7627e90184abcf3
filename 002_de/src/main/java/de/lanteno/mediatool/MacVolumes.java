/*
 * Queries macOS Foundation through the NSFileManager bindings for the display name of a path and
 * for the paths of mounted volumes, and returns the results as Java strings. Each method runs its
 * calls inside a fresh autorelease pool. The pool is drained in finally, so autoreleased objects
 * are freed even when a call throws.
 */
package de.lanteno.mediatool;

import de.lanteno.apple.frameworks.foundation.NSArray;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSFileManager;
import de.lanteno.apple.frameworks.foundation.NSURL;

import java.util.ArrayList;
import java.util.List;

public class MacVolumes {

    public static String displayName(String path) {
    	NSAutoreleasePool p = NSAutoreleasePool.create();
    	try {
	        return NSFileManager.defaultManager().displayNameAtPath(path).cStringUsingEncoding(4);
    	}
    	finally {
    		p.drain();
    	}
    }

    public static List<String> mountedVolumes() {
    	NSAutoreleasePool p = NSAutoreleasePool.create();
    	try {
	        NSArray urls = NSFileManager.defaultManager().mountedVolumeURLsIncludingResourceValuesForKeys_Options(
	                null,
	                2
	        );
	
	        List<String> paths = new ArrayList<String>();
	        for (int i = 0; i < urls.count(); i++) {
	            // Each array element is wrapped by its raw pointer as an NSURL so its path can be
	            // read.
	            NSURL url = new NSURL(urls.objectAtIndex(i).getPointer());
	            paths.add(url.path().cStringUsingEncoding(4));
	        }
	        return paths;
        
    	}
    	finally {
    		p.drain();
    	}
    }
}
