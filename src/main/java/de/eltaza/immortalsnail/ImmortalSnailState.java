/*
 * Keeps one record of the Immortal Snail for the whole server: its UUID, its dimension, its last
 * pose, a speed multiplier, a summon countdown and the square of force-loaded chunks around it.
 * CODEC converts the record to and from a CompoundTag through readFields and writeFields. The
 * forced-chunk set and the countdown fields are not written, so after a load reapplyForcedChunks
 * rebuilds the chunk square from forcedCenter. ensureSnailLoaded uses findSnailEntity to notice
 * that the entity is gone, respawns it from the saved pose and recentres the forced chunks. Each
 * tickPendingSpawn call uses up one tick of the countdown and then passes the spawn to
 * ImmortalSnailMod.completePendingSnailSpawn.
 */
package de.eltaza.immortalsnail;

import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/**
 * Persists the Immortal Snail entity and keeps the chunks around it force-loaded.
 */
final class ImmortalSnailState extends SavedData {
	private static final String DATA_NAME = "immortal_snail";

	/** Serializes the state through a root CompoundTag. */
	public static final Codec<ImmortalSnailState> CODEC =
			CompoundTag.CODEC.xmap(ImmortalSnailState::readFromRootTag, ImmortalSnailState::writeRootTag);

	/**
	 * Registered under the mod id as "snail_state"; when nothing is saved yet, computeIfAbsent
	 * builds an empty state through the private constructor.
	 */
	public static final SavedDataType<ImmortalSnailState> TYPE =
			new SavedDataType<>(
					Identifier.fromNamespaceAndPath(ImmortalSnailMod.MOD_ID, "snail_state"),
					ImmortalSnailState::new,
					CODEC,
					DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

	/**
	 * Chunks on each side of the centre, so 4 gives a 9 by 9 square of 81 forced chunks.
	 */
	private static final int FORCE_LOAD_RADIUS_CHUNKS = 4;

	/**
	 * While this or snailWorldKey is null, no snail is tracked, and findSnailEntity and
	 * ensureSnailLoaded return early.
	 */
	private UUID snailUuid;
	private ResourceKey<Level> snailWorldKey;
	private ChunkPos forcedCenter;
	/**
	 * Packed chunk coordinates that this state has forced; not saved, so the set is empty after a
	 * load until updateForcedChunks runs.
	 */
	private final Set<Long> currentlyForced = new HashSet<>();
	/** Multiplier for the snail's movement speed; 1.0 = normal. */
	private double speedScale = 1.0;
	private double lastX;
	/**
	 * Same default as the fallback in readFields.
	 */
	private double lastY = 64d;
	private double lastZ;
	private float lastYaw;
	private float lastPitch;
	/**
	 * Set only by recordSnailPose; without it ensureSnailLoaded has no position and does not
	 * respawn the snail.
	 */
	private boolean hasLastPose;
	/**
	 * A value above zero means a summon countdown is running; isPendingSpawn checks only this.
	 */
	private int pendingSpawnTicksRemaining;
	private UUID pendingSpawnPlayerUuid;
	private ResourceKey<Level> pendingSpawnWorld;
	private double pendingSpawnX;
	private double pendingSpawnY;
	private double pendingSpawnZ;

	/**
	 * The single instance lives in the overworld's data storage, whatever dimension the snail is
	 * in.
	 */
	static ImmortalSnailState get(MinecraftServer server) {
		ServerLevel overworld = server.overworld();
		return overworld.getDataStorage().computeIfAbsent(TYPE);
	}

	private ImmortalSnailState() {
	}

	private static ImmortalSnailState readFromRootTag(CompoundTag nbt) {
		ImmortalSnailState s = new ImmortalSnailState();
		s.readFields(nbt);
		return s;
	}

	private CompoundTag writeRootTag() {
		CompoundTag nbt = new CompoundTag();
		this.writeFields(nbt);
		return nbt;
	}

	private void readFields(CompoundTag nbt) {
		// A missing key leaves the UUID null, meaning no snail is tracked.
		this.snailUuid = nbt.read("snailUuid", UUIDUtil.CODEC).orElse(null);
		// Without the key, snailWorldKey stays null; the fallback string is used only if the key
		// holds a value that is not a string.
		if (nbt.contains("snailWorld")) {
			String key = nbt.getStringOr("snailWorld", Level.OVERWORLD.identifier().toString());
			this.snailWorldKey = ResourceKey.create(Registries.DIMENSION, Identifier.parse(key));
		}
		if (nbt.contains("speedScale")) {
			this.speedScale = nbt.getDoubleOr("speedScale", 1.0);
		}
		// Missing pose keys give the origin at y 64 with hasLastPose false.
		this.hasLastPose = nbt.getBooleanOr("hasLastPose", false);
		this.lastX = nbt.getDoubleOr("lastX", 0.0);
		this.lastY = nbt.getDoubleOr("lastY", 64.0);
		this.lastZ = nbt.getDoubleOr("lastZ", 0.0);
		this.lastYaw = nbt.getFloatOr("lastYaw", 0.0f);
		this.lastPitch = nbt.getFloatOr("lastPitch", 0.0f);
		if (nbt.contains("forcedCenter")) {
			CompoundTag c = nbt.getCompoundOrEmpty("forcedCenter");
			this.forcedCenter = new ChunkPos(c.getIntOr("x", 0), c.getIntOr("z", 0));
		}
	}

	private void writeFields(CompoundTag nbt) {
		if (this.snailUuid != null) {
			nbt.store("snailUuid", UUIDUtil.CODEC, this.snailUuid);
		}
		if (this.snailWorldKey != null) {
			nbt.putString("snailWorld", this.snailWorldKey.identifier().toString());
		}
		// speedScale is always written, so a loaded state never has to rely on its default.
		nbt.putDouble("speedScale", this.speedScale);
		nbt.putBoolean("hasLastPose", this.hasLastPose);
		nbt.putDouble("lastX", this.lastX);
		nbt.putDouble("lastY", this.lastY);
		nbt.putDouble("lastZ", this.lastZ);
		nbt.putFloat("lastYaw", this.lastYaw);
		nbt.putFloat("lastPitch", this.lastPitch);
		if (this.forcedCenter != null) {
			CompoundTag c = new CompoundTag();
			c.putInt("x", this.forcedCenter.x());
			c.putInt("z", this.forcedCenter.z());
			nbt.put("forcedCenter", c);
		}
	}

	/**
	 * Only records the values; it does not mark the state dirty or force any chunks.
	 */
	void setSnail(UUID uuid, ResourceKey<Level> worldKey, ChunkPos initialChunk) {
		this.snailUuid = uuid;
		this.snailWorldKey = worldKey;
		this.forcedCenter = initialChunk;
	}

	void recordSnailPose(Vec3 pos, float yaw, float pitch) {
		this.lastX = pos.x;
		this.lastY = pos.y;
		this.lastZ = pos.z;
		this.lastYaw = yaw;
		this.lastPitch = pitch;
		this.hasLastPose = true;
		// Marks the state dirty so the pose is written at the next save.
		this.setDirty();
	}

	/**
	 * Empties the tracked chunk set without calling setChunkForced in any level, and does not mark
	 * the state dirty.
	 */
	void clearSnail() {
		this.snailUuid = null;
		this.snailWorldKey = null;
		this.forcedCenter = null;
		this.currentlyForced.clear();
		this.hasLastPose = false;
	}

	/**
	 * Chunks are released while snailWorldKey still names their level; if that level can't be
	 * found, currentlyForced is left as it is.
	 */
	void clearSnail(MinecraftServer server) {
		if (this.snailWorldKey != null) {
			ServerLevel world = server.getLevel(this.snailWorldKey);
			if (world != null) {
				this.releaseAllForced(world);
			}
		} else {
			this.currentlyForced.clear();
		}
		this.snailUuid = null;
		this.snailWorldKey = null;
		this.forcedCenter = null;
		this.hasLastPose = false;
	}

	/** Respawns the Immortal Snail from its saved pose if it is missing, and force-loads its chunks. */
	void ensureSnailLoaded(MinecraftServer server) {
		if (this.snailUuid == null || this.snailWorldKey == null) {
			return;
		}
		// A loaded snail is left alone, and its forced chunks are not refreshed here.
		if (this.findSnailEntity(server).isPresent()) {
			return;
		}
		if (!this.hasLastPose) {
			return;
		}
		ServerLevel world = server.getLevel(this.snailWorldKey);
		// If the saved dimension no longer exists, the snail goes to the overworld at the same
		// coordinates and the key is rewritten.
		if (world == null) {
			world = server.overworld();
			this.snailWorldKey = world.dimension();
		}

		ImmortalSnailEntity snail = new ImmortalSnailEntity(ImmortalSnailMod.SNAIL_ENTITY_TYPE, world);
		// Reusing the saved UUID lets later findSnailEntity lookups find this new entity.
		snail.setUUID(this.snailUuid);
		snail.snapTo(this.lastX, this.lastY, this.lastZ, this.lastYaw, this.lastPitch);
		snail.setInvulnerable(true);
		snail.setPersistenceRequired();
		snail.setCustomName(Component.literal("Immortal Snail").withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD));
		snail.setCustomNameVisible(true);
		world.addFreshEntity(snail);

		// The forced square is centred on the chunk where the snail actually spawned, and the
		// speed is applied only after the entity is in the world.
		this.updateForcedChunks(world, ChunkPos.containing(snail.blockPosition()));
		snail.applySpeedFromState();
		this.setDirty();
	}

