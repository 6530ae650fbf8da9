// Stand-in for the Minecraft server (v1_7_R4): only the members this plug-in calls.
package net.minecraft.server.v1_7_R4;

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
