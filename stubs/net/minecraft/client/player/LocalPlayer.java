// Stand-in for Minecraft's local player: held items and sneaking.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    private ItemStack mainHand = ItemStack.EMPTY;
    /**
     * Nothing here sets the offhand, so it stays empty, while the game lets any item fill it.
     */
    private ItemStack offhand = ItemStack.EMPTY;
    private boolean sneaking;

    public LocalPlayer(Level level) {
        super(level);
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    public ItemStack getOffhandItem() {
        return offhand;
    }

    public void setMainHandItem(ItemStack stack) {
        mainHand = stack;
    }

    public boolean isShiftKeyDown() {
        return sneaking;
    }

    public void setShiftKeyDown(boolean sneaking) {
        this.sneaking = sneaking;
    }
}
