// Stand-in for the Minecraft server (v1_8_R3): only the members this plug-in calls.
package net.minecraft.server.v1_8_R3;

public final class ItemStack {

    public final int id;
    public final int count;
    public final int damage;

    public ItemStack(int id, int count, int damage) {
        this.id = id;
        this.count = count;
        this.damage = damage;
    }
}
