// Stand-in for Minecraft's block state: a named block, solid or not.
package net.minecraft.world.level.block.state;

public record BlockState(String name, boolean solid) {
    public boolean isSolid() {
        return solid;
    }

    @Override
    public String toString() {
        return name;
    }
}
