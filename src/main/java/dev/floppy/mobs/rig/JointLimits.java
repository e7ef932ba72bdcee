package dev.floppy.mobs.rig;

import com.jme3.bullet.joints.New6Dof;
import com.jme3.bullet.joints.motors.MotorParam;
import com.jme3.bullet.joints.motors.RotationMotor;
import com.jme3.math.Vector3f;

import java.util.List;
import java.util.Locale;

/**
 * Sets each generic limb joint's swing/twist limits by the joint's role, so no joint spins freely.
 */
public final class JointLimits {

    private JointLimits() {
    }

    /**
     * Limits the joints, matched in order to the bones in {@code bones} that have a parent.
     * Swing = the two cross axes, twist = the spin around the limb.
     */
    public static void apply(List<New6Dof> joints, List<Bone> bones) {
        if (joints == null || bones == null) {
            return;
        }

        // Joints are assumed to be listed in bone order, one for each bone with a valid parent; j
        // moves only when such a bone is found.
        for (int j = 0, b = 0; b < bones.size() && j < joints.size(); b++) {
            Bone bone = bones.get(b);
            if (bone.parentIndex < 0 || bone.parentIndex >= bones.size()) {
                continue;
            }

            // A null joint entry still uses up its slot, so later joints stay paired with the
            // right bones.
            if ((Object) joints.get(j++) instanceof New6Dof joint) {
                Bone parent = bones.get(bone.parentIndex);
                float swing = swing(bone, parent);
                float twist = twist(bone, parent);
                for (int axis = 0; axis < 3; axis++) {
                    RotationMotor motor = joint.getRotationMotor(axis);
                    // Limits are symmetric: a leg allows -0.55 to 0.55 radians of swing on X and Z
                    // and -0.30 to 0.30 of twist on Y.
                    float angle = axis == 1 ? twist : swing; // Y = around the limb
                    motor.set(MotorParam.LowerLimit, -angle);
                    motor.set(MotorParam.UpperLimit, angle);
                }
            }
        }
    }

    /**
     * Swing (radians) for the child-to-parent joint, by role.
     */
    public static float swing(Bone bone, Bone parent) {
        return switch (role(bone, parent)) {
            case "leg" ->
                    0.55f; // ~32 deg
            case "arm", "wing" -> 1.15f; // ~66 deg
            case "chain", "tail" -> 1.05f; // ~60 deg
            case "head" -> 0.5f;
            default ->
                    0.75f; // unknown joint, but bounded
        };
    }

    /**
     * Twist around the limb (radians), by role.
     */
    public static float twist(Bone bone, Bone parent) {
        return switch (role(bone, parent)) {
            case "leg", "head" -> 0.30f; // legs and heads barely spin
            case "tail", "chain" -> 0.80f; // tails and chains rotate the most
            default -> 0.70f;
        };
    }

    public static String role(Bone bone, Bone parent) {
        // Order matters: "head" beats "arm", so "armhead" becomes head, and "tail" is checked
        // before the limb names.
        String key = BoneNames.name(bone).toLowerCase(Locale.ROOT);
        if (contains(key, "head", "skull", "neck")) {
            return "head";
        }

        if (contains(key, "tail")) {
            return "tail";
        }

        if (contains(key, "wing", "fin", "arm", "hand")) {
            // "fin" also matches words like "finger", which therefore get wing limits.
            return key.contains("wing") || key.contains("fin") ? "wing" : "arm";
        }

        if (contains(key, "leg", "foot", "thigh", "shin", "knee")) {
            return "leg";
        }

        if (contains(key, "segment", "spine", "body")) {
            return "chain";
        }

        // Nameless bones fall back on geometry: clearly below the parent -> leg;
        // off to the side at about the same height -> arm.
        if (parent != null && bone.restCenter.y < parent.restCenter.y - 0.08f) {
            return "leg";
        }

        Vector3f rc = bone.restCenter;
        // Without a parent both centres are the same, so the arm test fails and the bone becomes a
        // ball joint.
        Vector3f pc = parent == null ? rc : parent.restCenter;
        if (Math.abs(rc.x - pc.x) + Math.abs(rc.z - pc.z) > 0.12f && Math.abs(rc.y - pc.y) < 0.2f) {
            return "arm";
        }

        return "ball"; // anything else: a ball joint
    }

    private static boolean contains(String key, String... needles) {
        for (String n : needles) {
            if (key.contains(n)) {
                return true;
            }
        }

        return false;
    }
}
