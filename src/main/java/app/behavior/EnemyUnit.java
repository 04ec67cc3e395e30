/*
 * Runs one unit on the playfield as a per-tick state machine keyed on the sprite's animIndex: 0
 * wanders, 1 turns, 2 sinks, 3 falls and plays the death, and 4 fades out. moveTo plans each
 * straight leg by turning a destination into a heading, a velocity and a tick count, and the
 * wander and turning states then spend that count. Units on the context.layerOverlay team are kept
 * inside a fixed box and steer to food or to random points; other units enter, cross and leave the
 * screen, some on scripted wave or arc paths. takeHit chooses between ammo loss, instant removal
 * and fleeing. kill pays coins, updates save counters, can set off blasts that kill other units,
 * and removes the sprite along with its attached sprites; die removes without any payout.
 */
package app.behavior;

import app.audio.Clock;
import app.audio.FixedPitchMath;
import app.audio.GlCanvas;
import app.audio.IntList;
import app.audio.MathUtil;
import app.audio.ObjectList;
import app.audio.Rect2;
import app.game2.EntityUpdater;
import app.game2.GameSave;
import app.sprite.CollisionBox;
import app.sprite.Shape;
import app.sprite.Sprite;

/**
 * Several inherited fields carry state here: targetY counts the remaining ticks of the current leg
 * (-1 when none), count and delay hold the X and Y velocity, index holds the vertical fall speed,
 * and duration with maxCount form a frame timer. In a group, the unit first in the group list
 * steers and the others copy it.
 */
public final class EnemyUnit extends BaseBehavior
{
    public IntList ammoList;
    public int phase; // Number of moves started
    public int facing; // 0-7 direction index, -1 if uninitialized
    public int shrinkStep; // Scale decrease per tick while sinking
    public int moveDuration; // Duration to move in current direction
    public int turnRate; // Rate of turning per tick
    public int groupId; // Index of its group in context.groups, -1 if none
    public int desiredAngle; // Desired angle to reach
    public int walkSpeed; // Movement speed
    public int runSpeed; // Running speed
    public int targetAngle; // Current heading angle
    public int restDelay;
    public boolean fleeing; // Fleeing state
    public int fleeTimer; // Timer for flee behavior
    /**
     * Frame timer reload value that is swapped into maxCount while fleeing; originalMaxCount
     * restores the old value when fleeTimer goes below 0.
     */
    public int fleeMaxCount;
    /**
     * Copied into the companion's spareB at the start of every tick, even after the sprite is
     * removed.
     */
    public int companionFrame;
    /**
     * When true, takeHit returns at once; kill does not check it.
     */
    public boolean disabled;
    /**
     * Hit points of type 15 units. takeHit lowers it per hit kind and calls kill at 0, and
     * updateAttachments shows it as three digits.
     */
    public int ammo;
    /**
     * Only read for overlay-team units, where it makes updateWander head for the nearest item of
     * world bucket 5 instead of a random point.
     */
    public boolean hungry;
    /**
     * Kept on the unit's position; states 2 and 3 of tick also use its scale and tint, so those
     * states need it.
     */
    public Sprite companion;
    public Sprite shadowSprite; // Shadow sprite
    /**
     * Placed one below the unit's posY by updateAttachments.
     */
    public Sprite extraSprite;
    public Sprite ammoHundredsDigit; // Ammo display digits
    public Sprite ammoTensDigit;
    public Sprite ammoOnesDigit;
    /**
     * Added to the vertical speed held in index on each falling tick of state 3.
     */
    public int gravity;
    /**
     * While true, state 3 drops the unit until posZ reaches 0.
     */
    public boolean falling;
    /**
     * Death frame that state 3 shows through spareB; kill sets it to 1 for type 12 and tick caps
     * it at 4.
     */
    public int frameCounter;
    public int attackPattern; // Attack pattern index
    public int attackStep; // Step counter for attack patterns
    public int originalMaxCount; // Saved original maxCount
    public int fadeAlpha; // Current fade alpha value
    public int idleTicks; // Tick counter
    public int normalTurnRate; // Turn rate restored after fleeing
    public int fleeTurnRate; // Turn rate while fleeing
    /**
     * Stays -1 until kill starts the type 12 death. It then counts ticks: the reward at 3, fading
     * from 31 and removal after 38.
     */
    public int deathCounter;
    /**
     * Reward value for dropReward. It is scaled by 3/2 while context.reserved is positive, and
     * type 11 on the overlay team replaces it with 200.
     */
    public int dropAmount;
    /**
     * Passed unchanged to every coin that dropReward spawns.
     */
    public int bulletKind;
    /**
     * When true, dropReward pays nothing and takeHit never starts fleeing.
     */
    public boolean inactive;
    /**
     * Field initialisers run after the BaseBehavior constructor, so this takes secondary as it
     * stands at that moment; later changes to secondary do not reach team.
     */
    public EntityUpdater team = (EntityUpdater) secondary; // Team reference (playerTeam or enemyTeam)
    public boolean wasHit;

