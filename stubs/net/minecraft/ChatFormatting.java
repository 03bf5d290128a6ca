/** Stand-in for Minecraft's ChatFormatting (the game is not available here). */
package net.minecraft;

public enum ChatFormatting {
    RED, DARK_RED, GOLD, GRAY, WHITE, GREEN, DARK_GREEN, AQUA, LIGHT_PURPLE, BOLD
}
