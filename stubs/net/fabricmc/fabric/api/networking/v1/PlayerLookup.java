// Stand-in for Fabric API's player lookup: the stand-in server's one player tracks every entity.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PlayerLookup {
    private PlayerLookup() {}

    public static Collection<ServerPlayer> tracking(Entity entity) {
        ServerPlayer player = ServerPlayer.current();
        return player == null || entity.isRemoved() ? List.of() : List.of(player);
    }
}
