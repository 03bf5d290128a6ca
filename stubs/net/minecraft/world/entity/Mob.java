/** Stand-in for Minecraft's Mob (the game is not available here): follows its navigation, steps up, falls and jumps. */
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Moves itself each tick: navigation sets the horizontal motion, then it steps along x and then z,
 * climbing up to the step height, and applies gravity of 0.08 with 0.98 drag. Minecraft's mob
 * instead runs goals and moves through its controls.
 */
public abstract class Mob extends LivingEntity {
    protected int xpReward;
    private final PathNavigation navigation;
    private final LookControl lookControl = new LookControl();
    private final JumpControl jumpControl = new JumpControl();
    private boolean jumping;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        navigation = createNavigation(level);
        registerGoals();
    }

    protected abstract PathNavigation createNavigation(Level level);

    protected void registerGoals() {
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public void setPersistenceRequired() {
    }

    public void setPathfindingMalus(PathType type, float malus) {
    }

    @Override
    public void tick() {
        super.tick();
        navigation.tick();
        if (jumping && (onGround || isInWater() || isInLava())) {
            jumpFromGround();
        }
        jumping = false;
        Vec3 motion = getDeltaMovement();
        AttributeInstance step = getAttribute(Attributes.STEP_HEIGHT);
        double stepHeight = step == null ? 0.6 : step.getValue();
        moveHorizontally(motion.x, 0, stepHeight);
        moveHorizontally(0, motion.z, stepHeight);
        double y = getY() + motion.y;
        boolean blocked = collides(getX(), y, getZ());
        onGround = blocked && motion.y < 0;
        if (!blocked) {
            setPos(getX(), y, getZ());
        } else if (onGround) {
            setPos(getX(), Math.floor(y) + 1, getZ());
        }
        double dy = blocked ? 0 : motion.y;
        setDeltaMovement(motion.x, noGravity ? dy : Math.max(dy - 0.08, -1) * 0.98, motion.z);
    }

    private void moveHorizontally(double dx, double dz, double stepHeight) {
        double x = getX() + dx;
        double z = getZ() + dz;
        for (double y = getY(); y <= getY() + stepHeight; y = Math.floor(y) + 1) {
            if (!collides(x, y, z)) {
                setPos(x, y, z);
                return;
            }
            if (!onGround) {
                return;
            }
        }
    }

    private boolean collides(double x, double y, double z) {
        AABB box = boxAt(x, y, z);
        for (int bx = Mth.floor(box.minX()); bx <= Mth.floor(box.maxX() - 1.0E-7); bx++) {
            for (int by = Mth.floor(box.minY()); by <= Mth.floor(box.maxY() - 1.0E-7); by++) {
                for (int bz = Mth.floor(box.minZ()); bz <= Mth.floor(box.maxZ() - 1.0E-7); bz++) {
                    if (level.getBlockState(new BlockPos(bx, by, bz)).isSolid()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public class LookControl {
        public void setLookAt(Entity entity) {
            setLookAt(entity.getX(), entity.getY(), entity.getZ());
        }

        public void setLookAt(double x, double y, double z) {
            // Sets the entity's yaw at once, while Minecraft's look control turns only the head, a
            // little each tick.
            setYRot((float) Math.toDegrees(Math.atan2(z - getZ(), x - getX())) - 90F);
        }
    }

    public class JumpControl {
        public void jump() {
            jumping = true;
        }
    }
}
