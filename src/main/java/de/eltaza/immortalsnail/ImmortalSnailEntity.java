/*
 * Makes an indestructible server-side chaser that hunts the nearest living player. Each server
 * tick it restores health, retargets, and refreshes its path toward the player or their last
 * position in this dimension, then runs the vanilla tick. After that it handles jump assists,
 * recovery when stuck in fluid, and block breaking while mobGriefing is on. It also saves its
 * pose, rescues itself from below the world, adds fluid buoyancy, detects being stuck, and kills
 * players on touch. Per-instance counters carry progress between ticks, so the order of steps in
 * tick matters. Only unloading, a dimension change or explicit duplicate cleanup can remove it.
 */
package de.eltaza.immortalsnail;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

/**
 * Immortal pathfinder: follows the player via navigation; breaks blocks when griefing is allowed.
 * Animated model uses GeckoLib ({@link #getAnimatableInstanceCache()} / {@link #registerControllers}).
 */
public final class ImmortalSnailEntity extends PathfinderMob implements GeoEntity {
    /**
     * Looping walk clip, chosen by the animation controller whenever the entity is moving.
     */
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    /**
     * Per-instance animation state, handed back unchanged by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache =
            GeckoLibUtil.createInstanceCache(this);

    /** Base speeds; scaled by the speed scale stored in the server state. */
    static final double BASE_MOVEMENT_SPEED = 0.18;
    /**
     * updateFollowNavigation multiplies the scaled value by 10 and clamps it to 0.2–1.25, so at
     * scale 1 the path speed modifier is 0.6.
     */
    private static final double BASE_FOLLOW_NAV_SPEED = 0.06;
    /**
     * tryUnstuckToSurface multiplies the scaled value by 12 and clamps it to 0.15–1.25, which
     * gives 0.72 at scale 1.
     */
    private static final double BASE_UNSTUCK_NAV_SPEED = 0.05;
    /**
     * Upward velocity added on an unstuck attempt when the snail is airborne and the jump is on
     * cooldown.
     */
    private static final double BASE_UNSTUCK_UPWARD_BOOST = 0.003;
    /**
     * Not scaled by the speed setting; it is added every tick in water or lava on top of a
     * non-negative vertical velocity.
     */
    private static final double FLUID_UPWARD_BOOST = 0.035;

    /**
     * These hold the unscaled bases until applySpeedFromState runs on a server level.
     */
    private double followNavSpeed = BASE_FOLLOW_NAV_SPEED;
    private double unstuckNavSpeed = BASE_UNSTUCK_NAV_SPEED;
    private double unstuckUpwardBoost = BASE_UNSTUCK_UPWARD_BOOST;

    /**
     * Reassigned every server tick and may be null, dead, spectating or in another level, so every
     * reader re-checks all four conditions.
     */
    private ServerPlayer targetPlayer;
    /** Last known chase target in this dimension (for idle / unstuck pathing). */
    private Vec3 lastPlayerPosThisDimension = Vec3.ZERO;
    /**
     * A separate flag is needed because the vector's initial ZERO cannot tell "never seen" from a
     * real position.
     */
    private boolean hasLastPlayerPosThisDimension = false;
    /**
     * Reference point for stillness detection; it moves along with the snail whenever the snail
     * drifts more than 0.02 blocks from it.
     */
    private Vec3 stuckSamplePos = Vec3.ZERO;
    /**
     * Ticks spent within 0.02 blocks of stuckSamplePos. Above 100 it enables grief breaks, and
     * above 200 it triggers tryUnstuckToSurface.
     */
    private int stuckTicks = 0;
    /**
     * Counts tryUnstuckToSurface calls, not ticks, because it is only decremented there.
     */
    private int unstuckJumpCooldown = 0;
    /**
     * Set to 12 after each stuck-navigation hop, which limits hops to one per 12 ticks.
     */
    private int pathJumpAssistCooldown = 0;

    /**
     * When a stuck condition starts with this at 0, blocks break at once. It then rises to 100, so
     * bursts repeat every 101 ticks while the snail stays stuck.
     */
    private int griefNavCooldown = 0;
    /**
     * Smallest squared distance to the grief goal seen while the target is below and offset;
     * MAX_VALUE means tracking has not started yet.
     */
    private double griefBestDistanceSqToTarget = Double.MAX_VALUE;
    /**
     * Ticks without at least a 4% improvement on the best squared distance, reset whenever the
     * below-diagonal condition ends.
     */
    private int griefNoApproachTicks = 0;
    /**
     * stuckTicks must exceed this, meaning more than 100 ticks of near-stillness, before breaking
     * is allowed.
     */
    private static final int GRIEF_IMMOBILE_TICKS = 100;
    /** When target is lower diagonally (basement), sustained no-approach triggers descent breaks. */
    private static final int GRIEF_NO_APPROACH_TICKS_BELOW = 72;
    /**
     * Cooldown reloaded after each grief burst, which spaces bursts while the snail stays stuck.
     */
    private static final int GRIEF_NAV_COOLDOWN_TICKS = 100;
    /**
     * Maximum blocks actually removed per regular grief burst; air targets do not count toward it.
     */
    private static final int GRIEF_BREAK_BUDGET = 2;
    /**
     * Larger budget used when the 200-tick stillness rescue fires.
     */
    private static final int GRIEF_UNSTUCK_BURST_BLOCKS = 3;
    /** Goal this far below mob centre: break floor / hole area under the snail (basement). */
    private static final double GRIEF_DESCEND_VERT = -0.35;
    /** ≥ this above mob centre and horizontally close: player is almost above — clear a climb, not whole volumes. */
    private static final double GRIEF_STRAIGHT_ABOVE_VERT = 0.68;
    /** Horizontal distance² threshold for “almost straight up” climb assist. */
    private static final double GRIEF_STRAIGHT_ABOVE_HORIZ_SQ = 16.0;

