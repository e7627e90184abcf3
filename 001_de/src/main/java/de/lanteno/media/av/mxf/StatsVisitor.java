/*
 * Visits files in a folder tree and, for each file whose content type is MXF, adds the FileStats
 * returned by StatsAnalyzer.analyze to the shared results list.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.content.ContentType2;
import de.lanteno.content.RegularFile;
import de.lanteno.content.SimpleVisitor;
import de.lanteno.content.VisitResult;

import java.util.List;

import lombok.SneakyThrows;

class StatsVisitor extends SimpleVisitor {

    final StatsAnalyzer owner;
    final List results;

    StatsVisitor(StatsAnalyzer owner, List results) {
        this.owner = owner;
        this.results = results;
    }

    @Override
    @SneakyThrows
    public VisitResult visitFile(RegularFile file) {
        if (ContentType2.MXF.equals(file.getContentType())) {
            try {
                FileStats stats = owner.analyze(file);
                StatsAnalyzer.logger.debug("Got stats {}", stats);
                results.add(stats);
            } catch (Exception e) {
                System.err.println("Error processing " + file.getName());
                e.printStackTrace();
            }
        }
        return super.visitFile(file);
    }
}
