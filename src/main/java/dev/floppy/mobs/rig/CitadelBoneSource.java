/*
 * Reads a Citadel model's part tree by reflection and turns it into pruned source-space raw bones.
 * read first unwraps the given object to one exposing a part collection and resets its pose. It
 * then walks depth-first from each root part, or from every listed part when no root yields a
 * bone, appending one bone per visible part with its pivot, angles and reconstructed boxes. Bones
 * are added in pre-order, so every parent index points at an earlier entry. All lookups go through
 * the reflective helpers at the end, which yield null, zero or an empty list instead of throwing
 * when a member is absent.
 */
package dev.floppy.mobs.rig;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Reflectively reads Citadel model parts into source-space {@link RawBone}s.
 */
public final class CitadelBoneSource {
	private CitadelBoneSource() {}

	/** Returns the pruned bones, or an empty list when Citadel does not expose valid parts. */
	public static List<RawBone> read(Object originalModel) {
		Object model = unwrap(originalModel);
		// No object with a part collection was found, so there is nothing to read.
		if (model == null) return List.of();
		// Reset Citadel's mutable part transforms before sampling.
		call(model, "resetToDefaultPose");
		Object parts = call(model, "parts");
		// Tries the parts accessor first and falls back to getAllParts; either may return an
		// Iterable or an array.
		if (!iterable(parts)) parts = call(model, "getAllParts");
		if (!iterable(parts)) return List.of();
		List<RawBone> result = new ArrayList<>();
		// Identity set, not equals-based, so a part reached twice, from another root or from the
		// flat fallback below, becomes only one bone.
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		// Walk from every root part.
		for (Object part : asList(parts)) {
			// A part counts as a root when neither a getParent method nor a parent field gives a
			// value.
			if (parentOf(part) != null) continue;
			walk(model, part, -1, result, 0, seen);
		}
		if (result.isEmpty()) {
			// No root found: walk the flat list instead.
			for (Object part : asList(parts)) walk(model, part, -1, result, 0, seen);
		}
		// Pruning reindexes the list and may fold small or decorative parts into kept ancestors.
		return BonePruner.prune(result);
	}

	/**
	 * Tries getModel to reach a wrapped model, keeping the object itself when that yields null,
	 * then prefers its citadel or delegate value if that exposes parts.
	 */
	private static Object unwrap(Object model) {
		if (model == null) return null;
		Object candidate = call(model, "getModel");
		if (candidate == null) candidate = model;
		Object citadel = call(candidate, "citadel");
		if (citadel == null) citadel = call(candidate, "delegate");
		if (hasParts(citadel)) return citadel;
		return hasParts(candidate) ? candidate : null;
	}

	private static boolean hasParts(Object value) {
		return value != null && (iterable(call(value, "parts")) || iterable(call(value, "getAllParts")));
	}

	private static void walk(Object model, Object part, int parent, List<RawBone> result, int depth, Set<Object> seen) {
		// Stops at depth 48 and once more than 80 bones exist, so at most 81 are produced; a
		// hidden part is skipped together with its whole subtree.
		if (part == null || depth > 48 || result.size() > 80 || !seen.add(part) || !shown(part)) return;
		float x = num(part, "rotationPointX");
		float y = num(part, "rotationPointY");
		float z = num(part, "rotationPointZ");
		float xRot = num(part, "rotateAngleX");
		float yRot = num(part, "rotateAngleY");
		float zRot = num(part, "rotateAngleZ");
		List<RawBone.Mesh> meshes = meshes(part, model);
		boolean cube = !meshes.isEmpty();
		// Parts without cubes stay as bones with empty bounds.
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float minZ = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		float maxZ = -Float.MAX_VALUE;
		for (RawBone.Mesh mesh : meshes) {
			minX = Math.min(minX, mesh.minX());
			minY = Math.min(minY, mesh.minY());
			minZ = Math.min(minZ, mesh.minZ());
			maxX = Math.max(maxX, mesh.maxX());
			maxY = Math.max(maxY, mesh.maxY());
			maxZ = Math.max(maxZ, mesh.maxZ());
		}
		// The index is taken before adding, so children receive this bone's final position as
		// their parent index.
		int index = result.size();
		// A part without meshes keeps zero bounds instead of the infinite sentinels above.
		result.add(new RawBone(nameOf(model, part, index), parent, x, y, z, xRot, yRot, zRot, cube, cube ? minX : 0, cube ? minY : 0, cube ? minZ : 0, cube ? maxX : 0, cube ? maxY : 0, cube ? maxZ : 0, meshes));
		for (Object child : asList(field(part, "childModels"))) walk(model, child, index, result, depth + 1, seen);
	}

