/*
 * Wraps an AppKit menu item. Items come from alloc followed by initWithTitle_Action_Key, or from
 * separator. Each setter and getter then sends one selector to this instance through
 * ObjcMessenger. String arguments are turned into NSString, and action names into Selector values,
 * before sending.
 */
package de.lanteno.apple.frameworks.appkit;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.NSInteger;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.apple.frameworks.foundation.ObjcMessenger;

public class NSMenuItem extends NSObject {

    public NSMenuItem() { }

    public NSMenuItem(Pointer peer) {
        super(peer);
    }

    /**
     * Allocates only; the init message is sent later by initWithTitle_Action_Key.
     */
    public final static NSMenuItem alloc() {
        Pointer cls = Foundation.INSTANCE.objc_getClass("NSMenuItem");
        Foundation.Selector sel = Foundation.Selector.selector("alloc");
        return ObjcMessenger.msgSend(NSMenuItem.class, cls, sel);
    }

    public final NSMenu submenu() {
        Foundation.Selector sel = Foundation.Selector.selector("submenu");
        return ObjcMessenger.msgSend(NSMenu.class, this, sel);
    }

    /**
     * Delegates to the three-argument form, passing an empty string as the key equivalent.
     */
    public final NSMenuItem initWithTitle_Action_Key(final String aString, final String aSelector) {
        return initWithTitle_Action_Key(aString, aSelector, "");
    }

    /**
     * Sends the init message to this object and returns the object that comes back, which callers
     * should keep in place of the receiver.
     */
    public final NSMenuItem initWithTitle_Action_Key(final String aString, final String aSelector, final String charCode) {
        Foundation.Selector sel = Foundation.Selector.selector("initWithTitle:action:keyEquivalent:");
        final NSString title = NSString.create(aString);
        // aSelector is only the action's name, turned into a selector here; nothing checks that
        // any target answers it.
        final Foundation.Selector action = Foundation.Selector.selector(aSelector);
        final NSString _charCode = NSString.create(charCode);
        return ObjcMessenger.msgSend(NSMenuItem.class, this, sel, title, action, _charCode);
    }

    public void setAction(String callback) {
        Foundation.Selector sel = Foundation.Selector.selector("setAction:");
        // The callback name becomes a selector value, which is sent as the single argument.
        Foundation.Selector callbackSel = Foundation.Selector.selector(callback);
        ObjcMessenger.msgSend(void.class, this, sel, callbackSel);
    }

    public void setKeyEquivalentModifierMask(int mask) {
        Foundation.Selector sel = Foundation.Selector.selector("setKeyEquivalentModifierMask:");
        // mask is sent as a plain int, unlike setState, which wraps its value in NSInteger.
        ObjcMessenger.msgSend(void.class, this, sel, mask);
    }

    public void setKeyEquivalent(String param) {
        Foundation.Selector sel = Foundation.Selector.selector("setKeyEquivalent:");
        ObjcMessenger.msgSend(void.class, this, sel, NSString.create(param));
    }

    public void setEnabled(boolean enabled) {
        Foundation.Selector sel = Foundation.Selector.selector("setEnabled:");
        ObjcMessenger.msgSend(void.class, this, sel, enabled);
    }

    public void setTarget(NSObject target) {
        Foundation.Selector sel = Foundation.Selector.selector("setTarget:");
        ObjcMessenger.msgSend(void.class, this, sel, target);
    }

    public void setSubmenu(NSMenu submenu) {
        Foundation.Selector sel = Foundation.Selector.selector("setSubmenu:");
        ObjcMessenger.msgSend(void.class, this, sel, submenu);
    }

    public void setState(int state) {
        Foundation.Selector sel = Foundation.Selector.selector("setState:");
        // The int state is wrapped in NSInteger before it is sent.
        ObjcMessenger.msgSend(void.class, this, sel, new NSInteger(state));
    }

    /**
     * A class-level message returning a separator item; no alloc or init step is involved.
     */
    public static NSMenuItem separator() {
        Pointer cls = Foundation.INSTANCE.objc_getClass("NSMenuItem");
        Foundation.Selector sel = Foundation.Selector.selector("separatorItem");
        return ObjcMessenger.msgSend(NSMenuItem.class, cls, sel);
    }

    public void setTitle(String title) {
        Foundation.Selector sel = Foundation.Selector.selector("setTitle:");
        ObjcMessenger.msgSend(void.class, this, sel, NSString.create(title));
    }

    public NSString title() {
        Foundation.Selector sel = Foundation.Selector.selector("title");
        return ObjcMessenger.msgSend(NSString.class, this, sel);
    }

    public int state() {
        Foundation.Selector sel = Foundation.Selector.selector("state");
        // The reply is read directly as a primitive int.
        return ObjcMessenger.msgSend(int.class, this, sel);
    }

}
