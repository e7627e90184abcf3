package de.lanteno.mediatool.services;

import com.google.common.collect.Lists;

import de.lanteno.base.Disposable;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.jni.win32.Shobjidl;
import de.lanteno.jni.win32.Shobjidl.IAssocHandler;
import de.lanteno.jni.win32.Unknwn;

import java.util.List;
import java.util.Objects;

/**
 * One Windows association handler (an application that can open the looked-up files), as listed by
 * {@link Win32OSService}. Its shell calls run on the service's COM thread.
 */
class AssocHandlerApp implements EditingApplication, Disposable {

    private final Shobjidl.IAssocHandler handler;
    private final Win32OSService service;
    private final String name;

    AssocHandlerApp(Shobjidl.IAssocHandler handler, Win32OSService service, String name) {
        this.handler = handler;
        this.service = service;
        this.name = name;
    }

    @Override
    public EditingAppType getType() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public EditingProject projectFor(RegularFile file) {
        return projectsFor(Lists.newArrayList(file));
    }

    @Override
    public EditingProject projectsFor(Iterable<RegularFile> files) {
        List<RegularFile> items = Lists.newArrayList(files);
        items.removeIf(Objects::isNull);
        return new EditingProject() {
            @Override
            public EditingApplication getApplication() {
                return AssocHandlerApp.this;
            }

            @Override
            public List<RegularFile> getItems() {
                return Lists.newArrayList(items);
            }

            @Override
            public boolean isLoaded() {
                return false;
            }

            @Override
            public boolean isReadOnly() {
                return true;
            }

            /** Opens each file with this handler. */
            @Override
            public void release() {
                service.submitForBoolean(() -> {
                    for (RegularFile item : items) {
                        handler.invoke(FileUtils.fromResource(item).getAbsolutePath());
                    }
                    return true;
                });
            }
        };
    }

    /** Called on the service's COM thread, where the handlers are listed. */
    @Override
    public void dispose() {
        Unknwn.IUnknown.SafeRelease(handler);
    }

    /** Handlers are told apart by their display name; the intersection in Win32OSService depends on it. */
    @Override
    public boolean equals(Object o) {
        return o instanceof AssocHandlerApp && name.equals(((AssocHandlerApp) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
