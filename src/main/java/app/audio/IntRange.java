package app.audio;

import app2.AppHost;

/**
 * A start and end pair with no rule on their order.
 */
public final class IntRange extends AppHost {
    public int min;
    public int max;
}
