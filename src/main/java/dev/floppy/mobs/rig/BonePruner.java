package dev.floppy.mobs.rig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the simulated skeleton inside the body budget by pruning small and decorative bones.
 */
public final class BonePruner {
	/** Maximum number of geometry-backed bones kept after pruning. */
	public static final int MAX_BODIES = 18;

	private BonePruner() {}

	/**
	 * Removes decorative or small physical leaves until the body budget is met.
	 *
	 * <p>Children of pruned bones are reparented to the nearest retained ancestor.
	 */
	public static List<RawBone> prune(List<RawBone> source) {
		// An empty list is returned as the same instance, not a copy.
		if (source.isEmpty()) return source;
		boolean[] pruned = new boolean[source.size()];
		// Decorative parts much smaller than the largest bone go first.
		float largestVolume = 0;
		for (RawBone bone : source) largestVolume = Math.max(largestVolume, bone.volume());
		for (int i = 0; i < source.size(); i++) {
			RawBone bone = source.get(i);
			// Only decorative names under 45% of the largest volume are pruned, e.g. an ear of
			// volume 40 beside a torso of 100 survives while one of 44 does not.
			if (decorative(bone.name) && bone.volume() < largestVolume * 0.45f) pruned[i] = true;
			// Geometry-backed leaves with negligible volume are pruned too; their meshes move into the nearest kept ancestor.
			else if (bone.cube && isLeaf(source, i) && largestVolume > 0 && bone.volume() < largestVolume * 0.02f) pruned[i] = true;
		}
		// The guard caps the loop at one pass per bone, so it ends even if pruning stops reducing
		// the count.
		int guard = 0;
		while (cubed(source, pruned) > MAX_BODIES && guard++ < source.size()) {
			int victim = smallestLeaf(source, pruned);
			// No geometry-backed leaf left means the budget cannot be met by leaf removal; the
			// remaining count may still exceed MAX_BODIES.
			if (victim < 0) break;
			// Prune from the leaves so branches stay connected.
			pruned[victim] = true;
		}
		return rebuild(source, pruned);
	}

	/** Number of bones with an authored box of non-zero volume. */
	public static int cubedCount(List<RawBone> source) {
		int count = 0;
		for (RawBone bone : source) if (bone.cube && bone.volume() > 0) count++;
		return count;
	}

	private static int cubed(List<RawBone> source, boolean[] pruned) {
		int count = 0;
		for (int i = 0; i < source.size(); i++) if (!pruned[i] && source.get(i).cube && source.get(i).volume() > 0) count++;
		return count;
	}

	private static boolean isLeaf(List<RawBone> source, int index) {
		// Checks children among all source bones, pruned or not, so a bone whose only child was
		// pruned earlier is not treated as a leaf here.
		for (RawBone bone : source) if (bone.parent == index) return false;
		return true;
	}

	/** The smallest unpruned leaf carrying geometry, or {@code -1} when only connectors remain. */
	private static int smallestLeaf(List<RawBone> source, boolean[] pruned) {
		int best = -1;
		float smallest = Float.MAX_VALUE;
		for (int i = 0; i < source.size(); i++) {
			if (pruned[i] || !source.get(i).cube) continue;
			boolean leaf = true;
			// Unlike isLeaf, pruned children are ignored, so parents become leaves as their
			// children are removed.
			for (int j = 0; j < source.size(); j++) if (!pruned[j] && source.get(j).parent == i) { leaf = false; break; }
			if (leaf && source.get(i).volume() < smallest) { smallest = source.get(i).volume(); best = i; }
		}
		return best;
	}

	private static List<RawBone> rebuild(List<RawBone> source, boolean[] pruned) {
		int[] mapped = new int[source.size()];
		List<RawBone> kept = new ArrayList<>();
		for (int i = 0; i < source.size(); i++) {
			// Kept bones get dense new indices in source order; pruned ones map to -1.
			mapped[i] = pruned[i] ? -1 : kept.size();
			if (!pruned[i]) kept.add(source.get(i));
		}
		// Pruned meshes lose their own simulated pivot but remain visible by moving into the nearest retained ancestor frame.
		List<List<RawBone.Mesh>> promoted = new ArrayList<>();
		for (int i = 0; i < kept.size(); i++) promoted.add(new ArrayList<>());
		for (int i = 0; i < source.size(); i++) {
			if (!pruned[i]) continue;
			int ancestor = ancestor(i, pruned, source);
			// Meshes of a pruned bone with no retained ancestor are dropped rather than promoted.
			if (ancestor < 0 || mapped[ancestor] < 0) continue;
			for (RawBone.Mesh mesh : visual(source.get(i))) promoted.get(mapped[ancestor]).add(bake(mesh, i, ancestor, source));
		}

		List<RawBone> result = new ArrayList<>(kept.size());
		for (int i = 0; i < source.size(); i++) {
			if (pruned[i]) continue;
			RawBone bone = source.get(i);
			// Parents are resolved through pruned bones, so a kept child of a pruned bone hangs
			// from the nearest kept ancestor.
			int parent = ancestor(bone.parent, pruned, source);
			int mappedParent = parent < 0 ? -1 : mapped[parent];
			List<RawBone.Mesh> meshes = new ArrayList<>(bone.attached);
			meshes.addAll(promoted.get(mapped[i]));
			// A bone gains cube status when it receives promoted meshes, but its bounds still
			// describe only its own box.
			result.add(new RawBone(bone.name, mappedParent, bone.x, bone.y, bone.z, bone.xRot, bone.yRot, bone.zRot, bone.cube || !meshes.isEmpty(), bone.minX, bone.minY, bone.minZ, bone.maxX, bone.maxY, bone.maxZ, bone.meshes, meshes));
		}
		return result;
	}

