/*
 * Stand-in for the packet tool that decodes the named parameters of a TM packet. The real packet
 * tool is outside this program.
 */
package asim.envsim.dhpu;

public interface PacketToolIf {

    /**
     * @return the value of the named parameter of the packet, or null for a name it lacks.
     */
    String getTmParameter(Tm tm, String name);
}
