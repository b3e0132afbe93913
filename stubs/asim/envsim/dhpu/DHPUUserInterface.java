/*
 * Stand-in for the user interface of the DHPU link that delivers TM. The real DHPU link is outside
 * this program.
 */
package asim.envsim.dhpu;

import common.Event;

public interface DHPUUserInterface {

    /**
     * @return the event raised, with the packet queued, for each TM packet of the service type.
     */
    Event getTmEvent(String serviceType);
}
