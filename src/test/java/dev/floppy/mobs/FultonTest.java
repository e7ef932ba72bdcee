/*
 * Runs the game with fulton among its mods and follows one mob's body through sleep, grab, carry,
 * lift and waking. The mob's state is driven by fulton commands, and the printed log and body
 * heights are checked at each step.
 */
package dev.floppy.mobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.math.Vector3f;

import dev.floppy.mobs.client.FloppyBody;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The stand-in game started with Fulton installed. */
class FultonTest {
    private static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = new Game("fulton");
    }

    @Test
    void onlySleepingMobsFallAndLiftedOnesAreCarriedAndGrabbed() {
        game.run("spawn zombie 0 64 3", "spawn zombie 4 64 3", "spawn zombie -4 64 3",
                "kill 2", "tag 3 fulton_asleep", "fulton 1 asleep", "tick");
        // With this mod present, a plain death gives no body. A fulton_asleep tag or the asleep
        // state does give one.
        assertNull(game.body(2));
        assertNotNull(game.body(3));
        FloppyBody body = game.body(1);
        assertNotNull(body);

        game.run("tp 0 64 0", "tick 10");
        Vector3f at = body.physics.poses[0].current;
        String look = "look " + at.x + " " + at.y + " " + at.z;
        String grab = game.run(look, "hold fulton:fulton_device", "use", "tick", "tick");
        // Using the held device on the looked-at body logs a grab.
        assertTrue(grab.contains("[fulton] grab 1 at"), grab);
        // Any other item logs nothing.
        assertFalse(game.run("hold minecraft:stick", "use", "tick", "tick").contains("[fulton]"));
        // Sneaking turns the same use into a carry.
        assertTrue(game.run("sneak on", "use", "tick", "tick").contains("[fulton] carry 1 at"));
        // With a screen open, nothing is logged.
        assertFalse(game.run("screen open", "use", "tick", "tick").contains("[fulton]"));
        game.run("screen close", "sneak off");

        // Lifted: the body goes up with the mob; let go, it falls back to the floor.
        double ground = Game.lowest(body);
        game.run("fulton 1 lifted", "tick 6");
        // While the mob is lifted, the lowest bone centre follows the mob's y, here more than 2.5
        // above the floor.
        assertEquals(game.mob(1).getY(), Game.lowest(body), 1e-3);
        assertTrue(Game.lowest(body) > ground + 2.5);
        game.run("fulton 1 asleep", "tick 30");
        // Asleep again, the body falls back to within 0.3 of its resting height.
        assertTrue(Game.lowest(body) < ground + 0.3);

        // Awake again: its own model comes back.
        game.run("fulton 1 awake", "tick");
        // Waking drops the body and makes the mob visible.
        assertNull(game.body(1));
        assertFalse(game.mob(1).isInvisible());
    }
}
