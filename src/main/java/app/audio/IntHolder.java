package app.audio;

import app2.Base;

/** One int, so it can be stored where a Base is expected. */
public final class IntHolder extends Base {
    /**
     * Starts at 0; whoever is handed the holder can change the value.
     */
    public int value;
}
