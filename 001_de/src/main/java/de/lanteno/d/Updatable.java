package de.lanteno.d;

/**
 * The {@code Updatable} interface specifies a method to update an arbitrary 
 * element with a given value. It is used in the {@link ListMerger} utility class
 * to sync two lists.
 * 
 * Elements can use a generic equals check to fulfill this interface's contract.
 *
 * @param <T> The type of object to update.
 * 
 * @see ListMerger
 */
public interface Updatable<T> {
	
	/**
	 * Updates the current instance with the given payload.
	 * 
	 * @param update The new object to apply.
	 */
	public void update(T update);
	
}
