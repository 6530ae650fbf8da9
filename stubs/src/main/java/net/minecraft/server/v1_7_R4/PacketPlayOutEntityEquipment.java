// Stand-in for the Minecraft server (v1_7_R4): only the members this plug-in calls.
package net.minecraft.server.v1_7_R4;

public class PacketPlayOutEntityEquipment implements Packet {

    public final int entityId;
    public final int slot;
    public final ItemStack item;

    public PacketPlayOutEntityEquipment(int entityId, int slot, ItemStack item) {
        this.entityId = entityId;
        this.slot = slot;
        this.item = item;
    }
}
