/*
 * Drives the booted game through Host to check the arcade, free and training modes, the fighting
 * controls, the CPU, hits and round ends, the clash, pausing and the in-game menu. Every test
 * shares the one MIDlet and the static state of GameScreen and DuelScreen, so each one reaches its
 * start through Host.openRow or Host.fight, which return to main menu scene 2 first. Changes to
 * fighters go through Host.run, so they happen on the event thread between game steps and not
 * during one.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class FightTest
{
    /**
     * Slot 0 of DuelScreen.fighters is the side the keys move.
     */
    static Fighter player()
    {
        return DuelScreen.fighters[0];
    }

    static Fighter cpu()
    {
        return DuelScreen.fighters[1];
    }

    /** The states a fighter passes through in the given time. */
    static Set<Integer> statesOf(Fighter f, long ms)
    {
        // Samples about every 5 ms, so a state that lasts less than that can be missed; callers
        // check for states that are present, not for the order they came in.
        Set<Integer> seen = new HashSet<>();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            seen.add((int) f.state);
            Host.sleep(5);
        }
        return seen;
    }

    @Test
    void arcadeRefusesLockedCellsAndWinsThroughTheSequence()
    {
        // Row 0 opens character select scene 12; cell 5 must be locked at this point, because the
        // pick below leaves the scene unchanged.
        Host.openRow(0, 12);
        while (GameScreen.cursor != 5)
            Host.press(-4);
        Host.press(53);
        assertEquals(12, GameScreen.sceneId);
        Host.fight(0, 0);
        assertEquals(1, cpu().characterType);
        // Two round wins take the match (see arcadeLostAfterTwoRounds), so starting from one win
        // lets a single knockout end the bout.
        Host.run(() -> player().roundWins = 1);
        Host.knockOut(1);
        Host.waitScene(13);
        Host.waitFight();
        assertEquals(2, cpu().characterType);
        // the sixth bout
        GameScreen.instance.sequenceIndex = 6;
        Host.run(() -> player().roundWins = 1);
        Host.knockOut(1);
        Host.waitScene(25);
        // the save follows the scene change in the same paint: wait for that paint to end
        Host.run(() -> {});
        assertEquals(1, DuelScreen.progress[1][0]);
        // a new start loads the saved unlock
        DuelScreen.progress[1][0] = 0;
        assertTrue(new DuelScreen().loadProgress());
        assertEquals(1, DuelScreen.progress[1][0]);
        Host.press(-6);
        Host.waitScene(2);
    }

    @Test
    void arcadeLostAfterTwoRounds()
    {
        Host.fight(0, 0);
        Host.knockOut(0);
        // The knockout ends round one without ending the match; roundFrame counts finished rounds.
        Host.waitFor(() -> DuelScreen.roundFrame == 1, "the second round");
        Host.waitFight();
        assertEquals(1, cpu().roundWins);
        Host.knockOut(0);
        Host.waitScene(26);
        Host.press(-7);
        Host.waitScene(2);
    }

    @Test
    void freeModePicksUndoAndMirrorMatch()
    {
        // Row 1 is the free mode; cell 0 is picked, then the right soft key undoes the pick
        // without leaving select.
        Host.openRow(1, 12);
        while (GameScreen.cursor != 0)
            Host.press(-4);
        Host.press(53);
        assertEquals(0, GameScreen.firstPick);
        Host.press(-7);
        assertEquals(-1, GameScreen.firstPick);
        assertEquals(12, GameScreen.sceneId);
        Host.press(53, 53);
        Host.waitFight();
        // Both sides picked cell 0: the copy keeps character type 0 but uses image 85 instead of
        // 45.
        assertEquals(0, cpu().characterType);
        assertEquals(85, cpu().imageId);
        int[] base = new int[1];
        int[] copy = new int[1];
        Renderer.getImage(45).getRGB(base, 0, 1, 0, 0, 1, 1);
        Renderer.getImage(85).getRGB(copy, 0, 1, 0, 0, 1, 1);
        // Alpha is masked off, so only the colour of the top-left pixel is compared.
        assertNotEquals(base[0] & 0xffffff, copy[0] & 0xffffff);
        Host.run(() -> player().roundWins = 1);
        Host.knockOut(1);
        Host.waitScene(25);
    }

    @Test
    void trainingOpponentStandsAndRefills()
    {
        // Row 2 is training. Halving the CPU's health must be refilled to full, after which the
        // CPU stays in state 0 and the round clock does not move.
        Host.fight(2, 0);
        int clock = DuelScreen.roundTimer;
        Host.run(() -> cpu().health = cpu().maxHealth / 2);
        Host.waitFor(() -> cpu().health == cpu().maxHealth, "the refill");
        assertEquals(Set.of(0), statesOf(cpu(), 1500));
        assertEquals(clock, DuelScreen.roundTimer);
    }

    @Test
    void controlsWalkDashJumpAttackAndSkills()
    {
        Host.fight(2, 0);
        int x = player().posX;
        // KEY_NUM6 is held to walk toward larger posX, then released.
        Host.display().keyPressed(54);
        Host.waitFor(() -> player().posX > x, "a walk");
        Host.display().keyReleased(54);
        Host.waitFor(() -> player().state == 0, "the stop");
        // Tapping KEY_NUM4 twice must pass through state 14.
        Host.press(52, 52);
        assertTrue(statesOf(player(), 500).contains(14));
        Host.waitFor(() -> player().state == 0, "the dash end");
        Host.press(50);
        // The jump counts once the feet rise more than 45 px above the bottom of the screen.
        Host.waitFor(() -> player().posY < GameScreen.screenHeight - 45, "a jump");
        Host.press(53);
        Host.waitFor(() -> player().state == 12, "the air attack");
        Host.waitFor(() -> player().state == 0, "the landing");
        // Holding KEY_NUM5 must run the chain through states 7, 16 and 17 within 2.5 s.
        Host.display().keyPressed(53);
        assertTrue(statesOf(player(), 2500).containsAll(Set.of(7, 16, 17)));
        Host.display().keyReleased(53);
        Host.waitFor(() -> player().state == 0, "the chain end");
        int ammo = player().ammo;
        Host.press(55);
        assertEquals(ammo - 1, player().ammo);
        Host.waitFor(() -> player().state == 8, "the first skill");
        Host.waitFor(() -> player().state == 0, "the skill end");
        // With no ammo left, KEY_NUM8 must start no skill, so the player stays in state 0.
        Host.run(() -> player().ammo = 0);
        Host.press(56);
        assertTrue(statesOf(player(), 500).equals(Set.of(0)));
    }

    @Test
    void cpuMovesAndAttacks()
    {
        // Free mode with both picks on cell 0 gives a CPU opponent that should walk and then enter
        // one of the listed attack states.
        Host.fight(1, 0, 0);
        int x = cpu().posX;
        Host.waitFor(() -> cpu().posX != x, "the CPU to move");
        Host.waitFor(() -> Set.of(7, 8, 9, 10, 12, 16, 17).contains((int) cpu().state), "a CPU attack");
    }

    /** Walks the player up to the opponent, who is told not to think. */
    static void closeIn()
    {
        Host.run(() -> {
            // The huge cooldown stops the CPU from choosing actions, so only the player moves.
            cpu().thinkCooldown = 1000000;
            cpu().setIdle();
        });
        Host.waitFor(() -> cpu().state == 0, "the CPU to stand");
        Host.display().keyPressed(54);
        // Expects the player on the left: the gap is taken as CPU x minus player x.
        Host.waitFor(() -> cpu().posX - player().posX < 45, "the player to close in");
        Host.display().keyReleased(54);
        Host.waitFor(() -> player().state == 0, "the stop");
    }

    @Test
    void hitsChargeAndRoundsEndByTimeOutAndKnockout()
    {
        Host.fight(1, 0, 0);
        // at full health each health bar keeps to its 96 px strip
        List<Integer> bars = new Vector<>();
        Host.run(() -> {
            // The HUD is queued into the renderer and the queue is cut back to its old length, so
            // these extra draws never reach the screen.
            int from = Renderer.queueCount;
            GameScreen.instance.board.drawHud(0, 0);
            for (int i = from; i < Renderer.queueCount; i++)
                if (Renderer.imageIndex[Renderer.drawOrder[i]] == 32 && Renderer.posY[Renderer.drawOrder[i]] == 13)
                    bars.add((int) Renderer.srcWidth[Renderer.drawOrder[i]]);
            Renderer.queueCount = (short) from;
        });
        assertEquals(List.of(96, 96, 96, 96), bars);
        closeIn();
        Host.run(() -> {
            // The meter is one step below full, so the first hit fills it; that adds one ammo, 2
            // becoming 3.
            player().chargeMeter = player().chargeMax - 1;
            player().ammo = 2;
        });
        Host.display().keyPressed(53);
        Host.waitFor(() -> cpu().health < cpu().maxHealth, "a hit");
        Host.display().keyReleased(53);
        assertEquals(3, player().ammo);
        // Setting the clock to 1 forces a time-out; the undamaged player is ahead and gets the
        // round.
        Host.run(() -> DuelScreen.roundTimer = 1);
        Host.waitFor(() -> DuelScreen.roundFrame == 1, "the time-out");
        assertEquals(1, player().roundWins);
        Host.waitFight();
        // A new round restarts the clock, so it is well above its old value of 1.
        assertTrue(DuelScreen.roundTimer > 980);
        Host.knockOut(0);
        Host.waitFor(() -> DuelScreen.roundFrame == 2, "the knockout");
        assertEquals(1, cpu().roundWins);
    }

    @Test
    void clashGoesToWhoMashesMoreThanTheDifficulty()
    {
        Host.fight(1, 0, 0);
        // One press above the threshold for the difficulty: at speedLevel 1 that is 15 + 1 = 16.
        int presses = new int[] { 10, 15, 20 }[DuelScreen.speedLevel] + 1;
        for (int round = 0; round < 2; round++)
        {
            closeIn();
            // In round 0 the player mashes and the CPU should lose; in round 1 there are no
            // presses, so the player should lose.
            Fighter loser = round == 0 ? cpu() : player();
            int ammo = loser.ammo;
            Host.run(() -> {
                // Both sides attacking at once produce clash state 23; the loser moves to state 24
                // and pays one ammo.
                player().setState((byte) 7);
                cpu().setState((byte) 7);
            });
            Host.waitFor(() -> player().state == 23, "the clash");
            for (int i = 0; round == 0 && i < presses; i++)
                Host.press(53);
            Host.waitFor(() -> loser.state == 24, "the clash to end");
            assertEquals(ammo - 1, loser.ammo);
            Host.waitFor(() -> loser.state == 0, "the stagger to end");
        }
    }

    @Test
    void pauseByRightSoftAndByLosingTheScreen()
    {
        Host.fight(2, 0);
        Host.press(-7);
        assertEquals(9, GameScreen.sceneId);
        Host.press(-7);
        assertEquals(7, GameScreen.sceneId);
        // Losing the screen must pause, the same as the right soft key.
        Host.run(() -> GameScreen.instance.hideNotify());
        assertEquals(9, GameScreen.sceneId);
        Host.press(-7);
        assertEquals(7, GameScreen.sceneId);
    }

    @Test
    void inGameMenuRows()
    {
        Host.fight(2, 0);
        // The left soft key opens in-game menu 16; each key group below opens a row and checks the
        // scene it leads to.
        Host.press(-6);
        assertEquals(16, GameScreen.sceneId);
        Host.press(-2, -5);
        assertEquals(4, GameScreen.sceneId);
        Host.press(-7);
        assertEquals(16, GameScreen.sceneId);
        Host.press(-2, -2, -5);
        assertEquals(5, GameScreen.sceneId);
        Host.press(-7, -5);
        assertEquals(7, GameScreen.sceneId);
        Host.press(-6, -1, -5);
        assertEquals(8, GameScreen.sceneId);
        Host.press(-7);
        assertEquals(16, GameScreen.sceneId);
        // The last row leaves the fight for main menu 2.
        Host.press(-1, -5, -6);
        Host.waitScene(2);
    }
}
