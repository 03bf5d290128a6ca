/** Stand-in for Minecraft's Attributes (the game is not available here). */
package net.minecraft.world.entity.ai.attributes;

public enum Attributes {
    FOLLOW_RANGE, KNOCKBACK_RESISTANCE, STEP_HEIGHT, MOVEMENT_SPEED, MAX_HEALTH
}
