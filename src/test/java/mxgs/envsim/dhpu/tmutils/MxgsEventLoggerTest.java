/*
 * Replays three event reports of service type 5 into an MxgsEventLogger and checks what it logs.
 * Each report gets an INFO line with its event ID. The first two also get a FINE line laying out
 * their event data, while the third ID gets only the INFO line.
 */
package mxgs.envsim.dhpu.tmutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import asim.envsim.dhpu.TmReplay;

import common.RecordingHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MxgsEventLoggerTest {

    /**
     * These are common prefixes of the parameter names in the listing, so each flag or error line
     * adds only its last part.
     */
    private static final String FLAGS = "Packet Data.Event Data.Trigger Window Flags.";
    private static final String ERRORS = "Packet Data.Event Data.Errors.";

    @Test
    void eventDetailsAreLoggedAtFineAndAnUnknownEventOnlyAtInfo(@TempDir Path dir) throws Exception {
        Logger logger = Logger.getLogger("test.MxgsEventLoggerTest");
        RecordingHandler log = RecordingHandler.on(logger);
        TmReplay replay = new TmReplay(logger);
        new MxgsEventLogger(replay, replay, logger);
        Path listing = dir.resolve("events.tm");
        // Blank lines separate the packets. The second report lists two scheduling errors, and the
        // second error has no response time.
        Files.writeString(listing, "Data Field Header.Service Type = 5\nPacket Data.Event ID = 40050\n"
                + FLAGS + "LED Short Window 1 = true\n" + FLAGS + "LED Short Window 2 = false\n"
                + FLAGS + "LED Short Window 3 = false\n" + FLAGS + "LED Long Window = false\n"
                + FLAGS + "HED Short Window 1 = false\n" + FLAGS + "HED Short Window 2 = true\n"
                + FLAGS + "HED Short Window 3 = false\n" + FLAGS + "HED Long Window = false\n"
                + FLAGS + "Trigger From MMIA Enabled = true\n" + FLAGS + "Trigger From MMIA Received = true\n"
                + "Packet Data.Event Data.MMIA Trigger Time.TCP Count = 12\n"
                + "Packet Data.Event Data.MMIA Trigger Time.Current DPU Timer Value = 345\n\n"
                + "Data Field Header.Service Type = 5\nPacket Data.Event ID = 40290\n"
                + "Packet Data.Event Data.Nof Scheduling Errors = 2\n"
                + ERRORS + "0.Task ID = 7\n" + ERRORS + "0.Error Type = 2\n" + ERRORS + "0.Response Time = 150\n"
                + ERRORS + "1.Task ID = 9\n" + ERRORS + "1.Error Type = 1\n\n"
                + "Data Field Header.Service Type = 5\nPacket Data.Event ID = 40999\n");

        replay.replay(listing.toFile());

        // Fills the one {0} placeholder of each record with its first parameter and prefixes the
        // level, so records are compared as formatted text.
        List<String> lines = log.records.stream()
                .map(r -> r.getLevel() + " " + r.getMessage().replace("{0}", String.valueOf(r.getParameters()[0])))
                .collect(Collectors.toList());
        // The expected FINE text shows the names as rewritten for the log, with Nof as Number of
        // and From as from. The second error appears without a response time.
        assertEquals(List.of(
                "INFO Event 40050",
                "FINE Event Data: Trigger Window Flags: "
                + "\n\tLED Short Window 1: true\n\tLED Short Window 2: false\n\tLED Short Window 3: false"
                + "\n\tLED Long Window: false\n\tHED Short Window 1: false\n\tHED Short Window 2: true"
                + "\n\tHED Short Window 3: false\n\tHED Long Window: false"
                + "\n\tTrigger from MMIA Enabled: true\n\tTrigger from MMIA Received: true"
                + "\nMMIA Trigger Time: \n\tTCP Count: 12\n\tCurrent DPU Timer Value: 345",
                "INFO Event 40290",
                "FINE Event Data: Number of Scheduling Errors: 2"
                + "\n\tTask ID: 7;\tError Type: 2;\tResponse Time: 150"
                + "\n\tTask ID: 9;\tError Type: 1",
                "INFO Event 40999"), lines);
    }
}