	/** Thickened meshes of a bone, falling back to its bounding box when it has none. */
	private static List<RawBone.Mesh> visual(RawBone bone) {
		List<RawBone.Mesh> result = new ArrayList<>();
		for (RawBone.Mesh mesh : bone.meshes) {
			RawBone.Mesh thickened = RawBone.thicken(mesh);
			if (thickened != null) result.add(thickened);
		}
		if (result.isEmpty() && bone.cube) {
			// Fallback box uses UV origin and a 64x32 texture size.
			RawBone.Mesh fallback = new RawBone.Mesh(bone.minX, bone.minY, bone.minZ, bone.maxX, bone.maxY, bone.maxZ, 0, 0, 64, 32);
			RawBone.Mesh thickened = RawBone.thicken(fallback);
			return thickened == null ? List.of() : List.of(thickened);
		}
		return result;
	}

	/** Converts promoted geometry from pruned-bone local coordinates into the retained ancestor's coordinates. */
	private static RawBone.Mesh bake(RawBone.Mesh source, int from, int to, List<RawBone> bones) {
		RawBone.Mesh result = source;
		int hop = 0;
		// Applies each frame's transform from the pruned bone up to, but not including, the
		// retained ancestor, whose own frame is the target.
		for (int current = from; current >= 0 && current != to && hop++ < bones.size(); current = bones.get(current).parent) {
			RawBone parent = bones.get(current);
			result = shift(result, parent);
		}
		return result;
	}

	/**
	 * Transforms all eight corners and takes their bounds, so a rotated box grows to an
	 * axis-aligned box that contains it.
	 */
	private static RawBone.Mesh shift(RawBone.Mesh source, RawBone bone) {
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float minZ = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		float maxZ = -Float.MAX_VALUE;
		for (float x : new float[] { source.minX(), source.maxX() }) {
			for (float y : new float[] { source.minY(), source.maxY() }) {
				for (float z : new float[] { source.minZ(), source.maxZ() }) {
					float[] point = rotate(x, y, z, bone.xRot, bone.yRot, bone.zRot);
					float px = point[0] + bone.x;
					float py = point[1] + bone.y;
					float pz = point[2] + bone.z;
					minX = Math.min(minX, px);
					minY = Math.min(minY, py);
					minZ = Math.min(minZ, pz);
					maxX = Math.max(maxX, px);
					maxY = Math.max(maxY, py);
					maxZ = Math.max(maxZ, pz);
				}
			}
		}
		return new RawBone.Mesh(minX, minY, minZ, maxX, maxY, maxZ, source.u(), source.v(), source.texW(), source.texH());
	}

	/** Rotates a point about X, then Y, then Z, as used by {@link #shift}. */
	private static float[] rotate(float x, float y, float z, float xRot, float yRot, float zRot) {
		float cosX = (float) Math.cos(xRot);
		float sinX = (float) Math.sin(xRot);
		float y1 = y * cosX - z * sinX;
		float z1 = y * sinX + z * cosX;
		float cosY = (float) Math.cos(yRot);
		float sinY = (float) Math.sin(yRot);
		float x2 = x * cosY + z1 * sinY;
		float z2 = -x * sinY + z1 * cosY;
		float cosZ = (float) Math.cos(zRot);
		float sinZ = (float) Math.sin(zRot);
		return new float[] { x2 * cosZ - y1 * sinZ, x2 * sinZ + y1 * cosZ, z2 };
	}

	private static int ancestor(int index, boolean[] pruned, List<RawBone> bones) {
		int hop = 0;
		while (index >= 0 && pruned[index] && hop++ < bones.size()) index = bones.get(index).parent;
		return index;
	}

	/** Whether a bone name marks decorative detail. */
	static boolean decorative(String name) {
		// Substring match, so a name like "hearts" counts as decorative via "ear".
		String[] markers = { "eye", "eyes", "iris", "pupil", "tooth", "teeth", "fang", "hair", "whisker", "eyelash", "brow", "horn", "ear", "ears", "armor", "armour", "held", "item", "particle", "detail", "decor", "claw", "nail", "tongue", "helmet" };
		String lower = name.toLowerCase(Locale.ROOT);
		for (String marker : markers) if (lower.contains(marker)) return true;
		return false;
	}
}
