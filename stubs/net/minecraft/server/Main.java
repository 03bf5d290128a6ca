/** Stand-in for the game (Minecraft is not available here): loads the mod as Fabric would, then runs a server from console lines. */
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class Main {
    private static boolean modLoaded;

    private final PrintStream out;
    private final Set<String> ops = new HashSet<>();
    private MinecraftServer server;

    private Main(PrintStream out) {
        loadMod();
        this.out = out;
        this.server = new MinecraftServer(null, out);
    }

    public static void main(String[] args) throws IOException {
        Main main = new Main(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            main.read(line);
        }
    }

    // Runs the lines on a new world and returns what they printed.
    public static String run(String... lines) {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Main main = new Main(new PrintStream(printed, true, StandardCharsets.UTF_8));
        for (String line : lines) {
            main.read(line);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    private static synchronized void loadMod() {
        if (modLoaded) {
            return;
        }
        modLoaded = true;
        JsonObject entrypoints = JsonParser.parseReader(new InputStreamReader(
                        Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("entrypoints");
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) instantiate(name)).onInitialize();
        }
        // Client entrypoints run here too; Fabric Loader runs them only on a physical client,
        // never a dedicated server.
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) instantiate(name)).onInitializeClient();
        }
    }

    private static Object instantiate(JsonElement className) {
        try {
            return Class.forName(className.getAsString()).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void read(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) {
            return;
        }
        try {
            switch (w[0]) {
                case "join" -> {
                    join(server.overworld(), w[1], 0.5, 64, 0.5);
                    if (w.length > 2 && w[2].equals("op")) {
                        ops.add(w[1]);
                    }
                }
                case "tick" -> {
                    for (int i = Integer.parseInt(w[1]); i > 0; i--) {
                        server.tickServer();
                    }
                }
                case "fill" -> {
                    Blocks block = Blocks.valueOf(w[7].toUpperCase());
                    int[] c = new int[6];
                    for (int i = 0; i < 6; i++) {
                        c[i] = Integer.parseInt(w[i + 1]);
                    }
                    for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++) {
                        for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++) {
                            for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) {
                                server.overworld().setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 3);
                            }
                        }
                    }
                }
                case "gamerule" -> {
                    if (!w[2].matches("true|false")) {
                        throw new IllegalArgumentException(w[2]);
                    }
                    server.getGameRules().set(w[1], Boolean.parseBoolean(w[2]));
                }
                case "summon" -> {
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(w[1]));
                    if (type == null) {
                        throw new IllegalArgumentException(w[1]);
                    }
                    Entity entity = type.create(server.overworld());
                    entity.snapTo(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), 0, 0);
                    server.overworld().addFreshEntity(entity);
                }
                case "kill" -> {
                    for (ServerLevel level : server.getAllLevels()) {
                        level.getAllEntities().stream().filter(e -> !(e instanceof ServerPlayer)).forEach(e -> e.kill(level));
                    }
                }
                case "forceload" -> {
                    for (ServerLevel level : server.getAllLevels()) {
                        Set<ChunkPos> forced = level.getForcedChunks();
                        IntSummaryStatistics x = forced.stream().mapToInt(ChunkPos::x).summaryStatistics();
                        IntSummaryStatistics z = forced.stream().mapToInt(ChunkPos::z).summaryStatistics();
                        out.println(level.dimension().identifier() + ": " + forced.size() + " forced chunks" + (forced.isEmpty() ? ""
                                : ", x " + x.getMin() + ".." + x.getMax() + ", z " + z.getMin() + ".." + z.getMax()));
                    }
                }
                case "restart" -> {
                    List<ServerPlayer> online = List.copyOf(server.getPlayerList().getPlayers());
                    server.stop();
                    // Blocks, game rules and saved data carry over to the new server, but
                    // non-player entities and forced chunks do not; a Minecraft restart keeps them
                    // in the saved world.
                    server = new MinecraftServer(server, out);
                    for (ServerPlayer was : online) {
                        join(server.getLevel(was.level().dimension()), was.getName().getString(), was.getX(), was.getY(), was.getZ());
                    }
                }
                case "render" -> render();
                default -> {
                    if (w[0].startsWith("/")) {
                        command(new CommandSourceStack(server, null, server.overworld(), new Vec3(0.5, 64, 0.5), new Permissions(4)), line.trim());
                    } else {
                        playerAction(w, line.trim().substring(w[0].length()).trim());
                    }
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            out.println("Can't read the line: " + line);
        }
    }

    private void join(ServerLevel level, String name, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(server, level, name);
        player.setPos(x, y, z);
        server.getPlayerList().getPlayers().add(player);
    }

    private void playerAction(String[] w, String rest) {
        ServerPlayer player = server.getPlayerList().getPlayers().stream()
                .filter(p -> p.getName().getString().equals(w[0])).findFirst().orElseThrow(IllegalArgumentException::new);
        ServerLevel level = player.level();
        if (rest.startsWith("/")) {
            // Operators get permission level 2 here, while a Minecraft server's default
            // op-permission-level is 4.
            command(new CommandSourceStack(server, player, level, player.position(), new Permissions(ops.contains(w[0]) ? 2 : 0)), rest);
            return;
        }
        switch (w[1]) {
            case "tp" -> {
                ServerLevel to = w.length > 5 ? server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(w[5]))) : level;
                if (to == null) {
                    throw new IllegalArgumentException(w[5]);
                }
                player.teleportTo(to, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            }
            case "attack" -> level.getAllEntities().stream()
                    .filter(e -> e != player && e instanceof LivingEntity && e.isAlive())
                    .min((a, b) -> Double.compare(a.position().distanceToSqr(player.position()), b.position().distanceToSqr(player.position())))
                    .ifPresent(target -> {
                        for (AttackEntityCallback listener : AttackEntityCallback.EVENT.listeners) {
                            // The hand is passed as null here, where Fabric passes the hand the
                            // player attacks with.
                            if (listener.interact(player, level, null, target, null) != InteractionResult.PASS) {
                                return;
                            }
                        }
                        // Each hit deals exactly 1 damage; a Minecraft player's attack damage
                        // comes from attributes and weapon.
                        target.hurtServer(level, new DamageSource(), 1);
                    });
            // Only survival and spectator are read here; Minecraft also has creative and
            // adventure.
            case "gamemode" -> player.setSpectator(switch (w[2]) {
                case "survival" -> false;
                case "spectator" -> true;
                default -> throw new IllegalArgumentException(w[2]);
            });
            case "respawn" -> {
                if (!player.isAlive()) {
                    player.setHealth(player.getMaxHealth());
                    // Respawn here always lands at 0.5 64 0.5 in the overworld, whereas Minecraft
                    // uses the player's respawn point or else the world spawn.
                    player.teleportTo(server.overworld(), 0.5, 64, 0.5);
                }
            }
            case "leave" -> server.getPlayerList().getPlayers().remove(player);
            default -> throw new IllegalArgumentException(w[1]);
        }
    }

    private void command(CommandSourceStack source, String command) {
        try {
            server.commands.execute(command.substring(1), source);
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    @SuppressWarnings("unchecked")
    private void render() {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                EntityRendererProvider<?> provider = EntityRendererRegistry.PROVIDERS.get(entity.getType());
                if (provider != null) {
                    // A new renderer is built for every entity on each render, while Minecraft
                    // builds one per entity type when its resources load.
                    EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) provider.create(new EntityRendererProvider.Context());
                    out.printf("[render] %s at %.2f %.2f %.2f: %s%n", entity.getCustomName() == null ? "unnamed" : entity.getCustomName().getString(),
                            entity.getX(), entity.getY(), entity.getZ(), renderer.render(entity));
                }
            }
        }
    }
}
