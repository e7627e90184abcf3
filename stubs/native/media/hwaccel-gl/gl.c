/*
 * Stand-in for the maker's hwaccel-gl library (the JNI side of de.lanteno.media.av.opengl.GL),
 * which is not here. Each native of GL hands on to the system's OpenGL library (Mesa through
 * libGL) on the context current on the calling thread; the player's canvas stand-in
 * (../player/player.c) makes that context. Buffers are passed by their direct address, as GL's
 * Java side expects. Built into media/lib/libhwaccel-gl.so by stubs/native/build.sh.
 */
#define GL_GLEXT_PROTOTYPES 1
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <GL/gl.h>
#include <GL/glext.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_de_lanteno_media_av_opengl_GL_##name
#define ADDR(b) ((b) != NULL ? (*env)->GetDirectBufferAddress(env, (b)) : NULL)

static jstring str(JNIEnv *env, const GLubyte *s) {
  return s != NULL ? (*env)->NewStringUTF(env, (const char *) s) : NULL;
}

/* The info log of a shader or program, read with that object's two calls. */
static jstring infoLog(JNIEnv *env, GLuint id, void (*getiv)(GLuint, GLenum, GLint *),
    void (*getLog)(GLuint, GLsizei, GLsizei *, GLchar *)) {
  GLint len = 0;
  getiv(id, GL_INFO_LOG_LENGTH, &len);
  char *log = calloc(len + 1, 1);
  getLog(id, len + 1, NULL, log);
  jstring r = (*env)->NewStringUTF(env, log);
  free(log);
  return r;
}

/* Entry points are linked from libGL; there is nothing to look up. */
FN(void, initGL)(JNIEnv *env, jclass c) {}

FN(jint, glGetIntegerv0)(JNIEnv *env, jclass c, jint pname) { GLint v = 0; glGetIntegerv(pname, &v); return v; }
FN(jstring, glGetString0)(JNIEnv *env, jclass c, jint name) { return str(env, glGetString(name)); }
FN(jstring, glGetStringi0)(JNIEnv *env, jclass c, jint name, jint i) { return str(env, glGetStringi(name, i)); }
FN(void, glClearColor0)(JNIEnv *env, jclass c, jfloat r, jfloat g, jfloat b, jfloat a) { glClearColor(r, g, b, a); }
FN(void, glClear0)(JNIEnv *env, jclass c, jint mask) { glClear(mask); }
FN(void, glViewport0)(JNIEnv *env, jclass c, jint x, jint y, jint w, jint h) { glViewport(x, y, w, h); }

FN(jint, glGetUniformLocation0)(JNIEnv *env, jclass c, jint program, jstring name) {
  const char *n = (*env)->GetStringUTFChars(env, name, NULL);
  jint loc = glGetUniformLocation(program, n);
  (*env)->ReleaseStringUTFChars(env, name, n);
  return loc;
}
FN(void, glUniform1i0)(JNIEnv *env, jclass c, jint loc, jint v0) { glUniform1i(loc, v0); }
FN(void, glUniform1iv0)(JNIEnv *env, jclass c, jint loc, jint count, jobject value) { glUniform1iv(loc, count, ADDR(value)); }
FN(void, glUniform1f0)(JNIEnv *env, jclass c, jint loc, jfloat v0) { glUniform1f(loc, v0); }
FN(void, glUniform2f0)(JNIEnv *env, jclass c, jint loc, jfloat v0, jfloat v1) { glUniform2f(loc, v0, v1); }
FN(void, glUniformMatrix3fv0)(JNIEnv *env, jclass c, jint loc, jboolean transpose, jobject value) {
  glUniformMatrix3fv(loc, 1, transpose, ADDR(value));
}
FN(jint, glGetAttribLocation0)(JNIEnv *env, jclass c, jint program, jstring name) {
  const char *n = (*env)->GetStringUTFChars(env, name, NULL);
  jint loc = glGetAttribLocation(program, n);
  (*env)->ReleaseStringUTFChars(env, name, n);
  return loc;
}

