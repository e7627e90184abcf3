/*
 * Gives callers a public way to create an unconfigured ExportModel.
 */
package de.lanteno.mediatool.naming;

public class ExportModelFactory {

    public ExportModel createExportModel(){
        return new ExportModel();
    }
}