    /**
     * State 0 handler. When targetY is below 0 the current leg is over and a new one is chosen by
     * team and phase. Otherwise one tick of the leg runs: targetY counts down, the path is
     * checked, and the unit moves by its velocity or by its scripted attackPattern.
     */
    private void updateWander()
    {
        if (targetY < 0)
        {
            // Overlay-team units stay in their pen and go for food first, else a random point.
            // This branch does not move the sprite this tick, because moveTo only plans the new
            // leg.
            if (team == context.layerOverlay)
            {
                boolean moved = false;

                if (hungry)
                {
                    // Child list 5 of the world holds the food; a hungry player-team unit heads
                    // for the nearest one by context.distance.
                    ObjectList targets = (ObjectList)context.world.buckets.getItem(5);
                    int targetCount = targets.size();

                    if (targetCount != 0)
                    {
                        // Starting value for the nearest-distance search; with a non-empty list,
                        // nearestIndex stays 0 unless a closer item is found.
                        int bestDistance = 99999999;
                        int nearestIndex = 0;

                        int i;
                        Sprite target;
                        for (i = 0; i < targetCount; ++i)
                        {
                            target = (Sprite)targets.getItem(i);
                            int distance = context.distance(sprite.posX, sprite.posY, target.posX, target.posY);

                            if (distance < bestDistance)
                            {
                                bestDistance = distance;
                                nearestIndex = i;
                            }
                        }

                        target = (Sprite)targets.getItem(nearestIndex);
                        // facing -1 makes moveTo snap heading and frame straight to the target
                        // instead of entering the turning state.
                        facing = -1;
                        int destX = target.fixedX;
                        int destY = target.fixedY;
                        moveTo(destX, destY);
                        moved = true;
                    }
                }

                if (!moved)
                {
                    // The random destination lies in 190..620 by 95..400, inside the 170..625 by
                    // 90..430 bounds that isPathClear enforces, so the target point itself passes
                    // those bounds.
                    moveTo(FixedPitchMath.fromInt(context.random.nextInt(190, 620)), FixedPitchMath.fromInt(context.random.nextInt(95, 400)));
                }
            }
            else if (phase == 0)
            {
                // phase 0 means moveTo has never run, so the unit is entering. It keeps drawing
                // exit points until the straight line to one crosses the rectangle inset 80 from
                // every edge, which makes the path pass through the middle of the screen.
                do
                {
                    // The exit lies 50 beyond the left or right edge. A unit already off one side
                    // is sent to the opposite one; for example, posX -30 forces screenWidth + 50.
                    int exitX = context.random.nextInt(0, 2) == 0 ? -50 : context.app.screenWidth + 50;

                    if (sprite.posX < 0)
                    {
                        exitX = context.app.screenWidth + 50;
                    }
                    else if (sprite.posX > context.app.screenWidth)
                    {
                        exitX = -50;
                    }

                    int exitY = context.random.nextInt(0, context.app.screenHeight);
                    Rect2 area = new Rect2();
                    area.left = 80;
                    area.top = 80;
                    area.width = context.app.screenWidth - 160;
                    area.height = context.app.screenHeight - 160;

                    if (Shape.lineIntersectsRect(area.left, area.top, area.width, area.height, sprite.posX, sprite.posY, exitX, exitY))
                    {
                        moveTo(FixedPitchMath.fromInt(exitX), FixedPitchMath.fromInt(exitY));
                        break;
                    }
                }
                while (true);
            }
            else
            {
                // On later legs, once targetY runs out the unit keeps drifting on its last
                // velocity. It dies once it is more than 50 outside the screen, except in context
                // phase 8.
                boolean outOfBounds = false;
                int fixedX = sprite.fixedX;
                int fixedY = sprite.fixedY;
                int x = FixedPitchMath.toInt(fixedX);
                int y = FixedPitchMath.toInt(fixedY);

                // In context phase 8 units never die here. A unit within 80 of an edge is given a
                // random interior point instead.
                if (context.phase == 8)
                {
                    boolean nearEdge = false;

                    if (y < 80)
                    {
                        nearEdge = true;
                    }

                    if (x < 80)
                    {
                        nearEdge = true;
                    }

                    if (x > context.app.screenWidth - 80)
                    {
                        nearEdge = true;
                    }

                    if (y > context.app.screenHeight - 80)
                    {
                        nearEdge = true;
                    }

                    if (nearEdge)
                    {
                        // x and y are reused to hold fixed-point destinations and are not
                        // bounds-checked again after this.
                        x = FixedPitchMath.fromInt(context.random.nextInt(80, context.app.screenWidth - 80));
                        y = FixedPitchMath.fromInt(context.random.nextInt(80, context.app.screenHeight - 80));
                        facing = -1;
                        moveTo(x, y);
                    }
                }
                else
                {
                    if (y < -50)
                    {
                        outOfBounds = true;
                    }

                    if (x < -50)
                    {
                        outOfBounds = true;
                    }

                    if (x > context.app.screenWidth + 50)
                    {
                        outOfBounds = true;
                    }

                    if (y > context.app.screenHeight + 50)
                    {
                        outOfBounds = true;
                    }
                }

                // In phase 8 outOfBounds stays false, so the unit always drifts on.
                if (outOfBounds)
                {
                    die();
                }
                else
                {
                    sprite.moveByVelocity();
                    updateAttachments();
                }
            }
        }
        else
        {
            // One tick of the leg. A leg that moveTo starts with targetY N runs N + 1 moving ticks
            // before targetY reaches -1 and sends the next call into the branch above.
            --targetY;
            // For overlay-team units a blocked next step replans the leg and skips the move, and
            // the attack patterns also run only when the step is clear.
            boolean pathClear = isPathClear();

            if (pathClear)
            {
                // Patterns 1 and 2 are mirrored sine waves along X; patterns 3 and 4 are arcs of
                // radius 90 and 130 around the bottom centre of the screen. All of them are driven
                // by attackStep rather than by the sprite velocity.
                if (attackPattern != 0)
                {
                    switch (attackPattern)
                    {
                        case 1:
                        {
                            // The wave is centred at two thirds of the screen height in fixed
                            // units (height * 64 * 2 / 3) and swings by sine times 30, while X
                            // advances by speed each tick.
                            int waveY = context.app.screenHeight * 64 * 2 / 3 + FixedPitchMath.sine(FixedPitchMath.fromInt(attackStep * 8)) * 30;
                            sprite.fixedX += speed;
                            sprite.setFixedXY(sprite.fixedX, waveY);
                            break;
                        }

                        case 2:
                        {
                            // Same wave as pattern 1 with the swing subtracted, so the two
                            // patterns move in opposite phase.
                            int waveY = FixedPitchMath.sine(FixedPitchMath.fromInt(attackStep * 8)) * 30;
                            waveY = context.app.screenHeight * 64 * 2 / 3 - waveY;
                            sprite.fixedX += speed;
                            sprite.setFixedXY(sprite.fixedX, waveY);
                            break;
                        }

                        case 3:
                        {
                            // The unit sits on a circle of radius 90 around (centerX,
                            // screenHeight). Its angle starts at 160 degrees and grows by 6/5
                            // degree per attackStep with integer division; for example, attackStep
                            // 5 gives 166 degrees.
                            int radius = FixedPitchMath.fromInt(90);
                            int angle = FixedPitchMath.fromInt(attackStep * 6 / 5 + 160);
                            int offsetX = FixedPitchMath.multiply(FixedPitchMath.cosine(angle), radius);
                            int offsetY = FixedPitchMath.multiply(FixedPitchMath.sine(angle), radius);
                            // Facing follows the tangent: the angle plus 90 degrees, reduced below
                            // 360 and split into eight 45-degree sectors. For example, 160 + 90 =
                            // 250, and 250 / 45 = 5.56, rounded up to 6.
                            int direction = FixedPitchMath.fromInt(90);
                            direction += angle;
                            direction %= FixedPitchMath.fromInt(360);
                            direction = FixedPitchMath.divide(direction, FixedPitchMath.fromInt(45));
                            direction = FixedPitchMath.roundUp(direction);
                            direction = FixedPitchMath.toInt(direction);

                            // A heading close to 360 rounds to sector 8, which points the same way
                            // as sector 0.
                            if (direction == 8)
                            {
                                direction = 0;
                            }

                            if (facing != direction)
                            {
                                facing = direction;
                                sprite.spareA = (short)facing;
                            }

                            int limit = FixedPitchMath.fromInt(context.app.screenHeight + 50);

                            // The arc ends once the computed y reaches fromInt(screenHeight + 50).
                            // The unit then goes through die, so it pays no reward.
                            if (context.app.screenHeight * 64 + offsetY < limit)
                            {
                                sprite.setFixedXY(context.app.centerX * 64 + offsetX, context.app.screenHeight * 64 + offsetY);
                            }
                            else
                            {
                                die();
                            }

                            break;
                        }

                        case 4:
                        {
                            // Same arc as pattern 3, with radius 130.
                            int radius = FixedPitchMath.fromInt(130);
                            int angle = FixedPitchMath.fromInt(attackStep * 6 / 5 + 160);
                            int offsetX = FixedPitchMath.multiply(FixedPitchMath.cosine(angle), radius);
                            int offsetY = FixedPitchMath.multiply(FixedPitchMath.sine(angle), radius);
                            int direction = FixedPitchMath.fromInt(90);
                            direction += angle;
                            direction %= FixedPitchMath.fromInt(360);
                            direction = FixedPitchMath.divide(direction, FixedPitchMath.fromInt(45));
                            direction = FixedPitchMath.roundUp(direction);
                            direction = FixedPitchMath.toInt(direction);

                            if (direction == 8)
                            {
                                direction = 0;
                            }

                            if (facing != direction)
                            {
                                facing = direction;
                                sprite.spareA = (short)facing;
                            }

                            int limit = FixedPitchMath.fromInt(context.app.screenHeight + 50);

                            if (context.app.screenHeight * 64 + offsetY < limit)
                            {
                                sprite.setFixedXY(context.app.centerX * 64 + offsetX, context.app.screenHeight * 64 + offsetY);
                            }
                            else
                            {
                                die();
                            }

                            break;
                        }
                    }

                    // attackStep is only advanced while a pattern runs, so a non-zero value means
                    // a scripted pattern is active; takeHit relies on that.
                    ++attackStep;
                }
                else
                {
                    // Without a pattern, the unit follows the velocity that moveTo or
                    // updateTurning stored on the sprite.
                    sprite.moveByVelocity();
                }
            }

            // Runs whether or not the unit moved this tick.
            updateAttachments();
        }
    }

