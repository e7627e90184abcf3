package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Injection binding whose implementation is supplied by ExportStillFrameAction.
 */
@ImplementedBy(ExportStillFrameAction.class)
public interface ExportStillFrameBinding extends PlayerAction{

}
