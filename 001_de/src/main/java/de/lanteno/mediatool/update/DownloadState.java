/*
 * Lifecycle states a download reports to its observers.
 */
package de.lanteno.mediatool.update;

public enum DownloadState {
	Downloading, Paused, Complete, Cancelled, Error;
}
