/*
 * Two component roles, each carrying a lowercase string key.
 */
package de.lanteno.ui;

public enum ComponentRole
{
	CONTROLLER("controller"),
	VIEW("view");

	private final String key;

	ComponentRole(String key)
	{
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}
}
