/*
 * Drives the mod end to end through Game. Each test types command lines such as spawn, kill, tick,
 * hurt, look and attack, then reads back FloppyBodies, the mobs, the printed log or a submitted
 * frame. One Game serves the whole class, and freshLevel rejoins before every test, so each test
 * numbers its mobs from 1 in spawn order and finds no body left from another. A body appears only
 * on a tick after a death, so each setup ends with a tick before a body is read.
 */
package dev.floppy.mobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.math.Vector3f;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.floppy.mobs.client.FloppyBodies;
import dev.floppy.mobs.client.FloppyBody;
import dev.floppy.mobs.client.NestedParts;
import dev.floppy.mobs.net.KnockPayload;
import dev.floppy.mobs.physics.BonePose;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One test a feature, through the mod as FloppyClient joins it to the stand-in game. */
class FloppyClientTest {
    /**
     * Shared by all tests of the class; rejoin, not a new Game, is what resets the level between
     * them.
     */
    private static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = new Game();
    }

    /**
     * Leaving and ticking before the join lets the mod drop every body and unhide every mob, as
     * the last test checks, so no test inherits another's bodies.
     */
    @BeforeEach
    void freshLevel() {
        game.rejoin();
    }

    @Test
    void startRegistersTheKnockPayloadAndItsReceiver() {
        assertTrue(PayloadTypeRegistry.clientboundPlay().has(KnockPayload.TYPE));
        assertTrue(ClientPlayNetworking.listens(KnockPayload.TYPE));
        // The tick handler builds a body, the render handler draws it.
        assertEquals("frame: 0 parts, 0 blocks\n", game.run("frame"));
        // One zombie has died and one tick has passed.
        game.run("spawn zombie 0 64 0", "kill 1", "tick");
        // The frame counts 7 parts: the zombie's six bones and the tuft checked in the frame test.
        // endsWith is used because lines such as the tuft message may print before the frame line.
        assertTrue(game.run("frame").endsWith("frame: 7 parts, 0 blocks\n"));
    }

    @Test
    void aDyingMobFallsApartAndIsHidden() {
        game.run("spawn zombie 0 64 0", "spawn sheep 3 64 0", "spawn sheep 6 64 0 baby");
        // No body exists while the mob is alive; it is built on the tick after the kill.
        assertNull(game.body(1));
        game.run("kill 1", "kill 2", "kill 3", "tick");
        FloppyBody zombie = game.body(1);
        assertNotNull(zombie);
        // Six bones for the zombie: head, body, two arms and two legs, as RiggingTest lists them.
        assertEquals(6, zombie.skeleton.bones.size());
        // Falling hides the mob two ways: FloppyBodies lists it as hidden, and the entity itself
        // turns invisible. Revive and leave undo both.
        assertTrue(FloppyBodies.hidden(1));
        assertTrue(game.mob(1).isInvisible());
        // The baby has a rig of its own at half size.
        FloppyBody adult = game.body(2);
        FloppyBody baby = game.body(3);
        assertNotEquals(adult.skeleton, baby.skeleton);
        // Scale is read from the first bone; the baby's 0.5 against the adult's 1 is the size
        // difference checked.
        assertEquals(0.5f, baby.skeleton.bones.get(0).renderScale);
        assertEquals(1f, adult.skeleton.bones.get(0).renderScale);
        // A second fall of the same type reuses the cached rig.
        game.run("spawn zombie 0 64 5", "kill 4", "tick");
        // Mob 4 is a second zombie, so its skeleton equals zombie 1's.
        assertEquals(zombie.skeleton, game.body(4).skeleton);
    }

    @Test
    void theBodyFallsOntoTheFloorSettlesAndHoldsTheMobAtItsFeet() {
        // Dropped from y 70 onto a floor of blocks at y 63, whose top is at 64.
        game.run("spawn zombie 0 70 0", "kill 1", "tick");
        FloppyBody body = game.body(1);
        double start = Game.lowest(body);
        game.run("tick 15");
        double rest = Game.lowest(body);
        // After one tick the lowest bone centre is still above 66. Fifteen ticks later it rests
        // less than 0.6 above the floor top at 64.
        assertTrue(start > 66 && rest > 64 && rest < 64.6, start + " -> " + rest);
        // The mob's y matches the body's feet, which is the lowest bone centre.
        assertEquals(body.physics.feet().y, game.mob(1).getY(), 1e-6);
        // Settled: it no longer moves from tick to tick.
        game.run("tick 60");
        Vector3f before = new Vector3f(body.physics.poses[0].current);
        game.run("tick 5");
        // After 60 more ticks, the root bone moves less than 0.02 over five ticks.
        assertTrue(before.distance(body.physics.poses[0].current) < 0.02f);
        // The floor is rebuilt as it changes: with it gone, the body drops a block.
        for (int x = -3; x <= 3; x++) {
            // Clears y 63 over x from -3 to 3 and z from -3 to 6, which is 70 blocks around the
            // body.
            for (int z = -3; z <= 6; z++) {
                game.run("block " + x + " 63 " + z + " air");
            }
        }
        game.run("tick 20");
        // Below 63.6 means the body fell past its old rest between 64 and 64.6.
        assertTrue(Game.lowest(body) < 63.6, "still at " + Game.lowest(body));
    }

    @Test
    void aHardKnockNeverPassesTheSpeedCap() {
        // Thirty ticks let the body settle first, so the check sees the knock's speed and not the
        // fall's.
        game.run("spawn zombie 0 64 0", "kill 1", "tick 30");
        FloppyBody body = game.body(1);
        FloppyBodies.knock(1, 200, 0, 0);
        for (int t = 0; t < 10; t++) {
            // Copied so that each bone's move is measured over one tick alone.
            Vector3f[] before = positions(body.physics.poses);
            game.run("tick");
            for (int i = 0; i < before.length; i++) {
                // 18 blocks a second over a 0.05 s tick, with what gravity adds inside the step.
                assertTrue(before[i].distance(body.physics.poses[i].current) < 0.95f);
            }
        }
    }

    @Test
    void aFrameDrawsTheBonesTheWoolAndTheCaps() {
        game.run("spawn sheep 0 64 0", "spawn zombie 3 64 0", "spawn mooshroom -3 64 0 3",
                "kill 1", "kill 2", "kill 3", "tick 5");
        // The zombie's tuft, no bone of its own, is named once however many frames draw it.
        String log = game.run("frame", "frame");
        // With a limit of -1, split keeps a trailing empty piece, so the piece count minus one is
        // the number of messages; two frames print it once.
        assertEquals(1, log.split("\\[ragdoll] attached tuft\n", -1).length - 1, log);
        SubmitNodeCollector frame = game.main.frame(0.5f);
        List<SubmitNodeCollector.PartSubmit> wool = parts(frame, "sheep_wool.png");
        List<SubmitNodeCollector.PartSubmit> sheep = parts(frame, "sheep.png");
        // Six wool parts, one for each of the six sheep bones.
        assertEquals(6, wool.size());
        assertEquals(6, sheep.size());
        for (int i = 0; i < 6; i++) {
            // The wool sits on the sheep's bones, drawn cutout.
            assertTrue(wool.get(i).pose().equals(sheep.get(i).pose(), 1e-5f));
            assertEquals("entity_cutout", wool.get(i).type().name());
        }
        List<SubmitNodeCollector.PartSubmit> zombie = parts(frame, "zombie.png");
        // Seven zombie parts: the six bones, then the tuft last.
        assertEquals(7, zombie.size());
        // The tuft is drawn at the head's pose, grafted without the head's own cube.
        SubmitNodeCollector.PartSubmit tuft = zombie.get(6);
        assertEquals("entity_cutout_z_offset", tuft.type().name());
        assertTrue(tuft.pose().equals(zombie.get(0).pose(), 1e-5f));
        // The grafted part has no cube of its own. getAllParts counts it together with its
        // children, and between them they hold exactly one cube.
        assertEquals(0, tuft.part().cubeCount());
        assertEquals(1, tuft.part().getAllParts().mapToInt(ModelPart::cubeCount).sum());
        assertEquals(6, parts(frame, "red_mooshroom.png").size());
        // 25 parts in all: 6 sheep, 6 wool, 7 zombie and 6 mooshroom.
        assertEquals(25, frame.parts.size());
        assertEquals(3, frame.blocks.size());
        // A part that fails to submit leaves the caller's pose stack as it was.
        FloppyBody body = game.body(2);
        PoseStack stack = new PoseStack();
        // Every submit throws here. draw must not let that escape, since the test goes on to the
        // next line.
        NestedParts.draw(body.mob(), body.skeleton, body.physics.poses, body.texture, -1, new SubmitNodeCollector() {
            @Override
            public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType type, int light, int overlay,
                                        Object sprite, int tint) {
                throw new IllegalStateException();
            }
        }, stack, 0, 0, 0, 1f);
        // Depth 0 shows that every push was popped even though each submit failed.
        assertEquals(0, stack.depth());
    }

    @Test
    void aServerHitKnocksAFallenBodyAndNothingElse() {
        // Zombie 2 is still alive, so hurting it sends no knock.
        game.run("spawn zombie 0 64 0", "spawn zombie 3 64 0", "kill 1", "tick 10");
        assertFalse(game.run("hurt 2 2").contains("[net]"));
        FloppyBody body = game.body(1);
        Vector3f before = new Vector3f(body.physics.poses[0].current);
        // The player is both attacker and tracker: one packet.
        String out = game.run("hurt 1 2");
        assertEquals(1, out.split("floppy_mobs:knock", -1).length - 1, out);
        // The packet does not move the body at once; the root stays put until ticks pass.
        assertEquals(before, body.physics.poses[0].current);
        game.run("tick 3");
        // Three ticks later the root has moved more than 0.3 toward +z.
        assertTrue(body.physics.poses[0].current.z - before.z > 0.3f);
    }

    @Test
    void aRisingHurtTimeShovesOncePerHit() throws Exception {
        game.run("spawn zombie 0 64 0", "kill 1", "tick 5");
        FloppyBody body = game.body(1);
        game.mob(1).hurtTime = 10;
        game.run("tick");
        long first = body.lastShove;
        // The first tick with a rising hurtTime stamps lastShove.
        assertNotEquals(0, first);
        game.run("tick 3");
        // Ticks in which hurtTime does not rise leave the stamp alone.
        assertEquals(first, body.lastShove);
        // A new hit within 250 ms is not shoved again; after it, it is.
        game.mob(1).hurtTime = 10;
        game.run("tick");
        assertEquals(first, body.lastShove);
        // Sleeping 300 ms passes the 250 ms gap, so the next rise is shoved.
        Thread.sleep(300);
        game.run("tick");
        game.mob(1).hurtTime = 10;
        game.run("tick");
        assertNotEquals(first, body.lastShove);
    }

    @Test
    void aPunchShovesThePickedBodyOncePerPress() throws Exception {
        game.run("spawn zombie 0 64 3", "kill 1", "tick 30", "tp 0 64 0");
        FloppyBody body = game.body(1);
        // Looking away at 10 64 0 and attacking hits no bone, so nothing is shoved.
        game.run("look 10 64 0", "attack", "tick");
        assertEquals(0, body.lastShove);
        Vector3f at = body.physics.poses[0].current;
        game.run("tick", "look " + at.x + " " + at.y + " " + at.z, "attack", "tick");
        long punched = body.lastShove;
        assertNotEquals(0, punched);
        Thread.sleep(300);
        // Holding the key for three ticks after the gap has passed still shoves nothing: one shove
        // per press, not per tick held.
        game.main.mc.options.keyAttack.setDown(true);
        game.run("tick 3");
        game.main.mc.options.keyAttack.setDown(false);
        assertEquals(punched, body.lastShove);
    }

    @Test
    void withoutFultonOnTheServerARightClickSendsNothing() {
        game.run("spawn zombie 0 64 3", "kill 1", "tick 10", "tp 0 64 0", "hold fulton:fulton_device");
        Vector3f at = game.body(1).physics.poses[0].current;
        game.run("look " + at.x + " " + at.y + " " + at.z);
        Vec3 eye = game.main.mc.player.getEyePosition(1f);
        Vec3 look = game.main.mc.player.getLookAngle();
        // pick returns a bone index, so a result of 0 or more proves the look ray hits the body
        // within 5.5. The silence checked below is then not a miss.
        assertTrue(game.body(1).physics.pick(eye.x, eye.y, eye.z, look.x, look.y, look.z, 5.5) >= 0);
        String out = game.run("use", "tick");
        assertFalse(out.contains("[net]"), out);
    }

    @Test
    void aMobThatStandsAgainOrIsGoneOrLeftBehindLosesItsBody() {
        game.run("spawn zombie 0 64 0", "spawn zombie 3 64 0", "kill 1", "kill 2", "tick");
        // Standing again drops the body, unhides the mob and makes it visible.
        game.run("revive 1", "tick");
        assertNull(game.body(1));
        assertFalse(FloppyBodies.hidden(1));
        assertFalse(game.mob(1).isInvisible());
        // Zombie 2 is removed at 20 ticks of dying and its body kept for 120 ticks more.
        game.run("tick 135");
        assertNotNull(game.body(2));
        // Zombie 2 died on the first tick. 1 + 1 + 135 = 137 ticks falls inside its 20 + 120 =
        // 140, and 10 more ticks passes it.
        game.run("tick 10");
        assertNull(game.body(2));
        game.run("kill 1", "tick");
        // Killing mob 1 again gives a new body, the only one left.
        assertEquals(1, FloppyBodies.all().size());
        game.run("leave", "tick");
        // Leaving empties FloppyBodies and unhides mob 1.
        assertTrue(FloppyBodies.all().isEmpty());
        assertFalse(FloppyBodies.hidden(1));
    }

    private static Vector3f[] positions(BonePose[] poses) {
        Vector3f[] out = new Vector3f[poses.length];
        for (int i = 0; i < poses.length; i++) {
            out[i] = new Vector3f(poses[i].current);
        }
        return out;
    }

    private static List<SubmitNodeCollector.PartSubmit> parts(SubmitNodeCollector frame, String texture) {
        // The leading slash makes the whole file name match, so a longer name that merely ends
        // with this one is not counted.
        return frame.parts.stream().filter(p -> p.type().texture().getPath().endsWith("/" + texture)).toList();
    }
}
