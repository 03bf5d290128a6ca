/** Stand-in for Minecraft's ServerPlayer (the game is not available here): an offline player whose messages the console prints. */
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class ServerPlayer extends LivingEntity {
    private static final EntityType<ServerPlayer> TYPE = new EntityType<>(null, EntityDimensions.fixed(0.6F, 1.8F));

    private final MinecraftServer server;
    private final String name;
    private boolean spectator;
    private String lastActionBar;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(TYPE, level);
        this.server = server;
        this.name = name;
        setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public Component getName() {
        return Component.literal(name);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    public boolean isSpectator() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
    }

    @Override
    public void kill(ServerLevel level) {
        setHealth(0);
    }

    /**
     * An unchanged action bar text is not printed again; Minecraft sends each one.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        String text = message.getString();
        if (!overlay) {
            server.out.println("[" + name + "] " + text);
        } else if (!text.equals(lastActionBar)) {
            lastActionBar = text;
            server.out.println("[" + name + " actionbar] " + text);
        }
    }
}