    /**
     * State 1 handler. It turns targetAngle toward desiredAngle by turnRate per tick while moving
     * along the current heading. Once the gap is below turnRate it hands the leg back, setting
     * animStep 0 and restoring targetY from the moveDuration that moveTo saved.
     */
    private void updateTurning()
    {
        int angleDiff = MathUtil.absValue(targetAngle - desiredAngle);

        if (angleDiff < turnRate)
        {
            sprite.animStep = 0;
            targetY = moveDuration;
        }
        else
        {
            int halfTurn = FixedPitchMath.fromInt(180);

            // A gap over 180 degrees is shorter across 0/360, so the step goes the other way. For
            // example, heading 350 toward 10 has a gap of 340, so it turns upward past 360, and
            // the wrap below brings it to a small angle.
            if (angleDiff > halfTurn)
            {
                if (targetAngle <= desiredAngle)
                {
                    targetAngle -= turnRate;
                }
                else
                {
                    targetAngle += turnRate;
                }
            }
            else if (targetAngle > desiredAngle)
            {
                targetAngle -= turnRate;
            }
            else
            {
                targetAngle += turnRate;
            }

            int fullTurn = FixedPitchMath.fromInt(360);

            // Wraps the heading into 0..360. Exactly 360 is kept, falls into sector 8 and is
            // mapped to 0 below.
            if (targetAngle > fullTurn)
            {
                targetAngle -= fullTurn;
            }
            else if (targetAngle < 0)
            {
                targetAngle = fullTurn + targetAngle;
            }

            // Same eight-sector mapping as moveTo; for example, 260 / 45 = 5.78, which rounds up
            // to sector 6.
            int direction = FixedPitchMath.divide(targetAngle, FixedPitchMath.fromInt(45));
            direction = FixedPitchMath.roundUp(direction);
            direction = FixedPitchMath.toInt(direction);

            if (direction == 8)
            {
                direction = 0;
            }

            if (facing != direction)
            {
                facing = direction;
                sprite.spareA = (short)facing;
            }

            // Velocity is recomputed from the current heading and the speed on every turning
            // tick.
            count = FixedPitchMath.multiply(FixedPitchMath.cosine(targetAngle), speed);
            delay = FixedPitchMath.multiply(FixedPitchMath.sine(targetAngle), speed);
            sprite.velX = (short)count;
            sprite.velY = (short)delay;

            // targetY is set to speed divided by the velocity component (count, or delay when
            // count is 0), rounded up. When both are zero the unit does not move this tick and
            // targetY is -1.
            if (count != 0)
            {
                targetY = FixedPitchMath.divide(speed, count);
            }
            else if (delay != 0)
            {
                targetY = FixedPitchMath.divide(speed, delay);
            }
            else
            {
                targetY = -1;
                return;
            }

            targetY = FixedPitchMath.roundUp(targetY);
            targetY = FixedPitchMath.toInt(targetY);
            // A blocked step replans with moveTo, which overwrites desiredAngle and the velocity,
            // so the turn resumes toward the new heading.
            boolean pathClear = isPathClear();

            if (pathClear)
            {
                sprite.moveByVelocity();
            }

            updateAttachments();
        }
    }

