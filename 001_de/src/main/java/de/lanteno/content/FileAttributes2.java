/*
 * Attribute view of a file-system entry: creation and modification times, size and content type,
 * plus directory and regular-file checks.
 */
package de.lanteno.content;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeSet2;
import de.lanteno.attribute.Lifecycle;

import java.util.Date;

public interface FileAttributes2 extends AttributeSet2, Lifecycle {

    int NO_VALUE = -1;
    /**
     * A Date at Long.MIN_VALUE milliseconds, the earliest instant a Date can hold.
     */
    Date MIN_TIME = new Date(Long.MIN_VALUE);

    Attribute2<Date> getCreationTime();

    Attribute2<Date> getLastModifiedTime();

    Attribute2<Long> getSize();

    Attribute2<ContentType2> getType();

    boolean isDirectory();

    boolean isRegularFile();
}
