/*
 * Runs one CopyHashTask for a single destination, synchronously through call(), and checks what it
 * leaves behind. The source card holds a 300,000-byte random clip in a subfolder and a 6-byte
 * notes file. After the run there must be no failures and a byte-identical copy under the
 * destination. The result for that destination must list two items, and the clip's hash must match
 * a HashingInputStream over the same bytes. An .mhl file must also sit in the destination folder.
 */
package de.lanteno.media.components.hashlist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.HashingInputStream;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.scheduling.Task;
import de.lanteno.support.events.DefaultEventBus;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The offload job for one destination: the source tree is copied with the copy's own hash
 * verified against the written file, and a media hash list is left in the destination.
 */
class CopyHashTaskTest {

    @Test
    void copiesVerifiesAndListsASourceFolder(@TempDir Path dir) throws Exception {
        Path src = Files.createDirectories(dir.resolve("card/clips"));
        byte[] clip = new byte[300_000];
        // A fixed seed of 7 makes the clip's bytes the same on every run.
        new Random(7).nextBytes(clip);
        Files.write(src.resolve("a.mov"), clip);
        // "take 2" is 6 bytes, which is why the total size below is clip.length + 6 = 300,006.
        Files.write(dir.resolve("card/notes.txt"), "take 2".getBytes());
        Path dst = Files.createDirectories(dir.resolve("backup"));
        // The same Folder instance serves as the destination and as the key under which the result
        // is looked up.
        Folder destination = FileUtils.toFolder(dst.toFile());
        OffloadingSettings settings = OffloadingSettings.builder()
                .setSource(FileUtils.toFolder(dir.resolve("card").toFile()))
                .addDestination(destination)
                .setVerify(true)
                .setCreateMediaHashList(true)
                .setTotalSizeFuture(CompletableFuture.completedFuture(clip.length + 6L))
                .setAppInfo("test")
                .setLogInfo("log")
                .build();
        // The proxy answers "offload" for getName, and null for every other Task method. If any
        // method with a primitive return type were called on it, that null would make the call
        // throw.
        Task<?> job = (Task<?>) Proxy.newProxyInstance(Task.class.getClassLoader(), new Class<?>[] {Task.class},
                (proxy, method, args) -> "getName".equals(method.getName()) ? "offload" : null);
        ConcurrentMap<Folder, CopyResult> results = new ConcurrentHashMap<>();
        ConcurrentMap<FsNode, Exception> failures = new ConcurrentHashMap<>();

        // call() runs on the test thread, so the results and failures maps are filled by the time
        // the assertions run.
        new CopyHashTask(settings, destination, new AtomicReference<>(new ActivityDescriptor(job, "offload", "Offload")),
                results, failures, new DefaultEventBus(), null, null).call();

        assertTrue(failures.isEmpty(), failures.toString());
        // The card folder's contents land directly in the destination: card/clips/a.mov becomes
        // backup/clips/a.mov.
        assertArrayEquals(clip, Files.readAllBytes(dst.resolve("clips/a.mov")));
        CopyResult result = results.get(destination);
        // Two items are expected, one for a.mov and one for notes.txt.
        assertEquals(2, result.getItems().size());
        HashingInputStream expected = new HashingInputStream(new ByteArrayInputStream(clip));
        // Reading to the end produces the checksum that the copy's recorded hash must equal.
        expected.readAllBytes();
        CopyItem copied = result.getItems().stream().filter(i -> i.getSource().getFileName().equals("a.mov")).findFirst().get();
        assertArrayEquals(expected.getChecksum(), copied.getHash());
        try (Stream<Path> files = Files.list(dst)) {
            // The hash list is looked for only by its .mhl ending, directly in the destination
            // folder.
            assertTrue(files.anyMatch(p -> p.getFileName().toString().endsWith(".mhl")));
        }
    }
}