    /**
     * Returns true for units not on the overlay team. For overlay units it predicts the next
     * position (fixed position plus count/delay, converted to whole units) and blocks it when it
     * falls outside 170..625 by 90..430 or inside context.hover's first collision box. On a block
     * it starts a new leg toward a random point and returns false, so the caller skips this tick's
     * move.
     */
    private boolean isPathClear()
    {
        boolean clear;

        if (team != context.layerOverlay)
        {
            clear = true;
        }
        else
        {
            boolean blocked = false;
            int nextX = sprite.fixedX;
            int nextY = sprite.fixedY;
            int sum = nextX + count;
            nextY += delay;
            nextX = FixedPitchMath.toInt(sum);
            nextY = FixedPitchMath.toInt(nextY);

            if (nextX < 170)
            {
                blocked = true;
            }

            if (nextY < 90)
            {
                blocked = true;
            }

            if (nextX > 625)
            {
                blocked = true;
            }

            if (nextY > 430)
            {
                blocked = true;
            }

            if (!blocked)
            {
                // Only box 0 of the hover sprite counts; its offset is shifted by hover's position
                // before the point test.
                CollisionBox box = (CollisionBox)context.hover.boxes.getItem(0);

                if (Shape.containsPoint(box.x + context.hover.posX, box.y + context.hover.posY, box.width, box.height, nextX, nextY))
                {
                    blocked = true;
                }
            }

            if (blocked)
            {
                int destX = context.random.nextInt(190, 620);
                int destY = context.random.nextInt(95, 400);
                destX = FixedPitchMath.fromInt(destX);
                destY = FixedPitchMath.fromInt(destY);
                facing = -1;
                moveTo(destX, destY);
                clear = false;
            }
            else
            {
                clear = true;
            }
        }

        return clear;
    }

    /**
     * Pays a kill out as coins. addDrop gets the full amount, then one coin of value 10 is spawned
     * per ten and one of value 1 per remaining one; for example, 37 gives 3 ten-coins and 7
     * one-coins. Inactive units pay nothing.
     */
    private void dropReward()
    {
        if (!inactive)
        {
            boolean charging;

            // Type 11 on a team other than the overlay pays nothing here and leaves a new type 12
            // unit at its spot. On the overlay team it pays 200, or 300 with the bonus below,
            // which comes out as 30 ten-coins.
            if (type == 11)
            {
                if (team != context.layerOverlay)
                {
                    int freeId = context.nextEntityId();
                    context.spawnEnemy(freeId, 12, sprite.posX, sprite.posY, team);
                    return;
                }

                dropAmount = 200;
            }

            // Integer 3/2 bonus while context.reserved is positive; for example, 15 becomes 45 / 2
            // = 22.
            if (context.reserved > 0)
            {
                dropAmount *= 3;
                dropAmount /= 2;
            }

            context.addDrop(sprite.posX, sprite.posY, dropAmount);
            int tens = dropAmount / 10;
            int ones = dropAmount % 10;
            // Bullets are flagged only while context.celebrateTimer is 0 and no bomb exists.
            charging = context.celebrateTimer == 0;

            if (context.bomb != null)
            {
                charging = false;
            }

            for (int i = 0; i < tens; ++i)
            {
                context.spawnCoin(10, charging, team, sprite.posX, sprite.posY, bulletKind);
            }

            for (int i = 0; i < ones; ++i)
            {
                context.spawnCoin(1, charging, team, sprite.posX, sprite.posY, bulletKind);
            }
        }
    }

    /**
     * Removes the unit without reward, coins or save counters. It frees the team slot (layerMain
     * only), leaves the group, and marks its sprite and every attached sprite removed. kill ends
     * with the same steps after paying out.
     */
    private void die()
    {
        int slot = type;

        // Type 13 shares slot 7 in the team counts, as it does in kill.
        if (slot == 13)
        {
            slot = 7;
        }

        if (team == context.layerMain)
        {
            context.app.gameData.decrementSlot(slot);
        }

        unregister();
        sprite.removed = true;

        if (companion != null)
        {
            companion.removed = true;
        }

        if (shadowSprite != null)
        {
            shadowSprite.removed = true;
        }

        if (extraSprite != null)
        {
            extraSprite.removed = true;
        }

        // The three digit sprites are handled together, and only the hundreds one is checked.
        if (ammoHundredsDigit != null)
        {
            ammoHundredsDigit.removed = true;
            ammoTensDigit.removed = true;
            ammoOnesDigit.removed = true;
        }
    }

