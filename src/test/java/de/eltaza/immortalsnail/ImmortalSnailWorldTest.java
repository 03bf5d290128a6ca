package de.eltaza.immortalsnail;

import static de.eltaza.immortalsnail.ImmortalSnailCommandTest.distances;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;

class ImmortalSnailWorldTest {

    @Test
    void chasesTheNearestLivingNonSpectatorThenItsLastPosition() {
        String out = Main.run("join Alex op", "join Steve", "join Bob", "Alex /immortalsnail spawn", "Alex tp 40.5 64 0.5",
                "Steve gamemode spectator", "Steve tp 3.5 64 0.5", "tick 100", "Bob attack",
                "Alex /immortalsnail distance", "tick 20", "Alex /immortalsnail distance", "tick 20", "Alex /immortalsnail distance",
                "Alex tp 0.5 64 0.5 the_nether", "tick 400", "Alex tp 40.5 64 0.5 overworld", "Alex /immortalsnail distance");

        double[] d = distances(out);
        assertTrue(out.contains("[Alex] Bob was claimed by The Immortal Snail."), out);
        assertEquals(2.2, d[0] - d[1], 0.15, out);
        assertEquals(2.2, d[1] - d[2], 0.15, out);
        assertTrue(d[3] < 0.6, out);
    }

    @Test
    void killsAPlayerItTouchesOnceItsFirst55TicksArePast() {
        String early = Main.run("join Steve op", "join Alex", "Alex tp 100.5 64 0.5", "Steve /immortalsnail spawn", "tick 154");
        String late = Main.run("join Steve op", "join Alex", "Alex tp 100.5 64 0.5", "Steve /immortalsnail spawn", "tick 155");

        assertFalse(early.contains("claimed"), early);
        assertTrue(late.endsWith("[Steve] Steve was claimed by The Immortal Snail.\n[Alex] Steve was claimed by The Immortal Snail.\n"), late);
    }

    @Test
    void strikesBackAtAnAttackerButNotASpectator() {
        String out = Main.run("join Steve op", "join Alex", "Steve /immortalsnail spawn", "Steve tp 40.5 64 0.5", "tick 100",
                "Alex gamemode spectator", "Alex attack", "Alex gamemode survival", "Alex attack");

        assertTrue(out.endsWith("within 30 blocks of you — run.\n"
                + "[Steve] Alex was claimed by The Immortal Snail.\n[Alex] Alex was claimed by The Immortal Snail.\n"), out);
    }

    @Test
    void cannotBeKilled() {
        String out = Main.run("join Steve op", "Steve /immortalsnail spawn", "Steve tp 0.5 64 0.5 the_nether", "tick 100", "kill", "tick 1", "render");

        assertTrue(out.contains("[render] Immortal Snail at 0.50 64.00 0.50:"), out);
    }

    @Test
    void breaksThroughAWallWhenGriefingIsOnAndCreditsTheNearestPlayer() {
        String[] lines = {"join Steve op", "Steve /immortalsnail spawn", "Steve tp 20.5 64 0.5", "fill 10 64 -5 10 67 5 stone", "", "tick 300",
                "Steve /immortalsnail stats", "Steve /immortalsnail distance"};
        String on = Main.run(lines);
        lines[4] = "gamerule mobGriefing false";
        String off = Main.run(lines);

        assertTrue(on.contains("[Steve] Steve was claimed by The Immortal Snail."), on);
        assertTrue(on.contains("(credited to you; nearest in-dimension at break time): 2\n"), on);
        assertFalse(off.contains("claimed"), off);
        assertTrue(off.endsWith("(credited to you; nearest in-dimension at break time): 0\n"
                + "[Steve] Immortal Snail — distance from you: 11.0 blocks (3D), horizontal 11.0 blocks.\n"), off);
    }

    @Test
    void warnsEachTimeAPlayerComesWithin30Blocks() {
        String out = Main.run("join Steve op", "join Alex", "Alex tp 100.5 64 0.5", "Steve /immortalsnail spawn", "Steve tp 0.5 64 0.5 the_nether",
                "tick 100", "Alex tp 31.5 64 0.5", "tick 1", "Alex tp 29.5 64 0.5", "tick 1", "tick 1", "Alex tp 100.5 64 0.5", "tick 1",
                "Alex tp 25.5 64 0.5", "tick 1");

        assertEquals(2, out.split("\\[Alex] The Immortal Snail is now within 30 blocks of you — run.", -1).length - 1, out);
    }

    @Test
    void swimsUpInWater() {
        String out = Main.run("join Steve op", "fill -3 50 -3 3 63 30 water", "Steve /immortalsnail spawn", "Steve tp 0.5 64 40.5", "tick 160",
                "Steve /immortalsnail distance");

        assertTrue(out.matches("(?s).*distance from you: (\\S+) blocks \\(3D\\), horizontal \\1 blocks.*"), out);
    }

    @Test
    void triesForTheSurfaceAfter200TicksWithoutMoving() {
        String out = Main.run("join Steve op", "Steve /immortalsnail spawn", "Steve tp 0.5 64 0.5 the_nether", "tick 301", "render", "tick 1", "render");

        assertTrue(out.contains("[render] Immortal Snail at 0.50 64.00 0.50:"), out);
        assertTrue(out.contains("[render] Immortal Snail at 0.50 64.42 0.50:"), out);
    }
}
