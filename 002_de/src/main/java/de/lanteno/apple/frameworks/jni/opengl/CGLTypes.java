package de.lanteno.apple.frameworks.jni.opengl;

/**
 * Empty holder; the nested CGL types are the CGLTypes$ classes.
 */
public class CGLTypes {

}
