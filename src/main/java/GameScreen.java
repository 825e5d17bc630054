import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas implements Runnable, FileSystemListener, PlayerListener {

	/**
	 * Charset for bitmap digits: drawImageText uses a character's index in this string to pick its
	 * cell in the digit image.
	 */
	public static String digitChars;
	/**
	 * One bitmap-font charset per language, indexed by langIndex. A character's position picks its
	 * glyph cell, and characters missing from the string are skipped but still take up space.
	 */
	public static String[] langAlphabets;
	public static final Font smallFont;
	/**
	 * Triangle counter from 0 to 14 that drives the loading bar colour wave.
	 */
	public int pulseStep;
	/**
	 * Loading spinner frame from 0 to 5: 0 draws nothing, and 1 to 5 select 30-pixel cells of
	 * backImage.
	 */
	public int spinFrame;
	public static final int[] pulseColors;
	public static final int[] animIds;
	/**
	 * Gauge values that bound the speed stages; changeSpeed compares speedPos against neighbouring
	 * entries to move speedStage up or down.
	 */
	public static final int[] speedThresholds;
	/**
	 * Gauge change per hit quality (index 0 to 4): low qualities drain the gauge and qualities 3
	 * and 4 fill it.
	 */
	public static final int[] speedDeltas;
	/**
	 * Screen y of the gauge stage marker for each speedStage.
	 */
	public static final int[] barYs;
	/**
	 * Pairs of (archive image id, second getImage argument) for gameplay; pair i becomes
	 * images[i]. setupLayout(1) rebuilds it and may swap entry 78, the id of pair 39, for the
	 * current language.
	 */
	public static int[] gameImageLayout;
	/**
	 * Base points for each hit quality, used by registerHit.
	 */
	public static final int[] levelBonus;
	/**
	 * Percentage multiplier for each speedStage in the score formula.
	 */
	public static final int[] multipliers;
	/**
	 * String ids loaded into texts for gameplay, by position.
	 */
	public static final int[] textIds;
	public static int frameDelay = 16;
	/**
	 * Frames used by one result count-up, kept between 2 and 32.
	 */
	public int countSteps;
	/**
	 * Pixel step for each scroll phase in drawTextArea; phases 1 to 4 move 10, 6, 3 and 1 pixels,
	 * 20 in all per line step.
	 */
	private static final byte[] scrollSteps;
	/**
	 * Cell sizes of the bitmap title font; setupLayout sets them by language, 9 wide for index 0
	 * and 18 for the others.
	 */
	public static int fontHeight;
	public static int fontSpacing;
	public static int fontSize;
	/**
	 * Animation ids loaded into anims for the menus, by position.
	 */
	public static final int[] animIdsAlt;
	/**
	 * Image pairs for the menus, built by setupLayout(2) in the same layout as gameImageLayout.
	 */
	public static int[] imageLayout;
	/**
	 * String ids loaded into texts for the menus, by position.
	 */
	public static final int[] textIdsAlt;
	/**
	 * Scroll base, speedLevels[speedLevel] × 256 / 2; it is added to every scroll and row
	 * position.
	 */
	public static int halfBlock;
	/**
	 * Scroll pixels per beat, speedLevels[speedLevel] × 16 / 2; the default level 1 gives 16.
	 */
	public static int halfTile;
	public static int[] speedLevels;
	/**
	 * Index into speedLevels from 0 to 3, changed only through setSpeedLevel so that halfTile and
	 * halfBlock stay in step with it.
	 */
	public static int speedLevel;
	public String appName;
	public String appVendor;
	public String appVersion;
	public Vector songList;
	/**
	 * Arrow flags for the dialog and pause boxes: bit 1 shows the up arrow and bit 2 the down
	 * arrow, as returned by drawTextArea.
	 */
	public byte menuFlags;
	/**
	 * Index into texts for the left dialog key label, or -1 for none; rightKeyText and dialogTitle
	 * work the same way.
	 */
	public int leftKeyText;
	public int rightKeyText;
	public int dialogTitle;
	/**
	 * Lines produced by setText through wrapText, drawn by drawTextArea; null means there is no
	 * text.
	 */
	public Vector wrapLines;
	public Font textFont;
	/**
	 * Scroll animation step: 0 is idle, positive values count up toward a one-line move down and
	 * negative values count down toward a move up.
	 */
	public int scrollPhase;
	public int textAreaHeight;
	public int textX;
	public int textY;
	public int textWidth;
	public int scrollIndex;
	public int scrollOffset;
	/**
	 * Set to leave the game; run() then waits for the player to stop before quitting.
	 */
	public boolean exitRequested;
	/**
	 * Folder scan progress: 0 not started, 1 scanning in the worker thread, 3 finished with at
	 * least one folder read, 4 finished with none.
	 */
	public int loadState;
	public Timer startTimer;
	/**
	 * Result rank from 0 to 7 worked out at the end of a song.
	 */
	public byte rank;
	/**
	 * Playfield background colour; tintR, tintG and tintB are the amounts taken off each channel
	 * per frame between beat flashes.
	 */
	public int bgColor;
	public int tintB;
	public int tintG;
	public int tintR;
	/**
	 * NoteEvent list for the song. generateRow reads it in order from rowCursor and stops at the
	 * first event beyond the requested row, so the events must come in row order.
	 */
	public Vector noteEvents;
	/**
	 * Highest row group already passed to generateRow, -1 before any.
	 */
	public int lastRow;
	/**
	 * Index of the next NoteEvent not yet turned into a Note.
	 */
	public int rowCursor;
	/**
	 * Live notes per lane; drawGame updates them and drops those no longer alive.
	 */
	public Vector notesLane0;
	public Vector notesLane1;
	public Vector notesLane2;
	/**
	 * Current and best run of quality 3 or 4 hits; comboFlash counts the frames the combo digits
	 * stay highlighted.
	 */
	public static int combo;
	public static int maxCombo;
	public static int comboFlash;
	/**
	 * Speed gauge from 0 to 406; a song starts at 182.
	 */
	public static int speedPos;
	/**
	 * Speed stage from 0 to 3 chosen from speedPos by changeSpeed; stage 3 turns on the fever
	 * effects.
	 */
	public static int speedStage;
	/**
	 * speedPos samples taken every four beats during the song, drawn as the graph on the result
	 * screen.
	 */
	public Vector speedHistory;
	public static Actor comboSprite;
	public Actor scoreBar;
	public static Actor judgeSprite;
	public Actor bottomSprite;
	/**
	 * Fever timing in 16-beat units (beatIndex >> 4): feverStartBeat marks where the intro or a
	 * lane change began, and feverBeat where the current lane began.
	 */
	public static int feverBeat;
	public static int feverStartBeat;
	/**
	 * Flash outline points: six steps of eight points, offsets from the lane icon centre.
	 */
	public int[] flashPointsX;
	public int[] flashPointsY;
	/**
	 * Frame counter of the lane change flash, or -1 when no flash is shown.
	 */
	public int flashFrame;
	/**
	 * Fever lane (1 to 4) that the current flash points at.
	 */
	public int nextLane;
	/**
	 * Source y offset from 0 to 98 for the scrolling stripe image of fever lane 3.
	 */
	public int stripeOffset;
	public int bannerY;
	/**
	 * 0 off, 1 intro after reaching stage 3, 2 active with a chosen feverLane.
	 */
	public static int feverMode;
	public static int feverLane;
	/**
	 * Y of the side stripes; drawSideStripes moves it and wraps it from beyond 420 back to -100.
	 */
	public int sideY;
	/**
	 * Nine hit effect actors, three per lane: slots 0 to 2 for lane 0, 3 to 5 for lane 1 and 6 to
	 * 8 for lane 2.
	 */
	public static Actor[] hitEffects;
	public Actor[] laneSprites;
	/**
	 * Fade state: fadeFrames counts down from fadeDuration, and each frame blends fadeColor over
	 * the screen at a rising alpha.
	 */
	public int fadeAlpha;
	public int fadeColor;
	public int fadeFrames;
	public int fadeDuration;
	public boolean showResult;
	public boolean paused;
	public static boolean speedChanged;
	public static int difficulty;
	/**
	 * Beat index seen in the previous frame, so that beatTick fires only once per new beat.
	 */
	private int lastBeatSeen;
	public String messageText;
	public boolean quickLoad;
	public boolean messageVisible;
	/**
	 * Track length in microseconds from Player.getDuration.
	 */
	public long trackLength;
	public String trackName;
	/**
	 * Milliseconds since playStartTime. It stays Long.MIN_VALUE from startGame until the first
	 * game frame, and is negative during the lead-in.
	 */
	public long trackPosMs;
	/**
	 * trackPosMs in microseconds, the clock that every beat and scroll value is derived from.
	 */
	public long playPosUs;
	public int beatFraction;
	/**
	 * Wall-clock time in milliseconds that corresponds to track time 0.
	 */
	public long playStartTime;
	/**
	 * Displayed tempo, 15,000,000 / beatLength, so a beatLength of 125,000 µs shows 120.
	 */
	public long bpm;
	/**
	 * Beat counter, starting at -16 for the lead-in and advanced by advanceBeats.
	 */
	public static int beatIndex;
	/**
	 * Length of the current beat in microseconds, taken from the timeline.
	 */
	public long beatLength;
	/**
	 * Start time of the current beat in microseconds on the same clock as playPosUs.
	 */
	public long beatTime;
	public static boolean newRecord;
	public static int ballCount;
	public int volume;
	public Player player;
	public long mediaDuration;
	/**
	 * Loop count passed to the shared player; playerUpdate uses a value above 1 to tell music from
	 * one-shot sounds.
	 */
	public int playerLoop;
	public Vector beatLines;
	/**
	 * Hit counts by quality 0 to 4, shown on the result screen and used for the rank.
	 */
	public static int[] hitCounts;
	/**
	 * True only in the frame that reaches a new beat index that is a multiple of four.
	 */
	public static boolean beatTick;
	public static boolean flashBeat;
	public static boolean feverFull;
	/**
	 * Actual score; displayScore eases toward it over scoreTicks frames.
	 */
	public static long score;
	public static long displayScore;
	public static int scoreTicks;
	/**
	 * Tempo timeline as pairs (beat count, beat length in µs).
	 */
	public int[] timeline;
	/**
	 * Beats played in the current timeline pair; timelineStep is the even index of that pair.
	 */
	public int stepBeats;
	public int timelineStep;
	public VolumeControl volumeControl;
	public int helpPage;
	public Image logoImage;
	public Image backImage = null;
	/**
	 * Tables of the built-in songs, used only while loadSongs builds builtinSongs and nulled
	 * afterwards.
	 */
	public byte[] songLevels;
	public long[] songDurations;
	public String[] songNames;
	public byte[] songStates;
	/**
	 * False when a folder scan hit a security exception for the memory card folder; tonesWritable
	 * is the same for the tones folder.
	 */
	public boolean cardWritable;
	/**
	 * Set when the main menu's second entry was chosen, so updateScan scans even if the roots are
	 * unchanged after a denial.
	 */
	public boolean scanRequested;
	public boolean hintShown;
	/**
	 * Audio device state from playerUpdate: 1 at start, 0 after DEVICE_UNAVAILABLE and 2 after
	 * DEVICE_AVAILABLE.
	 */
	public int deviceState;
	/**
	 * When true, mapKey gives each digit key its own bit instead of sharing bits with the arrow
	 * codes; gameplay turns it on for the nine lane keys.
	 */
	public static boolean numpadMode;
	public boolean menuMusicStarted;
	public boolean menuChosen;
	public boolean scanDenied;
	public boolean playerSuspended;
	public boolean suspended;
	public boolean tonesWritable;
	/**
	 * Key masks. keysPending and keysDown are filled by the key callbacks; pollKeys copies them
	 * once per frame into keysPressed (this frame's new presses) and keysHeld.
	 */
	public static int keysHeld;
	public static int keysDown;
	public static int keysPressed;
	public static int keysPending;
	public static int keysReleased;
	public static int lastKey;
	public int difficultySel;
	public boolean loadOk;
	public int loadPhase;
	public int langIndex;
	public static final String[] langNames;
	public static final String[] langCodes;
	/**
	 * Frame pacing: when each frame began, and the leftover milliseconds carried between frames.
	 */
	public long lastFrameTime;
	public long accumFrame;
	/**
	 * Main menu bar widths, easing toward 240 for the selected bar and 72 for the others, plus
	 * their accent colours.
	 */
	public int[] barColors;
	public int[] barLengths;
	public long lastPlayTick;
	public int mainSel;
	public Actor menuSprite;
	public long menuStartTime;
	/**
	 * Song title marquee: the item whose label is being measured, its text width, its x and a
	 * delay counter.
	 */
	public int lastLabelIdx;
	public int labelX;
	public int labelScroll;
	public int labelWidth;
	public boolean songChosen;
	/**
	 * Error to report on the song list: 1 for access denied, 2 for other failures, 0 for none.
	 */
	public int errorCode;
	public int songCount;
	public int songSel;
	public Vector currentSongs;
	/**
	 * Song list animation: slideState 1 is opening the selected item, 0 is open, 2 is closing and
	 * 3 is shifting the list; slideFrame is the frame of the open animation and slideDir the
	 * direction and remaining steps of the shift.
	 */
	public int slideFrame;
	public int animTick;
	public int slideDir;
	public int slideState;
	/**
	 * The built-in songs, whose records are kept in the record store.
	 */
	public Vector builtinSongs;
	/**
	 * Set by rootChanged when storage roots change, so the custom song list is rescanned before it
	 * is used.
	 */
	public boolean rootsDirty;
	public int nextState;
	public boolean langExpanded;
	public int langSel;
	/**
	 * Message dialog state: 0 none, 1 shown, 2 confirmed; the screen that opened the dialog must
	 * set it back to 0.
	 */
	public int dialogState;
	public int settingSel;
	public int pauseSel;
	/**
	 * 7 shows the pause menu; any other value is the menu item being handled.
	 */
	public int pauseState;
	private static Random rng;
	public int scoreStage;
	public int stageTick;
	public long tallyValue;
	/**
	 * Resources shared with the sprite and note classes; each load swaps in the set for the menus
	 * or for gameplay.
	 */
	public static SpriteData[] anims;
	/**
	 * Current scroll position of the playfield in pixels, the reference for toScreenY.
	 */
	public static int scrollPos;
	public static Graphics g;
	public static Image[] images;
	public static String[] texts;
	public String fileSeparator;
	public int softKeyFlags;
	public int leftKeyId;
	public int rightKeyId;
	public long startTime;
	/**
	 * Top-level mode for updateFrame: 0 loading, 1 game, 2 menus, 3 splash, 4 language choice.
	 */
	public int state;
	public int titleId;
	/**
	 * Which menu screen state 2 draws: 0 main, 1 difficulty, 2 song list, 3 settings, 4 help list,
	 * 5 help page, 6 about, 9 folder scan.
	 */
	public int screenId;

	static {
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		GameScreen.g = null;
		GameScreen.images = null;
		GameScreen.anims = null;
		GameScreen.texts = null;
		GameScreen.rng = new Random();
		GameScreen.digitChars = "0123456789";
		GameScreen.comboFlash = 0;
		GameScreen.speedChanged = false;
		GameScreen.speedLevels = new int[] { 1, 2, 4, 6 };
		GameScreen.speedLevel = 1;
		// With the default level 1 (factor 2), halfTile is 2 × 16 / 2 = 16 and halfBlock is 2 ×
		// 256 / 2 = 256.
		GameScreen.halfTile = GameScreen.speedLevels[GameScreen.speedLevel] * 16 >> 1;
		GameScreen.halfBlock = GameScreen.speedLevels[GameScreen.speedLevel] * 256 >> 1;
		GameScreen.hitEffects = null;
		GameScreen.difficulty = 1;
		// Going up from stage s requires speedPos in (th[s+1], th[s+2]], and going down requires
		// (th[s-1], th[s]]. From the start value 182 in stage 1, stage 2 begins above 304, stage 3
		// only at 406, and a fall to 62 or below returns to stage 0.
		speedThresholds = new int[] { 0, 62, 304, 405, 407 };
		speedDeltas = new int[] { -8, -4, -2, 1, 2 };
		// Quality 2 has a bonus of 10, but registerHit has already reset combo to 0 for it, so
		// only qualities 3 and 4 add points.
		levelBonus = new int[] { 0, 0, 10, 50, 100 };
		multipliers = new int[] { 50, 100, 150, 200 };
		barYs = new int[] { 247, 168, 95, 61 };
		GameScreen.judgeSprite = null;
		GameScreen.comboSprite = null;
		// Entry 0 is never used as a step, because the phase is nonzero whenever the offset moves.
		scrollSteps = new byte[] { 0, 10, 6, 3, 1 };
		pulseColors = new int[] { 3839, 12287, 20735, 29183, 36863, 36863, 44543, 50687, 50687, 55295 };
		// Same table that setupLayout(1) rebuilds; keeping it here lets gameImageLayout be used
		// before any setupLayout call.
		GameScreen.gameImageLayout = new int[] { 8, 0, 8, 1, 8, 2, 8, 3, 56, 0, 56, 1, 56, 2, 56, 3, 45, -1, 1, -1, 34, -1, 30, -1, 21, -1, 22, -1, 46, -1, 53, -1, 19, -1, 23, -1, 26, -1, 54, -1, 20, -1, 17, -1, 18, -1, 55, -1, 16, -1, 52, -1, 25, -1, 59, -1, 14, -1, 15, -1, 10, -1, 24, -1, 58, -1, 57, -1, 9, -1, 2, -1, 51, -1, 3, -1, 0, -1, 11, -1 };
		animIds = new int[] { 1, 5, 6, 8, 10, 11, 14, 4, 13, 3, 7, 2, 12, 0 };
		textIds = new int[] { 6, 7, 8, 9, 10, 11, 12, 13, 14, 56, 15, 16, 17, 20, 21, 23, 24, 25, 26, 22, 19 };
		GameScreen.imageLayout = null;
		animIdsAlt = new int[] { 2, 9, 0, 14 };
		// Entries used by the menus as texts[0..39]; the draw code indexes texts by these
		// positions, not by the string ids.
		textIdsAlt = new int[] { 37, 38, 39, 16, 17, 18, 19, 20, 21, 40, 41, 42, 43, 0, 1, 2, 3, 4, 5, 44, 45, 50, 51, 52, 53, 54, 55, 56, 57, 46, 47, 48, 49, 59, 60, 61, 62, 63, 64, 36 };
		langCodes = new String[] { "EN", "SC", "TC" };
		langNames = new String[] { "ENGLISH", "\u7b80\u4f53\u4e2d\u6587", "\u7e41\u9ad4\u4e2d\u6587" };
		GameScreen.langAlphabets = new String[] { "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "\u98de\u821e\u521b\u9020\u8bbe\u7f6e\u5e2e\u52a9\u5173\u4e8e\u9000\u51fa\u96be\u5ea6\u9009\u62e9\u666e\u901a\u56f0\u4e13\u5bb6\u6682\u505c\u97f3\u4e50\u7ed3\u7b97", "\u98db\u821e\u5275\u9020\u8a2d\u7f6e\u8aac\u660e\u95dc\u65bc\u9000\u51fa\u96e3\u5ea6\u9078\u64c7\u666e\u901a\u56f0\u5c08\u5bb6\u66ab\u505c\u97f3\u6a02\u7d50\u7b97" };
		GameScreen.fontSize = 9;
		GameScreen.fontHeight = 16;
		// Glyph advance is the cell width plus two pixels.
		GameScreen.fontSpacing = GameScreen.fontSize + 2;
	}

	public GameScreen() {
		super(false);
		this.logoImage = null;
		this.lastFrameTime = 0L;
		this.accumFrame = 0L;
		this.startTime = 0L;
		this.exitRequested = false;
		this.suspended = false;
		this.loadPhase = 0;
		this.trackName = null;
		this.noteEvents = null;
		this.timeline = null;
		this.startTimer = null;
		this.player = null;
		this.volumeControl = null;
		this.playerLoop = 0;
		this.mediaDuration = 0L;
		this.bgColor = 16711680;
		this.tintR = 7;
		this.tintG = 0;
		this.tintB = 0;
		// Six steps of eight offsets each for drawLaneFlash; the points shrink toward the icon as
		// the step rises.
		this.flashPointsX = new int[] { 32, -32, -32, 32, 31, -31, -31, 31, 17, -35, -18, 35, 17, -34, -17, 34, 7, -34, -7, 34, 7, -33, -7, 33, 0, -30, 0, 30, 0, -29, 0, 29, 26, -7, -26, 7, 25, -7, -25, 7, 18, -12, -18, 12, 17, -11, -17, 11 };
		this.flashPointsY = new int[] { -32, -32, 32, 32, -31, -31, 31, 31, -35, -18, 35, 18, -34, -17, 34, 17, -34, -7, 34, 7, -33, -7, 33, 7, -30, 0, 30, 0, -29, 0, 29, 0, -7, -26, 7, 26, -7, -25, 7, 25, -12, -18, 12, 18, -11, -17, 11, 17 };
		this.flashFrame = -1;
		this.nextLane = 0;
		this.notesLane0 = null;
		this.notesLane1 = null;
		this.notesLane2 = null;
		this.beatLines = null;
		this.laneSprites = null;
		this.speedHistory = null;
		this.showResult = false;
		this.paused = false;
		this.bottomSprite = null;
		this.scoreBar = null;
		this.pauseSel = 0;
		this.pauseState = 7;
		this.scoreStage = 0;
		this.stageTick = 0;
		this.tallyValue = 0L;
		this.countSteps = 32;
		this.textX = 0;
		this.textY = 0;
		this.textWidth = 0;
		this.textAreaHeight = 0;
		this.scrollIndex = 0;
		this.scrollOffset = 0;
		this.scrollPhase = 0;
		this.wrapLines = null;
		this.textFont = null;
		this.state = 0;
		this.screenId = 0;
		this.pulseStep = 0;
		this.spinFrame = 0;
		this.langIndex = 0;
		this.titleId = -1;
		this.helpPage = 0;
		this.menuChosen = false;
		this.mainSel = 0;
		this.barLengths = null;
		this.barColors = null;
		this.menuStartTime = 0L;
		this.lastPlayTick = 0L;
		this.menuSprite = null;
		this.difficultySel = 0;
		this.currentSongs = null;
		this.songList = null;
		this.builtinSongs = null;
		this.songCount = 16;
		this.songSel = 0;
		this.slideState = 1;
		this.animTick = 0;
		this.slideFrame = 0;
		this.slideDir = 0;
		this.songChosen = false;
		this.errorCode = 0;
		this.lastLabelIdx = -1;
		this.labelWidth = 0;
		this.labelX = 0;
		this.labelScroll = 0;
		this.dialogState = 0;
		this.scanRequested = false;
		this.scanDenied = false;
		this.loadState = 0;
		this.fileSeparator = null;
		this.deviceState = 1;
		this.playerSuspended = false;
		// Setup order matters: full-screen mode comes before getGraphics so the shared Graphics
		// covers the whole canvas.
		this.setFullScreenMode(true);
		DeviceControl.setLights(0, 100);
		GameScreen.g = this.getGraphics();
		resetKeys(false);
		// Only two splash images are loaded here; state 3 replaces the array with the menu set.
		GameScreen.images = new Image[2];
		try {
			// Any failure leaves the remaining splash images null, and state 3 then draws whatever
			// was loaded.
			final ResourceArchive archive = ResourceArchive.open("/pngs.dat");
			GameScreen.images[0] = archive.getImage(37, -1);
			GameScreen.images[1] = archive.getImage(3, -1);
			this.backImage = archive.getImage(36, -1);
			this.logoImage = archive.getImage(35, -1);
			archive.close();
		}
		catch (Exception ex) {}
		try {
			// Builds the built-in song list and reads its stored records; a failure leaves
			// builtinSongs as far as it got.
			this.loadSongs();
		}
		catch (Exception ex) {}
		// Forces a folder scan the first time custom songs are opened.
		this.rootsDirty = true;
		FileSystemRegistry.addFileSystemListener(this);
		this.volume = 50;
		// Reads the stored volume, or writes the default 50 when no option record exists yet.
		this.loadOptions();
		// The first frame shows the splash.
		this.state = 3;
	}

	// Line breaking for Chinese text: any character may end a line.
	private static Vector wrapCjk(String text, int maxWidth, Font font) throws Exception {
		Vector lines = new Vector();
		int sampleLength = Math.min(4, "\u4e2d\u6587\u793a\u4f8b".length());
		// Estimates how many characters fit in a line from the width of a four-character sample;
		// the inner loop then grows the line from this guess.
		int guess = maxWidth * sampleLength / font.stringWidth("\u4e2d\u6587\u793a\u4f8b".substring(0, sampleLength));
		int length = text.length();
		StringBuffer buffer = new StringBuffer();
		int last = text.length() - 1;
		int start = 0;
		// Each pass emits one line starting at start, or skips past a newline, until the text is
		// used up.
		while (start < last) {
			int count = guess;
			// The rest of the text is shorter than the guess, so it becomes the last line as it
			// is.
			if (start + count >= length) {
				lines.addElement(text.substring(start));
				break;
			}
			buffer.setLength(0);
			int from = start;
			while (true) {
				// Appends the characters from 'from' up to start + count, so the buffer always
				// holds text[start .. start + count] and is measured after each added character.
				buffer.append(text.substring(from, start + count + 1));
				if (font.stringWidth(buffer.toString()) > maxWidth) {
					break;
				}
				count++;
				if (start + count >= length) {
					lines.addElement(text.substring(start));
					break;
				}
				from = start + count;
			}
			if (start + count >= length) {
				return lines;
			}
			// The loop stopped because count + 1 characters were too wide; cutting to count keeps
			// the widest prefix that fits.
			buffer.setLength(count);
			// closing punctuation must not start a line
			if ("\uff0c\u3002\u201d\uff01\uff1a\uff1f\u2019\u3001".indexOf(text.charAt(start + count)) != -1) {
				// Giving the punctuation mark to this line means the line ends one character
				// early, so the mark that follows starts no new line on its own.
				count--;
				buffer.setLength(count);
			}
			// opening quotes must not end a line
			if ("\u201c\u2018".indexOf(text.charAt(start + count - 1)) != -1) {
				count--;
				buffer.setLength(count);
			}
			// A newline inside the fitted part ends the line there; an empty part before it adds
			// no line, and start moves past the newline.
			int newline = buffer.toString().indexOf('\n');
			if (newline != -1) {
				if (newline > 0) {
					buffer.setLength(newline);
					lines.addElement(buffer.toString());
				}
				start += newline + 1;
			} else {
				lines.addElement(buffer.toString());
				start += count;
			}
		}
		return lines;
	}

	// Line breaking for English text: lines end at spaces.
	private static Vector wrapWords(String text, int maxWidth, Font font) {
		Vector lines = new Vector();
		int sampleLength = Math.min(50, text.length());
		// Estimates the characters per line from the width of up to 50 leading characters, plus
		// two spare, so the backward search for a space starts just past the limit.
		int guess = maxWidth * sampleLength / font.stringWidth(text.substring(0, sampleLength)) + 2;
		int length = text.length();
		boolean atEnd = false;
		int last = text.length() - 1;
		int start = 0;
		while (start < last) {
			int count = guess;
			String line;
			// The last piece of text: it is taken whole and marked as measured so it is only
			// shortened if it is too wide.
			if (start + count >= length) {
				line = text.substring(start);
				count = line.length();
				atEnd = true;
			} else {
				line = text.substring(start, start + count);
			}
			// Without a space the piece is cut at the guess, mid-word; with a space it is
			// shortened to end after a space and then trimmed one word at a time until its width
			// fits.
			if (line.indexOf(' ') != -1) {
				boolean measured;
				if (!atEnd) {
					// Backs count up so that the piece ends just after a space; the space stays at
					// the end of the line.
					while (line.charAt(count - 1) != ' ') {
						count--;
					}
					measured = false;
				} else {
					measured = true;
				}
				while (true) {
					if (measured) {
						if (font.stringWidth(line) <= maxWidth) {
							break;
						}
						// Too wide: drops at least one character, then backs up to the previous
						// space.
						count--;
						while (line.charAt(count - 1) != ' ') {
							count--;
						}
						measured = false;
						continue;
					}
					// Re-cuts the piece at the new count before measuring it again.
					line = text.substring(start, start + count);
					measured = true;
				}
			}
			// A newline ends the line early; the newline is consumed and an empty line before it
			// is not added.
			if (line.indexOf('\n') != -1) {
				int newline = line.indexOf('\n');
				if (newline > 0) {
					lines.addElement(text.substring(start, start + newline));
				}
				start += newline + 1;
			} else {
				lines.addElement(line);
				start += count;
			}
		}
		return lines;
	}

	/**
	 * Language 0 breaks at spaces, the others at any character. A wrapping exception gives null,
	 * which drawTextArea treats as no text.
	 */
	private Vector wrapText(String text, int maxWidth, Font font) {
		try {
			switch (langIndex) {
				case 0:
					return wrapWords(text, maxWidth, font);
				default:
					return wrapCjk(text, maxWidth, font);
			}
		} catch (Exception e) {
			return null;
		}
	}

	private void drawAbout() {
		drawBackground(4);
		drawTopBar(0, 5, 21);
		drawBottomBar(0, 5, 16);
		for (int i = 0; i < 3; i++) {
			// Three labelled grey boxes 53 pixels apart, filled below with name, version and
			// vendor.
			drawShadowText(texts[29 + i], 120, 53 * i + 83, 17, 16777215, 0, smallFont);
			g.setColor(12171705);
			g.fillRoundRect(56, 53 * i + 104, 128, 20, 8, 8);
		}
		drawShadowText(appName, 120, 121, 33, 0, 6052956, smallFont);
		drawShadowText(appVersion, 120, 174, 33, 0, 6052956, smallFont);
		drawShadowText(appVendor, 120, 227, 33, 0, 6052956, smallFont);
		g.setColor(0);
		g.drawString(texts[32], 120, 270, 33);
		g.drawString("http://www.vendor.example", 120, 290, 33);
		// The bit mapKey gives key code -7 (4194304) acts as back on every menu screen.
		if (isKeyPressed(4194304)) {
			playSound("/back.amr", 1);
			startFade(8);
			showMainMenu();
		}
	}

	private void drawLoading() {
		// Nothing is drawn until the fade ends, and only while a message is wanted; the flush
		// always runs so the fade itself shows.
		if (updateFade() && messageVisible) {
			g.setColor(0);
			if (messageText != null) {
				g.drawString(messageText, 93, 150, 36);
			}
			g.drawImage(logoImage, 120, 160, 3);
			if (spinFrame > 0) {
				g.drawRegion(backImage, (spinFrame - 1) * 30, 0, 30, 30, 0, 57, 145, 20);
			}
			if (++spinFrame >= 6) {
				spinFrame = 0;
			}
			// pulseStep 0 to 14 folds into a wave of 0 to 7 and back. Square i uses colour 7 − |7
			// − (wave + i)|, so with wave 3 the squares take colours 3, 4, 5, 6, 7, 6, 5, 4.
			int wave = 7 - Math.abs(7 - pulseStep);
			for (int i = 0; i < 8; i++) {
				int colorIndex = 7 - Math.abs(7 - (wave + i));
				g.setColor(pulseColors[colorIndex]);
				g.fillRect(93 + i * 10, 155, 10, 10);
			}
			if (++pulseStep > 14) {
				pulseStep = 0;
			}
		}
		flushGraphics();
	}

	private static void drawBackground(int imageId) {
		// Tiles the 16-pixel-wide image 15 times across the 240-pixel screen.
		for (int x = 0; x < 240; x += 16) {
			g.drawImage(images[imageId], x, 0, 20);
		}
	}

	private void drawSpeedGraph(int x, int y, int from, int to) {
		// Draws segments from..to of a 100-segment graph two pixels per step; calling it with one
		// index per frame lets the result screen grow the graph a segment at a time.
		for (int i = from; i <= to; i++) {
			int x0 = i - 1 << 1;
			// Maps segment i onto the sample list: with 51 samples, i = 50 reads sample 50 × 50 /
			// 100 = 25, so the graph always spans the whole song.
			int index0 = (i - 1) * (speedHistory.size() - 1) / 100;
			// The first segment starts at 182, the gauge value every song begins with.
			int value0 = i == 1 ? 182 : ((Integer) speedHistory.elementAt(index0)).intValue();
			// Scales the gauge range 0 to 406 to a height of 0 to 100 pixels.
			int y0 = value0 * 100 / 406;
			int x1 = i << 1;
			int index1 = i * (speedHistory.size() - 1) / 100;
			int value1 = ((Integer) speedHistory.elementAt(index1)).intValue();
			int y1 = value1 * 100 / 406;
			g.setColor(16777215);
			g.drawLine(x + x0, y - y0, x + x1, y - y1);
		}
	}

	private void updateScan() {
		if (loadState == 0) {
			// Rescans only when storage roots changed, or when a scan was asked for after a
			// previous denial; otherwise the cached list is shown.
			if (!rootsDirty && (!scanRequested || !scanDenied)) {
				showSongList(0);
				return;
			}
			drawLoading();
			// A fresh list is filled by the worker thread while this screen keeps showing the
			// loading animation.
			songList = null;
			songList = new Vector();
			loadState = 1;
			new Thread() {
				// Lists the .mid files of a folder, creating the folder when it is missing.
				private void scanDirectory(String path) throws SecurityException, Exception {
					FileConnection connection = null;
					try {
						// Opened for reading and writing, so a missing folder can be created.
						connection = (FileConnection) Connector.open(path, Connector.READ_WRITE);
						if (connection.exists()) {
							Enumeration names = connection.list("*", false);
							while (names.hasMoreElements()) {
								String name = (String) names.nextElement();
								// Only files ending in .mid (any case) become songs; their
								// duration is unknown (-1) until a preview reads it.
								if (name.toLowerCase().endsWith(".mid")) {
									Song song = new Song();
									song.init(name, path + name, -1L, null, 0);
									songList.addElement(song);
								}
							}
						} else {
							// Creates the missing folder, which is why the connection is opened
							// for writing; the new folder adds no songs.
							connection.mkdir();
						}
					} finally {
						try {
							connection.close();
						} catch (Exception e) {}
					}
				}

				public final void run() {
					loadState = 1;
					String tonesDir = null;
					String cardDir = null;
					try {
						if (fileSeparator == null) {
							fileSeparator = System.getProperty("file.separator");
							// charAt(0) makes a missing separator throw here, so the catch skips
							// the folder lookups and no folder is scanned.
							fileSeparator.charAt(0);
						}
						tonesDir = System.getProperty("fileconn.dir.tones");
						cardDir = System.getProperty("fileconn.dir.memorycard");
					} catch (Exception e) {}
					// Both flags start true; a security exception in either scan clears its flag,
					// which the main thread reports.
					tonesWritable = true;
					cardWritable = true;
					boolean scanned = false;
					if (fileSeparator != null && tonesDir != null) {
						try {
							// Each root is searched in its "FF" subfolder, for example tonesDir +
							// "FF" + "/".
							scanDirectory(tonesDir + "FF" + fileSeparator);
							scanned = true;
						} catch (SecurityException e) {
							tonesWritable = false;
						} catch (Exception e) {}
					}
					if (fileSeparator != null && cardDir != null) {
						try {
							scanDirectory(cardDir + "FF" + fileSeparator);
							scanned = true;
						} catch (SecurityException e) {
							cardWritable = false;
						} catch (Exception e) {}
					}
					// Reaches 3 when at least one folder could be read, else 4. While it is 1,
					// neither branch below acts and the loading frame stays on screen.
					loadState = scanned ? 3 : 4;
				}
			}.start();
		} else {
			if (loadState == 3) {
				// A denied folder is reported once through a dialog, and the list is shown only
				// after it is confirmed; scanDenied makes a later request from the main menu
				// rescan.
				if (tonesWritable && cardWritable) {
					scanDenied = false;
				} else {
					// Message 36 when only the memory card was denied, 35 when the tones folder
					// was.
					showMessageDialog(tonesWritable ? 36 : 35);
					drawDialog();
					if (dialogState != 2) {
						return;
					}
					dialogState = 0;
					scanDenied = true;
				}
				drawLoading();
				showSongList(0);
				rootsDirty = false;
				scanRequested = false;
				return;
			}
			if (loadState == 4) {
				// No folder could be read: message 38 when nothing was denied, 34 when access was;
				// both return to the main menu after confirmation.
				if (tonesWritable && cardWritable) {
					showMessageDialog(38);
					drawDialog();
					if (dialogState != 2) {
						return;
					}
				} else {
					showMessageDialog(34);
					drawDialog();
					if (dialogState != 2) {
						return;
					}
				}
				dialogState = 0;
				startFade(8);
				showMainMenu();
			}
		}
	}

	private static void drawDialogFrame(int imageId, int animId) {
		g.setColor(0);
		// Black 196 × 196 body, with frames 2 and 3 of the animation as its top and bottom edges.
		g.fillRect(22, 60, 196, 196);
		anims[animId].draw(g, images[imageId], 120, 60, false, false, 2);
		anims[animId].draw(g, images[imageId], 120, 256, false, false, 3);
	}

	private void drawDialogKeys(int arrowImage) {
		if (leftKeyText != -1) {
			drawShadowText(texts[leftKeyText], 54, 254, 33, 16777215, 0, smallFont);
		}
		if (rightKeyText != -1) {
			drawShadowText(texts[rightKeyText], 186, 254, 33, 16777215, 0, smallFont);
		}
		if ((menuFlags & 1) != 0 && arrowImage > 0) {
			// The arrow image holds the up arrow in its top half and the down arrow in its bottom
			// half; bits 1 and 2 of menuFlags choose which halves appear.
			g.drawRegion(images[arrowImage], 0, 0, images[arrowImage].getWidth(), images[arrowImage].getHeight() >> 1, 0, 120, 243, 33);
		}
		if ((menuFlags & 2) != 0 && arrowImage > 0) {
			g.drawRegion(images[arrowImage], 0, images[arrowImage].getHeight() >> 1, images[arrowImage].getWidth(), images[arrowImage].getHeight() >> 1, 0, 120, 249, 17);
		}
	}

	private void drawDialogTitle(int fontImage) {
		if (dialogTitle != -1) {
			drawImageText(texts[dialogTitle], 26, 82, 36, 0, fontSize, fontHeight, fontSpacing, images[fontImage], langAlphabets[langIndex]);
		}
	}

	// Returns true once the current fade has finished.
	private boolean updateFade() {
		if (fadeDuration > 0 && fadeFrames > 0) {
			// Alpha is 255 / remaining frames, so an 8-frame fade blends at 31, 36, 42, 51, 63,
			// 85, 127 and 255 over the last drawn frame, ending in solid colour.
			fadeAlpha = (255 / fadeFrames & 0xff) << 24;
			fadeColor = fadeColor & 0xffffff | fadeAlpha;
			fillScreen(fadeColor);
			fadeFrames--;
			return false;
		}
		return true;
	}

	private void drawHelpPage() {
		drawBackground(3);
		drawTopBar(0, 5, 21);
		drawShadowText(texts[21 + helpPage], 15, 40, 20, 16777215, 0, smallFont);
		// The returned arrow flags feed the bottom bar's scroll arrows.
		softKeyFlags = drawTextArea();
		drawBottomBar(0, 5, 16);
		// Back returns to the help list with the same page still selected.
		if (isKeyPressed(4194304)) {
			startFade(8);
			playSound("/back.amr", 1);
			showHelp(helpPage);
		}
	}

	private void drawHelpMenu() {
		drawBackground(3);
		drawTopBar(0, 5, 21);
		drawBottomBar(0, 5, 16);
		for (int i = 0; i < 4; i++) {
			// The four help topics are texts 21 to 24; the selected one is drawn white.
			drawShadowText(texts[21 + i], 15, 36 * i + 40, 20, helpPage == i ? 16777215 : 8158332, 0, smallFont);
		}
		// 3145728 combines the bits of key codes -5 and -6, so either confirms.
		if (isKeyPressed(3145728)) {
			playSound("/sele.amr", 1);
			startFade(8);
			showHelpPage();
			return;
		}
		if (isKeyPressed(65536)) {
			// The selection wraps, so moving up from page 0 goes to page 3.
			if (--helpPage < 0) {
				helpPage = 3;
			}
			return;
		}
		if (isKeyPressed(131072)) {
			if (++helpPage >= 4) {
				helpPage = 0;
			}
			return;
		}
		if (isKeyPressed(4194304)) {
			playSound("/back.amr", 1);
			startFade(8);
			showMainMenu();
		}
	}

	private void drawDifficultyMenu() {
		titleId = 9;
		leftKeyId = 6;
		rightKeyId = 4;
		softKeyFlags = 3;
		drawBackground(mainSel == 0 ? 0 : 1);
		drawTopBar(0, 5, 21);
		drawBottomBar(0, 5, 16);
		anims[1].draw(g, images[6], 120, 162, false, false, 11);
		// 0x80000000 is half-transparent black, drawn over every item except the selected one to
		// dim them.
		DirectUtils.getDirectGraphics(g).setARGBColor(Integer.MIN_VALUE);
		// Items are 86 pixels apart starting at y 76; the labels are texts 10 to 12.
		for (int i = 2; i >= 0; i--) {
			int itemY = 76 + i * 86;
			g.drawImage(images[18], 80, itemY - 28, 20);
			drawImageText(texts[10 + i], 120, itemY + 28, 33, 0, fontSize, fontHeight, fontSpacing, images[21], langAlphabets[langIndex]);
			if (i != difficultySel) {
				g.fillRoundRect(8, itemY - 36, 224, 72, 12, 12);
			}
		}
		// Custom songs show hint 28 once per visit to this screen; input waits until it is
		// confirmed.
		if (mainSel == 1 && !hintShown) {
			showMessageDialog(28);
			drawDialog();
			if (dialogState == 2) {
				dialogState = 0;
				hintShown = true;
			}
			return;
		}
		if (!isKeyPressed(1048576) && !isKeyPressed(2097152)) {
			if (isKeyPressed(65536)) {
				if (--difficultySel < 0) {
					difficultySel = 2;
				}
				return;
			}
			if (isKeyPressed(131072)) {
				if (++difficultySel > 2) {
					difficultySel = 0;
				}
				return;
			}
			if (isKeyPressed(4194304)) {
				playSound("/back.amr", 1);
				startFade(8);
				showMainMenu();
			}
		} else {
			playSound("/sele.amr", 1);
			// Difficulty runs from 1 to 3.
			difficulty = difficultySel + 1;
			startFade(8);
			// Built-in songs (mainSel 0) go straight to their list, custom songs through the
			// folder scan.
			if (mainSel != 0) {
				showScan();
				return;
			}
			showSongList(0);
		}
	}

	private void drawMainMenu() {
		// Restarts the menu music on entering the menu, or after the audio device returns from a
		// suspension.
		if (!menuMusicStarted || playerSuspended && deviceState > 0) {
			playSound("/mainmenu.mid", 128);
			menuMusicStarted = true;
			playerSuspended = false;
		}
		g.drawImage(images[11], 0, 0, 20);
		int imageY = images[11].getHeight();
		g.drawImage(images[12], 0, imageY, 20);
		imageY += images[12].getHeight();
		g.drawImage(images[13], 0, imageY, 20);
		g.drawImage(images[19], 120, 115, 33);
		for (int i = barLengths.length - 1; i >= 0; i--) {
			// the selected bar grows to full width, the others shrink back
			if (mainSel == i) {
				if (barLengths[i] < 234) {
					// The selected bar grows by half of what is left: 0, 120, 180, 210, 225, 232,
					// 236, then snaps to 240 once past 234.
					barLengths[i] = barLengths[i] + (240 - barLengths[i] >> 1);
				} else {
					barLengths[i] = 240;
				}
			} else {
				if (barLengths[i] > 78) {
					// Other bars shrink by half of the excess over 72: 240, 156, 114, 93, 83, 78,
					// then snap to 72 once at 78 or below.
					barLengths[i] = barLengths[i] - (barLengths[i] - 72 >> 1);
				} else {
					barLengths[i] = 72;
				}
			}
			int remaining = barLengths[i];
			int barX = 120 - (barLengths[i] >> 1);
			int barY = 28 * i + 135;
			// The bar image is 72 pixels wide, so longer bars are tiled and the last piece is
			// clipped to the remainder.
			while (remaining > 72) {
				g.drawRegion(images[14], 0, 0, 72, 20, 0, barX, barY, 20);
				remaining -= 72;
				barX += 72;
			}
			if (remaining > 0) {
				g.drawRegion(images[14], 0, 0, remaining, 20, 0, barX, barY, 20);
			}
			g.setColor(barColors[i]);
			g.fillRect(120 - (barLengths[i] >> 1), barY + 10, barLengths[i], 1);
			drawImageText(texts[13 + i], 121, barY + 1, 17, 0, fontSize, fontHeight, fontSpacing, images[21], langAlphabets[langIndex]);
		}
		// Elapsed time at 140 ticks per minute; each new tick plays the sprite's bounce action
		// once, and otherwise it idles.
		int tick = (int) (System.currentTimeMillis() - menuStartTime) * 140 / 60000;
		if (tick != lastPlayTick) {
			menuSprite.playAction(1, 1, true);
		} else {
			menuSprite.playAction(0, 120, false);
		}
		lastPlayTick = tick;
		menuSprite.draw(0, 0);
		// After a choice, input is ignored and the action waits until the chosen bar has grown to
		// full width.
		if (menuChosen) {
			if (barLengths[mainSel] >= 240) {
				barLengths = null;
				barColors = null;
				menuSprite = null;
				playSound("/sele.amr", 1);
				// The menu resources are released before the switch; every branch except exit
				// leaves this screen.
				switch (mainSel) {
					case 0:
						startFade(8);
						showDifficulty();
						return;
					case 1:
						startFade(8);
						scanRequested = true;
						showDifficulty();
						return;
					case 2:
						startFade(8);
						showSettings(0);
						return;
					case 3:
						startFade(8);
						showHelp(0);
						return;
					case 4:
						startFade(8);
						showAbout();
						return;
					case 5:
						exitRequested = true;
						break;
					default:
						break;
				}
			}
			return;
		}
		// Confirm only marks the choice; the action runs once the bar animation completes.
		if (isKeyPressed(1048576) || isKeyPressed(2097152)) {
			menuChosen = true;
			return;
		}
		if (isKeyPressed(65536)) {
			if (--mainSel < 0) {
				mainSel = barLengths.length - 1;
			}
			return;
		}
		// The selection wraps around the six bars.
		if (isKeyPressed(131072) && ++mainSel >= barLengths.length) {
			mainSel = 0;
		}
	}

	private void drawSongItem(int index, int mode, int x, int y) {
		// Mode 1 is an open built-in item, mode 10 an open custom item and mode 0 a closed row; an
		// open item shows title, info, level, rank and high score.
		if (mode == 1) {
			Song song = (Song) currentSongs.elementAt(index);
			// State 0 shows texts[0] on a white box instead of the details.
			if (song.getState(difficulty) == 0) {
				anims[1].draw(g, images[6], 120, y, false, false, 12);
				g.setColor(16777215);
				g.fillRect(x - (smallFont.stringWidth(texts[0]) >> 1), y + 8 - smallFont.getHeight(), smallFont.stringWidth(texts[0]) + 1, smallFont.getHeight() + 1);
				drawShadowText(texts[0], x, y + 8, 33, 6710886, 0, smallFont);
			} else {
				// A new item resets the marquee; its width is measured once rather than every
				// frame.
				if (lastLabelIdx != index) {
					lastLabelIdx = index;
					labelWidth = smallFont.stringWidth(song.title);
					labelX = x - 99;
					labelScroll = 0;
				}
				// long titles scroll through a clipped window
				if (labelWidth > 146) {
					// After a 6-frame pause the title moves 2 pixels per frame inside a 146-pixel
					// clip. A second copy follows 16 pixels behind, and when it reaches the left
					// edge the title jumps back, so the loop shows no gap.
					if (++labelScroll >= 6) {
						labelX -= 2;
					}
					g.setClip(x - 99, y - 40, 146, 24);
					drawShadowText(song.title, labelX, y - 20, 36, 16777215, 0, smallFont);
					int nextX = labelX + labelWidth + 16;
					if (nextX < x - 99 + 146) {
						drawShadowText(song.title, nextX, y - 20, 36, 16777215, 0, smallFont);
					}
					g.setClip(0, 0, 240, 320);
					if (nextX <= x - 99) {
						labelX = x - 99;
						labelScroll = 0;
					}
				} else {
					drawShadowText(song.title, labelX, y - 20, 36, 16777215, 0, smallFont);
				}
				drawShadowText(song.info, x - 78, y - 4, 36, 16777215, 0, smallFont);
				// The level bar shows level / 10 of the image width; levels run 1 to 10.
				g.drawRegion(images[8], 0, 0, song.getLevel(difficulty) * images[8].getWidth() / 10, images[8].getHeight(), 0, x - 100, y - 3, 20);
				if (song.getRank(difficulty) != -1) {
					g.drawImage(images[7], x + 51, y - 37, 20);
					anims[2].draw(g, images[9], x + 77, y - 17, false, false, song.getRank(difficulty));
				}
				g.drawImage(images[20], x - 99, y + 21, 36);
				g.setColor(0);
				g.fillRoundRect(x - 104, y + 22, 208, 16, 8, 8);
				// Anchor 40 is RIGHT | BOTTOM, so the score ends at x + 100.
				drawImageText(String.valueOf(song.getHighScore(difficulty)), x + 100, y + 34, 40, 0, 8, 8, 10, images[10], digitChars);
				// State 1 adds texts[1] above the title.
				if (song.getState(difficulty) == 1) {
					drawShadowText(texts[1], x - 86, y - 38, 36, 16776960, 0, smallFont);
				}
				// animTick % 6 selects one of six 28-pixel icon frames.
				g.drawRegion(images[17], animTick % 6 * 28, 0, 28, 28, 0, x + 63, y - 12, 20);
			}
			g.setColor(0);
			g.fillRoundRect(x - 116, y - 53, 28, 17, 8, 8);
			drawImageText(String.valueOf(index + 1), x - 102, y - 40, 33, 0, 8, 8, 10, images[10], digitChars);
			return;
		}
		if (mode == 10) {
			Song song = (Song) currentSongs.elementAt(index);
			// State 3 marks a file that could not be played; it shows texts[39] instead of the
			// details.
			if (song.getState(difficulty) != 3) {
				if (lastLabelIdx != index) {
					lastLabelIdx = index;
					labelWidth = smallFont.stringWidth(song.title);
					labelX = x - 99;
					labelScroll = 0;
				}
				if (labelWidth > 146) {
					if (++labelScroll >= 6) {
						labelX -= 2;
					}
					g.setClip(x - 99, y - 40, 146, 24);
					drawShadowText(song.title, labelX, y - 20, 36, 16777215, 0, smallFont);
					int nextX = labelX + labelWidth + 16;
					if (nextX < x - 99 + 146) {
						drawShadowText(song.title, nextX, y - 20, 36, 16777215, 0, smallFont);
					}
					g.setClip(0, 0, 240, 320);
					if (nextX <= x - 99) {
						labelX = x - 99;
						labelScroll = 0;
					}
				} else {
					drawShadowText(song.title, labelX, y - 20, 36, 16777215, 0, smallFont);
				}
				drawShadowText(song.info, x - 78, y + 5, 36, 16777215, 0, smallFont);
				if (song.getRank(difficulty) != -1) {
					g.drawImage(images[7], x + 51, y - 37, 20);
					anims[2].draw(g, images[9], x + 77, y - 17, false, false, song.getRank(difficulty));
				}
				g.drawImage(images[20], x - 99, y + 21, 36);
				g.setColor(0);
				g.fillRoundRect(x - 104, y + 22, 208, 16, 8, 8);
				drawImageText(String.valueOf(song.getHighScore(difficulty)), x + 100, y + 34, 40, 0, 8, 8, 10, images[10], digitChars);
				g.setColor(0);
				g.fillRoundRect(x - 116, y - 53, 28, 17, 8, 8);
				drawImageText(String.valueOf(index + 1), x - 102, y - 40, 33, 0, 8, 8, 10, images[10], digitChars);
				g.drawRegion(images[17], animTick % 6 * 28, 0, 28, 28, 0, x + 63, y - 12, 20);
				return;
			}
			anims[1].draw(g, images[6], 120, y, false, false, 12);
			g.setColor(16777215);
			g.fillRect(x - (smallFont.stringWidth(texts[39]) >> 1), y + 8 - smallFont.getHeight(), smallFont.stringWidth(texts[39]) + 1, smallFont.getHeight() + 1);
			drawShadowText(texts[39], x, y + 8, 33, 6710886, 0, smallFont);
		} else if (mode == 0) {
			Song song = (Song) currentSongs.elementAt(index);
			String text;
			int drawX;
			int drawY;
			int anchor;
			int color;
			// Closed rows show the local title when one is set, with texts[1] beside it for state
			// 1, and a grey label for states 0 and 3.
			if (song.getState(difficulty) == 0) {
				text = texts[0];
				drawX = x;
				drawY = y + 8;
				anchor = 33;
				color = 6710886;
			} else if (song.getState(difficulty) == 3) {
				text = texts[39];
				drawX = x;
				drawY = y + 8;
				anchor = 33;
				color = 6710886;
			} else {
				drawShadowText(song.localTitle == null ? song.title : song.localTitle, x, y + 8, 33, 16777215, 0, smallFont);
				if (song.getState(difficulty) != 1) {
					return;
				}
				text = texts[1];
				drawX = x - 80;
				drawY = y + 8;
				anchor = 40;
				color = 16776960;
			}
			drawShadowText(text, drawX, drawY, anchor, color, 0, smallFont);
		}
	}

	private void drawSongRange(int first, int last, int startY, int frame, boolean down) {
		// Half-extent of the selected item at this animation frame; the selected item is centred
		// that far past y and pushes the next item that far further.
		int halfHeight = anims[1].getFrameRect(frame)[3];
		if (down) {
			int y = startY;
			// Draws items 30 pixels apart, top to bottom, stopping below y 312; the reverse branch
			// draws bottom to top, stopping above y 12.
			for (int i = first; i <= last && y < 312; i++, y += 30) {
				if (i == songSel) {
					int itemY = y + halfHeight;
					anims[1].draw(g, images[6], 120, itemY, false, false, frame);
					drawSongItem(i, frame, 120, itemY);
					y = itemY + halfHeight;
				} else {
					anims[1].draw(g, images[6], 120, y, false, false, 0);
					drawSongItem(i, 0, 120, y);
				}
			}
			return;
		}
		int y = startY;
		for (int i = first; i >= last && y > 12; i--, y -= 30) {
			if (i == songSel) {
				int itemY = y - halfHeight;
				anims[1].draw(g, images[6], 120, itemY, false, false, frame);
				drawSongItem(i, frame, 120, itemY);
				y = itemY - halfHeight;
			} else {
				anims[1].draw(g, images[6], 120, y, false, false, 0);
				drawSongItem(i, 0, 120, y);
			}
		}
	}

	private void drawSongList() {
		if (mainSel == 1) {
			// Custom songs report errorCode first through a dialog (34 for access denied, 37 for
			// others), then check whether storage changed.
			if (errorCode != 0) {
				showMessageDialog(errorCode == 1 ? 34 : 37);
				drawDialog();
				if (dialogState != 2) {
					return;
				}
				dialogState = 0;
				errorCode = 0;
				if (errorCode == 2) {
					Song song = (Song) currentSongs.elementAt(songSel);
					song.setState((byte) 3, 1);
					song.setState((byte) 3, 2);
					song.setState((byte) 3, 3);
				}
			}
			// Storage changed while the list was shown, so the music stops and the folders are
			// scanned again.
			if (rootsDirty) {
				stopPlayer();
				showScan();
				return;
			}
			// With no songs, the text set by showSongList replaces the list.
			if (songCount == 0) {
				drawShadowText(texts[33], 15, 40, 20, 16777215, 0, smallFont);
				softKeyFlags = drawTextArea();
				drawBottomBar(0, 5, 16);
				if (isKeyPressed(4194304)) {
					startFade(8);
					showMainMenu();
				}
				return;
			}
		} else if (errorCode != 0) {
			showMessageDialog(errorCode == 1 ? 34 : 37);
			drawDialog();
			if (dialogState != 2) {
				return;
			}
			dialogState = 0;
			errorCode = 0;
		}
		if (slideState == 0) {
			int last = songCount - 1;
			int mode = mainSel == 0 ? 1 : 10;
			int first;
			// Picks the first visible item of a seven-item window. Lists of up to 7 always start
			// at 0; for example songCount 16 with songSel 10 starts at 7, and songSel 13 or more
			// starts at 9.
			if (songCount <= 7) {
				first = 0;
			} else if (songCount < 9) {
				first = songSel <= 3 ? 0 : 1;
			} else if (songSel < 4) {
				first = 0;
			} else if (songSel >= songCount - 4) {
				first = songCount - 7;
			} else {
				first = songSel - 3;
			}
			drawSongRange(first, last, 43, mode, true);
			if (playerSuspended && deviceState > 0) {
				animTick = 0;
				playerSuspended = false;
			}
			animTick++;
			// start the preview shortly after the item has opened
			if (animTick == 5) {
				Song song = (Song) currentSongs.elementAt(songSel);
				if (song.getState(difficulty) != 0 && song.getState(difficulty) != 3) {
					// Built-in songs are resources named "/" + path + ".mid"; custom songs play
					// from their file URL. Result 2 marks the custom song unplayable for all three
					// difficulties, and success stores the length the player reported.
					int result = playSound(mainSel == 1 ? song.path : "/" + song.path + ".mid", 1024);
					if (result == 2) {
						if (mainSel == 1) {
							song.setState((byte) 3, 1);
							song.setState((byte) 3, 2);
							song.setState((byte) 3, 3);
						}
					} else if (result == 0) {
						song.setDuration(mediaDuration);
					}
				}
			} else if (animTick >= 12) {
				animTick = 6;
			}
			// Moving starts closing the open item from its last animation frame, and stops the
			// preview.
			if (isKeyPressed(131072)) {
				if (songSel < songCount - 1) {
					slideFrame = anims[1].sequenceLengths[0] - 1;
					slideDir = 3;
					slideState = 2;
					stopPlayer();
					playSound("/slide.amr", 1);
				}
			} else if (isKeyPressed(65536) && songSel > 0) {
				slideFrame = anims[1].sequenceLengths[0] - 1;
				slideDir = -3;
				slideState = 2;
				stopPlayer();
				playSound("/slide.amr", 1);
			}
			// Locked (0) and unplayable (3) songs cannot be chosen.
			if (isKeyPressed(1048576) || isKeyPressed(2097152)) {
				Song song = (Song) currentSongs.elementAt(songSel);
				if (song.getState(difficulty) != 0 && song.getState(difficulty) != 3) {
					songChosen = true;
				}
			}
			if (songChosen) {
				stopPlayer();
				playSound("/sele.amr", 1);
				Song chosen = (Song) currentSongs.elementAt(songSel);
				// A new song (state 1) becomes played (state 2) and the built-in records are
				// saved.
				if (chosen.getState(difficulty) == 1) {
					chosen.setState((byte) 2, difficulty);
					writeRecord("FF_MUSICRECORD", createSongRecord());
				}
				trackName = chosen.path;
				// Loading target 1 runs load(), which loads the song data and starts the game.
				startLoading(1, 8, 0, true, "loading", false);
				return;
			}
		} else if (slideState != 1 && slideState != 2) {
			// Shifts the list for three frames; slideDir counts toward 0 and offsets the middle
			// window by 10 pixels per step.
			if (slideState == 3) {
				if (songCount <= 7) {
					drawSongRange(0, songCount - 1, 43, 0, true);
				} else if (songCount < 9) {
					if (songSel < 7) {
						drawSongRange(0, songCount - 1, 43, 0, true);
					} else {
						drawSongRange(songSel, 0, 253, 0, false);
					}
				} else {
					if (songCount == 9) {
						drawSongRange(0, songCount - 1, 43, 0, true);
					} else if (songSel < 4) {
						drawSongRange(0, songCount - 1, 43, 0, true);
					} else if (songSel >= songCount - 4) {
						drawSongRange(songCount - 1, 0, 283, 0, false);
					} else {
						drawSongRange(songSel, 0, 163 + 10 * slideDir, 0, false);
						drawSongRange(songSel + 1, songCount - 1, 163 + 10 * slideDir + 30, 0, true);
					}
				}
				// The shift is done, so the new selection starts opening.
				if (slideDir == 0) {
					slideFrame = 0;
					slideState = 1;
				} else if (slideDir < 0) {
					slideDir++;
				} else {
					slideDir--;
				}
			}
		} else {
			// States 1 and 2 both draw the open animation at slideFrame; 1 counts it up and 2
			// counts it down.
			int frame = anims[1].frameAt(0, slideFrame);
			int halfHeight = anims[1].getFrameRect(frame)[3];
			if (songCount <= 7) {
				drawSongRange(0, songCount - 1, 43, frame, true);
			} else if (songCount < 9) {
				if (songSel <= 3) {
					drawSongRange(0, songCount - 1, 43, frame, true);
				} else {
					int itemY = 43 + 30 * songSel + halfHeight;
					drawSongRange(songSel, 0, itemY, frame, false);
					if (songSel < songCount - 1) {
						itemY += 30;
						drawSongRange(songSel + 1, songCount - 1, itemY, frame, true);
					}
				}
			} else {
				if (songSel < 4) {
					drawSongRange(0, songCount - 1, 43, frame, true);
				} else if (songSel >= songCount - 4) {
					drawSongRange(songCount - 1, 0, 283, frame, false);
				} else {
					drawSongRange(songSel, 0, 163 + halfHeight, frame, false);
					drawSongRange(songSel + 1, songCount - 1, 163 + halfHeight + 30, frame, true);
				}
			}
			if (slideState == 1) {
				if (!isKeyPressed(131072) && !isKeyHeld(131072)) {
					// While opening, a pressed or held move key starts the next move at once, so
					// holding a key walks the list.
					if ((isKeyPressed(65536) || isKeyHeld(65536)) && songSel > 0) {
						playSound("/slide.amr", 1);
						slideDir = -3;
						slideState = 2;
						return;
					}
				} else if (songSel < songCount - 1) {
					playSound("/slide.amr", 1);
					slideDir = 3;
					slideState = 2;
					return;
				}
				if (isKeyPressed(1048576) || isKeyPressed(2097152)) {
					Song song = (Song) currentSongs.elementAt(songSel);
					if (song.getState(difficulty) != 0 && song.getState(difficulty) != 3) {
						slideState = 0;
						animTick = 0;
						songChosen = true;
						return;
					}
				}
				// Opening finished: the item is open and the preview timer restarts.
				slideFrame++;
				if (slideFrame > anims[1].sequenceLengths[0] - 1) {
					slideFrame = 0;
					animTick = 0;
					slideState = 0;
				}
			} else {
				slideFrame--;
				if (slideFrame < 0) {
					// Closing finished: the selection steps one item in the sign of slideDir and
					// the list shift begins.
					songSel += slideDir / Math.abs(slideDir);
					songSel = Math.min(songCount, Math.max(0, songSel));
					slideState = 3;
				}
			}
		}
		// Back is ignored once a song has been chosen.
		if (!songChosen && isKeyPressed(4194304)) {
			stopPlayer();
			playSound("/back.amr", 1);
			startFade(8);
			showMainMenu();
		}
	}

	private void drawSettings() {
		// The left key label is hidden while the volume row is selected.
		leftKeyId = settingSel == 0 ? -1 : 6;
		drawBackground(2);
		drawTopBar(0, 5, 21);
		drawBottomBar(0, 5, 16);
		drawShadowText(texts[19], 95, 123, 40, settingSel == 0 ? 16777215 : 8158332, 0, smallFont);
		g.setColor(0);
		g.fillRoundRect(130, 106, 78, 16, 8, 8);
		g.setColor(131071);
		// One square per 25 volume points, so volume 50 fills two squares.
		for (int i = volume / 25 - 1; i >= 0; i--) {
			g.fillRect(134 + i * 18, 108, 16, 12);
		}
		drawShadowText(texts[20], 95, 170, 40, settingSel == 1 ? 16777215 : 8158332, 0, smallFont);
		if (langExpanded) {
			g.setColor(0);
			g.fillRoundRect(130, 153, 78, 64, 8, 8);
			for (int i = 0; i < 3; i++) {
				drawShadowText(langNames[i], 170, 22 * i + 170, 33, langSel == i ? 16777215 : 8158332, 0, smallFont);
			}
		} else {
			g.setColor(0);
			g.fillRoundRect(130, 153, 78, 18, 8, 8);
			drawShadowText(langNames[langIndex], 170, 170, 33, 8158332, 0, smallFont);
		}
		if (settingSel == 0) {
			// 196608 is the two move bits together; with only two rows, either move switches rows.
			if (isKeyPressed(196608)) {
				settingSel = 1;
			} else if (isKeyPressed(262144)) {
				changeVolume(false);
				playSound("/sele.amr", 1);
			} else {
				if (!isKeyPressed(524288)) {
					if (isKeyPressed(4194304)) {
						playSound("/back.amr", 1);
						startFade(8);
						showMainMenu();
					}
					return;
				}
				changeVolume(true);
				playSound("/sele.amr", 1);
			}
		} else if (langExpanded) {
			if (isKeyPressed(131072)) {
				if (++langSel >= 3) {
					langSel = 0;
				}
			} else if (isKeyPressed(65536)) {
				if (--langSel < 0) {
					langSel = 2;
				}
			} else {
				if (!isKeyPressed(3145728)) {
					if (isKeyPressed(4194304)) {
						playSound("/back.amr", 1);
						langExpanded = false;
					}
					return;
				}
				// Changing the language dims the screen and reloads through state 0 with target 2,
				// which reloads the language-specific images and texts.
				if (langIndex != langSel) {
					langIndex = langSel;
					fillScreen(-1073741824);
					startLoading(2, 0, 0, true, "", true);
				}
				playSound("/sele.amr", 1);
				showSettings(settingSel);
			}
		} else {
			if (isKeyPressed(196608)) {
				settingSel = 0;
				return;
			}
			if (isKeyPressed(3145728)) {
				langExpanded = true;
				playSound("/sele.amr", 1);
				return;
			}
			if (isKeyPressed(4194304)) {
				playSound("/back.amr", 1);
				startFade(8);
				showMainMenu();
			}
		}
	}

	private void drawDialog() {
		fillScreen(-1073741824);
		// Called each frame while a dialog is up; it reports 2 once key code -6 is pressed.
		dialogState = 1;
		drawDialogFrame(5, 0);
		drawDialogTitle(21);
		g.setColor(16777215);
		menuFlags = drawTextArea();
		drawDialogKeys(16);
		// consumeKey clears the bit, so the same press does not also act on the screen beneath.
		if (consumeKey(2097152)) {
			dialogState = 2;
		}
	}

	private static void drawPolyline(int[] xs, int xOffset, int[] ys, int yOffset, int count, int color) {
		g.setColor(color);
		// Closes the outline by joining the last point to the first, then draws each segment
		// between neighbours.
		g.drawLine(xs[xOffset], ys[yOffset], xs[xOffset + count - 1], ys[yOffset + count - 1]);
		for (int i = count - 2; i >= 0; i--) {
			g.drawLine(xs[xOffset + i], ys[yOffset + i], xs[xOffset + i + 1], ys[yOffset + i + 1]);
		}
	}

	private void drawBottomBar(int animId, int imageId, int arrowImage) {
		anims[animId].draw(g, images[imageId], 120, 320, false, false, 1);
		if (leftKeyId != -1) {
			drawShadowText(texts[leftKeyId], 32, 318, 33, 16777215, 0, smallFont);
		}
		if (rightKeyId != -1) {
			drawShadowText(texts[rightKeyId], 208, 318, 33, 16777215, 0, smallFont);
		}
		if ((softKeyFlags & 1) != 0 && arrowImage > 0) {
			g.drawRegion(images[arrowImage], 0, 0, images[arrowImage].getWidth(), images[arrowImage].getHeight() >> 1, 0, 120, 308, 33);
		}
		if ((softKeyFlags & 2) != 0 && arrowImage > 0) {
			g.drawRegion(images[arrowImage], 0, images[arrowImage].getHeight() >> 1, images[arrowImage].getWidth(), images[arrowImage].getHeight() >> 1, 0, 120, 314, 17);
		}
	}

	private static void drawShadowText(String text, int x, int y, int anchor, int color, int shadowColor, Font font) {
		g.setFont(font);
		g.setColor(shadowColor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	// Draws the wrapped text and returns the scroll arrow flags (1 = up, 2 = down).
	private byte drawTextArea() {
		// With no text there is nothing to scroll, so both arrows are off.
		if (wrapLines == null) {
			return 0;
		}
		g.setFont(textFont);
		int lineHeight = g.getFont().getHeight() + 2;
		// Only whole lines count as visible, so a line that is partly cut off is not reached by
		// scrolling.
		int visibleLines = textAreaHeight / lineHeight;
		// A scroll starts only when there is more text in that direction; up wins when both keys
		// are down.
		if (scrollPhase == 0) {
			if (!isKeyPressed(65536) && !isKeyHeld(65536)) {
				if ((isKeyPressed(131072) || isKeyHeld(131072)) && scrollIndex + visibleLines < wrapLines.size()) {
					scrollPhase = 1;
				}
			} else if (scrollIndex > 0) {
				scrollPhase = -1;
			}
		} else if (scrollPhase < 0) {
			// Moving up counts -1 to -4 and then moves the first line index up; moving down counts
			// 1 to 4, and at 5 it moves the index down.
			if (--scrollPhase == -scrollSteps.length) {
				scrollIndex--;
				scrollPhase = 0;
			}
		} else if (scrollPhase > 0 && ++scrollPhase == scrollSteps.length) {
			scrollIndex++;
			scrollPhase = 0;
		}
		if (scrollPhase != 0) {
			// Moves the text by scrollSteps[|phase|] against the scroll direction: 10, 6, 3 and 1
			// pixels, 20 pixels per line.
			scrollOffset -= Math.abs(scrollPhase) / scrollPhase * scrollSteps[Math.abs(scrollPhase)];
		}
		g.setClip(textX, textY, textWidth, textAreaHeight);
		int lineY = scrollOffset;
		int size = wrapLines.size();
		for (int i = 0; i < size; i++) {
			// Draws lines whose top lies from just above the area down to the last visible row;
			// the clip trims the partial ones.
			if (lineY > textY - lineHeight) {
				if (lineY >= textY + lineHeight * visibleLines) {
					break;
				}
				g.drawString((String) wrapLines.elementAt(i), textX, lineY, 20);
			}
			lineY += lineHeight;
		}
		g.setClip(0, 0, 240, 320);
		byte flags = 0;
		// Bit 1 means lines are hidden above, bit 2 that lines are hidden below.
		if (scrollIndex > 0) {
			flags = 1;
		}
		if (scrollIndex + visibleLines < wrapLines.size()) {
			flags |= 2;
		}
		return flags;
	}

	private void drawTopBar(int animId, int imageId, int fontImage) {
		anims[animId].draw(g, images[imageId], 120, 0, false, false, 0);
		if (titleId != -1) {
			drawImageText(texts[titleId], 6, 20, 36, 0, fontSize, fontHeight, fontSpacing, images[fontImage], langAlphabets[langIndex]);
		}
	}

	public static boolean consumeKey(int key) {
		// Clears the bit so later checks in this frame no longer see the press.
		if ((keysPressed & key) != 0) {
			keysPressed &= ~key;
			return true;
		}
		return false;
	}

	private static void fillScreen(int argb) {
		// DirectGraphics honours the alpha byte, so this blends over the screen instead of
		// painting solid colour.
		DirectUtils.getDirectGraphics(g).setARGBColor(argb);
		g.fillRect(0, 0, 240, 320);
	}

	private void schedulePlayback(long delay) {
		// Only one start may be pending, so an earlier timer is cancelled first.
		if (startTimer != null) {
			try {
				startTimer.cancel();
			} catch (Exception e) {}
			startTimer = null;
		}
		startTimer = new Timer();
		startTimer.schedule(new TimerTask() {
			// Runs on the timer thread, delay milliseconds later.
			public final void run() {
				startPlayer();
			}
		}, delay);
	}

	public static int spawnHitEffect(int animation, int lane) {
		if (animation < 0) {
			return -1;
		}
		// Lane n uses slots 3n to 3n + 2, for example 6 to 8 for lane 2. The first idle slot is
		// started and its index returned; -1 means a negative animation or all three slots busy.
		int end = (lane + 1) * 3;
		for (int i = lane * 3; i < end; i++) {
			if (!hitEffects[i].playing) {
				hitEffects[i].setAnimation(animation);
				hitEffects[i].playAction(0, 1, true);
				return i;
			}
		}
		return -1;
	}

	private static void changeSpeed(int delta) {
		// Any loss at stage 3 sets the gauge to 354, which lies in (304, 405], so the check below
		// drops it to stage 2.
		speedPos = speedStage == 3 && delta < 0 ? 354 : speedPos + delta;
		// The ends clamp the gauge: 0 is stage 0 and 406 or more is stage 3.
		if (speedPos <= 0) {
			speedPos = 0;
			speedStage = 0;
			return;
		}
		if (speedPos >= 406) {
			speedPos = 406;
			speedStage = 3;
			return;
		}
		if (delta < 0 && speedStage != 0) {
			if (speedPos > speedThresholds[speedStage - 1] && speedPos <= speedThresholds[speedStage]) {
				speedStage--;
			}
			return;
		}
		// Climbs one stage when the gauge enters the next stage's range; th[4] is 407, so stage 3
		// is reached only through the clamp at 406.
		if (delta > 0 && speedStage != 3 && speedPos > speedThresholds[speedStage + 1] && speedPos <= speedThresholds[speedStage + 2]) {
			speedStage++;
		}
	}

	public static void registerHit(int quality) {
		// Quality 3 and above extends the combo; anything lower ends it after recording the best
		// run.
		judgeSprite.playAction(quality, 1, true);
		ballCount++;
		if (quality >= 3) {
			combo = combo + 1;
		} else {
			maxCombo = Math.max(maxCombo, combo);
			combo = 0;
		}
		if (combo > 0) {
			comboSprite.playAction(1, 1, true);
			comboFlash = 2;
		}
		hitCounts[quality]++;
		changeSpeed(speedDeltas[quality]);
		// Points = bonus × combo × difficulty × stage percent / 100. Quality 4 at combo 10,
		// difficulty 2 and stage 1 gives 100 × 10 × 2 × 100 / 100 = 2000. scoreTicks spreads the
		// display over four frames.
		score += levelBonus[quality] * combo * difficulty * multipliers[speedStage] / 100;
		scoreTicks = 4;
	}

	private void loadBeatMap(InputStream stream, int level) throws Exception {
		try {
			MidiFile reader = new MidiFile(stream);
			// The reader's timing pairs become the tempo timeline, and the notes are built from
			// the parsed file at the given level.
			timeline = reader.timingPairs;
			noteEvents = new PuzzleSolver(reader, level).entries;
			difficulty = level;
		} finally {
			// Runs even when parsing throws, freeing the parser's memory before the images are
			// loaded.
			System.gc();
		}
	}

	private void closePauseText() {
		playSound("/back.amr", 1);
		// Goes back to the pause menu with its normal key labels and arrows.
		leftKeyText = 11;
		rightKeyText = -1;
		menuFlags = 3;
		pauseState = 7;
	}

	public static void stopHitEffect(int index) {
		// Indexes outside the nine slots, such as -1 from spawnHitEffect, are ignored.
		if (index < 0 || index >= 9) {
			return;
		}
		hitEffects[index].stop();
	}

	// Moves the beat counter up to the current play position, following tempo changes.
	private void advanceBeats() {
		// Nothing advances until a start time exists.
		if (playStartTime <= 0L) {
			return;
		}
		// Advances whole beats until the current beat contains playPosUs. Lead-in beats (index
		// below 0) keep the first beat length.
		while (beatTime + beatLength < playPosUs) {
			beatIndex++;
			beatTime += beatLength;
			if (beatIndex >= 0) {
				beatLength = timeline[timelineStep + 1];
				bpm = 15000000L / beatLength;
				stepBeats++;
				// Each timeline pair lasts its beat count; the last pair is kept for the rest of
				// the song. With { 64, 125000, 32, 100000 }, beats 0 to 63 last 125,000 µs and all
				// later ones 100,000 µs.
				if (stepBeats >= timeline[timelineStep] && timelineStep + 2 < timeline.length) {
					timelineStep += 2;
					stepBeats = 0;
				}
			}
		}
	}

	private void drawLaneFlash() {
		if (flashFrame != -1 && nextLane != 0) {
			// Fever lanes 1 to 4 centre the flash at x 95, 120, 145 and 170.
			int flashX = 70 + 25 * nextLane;
			if (flashFrame < 12) {
				g.translate(flashX, 307);
				// flashPointsX and flashPointsY hold six steps of eight points. flashFrame >> 1
				// picks the step, so each step lasts two frames and frames 0 to 11 use all 48
				// entries. Points 4 to 7 of a step are drawn white, then points 0 to 3 in the
				// second colour.
				drawPolyline(flashPointsX, (flashFrame >> 1 << 3) + 4, flashPointsY, (flashFrame >> 1 << 3) + 4, 4, 16777215);
				drawPolyline(flashPointsX, flashFrame >> 1 << 3, flashPointsY, flashFrame >> 1 << 3, 4, 65278);
				g.translate(-flashX, -307);
			}
			flashX -= 11;
			// Alternates every two frames between a white box and the lane's icon for as long as
			// flashFrame runs.
			if (flashFrame % 4 < 2) {
				g.setColor(16777215);
				g.fillRect(flashX, 296, 22, 22);
				g.setColor(65278);
				g.drawRect(flashX, 296, 22, 22);
			} else {
				g.drawRegion(images[18], (nextLane + 3) * 22, 0, 22, 22, 0, flashX, 296, 20);
			}
			flashFrame++;
		}
	}

	private void drawGame() {
		g.setColor(bgColor);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0);
		// A 114-pixel black playfield in the middle; bgColor shows on both sides.
		g.fillRect(63, 0, 114, 320);
		if (feverMode != 0) {
			if (feverMode == 1) {
				drawSideStripes();
			} else if (feverMode == 2) {
				drawSideStripes();
				if (feverLane == 1) {
					// Lane 1 slides the banner up to y 292, 16 pixels per frame.
					if (bannerY > 292) {
						bannerY -= 16;
					}
				} else if (feverLane == 3) {
					// Lane 3 tiles a 99-pixel stripe image down the screen, starting the first
					// tile at stripeOffset so the pattern scrolls 2 pixels per frame.
					int srcY = stripeOffset;
					int height = 99 - srcY;
					int tileY = 0;
					while (tileY < 320) {
						g.drawRegion(images[31], 0, srcY, 120, height, 0, 120, tileY, 17);
						tileY += height;
						srcY = 0;
						height = 99;
					}
					stripeOffset += 2;
					if (stripeOffset >= 99) {
						stripeOffset %= 99;
					}
				}
			}
		}
		// Outside lane 1 the banner slides back down, off screen by y 420.
		if ((feverMode != 2 || feverLane != 1) && bannerY < 420) {
			bannerY += 16;
		}
		g.drawImage(images[15], 31, 0, 20);
		g.drawImage(images[16], 177, 0, 20);
		// The masks join the numpad bits from mapKey: 146 is keys 1, 4 and 7 for lane 0, 292 is 2,
		// 5 and 8, and 584 is 3, 6 and 9.
		if (isKeyPressed(146) || isKeyHeld(146)) {
			laneSprites[0].playAction(0, 1, true);
		}
		if (isKeyPressed(292) || isKeyHeld(292)) {
			laneSprites[1].playAction(0, 1, true);
		}
		if (isKeyPressed(584) || isKeyHeld(584)) {
			laneSprites[2].playAction(0, 1, true);
		}
		if (feverMode != 2 || feverLane != 1 && feverLane != 3) {
			for (int i = laneSprites.length - 1; i >= 0; i--) {
				laneSprites[i].draw(0, 0);
			}
		}
		// Walks backward so that removing a finished beat line does not skip the next one.
		for (int i = beatLines.size() - 1; i >= 0; i--) {
			BeatLine line = (BeatLine) beatLines.elementAt(i);
			line.draw(g);
			if (!line.visible) {
				beatLines.removeElementAt(i);
			}
		}
		g.drawImage(images[9], 120, 256, 17);
		// Each lane updates its notes to the scroll position and drops dead ones without advancing
		// the index.
		int index0 = 0;
		int size0 = notesLane0.size();
		while (index0 < size0) {
			Note note = (Note) notesLane0.elementAt(index0);
			note.update(scrollPos);
			if (!note.alive) {
				notesLane0.removeElementAt(index0);
				size0--;
				continue;
			}
			index0++;
		}
		int index2 = 0;
		int size2 = notesLane2.size();
		while (index2 < size2) {
			Note note = (Note) notesLane2.elementAt(index2);
			note.update(scrollPos);
			if (!note.alive) {
				notesLane2.removeElementAt(index2);
				size2--;
				continue;
			}
			index2++;
		}
		int index1 = 0;
		int size1 = notesLane1.size();
		while (index1 < size1) {
			Note note = (Note) notesLane1.elementAt(index1);
			note.update(scrollPos);
			if (!note.alive) {
				notesLane1.removeElementAt(index1);
				size1--;
				continue;
			}
			index1++;
		}
		// Lanes are drawn 0, 2, then 1, so the middle lane ends up on top.
		for (int i = notesLane0.size() - 1; i >= 0; i--) {
			((Note) notesLane0.elementAt(i)).draw(g);
		}
		for (int i = notesLane2.size() - 1; i >= 0; i--) {
			((Note) notesLane2.elementAt(i)).draw(g);
		}
		for (int i = notesLane1.size() - 1; i >= 0; i--) {
			((Note) notesLane1.elementAt(i)).draw(g);
		}
		if (bannerY < 420) {
			g.drawImage(images[26], 120, bannerY, 33);
		}
		g.drawImage(images[17], 120, 320, 33);
		g.drawRegion(images[18], speedLevel * 22, 0, 22, 22, 0, 59, 297, 20);
		if (feverMode == 2 && flashFrame == -1) {
			g.drawRegion(images[18], (feverLane + 3) * 22, 0, 22, 22, 0, 25 * feverLane + 59, 296, 20);
		}
		// The hit effects use the same lane order, middle slots 3 to 5 last.
		for (int i = 2; i >= 0; i--) {
			hitEffects[i].draw(0, 0);
		}
		for (int i = 6; i < 9; i++) {
			hitEffects[i].draw(0, 0);
		}
		for (int i = 5; i >= 3; i--) {
			hitEffects[i].draw(0, 0);
		}
		drawScore(displayScore, images[19]);
		// Each stage has its own 5-pixel column in the marker image.
		g.drawRegion(images[20], 5 * speedStage, 0, 5, 23, 0, 183, barYs[speedStage], 20);
		if (feverFull) {
			g.drawImage(images[22], 186, 63, 20);
		} else {
			// The gauge fill is speedPos / 2 pixels high, capped at the image, and grows upward
			// from y 270; 406 gives 203 pixels.
			int height = Math.min(speedPos >> 1, images[21].getHeight());
			g.drawRegion(images[21], 0, images[21].getHeight() - height, images[21].getWidth(), height, 0, 191, 270, 36);
		}
		judgeSprite.draw(0, 0);
		bottomSprite.update();
		bottomSprite.draw(0, 0);
		scoreBar.draw(0, 0);
		comboSprite.draw(0, 0);
		if (combo > 0) {
			// A flashing combo reads its digits from the row at y 16 of the combo digit image.
			drawImageText(String.valueOf(combo), 120, 76, 1, comboFlash > 0 ? 16 : 0, 14, 16, 16, images[29], digitChars);
			if (comboFlash > 0) {
				comboFlash--;
			}
		}
		g.drawImage(images[30], 0, 0, 20);
		drawImageText(String.valueOf(bpm), 26, 11, 1, 0, 8, 8, 10, images[19], digitChars);
		drawLaneFlash();
		g.drawImage(images[32], 240, 0, 24);
		// The volume bar is 43 pixels at full volume.
		g.drawRegion(images[33], 0, 0, volume * 43 / 100, 8, 0, 193, 11, 20);
		g.setColor(65535);
		long played = Math.min(trackLength, Math.max(0L, playPosUs));
		// Progress is 200 pixels at the end of the track, so half the track draws 100 pixels.
		int progress = (int) (played * 200L / trackLength);
		g.fillRect(35, 269 - progress, 4, progress);
		if (beatTick) {
			// During the song, each four-beat tick stores a gauge sample for the result graph.
			if (beatIndex >= 0 && playPosUs <= trackLength) {
				speedHistory.addElement(new Integer(speedPos));
				return;
			}
			// the song has ended: work out the rank and store records
			if (playPosUs - trackLength > 2000000L) {
				resetKeys(false);
				startFade(16);
				showResult = true;
				setBars(19, 11, -1, 0);
				maxCombo = Math.max(maxCombo, combo);
				// With no quality 0 or 2 hits, the rank is 7 if there were no quality 3 hits, 6
				// for up to 50 and 5 otherwise. Otherwise it is 4 when there were no quality 0
				// hits and quality 2 hits were at most 10%; else it follows the share of quality 0
				// and 2 hits: at most 10% gives 3, 20% gives 2, 40% gives 1, more gives 0. For
				// example, 30 of 200 is 15%, rank 2.
				if (hitCounts[2] + hitCounts[0] == 0) {
					if (hitCounts[3] == 0) {
						rank = 7;
					} else if (hitCounts[3] <= 50) {
						rank = 6;
					} else {
						rank = 5;
					}
				} else {
					if (hitCounts[0] == 0 && hitCounts[2] * 100 / ballCount <= 10) {
						rank = 4;
					} else {
						int missRate = (hitCounts[2] + hitCounts[0]) * 100 / ballCount;
						if (missRate <= 10) {
							rank = 3;
						} else if (missRate <= 20) {
							rank = 2;
						} else if (missRate <= 40) {
							rank = 1;
						} else {
							rank = 0;
						}
					}
				}
				// Records are compared unless storage changed under a custom song; only built-in
				// results are written to the record store.
				if (mainSel != 1 || !rootsDirty) {
					Song song = (Song) currentSongs.elementAt(songSel);
					boolean changed = false;
					if (score > song.getHighScore(difficulty)) {
						song.setHighScore(score, difficulty);
						changed = true;
						newRecord = true;
					}
					if (rank > song.getRank(difficulty)) {
						song.setRank(rank, difficulty);
						changed = true;
					}
					if (changed && mainSel == 0) {
						writeRecord("FF_MUSICRECORD", createSongRecord());
					}
				}
			}
		}
	}

	private void drawPauseFrame() {
		g.setColor(0);
		// Taller than the dialog box; the frame edges come from animation 11.
		g.fillRect(22, 50, 196, 216);
		anims[11].draw(g, images[34], 120, 50, false, false, 2);
		anims[11].draw(g, images[34], 120, 266, false, false, 3);
		if (dialogTitle != -1) {
			drawImageText(texts[dialogTitle], 26, 72, 36, 0, fontSize, fontHeight, fontSpacing, images[39], langAlphabets[langIndex]);
		}
		if (leftKeyText != -1) {
			drawShadowText(texts[leftKeyText], 54, 264, 33, 16777215, 0, smallFont);
		}
	}

	private void drawPauseKeys() {
		if (rightKeyText != -1) {
			drawShadowText(texts[rightKeyText], 186, 264, 33, 16777215, 0, smallFont);
		}
		if ((menuFlags & 1) != 0) {
			g.drawRegion(images[35], 0, 0, images[35].getWidth(), images[35].getHeight() >> 1, 0, 120, 253, 33);
		}
		if ((menuFlags & 2) != 0) {
			g.drawRegion(images[35], 0, images[35].getHeight() >> 1, images[35].getWidth(), images[35].getHeight() >> 1, 0, 120, 259, 17);
		}
	}

	private void updatePause() {
		if (pauseState == 7) {
			// The left key label is hidden on the volume row.
			leftKeyText = pauseSel == 2 ? -1 : 20;
			drawPauseFrame();
			drawPauseKeys();
			g.setFont(smallFont);
			g.setColor(8158332);
			// Seven items 24 pixels apart starting at y 82, texts 1 to 7; the selected one is
			// drawn white.
			for (int i = 0; i < 7; i++) {
				if (i == pauseSel) {
					g.setColor(16777215);
				}
				// The volume row is right-aligned with a bar of 12-pixel squares, 13 pixels apart,
				// and also redraws the game's volume icon.
				if (i == 2) {
					g.drawString(texts[1 + i], 112, 82 + 24 * i, 24);
					int barY = 82 + 24 * i + 2;
					g.setColor(4605510);
					g.fillRoundRect(120, barY, 59, 16, 8, 8);
					g.setColor(131071);
					for (int j = volume / 25 - 1; j >= 0; j--) {
						g.fillRect(124 + j * 13, barY + 2, 12, 12);
					}
					g.setColor(8158332);
					g.drawImage(images[32], 240, 0, 24);
					g.drawRegion(images[33], 0, 0, volume * 43 / 100, 8, 0, 193, 11, 20);
				} else {
					g.drawString(texts[1 + i], 120, 82 + 24 * i, 17);
				}
				if (i == pauseSel) {
					g.setColor(8158332);
				}
			}
			if (!isKeyPressed(1048576) && !isKeyPressed(2097152)) {
				if (isKeyPressed(65536)) {
					if (--pauseSel < 0) {
						pauseSel = 6;
					}
					return;
				}
				if (isKeyPressed(131072)) {
					if (++pauseSel >= 7) {
						pauseSel = 0;
					}
					return;
				}
				// On the volume row, the bits of key codes -3 and -4 change the volume.
				if (pauseSel == 2) {
					boolean louder;
					if (isKeyPressed(262144)) {
						louder = false;
					} else {
						if (!isKeyPressed(524288)) {
							return;
						}
						louder = true;
					}
					changeVolume(louder);
					playSound("/sele.amr", 1);
				}
			} else {
				switch (pauseSel) {
					case 0:
						// Items 0 and 1 fall through to pauseState = pauseSel: 0 resumes and 1
						// restarts after the fade.
						break;
					case 1:
						startFade(8);
						break;
					case 2:
						return;
					case 3:
						{
							playSound("/sele.amr", 1);
							leftKeyText = -1;
							rightKeyText = 12;
							// Item 3 shows texts[9] as scrollable text.
							setText(texts[9], smallFont, 26, 90, 188, 156);
							pauseState = pauseSel;
							return;
						}
					case 4:
						{
							resetKeys(false);
							playSound("/sele.amr", 1);
							showSongList(songSel);
							// Items 4 and 5 leave through a menu reload, back to the song list or
							// the main menu.
							startLoading(2, 8, 0, true, "", false);
							return;
						}
					case 5:
						{
							resetKeys(false);
							playSound("/sele.amr", 1);
							showMainMenu();
							startLoading(2, 8, 0, true, "", false);
							return;
						}
					case 6:
						{
							playSound("/sele.amr", 1);
							// Item 6 asks for confirmation with texts[10]; the right key quits.
							leftKeyText = 13;
							rightKeyText = 14;
							menuFlags = 0;
							setText(texts[10], smallFont, 26, 90, 188, 156);
							pauseState = pauseSel;
							return;
						}
					default:
						return;
				}
				pauseState = pauseSel;
			}
			return;
		}
		if (pauseState == 0) {
			int result = 0;
			// Resuming inside the track reopens the player at the stored position and adopts the
			// time the player reports. In the lead-in or after the end, the position is kept as it
			// is.
			if (playPosUs > 0L && playPosUs < trackLength) {
				if (mainSel == 0) {
					result = playFrom("/" + trackName + ".mid", playPosUs);
				} else {
					result = playFrom(trackName, playPosUs);
				}
				if (result == 0) {
					playPosUs = player.getMediaTime();
					trackPosMs = playPosUs / 1000L;
				}
			}
			if (result == 0) {
				// Still in the lead-in: the player is built without starting, and the timer starts
				// it when the remaining lead-in has passed.
				if (trackPosMs < 0L) {
					if (mainSel == 0) {
						createPlayer("/" + trackName + ".mid");
					} else if (!createPlayer(trackName)) {
						startLoading(2, 0, 0, true, "", false);
						showScan();
						loadOk = false;
						return;
					}
				}
				// Shifts the start time so the clock continues from trackPosMs; at -1500 ms the
				// player starts 1500 ms later.
				playStartTime = System.currentTimeMillis() - trackPosMs;
				if (trackPosMs < 0L) {
					schedulePlayback(-trackPosMs);
				}
				paused = false;
				// Back to game input, with the numpad lane keys.
				resetKeys(true);
			} else {
				// Failure 1 (access denied) or 2 is reported on the list after a menu reload.
				errorCode = result == 1 ? 1 : 2;
				startLoading(2, 8, 0, true, "", false);
				if (mainSel != 0) {
					showScan();
					return;
				}
				showSongList(songSel);
			}
		} else {
			if (pauseState == 1) {
				// Restart waits for the fade, then builds a new player and resets every game
				// value.
				if (updateFade()) {
					startGame();
					paused = false;
				}
				return;
			}
			if (pauseState == 3) {
				drawPauseFrame();
				g.setColor(16777215);
				menuFlags = drawTextArea();
				drawPauseKeys();
				if (isKeyPressed(4194304)) {
					closePauseText();
				}
				return;
			}
			if (pauseState == 2) {
				if (isKeyPressed(4194304)) {
					closePauseText();
				}
				return;
			}
			if (pauseState == 6) {
				// Exit confirmation: back returns to the menu and key code -6 quits.
				drawPauseFrame();
				g.setColor(16777215);
				drawTextArea();
				drawPauseKeys();
				if (isKeyPressed(4194304)) {
					closePauseText();
					return;
				}
				if (isKeyPressed(2097152)) {
					playSound("/sele.amr", 1);
					exitRequested = true;
				}
			}
		}
	}

	// Result screen: counts each figure up in turn, any key skips ahead.
	private void drawResult() {
		// Key code -6 skips: during the count-up it jumps to stage 9, which draws every figure
		// once and moves to 10; at stage 8 it goes straight to 10, which returns to the song list.
		if (isKeyPressed(2097152)) {
			playSound("/sele.amr", 1);
			if (scoreStage == 8) {
				scoreStage = 10;
			} else if (scoreStage <= 7) {
				scoreStage = 9;
			}
		}
		if (scoreStage == 10) {
			showSongList(songSel);
			startLoading(2, 8, 0, true, "", false);
			return;
		}
		if (scoreStage == 0) {
			// Tick 0 draws the panel, labels and zero figures once; later frames draw only what
			// changes over the kept screen.
			if (stageTick <= 0) {
				drawBackground(37);
				drawTopBar(11, 34, 39);
				drawBottomBar(11, 34, 16);
				anims[12].draw(g, images[36], 120, 160, false, false, 0);
				drawShadowText(texts[15], 16, 159, 36, 65535, 0, smallFont);
				drawImageText("0", 219, 172, 40, 0, 8, 8, 10, images[19], digitChars);
				drawImageText("0", 120, 196, 40, 0, 8, 8, 10, images[19], digitChars);
				drawImageText("0", 120, 216, 40, 0, 8, 8, 10, images[19], digitChars);
				drawImageText("0", 120, 236, 40, 0, 8, 8, 10, images[19], digitChars);
				drawImageText("0", 120, 256, 40, 0, 8, 8, 10, images[19], digitChars);
				drawShadowText(texts[16], 186, 201, 33, 2397439, 526344, smallFont);
				drawImageText("0", 186, 214, 33, 0, 8, 8, 10, images[19], digitChars);
				drawShadowText(texts[17], 142, 230, 20, 65535, 3693055, smallFont);
				stageTick++;
			} else if (stageTick <= 100) {
				// Ticks 1 to 100 add one graph segment per frame; any key after tick 2 jumps to
				// tick 101.
				drawSpeedGraph(28, 134, stageTick, stageTick);
				if (stageTick > 2 && stageTick < 100 && anyKeyPressed()) {
					stageTick = 101;
				} else {
					stageTick = stageTick + 1;
				}
			} else {
				// Tick 101 draws the whole graph at once; the next frame begins the score count.
				if (stageTick != 101) {
					scoreStage++;
					stageTick = 0;
					tallyValue = 0L;
					// Count frames = clamp(score, 2, 32): a score of 5 takes 5 frames, 10000 takes
					// 32.
					countSteps = (int) Math.max(2L, Math.min(32L, score));
					return;
				}
				drawSpeedGraph(28, 134, 1, 100);
				stageTick++;
			}
		} else if (scoreStage == 1) {
			// Each count stage shows tick × total / countSteps. The full value appears at tick
			// countSteps and the next stage starts one frame later, after setting up its own
			// count.
			if (stageTick > countSteps) {
				scoreStage++;
				stageTick = 0;
				tallyValue = 0L;
				countSteps = Math.max(2, Math.min(32, hitCounts[4]));
				return;
			}
			// With score 6400 over 32 frames, tick 8 shows 1600.
			tallyValue = stageTick * score / countSteps;
			anims[12].draw(g, images[36], 120, 160, false, false, 1);
			drawImageText(String.valueOf(tallyValue), 219, 172, 40, 0, 8, 8, 10, images[19], digitChars);
			// The new record label appears once the full score is shown.
			if (newRecord && stageTick == countSteps) {
				drawShadowText(texts[18], 228, 158, 40, 16776960, 16724992, smallFont);
			}
			if (stageTick > 2 && stageTick < countSteps && anyKeyPressed()) {
				stageTick = countSteps;
			} else {
				stageTick = stageTick + 1;
			}
		} else if (scoreStage == 2) {
			if (stageTick > countSteps) {
				scoreStage++;
				stageTick = 0;
				tallyValue = 0L;
				countSteps = Math.max(2, Math.min(32, hitCounts[3]));
				return;
			}
			tallyValue = hitCounts[4] * stageTick / countSteps;
			anims[12].draw(g, images[36], 120, 160, false, false, 2);
			drawImageText(String.valueOf(tallyValue), 120, 196, 40, 0, 8, 8, 10, images[19], digitChars);
			if (stageTick > 2 && stageTick < countSteps && anyKeyPressed()) {
				stageTick = countSteps;
			} else {
				stageTick = stageTick + 1;
			}
		} else if (scoreStage == 3) {
			if (stageTick > countSteps) {
				scoreStage++;
				stageTick = 0;
				tallyValue = 0L;
				countSteps = Math.max(2, Math.min(32, hitCounts[2]));
				return;
			}
			tallyValue = hitCounts[3] * stageTick / countSteps;
			anims[12].draw(g, images[36], 120, 160, false, false, 3);
			drawImageText(String.valueOf(tallyValue), 120, 216, 40, 0, 8, 8, 10, images[19], digitChars);
			if (stageTick > 2 && stageTick < countSteps && anyKeyPressed()) {
				stageTick = countSteps;
			} else {
				stageTick = stageTick + 1;
			}
		} else if (scoreStage == 4) {
			if (stageTick > countSteps) {
				scoreStage++;
				stageTick = 0;
				tallyValue = 0L;
				countSteps = Math.max(2, Math.min(32, hitCounts[0]));
				return;
			}
			tallyValue = hitCounts[2] * stageTick / countSteps;
			anims[12].draw(g, images[36], 120, 160, false, false, 4);
			drawImageText(String.valueOf(tallyValue), 120, 236, 40, 0, 8, 8, 10, images[19], digitChars);
			if (stageTick > 2 && stageTick < countSteps && anyKeyPressed()) {
				stageTick = countSteps;
			} else {
				stageTick = stageTick + 1;
			}
		} else if (scoreStage == 5) {
			if (stageTick > countSteps) {
				scoreStage++;
				stageTick = 0;
				tallyValue = 0L;
				countSteps = Math.max(2, Math.min(32, maxCombo));
				return;
			}
			tallyValue = hitCounts[0] * stageTick / countSteps;
			anims[12].draw(g, images[36], 120, 160, false, false, 5);
			drawImageText(String.valueOf(tallyValue), 120, 256, 40, 0, 8, 8, 10, images[19], digitChars);
			if (stageTick > 2 && stageTick < countSteps && anyKeyPressed()) {
				stageTick = countSteps;
			} else {
				stageTick = stageTick + 1;
			}
		} else if (scoreStage == 6) {
			if (stageTick > countSteps) {
				scoreStage++;
				stageTick = 0;
				tallyValue = 0L;
				return;
			}
			tallyValue = maxCombo * stageTick / countSteps;
			anims[12].draw(g, images[36], 120, 160, false, false, 6);
			drawShadowText(texts[16], 186, 201, 33, 2397439, 526344, smallFont);
			drawImageText(String.valueOf(tallyValue), 186, 214, 33, 0, 8, 8, 10, images[19], digitChars);
			if (stageTick > 2 && stageTick < countSteps && anyKeyPressed()) {
				stageTick = countSteps;
			} else {
				stageTick = stageTick + 1;
			}
		} else if (scoreStage == 7) {
			// The rank stamp is drawn on the first frame and the stage advances on the next.
			if (stageTick != 0) {
				scoreStage++;
				stageTick = 0;
				tallyValue = 0L;
				return;
			}
			anims[13].draw(g, images[38], 185, 275, false, false, rank);
			stageTick++;
		} else if (scoreStage == 8 || scoreStage == 9) {
			// Redraws the finished result in full, for when the count-up was skipped.
			anims[12].draw(g, images[36], 120, 160, false, false, 0);
			drawSpeedGraph(28, 134, 1, 100);
			drawShadowText(texts[15], 16, 159, 36, 65535, 0, smallFont);
			drawImageText(String.valueOf(score), 219, 172, 40, 0, 8, 8, 10, images[19], digitChars);
			if (newRecord) {
				drawShadowText(texts[18], 228, 158, 40, 16776960, 16724992, smallFont);
			}
			drawImageText(String.valueOf(hitCounts[4]), 120, 196, 40, 0, 8, 8, 10, images[19], digitChars);
			drawImageText(String.valueOf(hitCounts[3]), 120, 216, 40, 0, 8, 8, 10, images[19], digitChars);
			drawImageText(String.valueOf(hitCounts[2]), 120, 236, 40, 0, 8, 8, 10, images[19], digitChars);
			drawImageText(String.valueOf(hitCounts[0]), 120, 256, 40, 0, 8, 8, 10, images[19], digitChars);
			drawShadowText(texts[16], 186, 201, 33, 2397439, 526344, smallFont);
			drawImageText(String.valueOf(maxCombo), 186, 214, 33, 0, 8, 8, 10, images[19], digitChars);
			drawShadowText(texts[17], 142, 230, 20, 65535, 3693055, smallFont);
			anims[13].draw(g, images[38], 185, 275, false, false, rank);
			if (scoreStage == 9) {
				scoreStage = 10;
			}
		}
	}

	// Draws the score bottom-up, one digit per step, with a gap every three digits.
	private static void drawScore(long value, Image digits) {
		int count = 0;
		int digitY = 259;
		// A zero or negative score shows a single 0.
		if (value <= 0L) {
			g.drawRegion(digits, 0, 0, 8, 8, 0, 45, 259, 20);
			return;
		}
		// Digits are drawn from the last one upward, 10 pixels apart with an extra 3 after each
		// group of three; 1234567 puts its digits at y 259, 249, 239, 226, 216, 206 and 193.
		while (value > 0L) {
			int digit = (int) value % 10;
			value /= 10L;
			g.drawRegion(digits, digit * 8, 0, 8, 8, 0, 45, digitY, 20);
			digitY -= 10;
			count++;
			if (count % 3 == 0) {
				digitY -= 3;
			}
		}
	}

	// Draws text with a bitmap font: each character's index in charset picks its cell.
	private static void drawImageText(String text, int x, int y, int anchor, int srcY, int charWidth, int charHeight, int advance, Image font, String charset) {
		// Every character advances by the same step, so the width is length × advance. The anchor
		// uses the Graphics bits: HCENTER and RIGHT shift x by the width, and VCENTER and BOTTOM
		// shift y by the cell height.
		int width = text.length() * advance;
		if ((anchor & Graphics.HCENTER) != 0) {
			x = x - (width >> 1);
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x = x - width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y = y - (charHeight >> 1);
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y = y - charHeight;
		}
		int i = 0;
		int length = text.length();
		while (i < length) {
			// Characters missing from the charset leave a gap but still advance x.
			int index = charset.indexOf(text.charAt(i));
			if (index != -1) {
				g.drawRegion(font, index * charWidth, srcY, charWidth, charHeight, 0, x, y, 20);
			}
			i++;
			x += advance;
		}
	}

	private void drawSideStripes() {
		// Moves by a quarter of the distance to y 160, at least 4 pixels, so the stripe slows
		// through the centre: from -100 it goes to -35, 13, 49, 76, 97 and so on.
		sideY += Math.max(4, Math.abs(sideY - 160) >> 2);
		if (sideY > 420) {
			sideY = -100;
		}
		g.drawRegion(images[27], 0, 0, 38, 200, 0, 0, sideY, 6);
		// The right stripe is the same image rotated 180 degrees and moves the opposite way.
		g.drawRegion(images[27], 0, 0, 38, 200, 3, 240, 320 - sideY, 10);
	}

	private void pauseGame() {
		// Clears key state and opens the pause menu on its first item. Stopping the player keeps
		// trackPosMs, which resuming uses to reopen the track.
		resetKeys(false);
		paused = true;
		pauseSel = 0;
		pauseState = 7;
		dialogTitle = 0;
		leftKeyText = 20;
		rightKeyText = -1;
		menuFlags = 3;
		stopPlayer();
	}

	public static void playHitEffect(int index, int action, boolean restart) {
		// Ignores slots outside 0 to 8 and negative actions.
		if (index >= 0 && index < 9 && action >= 0) {
			hitEffects[index].playActionFrom(action, 0, 1, restart);
		}
	}

	// Reads a prepared ball map resource; returns -1 when it is not valid.
	private int loadBallMap(String path) {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(getClass().getResourceAsStream(path));
			// Layout: two bytes of 70, one skipped byte, a short count of timeline ints, then
			// those ints, a short row count and an int event count. Each event is a short row, a
			// byte with lane in the high and colour in the low four bits, and a short length.
			if (stream.readByte() == 70 && stream.readByte() == 70) {
				stream.readByte();
				timeline = new int[stream.readShort()];
				for (int i = 0; i < timeline.length; i++) {
					timeline[i] = stream.readInt();
				}
				short rowCount = stream.readShort();
				int eventCount = stream.readInt();
				noteEvents = new Vector();
				for (int i = 0; i < eventCount; i++) {
					short row = stream.readShort();
					byte packed = stream.readByte();
					byte lane = (byte) (packed >> 4);
					byte color = (byte) (packed & 0xf);
					short length = stream.readShort();
					// Each event needs lane and colour from 0 to 2 and must lie wholly within the
					// row count. Any bad event rejects the whole map.
					if (row < 0 || row >= rowCount || lane < 0 || lane > 2 || color < 0 || color > 2
							|| length < 0 || row + length - 1 >= rowCount) {
						throw new IOException("It's not a legal ball map.");
					}
					NoteEvent event = new NoteEvent(row, length, lane, color);
					noteEvents.addElement(event);
				}
				return 0;
			}
			throw new IOException("It's not a legal ball map.");
		} catch (IOException e) {
			// Clears both on any read error, so the caller is left without a partial timeline or
			// note list.
			timeline = null;
			noteEvents = null;
			return -1;
		} finally {
			try {
				stream.close();
			} catch (Exception e) {}
		}
	}

	private void loadGameData() {
		// Custom songs read their beat data from the MIDI file chosen in the list. Built-in songs
		// read a ball map per difficulty, for example "/001.2.dat".
		if (mainSel != 0) {
			InputStream stream = null;
			FileConnection connection = null;
			try {
				connection = (FileConnection) Connector.open(trackName, Connector.READ);
				if (connection.exists() && !connection.isDirectory()) {
					stream = connection.openInputStream();
				}
				if (stream != null) {
					loadBeatMap(stream, difficulty);
				}
			} catch (SecurityException e) {
				errorCode = 1;
				startLoading(2, 0, 0, true, "", false);
				showScan();
				loadOk = false;
				return;
			} catch (Exception e) {
				errorCode = 2;
				startLoading(2, 0, 0, true, "", false);
				showScan();
				loadOk = false;
				return;
			} finally {
				try {
					if (stream != null) {
						stream.close();
					}
					connection.close();
				} catch (Exception e) {}
			}
		} else {
			loadBallMap("/" + trackName + "." + difficulty + ".dat");
		}
		// One image per gameImageLayout pair; any failure leaves the remaining entries null.
		images = new Image[gameImageLayout.length / 2];
		anims = new SpriteData[animIds.length];
		texts = new String[textIds.length];
		try {
			ResourceArchive archive = ResourceArchive.open("/pngs.dat");
			int length = images.length;
			// Pair i is (archive id, second argument) for images[i].
			for (int i = 0; i < length; i++) {
				images[i] = archive.getImage(gameImageLayout[i << 1], gameImageLayout[(i << 1) + 1]);
			}
			archive.close();
		} catch (Exception e) {}
		try {
			ResourceArchive archive = ResourceArchive.open("/anims.dat");
			int length = anims.length;
			for (int i = 0; i < length; i++) {
				anims[i] = new SpriteData();
				archive.loadAnimation(anims[i], animIds[i]);
			}
			archive.close();
		} catch (Exception e) {}
		try {
			// The language code picks the string archive, for example "/EN.dat".
			ResourceArchive archive = ResourceArchive.open("/" + langCodes[langIndex] + ".dat");
			int length = textIds.length;
			for (int i = 0; i < length; i++) {
				texts[i] = archive.getString(textIds[i]);
			}
			archive.close();
		} catch (Exception e) {}
	}

	private boolean createPlayer(String path) {
		// Only one player exists at a time.
		if (player != null) {
			stopPlayer();
		}
		// File URLs are read through the file connection API and anything else as a resource.
		// Errors give errorCode 1 for access denied and 2 for others.
		if (path.startsWith("file:///")) {
			InputStream stream = null;
			FileConnection connection = null;
			try {
				connection = (FileConnection) Connector.open(path, Connector.READ);
				if (connection.exists() && !connection.isDirectory()) {
					stream = connection.openInputStream();
				}
				player = Manager.createPlayer(stream, "audio/midi");
				player.prefetch();
				// trackLength comes from the player, so the song's end follows the actual MIDI
				// length.
				trackLength = player.getDuration();
				volumeControl = (VolumeControl) player.getControl("VolumeControl");
				volumeControl.setLevel(volume);
				// Registered so that playerUpdate can pause the game when the audio device is
				// lost.
				player.addPlayerListener(this);
			} catch (SecurityException e) {
				player = null;
				errorCode = 1;
				return false;
			} catch (Exception e) {
				player = null;
				errorCode = 2;
				return false;
			} finally {
				try {
					if (stream != null) {
						stream.close();
					}
					connection.close();
				} catch (Exception e) {}
			}
		} else {
			InputStream stream = null;
			try {
				stream = getClass().getResourceAsStream(path);
				player = Manager.createPlayer(stream, "audio/midi");
				player.prefetch();
				trackLength = player.getDuration();
				volumeControl = (VolumeControl) player.getControl("VolumeControl");
				volumeControl.setLevel(volume);
				player.addPlayerListener(this);
			} catch (Exception e) {
				player = null;
			} finally {
				try {
					stream.close();
				} catch (Exception e) {}
			}
		}
		if (player != null) {
			return true;
		}
		errorCode = 2;
		return false;
	}

	private void startGame() {
		if (mainSel == 0) {
			// A failed player sends the game back through a menu reload: built-in songs to their
			// list, custom songs to the scan.
			if (!createPlayer("/" + trackName + ".mid")) {
				startLoading(2, 0, 0, true, "", false);
				showSongList(songSel);
				loadOk = false;
				return;
			}
		} else if (!createPlayer(trackName)) {
			startLoading(2, 0, 0, true, "", false);
			showScan();
			loadOk = false;
			return;
		}
		// Every song starts at speed level 1, halfTile 16.
		setSpeedLevel(1);
		notesLane0 = new Vector();
		notesLane1 = new Vector();
		notesLane2 = new Vector();
		beatLines = new Vector();
		rowCursor = 0;
		lastRow = -1;
		// Creates the first five row groups, covering event rows 0 to 19, before the first frame;
		// updateGame keeps adding rows as the scroll advances.
		generateRow(0);
		generateRow(1);
		generateRow(2);
		generateRow(3);
		generateRow(4);
		laneSprites = new Actor[3];
		for (int i = laneSprites.length - 1; i >= 0; i--) {
			laneSprites[i] = new Actor();
			laneSprites[i].setSprite(10, 3);
			// Lane targets sit 37 pixels apart at x 83, 120 and 157.
			laneSprites[i].setPosition(120 + (i - 1) * 37, 176);
		}
		hitEffects = new Actor[9];
		for (int i = hitEffects.length - 1; i >= 0; i--) {
			hitEffects[i] = new Actor();
			hitEffects[i].setPosition((i / 3 - 1) * 37 + 120, 274);
		}
		// playback starts after a lead-in of 16 beats
		beatIndex = -16;
		beatLength = timeline[1];
		bpm = 15000000L / beatLength;
		// With a first beat of 125,000 µs, beatTime is -2,000,000 µs, playStartTime lies 2000 ms
		// in the future and the timer starts the player 2000 ms from now at track time 0.
		beatTime = beatIndex * beatLength;
		playStartTime = System.currentTimeMillis() - beatTime / 1000L;
		timelineStep = 0;
		stepBeats = 0;
		schedulePlayback(-beatTime / 1000L);
		combo = 0;
		maxCombo = 0;
		hitCounts = new int[5];
		score = 0L;
		displayScore = 0L;
		speedPos = 182;
		speedStage = 1;
		ballCount = 0;
		lastBeatSeen = -100;
		beatTick = false;
		bottomSprite = new Actor();
		bottomSprite.setAnimation(4);
		bottomSprite.setPosition(120, 412);
		scoreBar = new Actor();
		scoreBar.setAnimation(5);
		scoreBar.setPosition(194, 49);
		judgeSprite = new Actor();
		judgeSprite.setAnimation(6);
		judgeSprite.setPosition(120, 234);
		comboSprite = new Actor();
		comboSprite.setAnimation(7);
		comboSprite.setPosition(120, 106);
		feverLane = 0;
		feverMode = 0;
		bannerY = 420;
		flashFrame = -1;
		speedHistory = new Vector();
		pauseSel = 0;
		pauseState = 7;
		scoreStage = 0;
		stageTick = 0;
		tallyValue = 0L;
		showResult = false;
		paused = false;
		resetKeys(true);
		// Marks that no frame has run yet, so hideNotify does not pause before the song starts.
		trackPosMs = Long.MIN_VALUE;
		newRecord = false;
		// Assigned last, after everything the game frame reads has been set.
		state = 1;
	}

	// Creates the notes and beat lines of the events that fall into the given row.
	private void generateRow(int row) {
		// Each row group is created once; asking again for an older group does nothing.
		if (row <= lastRow) {
			return;
		}
		// Row group r covers event rows 4r to 4r + 3, and every fourth group adds a plain beat
		// line at its first event row.
		if (row % 4 == 0) {
			BeatLine line = new BeatLine(halfBlock, row << 2);
			beatLines.addElement(line);
		}
		// For example, generateRow(2) takes events whose row is below 12.
		int limit = row + 1 << 2;
		int size = noteEvents.size();
		for (int i = rowCursor; i < size; i++) {
			NoteEvent event = (NoteEvent) noteEvents.elementAt(i);
			short eventRow = event.row;
			if (eventRow >= limit) {
				break;
			}
			rowCursor++;
			byte lane = event.lane;
			Note note = new Note(halfBlock, halfTile);
			note.setup(lane, eventRow, event.color, event.length);
			(lane == 0 ? notesLane0 : lane == 1 ? notesLane1 : notesLane2).addElement(note);
			BeatLine line;
			// An event on the same row as the newest beat line marks its lane on that line instead
			// of adding another.
			if (beatLines.size() > 0 && (line = (BeatLine) beatLines.elementAt(beatLines.size() - 1)).row == eventRow) {
				line.markLane(lane);
			} else {
				BeatLine newLine = new BeatLine(halfBlock, eventRow);
				newLine.markLane(lane);
				beatLines.addElement(newLine);
			}
		}
		lastRow = row;
	}

	private void releaseGameData() {
		// Drops every gameplay reference so the menu resources can be loaded into freed memory.
		images = null;
		anims = null;
		texts = null;
		notesLane0 = null;
		notesLane1 = null;
		notesLane2 = null;
		beatLines = null;
		laneSprites = null;
		hitEffects = null;
		hitCounts = null;
		bottomSprite = null;
		scoreBar = null;
		judgeSprite = null;
		comboSprite = null;
		speedHistory = null;
	}

	private void stopPlayer() {
		// Stop and close fail on their own, so the reference is always cleared.
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {}
			try {
				player.close();
			} catch (Exception e) {}
			player = null;
			playerLoop = 0;
		}
	}

	private static boolean setSpeedLevel(int value) {
		// Clamps to 0..3. Factors 1, 2, 4 and 6 give halfTile 8, 16, 32 or 48 and halfBlock 128,
		// 256, 512 or 768; returns false when the level is unchanged.
		int level = Math.min(Math.max(value, 0), speedLevels.length - 1);
		if (level == speedLevel) {
			return false;
		}
		speedLevel = level;
		halfTile = speedLevels[speedLevel] * 16 >> 1;
		halfBlock = speedLevels[speedLevel] * 256 >> 1;
		return true;
	}

	public final void startPlayer() {
		// Called from the timer thread at the end of the lead-in; a failed start is ignored.
		if (player != null) {
			try {
				player.start();
			} catch (MediaException e) {}
		}
	}

	// Plays a track from the given media time; returns 0 on success, 1 when access is denied, 2 on other errors.
	private int playFrom(String path, long mediaTime) {
		// stopPlayer always leaves player null, so a new player is built every time.
		stopPlayer();
		// The song plays once.
		playerLoop = 1;
		if (player == null) {
			if (path.startsWith("file:///")) {
				InputStream stream = null;
				FileConnection connection = null;
				try {
					connection = (FileConnection) Connector.open(path, Connector.READ);
					if (connection.exists() && !connection.isDirectory()) {
						stream = connection.openInputStream();
					}
					player = Manager.createPlayer(stream, "audio/midi");
					player.prefetch();
					volumeControl = (VolumeControl) player.getControl("VolumeControl");
					volumeControl.setLevel(volume);
					player.addPlayerListener(this);
					playerLoop = 1;
				} catch (SecurityException e) {
					player = null;
					playerLoop = 0;
					return 1;
				} catch (Exception e) {
					player = null;
					playerLoop = 0;
					return 2;
				} finally {
					try {
						stream.close();
						connection.close();
					} catch (Exception e) {}
				}
			} else {
				InputStream stream = null;
				try {
					stream = getClass().getResourceAsStream(path);
					player = Manager.createPlayer(stream, path.toLowerCase().endsWith(".mid") ? "audio/midi" : "audio/amr");
					player.prefetch();
					volumeControl = (VolumeControl) player.getControl("VolumeControl");
					volumeControl.setLevel(volume);
					player.addPlayerListener(this);
					playerLoop = 1;
				} catch (Exception e) {
					player = null;
					playerLoop = 0;
				} finally {
					try {
						stream.close();
					} catch (Exception e) {}
					System.gc();
				}
			}
		}
		if (player != null) {
			try {
				mediaDuration = player.getDuration();
				player.setLoopCount(playerLoop);
				// Seeks before starting, so playback resumes at the paused position.
				player.setMediaTime(mediaTime);
				player.start();
				return 0;
			} catch (MediaException e) {
				player = null;
				playerLoop = 0;
				return 2;
			}
		}
		return 2;
	}

	// Plays a sound or track with the given loop count; returns 0 on success, 1 when access is denied, 2 on other errors.
	private int playSound(String path, int loops) {
		// The single player is shared, so any sound, even a click, stops the music or song that
		// was playing.
		stopPlayer();
		playerLoop = loops;
		if (player == null) {
			if (path.startsWith("file:///")) {
				InputStream stream = null;
				FileConnection connection = null;
				try {
					connection = (FileConnection) Connector.open(path, Connector.READ);
					if (connection.exists() && !connection.isDirectory()) {
						stream = connection.openInputStream();
					}
					player = Manager.createPlayer(stream, "audio/midi");
					player.prefetch();
					volumeControl = (VolumeControl) player.getControl("VolumeControl");
					volumeControl.setLevel(volume);
					// Only looping music listens for device events; one-shot sounds do not.
					if (loops > 1) {
						player.addPlayerListener(this);
					}
					playerLoop = loops;
				} catch (SecurityException e) {
					player = null;
					playerLoop = 0;
					return 1;
				} catch (Exception e) {
					player = null;
					playerLoop = 0;
					return 2;
				} finally {
					try {
						stream.close();
						connection.close();
					} catch (Exception e) {}
				}
			} else {
				InputStream stream = null;
				try {
					stream = getClass().getResourceAsStream(path);
					player = Manager.createPlayer(stream, path.toLowerCase().endsWith(".mid") ? "audio/midi" : "audio/amr");
					player.prefetch();
					volumeControl = (VolumeControl) player.getControl("VolumeControl");
					volumeControl.setLevel(volume);
					if (loops > 1) {
						player.addPlayerListener(this);
					}
					playerLoop = loops;
				} catch (Exception e) {
					player = null;
					playerLoop = 0;
				} finally {
					try {
						stream.close();
					} catch (Exception e) {}
					System.gc();
				}
			}
		}
		if (player != null) {
			try {
				mediaDuration = player.getDuration();
				player.setLoopCount(loops);
				player.start();
				return 0;
			} catch (MediaException e) {
				player = null;
				playerLoop = 0;
				return 2;
			}
		}
		return 2;
	}

	private void updateGame() {
		speedChanged = false;
		// The bits of key codes -1 and -2 change the scroll speed, and -3 and -4 change the
		// volume.
		if (isKeyPressed(65536)) {
			changeSpeedLevel(true);
		} else if (isKeyPressed(131072)) {
			changeSpeedLevel(false);
		} else if (isKeyPressed(262144)) {
			changeVolume(false);
		} else if (isKeyPressed(524288)) {
			changeVolume(true);
		}
		// The frame's clock comes from wall time, not from the player.
		trackPosMs = System.currentTimeMillis() - playStartTime;
		playPosUs = trackPosMs * 1000L;
		beatFraction = (int) (playPosUs - beatTime);
		// Scroll = halfBlock + beats × halfTile, plus the part of the current beat. At halfTile
		// 16, beat 8 and half a beat in, that is 256 + 128 + 8 = 392. The values from before
		// advanceBeats keep it continuous, because a fraction past a full beat adds exactly the
		// halfTile the next index would.
		scrollPos = halfBlock + beatIndex * halfTile;
		scrollPos = (int) (scrollPos + beatFraction * halfTile / beatLength);
		advanceBeats();
		beatTick = beatIndex != lastBeatSeen && beatIndex % 4 == 0;
		lastBeatSeen = beatIndex;
		// Adds row groups while the newest one lies less than 340 pixels above the scroll
		// position, so notes exist before they scroll into view.
		while (halfBlock + (lastRow << 2) * halfTile - scrollPos < 340) {
			generateRow(lastRow + 1);
		}
		if (beatTick) {
			// Each stage flashes on a different rhythm: stage 1 every 16 beats, stage 2 every 8
			// with the bottom sprite, stage 3 every 4 ticks with the bottom sprite and score bar.
			if (speedStage == 1) {
				flashBeat = beatIndex % 16 == 0;
			} else if (speedStage == 2) {
				if (beatIndex % 8 == 0) {
					flashBeat = true;
					bottomSprite.playAction(1, 1, true);
					bottomSprite.playAction(0, 256, false);
				}
			} else if (speedStage == 3) {
				if (beatIndex % 8 == 0) {
					flashBeat = true;
				}
				bottomSprite.playAction(1, 1, true);
				bottomSprite.playAction(0, 256, false);
				scoreBar.playAction(1, 1, true);
				scoreBar.playAction(0, 256, false);
				feverFull = true;
			}
			if (speedStage == 3) {
				// Each tick resets the background to red. Below stage 3 each channel then loses a
				// sixteenth per frame, 15 for red, so 255 reaches 0 after 17 frames.
				bgColor = 16711680;
			} else {
				bgColor = 16711680;
				tintR = (bgColor >> 16 & 0xff) >> 4;
				tintG = (bgColor >> 8 & 0xff) >> 4;
				tintB = (bgColor & 0xff) >> 4;
			}
		} else {
			// fade the background colour out between beats
			if (speedStage != 3) {
				bgColor = bgColor & 0xffff | (bgColor >> 16 & 0xff) - tintR << 16;
				bgColor = bgColor & 0xff00ff | (bgColor >> 8 & 0xff) - tintG << 8;
				bgColor = bgColor & 0xffff00 | (bgColor & 0xff) - tintB;
			}
			flashBeat = false;
			feverFull = false;
			if (speedStage == 2) {
				bottomSprite.playAction(0, 256, false);
			} else if (speedStage == 3) {
				bottomSprite.playAction(0, 256, false);
				scoreBar.playAction(0, 100, false);
			} else {
				scoreBar.stop();
			}
		}
		updateFever();
		// Closes the gap by gap / ticks each frame: a gap of 100 with 4 ticks adds 25 four times,
		// then shows score.
		displayScore = scoreTicks > 0 && displayScore < score ? displayScore + (score - displayScore) / scoreTicks-- : score;
		if (combo > 0) {
			comboSprite.playAction(0, 10, false);
			return;
		}
		comboSprite.stop();
	}

	public static int toScreenY(int position) {
		// Maps a playfield position to screen y: a position equal to scrollPos lies at y 274, and
		// larger positions appear higher.
		return 274 + scrollPos - position;
	}

	private void changeVolume(boolean louder) {
		// Steps of 25 within 0 to 100. At 0 the control is also muted, and the next rise unmutes
		// it.
		volume += louder ? 25 : -25;
		volume = Math.min(100, Math.max(0, volume));
		if (volumeControl != null) {
			if (volume == 0) {
				volumeControl.setLevel(volume);
				volumeControl.setMute(true);
				return;
			}
			if (volumeControl.isMuted()) {
				volumeControl.setMute(false);
			}
			volumeControl.setLevel(volume);
		}
	}

	private void changeSpeedLevel(boolean faster) {
		// speedChanged reports whether the level moved, and is false at either end.
		speedChanged = setSpeedLevel(faster ? speedLevel + 1 : speedLevel - 1);
	}

	private void updateFever() {
		// Reaching stage 3 starts the intro with a random lane from 1 to 4 and resets the stripes
		// and banner.
		if (feverMode == 0) {
			if (speedStage == 3) {
				nextLane = feverLane = randomRange(1, 4);
				feverMode = 1;
				feverStartBeat = beatIndex >> 4;
				sideY = -100;
				bannerY = 420;
			}
			return;
		}
		if (feverMode == 1) {
			// Leaving stage 3 ends fever at any point.
			if (speedStage != 3) {
				feverLane = 0;
				feverMode = 0;
				flashFrame = -1;
			} else if (beatIndex >> 4 == feverStartBeat + 2) {
				feverBeat = beatIndex >> 4;
				feverMode = 2;
				flashFrame = -1;
			} else {
				if (beatIndex < (feverStartBeat << 4) + 24 || flashFrame != -1) {
					return;
				}
				flashFrame = 0;
			}
			return;
		}
		if (feverMode == 2) {
			if (speedStage != 3) {
				feverLane = 0;
				feverMode = 0;
			} else {
				// 56 beats into the lane a flash announces the next lane. (feverLane − 1 + r) % 4
				// + 1 with r from 1 to 3 never repeats the current lane; lane 4 with r 1 gives
				// lane 1.
				if (beatIndex >= (feverBeat << 4) + 56 && flashFrame == -1) {
					flashFrame = 0;
					nextLane = (feverLane - 1 + randomRange(1, 3)) % 4 + 1;
					feverStartBeat = beatIndex >> 4;
					return;
				}
				// The switch happens four 16-beat units after the lane began.
				if (beatIndex >> 4 != feverBeat + 4 || nextLane == feverLane) {
					return;
				}
				feverLane = nextLane;
				feverBeat = beatIndex >> 4;
			}
			flashFrame = -1;
		}
	}

	private static String getAppProperty(String key, String fallback) {
		String value = null;
		try {
			// Any exception, or a missing property, returns the fallback.
			value = FF.instance.getAppProperty(key);
		} catch (Exception e) {}
		if (value == null) {
			return fallback;
		}
		return value;
	}

	// Maps a key code to its key bit; in numpad mode the digit keys do not act as arrows.
	private static int mapKey(int keyCode) {
		// Bits: 4194304, 2097152 and 1048576 for key codes -7, -6 and -5, 524288 for -4, 262144
		// for -3, 131072 for -2 and 65536 for -1.
		if (numpadMode) {
			// In numpad mode each digit gets its own bit, 1 << digit, with 1024 for '*' and 2048
			// for '#'.
			switch (keyCode) {
				case -7:
					return 4194304;
				case -6:
					return 2097152;
				case -5:
					return 1048576;
				case -4:
					return 524288;
				case -3:
					return 262144;
				case -2:
					return 131072;
				case -1:
					return 65536;
				case KEY_POUND:
					return 2048;
				case KEY_STAR:
					return 1024;
				case KEY_NUM0:
					return 1;
				case KEY_NUM1:
					return 2;
				case KEY_NUM2:
					return 4;
				case KEY_NUM3:
					return 8;
				case KEY_NUM4:
					return 16;
				case KEY_NUM5:
					return 32;
				case KEY_NUM6:
					return 64;
				case KEY_NUM7:
					return 128;
				case KEY_NUM8:
					return 256;
				case KEY_NUM9:
					return 512;
				default:
					return 0;
			}
		}
		// Outside numpad mode, digits 2, 4, 5, 6 and 8 share the bits of key codes -1, -3, -5, -4
		// and -2, so they move and confirm in the menus; the other digits keep their own bits.
		switch (keyCode) {
			case -7:
				return 4194304;
			case -6:
				return 2097152;
			case -5:
			case KEY_NUM5:
				return 1048576;
			case -4:
			case KEY_NUM6:
				return 524288;
			case -3:
			case KEY_NUM4:
				return 262144;
			case -2:
			case KEY_NUM8:
				return 131072;
			case -1:
			case KEY_NUM2:
				return 65536;
			case KEY_POUND:
				return 2048;
			case KEY_STAR:
				return 1024;
			case KEY_NUM0:
				return 1;
			case KEY_NUM1:
				return 2;
			case KEY_NUM3:
				return 8;
			case KEY_NUM7:
				return 128;
			case KEY_NUM9:
				return 512;
			default:
				return 0;
		}
	}

	public static int randomRange(int min, int max) {
		int value = rng.nextInt();
		if (value < 0) {
			value = -value;
		}
		// Both bounds are included: randomRange(1, 4) is value % 4 + 1.
		return value % (max + 1 - min) + min;
	}

	private void setupLayout(int mode) {
		if (mode == 1) {
			gameImageLayout = new int[] { 8, 0, 8, 1, 8, 2, 8, 3, 56, 0, 56, 1, 56, 2, 56, 3, 45, -1, 1, -1, 34, -1, 30, -1, 21, -1, 22, -1, 46, -1, 53, -1, 19, -1, 23, -1, 26, -1, 54, -1, 20, -1, 17, -1, 18, -1, 55, -1, 16, -1, 52, -1, 25, -1, 59, -1, 14, -1, 15, -1, 10, -1, 24, -1, 58, -1, 57, -1, 9, -1, 2, -1, 51, -1, 3, -1, 0, -1, 11, -1 };
			// Entry 78 is the archive id of image 39, swapped for the Chinese languages.
			if (langIndex == 1) {
				gameImageLayout[78] = 12;
			} else if (langIndex == 2) {
				gameImageLayout[78] = 13;
			}
		} else if (mode == 2) {
			imageLayout = new int[] { 3, -1, 4, -1, 5, -1, 6, -1, 7, -1, 9, -1, 44, -1, 38, -1, 39, -1, 0, -1, 54, -1, 40, -1, 41, -1, 42, -1, 43, -1, 55, -1, 2, -1, 47, -1, 31, -1, 27, -1, 48, -1, 11, -1 };
			// Entries 36 to 42 are the ids of images 18 to 21, the only language-specific menu
			// images; reloadMenuResources reloads from index 18 for this reason.
			if (langIndex == 1) {
				imageLayout[36] = 32;
				imageLayout[38] = 28;
				imageLayout[40] = 49;
				imageLayout[42] = 12;
			} else if (langIndex == 2) {
				imageLayout[36] = 33;
				imageLayout[38] = 29;
				imageLayout[40] = 50;
				imageLayout[42] = 13;
			}
		}
		if (langIndex == 0) {
			fontSize = 9;
			fontHeight = 16;
		} else if (langIndex == 1 || langIndex == 2) {
			fontSize = 18;
			fontHeight = 18;
		}
		fontSpacing = fontSize + 2;
	}

	public final void hideNotify() {
		// Clears key bits but keeps numpadMode. A running song pauses only after its first frame.
		resetKeys(numpadMode);
		suspended = true;
		if (state == 1 && !paused && trackPosMs != Long.MIN_VALUE) {
			pauseGame();
		}
	}

	private void showAbout() {
		titleId = 17;
		leftKeyId = -1;
		rightKeyId = 4;
		softKeyFlags = 0;
		appName = getAppProperty("MIDlet-Name", "FlyingFinger");
		appVersion = getAppProperty("MIDlet-Version", "1.0.0");
		appVendor = getAppProperty("MIDlet-Vendor", "Example Studio");
		screenId = 6;
	}

	private void showScan() {
		loadState = 0;
		screenId = 9;
	}

	private void showHelpPage() {
		titleId = 16;
		leftKeyId = -1;
		rightKeyId = 4;
		// Help topic n reads its text from texts[25 + n].
		setText(texts[25 + helpPage], smallFont, 16, 78, 208, 216);
		screenId = 5;
	}

	private void showHelp(int page) {
		titleId = 16;
		leftKeyId = 6;
		rightKeyId = 4;
		softKeyFlags = 3;
		this.helpPage = page;
		screenId = 4;
	}

	private static void resetKeys(boolean numpad) {
		keysHeld = 0;
		keysPressed = 0;
		keysPending = 0;
		keysDown = 0;
		numpadMode = numpad;
	}

	private void showDifficulty() {
		difficultySel = 0;
		hintShown = false;
		screenId = 1;
	}

	private void showMainMenu() {
		menuChosen = false;
		mainSel = 0;
		// Six bars starting at width 0, so all of them grow in from the centre.
		barLengths = new int[6];
		barColors = new int[] { 148984, 16419331, 16505893, 4324352, 15925491, 16188419 };
		menuStartTime = System.currentTimeMillis();
		lastPlayTick = 0L;
		menuSprite = new Actor();
		menuSprite.setAnimation(8);
		menuSprite.setPosition(120, 320);
		// The menu music starts again on the next frame.
		menuMusicStarted = false;
		screenId = 0;
	}

	/**
	 * Record layout: an int count, then per song three longs and three bytes. Empty entries are
	 * zeros and -1, one for each built-in song.
	 */
	private byte[] createEmptyRecord() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);
		try {
			output.writeInt(songNames.length);
			int length = songNames.length;
			for (int i = 0; i < length; i++) {
				output.writeLong(0L);
				output.writeLong(0L);
				output.writeLong(0L);
				output.writeByte(-1);
				output.writeByte(-1);
				output.writeByte(-1);
			}
			output.flush();
			return stream.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				stream.close();
				output.close();
			} catch (IOException e) {}
		}
	}

	private void showSongList(int selection) {
		if (mainSel == 1) {
			// Custom songs come from the last scan, built-in songs from builtinSongs; an empty
			// custom list shows texts[28] with only the back key.
			currentSongs = songList;
			songCount = currentSongs.size();
			if (songCount == 0) {
				setText(texts[28], smallFont, 16, 78, 208, 216);
				setBars(2, -1, 4, 0);
			} else {
				setBars(2, 6, 4, 0);
			}
		} else {
			currentSongs = builtinSongs;
			songCount = currentSongs.size();
			setBars(2, 6, 4, 0);
		}
		this.songSel = selection;
		slideState = 1;
		animTick = 0;
		slideFrame = 0;
		slideDir = 0;
		songChosen = false;
		lastLabelIdx = -1;
		screenId = 2;
	}

	private void showSettings(int selection) {
		titleId = 15;
		leftKeyId = 6;
		rightKeyId = 4;
		softKeyFlags = 3;
		this.settingSel = selection;
		langSel = langIndex;
		langExpanded = false;
		screenId = 3;
	}

	private void showMessageDialog(int textId) {
		// Ignored while a dialog is shown or confirmed, so screens can call it every frame without
		// resetting the scroll.
		if (dialogState != 0) {
			return;
		}
		dialogState = 0;
		dialogTitle = -1;
		leftKeyText = 3;
		rightKeyText = -1;
		menuFlags = 0;
		setText(texts[textId], smallFont, 26, 100, 188, 136);
	}

	/**
	 * Wraps the text to the area width and scrolls back to the top of the area.
	 */
	private void setText(String text, Font font, int x, int y, int width, int height) {
		this.textFont = font;
		wrapLines = wrapText(text, width, font);
		this.scrollIndex = 0;
		scrollOffset = y;
		scrollPhase = 0;
		textX = x;
		textY = y;
		this.textWidth = width;
		this.textAreaHeight = height;
	}

	/**
	 * True if any key was newly pressed this frame.
	 */
	private static boolean anyKeyPressed() {
		if (keysPressed != 0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyHeld(int key) {
		if ((keysHeld & key) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isKeyPressed(int key) {
		if ((keysPressed & key) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Synchronized with pollKeys in run(), so a key that arrives mid-copy is not lost.
	 */
	public final synchronized void keyPressed(int keyCode) {
		lastKey = mapKey(keyCode);
		keysPending |= lastKey;
		keysDown |= lastKey;
	}

	public final synchronized void keyReleased(int keyCode) {
		lastKey = mapKey(keyCode);
		keysReleased |= lastKey;
		// Clears the held bit; a press in the same frame still shows in keysPressed.
		keysDown &= ~lastKey;
	}

	private void loadSongs() {
		songNames = new String[] { "001", "002", "003", "004", "005", "006", "007", "008", "009" };
		songDurations = new long[] { 127100000L, 189900000L, 181200000L, 102700000L, 129300000L, 236600000L, 153400000L, 134100000L, 144900000L };
		// Three levels per song, one per difficulty; Song.init reads them from offset i × 3.
		songLevels = new byte[] { 1, 3, 6, 2, 3, 6, 2, 3, 6, 2, 4, 7, 3, 5, 7, 4, 6, 8, 4, 6, 9, 5, 7, 9, 5, 8, 10 };
		// Every difficulty of every built-in song starts in state 2 and goes into the song's
		// levelB array.
		songStates = new byte[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
		String[] titles = new String[songNames.length];
		try {
			ResourceArchive archive = ResourceArchive.open("/" + langCodes[langIndex] + ".dat");
			int length = titles.length;
			for (int i = 0; i < length; i++) {
				// Song titles are strings 27 onward of the language archive.
				titles[i] = archive.getString(27 + i);
			}
			archive.close();
		} catch (Exception e) {}
		builtinSongs = new Vector();
		int length = songNames.length;
		for (int i = 0; i < length; i++) {
			Song song = new Song();
			song.init(titles[i], songNames[i], songDurations[i], songLevels, i * 3);
			System.arraycopy(songStates, i * 3, song.levelB, 0, 3);
			builtinSongs.addElement(song);
		}
		DataInputStream stream = readRecord("FF_MUSICRECORD");
		// With no record yet, an empty one is written. Otherwise each song reads its part in
		// order, and a short or damaged record stops reading at that point.
		if (stream == null) {
			writeRecord("FF_MUSICRECORD", createEmptyRecord());
		} else {
			try {
				stream.readInt();
				int size = builtinSongs.size();
				for (int i = 0; i < size; i++) {
					((Song) builtinSongs.elementAt(i)).readRecord(stream);
				}
			} catch (Exception e) {}
		}
		songNames = null;
		songDurations = null;
		songLevels = null;
		songStates = null;
	}

	private void reloadSongTitles() {
		try {
			ResourceArchive archive = ResourceArchive.open("/" + langCodes[langIndex] + ".dat");
			int size = builtinSongs.size();
			for (int i = 0; i < size; i++) {
				((Song) builtinSongs.elementAt(i)).setTitle(archive.getString(27 + i));
			}
			archive.close();
		} catch (Exception e) {}
	}

	private void loadOptions() {
		// The option record holds just the volume byte.
		DataInputStream stream = readRecord("FF_OPTIONECORD");
		if (stream == null) {
			volume = 50;
			saveOptions();
			return;
		}
		try {
			volume = stream.readByte();
		} catch (IOException e) {}
	}

	private static DataInputStream readRecord(String name) {
		try {
			// Opening without create throws when the store is missing, which returns null; the
			// data is always record 1.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			return new DataInputStream(new ByteArrayInputStream(record));
		} catch (RecordStoreException e) {
			return null;
		}
	}

	private void startLoading(int target, int fade, int color, boolean visible, String text, boolean quick) {
		fadeDuration = fade;
		// A zero fade skips waiting for the fade in state 0.
		if (fadeDuration > 0) {
			fadeFrames = fadeDuration;
			fadeColor = color;
		}
		this.messageVisible = visible;
		if (this.messageVisible) {
			this.messageText = text;
		}
		this.quickLoad = quick;
		loadPhase = 0;
		// The loading frame in updateFrame starts load() on a worker thread and switches to target
		// when it succeeds.
		state = 0;
		this.nextState = target;
	}

	private static void loadMenuResources() {
		// One image per pair of imageLayout; each load stops at its first failure, leaving the
		// rest null.
		images = new Image[imageLayout.length / 2];
		anims = new SpriteData[animIdsAlt.length];
		texts = new String[textIdsAlt.length];
		ResourceArchive archive = null;
		try {
			archive = ResourceArchive.open("/pngs.dat");
			int length = images.length;
			for (int i = 0; i < length; i++) {
				images[i] = archive.getImage(imageLayout[i << 1], imageLayout[(i << 1) + 1]);
			}
		} catch (Exception e) {
		} finally {
			try {
				archive.close();
				archive = null;
			} catch (Exception e) {}
		}
		try {
			archive = ResourceArchive.open("/anims.dat");
			int length = anims.length;
			for (int i = 0; i < length; i++) {
				anims[i] = new SpriteData();
				archive.loadAnimation(anims[i], animIdsAlt[i]);
			}
		} catch (Exception e) {
		} finally {
			try {
				archive.close();
			} catch (Exception e) {}
		}
	}

	private void reloadMenuResources() {
		ResourceArchive archive = null;
		try {
			archive = ResourceArchive.open("/pngs.dat");
			int length = images.length;
			// Images from index 18 on depend on the language; the earlier ones are shared and
			// kept.
			for (int i = 18; i < length; i++) {
				images[i] = null;
				images[i] = archive.getImage(imageLayout[i << 1], imageLayout[(i << 1) + 1]);
			}
			archive.close();
		} catch (Exception e) {
		} finally {
			try {
				archive.close();
				archive = null;
			} catch (Exception e) {}
		}
		try {
			archive = ResourceArchive.open("/" + langCodes[langIndex] + ".dat");
			int length = textIdsAlt.length;
			for (int i = 0; i < length; i++) {
				texts[i] = archive.getString(textIdsAlt[i]);
			}
		} catch (Exception e) {
		} finally {
			try {
				archive.close();
			} catch (Exception e) {}
		}
		// Built-in song titles are also per language.
		reloadSongTitles();
	}

	private byte[] createSongRecord() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);
		try {
			output.writeInt(builtinSongs.size());
			int size = builtinSongs.size();
			for (int i = 0; i < size; i++) {
				Song song = (Song) builtinSongs.elementAt(i);
				// Same layout as createEmptyRecord, so loadSongs can read either one back.
				output.writeLong(song.times[0]);
				output.writeLong(song.times[1]);
				output.writeLong(song.times[2]);
				output.write(song.levelA, 0, 3);
			}
			output.flush();
			return stream.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				stream.close();
				output.close();
			} catch (IOException e) {}
		}
	}

	private void updateFrame() {
		if (state == 1) {
			// The result screen waits for its fade, then draws a tally step per frame.
			if (showResult) {
				if (updateFade()) {
					drawResult();
				}
			} else {
				if (!paused) {
					updateGame();
					drawGame();
					// 6291456 combines the bits of key codes -6 and -7; either pauses.
					if (isKeyPressed(6291456)) {
						pauseGame();
					}
					return;
				}
				updatePause();
			}
		} else if (state == 0) {
			// A non-quick load waits for the fade first.
			if (!quickLoad && !updateFade()) {
				return;
			}
			drawLoading();
			if (loadPhase == 0) {
				new Thread() {
					{
						loadPhase = 1;
					}

					public final void run() {
						loadPhase = 1;
						try {
							load();
						} catch (Exception e) {}
						loadPhase = 2;
					}
				}.start();
			} else if (loadPhase == 2) {
				loadPhase = 0;
				// A failed load keeps state 0, and the failure path itself has already set a new
				// target.
				if (loadOk) {
					state = nextState;
				}
			} else {
				synchronized (this) {
					try {
						// Waits up to 72 ms per frame while loading.
						wait(72L);
					} catch (InterruptedException e) {}
				}
			}
		} else {
			if (state == 3) {
				messageVisible = false;
				drawBackground(1);
				g.drawImage(images[0], 120, 160, 3);
				// The splash loads the menu resources on the game thread, then holds for a second.
				setupLayout(2);
				loadMenuResources();
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {}
				startFade(8);
				state = 4;
				return;
			}
			if (state == 4) {
				if (updateFade()) {
					drawBackground(0);
					for (int i = langNames.length - 1; i >= 0; i--) {
						drawShadowText(langNames[i], 120, 24 * i + 112, 33, i == langSel ? 16777215 : 8158332, 0, smallFont);
					}
					// Only key code -5 (or 5 outside numpad mode) confirms the language; the quick
					// load then keeps the menu images and reloads only the language-specific
					// parts.
					if (isKeyPressed(1048576)) {
						langIndex = langSel;
						showMainMenu();
						startLoading(2, 8, 0, false, "", true);
						return;
					}
					if (isKeyPressed(65536)) {
						if (--langSel < 0) {
							langSel = langNames.length - 1;
						}
						return;
					}
					if (isKeyPressed(131072) && ++langSel >= langNames.length) {
						langSel = 0;
					}
					return;
				}
				return;
			}
			if (state == 2) {
				if (screenId == 0) {
					if (updateFade()) {
						drawMainMenu();
					}
					return;
				}
				if (screenId == 1) {
					if (updateFade()) {
						drawDifficultyMenu();
					}
					return;
				}
				if (screenId == 2) {
					if (updateFade()) {
						drawBackground(mainSel == 0 ? 0 : 1);
						drawTopBar(0, 5, 21);
						drawBottomBar(0, 5, 16);
						drawSongList();
						// The top bar is drawn again after the list, so items sliding past the top
						// stay underneath it.
						drawTopBar(0, 5, 21);
						softKeyFlags = 0;
						// Arrows show when there are songs below or above the selection.
						if (songSel < songCount - 1) {
							softKeyFlags |= 2;
						}
						if (songSel > 0) {
							softKeyFlags |= 1;
						}
						drawBottomBar(0, 5, 16);
					}
					return;
				}
				if (screenId == 3) {
					if (updateFade()) {
						drawSettings();
					}
					return;
				}
				if (screenId == 4) {
					if (updateFade()) {
						drawHelpMenu();
					}
					return;
				}
				if (screenId == 5) {
					if (updateFade()) {
						drawHelpPage();
					}
					return;
				}
				if (screenId == 6) {
					if (updateFade()) {
						drawAbout();
					}
					return;
				}
				if (screenId == 9 && updateFade()) {
					updateScan();
				}
			}
		}
	}

	public final void playerUpdate(Player source, String event, Object data) {
		if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
			deviceState = 0;
			// Losing the audio device marks looping music for a restart, which the menus carry out
			// once deviceState is no longer 0, and pauses a running song.
			if (player != null && playerLoop > 1) {
				playerSuspended = true;
			}
			if (state == 1 && !showResult && !paused) {
				pauseGame();
			}
		} else {
			if (!event.equals(PlayerListener.DEVICE_AVAILABLE)) {
				return;
			}
			deviceState = 2;
		}
	}

	private static void releaseMenuResources() {
		images = null;
		anims = null;
		texts = null;
	}

	public final void rootChanged(int change, String root) {
		// Any root change makes the next use of custom songs rescan.
		rootsDirty = true;
	}

	public final void run() {
		while (true) {
			if (!exitRequested) {
				// While hidden, no frame is drawn.
				if (suspended) {
					continue;
				}
				try {
					synchronized (this) {
						// Copies the key bits under the same lock the key callbacks use.
						pollKeys();
					}
					updateFrame();
					flushGraphics();
				} catch (Exception e) {}
				// Adds the time since the previous frame started. If a full frameDelay has passed,
				// the next frame starts at once and only the remainder is kept; otherwise it waits
				// out the rest, so a 10 ms frame waits 6 ms.
				accumFrame += System.currentTimeMillis() - lastFrameTime;
				lastFrameTime = System.currentTimeMillis();
				if (accumFrame >= frameDelay) {
					accumFrame %= frameDelay;
					continue;
				}
				synchronized (this) {
					try {
						wait(frameDelay - accumFrame);
					} catch (InterruptedException e) {}
				}
				accumFrame = 0L;
				continue;
			}
			// quit only once the player is no longer running
			if (player == null || player.getState() != Player.STARTED) {
				FF.quit();
				return;
			}
			// While the player still runs, each pass lays a faint black layer (0x10000000) over the
			// screen.
			fillScreen(268435456);
			flushGraphics();
		}
	}

	public final void saveOptions() {
		writeRecord("FF_OPTIONECORD", new byte[] { (byte) volume });
	}

	private static void writeRecord(String name, byte[] data) {
		if (data == null) {
			return;
		}
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// The data always sits in record 1: it is added when the store is empty and
			// overwritten after that.
			if (store.getNextRecordID() == 1) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {}
	}

	private void startFade(int frames) {
		// Fades always blend toward black.
		fadeDuration = frames;
		if (fadeDuration > 0) {
			fadeFrames = fadeDuration;
			fadeColor = 0;
		}
	}

	private void setBars(int titleId, int leftKeyId, int rightKeyId, int softKeyFlags) {
		this.titleId = titleId;
		this.leftKeyId = leftKeyId;
		this.rightKeyId = rightKeyId;
		this.softKeyFlags = softKeyFlags;
	}

	public final void showNotify() {
		suspended = false;
	}

	public final void start() {
		startTime = lastFrameTime = System.currentTimeMillis();
		new Thread(this).start();
	}

	public final void load() {
		loadOk = true;
		// Target 1 swaps the menu resources for the song's data and starts the game. Target 2 goes
		// back to the menu resources, keeping them when quick and reloading only the
		// language-specific parts.
		switch (nextState) {
			case 1:
				releaseMenuResources();
				setupLayout(1);
				loadGameData();
				if (loadOk) {
					startGame();
					return;
				}
				break;
			case 2:
				if (!quickLoad) {
					releaseGameData();
					setupLayout(2);
					loadMenuResources();
				} else {
					setupLayout(2);
				}
				reloadMenuResources();
				break;
			default:
				break;
		}
	}

	private static void pollKeys() {
		// keysPressed holds only presses since the last frame, so a press counts for exactly one
		// frame, while keysHeld follows the keys still down.
		keysHeld = keysDown;
		keysPressed = keysPending;
		keysReleased = 0;
		keysPending = 0;
	}
}
