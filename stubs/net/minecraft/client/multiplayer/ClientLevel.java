// Stand-in for Minecraft's client level: its entities and blocks (solid at y <= 63 unless set).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    public static final BlockState STONE = new BlockState("minecraft:stone", true);
    public static final BlockState AIR = new BlockState("minecraft:air", false);

    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<Long, BlockState> placed = new HashMap<>();
    private int nextId = 1;

    @Override
    public boolean isClientSide() {
        return true;
    }

    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 319;
    }

    public BlockState getBlockState(BlockPos pos) {
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) {
            return AIR;
        }
        BlockState set = placed.get(pos.asLong());
        return set != null ? set : pos.getY() <= 63 ? STONE : AIR;
    }

    public void setBlock(BlockPos pos, BlockState state) {
        placed.put(pos.asLong(), state);
    }

    /** Adds the entity under the next free id. */
    public int addEntity(Entity entity) {
        // Ids count up from 1 within each level here; in the game, a client-side entity takes the
        // id the server sent for it.
        entity.setId(nextId++);
        entities.put(entity.getId(), entity);
        return entity.getId();
    }

    public void removeEntity(int id) {
        Entity e = entities.remove(id);
        if (e != null) {
            e.setRemoved();
        }
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities();
    }

    public List<Entity> entities() {
        return new ArrayList<>(entities.values());
    }
}
