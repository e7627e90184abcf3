/*
 * Thin wrapper that writes strings to standard output, with or without a newline.
 */
package de.lanteno.me.metadata;

public class ConsolePrinter {

	public void print(String string) {
		System.out.print(string);
	}

	public void println(String string) {
		System.out.println(string);
	}
}
