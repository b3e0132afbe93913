/*
 * Extends EventLogger with extra detail for certain telemetry events. The constructor registers an
 * inner Handler on the inherited event object. On each callback, the handler takes the last Tm
 * from that event's queue and reads its "Packet Data.Event ID" parameter through the packet tool.
 * For a fixed set of IDs it reads more parameters and builds a multi-line text, which it logs at
 * FINE. Any other ID leaves the text empty, so nothing is logged. The handler shares the event, pt
 * and logger members inherited from EventLogger rather than holding state of its own.
 */
package mxgs.envsim.dhpu.tmutils;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.Tm;
import asim.envsim.dhpu.tmutils.EventLogger;

import common.Event;
import common.EventHandlerInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A extension of the EventLogger that adds some additional
 * information to certain events.
 *
 */
public class MxgsEventLogger extends EventLogger {

    /**
     * Create the event logger that logs events using the PacketToolIf and
     * adds its handler to the event object.
     * @param pt the packet tool interface
     * @param logger the logger
     */
    public MxgsEventLogger(DHPUUserInterface dhpu, PacketToolIf pt, final Logger logger) {
        // The superclass constructor must run first, and the handler below works only through the
        // event, pt and logger members that this class inherits rather than declares.
        super(dhpu, pt, logger);
        // Handler is a non-static inner class, so each instance is bound to this logger and reads
        // its pt, logger and event members when a callback fires.
        event.addHandler(new Handler());
    }

    /**
     * The internal class that handles actual logging.
     */
    private class Handler implements EventHandlerInterface {

