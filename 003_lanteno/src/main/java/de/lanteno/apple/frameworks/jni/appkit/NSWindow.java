/*
 * Finds the AppKit window behind an AWT window by reflection and exposes its content view.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

import jakarta.annotation.Nullable;

import java.awt.Component;
import java.awt.Window;

@PlatformTarget(name="AppKit/AppKit.h")
public class NSWindow extends NSObject {

	private NSWindow(long aHandle, boolean aTransferOwnershipFlag)
	{
		super(aHandle, aTransferOwnershipFlag);
	}

	public native NSView contentView();

	/**
	 * Reads Component's private peer field and follows only frame peers to their platform window,
	 * whose superclass holds the native pointer in a ptr field. A null window, any other peer and
	 * any reflective exception all give null.
	 */
	public static NSWindow nsWindowfromWindow(@Nullable final Window awindow)
	{
		if (awindow == null) {
			return null;
		}

		try {
			final var peerField = Component.class.getDeclaredField("peer");
			peerField.setAccessible(true);
			final var peer = peerField.get(awindow);
			if (peer instanceof java.awt.peer.FramePeer) {
				final var getPlatformWindowMethod = peer.getClass().getDeclaredMethod("getPlatformWindow");
				final var platformWindow = getPlatformWindowMethod.invoke(peer);
				final var ptrField = platformWindow.getClass().getSuperclass().getDeclaredField("ptr");
				ptrField.setAccessible(true);
				return new NSWindow((Long) ptrField.get(platformWindow), true);
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}
}
