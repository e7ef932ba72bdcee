/*
 * Holds the fixed setup of one simulated body part: its model part, parent index, mass, box size,
 * rest pose, joint pivot, box offset and render scale.
 */
package dev.floppy.mobs.rig;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

import net.minecraft.client.model.geom.ModelPart;

/** One simulated body part: local rest transform, shape, pivot, mass and render scale. */
public final class Bone {
	public final ModelPart part;
	public final int parentIndex;
	public final float mass;
	public final Vector3f halfExtents;
	public final Vector3f restCenter;
	public final Quaternion restRotation;
	public final Vector3f jointPivot;
	public final Vector3f localBoxCenter;
	public final float renderScale;

	/**
	 * Keeps the passed references without copying; the jME vectors and quaternion are mutable, so
	 * changing them later changes this bone.
	 */
	public Bone(ModelPart part, int parentIndex, float mass, Vector3f halfExtents, Vector3f restCenter, Quaternion restRotation, Vector3f jointPivot, Vector3f localBoxCenter, float renderScale) {
		this.part = part;
		this.parentIndex = parentIndex;
		this.mass = mass;
		this.halfExtents = halfExtents;
		this.restCenter = restCenter;
		this.restRotation = restRotation;
		this.jointPivot = jointPivot;
		this.localBoxCenter = localBoxCenter;
		this.renderScale = renderScale;
	}
}
