/*
 * Random-UUID group identifier; the private constructor leaves create as the only factory.
 */
package de.lanteno.scheduling;

import java.util.UUID;

public final class GroupId extends Identity {

    private GroupId() {
        super(UUID.randomUUID().toString());
    }

    public static GroupId create() {
        return new GroupId();
    }

}
