/*
 * Stand-in for the maker's player library (the natives of the player's GL video canvas,
 * de.lanteno.media.player.windows.Win32GLVideoCanvas), which is not here. The program takes every
 * system but macOS for Windows when it picks its video canvas; on Linux this gives the canvas an
 * OpenGL 3.3 core context through GLX (Mesa) on the canvas's own X window, which it finds through
 * the AWT native interface. initGL0 makes the context and has the canvas prepare its render
 * programs on it (prepareOpenGL), beginGL0/endGL0 make it current for one frame and show the frame
 * (buffer swap), disposeGL0 has the canvas release its programs (clearGLContext) and destroys the
 * context. The frames themselves are drawn by the program's render pipeline through the GL
 * binding (../hwaccel-gl/gl.c). Built into media/lib/libplayer.so by stubs/native/build.sh.
 */
#include <jni.h>
#include <jawt.h>
#include <jawt_md.h>
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <X11/Xlib.h>
#include <GL/gl.h>
#include <GL/glx.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_de_lanteno_media_player_windows_Win32GLVideoCanvas_##name

typedef GLXContext (*CreateContextAttribs)(Display *, GLXFBConfig, GLXContext, Bool, const int *);

typedef struct {
  Display *display;
  Window window;
  GLXContext context;
} Context;

/* The canvas's X window and display name, read through the AWT native interface. */
static int canvasWindow(JNIEnv *env, jobject canvas, Window *window, char *displayName, size_t len) {
  void *lib = dlopen("libjawt.so", RTLD_LAZY | RTLD_NOLOAD);
  jboolean (*getAwt)(JNIEnv *, JAWT *) = lib != NULL ? (jboolean (*)(JNIEnv *, JAWT *)) dlsym(lib, "JAWT_GetAWT") : NULL;
  JAWT awt;
  awt.version = JAWT_VERSION_9;
  if (getAwt == NULL || !getAwt(env, &awt)) {
    fprintf(stderr, "player: AWT native interface not available\n");
    return 0;
  }
  JAWT_DrawingSurface *ds = awt.GetDrawingSurface(env, canvas);
  if (ds == NULL) {
    return 0;
  }
  int ok = 0;
  if ((ds->Lock(ds) & JAWT_LOCK_ERROR) == 0) {
    JAWT_DrawingSurfaceInfo *dsi = ds->GetDrawingSurfaceInfo(ds);
    if (dsi != NULL) {
      JAWT_X11DrawingSurfaceInfo *x11 = (JAWT_X11DrawingSurfaceInfo *) dsi->platformInfo;
      *window = x11->drawable;
      snprintf(displayName, len, "%s", DisplayString(x11->display));
      ok = 1;
      ds->FreeDrawingSurfaceInfo(dsi);
    }
    ds->Unlock(ds);
  }
  awt.FreeDrawingSurface(ds);
  return ok;
}

static void callCanvas(JNIEnv *env, jobject canvas, const char *method) {
  jclass cls = (*env)->GetObjectClass(env, canvas);
  jmethodID id = (*env)->GetMethodID(env, cls, method, "()V");
  if (id != NULL) {
    (*env)->CallVoidMethod(env, canvas, id);
  }
}

FN(jlong, initGL0)(JNIEnv *env, jobject canvas) {
  Window window;
  char name[256];
  if (!canvasWindow(env, canvas, &window, name, sizeof name)) {
    return 0;
  }
  /* A connection of its own, so that rendering does not share AWT's. */
  Display *display = XOpenDisplay(name);
  if (display == NULL) {
    return 0;
  }
  XWindowAttributes attributes;
  XGetWindowAttributes(display, window, &attributes);
  static const int configAttributes[] = {
    GLX_X_RENDERABLE, True, GLX_DRAWABLE_TYPE, GLX_WINDOW_BIT, GLX_RENDER_TYPE, GLX_RGBA_BIT,
    GLX_RED_SIZE, 8, GLX_GREEN_SIZE, 8, GLX_BLUE_SIZE, 8, GLX_DOUBLEBUFFER, True, None
  };
  int count = 0;
  GLXFBConfig *configs = glXChooseFBConfig(display, DefaultScreen(display), configAttributes, &count);
  GLXFBConfig config = NULL;
  /* the configuration of the window's own visual, else the first one */
  for (int i = 0; i < count && config == NULL; i++) {
    int visual = 0;
    glXGetFBConfigAttrib(display, configs[i], GLX_VISUAL_ID, &visual);
    if ((VisualID) visual == XVisualIDFromVisual(attributes.visual)) {
      config = configs[i];
    }
  }
  if (config == NULL && count > 0) {
    config = configs[0];
  }
  CreateContextAttribs create = (CreateContextAttribs) glXGetProcAddressARB((const GLubyte *) "glXCreateContextAttribsARB");
  static const int contextAttributes[] = {
    GLX_CONTEXT_MAJOR_VERSION_ARB, 3, GLX_CONTEXT_MINOR_VERSION_ARB, 3,
    GLX_CONTEXT_PROFILE_MASK_ARB, GLX_CONTEXT_CORE_PROFILE_BIT_ARB, None
  };
  GLXContext context = config != NULL && create != NULL ? create(display, config, NULL, True, contextAttributes) : NULL;
  if (configs != NULL) {
    XFree(configs);
  }
  if (context == NULL) {
    fprintf(stderr, "player: no OpenGL 3.3 context\n");
    XCloseDisplay(display);
    return 0;
  }
  Context *ctx = malloc(sizeof(Context));
  ctx->display = display;
  ctx->window = window;
  ctx->context = context;
  glXMakeCurrent(display, window, context);
  callCanvas(env, canvas, "prepareOpenGL");
  glXMakeCurrent(display, None, NULL);
  return (jlong) (intptr_t) ctx;
}

FN(jboolean, beginGL0)(JNIEnv *env, jobject canvas, jlong handle) {
  Context *ctx = (Context *) (intptr_t) handle;
  return ctx != NULL && glXMakeCurrent(ctx->display, ctx->window, ctx->context) ? JNI_TRUE : JNI_FALSE;
}

FN(void, endGL0)(JNIEnv *env, jobject canvas, jlong handle) {
  Context *ctx = (Context *) (intptr_t) handle;
  if (ctx != NULL) {
    glXSwapBuffers(ctx->display, ctx->window);
    glXMakeCurrent(ctx->display, None, NULL);
  }
}

FN(jlong, disposeGL0)(JNIEnv *env, jobject canvas, jlong handle) {
  Context *ctx = (Context *) (intptr_t) handle;
  if (ctx != NULL) {
    glXMakeCurrent(ctx->display, ctx->window, ctx->context);
    callCanvas(env, canvas, "clearGLContext");
    glXMakeCurrent(ctx->display, None, NULL);
    glXDestroyContext(ctx->display, ctx->context);
    XCloseDisplay(ctx->display);
    free(ctx);
  }
  return 0;
}
