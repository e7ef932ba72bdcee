/*
 * Holds one built rig as a value, all of it set once by the constructor: a rigid flag, its bones,
 * a root index, a texture, and a dummy entity with its renderer.
 */
package dev.floppy.mobs.rig;

import java.util.List;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public final class Skeleton {
    public final boolean rigid;
    public final List<Bone> bones;
    /**
     * The constructor does not check this against the size of bones, so code that reads it must
     * check it before indexing.
     */
    public final int rootIndex;
    public final Identifier texture;
    public final Entity dummy;
    public final EntityRenderer<?, ?> renderer;

    public Skeleton(boolean rigid, List<Bone> bones, int rootIndex, Identifier texture,
                    Entity dummy, EntityRenderer<?, ?> renderer) {
        this.rigid = rigid;
        this.bones = bones;
        this.rootIndex = rootIndex;
        this.texture = texture;
        this.dummy = dummy;
        this.renderer = renderer;
    }
}
