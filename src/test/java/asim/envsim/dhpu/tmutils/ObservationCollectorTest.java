/*
 * Writes a text listing of packets of service type 170 and replays it into an
 * ObservationCollector. It checks the data and failed mark of each completed observation, in
 * completion order, including a lost first segment and a lost last segment.
 */
package asim.envsim.dhpu.tmutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import asim.envsim.dhpu.TmReplay;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObservationCollectorTest {

    private static String packet(int flags, String data) {
        return "Data Field Header.Service Type = 170\nPacket Header.Sequence Flags = " + flags
                + "\nPacket Data.Observation Data = " + data + "\n\n";
    }

    @Test
    void segmentsMakeObservationsAndALostSegmentMarksTheCollectionFailed(@TempDir Path dir) throws Exception {
        Logger logger = Logger.getLogger("test.ObservationCollectorTest");
        TmReplay replay = new TmReplay(logger);
        ObservationCollector collector = new ObservationCollector(replay, replay, new String[]{"170"}, logger);
        List<String> completed = new ArrayList<>();
        // The handler removes each completed observation from the collector at once. The collector
        // adds then raises, so index 0 always holds the one just completed.
        collector.completedEvent.addHandler(source -> {
            CollectObservation c = collector.remove(0);
            completed.add(HexFormat.of().formatHex(c.getObservation()) + (c.isFailed() ? " failed" : ""));
        });
        Path listing = dir.resolve("segments.tm");
        Files.writeString(listing, "# first, continuation and last\n"
                + packet(1, "0102") + packet(0, "03") + packet(2, "04")
                + packet(3, "05")
                + "# the first segment is lost\n" + packet(0, "06") + packet(2, "07")
                + "# the last segment is lost\n" + packet(1, "08") + packet(3, "09"));

        replay.replay(listing.toFile());

        // 0607 is failed because it starts with a continuation. 08 is closed as failed when the
        // unsegmented 09 arrives, and 09 itself completes unmarked.
        assertEquals(List.of("01020304", "05", "0607 failed", "08 failed", "09"), completed);
    }
}
