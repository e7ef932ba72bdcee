// Stand-in for Minecraft's entity model: a tree of parts under its root.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class EntityModel<S> {
    private final ModelPart root;

    public EntityModel(ModelPart root) {
        this.root = root;
    }

    public ModelPart root() {
        return root;
    }
}
