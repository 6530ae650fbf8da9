// Stand-in for the Minecraft server (v1_7_R4): only the members this plug-in calls.
package net.minecraft.server.v1_7_R4;

public interface Packet {
}
