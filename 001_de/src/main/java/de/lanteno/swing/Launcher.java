/*
 * Reads a class name and a file name from the first two launch arguments.
 */
package de.lanteno.swing;

public class Launcher {
	
	public static void launch(String[] args) {
		
		final String className = args[0];
		
		final String fileName = args[1];
		
	}

}