    /**
     * Per-frame update. idleTicks and the companion frame update first, even for a removed sprite.
     * Everything else runs only while the sprite is not removed and ends in a dispatch on
     * animIndex.
     */
    @Override
    public final void tick()
    {
        ++idleTicks;

        if (companion != null)
        {
            companion.spareB = (short)companionFrame;
        }

        if (!sprite.removed)
        {
            // Fades in the tint by 10 per tick; for example, from 0 it reaches 250 after 25 ticks
            // and is clamped to 255 on the 26th.
            if (fadeAlpha < 255)
            {
                fadeAlpha += 10;

                if (fadeAlpha > 255)
                {
                    fadeAlpha = 255;
                }

                sprite.tint = GlCanvas.argbOf(255, fadeAlpha, fadeAlpha, fadeAlpha);
            }

            if (fleeing)
            {
                // The flee speed, turn rate and frame timer last until fleeTimer goes below 0, so
                // a timer of 150 ends fleeing on the 151st tick.
                --fleeTimer;

                if (fleeTimer < 0)
                {
                    fleeing = false;
                    maxCount = originalMaxCount;
                    speed = walkSpeed;
                    turnRate = normalTurnRate;
                }
            }

            // Type 15 plays sound 17 every 31 ticks, since idleTicks climbs to 31 before being
            // reset to 0.
            if (type == 15 && idleTicks > 30)
            {
                idleTicks = 0;
                context.playSound(17);
            }

            int alpha;

            // Frame timer: while duration is positive, spareB takes frameIndex; at 0 it is
            // reloaded from maxCount, which fleeing swaps for fleeMaxCount.
            if (duration > 0)
            {
                sprite.spareB = sprite.frameIndex;
                --duration;
            }
            else
            {
                duration = maxCount;
            }

            // Grouped units only wander or turn. States 2 to 4 run only after unregister has set
            // groupId to -1, which kill, die and fleeing do.
            if (groupId != -1)
            {
                // The leader is whichever unit currently sits first in the group list.
                EnemyUnit leader = (EnemyUnit)((ObjectList)context.groups.getItem(groupId)).getItem(0);

                if (leader == this)
                {
                    switch (sprite.animIndex)
                    {
                        case 0:
                            updateWander();
                            break;

                        case 1:
                            updateTurning();
                            break;
                    }
                }
                else
                {
                    // Group members copy the movement of the group's first unit
                    phase = 1;
                    // phase is forced to 1 just above, so a member that later leaves the group
                    // skips updateWander's entry branch. The remaining lines mirror the leader's
                    // heading, leg timer and velocity.
                    facing = leader.facing;
                    targetAngle = leader.targetAngle;
                    count = leader.count;
                    delay = leader.delay;
                    targetY = leader.targetY;
                    sprite.animIndex = leader.sprite.animIndex;

                    // spareB is reset to frameIndex only when the leader's direction sprite value
                    // changes.
                    if (sprite.spareA != leader.sprite.spareA)
                    {
                        sprite.spareA = leader.sprite.spareA;
                        sprite.spareB = sprite.frameIndex;
                    }

                    sprite.velX = (short)leader.count;
                    sprite.velY = (short)leader.delay;
                    sprite.moveByVelocity();
                    updateAttachments();
                }
            }
            else
            {
                switch (sprite.animIndex)
                {
                    case 0:
                        updateWander();
                        break;

                    case 1:
                        updateTurning();
                        break;

                    case 2:
                        // Sinking: the unit moves and shrinks by shrinkStep per tick until its
                        // timer runs out. companion is used here without a null check, so this
                        // state needs a companion.
                        if (targetY < 0)
                        {
                            // When targetY drops below 0, the sinking unit and its companion are
                            // marked removed directly, without die, so no slot or group is
                            // released here.
                            sprite.removed = true;
                            companion.removed = true;
                        }
                        else
                        {
                            --targetY;
                            sprite.moveByVelocity();

                            if (companion != null)
                            {
                                companion.setPositionXY(sprite.posX, sprite.posY);
                            }

                            // Scales shrink by shrinkStep on every remaining tick; for example, 20
                            // ticks with step 400 take 8000 off each axis.
                            sprite.scaleX -= shrinkStep;
                            sprite.scaleY -= shrinkStep;
                            companion.scaleX -= shrinkStep;
                            companion.scaleY -= shrinkStep;
                        }

                        break;

                    case 3:
                        // spareB shows frameCounter, which counts up to 4 once deathCounter has
                        // started.
                        sprite.spareB = (short)frameCounter;

                        if (deathCounter != -1)
                        {
                            ++frameCounter;

                            if (frameCounter > 4)
                            {
                                frameCounter = 4;
                            }
                        }

                        if (falling)
                        {
                            // index is used as the vertical speed, and gravity is added each
                            // tick, so the fall speeds up until posZ reaches 0.
                            sprite.velZ = (short)index;
                            sprite.updateMotion();
                            index += gravity;

                            // On landing, vertical motion stops and the sprite is marked removed,
                            // given groupIndex 1 and added to layerMain.
                            if (sprite.posZ <= 0)
                            {
                                sprite.resetVelocityZ();
                                falling = false;
                                sprite.removed = true;
                                sprite.groupIndex = 1;
                                context.layerMain.addSprite(sprite);
                            }

                            // Scale grows with height: 10000 on the ground and 20000 at posZ 50.
                            sprite.scaleX = 10000 + sprite.posZ * 200;
                            sprite.scaleY = sprite.scaleX;
                        }
                        else if (deathCounter != -1)
                        {
                            // Death timeline after kill sets deathCounter to 0. dropReward on tick
                            // 3 pays type 12 units, because kill returns before its own payout.
                            // From tick 31 the alpha falls by 30 per tick, for example from 255
                            // down to 15 at tick 38; on tick 39 it is set to 0 and both sprites
                            // are removed.
                            ++deathCounter;

                            if (deathCounter == 3)
                            {
                                dropReward();
                            }
                            else if (deathCounter > 30)
                            {
                                alpha = GlCanvas.alphaOf(sprite.tint);
                                alpha -= 30;
                                sprite.tint = GlCanvas.withAlpha(sprite.tint, alpha);
                                companion.tint = GlCanvas.withAlpha(companion.tint, alpha);

                                if (deathCounter > 38)
                                {
                                    sprite.tint = GlCanvas.withAlpha(sprite.tint, 0);
                                    companion.tint = GlCanvas.withAlpha(companion.tint, 0);
                                    sprite.removed = true;
                                    companion.removed = true;
                                }
                            }
                        }

                        break;

                    case 4:
                        // Fades out by 40 per tick. From 255, the seventh tick goes below 0, calls
                        // die and draws alpha 0.
                        alpha = GlCanvas.alphaOf(sprite.tint);
                        alpha -= 40;

                        if (alpha < 0)
                        {
                            die();
                            alpha = 0;
                        }

                        sprite.tint = GlCanvas.withAlpha(sprite.tint, alpha);

                        if (companion != null)
                        {
                            companion.tint = GlCanvas.withAlpha(companion.tint, alpha);
                        }

                        if (shadowSprite != null)
                        {
                            shadowSprite.tint = GlCanvas.withAlpha(companion.tint, alpha);
                        }

                        if (extraSprite != null)
                        {
                            extraSprite.tint = GlCanvas.withAlpha(companion.tint, alpha);
                        }

                        break;
                }
            }
        }
    }

