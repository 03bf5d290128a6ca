/** Stand-in for Minecraft's MinecraftServer (the game is not available here): two flat levels, players, commands and saved data. */
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class MinecraftServer {
    public final PrintStream out;
    public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final Map<Identifier, Object> savedData;
    private final GameRules gameRules;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final DimensionDataStorage dataStorage;
    private final PlayerList playerList = new PlayerList();
    private int tickCount;

    // Starts on the world that previous stopped with, or on a new world when previous is null.
    public MinecraftServer(MinecraftServer previous, PrintStream out) {
        this.out = out;
        savedData = previous == null ? new HashMap<>() : previous.savedData;
        gameRules = previous == null ? new GameRules() : previous.gameRules;
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER)) {
            levels.put(key, new ServerLevel(this, key, previous == null ? new HashMap<>() : previous.getLevel(key).blocks));
        }
        dataStorage = new DimensionDataStorage(savedData);
        // Listeners get a null CommandBuildContext and INTEGRATED each time; Minecraft passes a
        // real context, and DEDICATED on a dedicated server.
        CommandRegistrationCallback.EVENT.listeners.forEach(l -> l.register(commands, null, Commands.CommandSelection.INTEGRATED));
        ServerLifecycleEvents.SERVER_STARTED.listeners.forEach(l -> l.accept(this));
    }

    public void tickServer() {
        tickCount++;
        levels.values().forEach(ServerLevel::tick);
        // No START_SERVER_TICK event fires before the levels tick, unlike Fabric.
        ServerTickEvents.END_SERVER_TICK.listeners.forEach(l -> l.accept(this));
    }

    public void stop() {
        // Only saved data is written here; Fabric's SERVER_STOPPING and SERVER_STOPPED events are
        // not fired.
        dataStorage.save();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public int getTickCount() {
        return tickCount;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public static final class PlayerList {
        private final List<ServerPlayer> players = new ArrayList<>();

        public List<ServerPlayer> getPlayers() {
            return players;
        }

        public ServerPlayer getPlayer(UUID id) {
            return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null);
        }
    }
}
