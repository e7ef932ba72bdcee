// Stand-in for Minecraft's model manager; block models are the block states themselves here.
package net.minecraft.client.resources.model;

public class ModelManager {
}
