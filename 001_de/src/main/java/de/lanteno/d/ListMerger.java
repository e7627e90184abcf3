package de.lanteno.d;

import com.google.common.base.Preconditions;

import java.text.MessageFormat;
import java.util.List;

/**
 * Utility class to sync two {@link List}s of arbitrary elements. It provides methods to sync a given list with an other, applying add,
 * remove,change operations and moving the elements of the given list accordingly. Elements are replaced when they are no longer found
 * in the target list. Elements can be moved within the given list.
 * 
 * @see Updatable
 * 
 *
 */
public final class ListMerger {
	
	/**
	 * Syncs the given {@code mutableList} by applying the operations required to transform it into the {@code targetList}.
	 * Elements are added and first and moved to fit the target list before applying any change to the values of the list's elements.
	 * The update is deferred if possible to the {@link Updatable#update(Object)} method of the involved objects.
	 * 
	 * @param <T> The element type.
	 * @param mutableList a {@code List}
	 * @param targetList a {@code List}
	 * 
	 * @return true if {@code mutableList} changed, false otherwise
	 */
	public static <T> boolean syncInto(List<T> mutableList, List<T> targetList) {
		// Walks the target by index so that after step i, mutableList[i] matches targetList[i];
		// the loop ends with equal elements in the same order up to the target's length.
		Preconditions.checkNotNull(mutableList, "mutableList must not be null");
		Preconditions.checkNotNull(targetList, "targetList must not be null");
		
		boolean changed = false;
		for(int i = 0; i < targetList.size(); i++) {
			T objB = targetList.get(i);
			
			if(i >= mutableList.size()) {
				//List A has less elements
				mutableList.add(objB);
				changed = true;
				continue;
			}
			
			T objA = mutableList.get(i);
			
			// Grouped as (distinct and not Updatable) or not equal: equal but distinct
			// non-Updatable elements get replaced, while equal distinct Updatable ones reach the
			// else branch and are updated in place.
			if(objB != objA && !(objA instanceof Updatable) || !objA.equals(objB)) {
				//The elements are not equal or the new element has to be equal
				//with the existing one
				
				if(!containsFrom(targetList, objA, i)) {
					// objA is not needed at or after i in the target, so dropping it is final.
					mutableList.remove(i);
					changed = true;
					//Retry the same index again because the element has been removed
					i--;
					continue;
				}
				
				if(!containsFrom(mutableList, objB, i)) {
					// objB does not occur further on, so it is inserted here.
					mutableList.add(i, objB);
					changed = true;
					//Step always forward because there is a "new" element
					continue;
				}

				//Find positions to swap
				int objAPos = Math.min(indexFrom(targetList, objA, i), mutableList.size() - 1);
				// Both lookups succeed because containsFrom confirmed both elements; objA's target
				// position is clamped to the last index.
				int objBPos = indexFrom(mutableList, objB, i);
				
				// objB comes first, so objA moves on to its target position and the same index is
				// checked again.
				if(objBPos < objAPos) {
					mutableList.remove(indexFrom(mutableList, objA, i));
					
					mutableList.add(objAPos, objA);
					changed = true;
					
					//Retry the same index because an object representing
					//A has been inserted
					i--;
					continue;
				} else {
					//B's position is either right of objA's position in the 
					//target list
					
					//The object does not represent the new state yet
					objA = mutableList.remove(indexFrom(mutableList, objB, i));
					
					// An Updatable existing element takes the target's state and keeps its
					// identity; otherwise the target element itself is inserted.
					if(objA instanceof Updatable) {
						((Updatable<T>) objA).update(objB);
						//Only insert the element because update was called (which does not propagate the object) 
						mutableList.add(i, objA);
					} else {
						//Insert new object
						mutableList.add(i, objB);
					}
					
					changed = true;
					//Move one step forward. The same index would show an object lying to the right of this one
					//(which we just swapped)
					continue;
				}
			} else if(objB != objA && objA.equals(objB)) {
				//Update, the object provides a method for that
				((Updatable<T>) objA).update(objB);
			}
		}
		
		//Finally remove all objects that live behind the target
		if(mutableList.size() > targetList.size()) {
			// Elements past the target's length are dropped in one step.
			mutableList.subList(targetList.size(), mutableList.size()).clear();
			changed = true;
		}
		
		return changed;
	}

	private static <T> boolean containsFrom(List<T> list, T element, int index) {
		// Throws even for the empty tail at index == size; callers only pass indices below size.
		if(index >= list.size()) {
			throw new IndexOutOfBoundsException(MessageFormat.format("Index {0} out of bound, size is {1}", index, list.size()));
		}
		
		return list.subList(index, list.size()).contains(element);
	}
	
	private static <T> int indexFrom(List<T> list, T element, int index) {
		if(index >= list.size()) {
			throw new IndexOutOfBoundsException(MessageFormat.format("Index {0} out of bound, size is {1}", index, list.size()));
		}
		
		// Matches by equals and returns the first hit; an absent element would give index - 1, so
		// callers check containsFrom first.
		return list.subList(index, list.size()).indexOf(element) + index;
	}
}