	double getSpeedScale() {
		return this.speedScale;
	}

	/**
	 * Does not mark the state dirty or change a snail that is already loaded.
	 */
	void setSpeedScale(double scale) {
		this.speedScale = scale;
	}

	Optional<ImmortalSnailEntity> findSnailEntity(MinecraftServer server) {
		if (this.snailUuid == null || this.snailWorldKey == null) {
			return Optional.empty();
		}
		ServerLevel world = server.getLevel(this.snailWorldKey);
		if (world == null) {
			return Optional.empty();
		}
		Entity e = world.getEntity(this.snailUuid);
		// The entity must be both the snail class and the registered snail type.
		if (e instanceof ImmortalSnailEntity s && e.getType() == ImmortalSnailMod.SNAIL_ENTITY_TYPE) {
			return Optional.of(s);
		}
		return Optional.empty();
	}

	void reapplyForcedChunks(MinecraftServer server) {
		if (this.snailWorldKey == null || this.forcedCenter == null) {
			return;
		}
		ServerLevel world = server.getLevel(this.snailWorldKey);
		if (world == null) {
			return;
		}
		this.updateForcedChunks(world, this.forcedCenter);
	}

	/**
	 * Compares the wanted square with currentlyForced and changes only the chunks that differ. For
	 * example, centre (10,-3) wants x 6..14 and z -7..1; moving to (11,-3) unforces column x=6 and
	 * forces column x=15, nine chunks each.
	 */
	void updateForcedChunks(ServerLevel world, ChunkPos newCenter) {
		Set<Long> desired = new HashSet<>();
		for (int dx = -FORCE_LOAD_RADIUS_CHUNKS; dx <= FORCE_LOAD_RADIUS_CHUNKS; dx++) {
			for (int dz = -FORCE_LOAD_RADIUS_CHUNKS; dz <= FORCE_LOAD_RADIUS_CHUNKS; dz++) {
				int cx = newCenter.x() + dx;
				int cz = newCenter.z() + dz;
				desired.add(ChunkPos.pack(cx, cz));
			}
		}

		boolean changed = false;
		// Loops over a copy because entries are removed from currentlyForced inside the loop.
		for (long oldPos : new HashSet<>(this.currentlyForced)) {
			if (!desired.contains(oldPos)) {
				ChunkPos cp = ChunkPos.unpack(oldPos);
				world.setChunkForced(cp.x(), cp.z(), false);
				this.currentlyForced.remove(oldPos);
				changed = true;
			}
		}
		for (long want : desired) {
			// add returns false for a chunk that is already forced, so only new chunks reach
			// setChunkForced.
			if (this.currentlyForced.add(want)) {
				ChunkPos cp = ChunkPos.unpack(want);
				world.setChunkForced(cp.x(), cp.z(), true);
				changed = true;
			}
		}
		// A new centre alone also marks the state dirty, since forcedCenter is saved.
		if (this.forcedCenter == null || this.forcedCenter.x() != newCenter.x() || this.forcedCenter.z() != newCenter.z()) {
			changed = true;
		}
		this.forcedCenter = newCenter;
		if (changed) {
			this.setDirty();
		}
	}

