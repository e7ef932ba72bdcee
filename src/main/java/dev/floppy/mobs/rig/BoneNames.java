package dev.floppy.mobs.rig;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Holds body-part labels outside {@link Bone} in weak side maps, so bones and model parts can be labelled without
 * changing the classes that build them.
 */
public final class BoneNames {
	/**
	 * Weak keys let bones and parts be collected once nothing else holds them; the synchronized
	 * wrapper allows tagging from more than one thread.
	 */
	private static final Map<Bone, String> NAMES = Collections.synchronizedMap(new WeakHashMap<>());
	private static final Map<ModelPart, String> PARTS = Collections.synchronizedMap(new WeakHashMap<>());

	private BoneNames() {}

	/** Records a name for a model part, to be copied onto bones built from it. */
	public static void tagPart(ModelPart part, String name) {
		if (part != null && name != null) PARTS.put(part, name);
	}

	/** Copies the name of the body part that produced a bone, if one is known. */
	public static void tag(Bone bone, ModelPart part) {
		// Bones built from untagged or null parts keep no entry, so name() later returns an empty
		// string for them.
		if (bone == null) return;
		String name = part == null ? null : PARTS.get(part);
		if (name != null) NAMES.put(bone, name);
	}

	/** Returns the recorded label, or an empty string when this bone has no label. */
	public static String name(Bone bone) {
		String name = bone == null ? null : NAMES.get(bone);
		return name == null ? "" : name;
	}
}
