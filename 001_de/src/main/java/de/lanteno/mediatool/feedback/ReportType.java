/*
 * Report kinds, each carrying the label that toString returns for upload and file names.
 */
package de.lanteno.mediatool.feedback;

public enum ReportType {

    CRASH("crash"),
    UNHANDLED_ERROR("uncaught error"),
    USER_REPORT("feedback");

    private String label;

    ReportType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
