/*
 * Models one actor on the tile map, such as the hero, an enemy, a projectile, a lift, a trap or a
 * moving block, using only a numeric kind to decide its behaviour. Each frame, draw turns cell
 * coordinates and the camera into a screen position and adds an in-between offset taken from
 * animTick or subTick. It then draws the frame from world.animData and, when asked, calls
 * updateBehavior, which dispatches by kind to an update method. Those methods advance counters,
 * test isAnimDone and change state through setState, while damage routes hits to onDamaged or
 * onKilled. Setting state to 1000 finishes an actor: draw then skips it and returns true.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor2
{

    /**
     * Scratch copy of the frame being drawn, read as triples of part index, x offset and y offset.
     */
    public  short[] frameParts = null;
	/**
	 * Scratch row of world.posTable for the part currently being drawn.
	 */
	public  short[] currentPart = null;

	// contains info on the actor's type
	public  int kind;

	// position on the map
	public  int posX;
	public  int posY;

	// The state influences which animation frame set is being used
	public  int state;

	/**
	 * Picks targets in updateProjectile: a friendly shot hits any non-hero actor with health, and
	 * an unfriendly one hits only kind 1.
	 */
	public  boolean friendly;

	// animation counter
	public  int animTick;

	// secondary counter used by movement and timers
	public  int subTick;

	/**
	 * Index into DIRECTIONS: 0 left, 1 right, 2 up, 3 down. Ground actors use 0 and 1; lifts,
	 * vertical movers and falling actors use 2 and 3.
	 */
	public  int facing;

	/**
	 * Set by setState for the hero only, when it leaves state 0 while canStand accepts the cell
	 * below.
	 */
	public  int checkpointX;
	public  int checkpointY;

	/**
	 * damage clamps this at 0 and ignores further hits once it is there.
	 */
	public  int health;
	public  int maxHealth;

	// amount taken by a standard hit
	public  int damage;

	// pause before the patrol resumes moving
	public  int cooldown;

	// vertical travel limits for moving actors
	public  int minY;
	public  int maxY;

	// patrol origin and movement counters
	public  int homeX = -1;
	/**
	 * updatePatrol steps only when this counter is even before its increment, so it moves on every
	 * second tick.
	 */
	public  int moveTick;
	public  int patrolDir = 0;

	/**
	 * Each row is {dy, dx}. Update code adds column 1 to posX, and draw uses column 0 for vertical
	 * offsets.
	 */
	public static final int[][] DIRECTIONS =
	{
		{ 0, -1 }, // left
		{ 0, 1 }, // right
		{ -1, 0 }, // up
		{ 1, 0 } // down
	};

	public  GameScreen world;

	/**
	 * maxHealth and damage come from kind. The initial setState(0, 1) starts the actor idle and
	 * facing right; the hero's checkpoint branch cannot fire here because state is already 0.
	 */
	public Actor2(GameScreen world, int kind, int y, int x)
	{
		this.world = world;
		this.kind = kind;
		this.posY = y;
		this.posX = x;
		this.friendly = false;
		maxHealth = getMaxHealth();
		health = maxHealth;
		damage = getDamage();
		setState( 0, 1 );
	}

	/**
	 * Bounds used by updateLift and updateVerticalMover; minY is the top, since facing 2 decreases
	 * posY.
	 */
	public final void setRange(int minY, int maxY)
	{
		this.minY = minY;
		this.maxY = maxY;
	}

	/**
	 * Uses this actor's own damage value, not the attacker's, so world.hero.takeHit() always costs
	 * the hero 10 health.
	 */
	public final void takeHit()
	{
		damage( damage );
	}


	/**
	 * Hero hits are ignored while invulnTimer is positive. Other kinds take the amount twice on
	 * difficulty 0, and on difficulty 2 get amount/3 back. For example, 25 on difficulty 2 costs
	 * 25 - 8 = 17. A hero who survives gets 20 ticks of invulnerability. Only non-hero actors
	 * reach onKilled.
	 */
	public final void damage(int amount)
	{
		if (kind == 1)
		{
			if (world.invulnTimer > 0)
			{
				return;
			}
		}
		if (health > 0)
		{
			health -= amount;
			if (kind != 1)
			{
				if (world.difficulty == 0)
				{
					health -= amount;
				}
				else if (world.difficulty == 2)
				{
					health += amount / 3;
				}
			}
			if (health < 1)
			{
				health = 0;
				if (kind != 1)
				{
					onKilled();
				}
			}
			else
			{
				onDamaged();
				if (kind == 1)
				{
					world.invulnTimer = 20;
				}
			}
		}
	}

	public final void setState(int state)
	{
		setState( state, facing );
	}

	/**
	 * The hero's checkpoint is saved before the state changes, because the test compares the new
	 * state with the old one. Resetting animTick and subTick restarts the animation at frame 0 and
	 * clears draw's in-between offset.
	 */
	public final void setState(int state, int direction)
	{
		if (kind == 1)
		{
			if ((state != this.state) && (this.state == 0))
			{
				if (world.canStand(posY + 1, posX))
				{
					checkpointX = posX;
					checkpointY = posY;
				}
			}
		}

		this.state = state;
		animTick = 0;
		subTick = 0;
		facing = direction;
	}

	/**
	 * Every update method increments animTick and resets it to 0 once this is true, before the
	 * next draw, so draw never indexes past the last frame.
	 */
	public final boolean isAnimDone()
	{
		return animTick >= world.animData[kind - 1][state].length;
	}

	/**
	 * Kind 3 and any unlisted kind have no behaviour here; kinds 12 and 20 share a lift width of
	 * 3.
	 */
	public final void updateBehavior()
	{
		switch (kind)
		{
			case 1:
				world.updateHero(this);
				break;
			case 3:
				break;
			case 6:
			case 16:
				updateProjectile();
				break;
			case 8:
			case 13:
			case 14:
			case 17:
			case 18:
			case 19:
			case 41:
			case 37:
			case 42:
			case 38:
				updateChaser();
				break;
			case 10:
				updateBlockMaker();
				break;
			case 11:
				updatePatrol();
				break;
			case 12:
				updateLift(3);
				break;
			case 15:
				updateBouncer();
				break;
			case 20:
				updateLift(3);
				break;
			case 21:
				updateLift(2);
				break;
			case 22:
				updateLift(1);
				break;
			case 23:
				updateTrap();
				break;
			case 24:
			case 25:
				updateWalker();
				break;
			case 26:
				updateVerticalMover();
				break;
			case 27:
				updateShooter();
				break;
			case 34:
				updateFalling();
				break;
		}
	}

	/**
	 * When the hero is in the same column, facing is left unchanged.
	 */
	public final void faceTarget()
	{
		if (world.hero.posX < posX)
		{
			facing = 0;
		}
		else if (world.hero.posX > posX)
		{
			facing = 1;
		}
	}

	/**
	 * Closeness test for attacks, different for each kind. Kind 11 counts as near whenever its
	 * cell is horizontally on screen. For example, kind 19 with the hero on the same row 4 cells
	 * away returns true, since 4 < 5.
	 */
	public final boolean isPlayerNear()
	{
		switch (kind)
		{
			case 8:
			case 13:
			case 14:
			case 42:
				if (world.hero.posY == posY)
				{
					if (Math.abs( world.hero.posX - posX ) < 6)
					{
						return true;
					}
				}
				break;
			case 11:
			{
				int displayX = GameScreen.CELL_SIZE * posX - world.cameraX;
				if ((displayX >= 0) && (displayX <= GameScreen.DISP_WIDTH))
				{
					return true;
				}
			}
			break;
			case 15:
			case 27:
			case 37:
				if (((world.hero.posY + 1 == posY) || (world.hero.posY == posY)) && Math.abs( world.hero.posX - posX ) < 6)
				{
					return true;
				}
				break;
			case 17:
			case 18:
			case 38:
				if (world.hero.posY == posY)
				{
					if (Math.abs( world.hero.posX - posX ) < 2)
					{
						return true;
					}
				}
				break;
			case 19:
				if (world.hero.posY == posY)
				{
					if (Math.abs( world.hero.posX - posX ) < 5)
					{
						return true;
					}
				}
				break;
			case 41:
			case 23:
			case 25:
				if ((Math.abs( world.hero.posY - posY ) < 2) && (world.hero.posX == posX))
				{
					return true;
				}
				break;
			case 24:
				if ((world.hero.posY == posY) && (world.hero.posX == posX))
				{
					return true;
				}
				break;
		}

		return false;
	}

	/**
	 * Wider test used for chasing. Kind 11 accepts the hero only above it by 1 to 4 rows and to
	 * its left by 1 to 4 columns.
	 */
	public final boolean isPlayerInRange()
	{
		switch (kind)
		{
			case 17:
			case 18:
			case 13:
			case 8:
			case 14:
			case 15:
			case 19:
			case 37:
				if (((world.hero.posY + 1 == posY) || (world.hero.posY == posY)) && Math.abs( world.hero.posX - posX ) < 6)
				{
					return true;
				}
				break;
			case 11:
				if (posY > world.hero.posY && posY - world.hero.posY < 5)
				{
					if (posX > world.hero.posX)
					{
						if (posX - world.hero.posX < 5)
						{
							return true;
						}
					}
				}
				break;
			case 38:
				if (((world.hero.posY + 1 == posY) || (world.hero.posY == posY)) && Math.abs( world.hero.posX - posX ) < 8)
				{
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Rolls once per animation cycle. Of the 16 values of nextInt() & 0xF, only 0 and 10 give 0
	 * under % 10, a 1-in-8 chance.
	 */
	public final void updateTrap()
	{
		animTick++;

		if (isAnimDone())
		{
			animTick = 0;

			if (isPlayerNear() && ((world.random.nextInt() & 0xF) % 10 == 0))
			{
				world.hero.takeHit();
			}
		}
	}

	/**
	 * In state 0 the actor paces around homeX. Moving right, it turns at homeX + 4; moving left,
	 * it turns at homeX - 3, and only then may it attack, with a 40% chance if it is on screen.
	 * The attack sets a cooldown of 15 to 29 ticks, spent idle back in state 0.
	 */
	public final void updatePatrol()
	{
		animTick++;
		boolean done = false;
		if (isAnimDone())
		{
			animTick = 0;
			done = true;
		}
		switch (state)
		{
			case 0:
			{
				if (homeX == -1)
				{
					homeX = posX;
					patrolDir = 1;
				}
				if (cooldown > 0)
				{
					cooldown--;
				}
				if (cooldown <= 0)
				{
					if (moveTick++ % 2 == 0)
					{
						posX += DIRECTIONS[patrolDir][1];

						if (posX - homeX > 3)
						{
							patrolDir = 0;
						}
						else if ((posX - homeX) < -2)
						{
							patrolDir = 1;

							if (isPlayerNear())
							{
								if (Math.abs( world.random.nextInt() ) % 100 < 40)
								{
									cooldown = (Math.abs( world.random.nextInt() ) % 15) + 15;
									setState( 1 );
								}
							}
						}
					}
				}
			}
			break;
			case 1:
			{
				if (done)
				{
					setState( 0 );
					// Starts the strike countdown at the last frame index of animData[4][0]. draw
					// counts it down and hits the hero when it reaches 0.
					world.strikeTimer = world.animData[4][0].length - 1;
				}
			}
			break;
			case 2:
			{
				// While hurt, each tick has a 1-in-8 chance to begin a new strike if none is
				// running.
				if (world.strikeTimer == 0)
				{
					if ((world.random.nextInt() & 7) == 0)
					{
						world.strikeTimer = world.animData[4][0].length - 1;
					}
				}
				if (done)
				{
					setState( 0 );
				}
			}
			break;
			case 3:
			{
				if (done)
				{
					// Set directly rather than through setState, so the level is advanced once and
					// draw then skips this actor.
					state = 1000;
					animTick = 0;
					world.canExit = true;
					world.advanceLevel();
					homeX = -1;
				}
			}
			break;
		}
	}

	/**
	 * Moves one cell per finished animation cycle and hits the hero when it shares the cell (kind
	 * 24) or is in the same column within one row (kind 25). Kind 24 also turns when the cell
	 * below the next cell fails isPassable.
	 */
	public final void updateWalker()
	{
		animTick++;
		boolean done = false;
		if (isAnimDone())
		{
			animTick = 0;
			done = true;
		}

		switch (state)
		{
			case 0:
			{
				if (done)
				{
					posX += DIRECTIONS[facing][1];

					if (isPlayerNear())
					{
						world.hero.takeHit();
					}

					if (kind == 24)
					{
						if (!world.isOpenTile( posY, posX + DIRECTIONS[facing][1] ) || !world.isPassable( posY + 1, posX + DIRECTIONS[facing][1] ))
						{
							facing = (facing == 0) ? 1 : 0;
						}
					}
					else if (!world.isOpenTile( posY, posX + DIRECTIONS[facing][1] ))
					{
						facing = (facing == 0) ? 1 : 0;
					}
				}
			}
			break;
			case 1:
			{
				if (done)
				{
					setState( 0 );
				}
			}
			break;
			case 2:
			{
				if (done)
				{
					state = 1000;
				}
			}
			break;
		}
	}

	/**
	 * In state 0 the decision is made once per cycle. When near, there is a 1-in-8 chance to act:
	 * a shot (state 2) if the hero is more than 2 columns away, otherwise a melee hit (1-in-4
	 * state 3, else state 4). When not near, it starts a step or turns at walls and ledges.
	 */
	public final void updateShooter()
	{
		animTick++;
		boolean done = false;
		if (isAnimDone())
		{
			animTick = 0;
			done = true;
		}

		switch (state)
		{
			case 0:
			{
				if (done)
				{
					if (isPlayerNear())
					{
						faceTarget();

						if ((world.random.nextInt() & 7) == 0)
						{
							if (Math.abs( world.hero.posX - posX ) > 2)
							{
								setState( 2 );
							}
							else
							{
								if ((world.random.nextInt() & 3) == 0)
								{
									setState( 3 );
								}
								else
								{
									setState( 4 );
								}
							}
						}
					}
					else
					{
						if (world.isOpenTile( posY, posX + DIRECTIONS[facing][1] ))
						{
							if (world.isPassable( posY + 1, posX + DIRECTIONS[facing][1] ))
							{
								setState( 1 );
							}
							else
							{
								facing = (facing == 0) ? 1 : 0;
							}
						}
						else
						{
							facing = (facing == 0) ? 1 : 0;
						}
					}
				}
			}
			break;
			case 1:
			{
				if (done)
				{
					// Moving after setState lands the actor on the next cell just as draw's
					// sliding offset, animTick quarters of a cell, drops back to 0.
					setState( 0 );
					posX += DIRECTIONS[facing][1];
				}
			}
			break;
			case 2:
			{
				if (done)
				{
					setState( 0 );
					// The shot starts two rows up and one cell ahead in the facing direction.
					Actor2 actor = new Actor2( world, 6, posY - 2, posX + (facing == 0 ? -1 : 1) );
					actor.facing = facing;
					actor.friendly = false;
					world.actors.addElement( actor );
				}
			}
			break;
			case 3:
			case 4:
			{
				if (done)
				{
					setState( 0 );
					world.hero.takeHit();
				}
			}
			break;
			case 5:
			{
				// A boss fires at once when hurt, and setState(0) makes it fire only once.
				if (isBoss())
				{
					setState( 0 );
					Actor2 actor = new Actor2( world, 6, posY - 1, posX );
					actor.facing = facing;
					actor.friendly = false;
					world.actors.addElement( actor );
				}
				if (done)
				{
					setState( 0 );
				}
			}
			break;
			case 6:
			{
				if (done)
				{
					if (isBoss())
					{
						world.canExit = true;
					}
					state = 1000;
				}
			}
			break;
		}
	}

	/**
	 * Follows the same pattern as updateShooter, except that when in range but not near it chases
	 * and never turns at an edge. Its attacks are chosen 1-in-8 per cycle, then 1-in-4 state 2 and
	 * otherwise state 5.
	 */
	public final void updateBouncer()
	{
		animTick++;
		boolean done = false;
		if (isAnimDone())
		{
			animTick = 0;
			done = true;
		}

		switch (state)
		{
			case 0:
			{
				if (done)
				{
					if (isPlayerNear())
					{
						faceTarget();

						if ((world.random.nextInt() & 7) == 0)
						{
							if ((world.random.nextInt() & 3) == 0)
							{
								setState( 2 );
							}
							else
							{
								setState( 5 );
							}
						}
					}
					else
					{
						if (isPlayerInRange())
						{
							faceTarget();
							if (world.isOpenTile( posY, posX + DIRECTIONS[facing][1] ))
							{
								if (world.isPassable( posY + 1, posX + DIRECTIONS[facing][1] ))
								{
									setState( 1 );
								}

							}
						}
						else
						{
							if (world.isOpenTile( posY, posX + DIRECTIONS[facing][1] ))
							{
								if (world.isPassable( posY + 1, posX + DIRECTIONS[facing][1] ))
								{
									setState( 1 );
								}
								else
								{
									facing = (facing == 0) ? 1 : 0;
								}
							}
							else
							{
								facing = (facing == 0) ? 1 : 0;
							}
						}
					}
				}
			}
			break;
			case 1:
			{
				if (done)
				{
					setState( 0 );
					posX += DIRECTIONS[facing][1];
				}
			}
			break;
			case 2:
			case 5:
			{
				if (done)
				{
					// the projectile kind depends on the attack state, read it before resetting
					int projectileKind = state == 2 ? 6 : 16;
					setState( 0 );
					Actor2 actor = new Actor2( world, projectileKind, posY - 1, posX );
					actor.facing = facing;
					actor.friendly = false;
					world.actors.addElement( actor );
				}
			}
			break;
			case 3:
			{
				if (done)
				{
					// The hurt animation costs 5 more health when it ends. For example, 50 health,
					// a hit of 10 on difficulty 1 gives 40, and 35 after the animation.
					health -= 5;
					if (health < 1)
					{
						health = 0;
						setState( 4 );
					}
					else
					{
						setState( 0 );
					}
				}
			}
			break;
			case 4:
			{
				if (done)
				{
					setState( 1000 );
				}
			}
			break;
		}
	}

	/**
	 * In state 0 most chasers decide once per cycle, but kind 19 decides every tick. When near,
	 * bosses attack with chance 1-in-4 and others 1-in-8. Out of range, kind 38 only flips facing
	 * 5% of the time, and kind 41 walks off ledges because it skips the isPassable check.
	 */
	public final void updateChaser()
	{
		animTick++;
		boolean done = false;
		if (isAnimDone())
		{
			animTick = 0;
			done = true;
		}

		switch (state)
		{
			case 0:
			{
				if (done || (kind == 19))
				{
					if (isPlayerNear())
					{
						faceTarget();

						if (isBoss())
						{
							if ((world.random.nextInt() & 3) == 0)
							{
								setState( 2 );
							}
						}
						else
						{
							if ((world.random.nextInt() & 7) == 0)
							{
								setState( 2 );
							}
						}
					}
					else
					{
						if (isPlayerInRange())
						{
							faceTarget();

							if (world.isOpenTile( posY, posX + DIRECTIONS[facing][1] ))
							{
								if (world.isPassable( posY + 1, posX + DIRECTIONS[facing][1] ))
								{
									setState( 1 );
								}
							}
						}
						else
						{
							if (kind == 38)
							{
								if ((Math.abs( world.random.nextInt() ) % 100) < 5)
								{
									facing = (facing == 0) ? 1 : 0;
								}
							}
							else
							{
								if (world.isOpenTile( posY, posX + DIRECTIONS[facing][1] ))
								{
									if ((kind == 41) || world.isPassable( posY + 1, posX + DIRECTIONS[facing][1] ))
									{
										setState( 1 );
									}
									else
									{
										facing = (facing == 0) ? 1 : 0;
									}
								}
								else
								{
									facing = (facing == 0) ? 1 : 0;
								}
							}
						}
					}
				}
			}
			break;
			case 1:
			{
				if (done)
				{
					setState( 0 );
					posX += DIRECTIONS[facing][1];
				}
			}
			break;
			case 2:
			{
				if (done)
				{
					setState( 0 );
					spawnProjectile();
				}
			}
			break;
			case 3:
			{
				// A hurt boss may also fire on each tick of its hurt animation, with a 1-in-4
				// chance.
				if (((world.random.nextInt() & 3) == 0) && isBoss())
				{
					spawnProjectile();
				}
				if (done)
				{
					health -= 5;
					if (health < 1)
					{
						health = 0;
						setState( 4 );
					}
					else
					{
						setState( 0 );
					}
				}
			}
			break;
			case 4:
			{
				if (done)
				{
					// Bosses end the level when they die.
					if (isBoss())
					{
						state = 1000;
						animTick = 0;
						world.canExit = true;
						world.advanceLevel();
					}
					state = 1000;
				}
			}
			break;
		}
	}

	/**
	 * Ranged kinds launch a kind-6 shot from their own cell, one row up for kind 37; all other
	 * kinds hit the hero directly. The shot's state is written directly after construction. State
	 * 1 makes updateProjectile deal 25 damage, and state 3 leaves one traveling state before the
	 * impact state 4.
	 */
	public final void spawnProjectile()
	{
		if ((kind == 8) || (kind == 13) || (kind == 14) || (kind == 37) || (kind == 42))
		{
			Actor2 projectile = new Actor2( world, 6, posY - (kind == 37 ? 1 : 0), posX );

			projectile.facing = facing;
			if (kind == 37)
			{
				projectile.state = 1;
			}
			else if (kind == 42)
			{
				projectile.state = 3;
			}

			projectile.friendly = false;
			world.actors.addElement( projectile );
		}
		else
		{
			world.hero.takeHit();
		}
	}

	/**
	 * Stays still until facing is 3. It then drops one row every 2 ticks and finishes on the last
	 * map rows or on a tile that is not open, otherwise hitting a hero in the same cell.
	 */
	public final void updateFalling()
	{
		if (facing == 3)
		{
			subTick++;

			if (subTick == 2)
			{
				subTick = 0;

				posY++;

				if (posY >= world.mapHeight - 1 || !world.isOpenTile( posY, posX ))
				{
					state = 1000;
				}
				else if ((posY == world.hero.posY) && posX == world.hero.posX)
				{
					world.hero.takeHit();
				}
			}
		}
	}

	/**
	 * Bounces between minY and maxY, one row every 4 ticks. subTick cycles 0 to 3 and drives
	 * draw's quarter-cell offset, while animTick alternates between 0 and 1.
	 */
	public final void updateVerticalMover()
	{
		if (facing == 2)
		{
			if (posY <= minY)
			{
				posY = minY;
				facing = 3;
			}
		}
		else if (posY >= maxY)
		{
			posY = maxY;
			facing = 2;
		}

		subTick = (subTick + 1) & 3;
		animTick = (animTick + 1) & 1;

		if (subTick == 0)
		{
			if (facing == 2)
			{
				posY--;
			}
			else
			{
				posY++;
			}

			if ((posY == world.hero.posY) && (posX == world.hero.posX))
			{
				world.hero.takeHit();
			}
		}
	}

	/**
	 * Carries the hero: the hero is snapped to the row above the platform before and after the
	 * move, and a hero in state 8 is set to state 0. stepDelta gives draw the hero's quarter-cell
	 * offset so the hero tracks the platform's smooth motion. For example, kind 20 moving up with
	 * subTick 1 gives stepDelta 0, and kind 12 in the same case gives 1.
	 */
	public final void updateLift(int platformWidth)
	{
		boolean onPlatform = world.isHeroInRange( posY, posX, platformWidth );

		if (onPlatform)
		{
			if (world.hero.state == 8)
			{
				world.hero.setState( 0 );
			}

			world.hero.posY = posY - 1;
		}

		if (facing == 2)
		{
			if (posY <= minY)
			{
				posY = minY;
				facing = 3;
			}
		}
		else if (posY >= maxY)
		{
			posY = maxY;
			facing = 2;
		}

		subTick = (subTick + 1) & 3;

		if (subTick == 0)
		{
			if (facing == 2)
			{
				posY--;
			}
			else
			{
				posY++;
			}

			if (onPlatform)
			{
				world.hero.posY = posY - 1;
			}
		}

		if (world.isHeroInRange( posY, posX, platformWidth ))
		{
			if (facing == 2)
			{
				if (kind == 12)
				{
					world.stepDelta = -subTick + 2;
				}
				else
				{
					world.stepDelta = -subTick + 1;
				}
			}
			else
			{
				if (kind == 12)
				{
					world.stepDelta = subTick;
				}
				else
				{
					world.stepDelta = subTick - 1;
				}
			}

			if (world.hero.state == 8)
			{
				world.hero.setState( 0 );
			}

			world.hero.posY = posY - 1;
		}
	}

	/**
	 * Moves one cell every two ticks, with animTick as the phase flag. It finishes when the next
	 * cell is out of bounds. On hitting a tile that is not open, it writes 100 into byte 2 of its
	 * own tile, waits 80 ticks, then clears that byte to 0 and finishes.
	 */
	public final void updateBlockMaker()
	{
		if (subTick > 0)
		{
			subTick--;
			if (subTick == 0)
			{
				state = 1000;

				if (world.isInBounds( posY, posX ))
				{
					byte[] tile = StreamReader.intToBytes( world.mapTiles[posY][posX] );

					tile[2] = 0;
					world.mapTiles[posY][posX] = StreamReader.bytesToInt( tile );
				}
			}
		}
		else
		{
			if (!world.isInBounds( posY, posX + DIRECTIONS[facing][1] ))
			{
				animTick = 0;
				state = 1000;
			}
			else
			{
				if (animTick == 0)
				{
					if (!world.isOpenTile( posY, posX + DIRECTIONS[facing][1] ))
					{
						subTick = 80;
						byte[] tile = StreamReader.intToBytes( world.mapTiles[posY][posX] );

						tile[2] = 100;
						world.mapTiles[posY][posX] = StreamReader.bytesToInt( tile );
					}
					else
					{
						animTick = 1;
					}
				}
				else
				{
					animTick = 0;
					posX += DIRECTIONS[facing][1];
				}
			}
		}
	}

	/**
	 * At the start of each cell, while the shot is horizontally on screen, it checks every actor
	 * from last to first and hits each eligible one in attack range. The scan does not stop at the
	 * first hit. A hit switches the shot to its impact state, 4 for kind 6 or 1 for kind 16, which
	 * ends its travel when the current cycle finishes.
	 */
	public final void updateProjectile()
	{
		if (animTick == 0)
		{
			int displayX = (posX * GameScreen.CELL_SIZE) + (GameScreen.CELL_SIZE / 2);
			displayX -= world.cameraX;
			if ((displayX >= 0) && (displayX <= GameScreen.DISP_WIDTH))
			{
				Actor2 actor = null;

				for (int i = world.actors.size() - 1; i >= 0; i--)
				{
					actor = (Actor2) world.actors.elementAt( i );
					boolean valid = true;

					if (actor.maxHealth > 0)
					{
						if (friendly)
						{
							if (actor.kind == 1)
							{
								valid = false;
							}
						}
						else
						{
							if (actor.kind != 1)
							{
								valid = false;
							}
						}

						if (valid)
						{
							if (world.isInAttackRange( actor, posY, posX ))
							{
								if (state == 1)
								{
									// A shot in state 1 deals a fixed 25; any other shot makes the
									// target lose its own damage value.
									actor.damage( 25 );
								}
								else
								{
									actor.takeHit();
								}

								if (kind == 16)
								{
									state = 1;
								}
								else
								{
									state = 4;
								}
							}
						}
					}
				}
			}
		}

		animTick++;

		if (isAnimDone())
		{
			// Kind 6 keeps traveling in states below 4 and kind 16 only in state 0; anything else
			// finishes after the impact animation.
			if ((kind == 6 && state < 4) || (kind == 16 && state == 0))
			{
				animTick = 0;

				if (!world.isOpenTile( posY, posX ))
				{
					if (kind == 16)
					{
						state = 1;
					}
					else
					{
						state = 4;
					}
				}
				else
				{
					posX += DIRECTIONS[facing][1];

					if (friendly)
					{
						if (world.isInBounds( posY, posX ))
						{
							// A friendly shot entering a tile whose bits 16 to 23 hold 35 rewrites
							// byte 1 of that tile to 36 and stops.
							int tileID = (world.mapTiles[posY][posX] >> 16) & 0xFF;
							if (tileID == 35)
							{
								state = 4;
								byte[] tile = StreamReader.intToBytes( world.mapTiles[posY][posX] );
								tile[1] = 36;
								world.mapTiles[posY][posX] = StreamReader.bytesToInt( tile );
							}
						}
					}
				}
			}
			else
			{
				state = 1000;
			}
		}
	}

	/**
	 * Kinds 1 and 3 mirror when facing 0, as do 24 and 10; kinds 16, 11 and 26 never mirror; kind
	 * 6 depends on state and facing; every other kind mirrors when facing 1.
	 */
	public final boolean isMirrored()
	{
		if (kind == 16 || kind == 11 || kind == 26)
		{
			return false;
		}
		else if (kind == 6)
		{
			if ((state == 1 && facing == 1) || (state == 2 && facing == 0))
			{
				return true;
			}
			return false;
		}
		else if (kind != 24 && kind != 10)
		{

			if (!(kind == 1 || kind == 3 || kind == 24))
			{
				if (facing == 1)
				{
					return true;
				}
				return false;
			}
		}
		else
		{
			if (facing == 0)
			{
				return true;
			}
			return false;
		}
		if (facing == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Tells draw whether to add an in-between offset. Kind 3 needs both isHeroWalking and
	 * rideMovingPlatform; most enemies need state 1, walkers state 0, and the falling kind facing
	 * 3.
	 */
	public final boolean isMoving()
	{
		boolean active = false;
		switch (kind)
		{
			case 3:
				if (world.isHeroWalking())
				{
					if (world.rideMovingPlatform())
					{
						active = true;
					}
				}
				break;
			case 6:
			case 26:
			case 10:
			case 12:
			case 16:
			case 20:
			case 21:
			case 22:
				active = true;
				break;
			case 25:
			case 24:
				if (state == 0)
				{
					return true;
				}
				break;
			case 15:
				if (state == 1)
				{
					active = true;
				}
				break;
			case 17:
			case 18:
			case 19:
			case 13:
			case 8:
			case 41:
			case 14:
			case 37:
			case 38:
			case 42:
				if (state == 1)
				{
					active = true;
				}
				break;
			case 27:
				if (state == 1)
				{
					active = true;
				}
				break;
			case 34:
				if (facing == 3)
				{
					active = true;
				}
				break;
		}
		return active;
	}

	public final boolean draw(Graphics g, boolean update)
	{
		if (state == 1000)
		{
			return true;
		}

		// Cell centre minus the camera. Offsets added below are in quarter or half cells; for
		// example, animTick 2 facing right adds 2 * CELL_SIZE / 4, half a cell.
		int xpos = -world.cameraX + (posX * GameScreen.CELL_SIZE) + (GameScreen.CELL_SIZE / 2);
		int ypos = -world.cameraY + (posY * GameScreen.CELL_SIZE) + (GameScreen.CELL_SIZE / 2);

		if (kind == 1)
		{
			if (world.rideMovingPlatform())
			{
				xpos += (animTick * DIRECTIONS[facing][1]) * GameScreen.CELL_SIZE / 4;
			}
			else
			{
				if (world.isAirborneState( state ))
				{
					if (world.dirY != 0)
					{
						ypos += (world.dirY * subTick) * GameScreen.CELL_SIZE / 2;
					}
					if (world.dirX != 0)
					{
						xpos += (world.dirX * subTick) * GameScreen.CELL_SIZE / 2;
					}
				}
			}

			ypos += (world.stepDelta) * GameScreen.CELL_SIZE / 4;

			if (world.strikeTimer > 0)
			{
				// Shows strike frames from the last index down to 1; index 0 is never drawn, since
				// this runs only while the timer is positive.
				frameParts = world.animData[4][0][world.strikeTimer];
				for (int i = 0; i < frameParts.length; i += 3)
				{
					currentPart = world.posTable[frameParts[i]];
					world.drawSprite( g, currentPart, xpos, ypos, frameParts[i + 1], frameParts[i + 2], false );
				}

				// The strike countdown and its hit only advance on updating draws.
				if (update)
				{
					world.strikeTimer--;

					if (world.strikeTimer == 0)
					{
						world.hero.takeHit();
					}
				}
			}
		}
		else if (isMoving())
		{
			switch (kind)
			{
				case 3:
				{
					facing = world.hero.facing;
					xpos += (world.hero.animTick * DIRECTIONS[facing][1]) * GameScreen.CELL_SIZE / 4;
				}
				break;
				case 6:
					xpos += (animTick * DIRECTIONS[facing][1]) * GameScreen.CELL_SIZE / 2;
					break;
				case 25:
				case 24:
				case 37:
				case 38:
				case 41:
				case 8:
				case 13:
				case 14:
				case 42:
				case 17:
				case 18:
				case 19:
				case 15:
				case 27:
					xpos += (animTick * DIRECTIONS[facing][1]) * GameScreen.CELL_SIZE / 4;
					break;
				case 16:
				case 10:
					xpos += (animTick * DIRECTIONS[facing][1]) * GameScreen.CELL_SIZE / 2;
					break;
				case 12:
				case 20:
				case 21:
				case 22:
				case 26:
					ypos += (subTick * DIRECTIONS[facing][0]) * GameScreen.CELL_SIZE / 4;
					break;
				case 34:
					ypos += subTick * GameScreen.CELL_SIZE / 2;
					break;
			}
		}

		if (kind == 10)
		{
			// Kind 10 is drawn half a cell higher than its cell centre.
			ypos -= GameScreen.CELL_SIZE / 2;
		}

		boolean mirror = isMirrored();

		// A walking hero shows frame 0 of state 0 except in states 1, 2 and 6.
		if (kind == 1 && world.isHeroWalking() && state != 6 && state != 2 && state != 1)
		{
			frameParts = world.animData[kind - 1][0][0];
		}
		else
		{
			frameParts = world.animData[kind - 1][state][animTick];
		}

		for (int i = 0; i < frameParts.length; i += 3)
		{
			currentPart = world.posTable[frameParts[i]];
			// A mirrored kind 3 also negates each part's x offset.
			if (kind == 3 && mirror)
			{
			    world.drawSprite( g, currentPart, xpos, ypos, -frameParts[i + 1], frameParts[i + 2], mirror );
			}
			// the hero blinks while invulnerable
			else if (kind != 1 || ((world.invulnTimer != 20) && (world.invulnTimer != 18) && (world.invulnTimer != 16)))
			{
				world.drawSprite( g, currentPart, xpos, ypos, frameParts[i + 1], frameParts[i + 2], mirror );
			}
		}

		// Updating after drawing means the frame shown is the one from before this tick's changes.
		if (update)
		{
			updateBehavior();
		}

		return false;
	}

	/**
	 * Unlisted kinds get 0, so takeHit on them has no effect.
	 */
	public final int getDamage()
	{
		int value = 0;

		switch (kind)
		{
			case 11:
				value = 20;
                break;
			case 16:
				value = 15;
                break;
			case 1:
			case 6:
				value = 10;
                break;
			case 19:
			case 37:
			case 38:
			case 27:
				value = 30;
                break;
			case 8:
			case 13:
			case 14:
			case 23:
			case 24:
			case 25:
			case 15:
			case 41:
			case 42:
			case 17:
			case 18:
				value = 10;
                break;
			case 34:
				value = 5;
                break;
		}

		return value;
	}

	/**
	 * Kinds left at 0 are never targeted by updateProjectile, and damage ignores them because
	 * health is not positive.
	 */
	public final int getMaxHealth()
	{
		int value = 0;

		switch (kind)
		{
			case 11:
			case 19:
				value = 450;
                break;
			case 1:
				value = 100;
                break;
			case 41:
			case 14:
			case 8:
				value = 40;
                break;
			case 24:
			case 42:
				value = 30;
                break;
			case 23:
				value = 30;
                break;
			case 37:
			case 38:
			case 27:
				value = 500;
                break;
			case 13:
				value = 40;
                break;
			case 17:
				value = 50;
                break;
			case 15:
			case 25:
				value = 50;
                break;
			case 18:
				value = 50;
                break;
		}
		return value;
	}

	/**
	 * Chooses the hurt state for each kind. Kind 11 hit while attacking (state 1) also starts a
	 * strike at once. Kinds not listed keep their state.
	 */
	public final void onDamaged()
	{
		int nextState = -1;
		switch (kind)
		{
			case 11:
				if (state == 1)
				{
					world.strikeTimer = world.animData[4][0].length - 1;
				}
				nextState = 2;
				break;
			case 1:
				nextState = 6;
				break;
			case 18:
			case 41:
			case 14:
			case 38:
			case 37:
			case 42:
			case 8:
			case 17:
			case 19:
			case 13:
			case 15:
				nextState = 3;
				break;
			case 24:
			case 25:
				nextState = 1;
				break;
			case 27:
				nextState = 5;
				break;
		}
		if (nextState >= 0)
		{
			setState( nextState );
		}
	}

	/**
	 * Chooses the death state for each kind. Kind 23 finishes at once with 1000, and unlisted
	 * kinds keep their state.
	 */
	public final void onKilled()
	{
		int nextState = -1;
		switch (kind)
		{
			case 11:
				nextState = 3;
				break;
			case 1:
			case 18:
			case 41:
			case 42:
			case 14:
			case 38:
			case 37:
			case 8:
			case 17:
			case 19:
			case 13:
			case 15:
				nextState = 4;
				break;
			case 24:
			case 25:
				nextState = 2;
				break;
			case 23:
				nextState = 1000;
                break;
			case 27:
				nextState = 6;
				break;
		}
		if (nextState >= 0)
		{
			setState( nextState );
		}
	}

	/**
	 * Bosses attack more often, fire while hurt, and set canExit when they die.
	 */
	public final boolean isBoss()
	{
		switch (kind)
		{
			case 11:
			case 19:
			case 37:
			case 38:
			case 27:
				return true;
		}
		return false;
	}

}
