/*
 * Stand-in for the DHPU link: one TM packet as the packet tool decodes it. The real DHPU link is
 * outside this program.
 */
package asim.envsim.dhpu;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One TM packet: its parameters, name to value, in listing order.
 */
public class Tm {

    public final Map<String, String> parameters = new LinkedHashMap<>();
}