FN(jint, glGenTexture0)(JNIEnv *env, jclass c) { GLuint t = 0; glGenTextures(1, &t); return t; }
FN(void, glDeleteTexture0)(JNIEnv *env, jclass c, jint t) { GLuint u = t; glDeleteTextures(1, &u); }
FN(void, glBindTexture0)(JNIEnv *env, jclass c, jint target, jint t) { glBindTexture(target, t); }
FN(void, glActiveTexture0)(JNIEnv *env, jclass c, jint t) { glActiveTexture(t); }
FN(void, glTexParameteri0)(JNIEnv *env, jclass c, jint target, jint pname, jint param) { glTexParameteri(target, pname, param); }
FN(void, glTexImage3D0)(JNIEnv *env, jclass c, jint target, jint level, jint internal, jint w, jint h, jint d,
    jint border, jint format, jint type, jobject data) {
  glTexImage3D(target, level, internal, w, h, d, border, format, type, ADDR(data));
}
FN(void, glTexImage2D0)(JNIEnv *env, jclass c, jint target, jint level, jint internal, jint w, jint h,
    jint border, jint format, jint type, jobject data) {
  glTexImage2D(target, level, internal, w, h, border, format, type, ADDR(data));
}
FN(void, glTexSubImage2D0)(JNIEnv *env, jclass c, jint target, jint level, jint x, jint y, jint w, jint h,
    jint format, jint type, jobject data) {
  glTexSubImage2D(target, level, x, y, w, h, format, type, ADDR(data));
}
FN(void, glGetTexImage0)(JNIEnv *env, jclass c, jint target, jint level, jint format, jint type, jobject pixels) {
  glGetTexImage(target, level, format, type, ADDR(pixels));
}
FN(void, glPixelStorei0)(JNIEnv *env, jclass c, jint pname, jint param) { glPixelStorei(pname, param); }

FN(jint, glGenFramebuffer0)(JNIEnv *env, jclass c) { GLuint f = 0; glGenFramebuffers(1, &f); return f; }
FN(void, glDeleteFramebuffer0)(JNIEnv *env, jclass c, jint f) { GLuint u = f; glDeleteFramebuffers(1, &u); }
FN(void, glBindFrambuffer0)(JNIEnv *env, jclass c, jint target, jint f) { glBindFramebuffer(target, f); }
FN(void, glFramebufferTexture2D0)(JNIEnv *env, jclass c, jint target, jint attachment, jint textarget, jint t, jint level) {
  glFramebufferTexture2D(target, attachment, textarget, t, level);
}
FN(jint, glCheckFramebufferStatus0)(JNIEnv *env, jclass c, jint target) { return glCheckFramebufferStatus(target); }

FN(void, glVertexAttribPointer0)(JNIEnv *env, jclass c, jint index, jint size, jint type, jboolean normalized,
    jint stride, jobject pointer) {
  glVertexAttribPointer(index, size, type, normalized, stride, ADDR(pointer));
}
FN(void, glVertexAttribPointerOffset0)(JNIEnv *env, jclass c, jint index, jint size, jint type, jboolean normalized,
    jint stride, jint offset) {
  glVertexAttribPointer(index, size, type, normalized, stride, (const void *) (intptr_t) offset);
}
FN(void, glEnableVertexAttribArray0)(JNIEnv *env, jclass c, jint index) { glEnableVertexAttribArray(index); }
FN(void, glDrawArrays0)(JNIEnv *env, jclass c, jint mode, jint first, jint count) { glDrawArrays(mode, first, count); }

