/** Stand-in for Minecraft's DataFixTypes (the game is not available here). */
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
