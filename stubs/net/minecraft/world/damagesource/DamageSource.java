/** Stand-in for Minecraft's DamageSource (the game is not available here). */
package net.minecraft.world.damagesource;

public class DamageSource {
}
