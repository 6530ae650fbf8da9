// Stand-in for the Minecraft server (v1_8_R3): only the members this plug-in calls.
package net.minecraft.server.v1_8_R3;

import java.util.ArrayList;
import java.util.List;

/**
 * There is no client: packets sent are kept in order.
 */
public class PlayerConnection {

    public final List<Packet> sentPackets = new ArrayList<>();

    public void sendPacket(Packet packet) {
        sentPackets.add(packet);
    }
}
