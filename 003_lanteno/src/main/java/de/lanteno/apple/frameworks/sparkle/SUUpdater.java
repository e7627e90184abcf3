/*
 * Wraps the Objective-C class that the Sparkle framework exports, so Java code can get an updater
 * and send it messages. The static initializer loads the framework before any method runs, because
 * objc_getClass can find the class only after that. Class methods look the class up by name and
 * send to it. Instance methods send to this object's own pointer through ObjcMessenger. setFeedURL
 * turns the string into an NSURL and hands it to the main thread. setDelegate wraps any Java
 * object in an OCProxy, so that messages sent to the delegate reach the Java object's methods.
 */
package de.lanteno.apple.frameworks.sparkle;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.ID;
import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.NSBundle;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.NSURL;
import de.lanteno.apple.frameworks.foundation.ObjcMessenger;
import de.lanteno.apple.frameworks.util2.OCProxy;
import de.lanteno.jni.Library;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated(forRemoval = true)
public class SUUpdater extends NSObject {

    private static Logger logger;

    static {
        // The class initializer runs before the first static call, so sharedUpdater and
        // updaterForBundle always find the framework already loaded.
        Library.loadLibraries(SparkleLibrary.class);
        logger = LoggerFactory.getLogger(SUUpdater.class);
    }

    /**
     * Wraps an updater pointer that already exists; no message is sent.
     */
    public SUUpdater(Pointer peer) {
        super(peer);
    }

    public SUUpdater() {
    }

    /**
     * Sends the no-argument class message to the class object and wraps the returned pointer as an
     * SUUpdater.
     */
    public static final SUUpdater sharedUpdater() {
        Pointer clazz = Foundation.INSTANCE.objc_getClass("SUUpdater");
        Foundation.Selector selector = Foundation.Selector.selector("sharedUpdater");
        return ObjcMessenger.msgSend(SUUpdater.class, clazz, selector);
    }

    /**
     * The trailing colon in the selector carries the single bundle argument.
     */
    public static final SUUpdater updaterForBundle(NSBundle bundle) {
        Pointer clazz = Foundation.INSTANCE.objc_getClass("SUUpdater");
        Foundation.Selector selector = Foundation.Selector.selector("updaterForBundle:");
        return ObjcMessenger.msgSend(SUUpdater.class, clazz, selector, bundle);
    }

    /**
     * The id is sent as the sender argument of the action-style selector.
     */
    public final void checkForUpdatesSender(ID id) {
        Foundation.Selector selector = Foundation.Selector.selector("checkForUpdates:");
        ObjcMessenger.msgSend(SUUpdater.class, this, selector, id);
    }

    public final void checkForUpdateInformation() {
        Foundation.Selector selector = Foundation.Selector.selector("checkForUpdateInformation");
        ObjcMessenger.msgSend(SUUpdater.class, this, selector);
    }

    public final void checkForUpdatesInBackground() {
        Foundation.Selector selector = Foundation.Selector.selector("checkForUpdatesInBackground");
        ObjcMessenger.msgSend(SUUpdater.class, this, selector);
    }

    /**
     * Because waitUntilDone is false, this returns before the main thread has applied the URL.
     */
    public final void setFeedURL(String feedUrl) {
        NSURL url = NSURL.urlWithString(feedUrl);
        performSelectorOnMainThread_WithObject_waitUntilDone("setFeedURL:", url, false);
    }

    /**
     * Each call builds a new proxy around the delegate, and this method keeps no reference to it.
     */
    public final void setDelegate(Object delegate) {
        OCProxy delegateProxy = OCProxy.proxyFor(delegate);
        Foundation.Selector selector = Foundation.Selector.selector("setDelegate:");
        ObjcMessenger.msgSend(SUUpdater.class, this, selector, delegateProxy);
    }

}
