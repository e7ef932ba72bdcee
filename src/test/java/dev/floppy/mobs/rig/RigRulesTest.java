/*
 * Checks the rig-building rules one static step at a time. Each test feeds hand-made bones or
 * parts into a step and asserts on what comes out: hitbox planning, bone pruning and thickening,
 * part compilation, rigged mass and joint roles. The box helper centres a cube on each bone's
 * pivot, so a size maps straight to a known volume.
 */
package dev.floppy.mobs.rig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.junit.jupiter.api.Test;

class RigRulesTest {

    /**
     * The cube runs from -size/2 to +size/2 on every axis. Size 10 gives corners at ±5 and volume
     * 1000, the base of the pruning test's percentages.
     */
    private static RawBone box(String name, int parent, float x, float size) {
        float h = size / 2;
        return new RawBone(name, parent, x, 0, 0, 0, 0, 0, true, -h, -h, -h, h, h, h);
    }

    @Test
    void hitboxKindFollowsProportionsAfterClamping() {
        // At width 1 the three kinds sit a tenth apart in height (1.9, 1.8 and 1.7), so moving
        // either cut-off flips one of these.
        assertEquals(HitboxPlanner.Kind.HUMANOID, HitboxPlanner.kind(1f, 1.9f));
        assertEquals(HitboxPlanner.Kind.CHAIN, HitboxPlanner.kind(1f, 1.8f));
        assertEquals(HitboxPlanner.Kind.QUADRUPED, HitboxPlanner.kind(1f, 1.7f));
        // 0.01 wide is taken as 0.25, so 0.3 high is short and broad, not tall.
        assertEquals(HitboxPlanner.Kind.QUADRUPED, HitboxPlanner.kind(0.01f, 0.3f));
    }

    @Test
    void hitboxLayoutsHangFromTheirRoot() {
        // Index 0 is the root, and every other box hangs straight from it rather than from a
        // sibling.
        List<RawBone> humanoid = HitboxPlanner.plan(0.6f, 1.8f);
        assertEquals(-1, humanoid.get(0).parent);
        for (RawBone b : humanoid.subList(1, humanoid.size())) {
            assertEquals(0, b.parent);
        }
        // Model y runs down: the head above the torso, legs below it.
        assertTrue(humanoid.get(1).y < 0 && humanoid.get(4).y > 0);
        List<RawBone> quadruped = HitboxPlanner.plan(1.4f, 1f);
        assertEquals("head", quadruped.get(1).name);
        assertTrue(quadruped.get(1).z > 0);
        // The 1 by 1.8 size that kind calls CHAIN gives three boxes, each hanging from the one
        // before.
        List<RawBone> chain = HitboxPlanner.plan(1f, 1.8f);
        assertEquals(3, chain.size());
        assertEquals(List.of(-1, 0, 1), chain.stream().map(b -> b.parent).toList());
    }

    @Test
    void prunerKeepsTheBudgetSmallestLeavesFirst() {
        List<RawBone> bones = new ArrayList<>();
        bones.add(box("trunk", -1, 0, 16));
        for (int i = 0; i < 24; i++) {
            bones.add(box("limb" + i, 0, i, 4 + i * 0.1f));
        }
        List<RawBone> kept = BonePruner.prune(bones);
        // Limb sizes grow by 0.1 per index from 4, so limb0 is the smallest. With limb7 first
        // among the kept, limbs 0 to 6 were cut, which leaves the trunk and limbs 7 to 23: 18
        // cubed bones, the count tied here to MAX_BODIES.
        assertEquals(BonePruner.MAX_BODIES, BonePruner.cubedCount(kept));
        assertEquals("trunk", kept.get(0).name);
        assertEquals("limb7", kept.get(1).name);
        // The pruned limbs' boxes live on in the trunk.
        assertEquals(7, kept.get(0).attached.size());
    }

    @Test
    void prunerDropsDecorationAndSpecksAndReparentsThroughThem() {
        List<RawBone> bones = List.of(
                box("body", -1, 0, 10),       // volume 1000
                box("horn", 0, 2, 7.5f),      // decorative, 42% of the body: pruned
                box("hand", 1, 4, 5),         // under the horn: hangs from the body now
                box("ear", 0, 6, 8),          // decorative, 51%: kept
                box("speck", 0, 8, 2.5f));    // a 1.6% leaf: pruned
        List<RawBone> kept = BonePruner.prune(bones);
        assertEquals(List.of("body", "hand", "ear"), kept.stream().map(b -> b.name).toList());
        assertEquals(0, kept.get(1).parent);
        // The horn's box moves into the body's frame, offset by the horn's own position.
        RawBone.Mesh horn = kept.get(0).attached.get(0);
        assertEquals(2 - 3.75f, horn.minX(), 1e-5f);
        // The two attached boxes are the horn's and the speck's; the ear stays a bone.
        assertEquals(2, kept.get(0).attached.size());
    }

