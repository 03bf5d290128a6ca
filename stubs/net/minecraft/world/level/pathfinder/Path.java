/** Stand-in for Minecraft's Path (the game is not available here): a straight path of one node, its target. */
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Has a single node, its target, so it is done after one advance, while Minecraft's path is a list
 * of pathfinder nodes.
 */
public class Path {
    private final BlockPos target;
    private int nextNodeIndex;

    public Path(BlockPos target) {
        this.target = target;
    }

    public int getNodeCount() {
        return 1;
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    public void advance() {
        nextNodeIndex++;
    }

    public boolean isDone() {
        return nextNodeIndex >= getNodeCount();
    }

    public boolean canReach() {
        return true;
    }

    public BlockPos getTarget() {
        return target;
    }

    public float getDistToTarget() {
        return 0;
    }

    public Vec3 getEntityPosAtNode(Entity entity, int index) {
        return Vec3.atBottomCenterOf(target);
    }
}
