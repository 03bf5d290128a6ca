/** Stand-in for Minecraft's PathType (the game is not available here). */
package net.minecraft.world.level.pathfinder;

public enum PathType {
    LAVA, WATER, WATER_BORDER, FIRE, FIRE_IN_NEIGHBOR, DAMAGING, DAMAGING_IN_NEIGHBOR, BIG_MOBS_CLOSE_TO_DANGER
}
