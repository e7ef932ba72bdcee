/*
 * Keeps a bone's previous and current position and rotation so frames between simulation steps can
 * be blended. Call snap once, then shift before each new current is written.
 */
package dev.floppy.mobs.physics;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

/** One bone's world pose pair, read from the engine. The renderer lerps between the two states with the partial-tick alpha. */
public final class BonePose {
    public final Vector3f previous = new Vector3f();
    public final Vector3f current = new Vector3f();
    public final Quaternion previousRotation = new Quaternion();
    public final Quaternion currentRotation = new Quaternion();

    /**
     * Sets both states to one pose, so every alpha returns it.
     */
    public void snap(Vector3f pos, Quaternion rot) {
        previous.set(pos);
        current.set(pos);
        previousRotation.set(rot);
        currentRotation.set(rot);
    }

    /**
     * Without this before the new current is written, the prior state is lost.
     */
    public void shift() {
        previous.set(current);
        previousRotation.set(currentRotation);
    }

    /**
     * Per-axis blend, e.g. alpha 0.25 from x 2 to 6 gives 3.
     */
    public void getInterpolatedPosition(float alpha, Vector3f out) {
        out.x = previous.x + (current.x - previous.x) * alpha;
        out.y = previous.y + (current.y - previous.y) * alpha;
        out.z = previous.z + (current.z - previous.z) * alpha;
    }

    public void getInterpolatedRotation(float alpha, Quaternion out) {
        float dot = previousRotation.getX() * currentRotation.getX() + previousRotation.getY() * currentRotation.getY()
                + previousRotation.getZ() * currentRotation.getZ() + previousRotation.getW() * currentRotation.getW();
        float cx = currentRotation.getX();
        float cy = currentRotation.getY();
        float cz = currentRotation.getZ();
        float cw = currentRotation.getW();
        // q and -q are the same rotation, so flipping current when dot is negative keeps the blend
        // on the shorter arc.
        if (dot < 0) {
            cx = -cx;
            cy = -cy;
            cz = -cz;
            cw = -cw;
        }
        out.set(
                previousRotation.getX() + (cx - previousRotation.getX()) * alpha,
                previousRotation.getY() + (cy - previousRotation.getY()) * alpha,
                previousRotation.getZ() + (cz - previousRotation.getZ()) * alpha,
                previousRotation.getW() + (cw - previousRotation.getW()) * alpha);
        // Halfway between perpendicular unit quaternions the blend has length about 0.707;
        // normalizing restores a unit rotation.
        out.normalizeLocal();
    }
}
