/*
 * Checks the main menu and its rows through Host: the sound prompt, cursor wrapping, settings,
 * help paging, about, the platform request, sound clips and exiting. Tests run in order of their
 * Order annotations, and exitConfirmBackThenQuit is placed last because it destroys the MIDlet,
 * and Host.boot never starts another one.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest
{
    static boolean musicPlays()
    {
        // Slot 2 of SoundManager.sound holds the menu music.
        return SoundManager.sound[2].getState() == Player.STARTED;
    }

    @Test
    void startsToMenuWithSoundOffThenOn()
    {
        Host.startToMenu(-7);
        assertFalse(SoundManager.soundOn);
        assertFalse(musicPlays());
        // A second start answers the prompt with KEY_NUM5, which turns sound on.
        Host.startToMenu(53);
        assertTrue(SoundManager.soundOn);
        Host.waitFor(MenuTest::musicPlays, "the menu music");
    }

    @Test
    void menuCursorWraps()
    {
        Host.menu();
        while (GameScreen.frameCounter != 0)
            Host.press(-2);
        // From row 0, one move up wraps to row 7; KEY_NUM8 then wraps back to row 0.
        Host.press(-1);
        assertEquals(7, GameScreen.frameCounter);
        Host.press(56);
        assertEquals(0, GameScreen.frameCounter);
    }

    @Test
    void settingsToggleSoundAndCycleDifficulty()
    {
        Host.openRow(3, 4);
        // The first settings row toggles sound, and the music stops and restarts with it.
        Host.press(-5);
        assertFalse(SoundManager.soundOn);
        assertFalse(musicPlays());
        Host.press(-5);
        assertTrue(SoundManager.soundOn);
        assertTrue(musicPlays());
        int level = DuelScreen.speedLevel;
        Host.press(-2, -5);
        assertEquals((level + 1) % 3, DuelScreen.speedLevel);
        // Two more presses on the difficulty row finish the cycle of three levels.
        Host.press(-5, -5);
        assertEquals(level, DuelScreen.speedLevel);
        Host.press(-7);
        Host.waitScene(2);
    }

    @Test
    void helpPagesStopAtBothEnds()
    {
        Host.openRow(5, 5);
        Host.press(-3);
        assertEquals(0, GameScreen.frameCounter);
        // Seven lines per page, rounded up: 15 lines give 14 / 7 + 1 = 3 pages.
        int pages = (GameScreen.helpLines.length - 1) / 7 + 1;
        Host.sleep(300);
        // Two extra presses past the end check that the page count stops at the last page.
        for (int i = 0; i < pages + 2; i++)
            Host.press(-4);
        assertEquals(pages - 1, GameScreen.frameCounter);
        Host.press(-7);
        Host.waitScene(2);
    }

    @Test
    void aboutAndBack()
    {
        Host.openRow(6, 15);
        Host.press(-7);
        Host.waitScene(2);
    }

    @Test
    void moreGamesAsksHostForTheAddress()
    {
        Host.openRow(4, 2);
        // Row 4 keeps the menu scene and sends a platform request, which the host proxy records.
        Host.waitFor(() -> Host.hostCalls.contains("platformRequest http://games.example"), "the request");
        // the menu still takes keys after the request
        Host.openRow(5, 5);
    }

    @Test
    void clipsPlayOnlyWithSoundOn()
    {
        Host.menu();
        Player clip = SoundManager.sound[0];
        List<String> calls = new Vector<>();
        // The proxy records each Player call before passing it on to the real clip.
        SoundManager.sound[0] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
            new Class<?>[] { Player.class }, (proxy, method, args) -> {
                calls.add(method.getName());
                return method.invoke(clip, args);
            });
        try
        {
            SoundManager.soundOn = false;
            SoundManager.play(0);
            assertTrue(calls.isEmpty());
            assertTrue(musicPlays());
            SoundManager.soundOn = true;
            SoundManager.play(0);
            // Starting a clip from the top also stops the menu music.
            assertEquals(List.of("stop", "setMediaTime", "start"), calls);
            assertFalse(musicPlays());
        }
        finally
        {
            SoundManager.sound[0] = clip;
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void exitConfirmBackThenQuit()
    {
        Host.openRow(7, 3);
        Host.press(-7);
        Host.waitScene(2);
        Host.waitFor(MenuTest::musicPlays, "the menu music");
        Host.openRow(7, 3);
        Host.press(-6);
        Host.waitScene(6);
        // Only a key press is sent; the test expects the MIDlet to quit on that press alone.
        Host.display().keyPressed(-7);
        Host.waitFor(() -> GameMIDlet.instance == null, "the MIDlet to quit");
        assertTrue(Host.hostCalls.stream().anyMatch(c -> c.startsWith("notifyDestroyed")));
    }
}
