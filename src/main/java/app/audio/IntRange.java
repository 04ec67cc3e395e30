package app.audio;

import app2.AppHost;

/**
 * A width and height pair.
 */
public final class IntRange extends AppHost {
    public int width;
    public int height;
}