        /**
         *
         * The callback will obtain the value of some
         * telemetry parameters for certain values of the Event ID
         * and write it to the logger.
         */
        @Override
        public void callback(Event source) throws Exception {
            // The callback ignores its source argument and takes the newest element from the end
            // of the event queue. The cast means that element must be a Tm, or a
            // ClassCastException leaves the callback before anything is logged.
            Tm tm = (Tm)event.getQueue().getLast();
            // The event ID is kept as the text the packet tool returns, so the case labels below
            // must match that text exactly. A null here would make the string switch throw
            // NullPointerException.
            String eventid = pt.getTmParameter(tm, "Packet Data.Event ID");
            // An empty builder marks "nothing to add". Only the matched cases append to it, and
            // the final check logs only when something was appended.
            StringBuilder message = new StringBuilder();
            // IDs are compared as decimal strings, so "40050" matches while a form such as
            // "0x9C72" would not, even if it named the same number.
            switch(eventid) {
                // Reads ten trigger window flags and lists each on its own tab-indented line under
                // one heading.
                case "40050":
                    message.append("Trigger Window Flags: ");
                    String ledShort1 = pt.getTmParameter(tm, "Packet Data.Event Data.Trigger Window Flags.LED Short Window 1");
                    String ledShort2 = pt.getTmParameter(tm, "Packet Data.Event Data.Trigger Window Flags.LED Short Window 2");
                    String ledShort3 = pt.getTmParameter(tm, "Packet Data.Event Data.Trigger Window Flags.LED Short Window 3");
                    String ledLong = pt.getTmParameter(tm, "Packet Data.Event Data.Trigger Window Flags.LED Long Window");
                    String hedShort1 = pt.getTmParameter(tm, "Packet Data.Event Data.Trigger Window Flags.HED Short Window 1");
                    String hedShort2 = pt.getTmParameter(tm, "Packet Data.Event Data.Trigger Window Flags.HED Short Window 2");
                    String hedShort3 = pt.getTmParameter(tm, "Packet Data.Event Data.Trigger Window Flags.HED Short Window 3");
                    String hedLong = pt.getTmParameter(tm, "Packet Data.Event Data.Trigger Window Flags.HED Long Window");
                    String mmiaEnabled = pt.getTmParameter(tm, "Packet Data.Event Data.Trigger Window Flags.Trigger From MMIA Enabled");
                    String mmiaReceived = pt.getTmParameter(tm, "Packet Data.Event Data.Trigger Window Flags.Trigger From MMIA Received");
                    message.append("\n\tLED Short Window 1: ").append(ledShort1);
                    message.append("\n\tLED Short Window 2: ").append(ledShort2);
                    message.append("\n\tLED Short Window 3: ").append(ledShort3);
                    message.append("\n\tLED Long Window: ").append(ledLong);
                    message.append("\n\tHED Short Window 1: ").append(hedShort1);
                    message.append("\n\tHED Short Window 2: ").append(hedShort2);
                    message.append("\n\tHED Short Window 3: ").append(hedShort3);
                    message.append("\n\tHED Long Window: ").append(hedLong);
                    message.append("\n\tTrigger from MMIA Enabled: ").append(mmiaEnabled);
                    message.append("\n\tTrigger from MMIA Received: ").append(mmiaReceived);
                    // The MMIA trigger time fields are read only when the received flag is exactly
                    // "true". This comparison is case-sensitive, so "TRUE" or "1" would skip the
                    // extra lines.
                    if(mmiaReceived.equals("true")) {
                        String tcpCount = pt.getTmParameter(tm, "Packet Data.Event Data.MMIA Trigger Time.TCP Count");
                        String dpuTime = pt.getTmParameter(tm, "Packet Data.Event Data.MMIA Trigger Time.Current DPU Timer Value");
                        message.append("\nMMIA Trigger Time: ");
                        message.append("\n\tTCP Count: ").append(tcpCount);
                        message.append("\n\tCurrent DPU Timer Value: ").append(dpuTime);
                    }
                    break;
                // The four rate strings declared here are assigned again in case 40160, which
                // reads background rates under the same variable names.
                case "40100":
                    message.append("Accepted Count Rates: ");
                    String newLedShort = pt.getTmParameter(tm, "Packet Data.Event Data.LED Accepted Count Rate.Short Window");
                    String newLedLong = pt.getTmParameter(tm, "Packet Data.Event Data.LED Accepted Count Rate.Long Window");
                    String newHedShort = pt.getTmParameter(tm, "Packet Data.Event Data.HED Accepted Count Rate.Short Window");
                    String newHedLong = pt.getTmParameter(tm, "Packet Data.Event Data.HED Accepted Count Rate.Long Window");
                    message.append("\n\tLED Short Windows: ").append(newLedShort);
                    message.append("\n\tLED Long Windows: ").append(newLedLong);
                    message.append("\n\tHED Short Windows: ").append(newHedShort);
                    message.append("\n\tHED Long Windows: ").append(newHedLong);
                    break;
                case "40130":
                    message.append("Detector ID: ");
                    String detectorId = pt.getTmParameter(tm,"Packet Data.Event Data.Detector ID");
                    String integrationPeriod = pt.getTmParameter(tm,"Packet Data.Event Data.Integration Period");
                    message.append(detectorId);
                    // Only IDs 0 and 1 get a detector label. Any other value is printed bare, for
                    // example "Detector ID: 2; Integration Priod: 5" for ID 2 with period 5.
                    if(detectorId.equals("0"))
                        message.append(" (LED)");
                    else if(detectorId.equals("1"))
                        message.append(" (HED)");
                    message.append("; Integration Priod: ").append(integrationPeriod);
                    break;
                case "40140":
                    message.append("Detector ID: ");
                    // detectorId is in scope here because it was declared in case 40130. Its value
                    // is not, since that case's code did not run on this path, so every case must
                    // assign it before reading it. The same applies to newLedShort and the others
                    // in case 40160 and to C0 in case 40200.
                    detectorId = pt.getTmParameter(tm,"Packet Data.Event Data.Detector ID");
                    message.append(detectorId);
                    if(detectorId.equals("0"))
                        message.append(" (LED)");
                    else if(detectorId.equals("1"))
                        message.append(" (HED)");
                    break;
                // Produces the same one-line detector text as case 40140, differing only in the
                // event ID that selects it.
                case "40150":
                    message.append("Detector ID: ");
                    detectorId = pt.getTmParameter(tm,"Packet Data.Event Data.Detector ID");
                    message.append(detectorId);
                    if(detectorId.equals("0"))
                        message.append(" (LED)");
                    else if(detectorId.equals("1"))
                        message.append(" (HED)");
                    break;
                case "40160":
                    message.append("Background Rates: ");
                    newLedShort = pt.getTmParameter(tm, "Packet Data.Event Data.LED Background Rate.Short Window");
                    newLedLong = pt.getTmParameter(tm, "Packet Data.Event Data.LED Background Rate.Long Window");
                    newHedShort = pt.getTmParameter(tm, "Packet Data.Event Data.HED Background Rate.Short Window");
                    newHedLong = pt.getTmParameter(tm, "Packet Data.Event Data.HED Background Rate.Long Window");
                    message.append("\n\tLED Short Windows: ").append(newLedShort);
                    message.append("\n\tLED Long Windows: ").append(newLedLong);
                    message.append("\n\tHED Short Windows: ").append(newHedShort);
                    message.append("\n\tHED Long Windows: ").append(newHedLong);
                    break;
                case "40170":
                    message.append("Trigger Thresholds: ");
                    // Sixteen thresholds are read up front: eight current and eight previous, one
                    // per LED and HED window.
                    String currentLedShortThreshold1 = pt.getTmParameter(tm, "Packet Data.Event Data.Current Trigger Thresholds.LED Short Window 1");
                    String currentLedShortThreshold2 = pt.getTmParameter(tm, "Packet Data.Event Data.Current Trigger Thresholds.LED Short Window 2");
                    String currentLedShortThreshold3 = pt.getTmParameter(tm, "Packet Data.Event Data.Current Trigger Thresholds.LED Short Window 3");
                    String currentLedLongThreshold = pt.getTmParameter(tm, "Packet Data.Event Data.Current Trigger Thresholds.LED Long Window");
                    String currentHedShortThreshold1 = pt.getTmParameter(tm, "Packet Data.Event Data.Current Trigger Thresholds.HED Short Window 1");
                    String currentHedShortThreshold2 = pt.getTmParameter(tm, "Packet Data.Event Data.Current Trigger Thresholds.HED Short Window 2");
                    String currentHedShortThreshold3 = pt.getTmParameter(tm, "Packet Data.Event Data.Current Trigger Thresholds.HED Short Window 3");
                    String currentHedLongThreshold = pt.getTmParameter(tm, "Packet Data.Event Data.Current Trigger Thresholds.HED Long Window");
                    String previousLedShortThreshold1 = pt.getTmParameter(tm, "Packet Data.Event Data.Previous Trigger Thresholds.LED Short Window 1");
                    String previousLedShortThreshold2 = pt.getTmParameter(tm, "Packet Data.Event Data.Previous Trigger Thresholds.LED Short Window 2");
                    String previousLedShortThreshold3 = pt.getTmParameter(tm, "Packet Data.Event Data.Previous Trigger Thresholds.LED Short Window 3");
                    String previousLedLongThreshold = pt.getTmParameter(tm, "Packet Data.Event Data.Previous Trigger Thresholds.LED Long Window");
                    String previousHedShortThreshold1 = pt.getTmParameter(tm, "Packet Data.Event Data.Previous Trigger Thresholds.HED Short Window 1");
                    String previousHedShortThreshold2 = pt.getTmParameter(tm, "Packet Data.Event Data.Previous Trigger Thresholds.HED Short Window 2");
                    String previousHedShortThreshold3 = pt.getTmParameter(tm, "Packet Data.Event Data.Previous Trigger Thresholds.HED Short Window 3");
                    String previousHedLongThreshold = pt.getTmParameter(tm, "Packet Data.Event Data.Previous Trigger Thresholds.HED Long Window");
                    // Each line shows previous then current, so a threshold raised from 100 to 120
                    // prints as "LED Short Window 1: 100->120".
                    message.append("\n\tLED Short Window 1: ").append(previousLedShortThreshold1).append("->").append(currentLedShortThreshold1);
                    message.append("\n\tLED Short Window 2: ").append(previousLedShortThreshold2).append("->").append(currentLedShortThreshold2);
                    message.append("\n\tLED Short Window 3: ").append(previousLedShortThreshold3).append("->").append(currentLedShortThreshold3);
                    message.append("\n\tLED Long Window: ").append(previousLedLongThreshold).append("->").append(currentLedLongThreshold);
                    message.append("\n\tHED Short Window 1: ").append(previousHedShortThreshold1).append("->").append(currentHedShortThreshold1);
                    message.append("\n\tHED Short Window 2: ").append(previousHedShortThreshold2).append("->").append(currentHedShortThreshold2);
                    message.append("\n\tHED Short Window 3: ").append(previousHedShortThreshold3).append("->").append(currentHedShortThreshold3);
                    message.append("\n\tHED Long Window: ").append(previousHedLongThreshold).append("->").append(currentHedLongThreshold);
                    break;
                case "40180":
                    String currentQ = pt.getTmParameter(tm, "Packet Data.Event Data.Current Q Value");
                    String previousQ = pt.getTmParameter(tm, "Packet Data.Event Data.Previous Q Value");
                    // Uses the same previous-to-current arrow layout as the thresholds, for
                    // example "Q Value: 3->4".
                    message.append("Q Value: ").append(previousQ).append("->").append(currentQ);
                    break;
                case "40190":
                    // C0 is declared in this case and later reused by case 40200. This case and
                    // 40200 add no heading, so the message starts with a newline and a tab before
                    // "C0:".
                    String C0 = pt.getTmParameter(tm, "Packet Data.Event Data.C0");
                    String Caur = pt.getTmParameter(tm, "Packet Data.Event Data.Caur");
                    message.append("\n\tC0: ").append(C0);
                    message.append("\n\tCaur: ").append(Caur);
                    break;
                case "40200":
                    // The status is read before C0 and Taur, but only the append order below fixes
                    // how the lines appear.
                    String status = pt.getTmParameter(tm, "Packet Data.Event Data.Acquisition End Status");
                    C0 = pt.getTmParameter(tm, "Packet Data.Event Data.C0");
                    String Taur = pt.getTmParameter(tm, "Packet Data.Event Data.Taur");
                    message.append("\n\tStatus: ").append(status);
                    message.append("\n\tC0: ").append(C0);
                    message.append("\n\tTaur: ").append(Taur);
                    break;
                case "40210":
                    String size = pt.getTmParameter(tm, "Packet Data.Event Data.Observation Size");
                    message.append("ObservationSize: ").append(size);
                    break;
                // The two IDs share one body by fall-through, so both produce the same status flag
                // listing.
                case "40260":
                case "40270":
                    // Each of these nine names is added to the fixed path prefix, so "PSU" reads
                    // "Packet Data.Event Data.Status Flags.PSU". The names must match the packet
                    // tool's parameter names exactly.
                    String[] flags = {"CZT DAU 1","CZT DAU 2","CZT DAU 3","CZT DAU 4","BGO DAU 1","BGO DAU 2","BGO DAU 3","BGO DAU 4","PSU"};
                    message.append("Status Flags: ");
                    for(String flag : flags) {
                        message.append("\n\t").append(flag).append(": ");
                        // The flag values are appended directly as returned, with no reformatting,
                        // one per tab-indented line in array order.
                        message.append(pt.getTmParameter(tm,"Packet Data.Event Data.Status Flags." + flag));
                    }
                    break;
                case "40290":
                    // The count is appended to the message as text first and parsed only
                    // afterwards, so its raw form appears in the log.
                    String nofErrors = pt.getTmParameter(tm, "Packet Data.Event Data.Nof Scheduling Errors");
                    message.append("Number of Scheduling Errors: ").append(nofErrors);
                    // Integer.decode accepts decimal, "0x" or "#" hex, and leading-zero octal, so
                    // "3", "0x3" and "03" all give 3. Text that is not a number throws
                    // NumberFormatException, which leaves the callback with nothing logged. A
                    // count of zero or less skips the loop.
                    int n = Integer.decode(nofErrors);
                    // Index i builds per-error paths such as "Packet Data.Event Data.Errors.0.Task
                    // ID", so the packet tool must expose entries 0 to n-1. With n = 2, entries 0
                    // and 1 are read.
                    for(int i = 0; i < n; i++) {
                        String taskId = pt.getTmParameter(tm, "Packet Data.Event Data.Errors." + i + ".Task ID");
                        String errorType = pt.getTmParameter(tm, "Packet Data.Event Data.Errors." + i + ".Error Type");
                        message.append("\n\tTask ID: ").append(taskId);
                        message.append(";\tError Type: ").append(errorType);
                        // Only error type "2" carries a response time, so that extra parameter is
                        // read and appended on the same line only for that type.
                        if(errorType.equals("2")) {
                            String responseTime = pt.getTmParameter(tm, "Packet Data.Event Data.Errors." + i + ".Response Time");
                            message.append(";\tResponse Time: ").append(responseTime);
                        }
                    }
                    break;
            }
            // An unmatched event ID leaves the builder empty and nothing is logged. Otherwise the
            // text is passed as parameter {0} at Level.FINE, so it appears only when the logger
            // and its handlers allow FINE or finer records.
            if(!(message.length() == 0))
                logger.log(Level.FINE, "Event Data: {0}", message.toString());
        }
    }

}
