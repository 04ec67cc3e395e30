/*
 * Position, size, clip values and flag bits of one box, compared by Sprite's overlap tests.
 */
package app.sprite;

import app2.AppHost;

public final class CollisionBox extends AppHost{
    public short clipX;
    public short clipY;
    public short x;
    public int flags;
    public short height;
    public short width;
    public short y;
}
