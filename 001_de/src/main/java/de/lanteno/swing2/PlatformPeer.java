/*
 * Platform hooks to which SwingApplication forwards its handlers and application listeners when a
 * peer was loaded.
 */
package de.lanteno.swing2;

public interface PlatformPeer
{

  void setAboutHandler( AboutListener handler );

  void setFileOpenHandler( FileOpenListener handler );

  void setPreferencesHandler( QuitListener handler );

  void setQuitHandler( ReadyListener handler );

  void addApplicationListener( ApplicationListener listener );

  void removeApplicationListener( ApplicationListener listener );
}