	private void releaseAllForced(ServerLevel world) {
		// forcedCenter is kept, so reapplyForcedChunks can force the same square again later.
		for (long pos : new HashSet<>(this.currentlyForced)) {
			ChunkPos cp = ChunkPos.unpack(pos);
			world.setChunkForced(cp.x(), cp.z(), false);
		}
		this.currentlyForced.clear();
	}

	boolean isPendingSpawn() {
		return this.pendingSpawnTicksRemaining > 0;
	}

	/**
	 * Replaces any countdown that is already running and does not mark the state dirty.
	 */
	void beginPendingSpawn(ServerPlayer summoner, ServerLevel spawnLevel, Vec3 spawnPosition) {
		this.pendingSpawnTicksRemaining = ImmortalSnailMod.PENDING_SPAWN_TICKS;
		this.pendingSpawnPlayerUuid = summoner.getUUID();
		this.pendingSpawnWorld = spawnLevel.dimension();
		this.pendingSpawnX = spawnPosition.x;
		this.pendingSpawnY = spawnPosition.y;
		this.pendingSpawnZ = spawnPosition.z;
	}

	/**
	 * The saved coordinates stay, but nothing reads them once the tick count is zero.
	 */
	void clearPendingSpawn() {
		this.pendingSpawnTicksRemaining = 0;
		this.pendingSpawnPlayerUuid = null;
		this.pendingSpawnWorld = null;
	}