    @Test
    void thickenWidensThinAxesAndDropsSpecks() {
        RawBone.Mesh plate = new RawBone.Mesh(1f, 0f, 0f, 1.1f, 4f, 4f, 3, 5, 64, 32);
        RawBone.Mesh thick = RawBone.thicken(plate);
        // The 0.1-wide x extent grows to 0.5 about its centre 1.05, giving 0.8 to 1.3. The 4-wide
        // y and z and the texture origin stay as they were.
        assertEquals(0.8f, thick.minX(), 1e-5f);
        assertEquals(1.3f, thick.maxX(), 1e-5f);
        assertEquals(4f, thick.maxY());
        assertEquals(3, thick.u());
        assertNull(RawBone.thicken(new RawBone.Mesh(0, 0, 0, 0.1f, 0.1f, 0.1f, 0, 0, 64, 32)));
        RawBone.Mesh cube = new RawBone.Mesh(0, 0, 0, 1, 1, 1, 0, 0, 64, 32);
        // A box with nothing to widen comes back as the same instance.
        assertSame(cube, RawBone.thicken(cube));
    }

    @Test
    void compiledPartsTakeUniqueNamesAndNest() {
        ModelPart root = PartCompiler.compile(List.of(
                box("body", -1, 0, 4), box("leg", 0, 1, 2), box("leg", 0, -1, 2), box(" ", -1, 5, 2)));
        // The blank-named box also has parent -1, so the root gets two children and the blank name
        // becomes bone.
        Map<String, ModelPart> top = Parts.children(root);
        assertEquals(List.of("body", "bone"), List.copyOf(top.keySet()));
        // A repeated sibling name gets _2 appended, and the key order follows the input order.
        assertEquals(List.of("leg", "leg_2"), List.copyOf(Parts.children(top.get("body")).keySet()));
        assertEquals(1, Parts.cubes(top.get("body")).size());
    }

    @Test
    void aHeavyModelsLargestBoneStaysItsHeaviest() {
        // A 40-pixel body weighs far past the cap; its 2-pixel leg may not outweigh it.
        List<Bone> bones = ModelTreeRigger.rig(PartCompiler.compile(List.of(
                box("body", -1, 0, 40), box("leg", 0, 30, 2))), null, null, null, 1f).bones;
        assertEquals(40f, bones.get(0).mass);
        assertEquals(3.2f, bones.get(1).mass, 1e-5f);
    }

    @Test
    void jointRoleComesFromTheNameThenThePlace() {
        Bone parent = bone("", new Vector3f(0, 1, 0));
        // Names win over position, and a name holding two words picks head over arm and tail over
        // arm.
        assertEquals("head", JointLimits.role(bone("armhead", new Vector3f()), parent));
        assertEquals("tail", JointLimits.role(bone("tail_arm", new Vector3f()), parent));
        assertEquals("wing", JointLimits.role(bone("finger", new Vector3f()), parent));
        assertEquals("arm", JointLimits.role(bone("hand", new Vector3f()), parent));
        assertEquals("leg", JointLimits.role(bone("thigh", new Vector3f()), parent));
        assertEquals("chain", JointLimits.role(bone("spine", new Vector3f()), parent));
        // Unnamed bones go by their centre against the parent's centre at y 1: lower gives leg,
        // level but to the side gives arm, and higher gives ball.
        assertEquals("leg", JointLimits.role(bone("", new Vector3f(0, 0.5f, 0)), parent));
        assertEquals("arm", JointLimits.role(bone("", new Vector3f(0.5f, 1, 0)), parent));
        assertEquals("ball", JointLimits.role(bone("", new Vector3f(0, 1.5f, 0)), parent));
        Bone leg = bone("leg", new Vector3f());
        assertEquals(0.55f, JointLimits.swing(leg, parent));
        assertEquals(0.30f, JointLimits.twist(leg, parent));
    }

    /**
     * An empty name leaves the part untagged, so role falls back to position.
     */
    private static Bone bone(String name, Vector3f center) {
        ModelPart part = new ModelPart(List.of(), Map.of());
        BoneNames.tagPart(part, name.isEmpty() ? null : name);
        Bone bone = new Bone(part, 0, 1, new Vector3f(0.1f, 0.1f, 0.1f), center, null, null, new Vector3f(), 1);
        BoneNames.tag(bone, part);
        return bone;
    }
}
