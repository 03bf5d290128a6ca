/** Stand-in for Minecraft's MutableComponent (the game is not available here). */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final StringBuilder text;

    MutableComponent(String text) {
        this.text = new StringBuilder(text);
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return this;
    }

    /**
     * Keeps only the text; Minecraft adds the sibling as a styled child.
     */
    public MutableComponent append(Component sibling) {
        return append(sibling.getString());
    }

    public MutableComponent append(String sibling) {
        text.append(sibling);
        return this;
    }

    @Override
    public String getString() {
        return text.toString();
    }
}
