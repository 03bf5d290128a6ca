/** Stand-in for Minecraft's CommandBuildContext (the game is not available here). */
package net.minecraft.commands;

public interface CommandBuildContext {
}
