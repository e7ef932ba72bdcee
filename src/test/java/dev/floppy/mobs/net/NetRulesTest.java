/*
 * Checks the knock packet's codec and the impulse that a hit on a fallen body queues. The queue is
 * read through the private PENDING field of FloppyHits, and each hit adds one payload that poll
 * takes in order.
 */
package dev.floppy.mobs.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Queue;

import net.minecraft.client.main.Main;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class NetRulesTest {

    @Test
    void knockPayloadSurvivesItsCodec() {
        // A large id plus negative and fractional floats that are all exactly representable, so
        // equals holds after the round trip.
        KnockPayload sent = new KnockPayload(300_000, -1.5f, 10f, 16.25f);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        KnockPayload.CODEC.encode(buf, sent);
        assertEquals(sent, KnockPayload.CODEC.decode(buf));
    }

    @Test
    void theImpulseGrowsWithDamageAwayFromTheAttacker() throws Exception {
        Main game = Main.start(new String[0], new PrintStream(PrintStream.nullOutputStream()));
        Field pending = FloppyHits.class.getDeclaredField("PENDING");
        pending.setAccessible(true);
        @SuppressWarnings("unchecked")
        Queue<KnockPayload> queue = (Queue<KnockPayload>) pending.get(null);
        game.run("spawn zombie 0 64 0");
        game.run("kill 1");
        game.tick();
        // The body holds the mob at its feet: the player stands 6 blocks behind it, level.
        Vec3 m = game.mc.level.getEntity(1).position();
        game.run("tp " + m.x + " " + m.y + " " + (m.z - 6));
        game.run("hurt 1 10");
        // The player stands 6 blocks toward -z, so the push is +16 in z, away from them, with 10
        // up.
        assertKnock(0, 10, 16, queue.poll());
        game.run("hurt 1 40");
        // Four times the damage gives 50 across and 14.4 up.
        assertKnock(0, 14.4f, 50, queue.poll());
        // From the side; from nobody, as if from one block toward -z.
        game.run("tp " + (m.x + 6) + " " + m.y + " " + m.z);
        game.run("hurt 1 2");
        // From +x, the push turns to -x at the same size.
        assertKnock(-16, 10, 0, queue.poll());
        game.run("hurt 1 2 nobody");
        // With no attacker, the push is the same as from -z.
        assertKnock(0, 10, 16, queue.poll());
        // Standing on it: along the mob's own horizontal look.
        game.mc.level.getEntity(1).lookAlong(new Vec3(-1, 5, 0));
        game.run("tp " + m.x + " " + m.y + " " + m.z);
        game.run("hurt 1 2");
        // On the mob's own spot, only the horizontal part of the look (-1, 5, 0) counts, giving
        // -x.
        assertKnock(-16, 10, 0, queue.poll());
    }

    private static void assertKnock(float x, float y, float z, KnockPayload knock) {
        assertEquals(1, knock.entityId());
        assertEquals(x, knock.x(), 1e-3f);
        assertEquals(y, knock.y(), 1e-3f);
        assertEquals(z, knock.z(), 1e-3f);
    }
}
