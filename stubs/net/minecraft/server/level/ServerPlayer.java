// Stand-in for Minecraft's server-side player; the stand-in server has one.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    private static ServerPlayer current;

    public ServerPlayer(Level level) {
        super(level);
        current = this;
    }

    /** The server's player, or null before one joined. */
    public static ServerPlayer current() {
        return current;
    }
}
