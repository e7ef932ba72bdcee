/*
 * Checks BonePose blending and FloppyPhysics picking and feet on small hand-built cases.
 */
package dev.floppy.mobs.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

import dev.floppy.mobs.rig.ModelTreeRigger;
import dev.floppy.mobs.rig.PartCompiler;
import dev.floppy.mobs.rig.RawBone;
import dev.floppy.mobs.rig.Skeleton;

import java.io.File;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class PhysicsRulesTest {

    @Test
    void posesBlendPositionAndTakeTheShortWayRound() {
        BonePose pose = new BonePose();
        Quaternion quarter = new Quaternion().fromAngles(0, (float) Math.PI / 2, 0);
        pose.snap(new Vector3f(0, 0, 0), new Quaternion());
        pose.shift();
        pose.current.set(2, 4, 6);
        // The same rotation as -q: no turn at all halfway.
        pose.currentRotation.set(-0f, -0f, -0f, -1f);
        Vector3f at = new Vector3f();
        Quaternion rot = new Quaternion();
        pose.getInterpolatedPosition(0.5f, at);
        pose.getInterpolatedRotation(0.5f, rot);
        // Halfway from the origin to (2, 4, 6).
        assertEquals(new Vector3f(1, 2, 3), at);
        // (0, 0, 0, -1) is the identity negated. Taking the short way keeps w at plus or minus 1
        // rather than passing through a half turn.
        assertEquals(1f, Math.abs(rot.getW()), 1e-6f);
        // Halfway to a quarter turn is an eighth, of unit length.
        pose.currentRotation.set(quarter);
        pose.getInterpolatedRotation(0.5f, rot);
        assertEquals(1f, rot.norm(), 1e-5f);
        // An eighth turn is pi / 4, and its w is cos(pi / 8), the cosine of half its angle.
        assertEquals((float) Math.cos(Math.PI / 8), rot.getW(), 1e-5f);
    }

    @Test
    void pickFindsTheNearestBoneOnTheRayAndFeetSitUnderTheBody() {
        new Minecraft(new File("run"));
        // Two 8-pixel cubes three blocks apart along x.
        List<RawBone> raws = List.of(
                new RawBone("left", -1, 0, 0, 0, 0, 0, 0, true, -4, -4, -4, 4, 4, 4),
                new RawBone("right", 0, -48, 0, 0, 0, 0, 0, true, -4, -4, -4, 4, 4, 4));
        // The second bone sits 48 pixels, which is 3 blocks, from the first.
        Skeleton skeleton = ModelTreeRigger.rig(PartCompiler.compile(raws), null, null, null, 1f);
        FloppyPhysics physics = FloppyPhysics.create(skeleton, 0, 100, 0, 0, 0, 0);
        assertNotNull(physics);
        Vector3f a = physics.poses[0].current;
        Vector3f b = physics.poses[1].current;
        assertEquals(3f, a.distance(b), 1e-4f);
        int left = a.x < b.x ? 0 : 1;
        Vector3f l = physics.poses[left].current;
        Vector3f r = physics.poses[1 - left].current;

        // From 4 blocks back, the near face of an 8-pixel cube is 4 - 0.25 = 3.75 away. A reach of
        // 6 hits it, and a reach of 3 falls short.
        assertEquals(left, physics.pick(l.x, l.y, l.z - 4, 0, 0, 1, 6));
        assertEquals(-1, physics.pick(l.x, l.y, l.z - 4, 0, 0, 1, 3));
        // Pointing away, or giving a zero direction, hits nothing and returns -1.
        assertEquals(-1, physics.pick(l.x, l.y, l.z - 4, 0, 0, -1, 6));
        assertEquals(-1, physics.pick(l.x, l.y, l.z - 4, 0, 0, 0, 6));
        // Both lie on a ray along x: the nearer one wins, from either side.
        assertEquals(left, physics.pick(l.x - 2, l.y, l.z, 1, 0, 0, 6));
        assertEquals(1 - left, physics.pick(r.x + 2, r.y, r.z, -1, 0, 0, 6));

        physics.poses[0].current.y -= 1;
        Vec3 feet = physics.feet();
        assertEquals((a.x + b.x) / 2, feet.x, 1e-5);
        // Feet take the mean x of the bone centres and the lowest y, here after pose 0 was lowered
        // by 1.
        assertEquals(Math.min(a.y, b.y), feet.y, 1e-5);
        physics.close();
    }
}