	void tickPendingSpawn(MinecraftServer server) {
		if (this.pendingSpawnTicksRemaining <= 0 || this.pendingSpawnPlayerUuid == null) {
			return;
		}
		ServerPlayer player = server.getPlayerList().getPlayer(this.pendingSpawnPlayerUuid);
		// A summoner who has logged out or died cancels the spawn.
		if (player == null || !player.isAlive()) {
			this.clearPendingSpawn();
			return;
		}
		// Rounds up to whole seconds: 40 ticks gives 2, 21 gives 2, 20 gives 1 and 1 gives 1.
		int secondsLeft = (this.pendingSpawnTicksRemaining + 19) / 20;
		// The true flag shows the message as an overlay, not in chat.
		player.sendSystemMessage(ImmortalSnailMod.spawnCountdownComponent(secondsLeft), true);
		this.pendingSpawnTicksRemaining--;
		if (this.pendingSpawnTicksRemaining == 0) {
			// Falls back to the player's current level if the recorded dimension is missing or
			// can't be found.
			ServerLevel spawnWorld = this.pendingSpawnWorld != null ? server.getLevel(this.pendingSpawnWorld) : null;
			if (spawnWorld == null) {
				spawnWorld = player.level();
			}
			Vec3 spawnPos = new Vec3(this.pendingSpawnX, this.pendingSpawnY, this.pendingSpawnZ);
			ImmortalSnailMod.completePendingSnailSpawn(server, player, spawnWorld, spawnPos);
			// The tick count is already zero, so clearing these ends the countdown.
			this.pendingSpawnPlayerUuid = null;
			this.pendingSpawnWorld = null;
		}
	}
}
