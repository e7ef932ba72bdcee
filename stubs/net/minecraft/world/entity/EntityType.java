// Stand-in for Minecraft's entity type: its id, size and factory.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final Identifier id;
    private final float width;
    private final float height;
    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(Identifier id, float width, float height, BiFunction<EntityType<T>, Level, T> factory) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.factory = factory;
    }

    public T create(Level level, EntitySpawnReason reason) {
        // Skips Minecraft's feature-flag check, which gives null for a type not enabled in the
        // level.
        return factory.apply(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
