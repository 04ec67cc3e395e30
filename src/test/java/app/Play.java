/*
 * Runs a script of steps from the "play" system property against the Game driver and prints a
 * snapshot at the start and after each step. Steps are split on ';' and then on whitespace, and
 * the first word picks the Game call. show reports the scene state, play details when a play
 * screen is up, mute, buttons, sounds, stored files and GL draws. Sound plays and GL draws are
 * printed as the change since the previous snapshot, so show must run once after every step for
 * each count to belong to that step.
 */
package app;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.game.MainScene;
import app.game2.GameScreen;
import device.StandInGL;
import sound.SoundManager;

/**
 * Starts the game and plays a script of steps, printing what the game shows after each:
 *   mvn -q test -Dtest=Play -Dplay="button 2; button 1; button 2; frames 30"
 * Steps (coordinates are the game's logical screen): frames N, tap X Y, drag X1 Y1 X2 Y2,
 * button ID (tap control ID of the view on screen), pause, resume, restart.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    /**
     * Totals of GL draws and sound plays at the previous snapshot, updated by show after each
     * print.
     */
    private int draws;
    private int plays;

    @Test
    public void play() {
        Game game = new Game();
        show("start", game);
        String script = System.getProperty("play", "");
        // An empty property splits into one empty step, and ";;" or a trailing ';' also yields
        // empty steps; each of these reaches the "" case.
        for (String step : script.split(";")) {
            String[] w = step.trim().split("\\s+");
            switch (w[0]) {
                // Skips show too, so a blank step prints nothing.
                case "" -> { continue; }
                case "frames" -> game.frames(Integer.parseInt(w[1]));
                case "tap" -> game.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                case "drag" -> game.drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), 10);
                case "button" -> game.button(Integer.parseInt(w[1]));
                case "pause" -> game.pause();
                case "resume" -> game.resume();
                case "restart" -> game.restart();
                // A step with too few numbers throws ArrayIndexOutOfBoundsException and a
                // non-number throws NumberFormatException, so a bad script fails the test as a bad
                // word does.
                default -> throw new IllegalArgumentException("unknown step: " + step);
            }
            show(step.trim(), game);
        }
    }

    private void show(String step, Game game) {
        MainScene s = game.scene();
        StringBuilder out = new StringBuilder("> " + step + "\n  state " + s.state);
        GameScreen p = s.playScene;
        // Play details only make sense in state 2 with a play screen; phase 8 also prints its
        // chapter and screen.
        if (s.state == 2 && p != null) {
            out.append(" phase ").append(p.phase).append(p.pauseOpen ? " (paused)" : "")
                    .append(" gun ").append(p.stage).append(" level ").append(p.weapon)
                    .append(" coins ").append(s.gameData.getStoreValue(0))
                    .append(" charge ").append(s.gameData.getStoreValue(1))
                    .append(" enemies ").append(((app.audio.ObjectList) p.fontGroup.buckets.getItem(1)).size())
                    .append(" home ").append(s.gameData.homeIdList.size());
            if (p.phase == 8) {
                out.append(" chapter ").append(p.chapter).append(" screen ").append(p.screenState);
            }
        }
        out.append(" muted ").append(s.gameData.intData.get(10));
        out.append("\n  buttons ").append(game.buttons());
        SoundManager sound = SoundManager.getInstance();
        out.append("\n  sounds ").append(sound.plays - plays).append(" played, last ").append(sound.lastPlayed)
                .append(", music ").append(sound.music != null && sound.music.isPlaying() ? "playing" : "off");
        plays = sound.plays;
        StringBuilder files = new StringBuilder();
        // Lists every file in the app's files directory with its size, so a step that writes a
        // save shows it here.
        for (File f : game.activity.getFilesDir().listFiles()) {
            files.append(' ').append(f.getName()).append(" (").append(f.length()).append(')');
        }
        out.append("\n  files").append(files);
        out.append("\n  gl draws ").append(StandInGL.draws - draws).append(" (total ").append(StandInGL.draws).append(')');
        draws = StandInGL.draws;
        System.out.println(out);
    }
}
