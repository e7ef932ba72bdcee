// Stand-in for Minecraft's camera: only its world position.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public record Camera(Vec3 position) {}
