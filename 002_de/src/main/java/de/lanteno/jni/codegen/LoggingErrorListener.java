/*
 * Receives StringTemplate error reports during CodeGenerator.write and logs each of the four kinds
 * at error level with its own prefix. It uses the CodeGenerator logger, so these messages appear
 * under that category.
 */
package de.lanteno.jni.codegen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stringtemplate.v4.STErrorListener;
import org.stringtemplate.v4.misc.STMessage;

class LoggingErrorListener implements STErrorListener {

    private static final Logger log = LoggerFactory.getLogger(CodeGenerator.class);

    @Override
    public void compileTimeError(STMessage msg) {
        log.error("Compile-time error: {}", msg);
    }

    @Override
    public void runTimeError(STMessage msg) {
        log.error("Runtime error: {}", msg);
    }

    @Override
    public void IOError(STMessage msg) {
        log.error("IO error: {}", msg);
    }

    @Override
    public void internalError(STMessage msg) {
        log.error("Internal error: {}", msg);
    }

}
