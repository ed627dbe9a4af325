import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Boots the real MIDlet once per test JVM in MicroEmulator at 240x320 and drives it through the
 * device's key queue, as a phone would. Calls from the MIDlet to the host are recorded in hostCalls.
 */
final class Host
{
    static GameMIDlet midlet;
    static final List<String> hostCalls = new Vector<>();

    static synchronized void boot()
    {
        if (midlet != null)
            return;
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "240", "320", "GameMIDlet" });
        midlet = GameMIDlet.instance;
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
            Host.class.getClassLoader(), new Class<?>[] { MicroEmulator.class }, (proxy, m, args) -> {
                hostCalls.add(m.getName() + (args == null ? "" : " " + args[0]));
                return m.invoke(host, args);
            }));
        waitFor(() -> display().getCurrent() == GameScreen.instance, "GameScreen shown");
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void press(int... keys)
    {
        for (int key : keys)
        {
            display().keyPressed(key);
            display().keyReleased(key);
        }
        // keys are queued: wait until the game has handled them
        run(() -> {});
    }

    /** Runs a step on the display's event thread, after the keys queued so far, and waits for it. */
    static void run(Runnable step)
    {
        CountDownLatch done = new CountDownLatch(1);
        GameMIDlet.display.callSerially(() -> {
            step.run();
            done.countDown();
        });
        waitFor(() -> done.getCount() == 0, "the event thread");
    }

    static void waitScene(int scene)
    {
        waitFor(() -> GameScreen.sceneId == scene, "scene " + scene);
    }

    static void waitFor(BooleanSupplier done, String what)
    {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + " in scene " + GameScreen.sceneId);
            sleep(20);
        }
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Answers the sound prompt with the given key and follows the splash to the main menu. */
    static void startToMenu(int answer)
    {
        boot();
        if (GameScreen.sceneId != 24)
        {
            // a second start: as on a phone, nothing plays yet
            SoundManager.stopAll();
            GameScreen.setScene((byte) 24);
        }
        press(answer);
        waitScene(0);
        waitFor(() -> GameScreen.frameCounter > 3, "the prompt");
        press(48);
        waitScene(2);
        waitFor(() -> GameScreen.animFrame >= 15, "the menu");
    }

    /** Waits for the main menu to take keys, starting the game first or going back to the menu. */
    static void menu()
    {
        if (midlet == null)
            startToMenu(-6);
        if (GameScreen.sceneId != 2)
            run(() -> GameScreen.setScene((byte) 2));
        waitFor(() -> GameScreen.animFrame >= 15, "the menu");
    }

    /** Selects a main-menu row with the keys and waits for the scene it opens. */
    static void openRow(int row, int scene)
    {
        menu();
        for (int presses = 0; GameScreen.frameCounter != row; presses++)
        {
            if (presses == 8)
                fail("the menu cursor does not move");
            press(-2);
        }
        press(-5);
        waitScene(scene);
    }

    /** Opens a mode's character select, picks the cells in turn and waits for the fight to start. */
    static void fight(int row, int... cells)
    {
        openRow(row, 12);
        for (int cell : cells)
        {
            while (GameScreen.cursor != cell)
                press(-4);
            press(53);
        }
        waitFight();
    }

    /** Waits until the fight scene runs a round that takes the player's keys. */
    static void waitFight()
    {
        waitScene(7);
        waitFor(() -> DuelScreen.roundState == 2 && DuelScreen.nextRoundState == 2, "the fight");
    }

    /** Knocks a fighter out through the game's own damage path. */
    static void knockOut(int side)
    {
        run(() -> {
            Fighter f = DuelScreen.fighters[side];
            // a guarding fighter absorbs the first hits
            while (f.health > 0)
                f.takeDamage(f.health, 0);
        });
    }
}