    /**
     * Processes a hit on this unit. Depending on the unit type it explodes, loses
     * hit points or may start fleeing off screen.
     */
    public final void takeHit(int hitKind)
    {
        // No hits are processed in context phase 8, while disabled, or once taken off this frame.
        if (context.phase == 8)
        {
            return;
        }

        if (disabled || sprite.removed)
        {
            return;
        }

        // Units running a scripted attack pattern ignore hits
        if (attackStep != 0)
        {
            return;
        }

        switch (type)
        {
            // Type 7 turns into button 3 at its position and goes through die, so it gets no
            // reward or save counters.
            case 7:
            {
                context.createButton(3, team, sprite.posX, sprite.posY, sprite.posZ);
                die();
                break;
            }

            // Type 14 ignores hits and only goes off through kill.
            case 14:
                break;

            case 15:
            {
                // Hit kinds 0, 1 and 2 cost 3, 25 and 30 ammo; other kinds cost nothing. Ammo 50
                // survives one kind-1 hit at 25 and dies on the second; it is clamped to 0 before
                // kill, so the digits show 000.
                switch (hitKind)
                {
                    case 0:
                        ammo -= 3;
                        break;

                    case 1:
                        ammo -= 25;
                        break;

                    case 2:
                        ammo -= 30;
                        break;

                    default:
                        break;
                }

                if (ammo <= 0)
                {
                    ammo = 0;
                    kill();
                }

                break;
            }

            default:
            {
                // Only units fully on screen, not already fleeing or inactive, and not in wave mode
                // 2 can start fleeing.
                if (!fleeing && !inactive && context.waveMode != 2)
                {
                    if (sprite.posX >= 0 && sprite.posX <= context.app.screenWidth && sprite.posY >= 0 && sprite.posY <= context.app.screenHeight)
                    {
                        // Type 13 takes the flee speed, turn rate and frame timer at once, but
                        // sets no fleeTimer, stays in its group and keeps its current destination.
                        if (type == 13)
                        {
                            fleeing = true;
                            maxCount = fleeMaxCount;
                            speed = runSpeed;
                            turnRate = fleeTurnRate;
                        }
                        else
                        {
                            // Percent chance to flee after being hit
                            int fleeChance = 50;

                            switch (type)
                            {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 8:
                                case 9:
                                case 10:
                                    break;

                                case 7:
                                    fleeChance = 30;
                                    break;

                                case 11:
                                    fleeChance = -1;
                                    break;

                                default:
                                    fleeChance = -1;
                                    break;
                            }

                            // Rolls from 0 up to fleeChance pass, so a chance of 50 accepts 51
                            // roll values, and -1 is never met by a roll from 0 up.
                            if (context.random.nextInt(0, 100) <= fleeChance)
                            {
                                // A fleeing unit leaves its group so it steers itself, then gets a
                                // leg to a point 50 beyond a randomly chosen edge.
                                fleeTimer = context.random.nextInt(150, 900);
                                unregister();
                                fleeing = true;
                                maxCount = fleeMaxCount;
                                speed = runSpeed;
                                turnRate = fleeTurnRate;
                                int side = context.random.nextInt(0, 4);
                                int exitX = -50;
                                int exitY;

                                // Sides 0 to 3 are left, right, top and bottom.
                                switch (side)
                                {
                                    case 0:
                                        exitY = context.random.nextInt(0, context.app.screenHeight);
                                        break;

                                    case 1:
                                        exitX = context.app.screenWidth + 50;
                                        exitY = context.random.nextInt(0, context.app.screenHeight);
                                        break;

                                    case 2:
                                        exitX = context.random.nextInt(0, context.app.screenWidth);
                                        exitY = -50;
                                        break;

                                    case 3:
                                        exitX = context.random.nextInt(0, context.app.screenWidth);
                                        exitY = context.app.screenHeight + 50;
                                        break;

                                    default:
                                        exitY = 0;
                                        exitX = side;
                                        break;
                                }

                                exitX = FixedPitchMath.fromInt(exitX);
                                exitY = FixedPitchMath.fromInt(exitY);
                                moveTo(exitX, exitY);
                            }
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * Plans a straight leg to a fixed-point destination. It counts the leg in phase and sets
     * desiredAngle, the velocity and targetY, the tick count, which it also keeps in moveDuration
     * for updateTurning. The sprite itself does not move here.
     */
    public final void moveTo(int destX, int destY)
    {
        ++phase;
        int deltaX = destX - sprite.fixedX;
        int deltaY = destY - sprite.fixedY;
        int angle = FixedPitchMath.angleFromRatio(deltaY, deltaX);

        // angleFromRatio may give a negative angle; adding 360 keeps desiredAngle in 0..360 for
        // the turning logic.
        if (angle < 0)
        {
            angle += FixedPitchMath.fromInt(360);
        }

        desiredAngle = angle;
        int direction = FixedPitchMath.divide(angle, FixedPitchMath.fromInt(45));
        direction = FixedPitchMath.roundUp(direction);
        direction = FixedPitchMath.toInt(direction);

        if (direction == 8)
        {
            direction = 0;
        }

        // facing -1 snaps heading and frame at once with animStep 0. Otherwise a change of sector
        // sets animStep 1 for a turn, and the same sector leaves animStep as it was.
        if (facing == -1)
        {
            facing = direction;
            targetAngle = desiredAngle;
            sprite.spareA = (short)facing;
            sprite.animStep = 0;
        }
        else if (facing != direction)
        {
            sprite.animStep = 1;
        }

        count = FixedPitchMath.multiply(FixedPitchMath.cosine(angle), speed);
        delay = FixedPitchMath.multiply(FixedPitchMath.sine(angle), speed);
        sprite.velX = (short)count;
        sprite.velY = (short)delay;

        // Ticks to arrive equal the distance over the velocity per tick on X, or on Y for a
        // vertical leg; for example, deltaX 120 at count 4 gives 30. With zero velocity, targetY
        // is -1 and moveDuration keeps its old value.
        if (count != 0)
        {
            targetY = FixedPitchMath.divide(deltaX, count);
        }
        else
        {
            if (delay == 0)
            {
                targetY = -1;
                return;
            }

            targetY = FixedPitchMath.divide(deltaY, delay);
        }

        targetY = FixedPitchMath.roundUp(targetY);
        targetY = FixedPitchMath.toInt(targetY);
        moveDuration = targetY;
    }

    /**
     * Left empty; calling it changes no state.
     */
    @Override
    public final void reset()
    {
    }

    /**
     * Process enemy death: type specific effects, save statistics, drops and removal.
     */
    @Override
    public final void kill()
    {
        ObjectList units;
        Sprite unitSprite;

        // A unit already taken off this frame (caught, or swept by a blast) is not paid twice.
        if (sprite.removed)
        {
            return;
        }

        switch (type)
        {
            // Type 12 pays later: its sprite moves to layerMain with groupIndex 2, and tick's
            // state 3 calls dropReward when deathCounter reaches 3. No save counters are changed
            // and no slot is released for it here.
            case 12:
                // Starts the death animation once
                if (deathCounter == -1)
                {
                    sprite.removed = true;
                    sprite.groupIndex = 2;
                    context.layerMain.addSprite(sprite);
                    frameCounter = 1;
                    deathCounter = 0;
                }

                return;

            // Type 14 blasts. Every unit in fontGroup bucket 1 within 70 of it is killed except
            // types 14 and 15, which also keeps the blast from reaching this unit or another
            // blast.
            case 14:
                context.doSplash(23, context.layerMain, 168, sprite.posX, sprite.posY);
                context.createButton(33, context.layerMain, sprite.posX, sprite.posY, 10);
                context.playSound(15);

                units = (ObjectList)context.fontGroup.buckets.getItem(1);
                int unitCount = units.size();

                // Kill all nearby units
                for (int i = 0; i < unitCount; ++i)
                {
                    unitSprite = (Sprite)units.getItem(i);

                    if (context.distance(sprite.fixedX, sprite.fixedY, unitSprite.fixedX, unitSprite.fixedY) < FixedPitchMath.fromInt(70))
                    {
                        EnemyUnit unit = (EnemyUnit)unitSprite.link;

                        if (unit.type != 14 && unit.type != 15)
                        {
                            unit.kill();
                        }
                    }
                }

                break;

            // Type 15 kills every unit in that bucket regardless of distance, again sparing types
            // 14 and 15.
            case 15:
                context.doSplash(23, context.layerMain, 168, sprite.posX, sprite.posY);
                context.createButton(34, context.layerMain, sprite.posX, sprite.posY, 10);
                context.playSound(16);

                // Kill all units
                units = (ObjectList)context.fontGroup.buckets.getItem(1);
                unitCount = units.size();

                for (int i = 0; i < unitCount; ++i)
                {
                    EnemyUnit unit = (EnemyUnit)((Sprite)units.getItem(i)).link;

                    if (unit.type != 14 && unit.type != 15)
                    {
                        unit.kill();
                    }
                }

                break;

            default:
                break;
        }

        int slot = type;

        if (slot == 13)
        {
            slot = 7;
        }

        {
            // Every kill that reaches this point adds one to save slots 16, 17 and 20; slots 17
            // and 20 are checked against their thresholds below.
            GameSave save = context.app.gameData;
            int total = save.intData.get(16);
            ++total;
            save.intData.setAt(16, total);
            int bonusCount = save.intData.get(17);
            ++bonusCount;
            save.intData.setAt(17, bonusCount);
            int timerCount = save.intData.get(20);
            ++timerCount;
            save.intData.setAt(20, timerCount);
        }

        // Per-type kill counters sit at 101 plus the slot for slots 0 to 11, with types 14 and 15
        // at 113 and 114; type 13 counts under 108 through slot 7.
        switch (slot)
        {
            case 0:
            {
                GameSave save = context.app.gameData;
                int kills = save.intData.get(101);
                ++kills;
                save.intData.setAt(101, kills);
                break;
            }

            case 1:
            {
                GameSave save = context.app.gameData;
                int kills = save.intData.get(102);
                ++kills;
                save.intData.setAt(102, kills);
                break;
            }

            case 2:
            {
                GameSave save = context.app.gameData;
                int kills = save.intData.get(103);
                ++kills;
                save.intData.setAt(103, kills);
                break;
            }

            case 3:
            {
                GameSave save = context.app.gameData;
                int kills = save.intData.get(104);
                ++kills;
                save.intData.setAt(104, kills);
                break;
            }

            case 4:
            {
                GameSave save = context.app.gameData;
                int kills = save.intData.get(105);
                ++kills;
                save.intData.setAt(105, kills);
                break;
            }

            case 5:
            {
                GameSave save = context.app.gameData;
                int kills = save.intData.get(106);
                ++kills;
                save.intData.setAt(106, kills);
                break;
            }

            case 6:
            {
                GameSave save = context.app.gameData;
                int kills = save.intData.get(107);
                ++kills;
                save.intData.setAt(107, kills);
                break;
            }

            case 7:
            {
                GameSave save = context.app.gameData;
                int kills = save.intData.get(108);
                ++kills;
                save.intData.setAt(108, kills);
                break;
            }

            case 8:
            {
                GameSave save = context.app.gameData;
                int kills = save.intData.get(109);
                ++kills;
                save.intData.setAt(109, kills);
                break;
            }

            case 9:
            {
                GameSave save = context.app.gameData;
                int kills = save.intData.get(110);
                ++kills;
                save.intData.setAt(110, kills);
                break;
            }

            case 10:
            {
                GameSave save = context.app.gameData;
                int kills = save.intData.get(111);
                ++kills;
                save.intData.setAt(111, kills);
                break;
            }

            case 11:
            {
                GameSave save = context.app.gameData;
                int kills = save.intData.get(112);
                ++kills;
                save.intData.setAt(112, kills);
                break;
            }

            case 14:
            {
                GameSave save = context.app.gameData;
                int kills = save.intData.get(113);
                ++kills;
                save.intData.setAt(113, kills);
                break;
            }

            case 15:
            {
                GameSave save = context.app.gameData;
                int kills = save.intData.get(114);
                ++kills;
                save.intData.setAt(114, kills);
                break;
            }

            default:
                break;
        }

        // After more than 4000 kills since the last reset, slot 17 returns to 0 and a boss wave
        // starts, so counting from 0 the 4001st kill triggers it.
        if (context.app.gameData.intData.get(17) > 4000)
        {
            context.app.gameData.intData.setAt(17, 0);
            context.bonus.startBossWave();
        }

        // Past 2800 kills, and only while context.reserved is 0, slot 20 resets and slot 19 takes
        // Clock.now() minus 86340.
        if (context.app.gameData.intData.get(20) > 2800 && context.reserved == 0)
        {
            context.app.gameData.intData.setAt(20, 0);
            int timestamp = Clock.now();
            timestamp -= 86400;
            timestamp += 60;
            context.app.gameData.intData.setAt(19, timestamp);
        }

        // Payout comes first, then the same slot release, group exit and removal that die
        // performs.
        dropReward();

        if (team == context.layerMain)
        {
            context.app.gameData.decrementSlot(slot);
        }

        unregister();
        sprite.removed = true;

        if (companion != null)
        {
            companion.removed = true;
        }

        if (shadowSprite != null)
        {
            shadowSprite.removed = true;
        }

        if (extraSprite != null)
        {
            extraSprite.removed = true;
        }

        if (ammoHundredsDigit != null)
        {
            ammoHundredsDigit.removed = true;
            ammoTensDigit.removed = true;
            ammoOnesDigit.removed = true;
        }
    }

    /**
     * Takes the unit out of its group list so it stops leading or following; kill, die and fleeing
     * call it.
     */
    public final void unregister()
    {
        if (groupId != -1)
        {
            // Leaving a group sets groupId to -1, so a second call does nothing.
            ObjectList group = (ObjectList)context.groups.getItem(groupId);
            group.removeItem(this);
            groupId = -1;
        }
    }

    /**
     * Moves the attached sprites onto the unit after it moves and refreshes the ammo digits.
     */
    public final void updateAttachments()
    {
        if (companion != null)
        {
            companion.setPositionXY(sprite.posX, sprite.posY);
        }

        if (shadowSprite != null)
        {
            CollisionBox box = (CollisionBox)sprite.boxes.getItem(1);
            // The shadow's height is the negated y of collision box 1, and it sits one below posY.
            int height = -1 * box.y;
            int shadowY = sprite.posY + 1;
            shadowSprite.setPosition(sprite.posX, shadowY, height);
        }

        if (extraSprite != null)
        {
            int extraY = sprite.posY + 1;
            extraSprite.setPositionXY(sprite.posX, extraY);
        }

        if (ammoHundredsDigit != null)
        {
            // Splits ammo into digits; for example, 257 gives 2, 5 and 7, and values over 999 give
            // a hundreds digit above 9.
            int hundreds = ammo / 100;
            int tens = ammo % 100;
            tens /= 10;
            int ones = ammo % 10;
            ammoHundredsDigit.spareB = (short)hundreds;
            ammoTensDigit.spareB = (short)tens;
            ammoOnesDigit.spareB = (short)ones;
            int digitX = sprite.fixedX;
            int digitY = sprite.fixedY;
            ++digitY;

            // All three digits share one fixed position, nudged by frameIndex: frames 1 and 3 move
            // it 64 left and 64 down, frame 2 moves it 64 left and 128 down, and other frames keep
            // the base position.
            switch (sprite.frameIndex)
            {
                case 1:
                    digitX -= 64;
                    digitY += 64;
                    break;

                case 2:
                    digitX -= 64;
                    digitY += 128;
                    break;

                case 3:
                    digitX -= 64;
                    digitY += 64;
                    break;
            }

            ammoHundredsDigit.setFixedXY(digitX, digitY);
            ammoTensDigit.setFixedXY(digitX, digitY);
            ammoOnesDigit.setFixedXY(digitX, digitY);
        }
    }
}
