// Stand-in for Minecraft's pose stack: a stack of JOML transforms.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Matrix4f> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Matrix4f());
    }

    public void pushPose() {
        stack.push(new Matrix4f(stack.peek()));
    }

    public void popPose() {
        stack.pop();
    }

    public void translate(double x, double y, double z) {
        stack.peek().translate((float) x, (float) y, (float) z);
    }

    public void rotate(Quaternionf rotation) {
        stack.peek().rotate(rotation);
    }

    public void scale(float x, float y, float z) {
        stack.peek().scale(x, y, z);
    }

    /** The current transform. */
    public Matrix4f last() {
        // Gives the bare matrix; Minecraft's last() gives a Pose holding a normal matrix too.
        return stack.peek();
    }

    /** How many poses are pushed above the base one. */
    public int depth() {
        return stack.size() - 1;
    }
}
