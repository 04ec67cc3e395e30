/*
 * Moves sprites with collision against other sprites held in buckets, and builds each frame's draw
 * layers from those same buckets. moveActor reads bucket indices from a byte buffer and sweeps the
 * mover's first box from its current pixel position to its target. It clips the sweep at each
 * blocking sprite, then places the sprite at the end of the clipped sweep, or stores the
 * fixed-point target when nothing blocks. createViewport must run before rebuildGrid draws
 * anything. rebuildGrid sorts visible sprites into the viewport's layers, and clearBuckets empties
 * every bucket while keeping the outer bucket list unchanged.
 */
package app.sprite;

import app2.AppHost;
import app.audio.ByteBuffer;
import app.audio.FixedPitchMath;
import app.audio.GlCanvas;
import app.audio.ObjectList;
import app.audio.Rect2;

public final class CollisionMover extends AppHost {
	/**
	 * Created by the first createViewport call; rebuildGrid does nothing while this is null.
	 */
	public Viewport grid;
	public int flags;
	/**
	 * Chooses rebuildGrid's visibility test and layer placement when read through the viewport's
	 * map; the constructor also derives stepX, stepY and useFlags from it.
	 */
	public boolean snapToGrid;
	public int stepX;
	public int stepY;
	public boolean useFlags;
	/**
	 * Outer list indexed by the bytes of the tiles buffer given to moveActor; each entry is an
	 * ObjectList of sprites that are tested for collision and drawn by rebuildGrid.
	 */
	public ObjectList buckets;
	public SpriteCache resolver;
	public int worldWidth;
	public int worldHeight;

	/**
	 * With snapToGrid set false here, stepX and stepY both become 3 and useFlags becomes true, so
	 * moveActor masks the mover's first box flags with 3.
	 */
	public CollisionMover() {
		flags = 0;
		snapToGrid = false;
		stepX = snapToGrid ? 0 : 3;
		stepY = snapToGrid ? 4 : 3;
		useFlags = !snapToGrid;
		buckets = new ObjectList();
		resolver = new SpriteCache();
		resolver.sharedTable = new app.audio.SpriteCache();
	}

