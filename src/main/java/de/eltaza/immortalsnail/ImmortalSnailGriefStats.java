/*
 * Keeps a per-player tally of blocks broken by the snail and stores it with the overworld's saved
 * data, so it survives restarts. get looks up or creates the one instance through TYPE. The codec
 * turns the whole object into one compound tag and back; its "blocksBrokenByPlayer" child holds
 * UUID strings as keys and int counts as values. addBrokenForNearestPlayer credits the closest
 * living non-spectator in the given level and marks the data dirty so it gets written. getBroken
 * reads a tally back and returns 0 for players never credited.
 */
package de.eltaza.immortalsnail;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/**
 * World-saved counter: blocks broken by the snail, credited to the nearest living non-spectator player
 * in the given world at the moment of the break.
 */
final class ImmortalSnailGriefStats extends SavedData {

    private static final String DATA_NAME = "immortal_snail_grief";

    /**
     * Reading goes through readFromRootTag and writing through writeRootTag, so the stored form is
     * exactly the compound built by writeFields.
     */
    public static final Codec<ImmortalSnailGriefStats> CODEC =
            CompoundTag.CODEC.xmap(ImmortalSnailGriefStats::readFromRootTag, ImmortalSnailGriefStats::writeRootTag);

    /**
     * The no-argument constructor supplies an empty tally when the world has nothing stored yet.
     */
    public static final SavedDataType<ImmortalSnailGriefStats> TYPE =
            new SavedDataType<>(
                    Identifier.fromNamespaceAndPath(ImmortalSnailMod.MOD_ID, "grief_stats"),
                    ImmortalSnailGriefStats::new,
                    CODEC,
                    DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final Map<UUID, Integer> blocksBrokenByPlayer = new HashMap<>();

    /**
     * Always kept in the overworld's storage, whichever level the break happens in, so the server
     * has a single tally.
     */
    static ImmortalSnailGriefStats get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return overworld.getDataStorage().computeIfAbsent(TYPE);
    }

    private ImmortalSnailGriefStats() {
    }

    private static ImmortalSnailGriefStats readFromRootTag(CompoundTag nbt) {
        ImmortalSnailGriefStats s = new ImmortalSnailGriefStats();
        s.readFields(nbt);
        return s;
    }

    private CompoundTag writeRootTag() {
        CompoundTag nbt = new CompoundTag();
        writeFields(nbt);
        return nbt;
    }

    private void readFields(CompoundTag nbt) {
        // Old or empty data without the key leaves the map empty rather than failing.
        if (!nbt.contains("blocksBrokenByPlayer")) {
            return;
        }
        CompoundTag map = nbt.getCompoundOrEmpty("blocksBrokenByPlayer");
        for (String key : map.keySet()) {
            try {
                // Keys that do not parse as a UUID throw and are skipped. A value that is not an
                // int is read as 0.
                UUID id = UUID.fromString(key);
                blocksBrokenByPlayer.put(id, map.getIntOr(key, 0));
            } catch (IllegalArgumentException ignored) {
                // skip invalid keys
            }
        }
    }

    private void writeFields(CompoundTag nbt) {
        CompoundTag map = new CompoundTag();
        for (Map.Entry<UUID, Integer> e : blocksBrokenByPlayer.entrySet()) {
            map.putInt(e.getKey().toString(), e.getValue());
        }
        nbt.put("blocksBrokenByPlayer", map);
    }

    int getBroken(ServerPlayer player) {
        return blocksBrokenByPlayer.getOrDefault(player.getUUID(), 0);
    }

    void addBrokenForNearestPlayer(ServerLevel world, Vec3 at, int amount) {
        // Zero or negative amounts are ignored, so stored counts only grow.
        if (amount <= 0) {
            return;
        }
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : world.players()) {
            if (!p.isAlive() || p.isSpectator()) {
                continue;
            }
            double d = p.position().distanceToSqr(at);
            // Strict less-than means that on a tie, the player met first in the level's player
            // list gets the credit.
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        // With no living non-spectator in this level, the break is credited to nobody and nothing
        // is marked dirty.
        if (nearest == null) {
            return;
        }
        int cur = blocksBrokenByPlayer.getOrDefault(nearest.getUUID(), 0);
        blocksBrokenByPlayer.put(nearest.getUUID(), cur + amount);
        // Marking dirty is what makes storage write the new count at the next save; without it,
        // the increment would be lost on restart.
        setDirty();
    }
}
