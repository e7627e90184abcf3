/*
 * Receives StringTemplate error reports raised while templates render and logs each of the four
 * kinds, prefixed with its category, through the generator's shared logger; it never throws, so it
 * does not stop rendering.
 */
package de.lanteno.jni.generate;

import org.stringtemplate.v4.STErrorListener;
import org.stringtemplate.v4.misc.STMessage;

class GeneratorErrorListener implements STErrorListener {

    @Override
    public void compileTimeError(STMessage msg) {
        JniGenerator.log.error("Compile-time error: {}", msg);
    }

    @Override
    public void runTimeError(STMessage msg) {
        JniGenerator.log.error("Runtime error: {}", msg);
    }

    @Override
    public void IOError(STMessage msg) {
        JniGenerator.log.error("IO error: {}", msg);
    }

    @Override
    public void internalError(STMessage msg) {
        JniGenerator.log.error("Internal error: {}", msg);
    }

}
