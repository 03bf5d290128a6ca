/** Stand-in for Minecraft's PathNavigation (the game is not available here): walks straight to the path's node. */
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

/**
 * Steers straight toward the path's one target at movement speed times the modifier. It counts the
 * mob as stuck after 20 ticks without getting 0.01 closer. Minecraft's navigation follows the
 * nodes found by its pathfinder.
 */
public abstract class PathNavigation {
    protected final Mob mob;
    private Path path;
    private double speedModifier;
    private double closestDistance;
    private int ticksWithoutProgress;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
    }

    public void setCanFloat(boolean canFloat) {
    }

    public boolean canCutCorner(PathType type) {
        return false;
    }

    public void setSpeedModifier(double speedModifier) {
        this.speedModifier = speedModifier;
    }

    public Path getPath() {
        return path;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public boolean isStuck() {
        return ticksWithoutProgress >= 20;
    }

    public void stop() {
        path = null;
        closestDistance = Double.MAX_VALUE;
        ticksWithoutProgress = 0;
    }

    public void recomputePath() {
        if (path != null) {
            path = createPath(path.getTarget(), 0);
        }
    }

    /**
     * Always builds a one-node path with no search, so it never gives null, while Minecraft's can
     * give null when no path is found.
     */
    public Path createPath(BlockPos target, int accuracy) {
        return new Path(target);
    }

    public Path createPath(Entity target, int accuracy) {
        return createPath(target.blockPosition(), accuracy);
    }

    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    public boolean moveTo(Path newPath, double speed) {
        stop();
        path = newPath;
        speedModifier = speed;
        return newPath != null;
    }

    public boolean moveTo(Entity target, double speed) {
        return moveTo(createPath(target, 1), speed);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public void tick() {
        Vec3 motion = mob.getDeltaMovement();
        if (isDone()) {
            mob.setDeltaMovement(0, motion.y, 0);
            return;
        }
        Vec3 node = path.getEntityPosAtNode(mob, path.getNextNodeIndex());
        double dx = node.x - mob.getX();
        double dz = node.z - mob.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 0.5) {
            path.advance();
            mob.setDeltaMovement(0, motion.y, 0);
            return;
        }
        if (distance < closestDistance - 0.01) {
            closestDistance = distance;
            ticksWithoutProgress = 0;
        } else {
            ticksWithoutProgress++;
        }
        double step = Math.min(distance, mob.getAttribute(Attributes.MOVEMENT_SPEED).getValue() * speedModifier);
        mob.setDeltaMovement(dx / distance * step, motion.y, dz / distance * step);
    }
}
