/*
 * Holds what one FcpXmlExportWorker export reads: the XML media settings, whether to open the
 * result, and the target application.
 */
package de.lanteno.mediatool.browser.action;

class ExportSettings {
    de.lanteno.media.components.metadata.export.XmlExportSettings mediaSettings = new de.lanteno.media.components.metadata.export.XmlExportSettings();
    boolean openAfterExport;
    ExportTargetApp target;
}
