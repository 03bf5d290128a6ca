/** Stand-in for Minecraft's Component (the game is not available here): plain text, styles dropped. */
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    default MutableComponent copy() {
        return new MutableComponent(getString());
    }
}
