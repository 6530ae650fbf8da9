// Stand-in for the Minecraft server (v1_8_R3): only the members this plug-in calls.
package net.minecraft.server.v1_8_R3;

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
