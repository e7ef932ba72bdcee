package dev.floppy.mobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.floppy.mobs.rig.Bone;
import dev.floppy.mobs.rig.BoneNames;
import dev.floppy.mobs.rig.CustomMobRigger;
import dev.floppy.mobs.rig.JointLimits;
import dev.floppy.mobs.rig.Skeleton;

import java.util.List;

import net.minecraft.client.main.Mobs;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each tier of the rigger on the stand-in game's mob types. */
class RiggingTest {
    private static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = new Game();
    }

    @Test
    void eachModelKindIsRiggedByItsTierWithRoleLimitedJoints() {
        // Bone order follows the model's own part order.
        assertEquals(List.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg"), names("zombie"));
        assertEquals(List.of("body", "head", "wing_left", "wing_right", "tail", "leg_left", "leg_right"), names("crow"));
        assertEquals(List.of("body", "head", "leg_left_0", "leg_right_0", "leg_left_1", "leg_right_1",
                "leg_left_2", "leg_right_2"), names("beetle"));
        // No model: the hitbox alone, a humanoid for the tall ghost, a chain for the totem.
        assertEquals(List.of("torso", "head", "arm_left", "arm_right", "leg_left", "leg_right"), names("ghost"));
        assertEquals(List.of("segment_0", "segment_1", "segment_2"), names("totem"));

        Skeleton zombie = rig("zombie");
        Bone head = zombie.bones.get(0);
        Bone leg = zombie.bones.get(4);
        // The largest box, the head, is the root that the other bones hang from.
        assertEquals(0, zombie.rootIndex);
        // The leg hangs straight from the root, with no bone between.
        assertEquals(0, leg.parentIndex);
        assertEquals("head", JointLimits.role(head, null));
        assertEquals("leg", JointLimits.role(leg, head));
        // Rest pose: feet on y = 0, the head on top.
        float bottom = Float.MAX_VALUE;
        for (Bone b : zombie.bones) {
            bottom = Math.min(bottom, b.restCenter.y - b.halfExtents.y);
        }
        assertEquals(0f, bottom, 1e-4f);
        assertTrue(head.restCenter.y > 1.5f);
    }

    private static Skeleton rig(String type) {
        return CustomMobRigger.rig(Mobs.TYPES.get(type), game.main.mc.level, false);
    }

    private static List<String> names(String type) {
        return rig(type).bones.stream().map(BoneNames::name).toList();
    }
}
