// Stand-in for Minecraft's item: known by its registry id.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Item {
    private final Holder.Reference<Item> holder;

    public Item(Identifier id) {
        this.holder = new Holder.Reference<>(new ResourceKey<>(id), this);
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        return holder;
    }
}