    /**
     * Player or last-known position at the most recent repath. Moving farther than 3 blocks
     * (tracking a player) or 4 blocks (last-known position) from it forces a new path.
     */
    private Vec3 lastPathTargetSample = Vec3.ZERO;
    /**
     * Starting at -1000 makes the time-since-repath check pass on the first tick. The fluid-stuck
     * branch resets it to the same value to force an immediate repath.
     */
    private long lastPathGameTime = -1000L;

    /**
     * Limits kill announcements to one per server tick, even when several players are touched in
     * the same tick.
     */
    private int lastClaimBroadcastTick = Integer.MIN_VALUE;

    /** Set while a duplicate is force-removed so {@link #remove} lets the removal through. */
    private volatile boolean forceRemoval = false;

    /**
     * Checked before decrementing, so after a save at value 0 and a reset to 40, the next save
     * happens 41 ticks later.
     */
    private int posePersistCooldown = 0;
    /**
     * Grows while the snail is in fluid with stuck navigation, falls by 2 per tick in fluid
     * otherwise, and resets on leaving fluid.
     */
    private int fluidNavStuckTicks = 0;

    /**
     * Makes the mob persistent (never despawned), invulnerable, silent and worth no experience. It
     * keeps normal gravity and needs no AI goals.
     */
    public ImmortalSnailEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
        this.setPersistenceRequired();
        this.setInvulnerable(true);
        this.setSilent(true);
        this.setNoGravity(false);
        this.xpReward = 0;
        // Allow pathing through lava, water, fire and damaging blocks.
        this.setPathfindingMalus(PathType.LAVA, 0.0F);
        this.setPathfindingMalus(PathType.WATER, 0.0F);
        this.setPathfindingMalus(PathType.WATER_BORDER, 0.0F);
        this.setPathfindingMalus(PathType.FIRE, 0.0F);
        this.setPathfindingMalus(PathType.FIRE_IN_NEIGHBOR, 0.0F);
        this.setPathfindingMalus(PathType.DAMAGING, 0.0F);
        this.setPathfindingMalus(PathType.DAMAGING_IN_NEIGHBOR, 0.0F);
        // With every listed danger malus at zero, the pathfinder treats these cells like ordinary
        // ones, so chosen routes may cross them.
        this.setPathfindingMalus(PathType.BIG_MOBS_CLOSE_TO_DANGER, 0.0F);
    }

    /**
     * A follow range of 512 lets path searches reach very distant players. Knockback resistance
     * 1.0 cancels knockback entirely.
     */
    public static AttributeSupplier.Builder createSnailAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.FOLLOW_RANGE, 512.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                // Higher step height so ledges and slabs don't block it.
                .add(Attributes.STEP_HEIGHT, 2.0625D);
    }

    public void setTargetPlayer(ServerPlayer player) {
        this.targetPlayer = player;
    }

    /** Applies the speed scale from the server state to movement and navigation speeds. */
    public void applySpeedFromState() {
        // On the client nothing is scaled, and the nav speed fields keep their previous values.
        if (!(this.level() instanceof ServerLevel serverWorld)) {
            return;
        }
        MinecraftServer server = serverWorld.getServer();
        double scale = ImmortalSnailState.get(server).getSpeedScale();
        // A NaN, zero or negative scale would stall or reverse movement, so it falls back to 1.
        // For example, a stored 0 yields a base movement speed of 0.18.
        if (Double.isNaN(scale) || scale <= 0.0D) {
            scale = 1.0D;
        }
        // Skipped when the attribute is missing rather than failing.
        if (this.getAttribute(Attributes.MOVEMENT_SPEED) != null) {
            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(BASE_MOVEMENT_SPEED * scale);
        }
        this.followNavSpeed = BASE_FOLLOW_NAV_SPEED * scale;
        this.unstuckNavSpeed = BASE_UNSTUCK_NAV_SPEED * scale;
        this.unstuckUpwardBoost = BASE_UNSTUCK_UPWARD_BOOST * scale;
    }

    /**
     * Raises forceRemoval only for the duration of discard, so the overridden remove lets this one
     * call through. The finally block restores the guard even if discard throws.
     */
    void forceRemoveDuplicate() {
        this.forceRemoval = true;
        try {
            this.discard();
        } finally {
            this.forceRemoval = false;
        }
    }

    /**
     * Only unloading and dimension change are normally allowed. KILLED, DISCARDED and every other
     * reason are refused unless forceRemoval is set.
     */
    private boolean isRemovalAllowed(Entity.RemovalReason reason) {
        if (this.forceRemoval) {
            return true;
        }
        return reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER
                || reason == Entity.RemovalReason.CHANGED_DIMENSION;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Refused removals are dropped silently, so the entity simply stays in the world.
        if (!isRemovalAllowed(reason)) {
            return;
        }
        super.remove(reason);
    }

    /**
     * Routes through remove with KILLED, which isRemovalAllowed rejects, so kill commands have no
     * effect.
     */
    public void kill(ServerLevel world) {
        this.remove(Entity.RemovalReason.KILLED);
    }

    @Override
    protected PathNavigation createNavigation(Level world) {
        // Floating lets paths cross water and lava surfaces. Below-surface targets let it chase
        // players who are underground or submerged.
        ImmortalSnailGroundNavigation nav = new ImmortalSnailGroundNavigation(this, world);
        nav.setCanFloat(true);
        nav.setCanPathToTargetsBelowSurface(true);
        return nav;
    }

    @Override
    public void tick() {
        // Healing, retargeting and repathing run before super.tick, so this tick's movement
        // already follows the fresh path.
        if (!this.level().isClientSide()) {
            ServerLevel world = (ServerLevel) this.level();
            this.setHealth(this.getMaxHealth());
            this.clearFire();

            this.setTargetPlayer(ImmortalSnailMod.pickNearestLivingPlayerInWorld(world, this.position()));
            this.updateFollowNavigation(world);
        }

        // Runs vanilla movement, navigation and jump control; the server-only upkeep below reads
        // the resulting position.
        super.tick();

        if (this.level().isClientSide()) {
            return;
        }

        ServerLevel world = (ServerLevel) this.level();

        if (this.pathJumpAssistCooldown > 0) {
            --this.pathJumpAssistCooldown;
        }
        PathNavigation nav = this.getNavigation();
        // A hop when navigation is stuck helps with slabs, curbs and stairs.
        boolean inFluid = this.isInWater() || this.isInLava();
        // Hops are allowed on the ground or while in fluid, and at most once per 12 ticks.
        if (nav.isStuck() && this.pathJumpAssistCooldown <= 0 && (this.onGround() || inFluid)) {
            this.getJumpControl().jump();
            this.pathJumpAssistCooldown = 12;
        }

        if (inFluid && nav.isStuck()) {
            // Stuck in fluid: recompute the path twice, then drop it so a new one is picked.
            this.fluidNavStuckTicks++;
            // Stuck in fluid for 10 and then 22 ticks triggers recomputes. At 38 ticks the path is
            // dropped and the repath timer is cleared, so updateFollowNavigation builds a new path
            // next tick.
            if (this.fluidNavStuckTicks == 10 || this.fluidNavStuckTicks == 22) {
                nav.recomputePath();
            } else if (this.fluidNavStuckTicks >= 38) {
                this.fluidNavStuckTicks = 0;
                nav.stop();
                this.lastPathGameTime = -1000L;
            }
        } else if (!inFluid) {
            this.fluidNavStuckTicks = 0;
        } else {
            this.fluidNavStuckTicks = Math.max(0, this.fluidNavStuckTicks - 2);
        }

        // Runs before the grief check below, which reads griefNoApproachTicks on this same tick.
        this.tickGriefApproachProgress(world);

        // Boolean.TRUE.equals treats a missing rule value as off.
        if (Boolean.TRUE.equals(world.getGameRules().get(GameRules.MOB_GRIEFING))) {
            boolean navStuck = this.getNavigation().isStuck();
            boolean immobile = this.stuckTicks > GRIEF_IMMOBILE_TICKS;
            // Breaking starts when the player is below and diagonally apart and more than 72 ticks
            // have passed without approach progress.
            boolean belowNoApproach = this.chaseTargetBelowDiagonalApart(world)
                    && this.griefNoApproachTicks > GRIEF_NO_APPROACH_TICKS_BELOW;
            if (navStuck || immobile || belowNoApproach) {
                // While stuck, the first qualifying tick breaks immediately, then the cooldown
                // counts 100 ticks down before the next burst.
                if (this.griefNavCooldown > 0) {
                    --this.griefNavCooldown;
                } else {
                    this.griefNavCooldown = GRIEF_NAV_COOLDOWN_TICKS;
                    this.breakTowardGoal(world, GRIEF_BREAK_BUDGET);
                }
            } else {
                // Leaving the stuck state clears the cooldown, so a new stuck episode breaks at
                // once.
                this.griefNavCooldown = 0;
            }
        }

        // Pose is saved to server state every 41 ticks.
        if (this.posePersistCooldown-- <= 0) {
            this.posePersistCooldown = 40;
            ImmortalSnailState.get(world.getServer()).recordSnailPose(this.position(), this.getYRot(), this.getXRot());
        }

        this.rescueIfOutOfWorld(world);

        this.applyFluidSwim(world);

        // Runs after movement, so stillness is measured against this tick's final position.
        this.updateStuckAndUnstuck(world);
        this.killPlayersOnTouch(world);
    }

    private void updateFollowNavigation(ServerLevel world) {
        // Example: a speed scale of 2 gives 0.12 × 10 = 1.2. A scale of 3 gives 1.8, which is
        // clamped to 1.25.
        final double pathSpeed = Math.max(0.2D, Math.min(1.25D, this.followNavSpeed * 10.0D));
        PathNavigation nav = this.getNavigation();
        nav.setSpeedModifier(pathSpeed);

        if (this.targetPlayer != null
                && this.targetPlayer.isAlive()
                && !this.targetPlayer.isSpectator()
                && this.targetPlayer.level() == world) {
            this.lastPlayerPosThisDimension = this.targetPlayer.position();
            this.hasLastPlayerPosThisDimension = true;
            this.getLookControl().setLookAt(this.targetPlayer);

            Vec3 tp = this.targetPlayer.position();
            long time = world.getGameTime();
            // A repath is needed when the path is finished or missing, when the player has moved
            // more than 3 blocks (9 squared) from the last sample, or after 35 ticks.
            boolean needNewPath = nav.isDone()
                    || nav.getPath() == null
                    || tp.distanceToSqr(this.lastPathTargetSample) > 9.0D
                    || time - this.lastPathGameTime > 35L;
            if (needNewPath) {
                this.lastPathTargetSample = tp;
                this.lastPathGameTime = time;
                // Clear a jammed path or one that stops short of the player.
                nav.stop();
                // If no candidate path has any nodes, it falls back to letting navigation path
                // straight at the player entity.
                Path chosen = pickApproachPath(world, this.targetPlayer, nav);
                if (chosen != null && chosen.getNodeCount() > 0) {
                    nav.moveTo(chosen, pathSpeed);
                } else {
                    nav.moveTo(this.targetPlayer, pathSpeed);
                }
            }
            return;
        }

        // No valid player in this level: it heads to their last seen position, with looser
        // thresholds of 4 blocks (16 squared) and 50 ticks.
        if (this.hasLastPlayerPosThisDimension) {
            Vec3 dest = this.lastPlayerPosThisDimension;
            this.getLookControl().setLookAt(dest.x, dest.y, dest.z);
            long time = world.getGameTime();
            boolean needNewPath = nav.isDone()
                    || nav.getPath() == null
                    || dest.distanceToSqr(this.lastPathTargetSample) > 16.0D
                    || time - this.lastPathGameTime > 50L;
            if (needNewPath) {
                this.lastPathTargetSample = dest;
                this.lastPathGameTime = time;
                nav.stop();
                // Accuracy 1 accepts ending within one block of the destination.
                Path p = nav.createPath(dest.x, dest.y, dest.z, 1);
                if (p != null && p.getNodeCount() > 0) {
                    nav.moveTo(p, pathSpeed);
                } else {
                    nav.moveTo(dest.x, dest.y, dest.z, pathSpeed);
                }
            }
            return;
        }

        // With no player ever seen in this dimension, it stands still.
        nav.stop();
    }

    /** When {@code true}, the path’s last node is close to the player (so following it can approach a side across a gap). */
    private static boolean pathEndsNearPlayer(Path path, ServerPlayer player, double maxHorizontal) {
        if (path == null || path.getNodeCount() <= 0) {
            return false;
        }
        // Only horizontal distance counts. Example: an end 3 blocks east and 2 north of the player
        // gives 13, which is not below 3.5² = 12.25, so the result is false.
        Vec3 end = Vec3.atBottomCenterOf(path.getTarget());
        Vec3 pp = player.position();
        double dx = end.x - pp.x;
        double dz = end.z - pp.z;
        return dx * dx + dz * dz < maxHorizontal * maxHorizontal;
    }

    /**
     * Picks a path to the player, preferring routes whose end reaches the player (side players across holes are often
     * only reachable from another edge). Tries several goals when the direct target-path ends far from the player.
     */
    private Path pickApproachPath(ServerLevel world, ServerPlayer player, PathNavigation nav) {
        // The direct path is kept only when it reaches its target and ends within 3.5 blocks
        // horizontally; otherwise 20 alternative goals around the player are tried.
        Path direct = nav.createPath(player, 1);
        if (direct != null && direct.getNodeCount() > 0
                && direct.canReach()
                && pathEndsNearPlayer(direct, player, 3.5D)) {
            return direct;
        }
        BlockPos origin = player.blockPosition();
        // Ring of column offsets around the player's block: 7 blocks on the axes, 5/5 diagonals,
        // 10 blocks on the axes, and 6/4 mixes.
        int[][] offsets = {
                {7, 0}, {-7, 0}, {0, 7}, {0, -7},
                {5, 5}, {5, -5}, {-5, 5}, {-5, -5},
                {10, 0}, {-10, 0}, {0, 10}, {0, -10},
                {6, 4}, {6, -4}, {-6, 4}, {-6, -4}, {4, 6}, {-4, 6}, {4, -6}, {-4, -6}
        };
        Path best = null;
        float bestScore = Float.MAX_VALUE;
        for (int[] o : offsets) {
            int x = origin.getX() + o[0];
            int z = origin.getZ() + o[1];
            // Columns with no standable cell are skipped.
            BlockPos feet = findStandableFeetNearColumn(world, x, z);
            if (feet == null) {
                continue;
            }
            Path p = nav.createPath(feet, 1);
            if (p == null || p.getNodeCount() <= 0 || !p.canReach()) {
                continue;
            }
            double endDistSqr =
                    Vec3.atBottomCenterOf(p.getTarget()).distanceToSqr(player.position());
            // Lower is better: the remaining path distance plus 0.35 × the squared distance from
            // the path end to the player. Example: 1 + 0.35 × 25 = 9.75 for an end 5 blocks away.
            // Ties keep the earlier offset.
            float score = p.getDistToTarget() + (float) endDistSqr * 0.35F;
            if (score < bestScore) {
                bestScore = score;
                best = p;
            }
        }
        if (best != null) {
            return best;
        }
        // If no offset path reaches its goal, the direct path is used even when it is unreachable.
        if (direct != null && direct.getNodeCount() > 0) {
            return direct;
        }
        return null;
    }

    /**
     * Returns null when the leaves-ignoring height sits at most one above the world bottom.
     * Otherwise it scans upward from one above that height for at most 18 cells, stopping before
     * maxY − 2. It needs air at the feet and head cells and a non-air block beneath.
     */
    private static BlockPos findStandableFeetNearColumn(ServerLevel world, int x, int z) {
        int hy = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (hy <= world.getMinY() + 1) {
            return null;
        }
        BlockPos candidate = new BlockPos(x, hy + 1, z);
        for (int u = 0; u < 18; ++u) {
            if (world.getBlockState(candidate).isAir()
                    && world.getBlockState(candidate.above()).isAir()
                    && !world.getBlockState(candidate.below()).isAir()) {
                return candidate;
            }
            candidate = candidate.above();
            if (candidate.getY() >= world.getMaxY() - 2) {
                break;
            }
        }
        return null;
    }

    private void updateStuckAndUnstuck(ServerLevel world) {
        Vec3 now = this.position();
        // Reference comparison with the shared ZERO constant catches the first call and seeds the
        // sample with the current position.
        if (this.stuckSamplePos == Vec3.ZERO) {
            this.stuckSamplePos = now;
        }
        // 0.0004 is 0.02², so moving less than 0.02 blocks counts as standing still.
        if (now.distanceToSqr(this.stuckSamplePos) < 0.0004D) {
            ++this.stuckTicks;
        } else {
            this.stuckTicks = 0;
            this.stuckSamplePos = now;
        }
        // After 200 still ticks one rescue attempt runs, and the counter and sample restart so the
        // next attempt needs another 200.
        if (this.stuckTicks > 200) {
            this.tryUnstuckToSurface(world);
            this.stuckTicks = 0;
            this.stuckSamplePos = this.position();
        }
    }

    private void tryUnstuckToSurface(ServerLevel world) {
        // A surface cell is only found up to the heightmap top and at most 96 blocks above;
        // otherwise no surface path is set.
        BlockPos surface = findSurfaceAbove(world, this.blockPosition());
        if (surface != null) {
            double unstuckPathSpeed = Math.max(0.15D, Math.min(1.25D, this.unstuckNavSpeed * 12.0D));
            this.getNavigation().setSpeedModifier(unstuckPathSpeed);
            this.getNavigation().moveTo(surface.getX() + 0.5D, surface.getY(), surface.getZ() + 0.5D, 1.0D);
        }

        // This burst runs even when no surface was found.
        this.breakTowardGoal(world, GRIEF_UNSTUCK_BURST_BLOCKS);

        // A jump happens at most once per 16 calls; between jumps it either counts down or adds
        // the upward boost while airborne.
        if (this.unstuckJumpCooldown > 0) {
            --this.unstuckJumpCooldown;
        } else if (this.onGround()) {
            this.jumpFromGround();
            this.unstuckJumpCooldown = 15;
        } else {
            this.addDeltaMovement(new Vec3(0.0D, this.unstuckUpwardBoost, 0.0D));
        }
    }

    private void rescueIfOutOfWorld(ServerLevel world) {
        int bottom = world.getMinY();
        // Only triggers more than 24 blocks below the world's minimum Y.
        if (this.getY() > bottom - 24) {
            return;
        }
        // Keeps X, Z and rotation. Zeroing velocity and fall distance stops the drop from carrying
        // on.
        this.snapTo(this.getX(), 255.0D, this.getZ(), this.getYRot(), this.getXRot());
        this.setDeltaMovement(Vec3.ZERO);
        this.fallDistance = 0.0D;
    }

    private void applyFluidSwim(ServerLevel world) {
        boolean inFluid = this.isInWater() || this.isInLava();
        if (!inFluid) {
            return;
        }
        // Air is refilled each tick so the snail cannot drown.
        this.setAirSupply(this.getMaxAirSupply());
        Vec3 v = this.getDeltaMovement();
        // Horizontal speed loses 8% per tick. Downward speed is discarded before the 0.035 boost
        // is added, so the snail never sinks in fluid.
        this.setDeltaMovement(
                v.x * 0.92D,
                Math.max(v.y, 0.0D) + FLUID_UPWARD_BOOST,
                v.z * 0.92D);
    }

    private static BlockPos findSurfaceAbove(ServerLevel world, BlockPos from) {
        int top = world.getHeight(Heightmap.Types.MOTION_BLOCKING, from.getX(), from.getZ());
        // The scan starts one above the snail and ends at the heightmap top or 96 blocks up,
        // whichever is lower.
        int maxScan = Math.min(top, from.getY() + 96);
        for (int y = from.getY() + 1; y <= maxScan; ++y) {
            BlockPos feet = new BlockPos(from.getX(), y, from.getZ());
            BlockPos head = feet.above();
            BlockPos below = feet.below();
            if (world.getBlockState(feet).isAir()
                    && world.getBlockState(head).isAir()
                    && !world.getBlockState(below).isAir()) {
                return feet;
            }
        }
        return null;
    }

    /** Destroys the block if non-air; returns 1 if a block was removed, else 0. */
    private int breakIfPossible(ServerLevel world, BlockPos pos) {
        // Air costs nothing and returns 0, so budgets only count real removals.
        BlockState state = world.getBlockState(pos);
        if (state.isAir()) {
            return 0;
        }
        // Destroys with drops, credited to this entity, with a neighbour-update depth of 512.
        world.destroyBlock(pos, true, this, 512);
        if (world.getBlockState(pos).isAir()) {
            return 1;
        }
        // If the block survived destroyBlock, it is replaced with air using flags 3 (block update
        // plus client sync).
        return world.setBlock(pos, Blocks.AIR.defaultBlockState(), 3) ? 1 : 0;
    }

    /**
     * True when the chase player is clearly below this snail and roughly diagonally offset (e.g. basement beside us).
     */
    private boolean chaseTargetBelowDiagonalApart(ServerLevel world) {
        if (this.targetPlayer == null || !this.targetPlayer.isAlive() || this.targetPlayer.isSpectator()
                || this.targetPlayer.level() != world) {
            return false;
        }
        Vec3 p = this.targetPlayer.position();
        Vec3 s = this.position();
        // The player must be more than 0.55 blocks lower than the snail.
        if (p.y >= s.y - 0.55D) {
            return false;
        }
        double dx = p.x - s.x;
        double dz = p.z - s.z;
        double hSq = dx * dx + dz * dz;
        // Horizontal gap must be between 1.5 and 28 blocks. Example: 3 east and 0 north gives 9,
        // which passes because it exceeds 2.25.
        return hSq > 1.5D * 1.5D && hSq <= 28.0D * 28.0D;
    }

    /**
     * Updates how close we are to the chase player (or patrol goal). If we do not improve over time while they are below,
     * the cooldown-driven breaks in {@link #tick()} can open a route.
     */
    private void tickGriefApproachProgress(ServerLevel world) {
        // Outside the below-diagonal case, progress tracking resets completely.
        if (!this.chaseTargetBelowDiagonalApart(world)) {
            this.griefNoApproachTicks = 0;
            this.griefBestDistanceSqToTarget = Double.MAX_VALUE;
            return;
        }
        Vec3 goal = this.resolveGriefGoalPosition(world);
        if (goal == null) {
            return;
        }
        double dSq = this.position().distanceToSqr(goal);
        // The first tick of a new episode only seeds the best distance.
        if (this.griefBestDistanceSqToTarget == Double.MAX_VALUE) {
            this.griefBestDistanceSqToTarget = dSq;
            this.griefNoApproachTicks = 0;
            return;
        }
        // Progress means beating the best by more than 4%. Example: with a best of 100, dSq must
        // drop below 96. Slower creeping still lowers the best but lets the counter grow.
        if (dSq < this.griefBestDistanceSqToTarget * 0.96D) {
            this.griefBestDistanceSqToTarget = dSq;
            this.griefNoApproachTicks = 0;
        } else {
            ++this.griefNoApproachTicks;
            this.griefBestDistanceSqToTarget = Math.min(this.griefBestDistanceSqToTarget, dSq);
        }
    }

    /**
     * Breaks a small volume toward the chase player / last known position / next navigation node.
     * Prefers straight-down (and a short column) when the goal is well below the mob (basement-style diagonals).
     *
     * @return number of blocks actually removed (for grief score)
     */
    private int breakTowardGoal(ServerLevel world, int maxBlocks) {
        if (!Boolean.TRUE.equals(world.getGameRules().get(GameRules.MOB_GRIEFING))) {
            return 0;
        }
        Vec3 goal = this.resolveGriefGoalPosition(world);
        if (goal == null) {
            return 0;
        }

        Vec3 here = this.position();
        Vec3 to = goal.subtract(here);
        double horizSq = to.x * to.x + to.z * to.z;
        double vert = to.y;
        BlockPos bp = this.blockPosition();
        // A zero offset on an axis counts as east or south.
        Direction eastWest = to.x >= 0.0D ? Direction.EAST : Direction.WEST;
        Direction northSouth = to.z >= 0.0D ? Direction.SOUTH : Direction.NORTH;

        List<BlockPos> targets = new ArrayList<>();

        // A goal more than 0.35 below means digging down. More than 0.68 above and within 4 blocks
        // horizontally (16 squared) means climb assist. Everything else gets the layered default.
        if (vert < GRIEF_DESCEND_VERT) {
            addDescentTowardGoalFull(targets, bp, eastWest, northSouth, horizSq, to);
            // One block above the feet is also opened, after the descent targets.
            addHeadroomColumn(targets, bp, 1);
        } else if (vert > GRIEF_STRAIGHT_ABOVE_VERT && horizSq < GRIEF_STRAIGHT_ABOVE_HORIZ_SQ) {
            appendGradualClimbWhenPlayerAlmostAbove(targets, bp, eastWest, northSouth, horizSq, to);
        } else {
            appendLayeredApproachDefault(targets, bp, eastWest, northSouth, horizSq, vert, to);
        }

        // List order is priority order: earlier targets are tried first until maxBlocks real
        // removals have been made.
        int broken = 0;
        for (BlockPos t : targets) {
            if (broken >= maxBlocks) {
                break;
            }
            broken += this.breakIfPossible(world, t);
        }
        if (broken > 0) {
            // Only non-zero bursts are recorded, credited to the player nearest the snail.
            ImmortalSnailGriefStats.get(world.getServer()).addBrokenForNearestPlayer(world, this.position(), broken);
        }
        return broken;
    }

    private Vec3 resolveGriefGoalPosition(ServerLevel world) {
        // Goal priority: live target player, then last seen position in this dimension, then the
        // next navigation node.
        if (this.targetPlayer != null && this.targetPlayer.isAlive() && !this.targetPlayer.isSpectator()
                && this.targetPlayer.level() == world) {
            return this.targetPlayer.position();
        }
        if (this.hasLastPlayerPosThisDimension) {
            return this.lastPlayerPosThisDimension;
        }
        Path path = this.getNavigation().getPath();
        if (path != null && path.getNodeCount() > 0) {
            int i = path.getNextNodeIndex();
            // Clamped so a path already at its end uses its final node.
            if (i >= path.getNodeCount()) {
                i = path.getNodeCount() - 1;
            }
            return path.getEntityPosAtNode(this, i);
        }
        return null;
    }

    private static void addIfAbsent(List<BlockPos> list, BlockPos p) {
        // Linear search; the lists stay small, and duplicates would waste no budget anyway because
        // air returns 0.
        if (!list.contains(p)) {
            list.add(p);
        }
    }

    /**
     * Player is nearly above the snail: clear headroom on forward/diagonal columns a few blocks out, not full slabs,
     * plus two blocks above the snail.
     */
    private static void appendGradualClimbWhenPlayerAlmostAbove(
            List<BlockPos> out,
            BlockPos bp,
            Direction eastWest,
            Direction northSouth,
            double horizSq,
            Vec3 to) {
        // Two steps outward in most cases. A diagonal stair of up to three steps comes first when
        // both horizontal offsets exceed 0.2. The two blocks above the snail are added last, so
        // they have the lowest priority.
        int steps = horizSq > 64.0D ? 3 : 2;
        int headLevels = 3;
        if (Math.abs(to.x) > 0.2D && Math.abs(to.z) > 0.2D) {
            addDiagonalStairHeadroom(out, bp, eastWest, northSouth, Math.min(3, steps + 1), headLevels);
        }
        if (Math.abs(to.x) > 0.2D) {
            addForwardHeadroomOnly(out, bp, eastWest, steps, headLevels);
        }
        if (Math.abs(to.z) > 0.2D) {
            addForwardHeadroomOnly(out, bp, northSouth, steps, headLevels);
        }
        addHeadroomColumn(out, bp, 2);
    }

    /**
     * Ledges / slabs: head clearance plus short forward lanes toward the player. When the player is horizontally
     * close, only the column above the snail is cleared.
     */
    private static void appendLayeredApproachDefault(
            List<BlockPos> out,
            BlockPos bp,
            Direction eastWest,
            Direction northSouth,
            double horizSq,
            double vert,
            Vec3 to) {
        // Three forward columns when more than 10 blocks away horizontally, otherwise two. Four
        // head levels when the goal is more than 0.9 above.
        int forwardSteps = horizSq > 100.0D ? 3 : 2;
        int headLevels = vert > 0.9D ? 4 : 3;
        // The column above the snail comes first, so a budget of 2 is usually spent there when
        // those blocks are solid.
        addHeadroomColumn(out, bp, 3);
        // Within about 1.22 blocks horizontally (1.5 squared) only the overhead column is cleared.
        if (horizSq <= 1.5D) {
            return;
        }
        if (Math.abs(to.x) > 0.35D) {
            addForwardHeadroomOnly(out, bp, eastWest, forwardSteps, headLevels);
        }
        if (Math.abs(to.z) > 0.35D) {
            addForwardHeadroomOnly(out, bp, northSouth, forwardSteps, headLevels);
        }
        // The diagonal stair is appended after both axis lanes, giving it the lowest priority
        // here.
        if (Math.abs(to.x) > 0.35D && Math.abs(to.z) > 0.35D) {
            addDiagonalStairHeadroom(out, bp, eastWest, northSouth, Math.min(3, forwardSteps + 1), headLevels);
        }
    }

    private static void addHeadroomColumn(List<BlockPos> out, BlockPos feet, int levels) {
        // Starts one above the feet, so the block the snail stands in is never included.
        for (int dy = 1; dy <= levels; dy++) {
            addIfAbsent(out, feet.above(dy));
        }
    }

    private static void addForwardHeadroomOnly(List<BlockPos> out, BlockPos feet, Direction dir, int maxForward, int maxAboveInclusive) {
        // Each column sits f blocks out in one direction; only cells from 1 to maxAboveInclusive
        // above feet level are added, never the feet-level cell.
        for (int f = 1; f <= maxForward; f++) {
            BlockPos column = feet.relative(dir, f);
            for (int dy = 1; dy <= maxAboveInclusive; dy++) {
                addIfAbsent(out, column.above(dy));
            }
        }
    }

    private static void addDiagonalStairHeadroom(List<BlockPos> out, BlockPos feet, Direction px, Direction pz, int diagSteps, int levels) {
        BlockPos p = feet;
        // Each step moves one block diagonally. Example: east and south for 3 steps covers
        // (+1,+1), (+2,+2) and (+3,+3).
        for (int s = 0; s < diagSteps; s++) {
            p = p.relative(px).relative(pz);
            for (int dy = 1; dy <= levels; dy++) {
                addIfAbsent(out, p.above(dy));
            }
        }
    }

    /** Two blocks under feet + forward basement-only layers. */
    private static void addDescentTowardGoalFull(
            List<BlockPos> out,
            BlockPos feet,
            Direction eastWest,
            Direction northSouth,
            double horizSq,
            Vec3 to) {
        // The two blocks under the feet come first, so digging straight down takes priority over
        // forward lanes.
        addIfAbsent(out, feet.below());
        addIfAbsent(out, feet.below(2));
        // When almost directly over the goal (less than about 0.71 blocks horizontally), it only
        // digs down.
        if (horizSq < 0.5D) {
            return;
        }
        // Three forward steps beyond 10 blocks horizontally, otherwise two. The diagonal gets one
        // more step, capped at three.
        int steps = horizSq > 100.0D ? 3 : 2;
        if (Math.abs(to.x) > 0.25D) {
            addForwardBasementOnly(out, feet, eastWest, steps);
        }
        if (Math.abs(to.z) > 0.25D) {
            addForwardBasementOnly(out, feet, northSouth, steps);
        }
        if (Math.abs(to.x) > 0.25D && Math.abs(to.z) > 0.25D) {
            addDiagonalStairDescent(out, feet, eastWest, northSouth, Math.min(3, steps + 1));
        }
    }

    private static void addForwardBasementOnly(List<BlockPos> out, BlockPos feet, Direction dir, int maxForward) {
        // Removes the two cells beneath each forward column, opening a trench toward the lower
        // player.
        for (int f = 1; f <= maxForward; f++) {
            BlockPos column = feet.relative(dir, f);
            addIfAbsent(out, column.below());
            addIfAbsent(out, column.below(2));
        }
    }

    private static void addDiagonalStairDescent(List<BlockPos> out, BlockPos feet, Direction px, Direction pz, int diagSteps) {
        BlockPos p = feet;
        // Each diagonal step digs the two cells beneath it, forming a descending diagonal route.
        for (int s = 0; s < diagSteps; s++) {
            p = p.relative(px).relative(pz);
            addIfAbsent(out, p.below());
            addIfAbsent(out, p.below(2));
        }
    }

    private void killPlayersOnTouch(ServerLevel world) {
        // The first 55 ticks of this entity's life are a grace period with no touch kills.
        if (this.tickCount < 55) {
            return;
        }
        for (ServerPlayer p : world.players()) {
            if (!p.isAlive() || p.isSpectator()) {
                continue;
            }
            // A 0.05 margin on the player's box counts near-contact as a touch.
            if (p.getBoundingBox().inflate(0.05D).intersects(this.getBoundingBox())) {
                p.kill(world);
                int tick = world.getServer().getTickCount();
                if (tick != this.lastClaimBroadcastTick) {
                    ImmortalSnailMod.announceSnailClaimedPlayer(world.getServer(), p);
                    this.lastClaimBroadcastTick = tick;
                }
            }
        }
    }

    @Override
    public boolean hurtServer(ServerLevel world, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    /**
     * No AI goals; all movement comes from the navigation calls driven in tick.
     */
    @Override
    protected void registerGoals() {
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 2 ticks and loops the walk clip while moving; otherwise it stops animating.
        controllers.add(new AnimationController<>("controller", 2, test -> {
            if (test.isMoving()) {
                return test.setAndContinue(WALK);
            }
            return PlayState.STOP;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
