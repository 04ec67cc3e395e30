/*
 * Checks two behaviours of TextScroller on an 800x480 screen. First, a touch drag inside its
 * painted box moves the private scrollOffset by the drag distance. Second, a backtick whose
 * following letters are not read as a colour code keeps that text, code letter included, as the
 * first word of the first line. Private fields are read by reflection.
 */
package ui.text;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.GlCanvas;
import app.audio.MString;
import app.audio.ScreenSize;
import app.audio.TouchInput;
import device.StandInGL;

@RunWith(RobolectricTestRunner.class)
public class TextScrollerTest {
    @Test
    public void aDragInsideTheBoxScrollsTheText() throws Exception {
        ScreenSize.setScreenSize(800, 480);
        GlCanvas canvas = new GlCanvas();
        canvas.gl2 = StandInGL.create();
        TextScroller text = new TextScroller();
        text.setSmoothMode(14, 4, -1, 0, 0, 6, 14);
        text.setSize(200, 40);
        text.setText(new MString("one|two|three|four|five|six|seven|eight"));
        text.paint(canvas, 10, 10);

        TouchInput.press(50, 40);
        text.handleInput();
        TouchInput.reset();
        TouchInput.move(50, 20);
        text.handleInput();
        TouchInput.reset();

        Field offset = TextScroller.class.getDeclaredField("scrollOffset");
        offset.setAccessible(true);
        // The move from y 40 to y 20 is a 20 px drag upward, which gives an offset of -20.
        assertEquals(-20, offset.getInt(text));
        // TouchInput is used through static calls, so the release and reset keep this touch from
        // carrying into the other test.
        TouchInput.release(50, 20);
        TouchInput.reset();
    }

    @Test
    public void aColourCodeWithLettersBeyondFIsShownAsText() throws Exception {
        ScreenSize.setScreenSize(800, 480);
        // No paint happens here; the lines are read straight after setText.
        new GlCanvas();
        Field lines = TextScroller.class.getDeclaredField("lines");
        lines.setAccessible(true);
        for (String markup : new String[] {"`cyellow sun", "`bpurple sky"}) {
            TextScroller text = new TextScroller();
            text.setSmoothMode(14, 4, -1, 0, 0, 6, 14);
            text.setSize(200, 40);
            text.setText(new MString(markup));
            assertEquals(markup.substring(1), ((TextLine[]) lines.get(text))[0].words[0].text);
        }
    }
}
