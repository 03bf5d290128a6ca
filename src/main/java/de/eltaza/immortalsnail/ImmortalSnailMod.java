/*
 * Sets up the Immortal Snail on a Fabric server: it registers the entity type and its default
 * attributes, hooks server start, end-of-tick, command registration and attack events, and
 * supplies chat helpers. The spawn command only records a pending spawn in ImmortalSnailState; the
 * tick handler advances that, and completePendingSnailSpawn later places the snail through
 * spawnSnailAt. Each tick also looks up the tracked snail, sends proximity alerts, moves the
 * forced chunks with it and removes any other snail entity. SNAIL_BEYOND_PROXIMITY_RADIUS is
 * static state shared across ticks and is cleared whenever no live snail is found. Any
 * non-spectator player who attacks the snail is killed instead.
 */
package de.eltaza.immortalsnail;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class ImmortalSnailMod implements ModInitializer {

    public static final String MOD_ID = "immortal_snail";
    /**
     * Serves both as the registry name and as the resource key passed to the entity type builder.
     */
    public static final Identifier SNAIL_ID = Identifier.fromNamespaceAndPath(MOD_ID, "immortal_snail");

    /** Server ticks (20 per second) before the snail appears after {@code /immortalsnail spawn}. */
    public static final int PENDING_SPAWN_TICKS = 100;

    /**
     * The squared form below is compared against squared distances to avoid a square root per
     * player: 30 gives 900.
     */
    private static final double SNAIL_PROXIMITY_ALERT_BLOCKS = 30.0;
    private static final double SNAIL_PROXIMITY_ALERT_BLOCKS_SQ = SNAIL_PROXIMITY_ALERT_BLOCKS * SNAIL_PROXIMITY_ALERT_BLOCKS;
    /**
     * Per-player flag where true means the player was last seen outside the alert radius. A
     * missing entry counts as outside, so a player's first approach triggers an alert.
     */
    private static final Map<UUID, Boolean> SNAIL_BEYOND_PROXIMITY_RADIUS = new HashMap<>();

    /**
     * Assigned once in registerEntities during onInitialize and stays null before that;
     * spawnSnailAt depends on it.
     */
    public static EntityType<ImmortalSnailEntity> SNAIL_ENTITY_TYPE;

    /**
     * Goes to every online player in every dimension. The false argument puts the text in chat
     * rather than the action bar.
     */
    static void broadcast(MinecraftServer server, Component message) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            p.sendSystemMessage(message, false);
        }
    }

    static void announceSnailSpawned(MinecraftServer server, ServerPlayer summoner) {
        MutableComponent msg = Component.literal("The Immortal Snail has been summoned.")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
        msg.append(Component.literal(" Run.").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // A null summoner just leaves the name suffix off the announcement.
        if (summoner != null) {
            msg.append(Component.literal(" Summoner: ").withStyle(ChatFormatting.GRAY));
            msg.append(summoner.getName().copy().withStyle(ChatFormatting.WHITE));
        }
        broadcast(server, msg);
    }

    /**
     * For example, 5 gives "Immortal Snail in 5s — RUN!".
     */
    static MutableComponent spawnCountdownComponent(int secondsLeft) {
        return Component.literal("Immortal Snail in ").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)
                .append(Component.literal(String.valueOf(secondsLeft)).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .append(Component.literal("s — RUN!").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
    }

    /**
     * Spawns the snail at {@code spawnPosition} (dimension of {@code spawnWorld}) if no living snail exists yet.
     */
    static void completePendingSnailSpawn(
            MinecraftServer server,
            ServerPlayer summoner,
            ServerLevel spawnWorld,
            Vec3 spawnPosition) {
        ImmortalSnailState state = ImmortalSnailState.get(server);
        // Checked again at completion time because a snail may have come to exist since the
        // command was accepted. Only a living, not-removed snail blocks the spawn.
        state.ensureSnailLoaded(server);
        if (state.findSnailEntity(server).filter(e -> e.isAlive() && !e.isRemoved()).isPresent()) {
            return;
        }
        spawnSnailAt(spawnWorld, spawnPosition, state);
        announceSnailSpawned(server, summoner);
    }

    /**
     * Scans vertically for feet position (two air blocks above a non-air block) from the requested
     * position, first upward then downward, falling back to just above the heightmap.
     */
    private static Vec3 resolveSnailSpawnFeet(ServerLevel world, Vec3 wanted) {
        // Block column used for the scan. The returned vector keeps the unrounded x and z, so only
        // the height is adjusted.
        int bx = Mth.floor(wanted.x);
        int bz = Mth.floor(wanted.z);
        // The clamp keeps the start two blocks inside the world's height limits so the head and
        // floor checks stay within it. For example, a wanted y far below the minimum starts at
        // minY + 2.
        int startY = Mth.clamp(Mth.floor(wanted.y), world.getMinY() + 2, world.getMaxY() - 2);
        // The upward pass starts at the start height itself (dy 0) and covers the case of a start
        // buried in terrain. The downward pass starts at 1 so the start is not tested twice.
        for (int dy = 0; dy <= 32; dy++) {
            BlockPos feet = new BlockPos(bx, startY + dy, bz);
            if (isStandableFeet(world, feet)) {
                return new Vec3(wanted.x, feet.getY(), wanted.z);
            }
        }
        for (int dy = 1; dy <= 32; dy++) {
            BlockPos feet = new BlockPos(bx, startY - dy, bz);
            if (isStandableFeet(world, feet)) {
                return new Vec3(wanted.x, feet.getY(), wanted.z);
            }
        }
        // Fallback when neither 32-block pass finds a spot: one block above the heightmap top,
        // climbing up to 8 blocks. The last position reached is returned even if it never became
        // standable.
        int hy = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        BlockPos fallback = new BlockPos(bx, hy + 1, bz);
        for (int u = 0; u < 8 && !isStandableFeet(world, fallback); u++) {
            fallback = fallback.above();
        }
        return new Vec3(wanted.x, fallback.getY(), wanted.z);
    }

    /**
     * Needs air at feet and head height and anything non-air underneath, so a fluid block also
     * counts as a floor.
     */
    private static boolean isStandableFeet(ServerLevel world, BlockPos feet) {
        return world.getBlockState(feet).isAir()
                && world.getBlockState(feet.above()).isAir()
                && !world.getBlockState(feet.below()).isAir();
    }

    private static void spawnSnailAt(ServerLevel world, Vec3 spawnPosition, ImmortalSnailState state) {
        Vec3 feet = resolveSnailSpawnFeet(world, spawnPosition);
        ImmortalSnailEntity snail = new ImmortalSnailEntity(SNAIL_ENTITY_TYPE, world);
        // Starts with yaw and pitch 0 at the resolved feet position.
        snail.snapTo(feet.x, feet.y, feet.z, 0f, 0f);
        snail.setInvulnerable(true);
        snail.setPersistenceRequired();
        snail.setCustomName(Component.literal("Immortal Snail")
                .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD));
        snail.setCustomNameVisible(true);
        // The entity has to be in the world before its UUID, dimension and chunk are recorded. The
        // state then uses these to find it again in later ticks and after restarts.
        world.addFreshEntity(snail);
        state.setSnail(snail.getUUID(), world.dimension(), ChunkPos.containing(snail.blockPosition()));
        state.setDirty();
        snail.applySpeedFromState();
        // The pose is recorded after the speed is applied, from the entity's actual position,
        // which may differ from the requested spawn point.
        state.recordSnailPose(snail.position(), snail.getYRot(), snail.getXRot());
    }

    static void announceSnailClaimedPlayer(MinecraftServer server, ServerPlayer victim) {
        if (victim == null) {
            return;
        }
        MutableComponent msg = Component.literal(victim.getName().getString())
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
        msg.append(Component.literal(" was claimed by ").withStyle(ChatFormatting.DARK_RED));
        msg.append(Component.literal("The Immortal Snail")
                .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD));
        msg.append(Component.literal(".").withStyle(ChatFormatting.DARK_RED));
        broadcast(server, msg);
    }

    /**
     * Runs once when the mod loads; every hook and the entity type are registered here.
     */
    @Override
    public void onInitialize() {
        registerEntities();
        ServerLifecycleEvents.SERVER_STARTED.register(this::onServerStarted);
        ServerTickEvents.END_SERVER_TICK.register(this::onEndServerTick);
        CommandRegistrationCallback.EVENT.register(this::registerCommands);

        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Only server-side attacks by a non-spectator ServerPlayer on the snail are handled.
            // Everything else returns PASS and continues normally.
            if (world.isClientSide()) {
                return InteractionResult.PASS;
            }
            if (!(entity instanceof ImmortalSnailEntity)) {
                return InteractionResult.PASS;
            }
            if (!(player instanceof ServerPlayer sp)) {
                return InteractionResult.PASS;
            }
            if (sp.isSpectator()) {
                return InteractionResult.PASS;
            }
            // The attacker dies instead of the snail. Returning SUCCESS stops Fabric from carrying
            // out the normal attack.
            sp.kill((ServerLevel) world);
            announceSnailClaimedPlayer(world.getServer(), sp);
            return InteractionResult.SUCCESS;
        });
    }

    private static void registerEntities() {
        // The hitbox is 0.9 wide and 0.55 tall. Clients track it within 10 chunks and receive
        // position updates every tick.
        SNAIL_ENTITY_TYPE = Registry.register(
                BuiltInRegistries.ENTITY_TYPE,
                SNAIL_ID,
                FabricEntityTypeBuilder.create(MobCategory.MONSTER, ImmortalSnailEntity::new)
                        .dimensions(EntityDimensions.fixed(0.9f, 0.55f))
                        .trackRangeChunks(10)
                        .trackedUpdateRate(1)
                        .build(ResourceKey.create(Registries.ENTITY_TYPE, SNAIL_ID)));

        // Base movement speed and 2048 max health go on top of the snail's own attribute set.
        AttributeSupplier.Builder attrs = ImmortalSnailEntity.createSnailAttributes()
                .add(Attributes.MOVEMENT_SPEED, ImmortalSnailEntity.BASE_MOVEMENT_SPEED)
                .add(Attributes.MAX_HEALTH, 2048.0);

        FabricDefaultAttributeRegistry.register(SNAIL_ENTITY_TYPE, attrs.build());
    }

    /**
     * Forced chunks are restored before the snail is looked up, then its stored speed is
     * reapplied.
     */
    private void onServerStarted(MinecraftServer server) {
        ImmortalSnailState state = ImmortalSnailState.get(server);
        state.reapplyForcedChunks(server);
        state.ensureSnailLoaded(server);
        state.findSnailEntity(server).ifPresent(ImmortalSnailEntity::applySpeedFromState);
    }

    private void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registryAccess, Commands.CommandSelection env) {
        // Every subcommand needs gamemaster permission, checked once on the root literal.
        dispatcher.register(
                Commands.literal("immortalsnail")
                        .requires(src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(Commands.literal("spawn").executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            ServerPlayer player = src.getPlayer();
                            // Non-player sources such as the console fail silently with result 0.
                            if (player == null) {
                                return 0;
                            }
                            ImmortalSnailState state = ImmortalSnailState.get(src.getServer());
                            state.ensureSnailLoaded(src.getServer());
                            ImmortalSnailEntity existing = state.findSnailEntity(src.getServer()).orElse(null);
                            // A summon is refused while a living snail exists or while another
                            // summon is still counting down.
                            if (existing != null && existing.isAlive() && !existing.isRemoved()) {
                                src.sendFailure(Component.literal("The Immortal Snail already exists."));
                                return 0;
                            }
                            if (state.isPendingSpawn()) {
                                src.sendFailure(Component.literal("A summon is already in progress."));
                                return 0;
                            }
                            // The snail appears later, after the pending countdown, at the command
                            // source's level and position. The "5 seconds" text matches
                            // PENDING_SPAWN_TICKS (100 ticks / 20) and must change along with it.
                            state.beginPendingSpawn(player, src.getLevel(), src.getPosition());
                            src.sendSuccess(() -> Component.literal("The Immortal Snail will appear in 5 seconds at the command position — stay alive.")
                                    .withStyle(ChatFormatting.GREEN), true);
                            return 1;
                        }))
                        .then(Commands.literal("speed")
                                .then(Commands.argument("scale", DoubleArgumentType.doubleArg(0.05, 10.0))
                                        .executes(ctx -> {
                                            // The argument type already limits the scale to
                                            // 0.05–10. The new scale is stored and marked dirty,
                                            // then applied right away to the snail if it can be
                                            // found.
                                            double scale = DoubleArgumentType.getDouble(ctx, "scale");
                                            ImmortalSnailState state = ImmortalSnailState.get(ctx.getSource().getServer());
                                            state.setSpeedScale(scale);
                                            state.setDirty();
                                            state.findSnailEntity(ctx.getSource().getServer())
                                                    .ifPresent(ImmortalSnailEntity::applySpeedFromState);
                                            ctx.getSource().sendSuccess(() -> Component.literal("Immortal Snail speed scale set to " + scale + "x.")
                                                    .withStyle(ChatFormatting.AQUA), false);
                                            return 1;
                                        })))
                        .then(Commands.literal("stats").executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            ServerPlayer player = src.getPlayer();
                            if (player == null) {
                                return 0;
                            }
                            // Reads only the caller's own tally; a player never credited sees 0.
                            int broken = ImmortalSnailGriefStats.get(src.getServer()).getBroken(player);
                            src.sendSuccess(() -> Component.literal(
                                    "Immortal Snail blocks broken (credited to you; nearest in-dimension at break time): " + broken)
                                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
                            return 1;
                        }))
                        .then(Commands.literal("distance").executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            ServerPlayer player = src.getPlayer();
                            if (player == null) {
                                src.sendFailure(Component.literal("This command can only be used by a player."));
                                return 0;
                            }
                            ImmortalSnailState state = ImmortalSnailState.get(src.getServer());
                            state.ensureSnailLoaded(src.getServer());
                            ImmortalSnailEntity snail = state.findSnailEntity(src.getServer()).orElse(null);
                            if (snail == null || !snail.isAlive() || snail.isRemoved()) {
                                src.sendFailure(Component.literal("There is no Immortal Snail in the world right now."));
                                return 0;
                            }
                            // Across dimensions, only the snail's dimension id is reported and no
                            // distance is given; the command still counts as success.
                            if (snail.level() != player.level()) {
                                String dim = snail.level().dimension().identifier().toString();
                                src.sendSuccess(() -> Component.literal("The Immortal Snail is in a different dimension (")
                                        .append(dim)
                                        .append(") — block distance does not apply here.")
                                        .withStyle(ChatFormatting.GOLD), false);
                                return 1;
                            }
                            Vec3 p = player.position();
                            Vec3 s = snail.position();
                            // Both distances are measured from the player to the snail. For
                            // example, player at (3, 70, 4) and snail at (0, 64, 0): horizontal
                            // 5.0, 3D √61 ≈ 7.8.
                            double blocks3d = p.distanceTo(s);
                            double dx = p.x - s.x;
                            double dz = p.z - s.z;
                            double blocksHorizontal = Math.sqrt(dx * dx + dz * dz);
                            src.sendSuccess(() -> Component.literal("")
                                    .append(Component.literal("Immortal Snail").withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD))
                                    .append(Component.literal(" — distance from you: ").withStyle(ChatFormatting.GRAY))
                                    .append(Component.literal(String.format("%.1f", blocks3d)).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
                                    .append(Component.literal(" blocks (3D), horizontal ").withStyle(ChatFormatting.GRAY))
                                    .append(Component.literal(String.format("%.1f", blocksHorizontal)).withStyle(ChatFormatting.WHITE))
                                    .append(Component.literal(" blocks.").withStyle(ChatFormatting.GRAY)), false);
                            return 1;
                        }))
        );
    }

    private void onEndServerTick(MinecraftServer server) {
        ImmortalSnailState state = ImmortalSnailState.get(server);
        // The pending spawn advances first, so a snail created this tick is found and handled in
        // the same tick.
        state.tickPendingSpawn(server);

        state.ensureSnailLoaded(server);
        Optional<ImmortalSnailEntity> snailOpt = state.findSnailEntity(server);
        if (snailOpt.isEmpty()) {
            // Clearing the flags means the next snail alerts every nearby player again.
            SNAIL_BEYOND_PROXIMITY_RADIUS.clear();
            return;
        }
        ImmortalSnailEntity snail = snailOpt.get();
        ServerLevel world = (ServerLevel) snail.level();
        // A snail that is dead or removed is treated like no snail: no alerts, no chunk update, no
        // duplicate cleanup.
        if (snail.isRemoved() || !snail.isAlive()) {
            SNAIL_BEYOND_PROXIMITY_RADIUS.clear();
            return;
        }
        tickSnailProximityAlerts(snail, world);
        // The forced chunks follow the snail's current chunk in its current level.
        state.updateForcedChunks(world, ChunkPos.containing(snail.blockPosition()));
        // Keep exactly one snail: remove any other snail entities.
        enforceSingleSnail(server, snail);
    }

    /**
     * Chat when a player is within {@value #SNAIL_PROXIMITY_ALERT_BLOCKS} blocks; state resets when they leave
     * the radius (same dimension), so the next approach triggers the message again.
     */
    private static void tickSnailProximityAlerts(ImmortalSnailEntity snail, ServerLevel world) {
        // Only players in the snail's level are checked. Players elsewhere keep their last flag,
        // so someone who left while inside the radius gets no alert on returning until they have
        // been outside it once.
        Vec3 snailPos = snail.position();
        for (ServerPlayer player : world.players()) {
            if (!player.isAlive() || player.isSpectator()) {
                continue;
            }
            UUID id = player.getUUID();
            double distSq = player.position().distanceToSqr(snailPos);
            // For example, a squared distance of 950 (about 30.8 blocks) marks the player as
            // outside; at 850 the player is inside, and is alerted if previously outside.
            if (distSq > SNAIL_PROXIMITY_ALERT_BLOCKS_SQ) {
                SNAIL_BEYOND_PROXIMITY_RADIUS.put(id, true);
                continue;
            }
            boolean wasBeyond = SNAIL_BEYOND_PROXIMITY_RADIUS.getOrDefault(id, true);
            if (!wasBeyond) {
                continue;
            }
            SNAIL_BEYOND_PROXIMITY_RADIUS.put(id, false);
            MutableComponent msg = Component.literal("The ").withStyle(ChatFormatting.DARK_RED);
            msg.append(Component.literal("Immortal Snail").withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD));
            msg.append(Component.literal(" is now within ").withStyle(ChatFormatting.DARK_RED));
            // The cast drops the fraction, so 30.0 shows as "30".
            msg.append(Component.literal(String.valueOf((int) SNAIL_PROXIMITY_ALERT_BLOCKS))
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            msg.append(Component.literal(" blocks of you — run.").withStyle(ChatFormatting.DARK_RED));
            player.sendSystemMessage(msg, false);
        }
    }

    /**
     * Scans every entity in every loaded level each tick and force-removes each snail that is not
     * the tracked instance.
     */
    private static void enforceSingleSnail(MinecraftServer server, ImmortalSnailEntity canonical) {
        for (ServerLevel w : server.getAllLevels()) {
            for (Entity e : w.getAllEntities()) {
                if (e instanceof ImmortalSnailEntity snail && snail != canonical) {
                    snail.forceRemoveDuplicate();
                }
            }
        }
    }

    /** Nearest living non-spectator player in this world (same dimension as {@code world}), or {@code null}. */
    static ServerPlayer pickNearestLivingPlayerInWorld(ServerLevel world, Vec3 from) {
        // Squared distances are compared with strict less-than, so on a tie the first player in
        // the level's player list wins. With no eligible player, null is returned.
        ServerPlayer best = null;
        double bestDistSq = Double.MAX_VALUE;
        for (ServerPlayer p : world.players()) {
            if (!p.isAlive() || p.isSpectator()) {
                continue;
            }
            double d = p.position().distanceToSqr(from);
            if (d < bestDistSq) {
                bestDistSq = d;
                best = p;
            }
        }
        return best;
    }
}
