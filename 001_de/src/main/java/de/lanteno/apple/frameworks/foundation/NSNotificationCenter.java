/*
 * Registers Java objects as observers of an Objective-C notification center and removes them
 * again. Each Java observer is wrapped in an OCProxy that is created once and kept in a
 * per-instance identity map, so adding and later removing the same object passes the same native
 * pointer. removeObserver unregisters the proxy, sends it release and drops it from the map. The
 * shared center is fetched lazily and cached in a static AtomicReference.
 */
package de.lanteno.apple.frameworks.foundation;

import static de.lanteno.apple.frameworks.foundation.Foundation.INSTANCE;
import static de.lanteno.apple.frameworks.foundation.Foundation.Selector.selector;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.Foundation.Selector;
import de.lanteno.apple.frameworks.util.OCProxy;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class NSNotificationCenter extends NSObject {

    /**
     * Keyed by identity rather than equals, so two equal but distinct observers each get their own
     * proxy.
     */
    private Map<Object, OCProxy> proxies = new IdentityHashMap<>();
    private static AtomicReference<NSNotificationCenter>
            defaultCenter = new AtomicReference<>();

    public NSNotificationCenter() {
        super();
    }

    public NSNotificationCenter(Pointer p) {
        super(p);
    }

    public static NSNotificationCenter defaultCenter() {
        if (defaultCenter.get() == null) {
            final Pointer clazz = INSTANCE.objc_getClass("NSNotificationCenter");
            final Selector selector = selector("defaultCenter");
            final NSNotificationCenter center = ObjcMessenger.msgSend(NSNotificationCenter.class, clazz, selector);
            // If two threads race here, compareAndSet keeps the first stored center and both
            // callers return that one; the other wrapper is not used.
            defaultCenter.compareAndSet(null, center);
        }
        return defaultCenter.get();
    }

    public void addObserver_selector_name_object(Object observer, String sel, String ntfn) {
        final Selector selector = selector("addObserver:selector:name:object:");
        final Selector notification = selector(sel);
        NSString nsNotification = null;
        // A null or empty name leaves the name argument nil, so the observer receives
        // notifications of any name. The object argument is always nil.
        if (ntfn != null && !ntfn.isEmpty()) {
            nsNotification = NSString.create(ntfn);
        }
        final OCProxy proxy = proxy(observer);
        ObjcMessenger.msgSend(Void.class, this, selector,
                        proxy.getPointer(), notification, (nsNotification == null ? null : nsNotification), (NSObject) null);
    }

    public void addObserver_selector_name_object(Object observer, String sel) {
        this.addObserver_selector_name_object(observer, sel, null);
    }

    public void removeObserver(Object observer) {
        final Selector selector = selector("removeObserver:");
        final OCProxy proxy = proxy(observer);
        ObjcMessenger.msgSend(Void.class, this, selector, proxy.getPointer());
        // The proxy is released only after the center has unregistered it. The map entry is
        // removed last, so a later add for the same observer builds a fresh proxy.
        ObjcMessenger.msgSend(void.class, proxy, selector("release"));
        proxies.remove(observer);
    }

    /**
     * Returns the proxy already stored for this exact object, or creates one and stores it before
     * returning it.
     */
    private OCProxy proxy(Object observer) {
        if (proxies.containsKey(observer)) {
            return proxies.get(observer);
        }
        final OCProxy proxy = OCProxy.proxyFor(observer);
        proxies.put(observer, proxy);
        return proxy;
    }

}
