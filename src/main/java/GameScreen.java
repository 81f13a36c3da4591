/*
 * Runs a full-screen MIDP game on a 240 x 320 canvas: a thread started by the constructor repaints
 * at a fixed frame rate, and paint picks one draw method per screen from screenState. Each draw
 * method also reads and usually clears actionCode, which keyPressed sets, so input handling and
 * drawing happen together once per frame. setScreen switches screens and loads the images each one
 * needs, the loading screen spreads a level load over several frames, and play frames draw the map
 * from the packed int cells of mapTiles before running actors through drawActors. Hero movement,
 * pickups and deaths are handled in updateHero, and progress, difficulty and unlocks are kept in a
 * record store. The static buffer fields hold a ring-buffered background layer used only on level
 * 5.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable
{
	/**
	 * Minimum milliseconds per frame in run. A frame whose work takes 30 ms sleeps the remaining
	 * 50 ms.
	 */
	public static int frameDelay = 80;
	public GameMidlet midlet;
	/**
	 * Holds the start time of the current frame in run, then its elapsed time.
	 */
	public static long frameTime;
	/**
	 * Absolute value of the last pressed key code, or 0 for no input. keyReleased clears it, and
	 * most screen handlers clear it after reading so one press acts once.
	 */
	public int actionCode;
	public boolean running;
	/**
	 * One of the SCREEN_ constants. paint chooses the draw method from it.
	 */
	public int screenState;
	/**
	 * Reset to 0 by setScreen. Screens use it as a splash timer, a blink phase, a scroll offset in
	 * pixels, or, during play, an animation clock masked to 16 bits.
	 */
	public int frameCounter;
	public Random random;
	public static final int CELL_SIZE = 16;
	public static final int DISP_WIDTH = 240;
	public final int fontHeight;
	public Font font;
	public Player midiPlayer;
	public Image logoImage;
	public Image helpImage;
	public Image aboutImage;
	/**
	 * 0 means music plays and 1 means silent. It is static, so the choice outlives the canvas
	 * instance.
	 */
	public static int soundOff;
	public int menuChoice;
	public int introAnimStep;
	public int menuIndex;
	public int animTick;
	public Image titleImage;
	public Image[] menuImages;
	public boolean fromGame;
	public int selectedItem;
	public boolean needsRedraw;
	public Image[] introImages;
	public int introIndex;
	public short[][][] smallAnim;
	public short[][] smallPos;
	public short[][][] mainAnim;
	public short[][] mainPos;
	/**
	 * Indexed by [kind - 1][clip][frame]. Each frame is a list of triples: a posTable index, then
	 * x and y offsets.
	 */
	public short[][][][] animData;
	/**
	 * Each entry is an image index into tileImages, source x, source y, width and height, with an
	 * optional transform code at index 5.
	 */
	public short[][] posTable;
	/**
	 * Indexed [row][col]. Bits 0-7 of a cell hold the background tile, bits 8-15 the block kind (1
	 * is a wall) and bits 16-23 the object or actor kind.
	 */
	public int[][] mapTiles;
	/**
	 * Background tile t uses the posTable entry at itemTileMap[(t - 1) * 2]. Only even entries are
	 * read here.
	 */
	public short[] itemTileMap;
	public short[][][] tileAnim;
	public Image[] tileImages;
	public Image backdropImage;
	public Image backdropOverlay;
	public Image hudImage;
	public Image numberImage;
	public Image passImage;
	public Image transitionImage;
	public Image bgImage;
	public Image scrollImage;
	public Image failImage;
	/**
	 * X of the backdrop overlay. It moves left 2 px per frame and jumps from below -240 back to
	 * 240.
	 */
	public int scrollX;
	public int mapWidth;
	public int mapHeight;
	public int level;
	/**
	 * Top-left of the view in map pixels, clamped to the map by updateCamera.
	 */
	public int cameraX;
	public int cameraY;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	/**
	 * Set on level 1 only. updateCamera then moves the view right by one pixel per frame.
	 */
	public boolean followCamera;
	public Vector actors;
	public Vector effects;
	/**
	 * Jump and fall direction of the hero in states 7 and 8. Each value is -1, 0 or 1.
	 */
	public int dirX;
	public int dirY;
	public Actor2 hero;
	/**
	 * The kind 3 actor. rideMovingPlatform snaps the hero onto its middle column.
	 */
	public Actor2 movingPlatform;
	public int coins;
	public int strikeTimer;
	public int lives;
	public int startEnergy;
	/**
	 * Set to 20 on level reset and on respawn, and decreased once per updateHero call.
	 */
	public int invulnTimer;
	/**
	 * One flag per stageLayouts entry. A set flag stops that story trigger from firing again.
	 */
	public boolean[] collected;
	public boolean canExit;
	public Image loadBarImage;
	public Image loadCoinImage;
	/**
	 * Set when the level 8 exit shows its story image. drawStoryImage then calls advanceLevel
	 * instead of returning to play.
	 */
	public boolean pendingAdvance;
	public boolean loading;
	public int loadFrame;
	/**
	 * Four ints per frame of the loading coin. drawLoading reads only the first (source x) and the
	 * third (width). Frame 1, for example, is 8 px wide at source x 13.
	 */
	public final int[] iconMetrics = { 0, 0, 12, 20, 13, 0, 8, 20, 22, 0, 12, 20};
	public static int maxEnergy = 100;
	public int difficultyIndex;
	public int difficulty;
	public Image backImage;
	public int selectedLevel;
	public int unlockedLevels;
	/**
	 * Counts frames spent on a kind 28 cell. At 0 the hero takes 5 damage and the count returns to
	 * 10, so standing there costs 5 health every 10 frames.
	 */
	public int hitCounter = 10;
	public int coinAnimStep;
	public boolean heroTrapped = false;

	/**
	 * Size in pixels of the level 5 ring buffer, set by createBuffer.
	 */
	private static int tileBufWidth;
	private static int tileBufHeight;
	private static Image buffer;
	private static Graphics bufferg;
	/**
	 * Inclusive cell bounds already drawn into the ring buffer. updateDirtyRegion compares them
	 * with the current view to find newly exposed columns and rows.
	 */
	private static int dirtyLeft;
	private static int dirtyRight;
	private static int dirtyTop;
	private static int dirtyBottom;
	private static boolean reachEdge;
	/**
	 * Set when level 5 is entered, so drawWorld redraws the whole visible region into the buffer
	 * on the next frame.
	 */
	private static boolean needFullRedraw;
	private static int startTileX;
	private static int startTileY;
	private static byte bufTileCols;
	private static byte bufTileRows;

	public boolean ignoreTiles;
	public int stepDelta;
	public int savedRow;
	public int savedCol;
	/**
	 * Set by hideNotify. While set, paint shows only a prompt, and the next key press clears it.
	 */
	private boolean paused;
	/**
	 * The first hideNotify call is ignored, and later ones pause the game.
	 */
	public int hideCount = 0;
	/**
	 * Set when a pause interrupts play, so resumeMusic starts the menu tune that matches the game
	 * menu shown after the pause.
	 */
	public boolean resumeMusicPending;
	public String pendingMusic;
	/**
	 * Set when startMusic fails. run then retries with pendingMusic at the start of the next
	 * frame.
	 */
	public boolean musicPending;

	private final static int SCREEN_SPLASH1 = 0;
	private final static int SCREEN_SPLASH2 = 1;
	private final static int SCREEN_SPLASH3 = 2;
	private final static int SCREEN_MAINMENU = 3;
	private final static int SCREEN_HELP = 4;
	private final static int SCREEN_SOUND = 5;
	private final static int SCREEN_ABOUT = 6;
	private final static int SCREEN_EXITCONFIRM = 7;
	private final static int SCREEN_BACKCONFIRM = 8;
	private final static int SCREEN_PLAY = 9;
	
	private final static int SCREEN_GAMEMENU = 10;	
	private final static int SCREEN_INTRO = 11;
	private final static int SCREEN_LOADING = 12;
	
	private final static int SCREEN_GAMEOVER = 13;
	private final static int SCREEN_CONTINUE = 14;
	private final static int SCREEN_PASS = 16;
	private final static int SCREEN_STORYIMAGE = 17;
	private final static int SCREEN_STORY = 18;
			
	private final static int SCREEN_MUSIC = 20;	
	private final static int SCREEN_DIFFICULTY = 21;
	private final static int SCREEN_LEVEL = 22;

	/**
	 * Starts on the first splash and loads its logo. The thread is started last, so every field is
	 * set before run's first repaint.
	 */
	public GameScreen(GameMidlet p_midlet)
	{
		midlet = p_midlet;
		running = true;
		random = new Random();
		effects = new Vector();
		actors = new Vector();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		fontHeight = font.getHeight();
		menuImages = new Image[MenuResources.menuImagePaths.length];
		introImages = new Image[SplashResources.splashPaths.length];
		tileImages = new Image[GameResources.spritePaths.length];
		setScreen(SCREEN_SPLASH1, true);
		introIndex = 0;
		
		// Every story trigger starts uncollected.
		collected = new boolean[GameResources.stageLayouts.length];
		for (int p = 0; p < collected.length; p++)
			collected[p] = false;
		bgImage = loadImage("/bin/com/bei.png");
		
		pendingAdvance = false;
		
		new Thread(this).start();
	}
	
	/**
	 * Centres the view on the hero's pixel centre, adding the part of a step already taken while
	 * walking or airborne so the view moves smoothly between cells. For example, posX 10 gives i =
	 * 168, and a walking animTick of 2 adds 2 * 16 / 4 = 8 px times the direction's x component.
	 * Without follow mode cameraX = 168 - 120 = 48.
	 */
	public final void updateCamera() {
		int i = hero.posX * CELL_SIZE + 8, j = hero.posY * CELL_SIZE + 8;
		if (isHeroWalking()) {
			i = i
					+ ((hero.animTick * Actor2.DIRECTIONS[hero.facing][1] * CELL_SIZE) / 4);
		} else if (isAirborneState(hero.state)) {
			if (dirY != 0)
				j = j + (dirY * hero.subTick * CELL_SIZE / 2);
			if (dirX != 0)
				i = i + (dirX * hero.subTick * CELL_SIZE / 2);
		}
		// stepDelta is the lift ride offset, from -3 to 3 quarter tiles.
		j = j + (stepDelta * CELL_SIZE / 4);

		// In auto-scroll mode the view moves one pixel per frame whatever the hero does. canMoveTo
		// and updateHero treat the left edge as deadly.
		if (followCamera)
			cameraX++;
		else
			cameraX = i - 120;
		// 160 is half the 320-pixel screen height, so the hero sits at the vertical centre.
		cameraY = j - 160;

		// Both axes are clamped so the view stays inside the map. A 40-column map, for example,
		// allows cameraX up to 640 - 240 = 400.
		if (cameraX < 0)
			cameraX = 0;
		else if (cameraX > (mapWidth * CELL_SIZE) - DISP_WIDTH)
			cameraX = (mapWidth * CELL_SIZE) - DISP_WIDTH;
		if (cameraY < 0)
			cameraY = 0;
		else if (cameraY > (mapHeight * CELL_SIZE) - 320)
			cameraY = (mapHeight * CELL_SIZE) - 320;
	}

	/**
	 * Resets per-level state before spawnLevelObjects, which sets hero and movingPlatform again.
	 * Levels 1, 3, 4, 5 and 8 start with canExit false, and updateHero's exit cell needs it true.
	 */
	public final void resetLevel() {
		followCamera = false;
		movingPlatform = hero = null;
		invulnTimer = 20;
		strikeTimer = 0;

		// Level 1 auto-scrolls, starting from the left edge of the map.
		if (level == 1) {
			cameraX = 0;
			followCamera = true;
		}

		if (level == 1 || level == 3 || level == 4 ||level == 5|| level == 8)
			canExit = false;
		else
			canExit = true;
	}

	/**
	 * Reads map<n>.bin into mapTiles and mapitem<n>.bin into itemTileMap. The map width is taken
	 * from row 0, so every row is expected to have the same length. An exception only prints a
	 * trace, which can leave either field null.
	 */
	public final void loadMap(int p_level) {
		System.out.println("level" + p_level);
		DataInputStream dis = null;

		try {
			dis = new DataInputStream(this.getClass().getResourceAsStream(
					"/bin/dat/map" + p_level + ".bin"));
			
			mapTiles = null;
			mapTiles = StreamReader.readIntMatrix(dis);
			mapHeight = mapTiles.length;
			mapWidth = mapTiles[0].length;
			dis.close();	
			dis = new DataInputStream(this.getClass().getResourceAsStream(
					"/bin/dat/mapitem" + p_level + ".bin"));			
			itemTileMap = null;
			itemTileMap = StreamReader.readShortArray(dis);
			dis.close();	

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// tileAnim is set even when a read fails.
		tileAnim  = GameResources.animationFrames;

	}

	/**
	 * Loads the sprite table and the actor animations shared by all levels. loadActorImages,
	 * drawWorld and the hero states depend on both.
	 */
	public final void loadPosTable()
	{
		try
		{
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/bin/dat/pos.bin"));
			posTable = StreamReader.readShortMatrix(dis);
			dis.close();	
		
			dis = new DataInputStream(this.getClass().getResourceAsStream("/bin/dat/anim.bin"));
			animData = StreamReader.readShortTensor(dis);
			dis.close();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the menu sprite table and animations. Only clip 0 of each entry is kept, so
	 * mainAnim[c][f] is frame f of animation c in the shape drawAnimFrame takes.
	 */
	public final void loadMainAnim()
	{
		try
		{
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/bin/dat/m_pos.bin"));
			mainPos = StreamReader.readShortMatrix(dis);
			dis.close();
			
			dis = new DataInputStream(this.getClass().getResourceAsStream("/bin/dat/m_anim.bin"));
			short[][][][] clipData = StreamReader.readShortTensor(dis);	
			mainAnim = new short[clipData.length][][];
			for (int p = 0; p < mainAnim.length; p++) {
				mainAnim[p] = clipData[p][0];
			}
			dis.close();	
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same file layout as loadMainAnim, for the intro animation that drawIntro plays.
	 */
	public final void loadSmallAnim()
	{
		try
		{
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/bin/dat/s_pos.bin"));
			smallPos = StreamReader.readShortMatrix(dis);
		
			dis.close();	
			dis = new DataInputStream(this.getClass().getResourceAsStream("/bin/dat/s_anim.bin"));
			short[][][][] clipData = StreamReader.readShortTensor(dis);	
			smallAnim = new short[clipData.length][][];
			for (int p = 0; p < smallAnim.length; p++) {
				smallAnim[p] = clipData[p][0];
			}
			dis.close();	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads everything the main menu draws. unloadMenuAssets releases the same set.
	 */
	public final void loadMenuAssets()
	{
		loadMainAnim();
		
		titleImage = loadImage("/bin/menu/menu.png");
		
		for (int p = 0; p < menuImages.length; p++)
		{
			menuImages[p] = loadImage(MenuResources.menuImagePaths[p]);
		}		
	}
	

	public final void unloadMenuAssets()
	{
		mainPos = null;
		mainAnim = null;
		
		titleImage = null;
		for (int p = 0; p < menuImages.length; p++)
		{
			menuImages[p] = null;
		}		
	}
	
	/**
	 * The in-game menu needs only the images whose indices are listed in menuOrder.
	 */
	public final void loadGameMenuAssets()
	{
		loadMainAnim();
		
		for (int p = 0; p < MenuResources.menuOrder.length; p++)
		{
			int i = MenuResources.menuOrder[p];
			menuImages[i] = loadImage(MenuResources.menuImagePaths[i]);
		}		
	}
	
	/**
	 * Releases only the menuOrder images, matching loadGameMenuAssets.
	 */
	public final void unloadGameMenuAssets()
	{
		mainPos = null;
		mainAnim = null;
		
		for (int p = 0; p < MenuResources.menuOrder.length; p++)
		{
			menuImages[MenuResources.menuOrder[p]] = null;
		}		
	}
		
	/**
	 * Every call resets the redraw flag, pending input, introAnimStep and frameCounter. With
	 * loadMe false only the state changes, which is how a screen is re-entered while its assets
	 * are still loaded, as when help returns to the game menu.
	 */
	public final void setScreen(int screen, boolean loadMe) {
	
		needsRedraw = true;
		// Clearing actionCode stops the key that caused the switch from also acting on the new
		// screen.
		actionCode = 0;

		screenState = screen;
		introAnimStep = 0;
		frameCounter = 0;
		if (!loadMe)
			return;

		switch (screenState) {

		case SCREEN_SPLASH1:
			logoImage = null;
			logoImage = loadImage("/bin/logo.png");
			break;
		case SCREEN_SPLASH2:
			logoImage = null;
			logoImage = loadImage("/bin/logo1.png");
			break;
		case SCREEN_SPLASH3:
			logoImage = null;
			logoImage = loadImage("/bin/logo2.png");
			break;

		// Music starts only when no player exists, so going back from a submenu keeps the current
		// tune playing.
		case SCREEN_MAINMENU:
			logoImage = null;
			menuIndex = 0;
			loadMenuAssets();
			if (midiPlayer == null && soundOff==0)
				playMusic("/bin/com/midi_menu.mid");
			break;
		case SCREEN_HELP:
			helpImage = loadImage("/bin/menu/help.png");
			break;
		case SCREEN_ABOUT:
			aboutImage = loadImage("/bin/menu/about.png");
			break;
		case SCREEN_BACKCONFIRM:
		case SCREEN_EXITCONFIRM:
		case SCREEN_CONTINUE:
			menuChoice = 0;
			break;
		case SCREEN_GAMEMENU:
			fromGame = true;
			selectedItem = 0;			
			loadGameMenuAssets();
			break;			
		// clearLevel frees the previous level before drawLoading rebuilds it step by step.
		case SCREEN_LOADING:
			loadFrame = 0;
			loading = true;
		    stopMusic();
		    clearLevel();
			loadBarImage = loadImage("/bin/com/load.png");
			loadCoinImage = loadImage("/bin/com/loadcoin.png");
			break;
		case SCREEN_GAMEOVER:
			failImage = loadImage("/bin/com/fail.png");
			break;			
		case SCREEN_PASS:
			clearLevel();
			passImage = loadImage("/bin/com/pass.png");
			break;
		// level is still the finished level here. drawStory increases it afterwards.
		case SCREEN_STORY:
			if (level == 8) {
				transitionImage = loadImage("/bin/com/09.png");
				stopMusic();
				if (soundOff == 0)
					playMusic("/bin/com/midi_menu.mid");
			} else if (level == 1) {
				transitionImage = loadImage("/bin/com/04.png");
			} else if (level == 3) {
				transitionImage = loadImage("/bin/com/06.png");
			} else if (level == 4) {
				transitionImage = loadImage("/bin/com/08.png");
			}
			break;
		// The sound question defaults to silent. keyPressed toggles soundOff while this screen is
		// shown.
		case SCREEN_MUSIC:
			soundOff = 1;
			break;		
		}
	}

	/**
	 * Nothing is drawn once running is false. Every screen draws its own background each frame,
	 * except the game menu, which redraws the play frame only when needsRedraw is set.
	 */
	public final void paint(Graphics g) {
		if (!running)
			return;

		// Anchor 33 is BOTTOM | HCENTER, so the prompt sits just above the screen centre.
		if (paused) {
			g.setColor(0);
			g.fillRect(0, 0, DISP_WIDTH, 320);
			g.setColor(0xffffff);
			g.drawString("按任意键继续...", 120, 160, 33);
			return;
		}
		
		g.setFont(GameResources.font);
		
		switch (screenState) {
		case SCREEN_SPLASH1:
		case SCREEN_SPLASH2:
		case SCREEN_SPLASH3:
			drawSplash(g);
			break;
		case SCREEN_MAINMENU:
			drawMainMenu(g);
			break;
		case SCREEN_HELP:
			drawHelp(g);
			break;
		case SCREEN_SOUND:
			drawSoundScreen(g);
			break;
		case SCREEN_ABOUT:
			drawAbout(g);
			break;
		case SCREEN_EXITCONFIRM:
		case SCREEN_BACKCONFIRM:
			drawExitConfirm(g);
			break;
		case SCREEN_PLAY:
			drawPlay(g);
			break;
		case SCREEN_GAMEMENU:
			drawGameMenu(g);
			break;
		case SCREEN_INTRO:
			drawIntro(g);
			break;
		case SCREEN_LOADING:
			drawLoading(g);
			break;
		case SCREEN_GAMEOVER:
			drawGameOver(g);
			break;
		case SCREEN_CONTINUE:
			drawContinuePrompt(g);
			break;
		case SCREEN_PASS:
			drawPassScreen(g);
			break;
		case SCREEN_STORYIMAGE:
			drawStoryImage(g);
			break;			
		case SCREEN_STORY:
			drawStory(g);
			break;			
		case SCREEN_MUSIC:
			drawSoundPrompt(g);
			break;
		case SCREEN_DIFFICULTY:
			drawDifficultyMenu(g);
			break;
		case SCREEN_LEVEL:
			drawLevelSelect(g);
			break;
		}
	}	
	
	public final void showNotify() {
	}

	/**
	 * Drops every level asset and actor so the memory can be reclaimed before the next load or the
	 * menu.
	 */
	public final void clearLevel() {
		for (int p = 0; p < GameResources.spritePaths.length; p++)
		{
			tileImages[p] = null;
		}
		tileAnim = null;
		itemTileMap = null;
		mapTiles = null;
		posTable = null;
		animData = null;
		backdropImage = null;
		backdropOverlay = null;
		hero = null;
		movingPlatform = null;
		scrollImage = null;
		hudImage = null;
		numberImage = null;
		actors.removeAllElements();
		effects.removeAllElements();
	}	
	
	/**
	 * The first call only sets hideCount, so only later hides pause the game.
	 */
	public final void hideNotify() {
		if (hideCount == 0) {
			hideCount = 1;
			return;
		}
		paused = true;
		pauseGame();
	}

	/**
	 * During play it switches to the game menu and notes that the menu tune should start on
	 * resume.
	 */
	public final void pauseGame() {
	    needsRedraw = true;
		resumeMusicPending = false;
		stopMusic();
		
		if(screenState == SCREEN_PLAY)
		{
			resumeMusicPending = true;
			setScreen(SCREEN_GAMEMENU,true);
		}
	}

	/**
	 * Picks a track from the current screen. Menu-type screens get the menu tune, while the story
	 * image, the final story (level 9), game over and the continue prompt get the game tune. Other
	 * screens stay silent.
	 */
	public final void resumeMusic()
	{
		if (resumeMusicPending)
		{
			resumeMusicPending = false;
			if (soundOff==0)
				playMusic("/bin/com/midi_menu.mid");
			return;
		}
		if (soundOff==0)
		{
			if (screenState == SCREEN_MAINMENU || screenState == SCREEN_HELP
					|| screenState == SCREEN_SOUND
					|| screenState == SCREEN_ABOUT
					|| screenState == SCREEN_EXITCONFIRM
					|| screenState == SCREEN_BACKCONFIRM
					|| screenState == SCREEN_GAMEMENU
					|| screenState == SCREEN_PASS
					|| (screenState == SCREEN_STORY && level != 9)
					|| screenState == SCREEN_DIFFICULTY
					|| screenState == SCREEN_LEVEL)

			{
				playMusic("/bin/com/midi_menu.mid");
			} else if (screenState == SCREEN_STORYIMAGE
					|| (screenState == SCREEN_STORY && level == 9)
					|| screenState == SCREEN_GAMEOVER
					|| screenState == SCREEN_CONTINUE) {
				playMusic("/bin/com/midi_game.mid");
			}
		}
	}

	/**
	 * Remembers the path so run can retry it if starting fails.
	 */
	public final void playMusic(String path)
	{
		pendingMusic = path;
		startMusic(path);				
	}

	/**
	 * An old player is stopped if it is STARTED and always released. A loop count of -1 repeats
	 * the track without end. On failure musicPending is set and run retries with pendingMusic on
	 * the next frame.
	 */
	private void startMusic(String path) {
		try {
			if (midiPlayer != null) {
				if (midiPlayer.getState() == Player.STARTED)
					midiPlayer.stop();
				midiPlayer.deallocate();
				midiPlayer.close();
				midiPlayer = null;
			}
			midiPlayer = Manager.createPlayer("".getClass().getResourceAsStream(
					path), "audio/midi");
			midiPlayer.realize();
			midiPlayer.prefetch();
			midiPlayer.setLoopCount(-1);
			midiPlayer.start();
			musicPending = false;
		} catch (Exception musicError) {
			musicPending = true;
		}
	}

	/**
	 * Clears pendingMusic along with the player, so nothing names the stopped track afterwards.
	 */
	public final void stopMusic() {
		pendingMusic = null;
		if (midiPlayer != null) {
			midiPlayer.deallocate();
			midiPlayer.close();
			midiPlayer = null;
		}
	}

	/**
	 * Scrolls a story image upward between levels. frameCounter rises twice per frame while an
	 * image exists, so it moves 2 px per frame. Below level 8 it shows through a 32-pixel strip
	 * above the scroll art; on level 8 it crosses the whole screen over bgImage.
	 */
	public final void drawStory(Graphics g) {
		drawGameFrame(g);

		g.setClip(0,0, DISP_WIDTH,320);	
		
		// The skip key makes frameCounter so large that the end test below passes this frame.
		if (actionCode==6) 
		{
			this.frameCounter=100000;
		}
		
		int gain =32;
		int s = 0;
		// The end test needs the image's bottom to pass 320 - gain. With a 200-px image on level 1
		// that is 320 - fc + 200 < 288, so fc > 232, about 117 frames. On level 8 the image must
		// leave the top of the screen.
		if (level == 8)
			gain = 320;
		if(transitionImage!=null)
		{ 
			s=transitionImage.getHeight();
			if(level<8)
			{
			drawScrollImage(g);
			g.setClip(0,320-gain,DISP_WIDTH,gain-3);
			
			}
			else
			{
			g.setColor(0x000000);
			g.fillRect(0, 0, DISP_WIDTH, 320);
			if(bgImage!=null)
			g.drawImage(this.bgImage, 120, 160, 3);
			g.setClip(0,0,DISP_WIDTH,298);
			}
		
		g.drawImage(transitionImage, 120, 320 - this.frameCounter, 17);
		this.frameCounter++;
		g.setClip(0,0, DISP_WIDTH, 320);	
		}
		else
		{
			// Levels without a story image finish at once.
			this.frameCounter=100000;
		}
		
		frameCounter++;
		// On finishing, the level number advances and the level 5 ring buffer is created or
		// released. Progress is saved, then level 9 goes to the pass screen and any other level to
		// loading.
		if (320 - this.frameCounter + s < 320 - gain) {
			this.transitionImage = null;
			level++;
			if (level == 5) {
				createBuffer();
				needFullRedraw = true;
			} else
				releaseBuffer();
			saveProgress();
			if (level >= 9)
				setScreen(SCREEN_PASS,true);
			else
				setScreen(SCREEN_LOADING,true);
		}
		if(transitionImage!=null)
		{
		g.setColor(0xffffff);
		g.drawString("跳过", 2, 318, 36);		
		} 
	}

	/**
	 * Draws a frozen play frame: actors are drawn without updating, and the camera is not moved.
	 */
	public final void drawGameFrame(Graphics g) {
		drawBackdrop(g);
		drawWorld(g);
		drawActors(g, false);
		drawHud(g);
	}	

	/**
	 * A single saved slot. drawSprite narrows the clip with clipRect and puts it back through
	 * restoreClip.
	 */
	public final void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	public final void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Same scroll as drawStory, but always through the 32-pixel strip at 1 px per frame. It
	 * returns to play without reloading, or calls advanceLevel when pendingAdvance was set by the
	 * level 8 exit.
	 */
	public final void drawStoryImage(Graphics g) {
		drawGameFrame(g);
		
		g.setClip(0,0, DISP_WIDTH,320);
		
		int u = 0;
		if(this.transitionImage!=null)
		u = transitionImage.getHeight();
		if (actionCode==6 ||	320 - this.frameCounter + u < 320 - 32) {
			this.transitionImage = null;
			if(pendingAdvance)
			{
			pendingAdvance=false;
			advanceLevel();
			}
			else
			setScreen(SCREEN_PLAY,false);
			return;
		}
		
		drawScrollImage(g);
		g.setClip(0,320-32,DISP_WIDTH,29);				
		
		g.drawImage(transitionImage, 120, 320 - this.frameCounter, 17);
		this.frameCounter++;
		g.setClip(0,0,DISP_WIDTH,320);
		g.setColor(0xffffff);
		g.drawString("跳过", 2, 318, 36);
		
	}	
	
	/**
	 * Draws scrollImage twice along the bottom edge, left-anchored and then right-anchored at x
	 * 240 (anchor 24 is TOP | RIGHT). The second copy is clipped to start 15 px inside the first,
	 * so a 130-px image gives a second clip from x 115, 125 px wide. The clip is left narrowed,
	 * and callers set it again.
	 */
	public final void drawScrollImage(Graphics g) {
		int offset1=0;
		int width = scrollImage.getWidth(), height = scrollImage.getHeight();
		g.drawImage(scrollImage, offset1, 320 - height, 20);
		offset1 = width - 15;
		g.setClip(offset1, 320 - height, DISP_WIDTH - width + 15, height);
		g.drawImage(scrollImage, DISP_WIDTH, 320 - height, 24);
	}

	/**
	 * Falls back to text when fail.png did not load. The left soft key moves on to the continue
	 * prompt.
	 */
	public final void drawGameOver(Graphics g) {
		if (failImage == null) {
			fillColorRect(g, 0x000000, 0, 0, DISP_WIDTH, 320);
			g.setColor(0xffffff);
			g.drawString("游戏结束", 120, 160, 65);
		} else
			g.drawImage(failImage, 120, 160, 3);
		if (actionCode==6) {
				actionCode = 0;
				setScreen(SCREEN_CONTINUE,true);
				failImage = null;
			}
		drawSoftKeys(g,"继续",null);
	}

	/**
	 * Left and right keys toggle between the two answers. Yes reloads the current map and respawns
	 * with full energy and 3 lives, while tileImages stays loaded because game over does not clear
	 * it. No frees the level and returns to the main menu.
	 */
	public final void drawContinuePrompt(Graphics g) {
		switch (actionCode) {
		case 3:
		case 4:
		case 52:
		case 54:
			menuChoice = 1 - menuChoice;
			break;
		case 5:
		case 6:
		case 53:
			// menuChoice 0 is the left-hand answer, drawn anchored at its right edge (24) at x
			// 105.
			if (menuChoice == 0) {
				loadMap(level);
				resetLevel();
				startEnergy = maxEnergy;
				lives = 3;
				spawnLevelObjects();
				setScreen(SCREEN_PLAY,true);
				if (level == 5)
					needFullRedraw = true;
				break;
			}
			fromGame = false;
			unloadGameMenuAssets();				
			clearLevel();				
			stopMusic();
			setScreen(SCREEN_MAINMENU,true);
			if (level == 5)
				releaseBuffer();
			break;
		case 7:
			fromGame = false;
			unloadGameMenuAssets();			
			clearLevel();	
			stopMusic();
			setScreen(SCREEN_MAINMENU,true);
			break;
		}

		fillColorRect(g, 0, 0, 0, DISP_WIDTH, 320);
		if(bgImage!=null)
		g.drawImage(this.bgImage, 120, 160, 3);
		g.setColor(0xffffff);
		g.drawString("是否继续游戏?", 120, 160 - fontHeight * 2, 17);
		g.drawString("是", 105, 160 + fontHeight, 24);
		g.drawString("否", 135, 160 + fontHeight, 20);
		// frameCounter cycles 0-7, so the chosen answer is drawn red for 4 frames out of every 8.
		frameCounter = (frameCounter + 1) & 7;
		if (frameCounter < 4) {
			g.setColor(0xff0000);
			if (menuChoice == 0)
				g.drawString("是", 105, 160 + fontHeight, 24);
			else
				g.drawString("否", 135, 160 + fontHeight, 20);
		}
		actionCode = 0;
	}

	/**
	 * The answer is toggled in keyPressed, which also starts or stops music at once. Any
	 * confirming key then moves to the intro.
	 */
	public final void drawSoundPrompt(Graphics g) {
		if (actionCode == 53 || actionCode == 6 || actionCode == 5) {
			actionCode = 0;
			setScreen(SCREEN_INTRO,true);
			return;
		}
		
		fillColorRect(g, 0, 0, 0, DISP_WIDTH, 320);
		if(bgImage!=null)
		g.drawImage(this.bgImage, 120, 160, 3);
		g.setColor(0xffffff);
		g.drawString("是否需要声音?", 120, 160 - fontHeight * 2, 17);
		g.drawString("是", 105, 160 + fontHeight, 24);
		g.drawString("否", 135, 160 + fontHeight, 20);
		frameCounter = (frameCounter + 1) & 7;
		if (frameCounter < 4) {
			g.setColor(0xff0000);
			if (soundOff == 0)
				g.drawString("是", 105, 160 + fontHeight, 24);
			else
				g.drawString("否", 135, 160 + fontHeight, 20);
		}
		drawSoftKeys(g, "继续", null);
	}

	/**
	 * The left soft key leaves play for the game menu with the menu tune. A story trigger is
	 * checked after the frame is drawn, so it uses the hero's new cell.
	 */
	public final void drawPlay(Graphics g) {
		if (actionCode==6) {
			stopMusic();
			if (soundOff == 0)
				playMusic("/bin/com/midi_menu.mid");
			setScreen(SCREEN_GAMEMENU,true);
			return;
		}
		showFrame(g);
		int index;
		if ((index = findTriggerIndex()) >= 0) {
			showStoryImage(index);
		}
		// The mask keeps the counter within 0-65535 during long play.
		frameCounter = (frameCounter + 1) & 65535;
	}

	/**
	 * Each stageLayouts entry is a level followed by (row, col) pairs. The first uncollected entry
	 * for the current level with a pair equal to the hero's cell wins. For example, {2, 5, 10, 5,
	 * 11} fires on level 2 at row 5, column 10 or 11.
	 */
	public final int findTriggerIndex() {
		if (this.hero == null)
			return -1;
		for (int p = 0; p < GameResources.stageLayouts.length; p++) {
			if (level != GameResources.stageLayouts[p][0])
				continue;
			if (collected[p])
				continue;
			for (int i = 1; i < GameResources.stageLayouts[p].length; i += 2) {
				if (hero.posY == GameResources.stageLayouts[p][i]
						&& hero.posX == GameResources.stageLayouts[p][i + 1])
					return p;
			}
		}
		return -1;
	}

	/**
	 * setScreen runs first because it resets frameCounter, which drawStoryImage uses as the scroll
	 * offset.
	 */
	public final void showStoryImage(int index) {
		setScreen(SCREEN_STORYIMAGE, true);
		collected[index] = true;
		transitionImage = null;
		transitionImage = loadImage(GameResources.storyImagePaths[index]);
	}
	

	/**
	 * Picks the backdrop and the moving overlay by level. Levels 5 and above 8 get none, so
	 * drawBackdrop draws only the level 0-1 strip, if any.
	 */
	public final void loadBackdrop() {
		if (level == 0 || level == 1) {
			this.backdropImage = loadImage("/bin/com/b01.png");
			backdropOverlay = loadImage("/bin/com/u8.png");			
		} else if (level == 2 || level == 3) {
			this.backdropImage = loadImage("/bin/com/b02.png");	
			backdropOverlay = loadImage("/bin/com/u82.png");	
		} else if (level == 4) {
			this.backdropImage = loadImage("/bin/com/b04.png");	
			backdropOverlay = null;			
		} else if (level == 6 || level == 7 || level == 8) {
			this.backdropImage = loadImage("/bin/com/b03.png");	
			backdropOverlay = null;
		} else {
			this.backdropImage = null;
			backdropOverlay = null;			
		}
		
	}	
	
    /**
     * Spends one loading step per frame, indexed by loadFrame, and fills the bar to 240 *
     * (loadFrame + 1) / 9 px, so step 2 shows 80 px. Steps 5 and 7 load nothing and only move the
     * bar. Loading ends at step 8, when the fall-through into case 9 spawns the actors and clears
     * loading, and the bar is then full.
     */
    public final void drawLoading(Graphics g)
    {
    	fillColorRect(g, 0, 0, 0, DISP_WIDTH, 320);
    	
    	int loadCount=9;
    	if(bgImage!=null)
    	g.drawImage(this.bgImage, 120, 160, 3);
                
    	if (loading) {
    		int progress = loadFrame + 1;
		switch (loadFrame) {
		case 0:	
			// Frees the menu assets before the level images take up memory.
			unloadMenuAssets();				
			hudImage = loadImage("/bin/com/u1.png");
    		scrollImage = loadImage("/bin/com/u12.png");
			break;
		case 1:
			loadPosTable();
			numberImage = loadImage("/bin/com/num.png");
			break;
		case 2:
			loadMap(level);
			break;
		case 3:
			loadTileImages();
			// falls through
		case 4:
			loadBlockImages();
			break;
		case 6:
			loadLevelImages();
			break;
		case 8:
			loadBackdrop();
			resetLevel();
			// falls through
		case 9:
			spawnLevelObjects();
			loading = false;
			actionCode = 0;
			break;
		}
	
		g.setClip(0, 233, DISP_WIDTH, 14);
		g.drawImage(loadBarImage, 0, 233, 20);
		g.setClip(0, 235, DISP_WIDTH * progress / loadCount, 10);
		g.drawImage(loadBarImage, 0, 220, 20);		
		// iconFrame cycles 0, 1, 2. The clip is centred on x 120 with that frame's width, and the
		// strip image is shifted left by the frame's source x, so frame 1 clips from 116 and draws
		// the image at 103.
		int iconFrame = (loadFrame & 15) % 3;
		g.setClip(120 - (iconMetrics[iconFrame * 4 + 2] / 2), 210, iconMetrics[iconFrame * 4 + 2], 30);
		g.drawImage(loadCoinImage, 120 - (iconMetrics[iconFrame * 4 + 2] / 2) - iconMetrics[iconFrame * 4], 210, 20);
		g.setClip(0, 0, DISP_WIDTH, 320);		
       }
        else
        {
		        loadBarImage = null;
				loadCoinImage = null;
	    	if ((loadFrame&7) < 4) {
		    	g.setColor(0xffffff);
		    	g.drawString("share.example分享...", 120, 320 - 3 * fontHeight, 17);
			}
		if(actionCode!=0) 
		{
			if (soundOff==0) {
				stopMusic();
				playMusic("/bin/com/midi_game.mid");
			}
			
			setScreen(SCREEN_PLAY,true);
		}
        }
		loadFrame++;
	}

	/**
	 * Up (1, 50) and down (2, 56) wrap the five items 0-4: resume, help, sound, back-to-menu
	 * confirm and exit confirm. Resume uses setScreen with loadMe false, so the level's state is
	 * kept. The right soft key also resumes.
	 */
	public final void drawGameMenu(Graphics g) {
		switch (actionCode) {
		case 1:
		case 50:
			selectedItem--;
			if (selectedItem < 0)
				selectedItem = 4;
			break;
		case 2:
		case 56:
			selectedItem++;
			if (selectedItem == 5)
				selectedItem = 0;
			break;
		case 5:
		case 6:
		case 53:
			switch (selectedItem) {
			case 0:
				stopMusic();
				if(soundOff==0)
				{
				playMusic("/bin/com/midi_game.mid");
				}
				unloadGameMenuAssets();				
				setScreen(SCREEN_PLAY,false);				
				fromGame = false;
				break;
			case 1:
				setScreen(SCREEN_HELP,true);
				break;
			case 2:
				setScreen(SCREEN_SOUND,false);
				break;
			case 3:
				setScreen(SCREEN_BACKCONFIRM,true);
				break;
			case 4:
				setScreen(SCREEN_EXITCONFIRM,true);
				break;
			}
			break;
			
		case 7:
				stopMusic();
				if(soundOff==0)
				{
				playMusic("/bin/com/midi_game.mid");
				}
				unloadGameMenuAssets();				
				setScreen(SCREEN_PLAY,false);				
				fromGame = false;
			break;				
		}
		actionCode = 0;		
		// A choice that changed the screen skips drawing this frame.
		if (screenState != SCREEN_GAMEMENU)
			return;
		// The frozen play frame is redrawn only when needsRedraw is set by setScreen or pauseGame,
		// and the menu animation is drawn over it every frame.
		if (needsRedraw) {
			showFrame(g);
			needsRedraw = false;	
		}

	// Animation 8 holds one frame per menu item, so selectedItem picks the frame.
	drawAnimFrame(g,menuImages,mainAnim,mainPos,8,selectedItem,120,160,0);
	}

	/**
	 * The right soft key frees the help image and returns to whichever menu opened it, chosen by
	 * fromGame.
	 */
	public final void drawHelp(Graphics g) {
		if (actionCode==7) {
			helpImage = null;
			if (fromGame) {
					setScreen(SCREEN_GAMEMENU,false);
				}
			else
					setScreen(SCREEN_MAINMENU,false);
			actionCode = 0;
			return;
		}
		g.drawImage(helpImage, 0, 0, 20);
	}

	public final void drawAbout(Graphics g) {
		if (actionCode==7) {
			aboutImage = null;
			if (fromGame) {
					setScreen(SCREEN_GAMEMENU,false);
				}
			else
					setScreen(SCREEN_MAINMENU,false);
			
			actionCode = 0;			
			return;
		}
		g.drawImage(aboutImage, 0, 0, 20);
	}
	
	/**
	 * The right soft key returns to the menu that opened it. Animation 7 frame soundOff shows the
	 * current setting, and keyPressed toggles it.
	 */
	public final void drawSoundScreen(Graphics g) {
	    switch (actionCode) {
		case 7:
			if (fromGame) {
					setScreen(SCREEN_GAMEMENU,false);
				}
			else
					setScreen(SCREEN_MAINMENU,false);
		  break;
		}
		
	    fillColorRect(g, 0, 0, 0, DISP_WIDTH, 320);
		
		drawAnimFrame(g,menuImages,mainAnim,mainPos,7,soundOff,120,160,0);
		
		actionCode = 0;
	}

	/**
	 * Three options wrap with up and down. Confirm starts a new game at level 0 with 0 coins, 3
	 * lives and full energy for the chosen difficulty.
	 */
	public final void drawDifficultyMenu(Graphics g) {
		switch (actionCode) {
		case 1:
		case 50:
			difficultyIndex--;
			if (difficultyIndex < 0)
				difficultyIndex = 2;
			break;
		case 2:
		case 56:
			difficultyIndex++;
			if (difficultyIndex > 2)
				difficultyIndex = 0;
			break;
		case 6:
		case 53:
			backImage = null;
			difficulty = difficultyIndex;
			applyDifficulty();
			level = 0;
			coins = 0;
			lives = 3;
			startEnergy = maxEnergy;
			setScreen(SCREEN_LOADING,true);
			break;
		}
		fillColorRect(g, 0, 0, 0, DISP_WIDTH, 320);
		if (backImage == null)
			backImage = loadImage("/bin/menu/back.png");
		if (backImage != null)
			g.drawImage(backImage, 120, 160, 3);
		g.setColor(0xffff00);
		g.drawString("请选择难度:", 120, 40, 17);
		String[] str = { "简单", "中等", "困难" };
		for (int iter = 0; iter < str.length; iter++) {
			if (iter == difficultyIndex)
				g.setColor(0xff0000);
			else
				g.setColor(0xffffff);
			// The three options are centred on 160: y = 130, 150 and 170.
			g.drawString(str[iter], 120, 160 - (20 * str.length) / 2 + 20 * iter, 17);
		}
		g.setColor(0xffffff);
		g.drawString("确定", 2, 318, 36);			
		actionCode = 0;
	}

	/**
	 * Easy gives 200 energy, normal 100 and hard 50. maxEnergy is static and also scales the HUD
	 * bar.
	 */
	private void applyDifficulty() {
		switch (difficulty) {
		case 0:
			maxEnergy = 200;
			break;
		case 1:
			maxEnergy = 100;
			break;
		case 2:
			maxEnergy = 50;
			break;
		}
	}
	
	/**
	 * Selectable levels are 0 to unlockedLevels - 1, wrapping, but index 9 is skipped because only
	 * nine levels are listed. With unlockedLevels 10, up from 0 goes to 9 and then on to 8.
	 * Confirm starts at the chosen level with 3 lives and full energy, and coins stay as loadSave
	 * left them.
	 */
	public final void drawLevelSelect(Graphics g) {
		switch (actionCode) {
		case 1:
		case 50:
			selectedLevel--;
			if (selectedLevel < 0)
				selectedLevel = unlockedLevels - 1;
			if (selectedLevel == 9)
				selectedLevel--;
			break;
		case 2:
		case 56:
			selectedLevel++;
			if (selectedLevel > unlockedLevels - 1)
				selectedLevel = 0;
			if (selectedLevel == 9)
				selectedLevel = 0;
			break;
		case 6:
		case 53:
			backImage = null;
			level = selectedLevel;	
			if(level<9)
			{
			// Level 5 draws its background through the ring buffer, so it is built before loading
			// and released for any other level.
			if (level == 5) {
				createBuffer();
				needFullRedraw = true;
			} else
				releaseBuffer();
			applyDifficulty();
			lives = 3;
			startEnergy = maxEnergy;
			setScreen(SCREEN_LOADING,true);
			}
			break;
		}
		fillColorRect(g, 0, 0, 0, DISP_WIDTH, 320);
		if (backImage == null)
			backImage = loadImage("/bin/menu/back.png");
		if (backImage != null)
			g.drawImage(backImage, 120, 160, 3);
		String[] str = new String[9];

		for (int iter = 0; iter < str.length; iter++) {
			str[iter] = "第" + (iter + 1) + "关";
		}
		g.setColor(0xffff00);
		// The title sits half of ten font heights above the centre, with each level one font
		// height lower. With a 16-px font the title is at 80 and the levels run from 96 to 224.
		g.drawString("请选择可玩关卡:", 120, 160 - (str.length + 1)
				* g.getFont().getHeight() / 2, 17);
		for (int iter = 0; iter < str.length; iter++) {
			if (iter == selectedLevel)
				g.setColor(0xff0000);
			else if (iter >= unlockedLevels)
				g.setColor(0x888888);
			else
				g.setColor(0xffffff);
			g.drawString(str[iter], 120, 160 - (str.length + 1)
					* g.getFont().getHeight() / 2 + (iter + 1)
					* g.getFont().getHeight(), 17);
		}
		g.setColor(0xffffff);
		g.drawString("确定", 2, 318, 36);
		actionCode = 0;
	}

	/**
	 * Serves both the back-to-menu and exit dialogs. onDialog is captured first because a right
	 * soft key press changes screenState before the dialog is drawn for this frame.
	 */
	public final void drawExitConfirm(Graphics g) {
		int onDialog = screenState;
		switch (actionCode) {
		case 3:
		case 4:
		case 52:
		case 54:
			menuChoice = 1 - menuChoice;
			break;
		case 5:
		case 6:
		case 53:
			// menuChoice 1 is the answer shown at the right soft key, and it returns to the menu
			// that opened the dialog.
			if (menuChoice == 1) {
				if (fromGame) {
						setScreen(SCREEN_GAMEMENU,false);
					}
				else
						setScreen(SCREEN_MAINMENU,false);
				return;
			}
			if (screenState == SCREEN_BACKCONFIRM) {
				fromGame = false;
				unloadGameMenuAssets();				
				clearLevel();
				stopMusic();
				setScreen(SCREEN_MAINMENU,true);
				return;
			}
			// Clearing running ends run's loop, which frees assets and calls midlet.exit.
			stopMusic();
			running = false;
			return;
		case 7:
			if (fromGame) {
					setScreen(SCREEN_GAMEMENU,false);
				}
			else
					setScreen(SCREEN_MAINMENU,false);
		  break;
		}
        
		g.setColor(0);
		g.fillRect(0, 0, DISP_WIDTH, 320);
		drawAnimFrame(g,menuImages,mainAnim,mainPos,9,menuChoice,120,160,0);
		g.setColor(0xffffff);
		if (onDialog == SCREEN_BACKCONFIRM)
			g.drawString("确认返回", 120, 160, 65);
		else
			g.drawString("确认退出", 120, 160, 65);
		
		g.drawString("否", 238, 318, 40);
		g.drawString("是", 2, 318, 36);
		
		actionCode = 0;
	}

	/**
	 * Left and right keys (3, 52 and 4, 54) wrap the six items. Selecting them opens new game,
	 * continue, help, sound, about or exit, in that order.
	 */
	public final void updateMainMenu() {
		switch (actionCode) {
		case 3:
		case 52:
			menuIndex--;
			if (menuIndex < 0)
				menuIndex = 5;
			break;

		case 4:
		case 54:
			menuIndex++;
			if (menuIndex >= 6)
				menuIndex = 0;
			break;

		case 5:
		case 6:
		case 53:
			if (menuIndex == 0) {
				difficultyIndex = 1;
				difficulty = 1;
				setScreen(SCREEN_DIFFICULTY,false);
			} else if (menuIndex == 1) { 
				loadSave();
				// Makes at least the saved level selectable even when the stored unlock count is
				// lower.
				unlockedLevels = Math.max(unlockedLevels, level + 1);
				selectedLevel = 0;
				setScreen(SCREEN_LEVEL,true);
			} else if (menuIndex == 2) {
				setScreen(SCREEN_HELP,true);
			} else if (menuIndex == 3) {
				setScreen(SCREEN_SOUND,true);
			} else if (menuIndex == 4) {
				setScreen(SCREEN_ABOUT,true);			
			} else if (menuIndex == 5) {
				setScreen(SCREEN_EXITCONFIRM,true);
			}
			break;
		}
		actionCode = 0;
	}

	/**
	 * Plays animation 0 once as an opening overlay, counted by introAnimStep, and loops animation
	 * menuIndex + 1 for the highlighted item.
	 */
	public final void drawMainMenu(Graphics g) {
		updateMainMenu();

		if (screenState != SCREEN_MAINMENU)
			return;
		g.setClip(0,0, DISP_WIDTH,320);
		if (titleImage == null)
			titleImage = loadImage("/bin/menu/menu.png");
		g.drawImage(titleImage, 0, 0, 20);
		if(introAnimStep<mainAnim[0].length)
		{
		drawAnimFrame(g,menuImages,mainAnim,mainPos,0,introAnimStep,111,224,0);
		introAnimStep++;
		}
		drawAnimFrame(g,menuImages,mainAnim,mainPos,menuIndex+1,animTick,111,224,0);
		animTick++;
		if(animTick>=mainAnim[menuIndex+1].length)
		{
			animTick=0;
		}		
	}

	/**
	 * The first story image scrolls up 1 px per frame in the bottom 114-pixel band while the intro
	 * animation advances one frame every 7 frames, so frameCounter 20 shows frame 2. Skipping or
	 * reaching the end frees the intro assets and opens the main menu.
	 */
	public final void drawIntro(Graphics g) {
		fillColorRect(g, 0, 0, 0, DISP_WIDTH, 320);
		introIndex = frameCounter / 7;
		if (actionCode == 6)
		{
			introIndex = smallAnim[0].length;
			actionCode=0;
		}
		g.setClip(0, 206, DISP_WIDTH, 114);
		g.drawImage(transitionImage, 120, 320 - this.frameCounter, 17);
		g.setClip(0,0, DISP_WIDTH, 320);	

		if (introIndex<smallAnim[0].length)
			drawAnimFrame(g, introImages, smallAnim,smallPos,0,introIndex,120,103,0);
		else {
			for (int i = SplashResources.splashPaths.length - 1; i>=0; i--)
				introImages[i] = null;
			transitionImage = null;
			introImages = null;
			smallAnim = null;
			smallPos = null;
			setScreen(SCREEN_MAINMENU,true);
		}
		drawSoftKeys(g,"跳过",null);
		frameCounter++;
	}

	/**
	 * Each splash lasts 16 frames. One intro image loads per frame, and at introIndex 3 the small
	 * animation and the first story image load for drawIntro.
	 */
	public final void drawSplash(Graphics g) {
		fillColorRect(g, 0xffffff, 0, 0, DISP_WIDTH, 320);
		if (logoImage != null)
			g.drawImage(logoImage, 120, 160, 3);
		frameCounter++;
		if (introIndex == 3) {
			loadSmallAnim();
			transitionImage = loadImage("/bin/com/01.png");
		}
		if (introIndex < SplashResources.splashPaths.length)
			introImages[introIndex] = loadImage(SplashResources.splashPaths[introIndex]);
		introIndex++;
		// introIndex is not reset by setScreen, so one intro image loads per frame across all
		// three splashes.
		if (frameCounter > 15) {
			if (screenState == SCREEN_SPLASH1)
				setScreen(SCREEN_SPLASH2,true);
			else if (screenState == SCREEN_SPLASH2)
				setScreen(SCREEN_SPLASH3,true);
			else if (screenState == SCREEN_SPLASH3) {
				logoImage = null;
				setScreen(SCREEN_MUSIC,true);
			}
		}
	}	
	
	/**
	 * Levels 1, 3, 4 and 8 go through the story screen, and the rest load the next level at once.
	 * On the story path the finished level is saved here, and drawStory saves again after
	 * increasing it.
	 */
	public final void advanceLevel() {
		if (level != 1 && level != 3 && level != 4&&level!=8) {
			level++;
			setScreen(SCREEN_LOADING,true);
		} else
			setScreen(SCREEN_STORY,true);
        saveProgress();
	}	
	
	/**
	 * Each 100 coins give a life and the count restarts at 0, dropping any excess: 95 + 10 gives a
	 * life and 0 coins.
	 */
	public final void addCoins(int amount) {
		coins += amount;
		if (coins >= 100) {
			lives++;
			coins = 0;
		}
	}
	
	/**
	 * The image opens from the centre, shown in a band 2 * frameCounter tall, with frameCounter
	 * growing by 3 per frame. A 200-px image is fully open once frameCounter reaches 102, after 34
	 * frames, and a confirming key then returns to the main menu.
	 */
	public final void drawPassScreen(Graphics g) {
		if (frameCounter < passImage.getHeight() / 2) {
			g.setClip(0,160 - frameCounter,DISP_WIDTH,frameCounter * 2);
				g.drawImage(passImage, 120, 160, 3);
			g.setClip(0,0,DISP_WIDTH,320);
				} 
		else {
			if (actionCode == 6 || actionCode==53||actionCode==5) {
				passImage = null;
				actionCode=0;
				clearLevel();	
				setScreen(SCREEN_MAINMENU,true);
				return;
				}
			else 
			{
			g.drawImage(passImage, 120, 160, 3);
			drawSoftKeys(g,"继续",null);
			}
		
		}
		frameCounter += 3;
	}

	/**
	 * Walks the list from the end, so removing index r does not skip an actor. Actors appended
	 * during a draw sit above r, and the size check stops the loop if a draw emptied the list, as
	 * clearLevel does on a level change.
	 */
	public final void drawActors(Graphics g, boolean update) {
		Actor2 actor;
		boolean remove = false;
		for (int r = actors.size() - 1; r >= 0; r--) {
			actor = (Actor2) actors.elementAt(r);
			remove = actor.draw(g,update);
			if (actors.size() == 0)
				break;
			if (remove)
				actors.removeElementAt(r);
		}
	}	
	
	/**
	 * rideLift may change hero.posY only to work out the camera; the saved row and column
	 * are restored straight after updateCamera. ignoreTiles stays set for the rest of the frame,
	 * so canStand returns true while riding.
	 */
	public final void showFrame(Graphics g) {
		 ignoreTiles = false;
         stepDelta = 0;
		 savedRow = hero.posY;
         savedCol = hero.posX;
         rideLift();
		updateCamera();		
		
		hero.posY = savedRow;
        hero.posX = savedCol;		
		drawBackdrop(g);
		drawWorld(g);
		
		// Actors update only during play. Behind the game menu they are drawn frozen.
		drawActors(g, !fromGame);
		drawHud(g);
	}
	
	/**
	 * Tiles the backdrop to the right from -cameraX until it passes the screen width, skipping
	 * copies that end left of the screen. With cameraX 400 and a 240-px image the copies start at
	 * -160 and 80. Levels 0 and 1 move it vertically with the camera.
	 */
	public final void drawBackdrop(Graphics g) {
		if (backdropImage != null) {
			int baseX = -cameraX;
			int baseWidth = backdropImage.getWidth();
			do {
				if (baseX > -baseWidth) {
					if (level == 0 || level == 1)
						g.drawImage(backdropImage, baseX, -cameraY, 20);
					else
						g.drawImage(backdropImage, baseX, 0, 20);
				}
			} while ((baseX += baseWidth) < DISP_WIDTH);
			if (backdropOverlay != null) {
				g.drawImage(backdropOverlay, scrollX, 0, 20);
				scrollX -= 2;
				if (scrollX < -DISP_WIDTH)
					scrollX = DISP_WIDTH;
			}
		}

		if (level == 0 || level == 1) {
			// ((frameCounter & 31) % 15) / 5 steps through frames 0, 1, 2 five frames each, so a
			// count of 12 gives frame 2. The strip is drawn at row 232 - cameraY.
			short[] frame = tileAnim[7][((frameCounter & 31) % 15) / 5];
			int posY = (-cameraY + 224) + 8;
			for (int p = 0; p < frame.length; p = p + 3) {

				drawSprite(g, posTable[frame[p]], 0, posY, frame[(p + 1)], frame[(p + 2)], false);
			}
		}
	}
	
	/**
	 * The energy bar is health * 63 / maxEnergy px wide, so 50 of 100 gives 31 px. Lives are
	 * centred at x 67 and coins at x 120.
	 */
	public final void drawHud(Graphics g) {
		if(hudImage!=null)
		{
			g.setClip(0,0,DISP_WIDTH,44);
			g.drawImage(hudImage, 0, 0, 20);
			g.setClip(0,0,DISP_WIDTH,320);
			fillColorRect(g, 0xff0000, 46, 27, hero.health * 63 / maxEnergy, 4);
			drawNumber(g, lives, 67, 10);
			drawNumber(g, coins, 120, 11);
		}
	}		
	
	/**
	 * digitMetrics holds 4 ints per digit: src x, src y, width, height. Each digit adds 1 px of
	 * spacing, and 0 still counts one digit.
	 */
	public final int measureNumber(int num) {
		int total = 0;
		do {
		int digit = num % 10;
		total= total + FrameTable.digitMetrics[4 * digit + 2] + 1;
		
		} while ((num /= 10) != 0);
		return total;
	}

	/**
	 * Centres the number on X by starting at X + total / 2 and drawing digits right to left, each
	 * one moving left by its width plus 1. With two 6-px digits in 25, total is 14, so the 5 lands
	 * at X and the 2 at X - 7. Digit 0's height sets the vertical centre, and the clip is left on
	 * the last digit.
	 */
	public final void drawNumber(Graphics g, int num, int X, int Y) {
		int total = measureNumber(num);
		int dy = Y - FrameTable.digitMetrics[3] / 2;
		X+= total/2;
		do {
			int digit = num % 10;
			X -= FrameTable.digitMetrics[4 * digit + 2] + 1;
			g.setClip(X, dy, FrameTable.digitMetrics[4 * digit + 2], FrameTable.digitMetrics[4 * digit + 3]);
			g.drawImage(numberImage, X- FrameTable.digitMetrics[4*digit], dy-FrameTable.digitMetrics[4*digit+1], 20);
		} while ((num /= 10) != 0);
	}	

	/**
	 * Clears a strip fontHeight + 2 tall at the bottom. Anchors 36 and 40 are BOTTOM | LEFT and
	 * BOTTOM | RIGHT.
	 */
	public final void drawSoftKeys(Graphics g, String left, String right)
	{
		g.setColor(0);
		g.fillRect(0, 320 - fontHeight - 2, DISP_WIDTH, fontHeight+2);
		g.setColor(0xffffff);
		if(left!=null)
			g.drawString(left, 2, 318, 36);
		if(right!=null)
			g.drawString(right, 238, 318, 40);
	}
	
	/**
	 * While paused, a key only resumes. Otherwise Math.abs turns FullCanvas's negative codes into
	 * 1-4 for the arrows, 5 for the centre key and 6 and 7 for the soft keys, while the numeric
	 * keys keep their codes 48-57.
	 */
	public final void keyPressed(int p_key) {
	if (paused) {
			paused = false;
			resumeMusic();
		} else {
			actionCode = Math.abs(p_key);
			// On the sound question and the sound screen, left and right toggle the sound at once
			// and are consumed here.
			if(screenState==SCREEN_MUSIC||screenState==SCREEN_SOUND)
			{
		switch (actionCode) {
		   case 3:
		   case 4:
		   case 52:
		   case 54:
			soundOff = 1- soundOff;
			if (soundOff==0)
				playMusic("/bin/com/midi_menu.mid");
			else
				stopMusic();
			actionCode=0;
			break;
		   }
			}
			
	}
	}
	
	/**
	 * Clearing on release means handlers see a key only while it is held, and the walk and air
	 * states use that to keep moving.
	 */
	public final void keyReleased(int p_key) {
		actionCode = 0;
	}

	public final void pointerPressed(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
	}	

	public final void fillColorRect(Graphics g, int color, int x, int y, int width, int height) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}
	
	/**
	 * Lift kinds, which rideLift carries the hero on.
	 */
	public final boolean isLiftType(int kind) {
		return (kind == 12 || kind == 20 || kind == 21 || kind == 22);
	}

	/**
	 * Kinds read from bits 8-15 of a cell. The same numbers in bits 16-23 are separate kinds, such
	 * as 14 and 17, which also count as actors.
	 */
	public final boolean isEffectType(int type) {
		switch (type) {
		case 5:
		case 6:
		case 7:
		case 9:
		case 14:
		case 17:
			return true;
		}
		return false;
	}

	/**
	 * Kinds in bits 16-23 that spawnLevelObjects turns into Actor2 instances.
	 */
	public final boolean isActorType(int type) {
		switch (type) {
		case 1:
		case 3:
		case 8:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 34:
		case 37:
		case 38:
		case 41:
		case 42:
			return true;
		}
		return false;
	}

	/**
	 * Kinds in bits 16-23 that drawWorld animates in place. 100 marks a coin being collected.
	 */
	public final boolean isObjectType(int type) {
		switch (type) {
		case 7:
		case 9:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 35:
		case 36:
		case 39:
		case 40:
		case 43:
		case 100:
			return true;
		}
		return false;
	}

	/**
	 * Takes row before column, like mapTiles.
	 */
	public final boolean isInBounds(int y, int x) 
	{
		return (y >= 0 && y < mapHeight && x >= 0 && x < mapWidth);
	}

	public final boolean isOnScreen(int x, int y, int width, int height)
	{
		return (x < DISP_WIDTH && y < 320 && x + width > 0 && y + height > 0);	
	}

	/**
	 * Centres the frame's source rectangle on (x + dx, y + dy), with mirrored negating dx. For a
	 * transform code, the whole image is drawn transformed and offset so that the source rectangle
	 * lands in the clip: under 180, for example, it moves to (imageWidth - sx - w, imageHeight -
	 * sy - h). Codes 1 and 3 rotate 90 and 270 and swap the clip's width and height.
	 */
	public final void drawSprite(Graphics g, short[] data, int x, int y, int dx, int dy, boolean mirrored)
	{
		try {
			if (mirrored) {
				dx = -dx;
			}
			x = (x - (data[3] >> 1) + dx);
			y = (y - (data[4] >> 1) + dy);
		    if(!isOnScreen(x, y, data[3], data[4]))
		    	return;
			
	   		saveClip(g);		    	
	        
	        if (data.length > 5) {
					int rotation = data[5];
					if (rotation == 2) {
						g.clipRect(x, y, data[3], data[4]);
						rotation = 180;
						x -= tileImages[data[0]].getWidth() - data[1] - data[3];
						y -= tileImages[data[0]].getHeight() - data[2] - data[4];
					} else if (rotation == 4) {
						g.clipRect(x, y, data[3], data[4]);
						// 8192 and 16384 are DirectGraphics' horizontal and vertical flips.
						rotation = 8192;
						x -= tileImages[data[0]].getWidth() - data[1] - data[3];
						y -= data[2];
					} else if (rotation == 5) {
						g.clipRect(x, y, data[3], data[4]);
						rotation = 16384;
						x -= data[1];
						y -= tileImages[data[0]].getHeight() - data[2] - data[4];
					} else if (rotation == 1) {
						g.clipRect(x, y, data[4], data[3]);
						rotation = 90;
						x -= data[2];
						y -= tileImages[data[0]].getWidth() - data[1] - data[3];
					} else if (rotation == 3) {
						g.clipRect(x, y, data[4], data[3]);
						rotation = 270;
						x -= tileImages[data[0]].getHeight() - data[2] - data[4];
						y -= data[1];
					} else {
						g.clipRect(x, y, data[3], data[4]);
					}
					DirectGraphics graphics = DirectUtils.getDirectGraphics(g);
					graphics.drawImage(tileImages[data[0]], x, y,
							Graphics.TOP | Graphics.LEFT, rotation);
				} else if (mirrored) {
					g.clipRect(x, y, data[3], data[4]);
					x -= tileImages[data[0]].getWidth() - data[1] - data[3];
					y -= data[2];
					DirectGraphics graphics = DirectUtils.getDirectGraphics(g);
					graphics.drawImage(tileImages[data[0]], x, y,
							Graphics.TOP | Graphics.LEFT, 8192);
				} else {
					g.clipRect(x, y, data[3], data[4]);
					g.drawImage(tileImages[data[0]], x - data[1], y - data[2],
							20);
				}
				restoreClip(g);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds where the whole transformed image must be drawn so that the source rectangle appears
	 * at (destX, destY). Flipping a 100-px-wide image horizontally moves a source at x 10, 20 wide
	 * to x 70, so the image is drawn at destX - 70. The clip is reset to the full screen
	 * afterwards.
	 */
	public final void drawImagePart(Graphics g, Image image, int srcX, int srcY,int width, int height, int transformType, int destX, int destY) {
		int resultX = 0;
		int resultY = 0;
		if (transformType == 0) {
			resultX = destX - srcX;
			resultY = destY - srcY;
		} else if (transformType == 8192) {
			resultX = destX - (image.getWidth() - srcX - width);
			resultY = destY - srcY;
		} else if (transformType == 180) {
			resultX = destX - (image.getWidth() - srcX - width);
			resultY = destY - (image.getHeight() - srcY - height);
		} else if (transformType == 16384) {
			resultX = destX - srcX;
			resultY = destY - (image.getHeight() - srcY - height);
		}
		g.setClip(destX, destY, width, height);
		DirectGraphics graphics = DirectUtils.getDirectGraphics(g);
		graphics.drawImage(image, resultX, resultY, Graphics.TOP | Graphics.LEFT,transformType);
		g.setClip(0,0,DISP_WIDTH,320);
	}
	
	/**
	 * A frame is a list of triples: a pos index, then x and y offsets from (destX, destY). Each
	 * part is centred on its offset.
	 */
	public final void drawAnimFrame(Graphics g, Image[] imgs, short[][][] anim, short[][] pos,int clp, int frm, int destX, int destY, int trans) {
	    	int i=0, j=0, k=0, l=0,trans1=0;
		    Image img = null;
	        short[] sprite;
			j = anim[clp][frm].length;
			while (i < j) {
				sprite = pos[anim[clp][frm][i]];
				trans1 = trans;
				k = anim[clp][frm][(i + 1)];
				l = anim[clp][frm][(i + 2)];
				img = imgs[sprite[0]];
				if (sprite.length < 6) {
					drawImagePart(g, img, sprite[1], sprite[2],sprite[3], sprite[4], trans, destX + k - (sprite[3] / 2),	destY + l - (sprite[4] / 2));
				} else {
					// combine the frame's own flip with the requested transform
					if (sprite[5] == 4) {
						if (trans1 == 0)
							trans1 = 8192;
						else if (trans1 == 8192)
							trans1 = 0;
						else if (trans1 == 16384)
							trans1 = 180;
						else
							trans1 = 16384;
					} else if (sprite[5] == 5) {
						if (trans1 == 0)
							trans1 = 16384;
						else if (trans1 == 8192)
							trans1 = 180;
						else if (trans1 == 16384)
							trans1 = 0;
						else
							trans1 = 8192;
					} else if (sprite[5] == 2)
						trans1 = 180;

					drawImagePart(g, img, sprite[1], sprite[2],
							sprite[3], sprite[4], trans1, destX + k - (sprite[3] / 2),
							destY + l  - (sprite[4] / 2));
				}

				i = i + 3;
			}
	}

	/**
	 * Returns null when the image cannot be created, so callers that draw it directly depend on
	 * the path being present.
	 */
	public final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}
    
	/**
	 * serviceRepaints waits for paint to finish, so the measured frame time includes drawing
	 * before the sleep is worked out. After running goes false, the level and menu assets are
	 * freed and the midlet exits.
	 */
	public final void run()
  	{	
  		while (running) {
            if (musicPending) {
				musicPending = false;
				playMusic(pendingMusic);
			}	
  			frameTime = System.currentTimeMillis();
  			
  			repaint();
  			serviceRepaints();
  			
  			frameTime = (System.currentTimeMillis() - frameTime);
  			if (frameTime < frameDelay)
  				try
  				{
  					Thread.sleep(frameDelay - frameTime);
  				} catch (Exception e) {
					e.printStackTrace();
					}
  		}
  		clearLevel();
		unloadMenuAssets();		
  		midlet.exit();
  	}
	
	/**
	 * True when the hero stands on the row just above y, in one of the range columns from x, and
	 * is not jumping. A lift at row 10, column 23 with range 3 covers the hero at row 9, columns
	 * 23-25.
	 */
	public final boolean isHeroInRange(int y, int x, int range) {
		if (hero.state != 7 && hero.posY + 1 == y && hero.posX >= x
				&& hero.posX < x + range) {
			return true;
		}

		return false;
	}	
	
	/**
	 * Effect kinds in bits 8-15 become Actor effects and are cleared from the map, so drawWorld
	 * does not draw them twice. Actor kinds in bits 16-23 stay in the map. The hero (kind 1) and
	 * the platform (kind 3) are moved to the front of actors.
	 */
	public final void spawnLevelObjects() {
		Actor effect;
		Actor2 actor;
		actors.removeAllElements();
	    effects.removeAllElements();
		
		int kind;
		for (int y = 0; y < mapTiles.length; y++) {
			for (int x = 0; x < mapTiles[y].length; x++) {
				
				// Block kind 1 is a wall, never an effect.
				kind = (mapTiles[y][x]>>8) & 255;
				// Block kind 1 is a wall, never an effect.
				if (kind > 1 && isEffectType(kind)) {
					effect = new Actor(this, kind, y, x);
					effects.addElement(effect);
					mapTiles[y][x] &=~ (255<<8);
				}
				kind = (mapTiles[y][x]>>16) & 255;
				if (kind > 0 && isActorType(kind)) {
					actor = new Actor2(this, kind, y, x);
					actors.addElement(actor);

					if (kind == 1) {
						hero = actor;
						// The hero always spawns with at least 1 health.
						if (startEnergy < 1)
							startEnergy = 1;
						hero.health = startEnergy;
						// The hero and the platform move to index 0, so drawActors, which walks
						// from the end, handles them last. Whichever of the two appears later in
						// row order ends up first.
						actors.removeElementAt(actors.size() - 1);
						actors.insertElementAt(actor, 0);
						// Facing 0 is left and 1 is right, as in updateHero's walking.
						if (level == 4)
							actor.facing = 0;
					} else if (kind == 3) {
						actors.removeElementAt(actors.size() - 1);
						actors.insertElementAt(actor, 0);
						movingPlatform = actor;
					} else if (isLiftType(kind)) {
						// Lifts start moving up. Their ranges are set by their spawn
						// cell on levels 2, 6 and 7, and unlisted lifts keep their defaults.
						actor.facing = 2;
						if (level == 2) {
							if (y == 10 && x == 23)
								actor.setRange(7, 11);
							else if (y == 16 && x == 45)
								actor.setRange(13, 19);
							else if (y == 38 && x == 14)
								actor.setRange(34, 39);
							else if (y == 44 && x == 50)
								actor.setRange(40, 49);
						} else if (level == 6) {
							if (y == 5 && x == 38)
								actor.setRange(3, 10);
							else if (y == 29 && x == 47)
								actor.setRange(27, 31);
						} else if (level == 7) {
							if (y == 9 && x == 37)
								actor.setRange(8, 14);
							else if (y == 34 && x == 46)
								actor.setRange(34, 38);
						}
					} else if (kind == 26) {
						actor.facing = 2;
						if (level == 2) {
							if (y == 34 && x == 5)
								actor.setRange(26, 35);
							else if (y == 10 && x == 55)
								actor.setRange(7, 19);
						} else if (level == 5) {
							if (y == 19 && x == 44)
								actor.setRange(10, 20);
							else if (y == 19 && x == 57)
								actor.setRange(15, 20);
						}
					}
				}
			}
		}
	}	
	
	/**
	 * The first lift found from the end of the list whose ride span covers the hero carries it
	 * vertically. Its direction flips at minY and maxY (2 moves up, 3 down). stepDelta = (subTick
	 * + 1) & 3 gives the quarter-tile progress: subTick 2 gives 3, and subTick 3 gives 0, which
	 * moves hero.posY a whole row. The value is negated when going up.
	 */
	public final void rideLift() {
		int type;
		Actor2 lift = null;
		for (int p = actors.size() - 1; p >= 0; p--) {
			lift = (Actor2) actors.elementAt(p);
			type = lift.kind;
			if (isLiftType(type)) {
                int range;
				// Kinds 12 and 20 carry the hero across 3 columns, 21 across 2 and 22 across 1.
				if (lift.kind == 12 || lift.kind == 20)
					range = 3;
				else if(lift.kind == 21)
					range = 2;	
				else range=1;
				
				if (isHeroInRange(lift.posY, lift.posX, range)) {				
				ignoreTiles = true;
				// The carry direction follows the lift's facing but turns at its limits, so the
				// hero does not move past minY or maxY.
				int direction = lift.facing;
				 if (lift.facing == 2) {
					if (lift.posY <= lift.minY) {
						direction = 3;
					}
				} else if (lift.posY >= lift.maxY) {
					direction = 2;
				}
				
                 // + binds tighter than &, so this is (subTick + 1) & 3.
                 stepDelta = (lift.subTick + 1 & 3);
                if (stepDelta == 0) {
						if (direction == 2) {
						hero.posY--;
					} else
						hero.posY++;
				}
				if (direction == 2)
					stepDelta = -stepDelta;
				return;
			}
		  }	
       }
	}	
	
	/**
	 * Kinds are 1-based. Every part of every frame of every animation for that kind has its image
	 * loaded if still missing.
	 */
	public final void loadActorImages(int kind) {
		for (int i = 0; i < animData[kind - 1].length; i++) {
			for (int j = 0; j < animData[kind - 1][i].length; j++) {
				for (int k = 0; k < animData[kind - 1][i][j].length; k += 3) {
					short[] frame = posTable[animData[kind - 1][i][j][k]];
					if (tileImages[frame[0]] == null)
						tileImages[frame[0]] = loadImage(GameResources.spritePaths[frame[0]]);
				}
			}
		}
	}

	/**
	 * Kinds 6, 16 and 36 load on every level, and 6 is the hero's shot. Images 27 and 39 are
	 * dropped except on levels 3 and 4, and 31 is loaded on levels 0 and 1. Then every kind found
	 * in bits 16-23 is loaded.
	 */
	public final void loadLevelImages() {
		loadActorImages(6);
		loadActorImages(16);
		loadActorImages(36);
		if (level != 3) {
			tileImages[27] = null;
		}
		if (level != 4) {
			tileImages[39] = null;
		}
		if (level == 0 || level == 1) {
			tileImages[31] = loadImage(GameResources.spritePaths[31]);
		}
		for (int p = 0; p < mapHeight; p++) {
			for (int q = 0; q < mapWidth; q++) {
				int t;
				if ((t = (mapTiles[p][q] >> 16) & 255) > 0)
					loadActorImages(t);
			}
		}
		if (level == 1) {
			loadActorImages(5);
		}
	}
	
	/**
	 * The buffer is 256 x 352, 16 x 22 cells, larger than the 15 x 20 visible, so a view offset by
	 * part of a cell still fits without overwriting what is shown.
	 */
	private void createBuffer() {
		bufTileCols = DISP_WIDTH / CELL_SIZE;
		bufTileRows = 320 / CELL_SIZE;
		bufTileCols++;
		bufTileRows++;
		tileBufWidth = 256;
		tileBufHeight = 352;
		buffer = Image.createImage(tileBufWidth,
				tileBufHeight);
		bufferg = buffer.getGraphics();
	}

	public final void releaseBuffer() {
		bufferg = null;
		buffer = null;
	}
	
    /**
     * Loads images for every block kind in bits 8-15 except walls, using all frames of its
     * tileAnim entry.
     */
    public final void loadBlockImages()
	{
		for (int p=0; p < mapTiles.length; p++)
			for (int q=0; q < mapTiles[p].length; q++)
			{
				int t;
				if ( (t = ((mapTiles[p][q]>>8) & 255)) > 0 && t != 1)
				{	
					for (int i = 0; i < tileAnim[t - 1].length; i++)
						for (int j = 0; j < tileAnim[t - 1][i].length; j = j + 3)
						{
							short[] frame = posTable[tileAnim[t - 1][i][j]];
							if (tileImages[frame[0]] != null)
								continue;
							tileImages[frame[0]] = loadImage(GameResources.spritePaths[frame[0]]);
						}
				}	
			}
	}
	
	/**
	 * The view's top-left maps to (x mod 256, y mod 352) in the buffer, and a wrap splits the copy
	 * into 2 or 4 pieces. With cameraX 100, i is 100 and k is 84: the first 156 px come from
	 * buffer x 100 and the last 84 px from buffer x 0.
	 */
	public final void drawMapTiles(Graphics g, int x, int y) {
		startTileY = y / CELL_SIZE;
		startTileX = x / CELL_SIZE;
		int i = x % tileBufWidth;
		int j = y % tileBufHeight;
		int k = (x + DISP_WIDTH) % tileBufWidth;
		int l = (y + 320) % tileBufHeight;
		if (reachEdge) {
			updateDirtyRegion(x, y, reachEdge);
			reachEdge = !reachEdge;
		}
		// the ring buffer may wrap horizontally and/or vertically
		if (k > i) {
			if (l > j)
				blitBuffer(g, i, j, DISP_WIDTH, 320, 0, 0);
			else {
				blitBuffer(g, i, j, DISP_WIDTH, 320 - l, 0, 0);
				blitBuffer(g, i, 0, DISP_WIDTH, l, 0, 320 - l);
			}
		} else if (l > j) {
			blitBuffer(g, i, j, DISP_WIDTH - k, 320, 0, 0);
			blitBuffer(g, 0, j, k, 320, DISP_WIDTH - k, 0);
		} else {
			blitBuffer(g, i, j, DISP_WIDTH - k, 320 - l, 0, 0);
			blitBuffer(g, i, 0, DISP_WIDTH - k, l, 0, 320 - l);
			blitBuffer(g, 0, j, k, 320 - l, DISP_WIDTH - k, 0);
			blitBuffer(g, 0, 0, k, l, DISP_WIDTH - k, 320 - l);
		}
	}

	/**
	 * Draws the buffer shifted so that buffer point (sx, sy) lands at screen point (dx, dy),
	 * clipped to w x h.
	 */
	private void blitBuffer(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
		g.setClip(dx, dy, w, h);
		g.drawImage(buffer, dx - sx, dy - sy, 20);
		g.setClip(0,0,DISP_WIDTH,320);
	}	

	/**
	 * Codes 0-7: 1/2/3 rotate 90/180/270, 4 and 5 flip horizontally and vertically, 6 is 8282
	 * (8192 + 90) and 7 is 8462 (8192 + 270). Codes 1, 3, 6 and 7 swap w and h in the clip.
	 */
	public static final void drawImageRotated(Graphics g, Image image, int x, int y,
			int w, int h, int screenX, int screenY, int anchor, int trans) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		switch (trans) {
		case 0:
			g.setClip(screenX, screenY, w, h);
			g.drawImage(image, screenX - x, screenY - y, anchor);
			break;
		case 1:
			g.setClip(screenX, screenY, h, w);
			dg.drawImage(image, screenX -y, screenY - (image.getWidth() - x - w),anchor, 90);
			break;
		case 2:
			g.setClip(screenX, screenY, w, h);
			dg.drawImage(image, screenX - (image.getWidth() - x- w), screenY - (image.getHeight() - y - h),
					 anchor, 180);
			break;
		case 3:
			g.setClip(screenX, screenY, h, w);
			dg.drawImage(image, screenX - (image.getHeight() - y - h), screenY - x,
					 anchor, 270);
			break;
		case 4:
			g.setClip(screenX, screenY, w, h);
			dg.drawImage(image, screenX - (image.getWidth() - x-w), screenY - y,
					 anchor, 8192);
			break;
		case 5:
			g.setClip(screenX, screenY, w, h);
			dg.drawImage(image, screenX - x, screenY -(image.getHeight() - y - h),
					 anchor, 16384);
			break;
		case 6:
			g.setClip(screenX, screenY, h, w);
			dg.drawImage(image, screenX -(image.getHeight() - y - h), screenY -(image.getWidth() - x - w),
					anchor, 8282);
			break;
		case 7:
			g.setClip(screenX, screenY, h, w);
			dg.drawImage(image, screenX - y, screenY -x,anchor, 8462);
			break;
		}
		g.setClip(0,0,DISP_WIDTH,320);
	}	

	/**
	 * Loads the image for every background tile in bits 0-7. t - 1 << 1 parses as (t - 1) << 1, so
	 * tile 3 uses itemTileMap[4].
	 */
	public final void loadTileImages() {
		for (int q = 0; q < mapHeight; q++) {
			for (int r = 0; r < mapWidth; r++) {

				int t = (mapTiles[q][r] & 255);
				if (t > 0) {
					short[] frame = posTable[itemTileMap[t - 1 << 1]];
					if (tileImages[frame[0]] != null)
						continue;
					tileImages[frame[0]] = loadImage(GameResources.spritePaths[frame[0]]);
				}
			}
		}
	}	
	
	/**
	 * render returns false once an effect has finished, and it is then removed. Walking from the
	 * end keeps indices valid after a removal.
	 */
	public final void drawEffects(Graphics g) {
		Actor effect;
		for (int p = effects.size() - 1; p >= 0; p--) {
			effect = (Actor) effects.elementAt(p);
			if (!effect.render(g))
				effects.removeElementAt(p);
		}
	}	
	
	/**
	 * State 3 walks, 7 jumps and 8 falls, following updateHero's use of them.
	 */
	public final boolean isHeroWalking() {
		if (hero.state == 3)
			return true;
		return false;
	}	
	
	public final boolean isAirborneState(int st) {
		if (st == 7 || st == 8)
			return true;
		return false;
	}	

	/**
	 * Scans upward from the row above the hero in its column. The first kind 34 found is cleared
	 * from the map and its actor is turned to face down (3). The scan stops there, or at a wall
	 * block.
	 */
	public final void releaseTrapAbove() {
		for (int row = hero.posY - 1; row >= 0; row--) {
			int kind;
			if ((kind = (mapTiles[row][hero.posX] >> 16) & 255) == 34) {
				for (int p = actors.size() - 1; p >= 0; p--) {
					Actor2 actor = (Actor2) actors.elementAt(p);
					if (actor.kind == kind && actor.posY == row && actor.posX == hero.posX) {
						mapTiles[row][hero.posX] &= ~(255<<16);
						actor.facing = 3;
						break;
					}
				}
				return;
			}
			if (((mapTiles[row][hero.posX] >> 8) & 255) == 1)
				return;
		}
	}
	
	/**
	 * Runs once per frame for the hero. It handles pickups in the cell above and the
	 * current cell, hazards and the exit, losing a life and respawning, then the movement state
	 * machine. invulnTimer counts down once per call.
	 */
	public final void updateHero(Actor2 actor) {
		int t;
		boolean last = false;
		if (invulnTimer > 0)
			invulnTimer--;

		// In the cell above, 43 restores 20 health up to maxEnergy and 36 gives 10 coins and is
		// cleared. Kind 7 gives 1 coin: byte 1 of the cell becomes 100 and coinAnimStep restarts,
		// so drawWorld plays the collect animation. Kind 35 is left alone until attackAhead turns
		// it into 36.
		if (isInBounds(actor.posY - 1, actor.posX)) {
			t = (mapTiles[actor.posY - 1][actor.posX] >> 16) & 255;
			if (t != 7 && t != 36 && t != 35) {
				if (t == 43) {
					mapTiles[actor.posY - 1][actor.posX] &= ~(255<<16);
					hero.health += 20;
					if (hero.health > maxEnergy)
						hero.health = maxEnergy;
				}
			} else if (t != 35) {
				if (t == 36) {
					mapTiles[actor.posY - 1][actor.posX] &= ~(255<<16);
					addCoins(10);
				} 
				else {
					byte[] cell=StreamReader.intToBytes(mapTiles[actor.posY - 1][actor.posX]);
					cell[1]=100;
					coinAnimStep=0;
					mapTiles[actor.posY - 1][actor.posX]=StreamReader.bytesToInt(cell);
					addCoins(1);
				}
			}
		}

		// The hero's own cell uses the same pickups. Kind 28 is a hazard, 39 is the exit, and any
		// other kind, including an empty cell, triggers releaseTrapAbove.
		if (isInBounds(actor.posY, actor.posX)) {
			t = (mapTiles[actor.posY][actor.posX] >> 16) & 255;
			if (t == 43) {
				mapTiles[actor.posY][actor.posX] &= ~(255<<16);
				hero.health += 20;
				if (hero.health > maxEnergy)
					hero.health = maxEnergy;
			} else if (t != 7 && t != 35 && t != 36) {
				if (t == 28) {
					hitCounter--;

					if (hitCounter == 0) {
						hitCounter = 10;
						hero.damage(5);
					}
				} else {
					// Kind 39 is the exit and works only when canExit is set. On level 8 the last
					// story image is shown first with pendingAdvance set, and drawStoryImage
					// then calls advanceLevel.
					if (t == 39 && this.canExit) {
						if (level == 8) {
							this.pendingAdvance = true;
							this.showStoryImage(GameResources.storyImagePaths.length - 1);		
							return;
						}
						advanceLevel();
						return;
					}
	                releaseTrapAbove();
				}
			} else if (t != 35) {
				if (t == 36) {
					mapTiles[actor.posY][actor.posX]&=~(255<<16);
					addCoins(10);
				} else {
					byte[] cell=StreamReader.intToBytes(mapTiles[actor.posY][actor.posX]);
					cell[1]=100;
					coinAnimStep=0;
					mapTiles[actor.posY][actor.posX]=StreamReader.bytesToInt(cell);
					addCoins(1);
				}
			}
		}

		// In auto-scroll, a hero whose pixel centre falls behind the left edge loses every life at
		// once.
		if (followCamera && actor.state != 4) {
			int x = (actor.posX * CELL_SIZE + 8) - cameraX;
			if (x < 0) {
				actor.health = 0;
				lives = 0;
				actor.setState(4);
				return;
			}
		}

		// Falling past row 13 on levels 0-1, reaching the bottom row, running out of health or
		// being trapped ends this life. A fall or trap respawns the hero at the checkpoint if a
		// life is left. Running out of health with lives left refills health where the hero
		// stands, so with 2 lives at row 5 on level 3, lives becomes 1 and health becomes
		// maxEnergy.
		if (actor.state != 4) {
			if ((level == 0 || level == 1) && actor.posY >= 14 || actor.posY == mapHeight - 1 || actor.health < 1 || heroTrapped) {
				if ((level == 0 || level == 1) && actor.posY >= 13 || actor.posY == mapHeight - 1 || lives < 1 || heroTrapped) {
					heroTrapped = false;
					if (lives > 0) {
						lives--;
						actor.health = maxEnergy;
						invulnTimer = 20;
						actor.setState(0);
						actor.posX = actor.checkpointX;
						actor.posY = actor.checkpointY;
					} else {
						actor.health = 0;
						lives = 0;
						actor.setState(4);
					}
					return;
				} else {
					if (lives > 0) {
						lives--;
						actor.health = maxEnergy;
						invulnTimer = 20;
						actor.setState(0);
					}
				}
			}
		}
		
		// Jumps and falls move one cell every 2 calls, taking the sign of dirY and dirX. When the
		// diagonal cell is blocked, only the vertical step is taken.
		if (actor.state > 0) {
			if (actor.state != 7 && actor.state != 8) 
			{
				actor.animTick++;
			}
			 else {
			
				actor.subTick++;
				if (actor.subTick ==2) {
				      actor.subTick=0; 
				      actor.animTick += 2;
                    int h=0,v=0;
					if (dirY > 0)
						h = 1;
					else if (dirY < 0)
						h = -1;
                
					if (dirX > 0)
						v = 1;
				     else if (dirX < 0) 
						v = -1;

					if (canMoveTo(actor.posY + h, actor.posX + v)) 
					{
						actor.posY += h;
						actor.posX += v;
					} else
						actor.posY += h;

					if (actor.state == 8
							&& canStand(actor.posY + 1, actor.posX)) {
						if (actor.state != 6
								&& actor.state != 1
								&& actor.state != 2) {
							if (actor.state == 7) {
								t = (mapTiles[actor.posY + 1][actor.posX] >> 8) & 255;
								if (t != 100) actor.setState(0);
							} else
								actor.setState(0);
						}
					} else if (actor.state == 7 && !canMoveTo(actor.posY + h, actor.posX + v)) {
						if (dirX == 0) {
							actor.setState(0);
							dirY = 1;
						} else {
							if (canMoveTo(actor.posY - 1, actor.posX)) {
								dirX = 0;
							} else
								actor.setState(0);
						}
					}
				}
			}

			last = actor.isAnimDone();
		} else {
			// An idle hero with no support below starts falling.
			if (!canStand(actor.posY + 1, actor.posX)) {
				actor.setState(8);
				dirY = 1;
			}
		}
        
		int h = 0;	
		switch (actor.state) {
		case 0:
			dirX = 0;
			dirY = 0;
			// On the platform, walk checks use the row below the hero (h = 1).
			if (rideMovingPlatform())
				h = 1;
			// Keys 49 and 51 jump up-left and up-right, 50 or up jumps straight up, 52/3 and 54/4
			// first turn and then walk, 53/5 fires, 55 strikes and 57 starts state 2.
			if (actionCode==49) {
				if (canMoveTo(actor.posY - 1, actor.posX - 1)) {
					actor.setState(7, 0);
					dirY = -1;
					dirX = -1;
					// 35 matches no handler in the jump state, so the held key is not read again.
					actionCode=35;
					return;
				}
			} else if (actionCode==51) {
				if (canMoveTo(actor.posY - 1, actor.posX + 1)) {
					actor.setState(7, 1);
					dirY = -1;
					dirX = 1;
					actionCode=35;
					return;
				}
			} else if (actionCode == 50||actionCode==1) {
				if (canMoveTo(actor.posY - 1, actor.posX)) {
					actor.setState(7);
					dirY = -1;
					dirX = 0;
					actionCode = 0;
					return;
				}
			} else if ((actionCode == 52)||(actionCode==3)) {
				if (actor.facing == 1) {
					actor.facing = 0;
					return;
				} else if (canMoveTo(actor.posY + h, actor.posX - 1) && actor.facing == 0) {
					actor.setState(3, 0);
					return;
				} 
			} else if ((actionCode == 54)||(actionCode==4)) {
				if (actor.facing == 0) {
					actor.facing = 1;
					return;
				} else if (canMoveTo(actor.posY + h, actor.posX + 1)&&actor.facing == 1) {
					actor.setState(3, 1);
					return;
				}
			} else if (actionCode == 53||actionCode==5) {
				actor.setState(1);
				return;
			} else if (actionCode == 55) {
				actor.setState(9);
				return;
			} else if (actionCode == 57) {
				actor.setState(2);
				return;
			}
			break;

		case 1:
			if (last) {
				actor.setState(0);
				// The shot spawns one row above the hero, moving in the hero's facing direction.
				Actor2 shot = new Actor2(this, 6, actor.posY - 1, actor.posX);
				shot.state = 2;
				shot.friendly = true;
				shot.facing = actor.facing;
				actors.addElement(shot);
				actionCode = 0;
				return;
			}
			break;
		case 2:
			if (last) {
				actor.setState(0);
				Actor2 effect = new Actor2(this, 10, actor.posY, actor.posX);
				effect.facing = actor.facing;
				actors.addElement(effect);
				actionCode = 0;
				return;
			}
			break;
		case 3:
			// At the end of a step the hero, and the platform if it is riding one, moves one cell.
			// Walking continues while the key is held and the next cell is free, and the hero
			// falls if the new cell has no support.
			if (last) {
				if (rideMovingPlatform()) {
					if (actor.facing == 0)
						movingPlatform.posX--;
					else
						movingPlatform.posX++;
					h = 1;
				}

				if (actor.facing == 0)
					actor.posX--;
				else
					actor.posX++;

				actor.animTick = 0;
				if ((actor.facing == 0&& (actionCode==52 || actionCode==3)&& canMoveTo(
								actor.posY + h, actor.posX - 1))
						|| (actor.facing == 1&&( actionCode==54 || actionCode==4)&& canMoveTo(
								actor.posY + h, actor.posX + 1))) {
					if (!canStand(actor.posY + 1, actor.posX)) {
						actor.setState(8);
						dirY = 1;
						return;
					}
				} else {
					actor.setState(0);
					return;
				}
			}
			break;
		case 4:
			if (last) {
				setScreen(SCREEN_GAMEOVER,true);
				actionCode = 0;
				return;
			}
			break;
		case 5:
			if (last) {
				actor.setState(0);
				actionCode = 0;
				return;
			}
			break;
		case 6:
			if (last) {
				actor.setState(0);
				return;
			}
			break;
		case 7:					
			if (last) {
				if (!canStand(actor.posY + 1, actor.posX)) {
					actor.setState(8);
					dirY = 1;
					return;
				}
				actor.setState(0);
				return;
			}
			else if (  actionCode == 52||actionCode==3) {
				dirX = -1;
				actor.facing = 0;
				return;
			} else if (actionCode == 54||actionCode==4) {
				dirX = 1;
				actor.facing = 1;
				return;
			} else if (actionCode == 53||actionCode==5) {
				actor.setState(1);
				actionCode = 0;
				return;
			} else if (actionCode == 57) {
				actor.setState(2);
				actionCode = 0;
				return;
			}
			break;
		case 8:
			if (last) {
				if (!canStand(actor.posY + 1, actor.posX)) {
					// Still airborne at the end of the fall animation, the hero holds on the last
					// frame of clip 8 of kind 1's animation.
					actor.animTick = animData[0][8].length - 1;
					return;
				}
				actor.setState(0);
				return;
			} else if (actionCode == 52||actionCode==3) {
				dirX = -1;
				actor.facing = 0;
				return;
			} else if (actionCode == 54||actionCode==4) {
				dirX = 1;
				actor.facing = 1;
				return;
			} else if (actionCode == 53||actionCode==5) {
				actor.setState(1);
				actionCode = 0;
				return;
			} else if (actionCode == 57) {
				actor.setState(2);
				actionCode = 0;
				return;
			} else if (actionCode == 0) {
				dirX = 0;
				return;
			}
			break;
		case 9:
			// The strike lands on frame 7 of the attack animation.
			if (actor.animTick == 7)
				attackAhead();
			if (last)
				actor.setState(0);
			break;
		}		
	}	

	/**
	 * A target is hit when its column equals col and its row lies in a band that depends on its
	 * kind. Kind 11, for example, spans rows row to row + 6.
	 */
	public final boolean isInAttackRange(Actor2 target, int row, int col) {
		switch (target.kind) {
		case 1:
		case 8:
		case 13:
		case 14:
		case 15:
		case 17:
		case 23:
		case 24:
		case 42:
			if (col == target.posX && (target.posY == row || target.posY == row + 1))
				return true;
			break;
		case 11:
			if (col == target.posX && target.posY >= row && target.posY <= row + 6)
				return true;
			break;
		case 18:
		case 27:
			if (col == target.posX && target.posY >= row && target.posY <= row + 2)
				return true;
			break;
		case 19:
			if (col == target.posX && target.posY >= row && target.posY <= row + 4)
				return true;
			break;
		case 25:
		case 41:
			if (col == target.posX && target.posY >= row - 1 && target.posY <= row + 1)
				return true;
			break;
		case 37:
		case 38:
			if (col == target.posX && target.posY >= row && target.posY <= row + 2)
				return true;
			break;
		}
		return false;
	}

	/**
	 * Every living target other than the hero is checked. Bosses lose 20 and all others
	 * lose their whole health. Kind 35 cells in the swept columns become kind 36.
	 */
	public final void attackAhead() {
		for (int p = actors.size() - 1; p >= 0; p--) {
			Actor2 target = (Actor2) actors.elementAt(p);
			if (target != hero && target.health > 0) {
				// six tiles in the facing direction, one row above the hero
				for (int step = 0; step < 6; step++) {
					int row = hero.posY - 1;
					int col = hero.posX + step * Actor2.DIRECTIONS[hero.facing][1];
					if (isInAttackRange(target, row, col))
						target.damage(target.isBoss() ? 20 : target.health);
					if (isInBounds(row, col) && ((mapTiles[row][col] >> 16) & 255) == 35) {
						byte[] cell = StreamReader.intToBytes(mapTiles[row][col]);
						cell[1] = 36;
						mapTiles[row][col] = StreamReader.bytesToInt(cell);
					}
				}
			}
		}
	}
	
	/**
	 * Snaps a hero standing over any of the platform's 3 columns to the middle one. canStand calls
	 * it too, so a ground check can move the hero.
	 */
	public final boolean rideMovingPlatform() {
		if (movingPlatform != null && movingPlatform.posY == hero.posY + 1
				&& hero.posX >= movingPlatform.posX
				&& hero.posX <= movingPlatform.posX + 2) {
			hero.posX = movingPlatform.posX + 1;
			return true;
		}
		return false;
	}	
	
	/**
	 * x and y are cell centres. Cells whose centre lies outside -16..256 by -16..336 are skipped,
	 * but every cell of the map is visited each frame.
	 */
	public final void drawBackgroundTiles(Graphics g, int x, int y) {
	for (int p = 0; p < mapHeight; p++) {
		for (int q = 0; q < mapWidth; q++) {
		        int  t=(mapTiles[p][q] & 255);
			if (t > 0 && x>=-16&&y>=-16&&x<256&&y<336) {
				drawSprite(g, posTable[itemTileMap[(t-1) << 1]], x, y, 0, 0,
					false);
			}
	    	x = x + CELL_SIZE;
		}
		x = -cameraX + 8;
	    y = y + CELL_SIZE;
	    }
	}
	
	/**
	 * Draw order: the background (the ring buffer on level 5), then blocks, then objects,
	 * then effects. Walls, kind 100 and effects are left out of the block pass.
	 */
	public final void drawWorld(Graphics g) {
		int i, j;

		i = -cameraX + 8;
		j = -cameraY + 8;

		// On level 5 only cells newly exposed since the last frame are drawn into the ring buffer,
		// which is then copied to the screen.
		if (level == 5) {
			if (needFullRedraw) {
				updateDirtyRegion(cameraX, cameraY, true);
				needFullRedraw = false;
			}

			updateDirtyRegion(cameraX, cameraY, false);

			drawMapTiles(g, cameraX, cameraY);
		} else
			drawBackgroundTiles(g, i, j);

		i = -cameraX + 8;
		j = -cameraY + 8;

        int t=0;
		for (int row = 0; row < mapTiles.length; row++) {
			for (int col = 0; col < mapTiles[row].length; col++) {
				// The block pass draws only frame 0 of each block kind.
				if (((t) = ((mapTiles[row][col] >> 8) & 255)) > 0 && t != 1
						&& t != 100 && !isEffectType(t)) {
					for (int part = 0; part < tileAnim[(t - 1)][0].length; part = part + 3)
						drawSprite(g, posTable[tileAnim[(t - 1)][0][part]], i, j, tileAnim[(t - 1)][0][(part + 1)],
								tileAnim[(t - 1)][0][(part + 2)], false);
				}

				i = i + CELL_SIZE;
			}
			
			i = -cameraX + 8;
			j = j + CELL_SIZE;			
		}

		i =  -cameraX + 8;
		j = -cameraY + 8;		
		for (int row = 0; row < mapTiles.length; row++) {
			for (int col = 0; col < mapTiles[row].length; col++) {
				int kind;
				if ( (kind = ((mapTiles[row][col] >> 16) & 255)) > 0 && isObjectType(kind))
				{
					if (kind == 40) {
						// Kind 40 advances every 3 frames. The hero in any of its 3 columns on its
						// row sets heroTrapped, which updateHero handles like a fall.
						int frame = (frameCounter / 3) % animData[kind - 1][0].length;
						 drawAnimFrame(g,tileImages,animData[kind-1],posTable,0,frame,i,j,0);
						if (hero.state != 4 && hero.posY == row
								&& (hero.posX == col || hero.posX == col + 1 ||  hero.posX == col + 2))
							heroTrapped = true;
					} else if ( kind== 100) {
						// Kind 100 plays clip 1 of kind 7's animation once and then clears the
						// cell. coinAnimStep is a single counter shared by all such cells, and a
						// new pickup restarts it.
						if (coinAnimStep >= animData[6][1].length)
							mapTiles[row][col] &=~(255<<16);
						else
						{
							drawAnimFrame(g,tileImages,animData[6],posTable,1,coinAnimStep,i,j,0);
							coinAnimStep++;
						}
					}
					else 
					{
						// Other objects loop clip 0, with (frameCounter & 31) choosing the frame
						// modulo its length.
						drawAnimFrame(g,tileImages,animData[kind-1],posTable,0,(frameCounter&31) % animData[kind-1][0].length,i,j,0);
					}
					
				}

				i = i + CELL_SIZE;
			}
			i = -cameraX + 8;
			j = j + CELL_SIZE;
		}
		
		drawEffects(g);
	}

	/**
	 * Cells outside the map count as walls.
	 */
	public final boolean isWall(int posY, int posX) {
		if (posY >= 0 && posY < mapHeight && posX >= 0 && posX < mapWidth) {
			if (((mapTiles[posY][posX] >> 8) & 255) == 1)
				return true;
			return false;
		}
		return true;
	}
	
	/**
	 * Being carried by a lift or riding the platform counts as standing. Blocks 1 and 100
	 * support the hero, and on levels 0 and 1 so do background tiles 1, 2, 5 and 6.
	 */
	public final boolean canStand(int posY, int posX) {
        if (this.ignoreTiles)
			return true;
		if (rideMovingPlatform())
			return true;
		if (posY >= 0 && posY < mapHeight && posX >= 0 && posX < mapWidth) {
			int tile;
			if ((tile = (mapTiles[posY][posX] >> 8) & 255) == 1 || tile == 100)
				return true;
			if (level < 2) {
				if ((tile = (mapTiles[posY][posX] & 255)) == 1
						|| tile == 2 || tile == 5
						|| tile == 6)
					return true;
			}
		}
		return false;
	}	
	
	/**
	 * Any block kind counts, and on levels 0 and 1 so do background tiles 1, 2, 5 and 6.
	 */
	public final boolean isPassable(int posY, int posX) {
		if (posY >= 0 && posY < mapHeight && posX >= 0 && posX < mapWidth) {
			int tile;
			if ((tile = (mapTiles[posY][posX] >> 8) & 255) > 0)
				return true;
			if (level < 2) {
				if ((tile = (mapTiles[posY][posX] & 255)) == 1
						|| tile == 2 || tile == 5
						|| tile == 6)
					return true;
			}
		}
		return false;
	}	
	
	/**
	 * In auto-scroll, cells whose centre is at or past either screen edge are blocked. With
	 * cameraX 100, column 5 sits at -12 and is blocked, while column 6 sits at 4 and is allowed.
	 */
	public final boolean canMoveTo(int posY, int posX) {
		if (followCamera) {
			int x = (posX * CELL_SIZE + 8) - cameraX;
			if (x <= 0 || x >= DISP_WIDTH)
				return false;
		}
		if (posY >= 0 && posY < mapHeight && posX >= 0 && posX < mapWidth) {
			if (((mapTiles[posY][posX] >> 8) & 255) != 1)
				return true;
		}
		return false;
	}	
	
	/**
	 * Like canMoveTo without the auto-scroll edge check.
	 */
	public final boolean isOpenTile(int posY, int posX) {
		if (posY >= 0 && posY < mapHeight && posX >= 0 && posX < mapWidth) {
			if (((mapTiles[posY][posX] >> 8) & 255) != 1)
				return true;
		}
		return false;
	}
		
	/**
	 * The visible cell range is left to left + 15 and top to top + 21. Only columns and rows that
	 * entered the view since the last call are redrawn. Moving from columns 3-18 to 4-19 redraws
	 * column 19, and moving left redraws from left to dirtyLeft - 1.
	 */
	public final void updateDirtyRegion(int cameraX, int cameraY,
			boolean refreshAll) {
		int left = cameraX / CELL_SIZE, right = left + DISP_WIDTH / CELL_SIZE;
		int top = cameraY / CELL_SIZE, bottom = top + 320 / CELL_SIZE + 1;
		if (refreshAll) {
			redrawRegion(left, top, right, bottom);
			dirtyLeft = left;
			dirtyTop = top;
			dirtyRight = right;
			dirtyBottom = bottom;
		}

		if (dirtyLeft != left || dirtyRight != right) {
			int fromCol;
			int toCol;
			if (dirtyLeft < left) {
				fromCol = dirtyRight + 1;
				toCol = right;
			} else {
				fromCol = left;
				toCol = dirtyLeft - 1;
			}
			redrawRegion(fromCol, top, toCol, bottom);
			dirtyLeft = left;
			dirtyRight = right;
		}
		if (dirtyTop != top || dirtyBottom != bottom) {
			int fromRow;
			int toRow;
			if (dirtyTop < top) {
				fromRow = dirtyBottom + 1;
				toRow = bottom;
			} else {
				fromRow = top;
				toRow = dirtyTop - 1;
			}
			redrawRegion(left, fromRow, right, toRow);
			dirtyTop = top;
			dirtyBottom = bottom;
		}
	}	
	
	/**
	 * Clamps the range to the map and writes each cell at its position modulo the buffer size.
	 * Both sizes are multiples of 16, so one subtraction per step is enough to wrap.
	 */
	private void redrawRegion(int startCol, int startRow, int endCol, int endRow) {
		if (startCol < 0)
			startCol = 0;
		if (startRow < 0)
			startRow = 0;
		if (endCol >= mapWidth)
			endCol = mapWidth - 1;
		if (endRow >= mapHeight)
			endRow = mapHeight - 1;
		int tx, ty = startRow * CELL_SIZE % tileBufHeight;
	 	for (int row = startRow; row <= endRow; row++, ty += CELL_SIZE) {
			if (ty >= tileBufHeight)
				ty -= tileBufHeight;
			tx = startCol * CELL_SIZE % tileBufWidth;
			for (int col = startCol; col <= endCol; col++, tx += CELL_SIZE)
			{
				if (tx >= tileBufWidth)
					tx -= tileBufWidth;

				int ti = mapTiles[row][col] & 255;

				if (ti > 0) {
					short[] frame = posTable[itemTileMap[(ti - 1) << 1]];

					drawTile(bufferg, frame, tx, ty);
				}
			}
		}
	}	
	
	/**
	 * Uses the entry's transform code at index 5 when present, and 0 otherwise.
	 */
	public final void drawTile(Graphics g, short[] tile, int x, int y) {
		Image img = tileImages[tile[0]];
		short trans = 0;
		int px = tile[1], py = tile[2], w = tile[3], h = tile[4];
		if (tile.length > 5)
			trans = tile[5];
		drawImageRotated(g, img, px, py, w, h, x, y,Graphics.TOP | Graphics.LEFT, trans);
	}

	/**
	 * Record 1 holds four ints: level, coins, difficulty and unlockedLevels. With no record, the
	 * fields keep their current values.
	 */
	public final void loadSave() {
		try {
			RecordStore store = RecordStore.openRecordStore("eyesii", true);
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
				level = dis.readInt();
				coins = dis.readInt();
				difficulty = dis.readInt();
				unlockedLevels = dis.readInt();
				dis.close();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Skipping 12 bytes passes the first three ints to reach the stored unlock count. The larger
	 * count is kept, and level + 1 is always unlocked: a stored 6 with level 3 stays 6, while
	 * level 7 makes it 8.
	 */
	public final void saveProgress() {
		try {
			RecordStore store = RecordStore.openRecordStore("eyesii", true);
			// A new game starts with unlockedLevels 0, so the saved unlocks are kept and the level
			// reached is unlocked.
			if (store.getNumRecords() > 0) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				dis.skipBytes(12);
				unlockedLevels = Math.max(unlockedLevels, dis.readInt());
				dis.close();
			}
			unlockedLevels = Math.max(unlockedLevels, level + 1);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(level);
			dos.writeInt(coins);
			dos.writeInt(difficulty);
			dos.writeInt(unlockedLevels);
			byte[] data = bos.toByteArray();
			// The first save adds record 1, and later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			dos.close();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
