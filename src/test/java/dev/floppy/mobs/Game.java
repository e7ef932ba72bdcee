package dev.floppy.mobs;

import dev.floppy.mobs.client.FloppyBodies;
import dev.floppy.mobs.client.FloppyBody;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.main.Main;
import net.minecraft.world.entity.LivingEntity;

/** The stand-in game, started once per test class (each class runs in a JVM of its own). */
final class Game {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final Main main;

    Game(String... mods) throws Exception {
        // The stand-in network and Fulton print to standard output too, and so does the mod's log.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        // Autoflush, so every print is in the buffer by the time run reads it.
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        main = Main.start(mods, System.out);
    }

    /** Plays the command lines and returns what they printed. */
    String run(String... lines) {
        // Cleared first, so the result holds only what these lines printed.
        bytes.reset();
        for (String line : lines) {
            main.run(line);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Leaves the level, lets the mod see it gone, and joins a fresh one. */
    void rejoin() {
        // The tick lets the mod notice the level is gone before a new one is joined.
        run("leave", "tick");
        main.join();
    }

    LivingEntity mob(int id) {
        return (LivingEntity) main.mc.level.getEntity(id);
    }

    FloppyBody body(int id) {
        return FloppyBodies.all().stream().filter(b -> b.entityId == id).findFirst().orElse(null);
    }

    /** The lowest bone centre's height. */
    static double lowest(FloppyBody body) {
        return body.physics.feet().y;
    }
}
