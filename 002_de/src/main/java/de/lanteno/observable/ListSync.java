package de.lanteno.observable;

import com.google.common.base.Preconditions;

import java.text.MessageFormat;
import java.util.List;

public final class ListSync {

	/**
	 * Reorders items in mutableList so that it matches targetList.
	 * Items can be discarded, moved and added.
	 * @param mutableList the list to be modified. Must not be immutable
	 * @param targetList the list whose order should be used
	 * @return {@code true} if there were changes to {@code mutableList}
	 */
	public static <T> boolean syncList(List<T> mutableList, List<T> targetList) {

		Preconditions.checkNotNull(mutableList, "mutableList must not be null");
		Preconditions.checkNotNull(targetList, "targetList must not be null");

		boolean changed = false;

		// i advances only once position i holds the target's element; removals and backward moves
		// re-examine the same position.
		for (int i = 0; i < targetList.size(); ) {
			T target = targetList.get(i);

			if (i >= mutableList.size()) {
				mutableList.add(target);
				i++;
				changed = true;
				continue;
			}

			T original = mutableList.get(i);

			// Only the same instance counts as a match, so an equal but distinct entry is replaced
			// by the target's instance and counts as a change. Two null entries count as a match.
			if (target != original) {
				if (!containsFrom(targetList, original, i)) {
					// remove from mutable because it isn't in target
					mutableList.remove(i);
					changed = true;
					continue;
				}

				if (!containsFrom(mutableList, target, i)) {
					// add from target because it isn't in mutable
					mutableList.add(i, target);
					i++;
					changed = true;
				} else {
					// Example: mutable [a, b, c], target [b, c, a]: b sits before maxRange 2, so a
					// moves back to index 2. With target [c, a, b], c sits at or past maxRange 1
					// and moves up to 0.
					int targetIndex = indexOfFrom(targetList, original, i);
					int maxRange = Math.min(targetIndex, mutableList.size() - 1);

					if (indexOfFrom(mutableList, target, i) >= maxRange) {
						// move the target element up to position i
						mutableList.remove(indexOfFrom(mutableList, target, i));
						mutableList.add(i, target);
						i++;
						changed = true;
					} else {
						// move the original element back towards its position in target
						mutableList.remove(indexOfFrom(mutableList, original, i));
						mutableList.add(maxRange, original);
						changed = true;
					}
				}
			} else {
				i++;
			}
		}

		// Remove any remaining entries
		if (mutableList.size() > targetList.size()) {
			mutableList.subList(targetList.size(), mutableList.size()).clear();
			changed = true;
		}

		return changed;
	}

	private static <T> boolean containsFrom(List<T> list, T t, int from) {
		if (from >= list.size()) {
			throw new IndexOutOfBoundsException(MessageFormat.format("Index {0} out of bound, size is {1}", from, list.size
				()));
		}

		return list.subList(from, list.size()).contains(t);
	}

	private static <T> int indexOfFrom(List<T> list, T t, int from) {
		if (from >= list.size()) {
			throw new IndexOutOfBoundsException(MessageFormat.format("Index {0} out of bound, size is {1}", from, list.size
				()));
		}

		// Yields from - 1 when absent; callers first confirm presence with containsFrom.
		return list.subList(from, list.size()).indexOf(t) + from;
	}
}