	// Returns the blocked directions (1 right, 2 left, 4 down, 8 up; 0x2000 marks an exact corner hit), or 0.
	public final int moveActor(Sprite sprite, ByteBuffer tiles, int dx, int dy) {
		// A zero move returns 0 without reading or changing the sprite.
		if (dx == 0 && dy == 0) {
			return 0;
		} else if (tiles != null && tiles.data.length > 0) {
			CollisionBox box0 = (CollisionBox) sprite.boxes.getItem(0);
			// useFlags picks the mask 3 or 1; a first box with none of those bits set never
			// collides and just moves.
			int collisionA = box0.flags & (useFlags ? 3 : 1);
			if (collisionA == 0) {
				sprite.move(dx, dy);
				return 0;
			} else {
				// Targets are fixed-point; toInt gives the pixel values that are compared with
				// posX and posY.
				int targetX = sprite.fixedX + dx;
				int targetY = sprite.fixedY + dy;
				int posX = FixedPitchMath.toInt(targetX);
				int posY = FixedPitchMath.toInt(targetY);
				// An axis whose pixel value stays the same needs no collision test, so its fixed
				// value is stored at once; when both axes stay the same, the method ends by
				// returning 0.
				boolean xReached = posX == sprite.posX;
				boolean yReached = posY == sprite.posY;
				if (xReached) {
					sprite.fixedX = targetX;
				}

				if (yReached) {
					sprite.fixedY = targetY;
				}

				if (!xReached || !yReached) {
					int collision = 0;
					int checkIndex;
					Sprite other;
					CollisionBox otherBox;
					// Only the X pixel changes, so the sweep is horizontal. Every branch tests the
					// mover's box 0 against each candidate's box 1, and only for sprites in the
					// buckets named by tiles.data.
					if (yReached) {
						ObjectList group;

						if (dx > 0) {
							collision = 0;
							group = buckets;
							byte[] tileGroups = tiles.data;
							int targetRight;
							CollisionBox box = (CollisionBox) sprite.boxes.getItem(0);
							short boxX = box.x;
							int boxRight = box.width & 255;
							// collisionRect starts as the box at the current pixel position and is
							// unioned with the box at the target X, so it covers the whole
							// horizontal path.
							Rect2 collisionRect = new Rect2();
							collisionRect.width = (short) boxRight;
							collisionRect.height = (short) (box.height & 255);
							collisionRect.left = (short) (sprite.posX + boxX);
							collisionRect.top = (short) (sprite.posY + box.y);
							targetRight = FixedPitchMath.toInt(targetX) + boxX;
							collisionRect.union(targetRight, collisionRect.top, boxRight, collisionRect.height);

							for (checkIndex = 0; checkIndex < tileGroups.length; ++checkIndex) {
								// Each byte of tiles.data selects one bucket; a bucket index
								// listed twice is scanned twice.
								ObjectList spriteGroup = (ObjectList) group.getItem(tileGroups[checkIndex]);

								for (targetRight = 0; targetRight < spriteGroup.size(); ++targetRight) {
									other = (Sprite) spriteGroup.getItem(targetRight);
									otherBox = (CollisionBox) other.boxes.getItem(1);
									// A candidate counts only if it is visible, is not the mover,
									// shares a flag bit with the mover's box 0, and overlaps the
									// current sweep.
									if (other.visible && other != sprite && (otherBox.flags & box.flags) != 0 && other.overlapsRect(collisionRect.left, collisionRect.top, collisionRect.width, collisionRect.height)) {
										collision = 1;
										// Clipping the width to the candidate's left edge shortens
										// the sweep, so a candidate found later replaces this stop
										// only if it still overlaps the shortened sweep.
										collisionRect.width = (short) (other.posX + otherBox.x - collisionRect.left);
									}
								}
							}

							if (collision != 0) {
								// The clipped sweep's right edge becomes the box's right edge. For
								// example, sweep left 12, blocker left 25, box.x 2 and width 8
								// give width 13 and posX 12 + 13 - 2 - 8 = 15, which puts the
								// box's right edge at 25.
								sprite.setPosX(collisionRect.left + collisionRect.width - boxX - boxRight);
							} else {
								// With no blocker, the unrounded fixed target is stored.
								sprite.setFixedX(targetX);
							}

							return collision != 0 ? 1 : 0;
						}

						// Leftward sweep: the same search as the rightward one, but clipped from
						// the left side.
						collision = 0;
						group = buckets;
						byte[] tileGroups = tiles.data;
						int targetRight;
						CollisionBox box = (CollisionBox) sprite.boxes.getItem(0);
						short boxX = box.x;
						int boxRight = box.width & 255;
						Rect2 collisionRect = new Rect2();
						collisionRect.width = (short) boxRight;
						collisionRect.height = (short) (box.height & 255);
						collisionRect.left = (short) (sprite.posX + boxX);
						collisionRect.top = (short) (sprite.posY + box.y);
						targetRight = FixedPitchMath.toInt(targetX) + boxX;
						collisionRect.union(targetRight, collisionRect.top, collisionRect.width, collisionRect.height);

						int checkX;
						int previousLeft;
						for (checkIndex = 0; checkIndex < tileGroups.length; ++checkIndex) {
							ObjectList spriteGroup = (ObjectList) group.getItem(tileGroups[checkIndex]);

							for (checkX = 0; checkX < spriteGroup.size(); ++checkX) {
								other = (Sprite) spriteGroup.getItem(checkX);
								otherBox = (CollisionBox) other.boxes.getItem(1);
								if (other.visible && other != sprite && (otherBox.flags & box.flags) != 0 && other.overlapsRect(collisionRect.left, collisionRect.top, collisionRect.width, collisionRect.height)) {
									collision = 2;
									previousLeft = collisionRect.left;
									// The sweep's left edge moves to the candidate's right edge,
									// and the width shrinks by the same amount so the right edge
									// stays put.
									collisionRect.left = (short) (other.posX + otherBox.x + otherBox.width);
									collisionRect.width = (short) (previousLeft + collisionRect.width - collisionRect.left);
								}
							}
						}

						if (collision != 0) {
							// The clipped left edge becomes the box's left edge, so the sprite
							// stops flush against the blocker's right side; collision is 2 or 0
							// here.
							sprite.setPosX(collisionRect.left - boxX);
						} else {
							sprite.setFixedX(targetX);
						}

						return collision;
					} else if (xReached) {
						ObjectList group;

						if (dy > 0) {
							collision = 0;
							group = buckets;
							byte[] tileGroups = tiles.data;
							int targetBottom;
							CollisionBox box = (CollisionBox) sprite.boxes.getItem(0);
							short boxY = box.y;
							int boxBottom = box.height & 255;
							Rect2 collisionRect = new Rect2();
							collisionRect.width = (short) (box.width & 255);
							collisionRect.height = (short) boxBottom;
							collisionRect.left = (short) (sprite.posX + box.x);
							collisionRect.top = (short) (sprite.posY + boxY);
							targetBottom = FixedPitchMath.toInt(targetY) + boxY;
							collisionRect.union(collisionRect.left, targetBottom, collisionRect.width, boxBottom);

							for (checkIndex = 0; checkIndex < tileGroups.length; ++checkIndex) {
								ObjectList bucket = (ObjectList) group.getItem(tileGroups[checkIndex]);

								for (targetBottom = 0; targetBottom < bucket.size(); ++targetBottom) {
									other = (Sprite) bucket.getItem(targetBottom);
									otherBox = (CollisionBox) other.boxes.getItem(1);
									if (other.visible && other != sprite && (otherBox.flags & box.flags) != 0 && other.overlapsRect(collisionRect.left, collisionRect.top, collisionRect.width, collisionRect.height)) {
										collision = 4;
										// Clips the sweep's bottom to the candidate's top edge.
										collisionRect.height = (short) (other.posY + otherBox.y - collisionRect.top);
									}
								}
							}

							if (collision != 0) {
								// For example, sweep top 30, blocker top 52, box.y 4 and height 16
								// give height 22 and posY 30 + 22 - 4 - 16 = 32, which puts the
								// box's bottom at 52.
								sprite.setPosY(collisionRect.top + collisionRect.height - boxY - boxBottom);
							} else {
								sprite.setFixedY(targetY);
							}

							return collision != 0 ? 4 : 0;
						}

						collision = 0;
						group = buckets;
						byte[] tileGroups = tiles.data;
						int targetBottom;
						CollisionBox box = (CollisionBox) sprite.boxes.getItem(0);
						short boxY = box.y;
						Rect2 collisionRect = new Rect2();
						collisionRect.width = (short) (box.width & 255);
						collisionRect.height = (short) (box.height & 255);
						collisionRect.left = (short) (sprite.posX + box.x);
						collisionRect.top = (short) (sprite.posY + boxY);
						targetBottom = FixedPitchMath.toInt(targetY) + boxY;
						collisionRect.union(collisionRect.left, targetBottom, collisionRect.width, collisionRect.height);

						int checkX;
						int checkY;
						for (checkIndex = 0; checkIndex < tileGroups.length; ++checkIndex) {
							// checkX first holds the bucket index and is then reused as the inner
							// loop counter.
							checkX = tileGroups[checkIndex];
							ObjectList bucket = (ObjectList) group.getItem(checkX);

							for (checkX = 0; checkX < bucket.size(); ++checkX) {
								other = (Sprite) bucket.getItem(checkX);
								otherBox = (CollisionBox) other.boxes.getItem(1);
								if (other.visible && other != sprite && (otherBox.flags & box.flags) != 0 && other.overlapsRect(collisionRect.left, collisionRect.top, collisionRect.width, collisionRect.height)) {
									collision = 8;
									checkY = collisionRect.top;
									// The top moves to the blocker's bottom edge; checkY keeps the
									// old top so that the sweep's bottom edge stays where it was.
									collisionRect.top = (short) (other.posY + otherBox.y + otherBox.height);
									collisionRect.height = (short) (checkY + collisionRect.height - collisionRect.top);
								}
							}
						}

						if (collision != 0) {
							sprite.setPosY(collisionRect.top - boxY);
						} else {
							sprite.setFixedY(targetY);
						}

						return collision != 0 ? 8 : 0;
					} else {
						byte[] tileIndices;
						int maxLeft;
						int newX;
						Rect2 hitRect;
						int maxRight;
						int maxTop;
						int maxOtherTop;
						ObjectList group;

						if (dx > 0) {
							if (dy > 0) {
								int height = 0;
								group = buckets;
								tileIndices = tiles.data;
								box0 = (CollisionBox) sprite.boxes.getItem(0);
								// In each diagonal case, checkIndex and maxLeft hold the pixel X
								// and Y, newX and maxRight hold the fixed X and Y, maxTop and
								// maxOtherTop hold the box offset, and maxHeight and maxWidth hold
								// the box width and height.
								checkIndex = sprite.posX;
								maxLeft = sprite.posY;
								newX = sprite.fixedX;
								maxRight = sprite.fixedY;
								maxTop = box0.x;
								maxOtherTop = box0.y;
								int maxHeight = box0.width & 255;
								int maxWidth = box0.height & 255;
								targetX = newX + dx;
								targetY = maxRight + dy;
								hitRect = new Rect2();
								hitRect.width = (short) maxHeight;
								hitRect.height = (short) maxWidth;
								hitRect.left = (short) (checkIndex + maxTop);
								hitRect.top = (short) (maxLeft + maxOtherTop);
								hitRect.union(FixedPitchMath.toInt(targetX) + maxTop, FixedPitchMath.toInt(targetY) + maxOtherTop, maxHeight, maxWidth);

								for (int itemIndex = 0; itemIndex < tileIndices.length; ++itemIndex) {
									int groupIndex = tileIndices[itemIndex];
									ObjectList candidates = (ObjectList) group.getItem(groupIndex);

									for (int candidateIndex = 0; candidateIndex < candidates.size(); ++candidateIndex) {
										Sprite candidate = (Sprite) candidates.getItem(candidateIndex);
										CollisionBox candidateBox = (CollisionBox) candidate.boxes.getItem(1);
										if (candidate.visible && candidate != sprite && (candidateBox.flags & box0.flags) != 0 && candidate.overlapsRect(hitRect.left, hitRect.top, hitRect.width, hitRect.height)) {
											int previous = height;
											height = 0;
											int overlapMask = candidateBox.x;
											int candidateY = candidateBox.y;
											int candidateWidth = candidateBox.width & 255;
											// idealY is the fixed Y at which the box's bottom
											// touches the candidate's top; with the candidate's
											// top at 40, box.y 0 and box height 10 it is
											// fromInt(30). idealX follows the line of motion to
											// that Y, scaling the Y distance by dx / dy in integer
											// arithmetic.
											int idealY = FixedPitchMath.fromInt(candidate.posY + candidateY - maxOtherTop - maxWidth);
											int idealX = FixedPitchMath.toInt(newX + (idealY - maxRight) * dx / dy);
											int idealPixelY = FixedPitchMath.toInt(idealY);
											// predictedRight and predictedLeft hold the box's left
											// and right pixel edges at that point.
											int predictedRight = idealX + maxTop;
											int predictedLeft = predictedRight + maxHeight;
											int candidateLeft = candidate.posX + overlapMask;
											// If the box's right edge exactly meets the
											// candidate's left edge at the moment of landing, it
											// is a corner hit: 8197 is 0x2000 | 4 | 1, meaning
											// blocked down and right.
											if (predictedLeft == candidateLeft) {
												height = 8197;
											} else if (predictedRight < candidateLeft + candidateWidth && predictedLeft > candidateLeft) {
												height = 4;
											} else {
												int candidateHeight = candidateBox.height & 255;
												// Otherwise the side is tried. idealXAlt is the
												// fixed X where the box's right edge meets the
												// candidate's left edge, and idealYAlt is the
												// matching Y on the line. A vertical overlap there
												// blocks to the right; if it fails too, this
												// candidate does not block.
												int idealXAlt = FixedPitchMath.fromInt(candidate.posX + overlapMask - maxTop - maxHeight);
												int idealYAlt = maxRight + (idealXAlt - newX) * dy / dx;
												idealX = FixedPitchMath.toInt(idealXAlt);
												idealPixelY = FixedPitchMath.toInt(idealYAlt);
												int predictedTop = idealPixelY + maxOtherTop;
												int candidateTop = candidate.posY + candidateY;
												if (predictedTop < candidateTop + candidateHeight && predictedTop + maxWidth > candidateTop) {
													height = 1;
												}
											}

											// After a hit the sweep shrinks to end at the contact
											// point, so only nearer candidates can replace it. If
											// a later candidate misses after an earlier hit, the
											// earlier code and its sweep are kept.
											if (height != 0) {
												hitRect.width = (short) maxHeight;
												hitRect.height = (short) maxWidth;
												hitRect.left = (short) (checkIndex + maxTop);
												hitRect.top = (short) (maxLeft + maxOtherTop);
												hitRect.union(idealX + maxTop, idealPixelY + maxOtherTop, maxHeight, maxWidth);
											} else {
												height = previous;
											}
										}
									}
								}

								if (height != 0) {
									// The sweep's bottom-right corner, minus the box offset and
									// size, gives the contact position.
									sprite.setPositionXY(hitRect.left + hitRect.width - maxTop - maxHeight, hitRect.top + hitRect.height - maxOtherTop - maxWidth);
								} else {
									sprite.setFixedXY(targetX, targetY);
								}

								// The conditional always yields height, which is the code from the
								// last candidate that hit.
								return height != 0 ? height : 0;
							} else {
								// Up-right case: contact is with the candidate's bottom edge, so
								// idealY is where the box's top meets it; the codes are 8201
								// (0x2000 | 8 | 1), 8 or 1.
								int height = 0;
								group = buckets;
								tileIndices = tiles.data;
								box0 = (CollisionBox) sprite.boxes.getItem(0);
								checkIndex = sprite.posX;
								maxLeft = sprite.posY;
								newX = sprite.fixedX;
								maxRight = sprite.fixedY;
								maxTop = box0.x;
								maxOtherTop = box0.y;
								int maxHeight = box0.width & 255;
								int maxWidth = box0.height & 255;
								targetX = newX + dx;
								targetY = maxRight + dy;
								hitRect = new Rect2();
								hitRect.width = (short) maxHeight;
								hitRect.height = (short) maxWidth;
								hitRect.left = (short) (checkIndex + maxTop);
								hitRect.top = (short) (maxLeft + maxOtherTop);
								hitRect.union(FixedPitchMath.toInt(targetX) + maxTop, FixedPitchMath.toInt(targetY) + maxOtherTop, maxHeight, maxWidth);

								for (int itemIndex = 0; itemIndex < tileIndices.length; ++itemIndex) {
									int groupIndex = tileIndices[itemIndex];
									ObjectList candidates = (ObjectList) group.getItem(groupIndex);

									for (int candidateIndex = 0; candidateIndex < candidates.size(); ++candidateIndex) {
										Sprite candidate = (Sprite) candidates.getItem(candidateIndex);
										CollisionBox candidateBox = (CollisionBox) candidate.boxes.getItem(1);
										if (candidate.visible && candidate != sprite && (candidateBox.flags & box0.flags) != 0 && candidate.overlapsRect(hitRect.left, hitRect.top, hitRect.width, hitRect.height)) {
											int previous = height;
											height = 0;
											int overlapMask = candidateBox.x;
											int candidateY = candidateBox.y;
											int candidateWidth = candidateBox.width & 255;
											int candidateHeight = candidateBox.height & 255;
											int idealY = FixedPitchMath.fromInt(candidate.posY + candidateY + candidateHeight - maxOtherTop);
											int idealX = FixedPitchMath.toInt(newX + (idealY - maxRight) * dx / dy);
											int idealPixelY = FixedPitchMath.toInt(idealY);
											int predictedRight = idealX + maxTop;
											int predictedLeft = predictedRight + maxHeight;
											int candidateLeft = candidate.posX + overlapMask;
											if (predictedLeft == candidateLeft) {
												height = 8201;
											} else if (predictedRight < candidateLeft + candidateWidth && predictedLeft > candidateLeft) {
												height = 8;
											} else {
												int idealXAlt = FixedPitchMath.fromInt(candidate.posX + overlapMask - maxTop - maxHeight);
												int idealYAlt = maxRight + (idealXAlt - newX) * dy / dx;
												idealX = FixedPitchMath.toInt(idealXAlt);
												idealPixelY = FixedPitchMath.toInt(idealYAlt);
												int predictedTop = idealPixelY + maxOtherTop;
												int candidateTop = candidate.posY + candidateY;
												if (predictedTop < candidateTop + candidateHeight && predictedTop + maxWidth > candidateTop) {
													height = 1;
												}
											}

											if (height != 0) {
												hitRect.width = (short) maxHeight;
												hitRect.height = (short) maxWidth;
												hitRect.left = (short) (checkIndex + maxTop);
												hitRect.top = (short) (maxLeft + maxOtherTop);
												hitRect.union(idealX + maxTop, idealPixelY + maxOtherTop, maxHeight, maxWidth);
											} else {
												height = previous;
											}
										}
									}
								}

								if (height != 0) {
									// The horizontal stop comes from the sweep's right edge, and
									// the vertical stop from its top edge.
									sprite.setPositionXY(hitRect.left + hitRect.width - maxTop - maxHeight, hitRect.top - maxOtherTop);
								} else {
									sprite.setFixedXY(targetX, targetY);
								}

								return height != 0 ? height : 0;
							}
						} else if (dy > 0) {
							// Down-left case: the corner test compares the box's left edge with
							// the candidate's right edge; the codes are 8198 (0x2000 | 4 | 2), 4
							// or 2.
							int height = 0;
							group = buckets;
							tileIndices = tiles.data;
							box0 = (CollisionBox) sprite.boxes.getItem(0);
							checkIndex = sprite.posX;
							maxLeft = sprite.posY;
							newX = sprite.fixedX;
							maxRight = sprite.fixedY;
							maxTop = box0.x;
							maxOtherTop = box0.y;
							int maxHeight = box0.width & 255;
							int maxWidth = box0.height & 255;
							targetX = newX + dx;
							targetY = maxRight + dy;
							hitRect = new Rect2();
							hitRect.width = (short) maxHeight;
							hitRect.height = (short) maxWidth;
							hitRect.left = (short) (checkIndex + maxTop);
							hitRect.top = (short) (maxLeft + maxOtherTop);
							hitRect.union(FixedPitchMath.toInt(targetX) + maxTop, FixedPitchMath.toInt(targetY) + maxOtherTop, maxHeight, maxWidth);

							for (int itemIndex = 0; itemIndex < tileIndices.length; ++itemIndex) {
								int groupIndex = tileIndices[itemIndex];
								ObjectList candidates = (ObjectList) group.getItem(groupIndex);

								for (int candidateIndex = 0; candidateIndex < candidates.size(); ++candidateIndex) {
									Sprite candidate = (Sprite) candidates.getItem(candidateIndex);
									CollisionBox candidateBox = (CollisionBox) candidate.boxes.getItem(1);
									if (candidate.visible && candidate != sprite && (candidateBox.flags & box0.flags) != 0 && candidate.overlapsRect(hitRect.left, hitRect.top, hitRect.width, hitRect.height)) {
										int previous = height;
										height = 0;
										int overlapMask = candidateBox.x;
										int candidateY = candidateBox.y;
										int candidateWidth = candidateBox.width & 255;
										int candidateHeight = candidateBox.height & 255;
										int idealY = FixedPitchMath.fromInt(candidate.posY + candidateY - maxOtherTop - maxWidth);
										int idealX = FixedPitchMath.toInt(newX + (idealY - maxRight) * dx / dy);
										int idealPixelY = FixedPitchMath.toInt(idealY);
										int predictedRight = idealX + maxTop;
										int predictedLeft = predictedRight + maxHeight;
										int candidateLeft = candidate.posX + overlapMask;
										int candidateRight = candidateLeft + candidateWidth;
										if (predictedRight == candidateRight) {
											height = 8198;
										} else if (predictedRight < candidateRight && predictedLeft > candidateLeft) {
											height = 4;
										} else {
											// Side contact here puts the box's left edge on the
											// candidate's right edge.
											int idealXAlt = FixedPitchMath.fromInt(candidate.posX + overlapMask + candidateWidth - maxTop);
											int idealYAlt = maxRight + (idealXAlt - newX) * dy / dx;
											idealX = FixedPitchMath.toInt(idealXAlt);
											idealPixelY = FixedPitchMath.toInt(idealYAlt);
											int predictedTop = idealPixelY + maxOtherTop;
											int candidateTop = candidate.posY + candidateY;
											if (predictedTop < candidateTop + candidateHeight && predictedTop + maxWidth > candidateTop) {
												height = 2;
											}
										}

										if (height != 0) {
											hitRect.width = (short) maxHeight;
											hitRect.height = (short) maxWidth;
											hitRect.left = (short) (checkIndex + maxTop);
											hitRect.top = (short) (maxLeft + maxOtherTop);
											hitRect.union(idealX + maxTop, idealPixelY + maxOtherTop, maxHeight, maxWidth);
										} else {
											height = previous;
										}
									}
								}
							}

							if (height != 0) {
								// The position comes from the sweep's left and bottom edges.
								sprite.setPositionXY(hitRect.left - maxTop, hitRect.top + hitRect.height - maxOtherTop - maxWidth);
							} else {
								sprite.setFixedXY(targetX, targetY);
							}

							return height != 0 ? height : 0;
						} else {
							// Up-left case: the codes are 8202 (0x2000 | 8 | 2), 8 or 2, and the
							// stop is taken from the sweep's top-left corner.
							int height = 0;
							group = buckets;
							tileIndices = tiles.data;
							box0 = (CollisionBox) sprite.boxes.getItem(0);
							checkIndex = sprite.posX;
							maxLeft = sprite.posY;
							newX = sprite.fixedX;
							maxRight = sprite.fixedY;
							maxTop = box0.x;
							maxOtherTop = box0.y;
							int maxHeight = box0.width & 255;
							int maxWidth = box0.height & 255;
							targetX = newX + dx;
							targetY = maxRight + dy;
							hitRect = new Rect2();
							hitRect.width = (short) maxHeight;
							hitRect.height = (short) maxWidth;
							hitRect.left = (short) (checkIndex + maxTop);
							hitRect.top = (short) (maxLeft + maxOtherTop);
							hitRect.union(FixedPitchMath.toInt(targetX) + maxTop, FixedPitchMath.toInt(targetY) + maxOtherTop, maxHeight, maxWidth);

							for (int itemIndex = 0; itemIndex < tileIndices.length; ++itemIndex) {
								int groupIndex = tileIndices[itemIndex];
								ObjectList candidates = (ObjectList) group.getItem(groupIndex);

								for (int candidateIndex = 0; candidateIndex < candidates.size(); ++candidateIndex) {
									Sprite candidate = (Sprite) candidates.getItem(candidateIndex);
									CollisionBox candidateBox = (CollisionBox) candidate.boxes.getItem(1);
									if (candidate.visible && candidate != sprite && (candidateBox.flags & box0.flags) != 0 && candidate.overlapsRect(hitRect.left, hitRect.top, hitRect.width, hitRect.height)) {
										int previous = height;
										height = 0;
										int overlapMask = candidateBox.x;
										int candidateY = candidateBox.y;
										int candidateWidth = candidateBox.width & 255;
										int candidateHeight = candidateBox.height & 255;
										int idealY = FixedPitchMath.fromInt(candidate.posY + candidateY + candidateHeight - maxOtherTop);
										int idealX = FixedPitchMath.toInt(newX + (idealY - maxRight) * dx / dy);
										int idealPixelY = FixedPitchMath.toInt(idealY);
										int predictedRight = idealX + maxTop;
										int predictedLeft = predictedRight + maxHeight;
										int candidateLeft = candidate.posX + overlapMask;
										int candidateRight = candidateLeft + candidateWidth;
										if (predictedRight == candidateRight) {
											height = 8202;
										} else if (predictedRight < candidateRight && predictedLeft > candidateLeft) {
											height = 8;
										} else {
											int idealXAlt = FixedPitchMath.fromInt(candidate.posX + overlapMask + candidateWidth - maxTop);
											int idealYAlt = maxRight + (idealXAlt - newX) * dy / dx;
											idealX = FixedPitchMath.toInt(idealXAlt);
											idealPixelY = FixedPitchMath.toInt(idealYAlt);
											int predictedTop = idealPixelY + maxOtherTop;
											int candidateTop = candidate.posY + candidateY;
											if (predictedTop < candidateTop + candidateHeight && predictedTop + maxWidth > candidateTop) {
												height = 2;
											}
										}

										if (height != 0) {
											hitRect.width = (short) maxHeight;
											hitRect.height = (short) maxWidth;
											hitRect.left = (short) (checkIndex + maxTop);
											hitRect.top = (short) (maxLeft + maxOtherTop);
											hitRect.union(idealX + maxTop, idealPixelY + maxOtherTop, maxHeight, maxWidth);
										} else {
											height = previous;
										}
									}
								}
							}

							if (height != 0) {
								sprite.setPositionXY(hitRect.left - maxTop, hitRect.top - maxOtherTop);
							} else {
								sprite.setFixedXY(targetX, targetY);
							}

							return height != 0 ? height : 0;
						}
					}
				} else {
					// Neither pixel coordinate changed; both fixed values were already stored.
					return 0;
				}
			}
		} else {
			sprite.move(dx, dy);
			return 0;
		}
	}

