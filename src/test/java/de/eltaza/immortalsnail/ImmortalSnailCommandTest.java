package de.eltaza.immortalsnail;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;

class ImmortalSnailCommandTest {

    @Test
    void spawnCountsDownThenSummonsTheSnail() {
        String out = Main.run("join Steve op", "Steve /immortalsnail spawn", "tick 100", "hello");

        assertTrue(out.contains("[Steve actionbar] Immortal Snail in 5s — RUN!\n"
                + "[Steve actionbar] Immortal Snail in 4s — RUN!\n"
                + "[Steve actionbar] Immortal Snail in 3s — RUN!\n"
                + "[Steve actionbar] Immortal Snail in 2s — RUN!\n"
                + "[Steve actionbar] Immortal Snail in 1s — RUN!\n"
                + "[Steve] The Immortal Snail has been summoned. Run. Summoner: Steve\n"), out);
        assertTrue(out.endsWith("Can't read the line: hello\n"), out);
    }
}
