/*
 * Decides whether a marker sits under a mouse point. Timeline maps the marker's start time to an x
 * pixel, and the point matches when its x falls within two pixels either side of it. apply exposes
 * this test to Guava-style filtering.
 */
package de.lanteno.mediatool.actions2;

import com.google.common.base.Predicate;

import de.lanteno.media.components.metadata.Marker2;

import java.awt.Point;

class NearMarkerPredicate implements Predicate<Marker2> {
    final Point point;
    final Timeline timeline;

    NearMarkerPredicate(Timeline timeline, Point point) {
        this.timeline = timeline;
        this.point = point;
    }

    public boolean isNearMarker(Marker2 m) {
        // within half a marker width around the marker start
        int markerX1 = timeline.timeToX(m.getStart()) - 2, markerX2 = timeline.timeToX(m.getStart()) + 2, posX = point.x;
        // Only x is compared and point.y is ignored. Example: a start mapped to x=100 matches posX
        // 98 through 102, both ends included.
        return posX >= markerX1 && posX <= markerX2;
    }

    @Override
    public boolean apply(Marker2 o) {
        return isNearMarker(o);
    }
}
