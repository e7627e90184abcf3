package de.lanteno.apple.frameworks.appkit;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.Foundation.Selector;
import de.lanteno.apple.frameworks.foundation.Messaging;
import de.lanteno.apple.frameworks.foundation.NSInteger;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.NSString;

/**
 * NSMenuItem class.
 *
 */
public class NSMenuItem extends NSObject {

    public NSMenuItem() {
    }

    public NSMenuItem(Pointer pointer) {
        super(pointer);
    }

    /**
     * + (id)alloc;
     */
    public static final NSMenuItem alloc() {
        // Pair with initWithTitle_Action_Key, because the object returned by alloc is not yet
        // initialized.
        Pointer receiver = Foundation.INSTANCE.objc_getClass("NSMenuItem");
        Selector selector = Selector.selector("alloc");
        return Messaging.send(NSMenuItem.class, receiver, selector);
    }

    /**
     * The submenu of this menu item.
     *
     * @property(assign) NSMenu *submenu;
     */
    public final NSMenu submenu() {
        Selector selector = Selector.selector("submenu");
        return Messaging.send(NSMenu.class, this, selector);
    }

    /**
     * - (id)initWithTitle:(NSString *)aString action:(SEL)aSelector keyEquivalent:(NSString *)charCode;
     *
     * @param aString The text string of the new menu item.
     * @param aSelector The selector denoted by the name of the method to invoke when the menu item is chosen.
     */
    public final NSMenuItem initWithTitle_Action_Key(String aString, String aSelector) {
        // An empty key equivalent means the item has no keyboard shortcut.
        return initWithTitle_Action_Key(aString, aSelector, "");
    }

    /**
     * - (id)initWithTitle:(NSString *)aString action:(SEL)aSelector keyEquivalent:(NSString *)charCode;
     *
     * @param aString The text string of the new menu item.
     * @param aSelector The selector denoted by the name of the method to invoke when the menu item is chosen.
     * @param charCode The key equivalent associated with the menu item.
     * If no key equivalent is desired then an empty string should be used.
     */
    public final NSMenuItem initWithTitle_Action_Key(String aString, String aSelector, String charCode) {
        Selector s = Selector.selector("initWithTitle:action:keyEquivalent:");

        NSString title = NSString.create(aString);
        // aSelector is a selector name, so a method that takes the sender needs the trailing
        // colon, as in "doIt:".
        Selector action = Selector.selector(aSelector);
        NSString key = NSString.create(charCode);

        // Use this return value rather than the receiver, since init may return a different object
        // than alloc did.
        return Messaging.send(NSMenuItem.class, this, s, title, action, key);
    }

    /**
     * - (void)setAction:(SEL)aSelector;
     */
    public void setAction(String aSelector) {
        Selector selector = Selector.selector("setAction:");

        Selector action = Selector.selector(aSelector);
        Messaging.send(Void.TYPE, this, selector, action);
    }

    /**
     * - (void)setKeyEquivalentModifierMask:(NSUInteger)mask;
     */
    public void setKeyEquivalentModifierMask(int mask) {
        Selector selector = Selector.selector("setKeyEquivalentModifierMask:");
        // Modifier flags are combined with bitwise OR into one mask.
        Messaging.send(Void.TYPE, this, selector, mask);
    }

    /**
     * - (void)setKeyEquivalent:(NSString *)aKeyEquiv;
     */
    public void setKeyEquivalent(String aKeyEquiv) {
        Selector selector = Selector.selector("setKeyEquivalent:");
        Messaging.send(Void.TYPE, this, selector, NSString.create(aKeyEquiv));
    }

    /**
     * - (void)setEnabled:(BOOL)flag;
     */
    public void setEnabled(boolean enabled) {
        Selector selector = Selector.selector("setEnabled:");
        // The Java boolean is passed for the BOOL parameter.
        Messaging.send(Void.TYPE, this, selector, enabled);
    }

    /**
     * - (void)setTarget:(id)anObject;
     */
    public void setTarget(NSObject target) {
        Selector selector = Selector.selector("setTarget:");
        // With a nil target the action is sent along the responder chain.
        Messaging.send(Void.TYPE, this, selector, target);
    }

    /**
     * - (void)setSubmenu:(NSMenu *)menu;
     */
    public void setSubmenu(NSMenu menu) {
        Selector selector = Selector.selector("setSubmenu:");
        Messaging.send(Void.TYPE, this, selector, menu);
    }

    /**
     * + (NSMenuItem *)separatorItem;
     *
     * @return A menu item that draws a separator line when drawn in a menu.
     */
    public static NSMenuItem separator() {
        // separatorItem is a class method, so it goes to the class object rather than to an
        // instance.
        Pointer receiver = Foundation.INSTANCE.objc_getClass("NSMenuItem");
        Selector selector = Selector.selector("separatorItem");
        return Messaging.send(NSMenuItem.class, receiver, selector);
    }

    /**
     * - (void)setState:(NSInteger)state;
     */
    public void setState(int state) {
        Selector selector = Selector.selector("setState:");
        // Wrapped in NSInteger so the value is passed at native integer width.
        Messaging.send(Void.TYPE, this, selector, new NSInteger(state));
    }

    /**
     * - (void)setTitle:(NSString *)aString;
     *
     */
    public void setTitle(String aString) {
        Selector selector = Selector.selector("setTitle:");
        Messaging.send(Void.TYPE, this, selector, NSString.create(aString));
    }

    /**
     * - (NSString *)title;
     */
    public NSString title() {
        Selector selector = Selector.selector("title");
        return Messaging.send(NSString.class, this, selector);
    }

    /**
     * - (NSInteger)state;
     */
    public int state() {
        Selector selector = Selector.selector("state");
        // The NSInteger result is read back as a Java int.
        return Messaging.send(Integer.TYPE, this, selector);
    }

}