	/**
	 * Creates the viewport once, passing this mover; later calls keep the existing viewport.
	 */
	public final void createViewport() {
		if (grid == null) {
			grid = new Viewport(this);
		}

	}

	/**
	 * Does nothing until the viewport exists. Each frame it refills the layer lists with visible
	 * sprites and then draws. onScreen is set to true for every sprite that passes the visibility
	 * test.
	 */
	public final void rebuildGrid(GlCanvas canvas) {
		if (grid != null) {
			grid.clearLayers();

			int x;
			int y;
			for (x = 0; x < buckets.size(); ++x) {
				ObjectList group = (ObjectList) buckets.getItem(x);

				for (y = 0; y < group.size(); ++y) {
					Viewport layer = grid;
					Sprite sprite = (Sprite) group.getItem(y);
					boolean visible;
					// In snapToGrid mode the vertical test uses posY minus posZ; otherwise it uses
					// posY alone. Both tests need the bounds rectangle to overlap the visible area
					// strictly.
					if (layer.map.snapToGrid) {
						visible = sprite.visible && sprite.posX + sprite.bounds.left < layer.scrollX + layer.visibleWidth && sprite.posX + sprite.bounds.left + sprite.bounds.width > layer.scrollX && sprite.posY - sprite.posZ + sprite.bounds.top < layer.scrollY + layer.visibleHeight && sprite.posY - sprite.posZ + sprite.bounds.top + sprite.bounds.height > layer.scrollY;
					} else {
						visible = sprite.visible && sprite.posX + sprite.bounds.left < layer.scrollX + layer.visibleWidth && sprite.posX + sprite.bounds.left + sprite.bounds.width > layer.scrollX && sprite.posY + sprite.bounds.top < layer.scrollY + layer.visibleHeight && sprite.posY + sprite.bounds.top + sprite.bounds.height > layer.scrollY;
					}

					if (visible) {
						sprite.onScreen = true;
						ObjectList list;
						int index;
						// Without snapToGrid, every visible sprite goes into layers[3], kept in
						// ascending subGroup order. The sprite is inserted before the first entry
						// with an equal or higher subGroup, so with subGroups 1, 3, 3 a new 3 goes
						// in at index 1, ahead of the existing 3s.
						if (!layer.map.snapToGrid) {
							list = layer.layers[3];
							index = list.size();

							for (int i = 0; i < index; ++i) {
								if (sprite.subGroup <= ((Sprite) list.getItem(i)).subGroup) {
									index = i;
									break;
								}
							}

							list.insertItem(index, sprite);
						} else {
							// In snapToGrid mode, subGroup picks the layer. Only layer 2 is
							// ordered, by ascending fixedY with the same insert-before-equal rule;
							// the other layers keep bucket scan order.
							byte plane = sprite.subGroup;
							list = layer.layers[plane];
							index = list.size();
							if (plane == 2) {
								for (int i = 0; i < index; ++i) {
									if (sprite.fixedY <= ((Sprite) list.getItem(i)).fixedY) {
										index = i;
										break;
									}
								}
							}

							list.insertItem(index, sprite);
						}
					} else {
						sprite.onScreen = false;
					}
				}
			}

			// Drawing happens only after every bucket has been placed.
			grid.drawShaken(canvas);
		}

	}

	/**
	 * Empties each bucket but leaves the outer list and its indices unchanged, so the bytes in
	 * tiles keep addressing the same buckets.
	 */
	public final void clearBuckets() {
		for (int x = buckets.size() - 1; x >= 0; --x) {
			((ObjectList) buckets.getItem(x)).clearItems();
		}

	}
}
