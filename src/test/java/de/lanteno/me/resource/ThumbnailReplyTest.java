package de.lanteno.me.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The protobuf thumbnail answer: its schema loads and an error reply keeps the optional fields it
 * did not set unset on the wire.
 */
class ThumbnailReplyTest {

    @Test
    void errorReplyRoundTripsWithUnsetOptionals() throws Exception {
        final ThumbnailReply reply = ThumbnailReply.newBuilder()
                .setError(Error.newBuilder().setCode("general.unlicensedFeature").setMessage("not permitted"))
                .build();

        final ThumbnailReply parsed = ThumbnailReply.parseFrom(reply.toByteArray());

        assertEquals("de.lanteno.me.resource", ThumbnailProtos.getDescriptor().getPackage());
        assertTrue(parsed.hasError());
        assertEquals("general.unlicensedFeature", parsed.getError().getCode());
        assertFalse(parsed.hasStitch());
        assertFalse(parsed.hasFrames());
        assertTrue(parsed.getData().isEmpty());
    }
}
