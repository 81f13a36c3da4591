/*
 * Animates and draws one map-tile effect each time render is called, taking frames from
 * world.tileAnim and sprite parts from world.posTable. By kind, render adds sliding, bobbing or
 * falling offsets, then advances frame, wraps tileX across mapWidth, and kind 17 adds a falling
 * copy to world.effects.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {

	public GameScreen world;

	public int kind, frame, phase, direction;
	public int tileX, tileY;

    public short[] frameParts = null;
    public short[] currentPart = null;

	public Actor(GameScreen world, int kind, int tileY, int tileX) {
		this.world = world;
		this.kind = kind;
		this.tileY = tileY;
		this.tileX = tileX;
		this.frame = 0;
		// Direction is a random plus or minus one, and phase starts 0 to 3 steps in that
		// direction.
		direction = (world.random.nextInt() & 1) == 0 ? -1 : +1;
		phase = direction * (world.random.nextInt() & 3);
	}

	public final boolean render(Graphics g) {
		// A negative frame counts down idle calls: nothing is drawn until it climbs back to 0.
		if(frame < 0) {
			frame++;
			return true;
		}

		frameParts = world.tileAnim[kind - 1][frame < 0 ? 0 : frame];
		// tiles are 16 pixels, drawn from the tile centre
		int rx = -world.cameraX + tileX * GameScreen.CELL_SIZE
				+ GameScreen.CELL_SIZE / 2;
		int ry = -world.cameraY + tileY * GameScreen.CELL_SIZE
				+ GameScreen.CELL_SIZE / 2;

		switch(kind) {
			case 6:
			case 7:
				rx -= frame * GameScreen.CELL_SIZE / 4;
				break;

			case 9:
				rx += frame * GameScreen.CELL_SIZE / 4;
				ry += phase * 3;
				// Phase steps once per call and flips direction past 5 or -5, so it swings from -6
				// to 6 and moves ry by up to 18 pixels.
				if((phase += direction) > 5 || phase < -5) {
					direction = -direction;
				}
				break;

			case 14:
				rx -= frame * GameScreen.CELL_SIZE / 4;
				ry += phase * 3;
				if((phase += direction) > 5 || phase < -5) {
					direction = -direction;
				}
				break;

			case 17:
				if(frame == 5) {
					ry += phase * GameScreen.CELL_SIZE / 2;
				}
				break;
		}

		// Each part is a triple: posTable index, x offset, y offset.
		for(int i = 0; i < frameParts.length; i += 3) {
            currentPart = world.posTable[frameParts[i]];
			world.drawSprite(g, currentPart, rx, ry,
                    frameParts[i + 1], frameParts[i + 2], false);
		}

		boolean endFrame = ++frame >= world.tileAnim[kind - 1].length;
		switch(kind) {
			case 5:
				if(endFrame) {
				    // Pause for a random 10 to 25 calls before replaying.
				    frame = -(10 + (world.random.nextInt() & 15));
				}
				break;

			case 6:
			case 7:
				if(endFrame) {
                    frame = 0;
                    if(--tileX < 0) {
                        tileX = world.mapWidth - 1;
                    }
				}
				break;

			case 9:
				if(endFrame) {
					frame = 0;
					if(++tileX >= world.mapWidth) {
						tileX = 0;
					}
				}
				break;

			case 14:
				if(endFrame) {
					frame = 0;
					if(--tileX < 0) {
						tileX = world.mapWidth - 1;
					}
				}
				break;

			case 17:
				if(frame >= 6) {
					// Frame 5 was just drawn, so hold it and move down one tile every second call
					// until a wall lies below; frame 6 then plays the remaining frames.
					if(frame == 6) {
						frame--;
						if(++phase >= 2) {
							phase = 0;
							tileY++;
							if(world.isWall(tileY + 1, tileX)) {
								frame = 6;
								break;
							}
						}
						break;
					} else {
						if(endFrame) {
							frame--;
							// The only false return, made after the landed piece's last frame.
							return false;
						}
					}
					break;
				}

				if(frame == 5) {
					// Wait 50 to 81 calls before restarting at frame 0; the spawned copy begins
					// mid-fall, one tile below.
					frame = -(50 + (world.random.nextInt() & 31));

					// spawn a new falling piece one tile below
					Actor spawned = new Actor(world,
                                        17,
                                        tileY + 1,
                                        tileX);
					spawned.frame = 5;
					spawned.phase = 0;

					world.effects.addElement(spawned);
				}
				break;
		}

		return true;
	}

}
