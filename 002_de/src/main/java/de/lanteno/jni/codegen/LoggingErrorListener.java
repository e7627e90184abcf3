package de.lanteno.jni.codegen;

import org.stringtemplate.v4.STErrorListener;
import org.stringtemplate.v4.misc.STMessage;

/**
 * Routes StringTemplate errors to the CodeGenerator logger; none is thrown, so a faulty template
 * does not stop generation.
 */
class LoggingErrorListener implements STErrorListener {

    @Override
    public void compileTimeError(STMessage msg) {
        CodeGenerator.log.error("Compile-time error: {}", msg);
    }

    @Override
    public void runTimeError(STMessage msg) {
        CodeGenerator.log.error("Runtime error: {}", msg);
    }

    @Override
    public void IOError(STMessage msg) {
        CodeGenerator.log.error("IO error: {}", msg);
    }

    @Override
    public void internalError(STMessage msg) {
        CodeGenerator.log.error("Internal error: {}", msg);
    }

}
