/*
 * Shows the countdown prompt for a shop item by passing a per-item countdown and title to
 * TaskDispatcher.schedule.
 */
package app.game2;

import app2.AppHost;
import app.audio.MString;
import task.TaskDispatcher;

public final class ItemPanel extends AppHost {
    /**
     * Last item shown, kept between calls so that -1 can reopen it.
     */
    public static int currentItem;

    public static void showItemDialog(int itemId) {
        int countdown;
        MString title;

        // -1 keeps the previous item, so showItemDialog(2) followed by showItemDialog(-1)
        // schedules countdown 29 both times.
        if (itemId != -1) {
            currentItem = itemId;
        }
        title = new MString();
        switch (currentItem) {
            case 1 -> {
                countdown = 20;
                title = new MString("\u52a0\u7279\u6797\u673a\u70ae");
            }
            case 2 -> {
                countdown = 29;
                title = new MString("\u91cd\u578b\u69b4\u5f39\u70ae");
            }
            case 3 -> {
                countdown = 10;
                title = new MString("\u66f4\u591a\u7684\u91d1\u5e01");
            }
            case 11 -> {
                countdown = 8;
                title = new MString("\u5347\u7ea7\u5893\u5730");
            }
            // Items 11 to 14 share one title and differ only in countdown: 8, 18, 28 and 30.
            case 12 -> {
                countdown = 18;
                title = new MString("\u5347\u7ea7\u5893\u5730");
            }
            case 13 -> {
                countdown = 28;
                title = new MString("\u5347\u7ea7\u5893\u5730");
            }
            case 14 -> {
                countdown = 30;
                title = new MString("\u5347\u7ea7\u5893\u5730");
            }
            case 21 -> {
                countdown = 1;
                // Items 21 to 26 have titles that begin with a number, and their countdowns double
                // from 1 to 16, then jump to 30.
                title = new MString("90\u91d1\u5e01");
            }
            case 22 -> {
                countdown = 2;
                title = new MString("200\u91d1\u5e01");
            }
            case 23 -> {
                countdown = 4;
                title = new MString("500\u91d1\u5e01");
            }
            case 24 -> {
                countdown = 8;
                title = new MString("1200\u91d1\u5e01");
            }
            case 25 -> {
                countdown = 16;
                title = new MString("3000\u91d1\u5e01");
            }
            case 26 -> {
                countdown = 30;
                title = new MString("9000\u91d1\u5e01");
            }
            // Unknown ids, and -1 before any item was chosen, schedule countdown 0 with an empty
            // title.
            default -> countdown = 0;
        }
        // The third argument is always an empty string.
        TaskDispatcher.getInstance().schedule(countdown, title, new MString());
    }
}