	private static List<RawBone.Mesh> meshes(Object part, Object model) {
		Object cubes = field(part, "cubeList");
		if (!iterable(cubes)) return List.of();
		float texW = num(part, "textureWidth");
		float texH = num(part, "textureHeight");
		// Texture size comes from the part, then the model's textureWidth/texWidth or
		// textureHeight/texHeight fields, then 64 by 32; values below one count as missing.
		if (texW < 1) texW = num(model, "textureWidth", "texWidth");
		if (texH < 1) texH = num(model, "textureHeight", "texHeight");
		if (texW < 1) texW = 64;
		if (texH < 1) texH = 32;
		float scaleX = scale(part, "scaleX");
		float scaleY = scale(part, "scaleY");
		float scaleZ = scale(part, "scaleZ");

		List<RawBone.Mesh> result = new ArrayList<>();
		for (Object cube : asList(cubes)) {
			RawBone.Mesh mesh = mesh(cube, texW, texH, scaleX, scaleY, scaleZ);
			if (mesh != null) result.add(mesh);
		}
		return result;
	}

	/** Reconstructs one authored box from its quads and thickens it. */
	private static RawBone.Mesh mesh(Object cube, float texW, float texH, float scaleX, float scaleY, float scaleZ) {
		// Bounds are the min and max of every quad vertex position, scaled per axis; u and v are
		// the smallest texture coordinates times texture size, giving the box's pixel origin, so
		// textureU 0.25 on a 64-wide texture gives u 16.
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float minZ = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		float maxZ = -Float.MAX_VALUE;
		float u = Float.MAX_VALUE;
		float v = Float.MAX_VALUE;
		boolean hasVertex = false;
		Object quads = field(cube, "quads");
		if (quads != null && quads.getClass().isArray()) {
			for (int i = 0, n = Array.getLength(quads); i < n; i++) {
				Object quad = Array.get(quads, i);
				// Quads or vertex lists that are null or not arrays are skipped rather than
				// failing the box.
				Object vertices = quad == null ? null : field(quad, "vertexPositions");
				if (vertices == null || !vertices.getClass().isArray()) continue;
				for (int j = 0, m = Array.getLength(vertices); j < m; j++) {
					Object vertex = Array.get(vertices, j);
					if (vertex == null) continue;
					Object pos = field(vertex, "position");
					if (pos != null) {
						hasVertex = true;
						minX = Math.min(minX, comp(pos, "x") * scaleX);
						minY = Math.min(minY, comp(pos, "y") * scaleY);
						minZ = Math.min(minZ, comp(pos, "z") * scaleZ);
						maxX = Math.max(maxX, comp(pos, "x") * scaleX);
						maxY = Math.max(maxY, comp(pos, "y") * scaleY);
						maxZ = Math.max(maxZ, comp(pos, "z") * scaleZ);
					}
					// Texture coordinates are sampled even when the vertex has no position field.
					u = Math.min(u, num(vertex, "textureU") * texW);
					v = Math.min(v, num(vertex, "textureV") * texH);
				}
			}
		}
		// Fall back to the cube's declared corners when no quad vertex was found.
		if (!hasVertex) {
			minX = num(cube, "posX1") * scaleX;
			minY = num(cube, "posY1") * scaleY;
			minZ = num(cube, "posZ1") * scaleZ;
			maxX = num(cube, "posX2") * scaleX;
			maxY = num(cube, "posY2") * scaleY;
			maxZ = num(cube, "posZ2") * scaleZ;
		}
		// With no vertex read, u and v stay at the MAX_VALUE sentinel; it, NaN and infinity give 0.
		int uInt = u < Float.MAX_VALUE ? Math.round(u) : 0;
		int vInt = v < Float.MAX_VALUE ? Math.round(v) : 0;
		// thicken may return null, which the caller drops.
		return RawBone.thicken(new RawBone.Mesh(minX, minY, minZ, maxX, maxY, maxZ, uInt, vInt, texW, texH));
	}

