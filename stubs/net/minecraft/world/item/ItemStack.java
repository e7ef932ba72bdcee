// Stand-in for Minecraft's item stack.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

/**
 * Holds no count, unlike Minecraft.
 */
public record ItemStack(Item item) {
    public static final ItemStack EMPTY = new ItemStack(new Item(Identifier.withDefaultNamespace("air")));

    public Item getItem() {
        return item;
    }
}
