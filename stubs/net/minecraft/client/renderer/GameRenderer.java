// Stand-in for Minecraft's game renderer: only its main camera.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public record GameRenderer(Camera mainCamera) {}