	private static String nameOf(Object model, Object part, int index) {
		// Prefers a non-blank boxName, then the name of a model field holding this exact part,
		// then bone_ plus its index.
		if (field(part, "boxName") instanceof String name && !name.isBlank()) return name;
		String field = fieldName(model, part);
		return field != null ? field : "bone_" + index;
	}

	private static String fieldName(Object owner, Object target) {
		// Walks the class chain comparing each non-primitive field's value by identity; the first
		// match wins except root and this$0, and unreadable fields are skipped.
		for (Class<?> type = owner == null ? null : owner.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getType().isPrimitive()) continue;
				try {
					field.setAccessible(true);
					if (field.get(owner) == target) {
						String name = field.getName();
						if (!name.equals("root") && !name.equals("this$0")) return name;
					}
				} catch (Throwable ignored) {}
			}
		}
		return null;
	}

	private static Object parentOf(Object part) {
		Object parent = call(part, "getParent");
		return parent != null ? parent : field(part, "parent");
	}

	private static boolean shown(Object part) {
		// Only an explicit Boolean false hides a part; a missing or non-Boolean showModel counts
		// as shown.
		return !(field(part, "showModel") instanceof Boolean show) || show;
	}

	private static float scale(Object part, String name) {
		float value = num(part, name);
		// A zero or missing scale field means unscaled.
		return value == 0 ? 1 : value;
	}

	private static boolean iterable(Object value) {
		return value instanceof Iterable || value != null && value.getClass().isArray();
	}

	private static List<Object> asList(Object value) {
		if (value instanceof Iterable<?> iterable) {
			List<Object> result = new ArrayList<>();
			// Null elements are dropped here, so callers never see them.
			for (Object item : iterable) if (item != null) result.add(item);
			return result;
		}
		if (value != null && value.getClass().isArray()) {
			List<Object> result = new ArrayList<>(Array.getLength(value));
			for (int i = 0, n = Array.getLength(value); i < n; i++) {
				Object item = Array.get(value, i);
				if (item != null) result.add(item);
			}
			return result;
		}
		return List.of();
	}

	private static Object call(Object target, String name) {
		if (target == null) return null;
		// Uses the first public no-argument method with this name, inherited ones included; a
		// thrown error and a void method both give null.
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == 0) {
				try {
					method.setAccessible(true);
					return method.invoke(target);
				} catch (Throwable ignored) {
					return null;
				}
			}
		}
		return null;
	}

	private static float num(Object target, String... names) {
		// Returns the first of the listed fields holding a Number, otherwise 0, so absent fields
		// read as zero.
		for (String name : names) if (field(target, name) instanceof Number number) return number.floatValue();
		return 0;
	}

	private static float comp(Object target, String name) {
		if (field(target, name) instanceof Number number) return number.floatValue();
		// Falls back to a no-argument accessor for position types that expose x, y and z as
		// methods rather than fields.
		return call(target, name) instanceof Number number ? number.floatValue() : 0;
	}

	private static Object field(Object target, String name) {
		if (target == null) return null;
		for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			try {
				// Declared fields include private ones, hence the climb; an inaccessible field
				// returns null at once instead of checking superclasses.
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException notHere) {
				// Keep climbing: the field may be declared in a superclass.
			} catch (Throwable ignored) {
				return null;
			}
		}
		return null;
	}
}