FN(jint, glCreateShader0)(JNIEnv *env, jclass c, jint type) { return glCreateShader(type); }
FN(void, glShaderSource0)(JNIEnv *env, jclass c, jint shader, jstring source) {
  const char *s = (*env)->GetStringUTFChars(env, source, NULL);
  glShaderSource(shader, 1, &s, NULL);
  (*env)->ReleaseStringUTFChars(env, source, s);
}
FN(void, glCompileShader0)(JNIEnv *env, jclass c, jint shader) { glCompileShader(shader); }
FN(void, glAttachShader0)(JNIEnv *env, jclass c, jint program, jint shader) { glAttachShader(program, shader); }
FN(jint, glGetShaderiv0)(JNIEnv *env, jclass c, jint shader, jint pname) { GLint v = 0; glGetShaderiv(shader, pname, &v); return v; }
FN(jstring, glGetShaderInfoLog0)(JNIEnv *env, jclass c, jint shader) {
  return infoLog(env, shader, glGetShaderiv, glGetShaderInfoLog);
}
FN(jint, glCreateProgram0)(JNIEnv *env, jclass c) { return glCreateProgram(); }
FN(void, glLinkProgram0)(JNIEnv *env, jclass c, jint program) { glLinkProgram(program); }
FN(jint, glGetProgramiv0)(JNIEnv *env, jclass c, jint program, jint pname) { GLint v = 0; glGetProgramiv(program, pname, &v); return v; }
FN(jstring, glGetProgramInfoLog0)(JNIEnv *env, jclass c, jint program) {
  return infoLog(env, program, glGetProgramiv, glGetProgramInfoLog);
}
FN(void, glUseProgram0)(JNIEnv *env, jclass c, jint program) { glUseProgram(program); }
FN(void, glDeleteProgram0)(JNIEnv *env, jclass c, jint program) { glDeleteProgram(program); }

FN(void, glBindBuffer0)(JNIEnv *env, jclass c, jint target, jint buffer) { glBindBuffer(target, buffer); }
FN(void, glBufferData0)(JNIEnv *env, jclass c, jint target, jlong size, jobject data, jint usage) {
  glBufferData(target, size, ADDR(data), usage);
}
FN(jint, glGenBuffer0)(JNIEnv *env, jclass c) { GLuint b = 0; glGenBuffers(1, &b); return b; }
FN(void, glDeleteBuffer0)(JNIEnv *env, jclass c, jint b) { GLuint u = b; glDeleteBuffers(1, &u); }
FN(jint, glGenVertexArray0)(JNIEnv *env, jclass c) { GLuint a = 0; glGenVertexArrays(1, &a); return a; }
FN(jint, glDeleteVertexArray0)(JNIEnv *env, jclass c, jint a) { GLuint u = a; glDeleteVertexArrays(1, &u); return 0; }
FN(void, glBindVertexArray0)(JNIEnv *env, jclass c, jint a) { glBindVertexArray(a); }

FN(void, glEnable0)(JNIEnv *env, jclass c, jint cap) { glEnable(cap); }
FN(void, glBlendFunc0)(JNIEnv *env, jclass c, jint s, jint d) { glBlendFunc(s, d); }
FN(void, glFlush0)(JNIEnv *env, jclass c) { glFlush(); }
FN(void, glFinish0)(JNIEnv *env, jclass c) { glFinish(); }
FN(jint, glGetError0)(JNIEnv *env, jclass c) { return glGetError(); }

/* The fixed-function calls of the GL demo canvas. */
FN(void, glBegin0)(JNIEnv *env, jclass c, jint mode) { glBegin(mode); }
FN(void, glEnd0)(JNIEnv *env, jclass c) { glEnd(); }
FN(void, glPushMatrix0)(JNIEnv *env, jclass c) { glPushMatrix(); }
FN(void, glPopMatrix0)(JNIEnv *env, jclass c) { glPopMatrix(); }
FN(void, glLightfv0)(JNIEnv *env, jclass c, jint light, jint pname, jobject params) { glLightfv(light, pname, ADDR(params)); }
FN(void, glMaterialfv0)(JNIEnv *env, jclass c, jint face, jint pname, jobject params) { glMaterialfv(face, pname, ADDR(params)); }
FN(void, glColor3f0)(JNIEnv *env, jclass c, jfloat r, jfloat g, jfloat b) { glColor3f(r, g, b); }
FN(void, glVertex2f0)(JNIEnv *env, jclass c, jfloat x, jfloat y) { glVertex2f(x, y); }
FN(void, glVertex3f0)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z) { glVertex3f(x, y, z); }
FN(void, glRotatef0)(JNIEnv *env, jclass c, jfloat a, jfloat x, jfloat y, jfloat z) { glRotatef(a, x, y, z); }
FN(void, glTranslatef0)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z) { glTranslatef(x, y, z); }
FN(void, glNormal3f0)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z) { glNormal3f(x, y, z); }
