/*
 * Runs the whole game on one canvas: it shows the splash screens and the language, main and
 * settings menus, loads every asset from the packed res.pak, parses level maps into tile grids and
 * entity lists, advances a fixed-step state machine, and paints the map, entities and HUD. The UI
 * callbacks commandAction, keyPressed and keyReleased only record a pending command or action, and
 * gameTick, called in a loop by run, consumes them. gameTick moves gameState through 0 intro, 1
 * slide, 5 ready, 2 play, 3 paused, 4 game over, 7 scripted sequence and 8 end, and advances the
 * virtual clock frameTime in 50 ms steps. The expected order is showLanguageMenu, then loadGame
 * and buildMenus once a language is chosen, then startLevel, which calls loadLevel and, through
 * it, buildMapImage. setTile and the camera methods depend on the tile map, the four map images
 * and the view sizes that those steps fill in.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements CommandListener, Runnable {
    /**
     * Read by buildMenus to decide whether the settings form gets a third vibration entry and
     * whether vibration can be enabled at all.
     */
    public static boolean vibrationSupported = false;
    /**
     * 250 and 251 are distinct from the Canvas game action codes and from the KEY_NUM0 value that
     * getGameAction also returns, so gameTick can tell a soft key apart from a movement or fire
     * action in pendingAction.
     */
    public static int leftSoftAction = 250;
    public static int rightSoftAction = 251;
    public static final String[] cheatCodes = {
        "1234567890",
        "0987654321"
    };
    public String cheatInput = "";
    /**
     * Indexed by screenState in drawLogoScreen, so it needs one entry for each name in
     * splashImageNames.
     */
    public static final int[] backgroundColors = { 0x000000, 0xffffff, 0x000000, 0x000000 };

    /**
     * Filled from tiles.prop in loadGame; isWalkable reads it only for cells inside the map.
     */
    public boolean[][] walkable; // indexed [tileType][layer]
    /**
     * Returned by isWalkable for any cell outside the map, so off-map cells count as not walkable;
     * layer must be 0, 1 or 2 for such queries.
     */
    private boolean[] defaultBlocked = {false, false, false};

    /**
     * Evaluated once at class initialization from the value vibrationSupported has then;
     * buildMenus recomputes it from the stored settings.
     */
    public static boolean vibrateEnabled = true & vibrationSupported;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;

    private Command backCommand, applyCommand, menuCommand;
    private List mainMenu, languageMenu;
    /**
     * Filled with localized text after a language is chosen; handleCommand identifies the selected
     * main menu entry by comparing its text with these, so the seven labels must differ from one
     * another.
     */
    private String[] menuLabels = {"", "", "", "", "", "", ""};
    /**
     * When false, the left soft key acts as FIRE instead of opening the main menu; buildMenus
     * clears it and the intro sets it again when a key is pressed on the splash screen.
     */
    private boolean menuActive = true;
    public HighScoreCanvas highScores;
    public static int screenState; // index into splashImageNames
    public Form settingsForm, aboutForm, helpForm;
    public ChoiceGroup settingsChoices;
    public Sprite logoImage;
    public boolean loaded = false;
    public boolean showHint = true;
    /**
     * Grows by screenWidth / 30 each tick in state 1: with a width of 176 that is 5 pixels, so the
     * slide ends once the offset reaches 180, after 36 ticks.
     */
    public int slideOffset = 0;
    /**
     * Advanced by gameTick rather than read from a system clock, and not advanced in state 3, so
     * every timer measured against it freezes while the game is paused.
     */
    public static long frameTime; // virtual clock
    public long stateStartTime;
    public long flickerTimer;
    public short tileWidthTenths = 160, tileHeightTenths = 160;
    public short viewWidth, viewHeight;
    public short viewX, viewY;
    public short screenWidth, screenHeight;
    public short offsetX, offsetY, hudHeight;
    public byte mapCols, mapRows;
    public int arrowX;
    public boolean arrowOnLeft = true;
    public Random random;
    public Font font;
    public Sprite arrowImage, spriteSheet, panelImage, portraitImage, readyImage, gameOverImage, pausedImage, anyKeyImage, cannonballImage, skipImage, nextImage, exitImage;
    public Sprite[] digitSprites, tileSprites, breakSprites, fuseSprites, turretSprites, explosionSprites, deedeeSprites;
    public Sprite[][] floorTiles;
    /**
     * Game action currently held, or -1 for none; keyPressed sets it, keyReleased clears it only
     * when the released key maps to the same action, and hero.act receives it each tick.
     */
    public int pendingAction;
    public Sprite[][] flyerSprites, dexterSprites;
    private DexterMidlet midlet;
    /**
     * Both indexed [x][y] in tiles. overlayMap holds the item hidden under a cell; 61 marks a cell
     * with nothing hidden.
     */
    public byte[][] tileMap, overlayMap;
    /**
     * 0 intro, 1 slide, 2 play, 3 paused, 4 game over, 5 ready, 7 scripted sequence and 8 end, as
     * handled by gameTick and paint.
     */
    public byte gameState;
    public byte levelIndex;
    /**
     * scoreChunk counts points toward the next extra coin; addEffect grants one at 250000 and then
     * resets it.
     */
    private int scoreTotal = 0;
    private int scoreChunk;
    /**
     * Serves as the life count: onDeath takes one, and going below zero ends the game.
     */
    public byte coinCount;
    /**
     * Pixel position of the level exit, or -1 in both entries when the map has no exit tile.
     */
    public short[] exitPosition = new short[2];
    public Display display;
    public int languageIndex;
    public boolean loadingScreen;
    /**
     * Written by commandAction on the UI thread and taken by gameTick, so menu commands are
     * handled on the game thread between ticks.
     */
    public Command pendingCommand;
    public Displayable pendingDisplayable;
    public boolean paused = false;
    /**
     * Pixel width and height of the first column and row of map images; buildMapImage sets them
     * and every tile drawing divides by them to pick an image.
     */
    public int tileShiftX, tileShiftY;
    /**
     * Pre-rendered map split into a 2x2 grid of images, indexed [column part][row part].
     */
    public Image[][] mapImages;
    public int mapWidthPx, mapHeightPx;
    /**
     * Both are reset to zero at the start of each tick, so the score bonus they scale applies only
     * to reveals or pickups within the same tick.
     */
    private int revealCount = 0;
    private int pickupCounter = 0;
    /**
     * Indices used elsewhere: 0 on the menus, 3 on game over, 5 for item pickups, 6 on level
     * completion, 7 and 8 as the background of a level without or with enemies.
     */
    public static final String[] musicNames = {"theme", "communicator", "bomb_explodes", "die", "monster_dies", "powerup", "finish_level", "normal_bg", "boss_bg"};
    public static Player[] musicPlayers = new Player[musicNames.length];
    public static Player currentPlayer;
    public static int[] musicVolumes = {100, 100, 100, 100, 100, 100, 100, 100, 100};
    public static boolean[] musicLoaded = new boolean[musicNames.length];
    /**
     * playMusic plays a track of category 1 only when music is enabled and a track of category 0
     * only when sounds are enabled.
     */
    public static int soundCategory = 0;
    public static int musicCategoryOn = 1;
    public static int[] musicCategory = {1, 0, 0, 0, 0, 0, 0, 1, 1};
    /**
     * Last index passed to playMusic with loop mode 0; showNotify and resumeGame start it again.
     */
    private static int currentMusic = 0;
    /**
     * cameraX and cameraY are added to world pixel coordinates to get screen coordinates;
     * cameraRight and cameraBottom are the screen positions of the map's right and bottom edges;
     * the focus is the world point the camera follows.
     */
    public int cameraX, cameraY, cameraRight, cameraBottom, cameraFocusX, cameraFocusY;
    /**
     * Parallel to resourceNames: entry i holds the bytes of the resource named at index i in
     * res.pak.
     */
    public static byte[][] resourceData;
    public static String[] resourceNames;

    /**
     * The list index becomes languageIndex, which loadGame, loadLogo and handleCommand map as 0
     * English, 1 Spanish and 2 Portuguese, so the entry order must stay fixed.
     */
    public final void showLanguageMenu() {
        String[] entries = {"English", "Español", "Português"};
        Image icon;
        try {
            icon = Image.createImage("/dexter_logo.png");
            Image[] iconArr = {icon, icon, icon};
            languageMenu = new List("", List.IMPLICIT, entries, iconArr);
        } catch (Exception e) {
            // If the icon cannot be loaded the same list is built without images.
            languageMenu = new List("", List.IMPLICIT, entries, null);
        }
        // The selection arrives in commandAction as List.SELECT_COMMAND, and handleCommand
        // recognizes it by checking that the language list is the current screen.
        languageMenu.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(languageMenu);
    }

    /**
     * Called by the platform each time the canvas becomes visible. Because paint draws the HUD
     * panel only when hudDirty is set, the flag must be raised here to redraw it.
     */
    public final void showNotify() {
        hudDirty = true;
        // In play and in the ready state the music is left alone; elsewhere the last background
        // track is restarted and the state timer reset.
        if (gameState != 2 && gameState != 5) {
            playMusic(currentMusic, 1);
            stateStartTime = frameTime;
        }
    }

    /**
     * Hiding the canvas pauses the game; pauseGame enters state 3 only from play or ready but
     * stops music in every state.
     */
    public final void hideNotify() {
        if (!paused) {
            pauseGame();
            paused = false;
        }
    }
    /**
     * Each character minus 48 indexes digitSprites, so the string may contain only the digits 0 to
     * 9. Digits are placed 5 pixels apart: "120" is drawn at x, x + 5 and x + 10.
     */
    private void drawNumber(Graphics g, String numStr, int x, int y) {
        int len = numStr.length();
        int pos = x;
        for (int i = 0; i < len; i++) {
            digitSprites[(numStr.charAt(i) - 48)].draw(g, pos, y);
            pos += 5;
        }
    }

    /**
     * Each unit of value is 250 points: a value of 40 gives 10000. The floating number shown by
     * paint is the points value, not the value passed in.
     */
    public final void addEffect(int value, int x, int y) {
        int points = 250 * value;
        effects.addElement(new Effect(points, x, y));
        scoreTotal += points;
        scoreChunk += points;
        // Any excess over 250000 is dropped: a chunk of 245000 plus 10000 reaches 255000, grants
        // one coin and restarts at 0.
        if (scoreChunk >= 250000) {
            coinCount++;
            scoreChunk = 0;
        }
        hudDirty = true;
    } 

    /**
     * Every failure is caught and reported through showError, leaving loaded false, so gameTick
     * calls this again before the first level starts. The packed resources must be read before
     * anything calls openResource, and the static game references must be set before the hero is
     * created.
     */
    private void loadGame() throws Exception {
        try {
            System.gc();
            Flyer.game = this;
            loadResources();
            loadMusic();
            highScores = new HighScoreCanvas(midlet);
            Sprite numSheet = new Sprite("numbers.png");
            digitSprites = new Sprite[10];
            for (int i = 0; i < 10; i++) {
                digitSprites[i] = new Sprite(numSheet, i, 0, 5, 7);
            }
            // The HUD takes a 16 pixel strip at the bottom: with the 176x208 screen set in the
            // constructor, the view is 176x192, its half sizes 88x96, and the panel is drawn at
            // clipBottom = 192.
            offsetX = 8;
            offsetY = 8;
            hudHeight = 16;
            screenRight = screenWidth;
            viewWidth = screenWidth;
            viewHeight = (short) (screenHeight - hudHeight);
            viewX = 0;
            viewY = 0;
            halfViewWidth = (short) (viewWidth / 2);
            halfViewHeight = (short) (viewHeight / 2);
            clipX = viewX;
            clipBottom = (short) (viewY + viewHeight);
            random = new Random();
            // tiles.prop holds two shorts, the tile count and the layer count, then one byte per
            // tile and layer, all layers of a tile in a row; any nonzero byte means walkable.
            DataInputStream dis = new DataInputStream(openResource("tiles.prop"));
            short nTiles = dis.readShort();
            short nLayers = dis.readShort();
            this.walkable = new boolean[nTiles][nLayers];
            for (byte t = 0; t < nTiles; t++) {
                for (byte l = 0; l < nLayers; l++) {
                    this.walkable[t][l] = dis.readByte() != 0;
                }
            }
            dis.close();
            System.gc();
            // The sprite sheets are held only long enough to build their frames; spriteSheet is
            // cleared after each one, and System.gc is called between large loads.
            this.spriteSheet = new Sprite("tiles.png");
            System.gc();
            // tiles.png has two rows of 29 frames: row 0 becomes ids 0 to 28 and row 1 ids 29 to
            // 57, the same ids stored in tileMap and drawn by buildMapImage and setTile.
            this.tileSprites = new Sprite[58];
            for (byte i = 0; i < 29; i++) {
                tileSprites[i] = new Sprite(this.spriteSheet, i, 0, 16, 16);
            }
            for (byte i = 29; i < 58; i++) {
                tileSprites[i] = new Sprite(this.spriteSheet, i - 29, 1, 16, 16);
            }
            this.spriteSheet = null;
            // Break frames are tiles 25 to 27 and fuse frames tiles 22 to 24, the same ids as
            // breakTileIds and fuseTileIds at the end of the class.
            this.breakSprites = new Sprite[3];
            this.breakSprites[0] = tileSprites[25];
            this.breakSprites[1] = tileSprites[26];
            this.breakSprites[2] = tileSprites[27];
            this.fuseSprites = new Sprite[3];
            this.fuseSprites[0] = tileSprites[22];
            this.fuseSprites[1] = tileSprites[23];
            this.fuseSprites[2] = tileSprites[24];
            // Two sets of seven floor frames from the second row of the tile sheet, each taken in
            // the order of its first, fifth, second, third, fourth, sixth and seventh tile.
            this.floorTiles = new Sprite[2][7];
            this.floorTiles[0][0] = tileSprites[29];
            this.floorTiles[0][1] = tileSprites[33];
            this.floorTiles[0][2] = tileSprites[30];
            this.floorTiles[0][3] = tileSprites[31];
            this.floorTiles[0][4] = tileSprites[32];
            this.floorTiles[0][5] = tileSprites[34];
            this.floorTiles[0][6] = tileSprites[35];
            this.floorTiles[1][0] = tileSprites[36];
            this.floorTiles[1][1] = tileSprites[40];
            this.floorTiles[1][2] = tileSprites[37];
            this.floorTiles[1][3] = tileSprites[38];
            this.floorTiles[1][4] = tileSprites[39];
            this.floorTiles[1][5] = tileSprites[41];
            this.floorTiles[1][6] = tileSprites[42];
            System.gc();
            this.spriteSheet = new Sprite("turret.png");
            this.turretSprites = new Sprite[11];
            for (byte i = 0; i < 11; i++) {
                turretSprites[i] = new Sprite(this.spriteSheet, i, 0, 32, 32);
            }
            this.spriteSheet = null;
            this.spriteSheet = new Sprite("explosion.png");
            this.explosionSprites = new Sprite[3];
            for (byte i = 0; i < 3; i++) {
                explosionSprites[i] = new Sprite(this.spriteSheet, i, 0, 12, 12);
            }
            this.spriteSheet = null;
            this.spriteSheet = new Sprite("deedee.png");
            this.deedeeSprites = new Sprite[12];
            for (byte i = 0; i < 12; i++) {
                deedeeSprites[i] = new Sprite(this.spriteSheet, i, 0, 16, 32);
            }
            this.spriteSheet = null;
            spriteSheet = new Sprite("flyer.png");
            // Set 0 has five frames from flyer.png; set 1 has eleven from robot.png, with sheet
            // columns 4 to 7 placed before columns 2 and 3.
            flyerSprites = new Sprite[2][];
            flyerSprites[0] = new Sprite[5];
            flyerSprites[0][0] = new Sprite(spriteSheet, 0, 0, 16, 16);
            flyerSprites[0][1] = new Sprite(spriteSheet, 1, 0, 16, 16);
            flyerSprites[0][2] = new Sprite(spriteSheet, 2, 0, 16, 16);
            flyerSprites[0][3] = new Sprite(spriteSheet, 3, 0, 16, 16);
            flyerSprites[0][4] = new Sprite(spriteSheet, 4, 0, 16, 16);
            spriteSheet = null;
            spriteSheet = new Sprite("robot.png");
            flyerSprites[1] = new Sprite[11];
            flyerSprites[1][0] = new Sprite(spriteSheet, 0, 0, 16, 16);
            flyerSprites[1][1] = new Sprite(spriteSheet, 1, 0, 16, 16);
            flyerSprites[1][2] = new Sprite(spriteSheet, 4, 0, 16, 16);
            flyerSprites[1][3] = new Sprite(spriteSheet, 5, 0, 16, 16);
            flyerSprites[1][4] = new Sprite(spriteSheet, 6, 0, 16, 16);
            flyerSprites[1][5] = new Sprite(spriteSheet, 7, 0, 16, 16);
            flyerSprites[1][6] = new Sprite(spriteSheet, 2, 0, 16, 16);
            flyerSprites[1][7] = new Sprite(spriteSheet, 3, 0, 16, 16);
            flyerSprites[1][8] = new Sprite(spriteSheet, 8, 0, 16, 16);
            flyerSprites[1][9] = new Sprite(spriteSheet, 9, 0, 16, 16);
            flyerSprites[1][10] = new Sprite(spriteSheet, 10, 0, 16, 16);
            spriteSheet = null;
            System.gc();
            spriteSheet = new Sprite("dextor.png");
            dexterSprites = new Sprite[3][];
            // The array order differs from the sheet: columns 3 to 5 come first, then 0 to 2, then
            // 9 to 11, then 6 to 8, then column 12; the set taken from mandark.png follows the
            // same pattern and adds columns 13 to 15.
            dexterSprites[0] = new Sprite[13];
            dexterSprites[0][0] = new Sprite(spriteSheet, 3, 0, 16, 16);
            dexterSprites[0][1] = new Sprite(spriteSheet, 4, 0, 16, 16);
            dexterSprites[0][2] = new Sprite(spriteSheet, 5, 0, 16, 16);
            dexterSprites[0][3] = new Sprite(spriteSheet, 0, 0, 16, 16);
            dexterSprites[0][4] = new Sprite(spriteSheet, 1, 0, 16, 16);
            dexterSprites[0][5] = new Sprite(spriteSheet, 2, 0, 16, 16);
            dexterSprites[0][6] = new Sprite(spriteSheet, 9, 0, 16, 16);
            dexterSprites[0][7] = new Sprite(spriteSheet, 10, 0, 16, 16);
            dexterSprites[0][8] = new Sprite(spriteSheet, 11, 0, 16, 16);
            dexterSprites[0][9] = new Sprite(spriteSheet, 6, 0, 16, 16);
            dexterSprites[0][10] = new Sprite(spriteSheet, 7, 0, 16, 16);
            dexterSprites[0][11] = new Sprite(spriteSheet, 8, 0, 16, 16);
            dexterSprites[0][12] = new Sprite(spriteSheet, 12, 0, 16, 16);
            spriteSheet = null;
            spriteSheet = new Sprite("mandark.png");
            dexterSprites[1] = new Sprite[16];
            dexterSprites[1][0] = new Sprite(spriteSheet, 3, 0, 16, 32);
            dexterSprites[1][1] = new Sprite(spriteSheet, 4, 0, 16, 32);
            dexterSprites[1][2] = new Sprite(spriteSheet, 5, 0, 16, 32);
            dexterSprites[1][3] = new Sprite(spriteSheet, 0, 0, 16, 32);
            dexterSprites[1][4] = new Sprite(spriteSheet, 1, 0, 16, 32);
            dexterSprites[1][5] = new Sprite(spriteSheet, 2, 0, 16, 32);
            dexterSprites[1][6] = new Sprite(spriteSheet, 9, 0, 16, 32);
            dexterSprites[1][7] = new Sprite(spriteSheet, 10, 0, 16, 32);
            dexterSprites[1][8] = new Sprite(spriteSheet, 11, 0, 16, 32);
            dexterSprites[1][9] = new Sprite(spriteSheet, 6, 0, 16, 32);
            dexterSprites[1][10] = new Sprite(spriteSheet, 7, 0, 16, 32);
            dexterSprites[1][11] = new Sprite(spriteSheet, 8, 0, 16, 32);
            dexterSprites[1][12] = new Sprite(spriteSheet, 12, 0, 16, 32);
            dexterSprites[1][13] = new Sprite(spriteSheet, 13, 0, 16, 32);
            dexterSprites[1][14] = new Sprite(spriteSheet, 14, 0, 16, 32);
            dexterSprites[1][15] = new Sprite(spriteSheet, 15, 0, 16, 32);
            spriteSheet = null;
            System.gc();
            this.cannonballImage = new Sprite("cannonball.png");
            this.portraitImage = new Sprite("portraits.png");
            this.panelImage = new Sprite("panel.png");
            // The text images are chosen by languageIndex: 2 loads the _ptbr files, 1 the _es
            // files, and any other value the unsuffixed ones.
            if (this.languageIndex == 2) {
                this.anyKeyImage = new Sprite("anykey_ptbr.png");
                this.exitImage = new Sprite("exit_ptbr.png");
                this.gameOverImage = new Sprite("gameover_ptbr.png");
                this.nextImage = new Sprite("next_ptbr.png");
                this.pausedImage = new Sprite("paused_ptbr.png");
                this.readyImage = new Sprite("ready_ptbr.png");
                this.skipImage = new Sprite("skip_ptbr.png");
            } else if (this.languageIndex == 1) {
                this.anyKeyImage = new Sprite("anykey_es.png");
                this.exitImage = new Sprite("exit_es.png");
                this.gameOverImage = new Sprite("gameover_es.png");
                this.nextImage = new Sprite("next_es.png");
                this.pausedImage = new Sprite("paused_es.png");
                this.readyImage = new Sprite("ready_es.png");
                this.skipImage = new Sprite("skip_es.png");
            } else {
                this.anyKeyImage = new Sprite("anykey.png");
                this.exitImage = new Sprite("exit.png");
                this.gameOverImage = new Sprite("gameover.png");
                this.nextImage = new Sprite("next.png");
                this.pausedImage = new Sprite("paused.png");
                this.readyImage = new Sprite("ready.png");
                this.skipImage = new Sprite("skip.png");
            }
            // A failure to load the arrow is only printed, so loading continues without it.
            try {
                this.arrowImage = new Sprite("arrow.png");
            } catch (Exception e) {
                if (this.arrowImage == null) {
                    System.out.println("Couldn't load arrow.png");
                }
            }
            // The application property ms-skPos set to "1" moves the soft key arrow to the right
            // edge of the screen; any other value or no property keeps it at x = 0.
            String skPos = midlet.getAppProperty("ms-skPos");
            if (skPos != null && skPos.trim().equals("1")) {
                this.arrowOnLeft = false;
                this.arrowX = this.screenWidth - this.arrowImage.width;
                // both soft keys end up mapped to the right soft key's action
                leftSoftAction = rightSoftAction;
                rightSoftAction = leftSoftAction;
            } else {
                this.arrowX = 0;
            }
            System.gc();
            // These static references must be set before the hero is created below.
            GridUnit.setGame(this);
            Pickup.game = this;
            Explosion.setWorld(this);
            GameScreen2.setGame(this);
            this.hero = new GridUnit((byte) 0);
            this.loaded = true;
        } catch (Exception ex) {
            DexterMidlet.showError("Ex in loadgame: " + ex.toString());
        }
    }

    /**
     * Coordinates are in tiles. For example, isWalkable(1, -1, 3) returns defaultBlocked[1], which
     * is false, without reading tileMap.
     */
    public final boolean isWalkable(byte layer, int x, int y) {
        if (x < 0 || y < 0 || x >= mapCols || y >= mapRows) return defaultBlocked[layer];
        return walkable[tileMap[x][y]][layer];
    }

    /**
     * With full false only the end screen is shown and the theme restarted; with true the splash
     * is shown, the menu icons, settings, forms and main list are built, and the stored settings
     * are loaded.
     */
    private void buildMenus(boolean full) throws Exception {
        // The map images are dropped so that their memory is available while the menus are built.
        this.mapImages = null;
        removeCommand(menuCommand);
        menuActive = false;
        if (!full) {
            loadLogo(3);
        } else {
            loadLogo(0);
            // The splash is painted now, before the slower icon and record store work, so it
            // appears while that work runs.
            loadingScreen = false;
            repaint();
            serviceRepaints();
            Sprite iconSheet = new Sprite("icons.png");
            Image[] menuIcons = new Image[7];
                menuIcons[0] = Sprite.frameImage(iconSheet, 0, 0, 12, 12);
                menuIcons[1] = Sprite.frameImage(iconSheet, 1, 0, 12, 12);
                menuIcons[2] = Sprite.frameImage(iconSheet, 2, 0, 12, 12);
                menuIcons[3] = Sprite.frameImage(iconSheet, 3, 0, 12, 12);
                menuIcons[4] = Sprite.frameImage(iconSheet, 4, 0, 12, 12);
                menuIcons[5] = Sprite.frameImage(iconSheet, 5, 0, 12, 12);
                menuIcons[6] = Sprite.frameImage(iconSheet, 6, 0, 12, 12);
            // The vibration icon is included only when the device supports vibration, matching the
            // length of the settings label array below.
            Image[] optionIcons = new Image[vibrationSupported ? 3 : 2];
            optionIcons[0] = Sprite.frameImage(iconSheet, 7, 0, 12, 12);
            optionIcons[1] = Sprite.frameImage(iconSheet, 8, 0, 12, 12);
            if (vibrationSupported) {
                optionIcons[2] = Sprite.frameImage(iconSheet, 9, 0, 12, 12);
            }
            RecordStore rs = null;
            try {
                // Settings record 1 is a single byte: bit 1 music, bit 2 sound, bit 4 vibration.
                // It is created with defaults on first run. On any failure the static defaults
                // stay, and the store is closed.
                rs = RecordStore.openRecordStore("settings", true);
                byte[] settings;
                if (rs.getNumRecords() == 0) {
                    settings = new byte[1];
                    settings[0] = 3; // music+sound enabled
                    if (vibrationSupported) settings[0] = (byte)(settings[0] | 4); // vibration enabled
                    rs.addRecord(settings, 0, 1);
                } else {
                    settings = rs.getRecord(1);
                }
                rs.closeRecordStore();
                musicEnabled = (settings[0] & 1) == 1;
                soundEnabled = (settings[0] & 2) == 2;
                vibrateEnabled = vibrationSupported & ((settings[0] & 4) == 4);
            } catch (Exception ex) {
                try { rs.closeRecordStore(); } catch (Exception e) {}
            }
            aboutForm = new Form(Strings.get(48));
            aboutForm.append(Strings.get(53));
            aboutForm.addCommand(backCommand);
            aboutForm.setCommandListener(this);
            helpForm = new Form(Strings.get(49));
            helpForm.append(Strings.get(54));
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);
            settingsForm = new Form(Strings.get(47));
            // The settings entries are indexed 0 music, 1 sound and 2 vibration, the same indices
            // handleCommand reads when settings are applied.
            String[] settingsLabels = vibrationSupported ? new String[]{Strings.get(55), Strings.get(56), Strings.get(57)} : new String[]{Strings.get(55), Strings.get(56)};
            settingsChoices = new ChoiceGroup("", Choice.MULTIPLE, settingsLabels, optionIcons);
            settingsChoices.setSelectedIndex(0, musicEnabled);
            settingsChoices.setSelectedIndex(1, soundEnabled);
            if (vibrationSupported) {
                settingsChoices.setSelectedIndex(2, vibrateEnabled);
            }
            settingsForm.append(settingsChoices);
            settingsForm.addCommand(applyCommand);
            settingsForm.setCommandListener(this);
            // Entries are told apart by their text, which handleCommand compares against
            // menuLabels.
            mainMenu = new List(Strings.get(43), Choice.IMPLICIT, menuLabels, menuIcons);
            mainMenu.setCommandListener(this);
        }
        // Loop mode 0 also records the theme as currentMusic, so showNotify restarts it when the
        // canvas is shown again.
        playMusic(0, 0);
    }

    /**
     * The stage is an index into splashImageNames, except that stage 1 uses a logo for the current
     * language. Loading problems are ignored, and each call returns the game to the intro state
     * with screenState set to stage.
     */
    private void loadLogo(int stage) {
        if (logoImage != null) {
            logoImage = null;
            System.gc();
        }
        try {
            if (stage == 1) {
                if (languageIndex == 2) {
                    logoImage = new Sprite("brand_logo_ptbr.png");
                } else if (languageIndex == 1) {
                    logoImage = new Sprite("brand_logo_es.png");
                } else {
                    logoImage = new Sprite("brand_logo.png");
                }
            } else {
                logoImage = new Sprite(splashImageNames[stage]);
            }
        } catch (Exception ex) {
            // ignore
        }
        // Calling this always returns the game to the intro state, whatever state it was in.
        gameState = 0;
        screenState = stage;
    }

    /**
     * Record 1 layout, 11 bytes: level, lives, heart, bombs, range, speed, a hint bitmask byte
     * (heart 1, bomb 2, range 4, speed 8, key 16, switch 32), then an int score. The loader in
     * handleCommand reads the same order. A failed save leaves the previous record.
     */
    private void saveGame() {
        RecordStore rs = null;
        try {
            // The store is created on first use, so the first save adds a record and later saves
            // overwrite it.
            rs = RecordStore.openRecordStore("save", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(levelIndex);
            dos.writeByte(lifeLevel);
            dos.writeByte(heartLevel);
            dos.writeByte(bombLevel);
            dos.writeByte(rangeLevel);
            dos.writeByte(speedLevel);
            byte hintMask = 0;
            if (hintHeart) hintMask = (byte)(hintMask | 1);
            if (hintBomb) hintMask = (byte)(hintMask | 2);
            if (hintRange) hintMask = (byte)(hintMask | 4);
            if (hintSpeed) hintMask = (byte)(hintMask | 8);
            if (hintKey) hintMask = (byte)(hintMask | 16);
            if (hintSwitch) hintMask = (byte)(hintMask | 32);
            dos.writeByte(hintMask);
            dos.writeInt(scoreTotal);
            byte[] data = baos.toByteArray();
            baos.close();
            dos.close();
            // In a new record store the first added record gets id 1, which is the id setRecord
            // and the loader in handleCommand use.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            // The store is closed on a failed write too.
            try { rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    /**
     * Intro stages are drawn centered on their background colour; the slide state draws the splash
     * logo on black, moved right by slideOffset.
     */
    private void drawLogoScreen(Graphics g) {
        switch (gameState) {
            case 0: // intro
                g.setColor(backgroundColors[screenState]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The logo is clamped to the top left when it is larger than the screen: a logo
                // 200 pixels wide on 176 gives (176 - 200) >> 1 = -12, which becomes 0.
                int x = (screenWidth - logoImage.width) >> 1;
                int y = (screenHeight - logoImage.height) >> 1;
                if (x < 0) x = 0;
                if (y < 0) y = 0;
                logoImage.draw(g, x, y);
                // The key hint appears only on the splash stage, and the localized message only on
                // the end screen.
                if (screenState == 2 && showHint) {
                    anyKeyImage.draw(g, 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (screenState == 3) {
                    g.setColor(0xff0000);
                    g.drawString(Strings.get(68), screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP);
                }
                return;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Once the offset exceeds the screen width the logo would be fully off screen, so
                // it is no longer drawn.
                if (slideOffset <= screenWidth) {
                    logoImage.draw(g, (screenWidth / 2) + slideOffset, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Enters the ready state with the given life count and level, spawns the hero at a provisional
     * position, and loads the level, which respawns the hero at its start tile and recenters the
     * camera.
     */
    private void startLevel(byte level, byte coins) throws Exception {
        GameScreen2.clearStack();
        gameState = 5;
        coinCount = coins;
        levelIndex = level;
        hero.spawn(16, 16, heartLevel, bombLevel, rangeLevel, speedLevel);
        setCamera(hero.pos[0] + this.offsetX, hero.pos[1] + this.offsetY);
        loadLevel(levelIndex);
        // With this command on the main list, returning from the menu to the game resumes it.
        mainMenu.addCommand(menuCommand);
        stateStartTime = frameTime;
    }


    /**
     * A new game starts with health 0, one of each bomb, range and speed level, two lives, all
     * item hints enabled, score 0 and level 0.
     */
    private void resetProgress() {
        heartLevel = 0;
        bombLevel = 1;
        rangeLevel = 1;
        speedLevel = 1;
        lifeLevel = 2;
        hintHeart = true;
        hintBomb = true;
        hintRange = true;
        hintSpeed = true;
        hintKey = true;
        hintSwitch = true;
        scoreTotal = 0;
        levelIndex = 0;
    }

    /**
     * Runs on the UI thread and only records the command; a second command arriving before the
     * next tick replaces the first.
     */
    public final void commandAction(Command c, Displayable d) {
        pendingCommand = c;
        pendingDisplayable = d;
    }

    /**
     * Runs on the game thread from gameTick. Every exception, including a failed language load, is
     * ignored here, so a failed step leaves the current screen in place.
     */
    private void handleCommand(Command c) {
        try {
            if (c == backCommand) {
                Display.getDisplay(midlet).setCurrent(mainMenu);
                return;
            }
            if (c == menuCommand) {
                // Leaving the menu resumes a paused game before the canvas is shown again.
                if (gameState == 3) resumeGame();
                Display.getDisplay(midlet).setCurrent(this);
                return;
            }
            if (c == applyCommand) {
                // Nothing is written or restarted unless at least one entry differs from the
                // current setting.
                boolean settingsChanged = settingsChoices.isSelected(0) != musicEnabled || settingsChoices.isSelected(1) != soundEnabled;
                if (vibrationSupported) {
                    settingsChanged |= settingsChoices.isSelected(2) != vibrateEnabled;
                }
                if (settingsChanged) {
                    musicEnabled = settingsChoices.isSelected(0);
                    soundEnabled = settingsChoices.isSelected(1);
                    if (vibrationSupported) {
                        vibrateEnabled = settingsChoices.isSelected(2);
                    }
                    try {
                        RecordStore rs = RecordStore.openRecordStore("settings", true);
                        byte[] settings = new byte[1];
                        if (musicEnabled) settings[0] = (byte)(settings[0] | 1);
                        if (soundEnabled) settings[0] = (byte)(settings[0] | 2);
                        if (vibrationSupported && vibrateEnabled) settings[0] = (byte)(settings[0] | 4);
                        rs.setRecord(1, settings, 0, 1);
                        rs.closeRecordStore();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // With music on, the theme restarts on the splash screen, and during play or
                    // pause the boss or normal background is chosen by whether enemies remain.
                    if (!musicEnabled) {
                        stopAllMusic();
                    } else if (gameState == 0 && screenState == 2) {
                        playMusic(0, 1);
                    } else if (gameState == 2 || gameState == 3) {
                        if (this.enemies.size() != 0) {
                            playMusic(8, 0);
                        } else {
                            playMusic(7, 0);
                        }
                    }
                }
                Display.getDisplay(midlet).setCurrent(mainMenu);
                return;
            }
            // Anything that is not a list selection has already been handled above or is ignored.
            if (c != List.SELECT_COMMAND) return;
            // Choosing a language loads its strings, builds the commands and menu labels from
            // them, then loads the game and builds the menus, in that order, because the menus use
            // the localized labels and the loaded music.
            if (Display.getDisplay(midlet).getCurrent().equals(languageMenu)) {
                languageIndex = languageMenu.getSelectedIndex();
                Display.getDisplay(midlet).setCurrent(this);
                loadingScreen = true;
                repaint();
                serviceRepaints();
                if (languageIndex == 2) {
                    Strings.load("/ptbr.bin");
                } else if (languageIndex == 1) {
                    Strings.load("/es.bin");
                } else {
                    Strings.load("/local.bin");
                }
                // All three commands take the same string and the BACK type; handleCommand tells
                // them apart by object identity.
                backCommand = new Command(Strings.get(52), Command.BACK, 1);
                applyCommand = new Command(Strings.get(52), Command.BACK, 1);
                menuCommand = new Command(Strings.get(52), Command.BACK, 1);
                menuLabels[0] = Strings.get(44);
                menuLabels[1] = Strings.get(45);
                menuLabels[2] = Strings.get(46);
                menuLabels[3] = Strings.get(47);
                menuLabels[4] = Strings.get(48);
                menuLabels[5] = Strings.get(49);
                menuLabels[6] = Strings.get(50);
                loadGame();
                buildMenus(true);
                Display.getDisplay(midlet).setCurrent(this);
                return;
            }
            // The main menu entry is identified by its text rather than by its index.
            String label = mainMenu.getString(mainMenu.getSelectedIndex());
            if (label.equals(menuLabels[1])) {
                // After a game over this entry restarts the current level with the remaining lives
                // and a zero score, with messages suppressed while the level starts.
                if (gameState == 4) {
                    GameScreen2.messagesEnabled = false;
                    startLevel(levelIndex, lifeLevel);
                    scoreTotal = 0;
                    GameScreen2.messagesEnabled = true;
                    Display.getDisplay(midlet).setCurrent(this);
                    return;
                }
                DataInputStream dis = null;
                RecordStore rs = null;
                try {
                    // Reads the layout written by saveGame. A missing store or a short record
                    // throws, and the progress is then reset to a new game.
                    rs = RecordStore.openRecordStore("save", false);
                    dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    rs.closeRecordStore();
                    rs = null;
                    levelIndex = dis.readByte();
                    lifeLevel = dis.readByte();
                    heartLevel = dis.readByte();
                    bombLevel = dis.readByte();
                    rangeLevel = dis.readByte();
                    speedLevel = dis.readByte();
                    byte hintMask = dis.readByte();
                    hintHeart = (hintMask & 1) == 1;
                    hintBomb = (hintMask & 2) == 2;
                    hintRange = (hintMask & 4) == 4;
                    hintSpeed = (hintMask & 8) == 8;
                    hintKey = (hintMask & 16) == 16;
                    hintSwitch = (hintMask & 32) == 32;
                    scoreTotal = dis.readInt();
                } catch (Exception ex) {
                    resetProgress();
                }
                if (dis != null) dis.close();
                if (rs != null) rs.closeRecordStore();
                // From the splash screen the game goes through the slide state first; from any
                // other state the flag makes the next tick restart the level.
                if (gameState == 0 && screenState == 2) {
                    gameState = 1;
                } else {
                    restartLevel = true;
                }
                Display.getDisplay(midlet).setCurrent(this);
                return;
            } else if (label.equals(menuLabels[0])) {
                resetProgress();
                if (gameState == 0 && screenState == 2) {
                    gameState = 1;
                } else {
                    restartLevel = true;
                }
                Display.getDisplay(midlet).setCurrent(this);
                return;
            } else if (label.equals(menuLabels[2])) {
                // The high score screen is given the main list to return to afterwards.
                highScores.returnTo(mainMenu);
                return;
            } else if (label.equals(menuLabels[3])) {
                Display.getDisplay(midlet).setCurrent(settingsForm);
                return;
            } else if (label.equals(menuLabels[4])) {
                Display.getDisplay(midlet).setCurrent(aboutForm);
                return;
            } else if (label.equals(menuLabels[5])) {
                Display.getDisplay(midlet).setCurrent(helpForm);
                return;
            } else if (label.equals(menuLabels[6])) {
                DexterMidlet.quit();
                return;
            }
        } catch (Exception ex) {
            // ignore
        }
    }
    
    /**
     * Clears all entities, then reads <lvl>.map: two ints for columns and rows, one byte per cell
     * with x in the outer loop, a block of four-byte entries that is skipped, then a count of
     * object records. Every failure, including an unknown object type, is reported through
     * showError.
     */
    private void loadLevel(short lvl) throws Exception {
        try {
            System.gc();
            hudDirty = true;
            // The entity lists and the boss are cleared before parsing, because the map fills them
            // again.
            this.pickups.removeAllElements();
            System.gc();
            this.enemies.removeAllElements();
            System.gc();
            this.hazards.removeAllElements();
            System.gc();
            this.flyers.removeAllElements();
            System.gc();
            this.switches.removeAllElements();
            System.gc();
            this.effects.removeAllElements();
            System.gc();
            this.markedTiles.removeAllElements();
            System.gc();
            this.boss = null;
            System.gc();
            exitOpen = false;
            DataInputStream dis = new DataInputStream(openResource(lvl + ".map"));
            // The sizes are stored as bytes, so the counts read from the file must fit in a byte.
            mapCols = (byte) dis.readInt();
            mapRows = (byte) dis.readInt();
            if (tileMap != null) {
                for (int i = 0; i < tileMap.length; i++) {
                    if (tileMap[i] != null) {
                        tileMap[i] = null;
                        System.gc();
                    }
                }
                tileMap = null;
                System.gc();
            }
            if (overlayMap != null) {
                for (int i = 0; i < overlayMap.length; i++) {
                    if (overlayMap[i] != null) {
                        overlayMap[i] = null;
                        System.gc();
                    }
                }
                overlayMap = null;
                System.gc();
            }
            tileMap = new byte[mapCols][mapRows];
            overlayMap = new byte[mapCols][mapRows];
            boolean isFinalLevel = false;
            exitPosition[0] = -1;
            exitPosition[1] = -1;
            for (byte x = 0; x < mapCols; x++) {
                for (byte y = 0; y < mapRows; y++) {
                    tileMap[x][y] = dis.readByte();
                    // 61 in the overlay means nothing is hidden in the cell; the cases below
                    // overwrite it.
                    overlayMap[x][y] = 61;
                    switch (tileMap[x][y]) {
                        case 21:
                            exitOpen = true;
                            // An exit that is open from the start is the exit position too.
                        case 20:
                            exitPosition[0] = (short) (x * 16);
                            exitPosition[1] = (short) (y * 16);
                            break;
                        // Item tiles are moved into the overlay and replaced by tile 0 until
                        // revealTile uncovers them. Tile 43 also sets isFinalLevel, which is
                        // passed negated to every flyer read later; the flag is known by then
                        // because all objects follow the tile grid.
                        case 43:
                            overlayMap[x][y] = tileMap[x][y];
                            tileMap[x][y] = 0;
                            isFinalLevel = true;
                            break;
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                        case 57:
                            overlayMap[x][y] = tileMap[x][y];
                            tileMap[x][y] = 0;
                            break;
                        // Tile 58 marks the start: the hero spawns there at pixel coordinates,
                        // which onDeath uses again, and the cell becomes a floor tile.
                        case 58:
                            startX = (short) (x * 16);
                            startY = (short) (y * 16);
                            hero.spawn(startX, startY, heartLevel, bombLevel, rangeLevel, speedLevel);
                            setFloorTile(x, y);
                            break;
                        // Tiles 59 and 60 each become a pickup on a floor tile, of kind 1 and 0
                        // respectively.
                        case 59:
                            this.pickups.addElement(new Pickup(x * 16, y * 16, (byte) 1, (byte) 10));
                            setFloorTile(x, y);
                            break;
                        case 60:
                            this.pickups.addElement(new Pickup(x * 16, y * 16, (byte) 0, (byte) 10));
                            setFloorTile(x, y);
                            break;
                        default:
                            break;
                    }
                }
            }
            // Skips an int count followed by that many four-byte entries.
            dis.skip(dis.readInt() * 4);
            // Each object record is a type byte followed by UTF strings holding decimal integers;
            // the two leading strings of types 0 and 1 are read only to skip them.
            int objCount = dis.readInt();
            for (byte i = 0; i < objCount; i++) {
                switch (dis.readByte()) {
                    case 0:
                        dis.readUTF();
                        dis.readUTF();
                        new ScrollingText(Strings.get(Integer.parseInt(dis.readUTF())));
                        break;
                    case 1:
                        dis.readUTF();
                        dis.readUTF();
                        new Dialog((byte) Integer.parseInt(dis.readUTF()), Strings.get(Integer.parseInt(dis.readUTF())));
                        break;
                    case 2:
                        new CameraPan(Integer.parseInt(dis.readUTF()), Integer.parseInt(dis.readUTF()), Integer.parseInt(dis.readUTF()));
                        break;
                    case 3:
                        // Flyer positions are stored as tile indices one greater than the pixel
                        // position divided by 16: a pixel x of 32 gives tileX 3. gameTick
                        // subtracts the 1 again when testing explosions.
                        int tx = (Integer.parseInt(dis.readUTF()) + 16) / 16;
                        int ty = (Integer.parseInt(dis.readUTF()) + 16) / 16;
                        int move = Integer.parseInt(dis.readUTF());
                        int fire = Integer.parseInt(dis.readUTF());
                        int fireVar = Integer.parseInt(dis.readUTF());
                        int periodVar = Integer.parseInt(dis.readUTF());
                        int period = Integer.parseInt(dis.readUTF());
                        boolean first = Integer.parseInt(dis.readUTF()) != 0;
                        int type = Integer.parseInt(dis.readUTF());
                        this.flyers.addElement(new Flyer(tx, ty, move, fire, fireVar, periodVar, period, type, first, !isFinalLevel));
                        break;
                    // Enemies are GridUnits of kind 1 spawned with the pixel position and the four
                    // stats read from the record.
                    case 4:
                        int ex = Integer.parseInt(dis.readUTF());
                        int ey = Integer.parseInt(dis.readUTF());
                        byte maxHealth = (byte) Integer.parseInt(dis.readUTF());
                        byte strength = (byte) Integer.parseInt(dis.readUTF());
                        byte range = (byte) Integer.parseInt(dis.readUTF());
                        byte speed = (byte) Integer.parseInt(dis.readUTF());
                        GridUnit e = new GridUnit((byte) 1);
                        e.spawn(ex, ey, maxHealth, strength, range, speed);
                        this.enemies.addElement(e);
                        break;
                    case 5:
                        int swx = Integer.parseInt(dis.readUTF());
                        int swy = Integer.parseInt(dis.readUTF());
                        int targetX = Integer.parseInt(dis.readUTF());
                        int targetY = Integer.parseInt(dis.readUTF());
                        // The switch cell becomes tile 28, which onPlayerTile handles as a switch.
                        tileMap[swx / 16][swy / 16] = 28;
                        this.switches.addElement(new Switch(swx, swy, targetX, targetY));
                        break;
                    // Type 6 records carry three integers that are read only to skip them.
                    case 6:
                        Integer.parseInt(dis.readUTF());
                        Integer.parseInt(dis.readUTF());
                        Integer.parseInt(dis.readUTF());
                        break;
                    default:
                        throw new Exception("unknown object");
                }
            }
            dis.close();
            System.gc();
            // Levels 2 and 5 have a boss at fixed positions.
            if (lvl == 2) {
                this.boss = new Boss(this, (byte) 0, 112, 144);
            } else if (lvl == 5) {
                this.boss = new Boss(this, (byte) 1, 144, 96);
            }
            // The map images are built only after every tile edit made during parsing, because
            // setFloorTile and the item swaps change tileMap alone.
            buildMapImage();
            setCamera(hero.pos[0] + this.offsetX, hero.pos[1] + this.offsetY);
            GameScreen2.pauseGame();
        } catch (Exception ex) {
            DexterMidlet.showError("Ex in loadLevel: " + ex.toString());
        }
    }
    
    /**
     * Picks one of four floor ids from the cell position: column 1 on the second-to-last row gives
     * 18, column 1 elsewhere gives 16, other columns on that row give 17, and everything else
     * gives 19. It writes only tileMap, so it is used during loading, before the map images exist.
     */
    private void setFloorTile(int wx, int wy) {
        if (wx == 1) {
            if (wy == mapRows - 2) {
                this.tileMap[wx][wy] = 18;
            } else {
                this.tileMap[wx][wy] = 16;
            }
        } else if (wy == mapRows - 2) {
            this.tileMap[wx][wy] = 17;
        } else {
            this.tileMap[wx][wy] = 19;
        }
    }

            /**
             * Runs the game loop until any exception escapes gameTick; the exception is then shown
             * through showError and the loop ends.
             */
            public final void run() {
                this.pendingAction = -1;
                try {
                    while (true) {
                        gameTick();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    DexterMidlet.showError(ex.toString());
                }
            }

            public final void gameTick() throws Exception {
            // Handle pending command
            if (pendingCommand != null) {
                // A pending command consumes the whole tick. It is taken before it is handled, so
                // a command that arrives meanwhile waits for the next tick.
                Command c = pendingCommand;
                pendingCommand = null;
                pendingDisplayable = null;
                handleCommand(c);
                return;
            }
            // Only update if screen is shown
            if (!isShown()) return;
            // Handle soft key input
            if (pendingAction == leftSoftAction) {
                pendingAction = -1;
                // The menu is not offered during the slide or a scripted sequence; there, and
                // whenever menuActive is false, the soft key acts as FIRE.
                if (menuActive && gameState != 7 && gameState != 1) {
                    // After a game over or at the end, the high score screen is offered first;
                    // when insertScore returns true the tick ends without showing the main menu.
                    if (gameState == 4 || gameState == 8) {
                        mainMenu.removeCommand(menuCommand);
                        if (highScores.insertScore(scoreTotal, mainMenu)) return;
                    }
                    Display.getDisplay(midlet).setCurrent(mainMenu);
                    return;
                } else {
                    keyPressed(Canvas.KEY_NUM5);
                }
            }
            // Reset counters
            revealCount = pickupCounter = 0;
            // Handle level restart
            if (restartLevel) {
                // Painting before startLevel shows the placeholder screen, since paint checks
                // restartLevel, and the flag is cleared only after the level has started.
                repaint();
                serviceRepaints();
                startLevel(levelIndex, lifeLevel);
                restartLevel = false;
                return;
            }
            // State machine
            if (gameState <= 1) {
                // Intro and slide states advance the clock here and return before any gameplay
                // code runs.
                frameTime += 50;
                if (gameState == 0) {
                    // Intro state logic
                    if (screenState == 2 && pendingAction != -1) {
                        // On the splash stage any key opens the main menu.
                        menuActive = true;
                        Display.getDisplay(midlet).setCurrent(mainMenu);
                        pendingAction = -1;
                        return;
                    }
                    frameTime += 50;
                    // Each intro stage lasts 4000 virtual milliseconds: stages 0 and 1 advance to
                    // the next one, the end screen offers high score entry and goes back to the
                    // splash, and the splash stays until a key is pressed.
                    if (frameTime - stateStartTime >= 4000) {
                        if (screenState == 3) {
                            highScores.insertScore(scoreTotal, this);
                            screenState = 2;
                            loadLogo(screenState);
                        } else if (screenState != 2) {
                            screenState++;
                            loadLogo(screenState);
                        }
                        stateStartTime = frameTime;
                        pendingAction = -1;
                        repaint();
                        serviceRepaints();
                    }
                    return;
                } else if (gameState == 1) {
                    // Slide state logic
                    if (slideOffset > screenWidth) {
                        // When the slide is complete, the theme stops, the logo is freed, the game
                        // is loaded if an earlier load failed, and the current level starts.
                        stopMusic(0);
                        logoImage = null;
                        System.gc();
                        try {
                            if (!loaded) loadGame();
                        } catch (Exception ex) {}
                        startLevel(levelIndex, lifeLevel);
                        return;
                    } else {
                        slideOffset += screenWidth / 30;
                        repaint();
                        serviceRepaints();
                        return;
                    }
                }
            } else {
                // The clock stands still while paused, which is what freezes every timer in state
                // 3.
                if (gameState != 3) {
                    frameTime += 50;
                }
                if (gameState == 7) {
                    // The sequence may end during this update and restore a saved state; if that
                    // state is 8 the end screen menus are built right away.
                    seqUpdate();
                    if (frameTime - flickerTimer >= 400) {
                        flashOn = !flashOn;
                        flickerTimer = frameTime;
                    }
                    // Reached only when the restored state is 8, so the end screen appears in the
                    // same tick the sequence finishes.
                    if (gameState == 8) {
                        mainMenu.removeCommand(menuCommand);
                        try {
                            buildMenus(false);
                        } catch (Exception ex) {}
                        stateStartTime = frameTime;
                        repaint();
                        serviceRepaints();
                        return;
                    }
                } else if (gameState == 5) {
                    // The ready state lasts 1500 virtual milliseconds, then play starts with the
                    // boss background if enemies exist and the normal one otherwise.
                    if (frameTime - stateStartTime >= 1500) {
                        hero.resetState();
                        gameState = 2;
                        stateStartTime = frameTime;
                        if (this.enemies.size() != 0) {
                            playMusic(8, 0);
                        } else {
                            playMusic(7, 0);
                        }
                    }
                } else if (gameState == 3) {
                    // Paused state
                } else {
                    // Main gameplay
                    if (gameState != 4) {
                        // STATE_EXITING on the hero leads to onDeath, which takes a coin.
                        if (hero.state == GridUnit.STATE_EXITING) {
                            onDeath();
                        } else if (exitOpen) {
                            // While the exit is open its image flashes every 400 ms, and the level
                            // completes when the hero stands exactly on the exit's pixel position.
                            if (frameTime - flickerTimer >= 400) {
                                flashOn = !flashOn;
                                flickerTimer = frameTime;
                            }
                            if (hero.pos[0] == exitPosition[0] && hero.pos[1] == exitPosition[1]) {
                                completeLevel();
                                flashOn = false;
                                return;
                            }
                        } else if (hero.hasKey && hero.pos[0] == exitPosition[0] - 16 && hero.pos[1] == exitPosition[1]) {
                            // With the key, reaching the cell one tile to the left of the exit
                            // opens it.
                            activateExit();
                        }
                    } else {
                        // Game over
                        if (frameTime - timeoutStart >= 1500) {
                            // After 1500 ms in game over the high score screen is offered or the
                            // main menu shown; resetting timeoutStart repeats this every 1500 ms
                            // while the canvas stays visible.
                            mainMenu.removeCommand(menuCommand);
                            if (!highScores.insertScore(scoreTotal, mainMenu)) {
                                Display.getDisplay(midlet).setCurrent(mainMenu);
                            }
                            timeoutStart = frameTime;
                            return;
                        }
                    }
                    // Dead effects are removed in place; decrementing both size and i keeps the
                    // loop on the element that moved into the freed slot.
                    int size = this.effects.size();
                    for (int i = 0; i < size; i++) {
                        Effect eff = (Effect) this.effects.elementAt(i);
                        eff.update();
                        if (!eff.alive) {
                            this.effects.removeElement(eff);
                            size--;
                            i--;
                        }
                    }
                    // Order of updates: effects, hero, boss, enemies, pickups, flyers, then
                    // explosions, which apply damage to what has already moved this tick.
                    hero.act(this.pendingAction);
                    if (this.boss != null) {
                        this.boss.update();
                    }
                    size = this.enemies.size();
                    for (int i = 0; i < size; i++) {
                        GridUnit unit = (GridUnit) this.enemies.elementAt(i);
                        unit.planMove();
                    }
                    for (int i = 0; i < this.pickups.size(); i++) {
                        Pickup pk = (Pickup) this.pickups.elementAt(i);
                        pk.update(hero.pos[0], hero.pos[1]);
                        if (pk.hitsPlayer()) {
                            hero.takeDamage();
                        }
                        // Expired pickups score more the more of them expire in the same tick: the
                        // first adds 20 x 250 = 5000 points, the second 10000.
                        if (pk.isExpired()) {
                            pickupCounter++;
                            addEffect(20 * pickupCounter, pk.pixelX, pk.pixelY);
                            pk.hide();
                        }
                    }
                    for (int i = 0; i < this.flyers.size(); i++) {
                        Flyer fl = (Flyer) this.flyers.elementAt(i);
                        fl.update();
                    }
                    // Iterating from the end means that removing entry i during its update does
                    // not shift the entries still to be visited.
                    for (int i = (byte)(this.hazards.size() - 1); i >= 0; i--) {
                        Explosion ex = (Explosion) this.hazards.elementAt(i);
                        // Only explosions in state 1 deal damage, to the hero, to enemies, and to
                        // flyers whose 50x50 box overlaps them.
                        if (ex.state == 1) {
                            if (ex.hitsUnit(hero)) {
                                hero.takeDamage();
                            }
                            for (byte j = 0; j < this.enemies.size(); j++) {
                                GridUnit e = (GridUnit) this.enemies.elementAt(j);
                                if (ex.hitsUnit(e)) {
                                    e.takeDamage();
                                }
                            }
                            for (byte j = 0; j < this.flyers.size(); j++) {
                                Flyer fl = (Flyer) this.flyers.elementAt(j);
                                // The flyer box starts one pixel before the flyer's cell: tileX 3
                                // gives x = (3 - 1) x 16 - 1 = 31.
                                if (ex.overlaps((fl.tileX - 1) * 16 - 1, (fl.tileY - 1) * 16 - 1, 50, 50)) {
                                    fl.onHit();
                                }
                            }
                        }
                        ex.update();
                    }
                    // Marked tiles blink every 300 virtual milliseconds.
                    if (frameTime - blinkTimer >= 300) {
                        blinkOn = !blinkOn;
                        blinkTimer = frameTime;
                    }
                }
                repaint();
                serviceRepaints();
            }
        }

    /**
     * Does nothing if the map had no tile 20, because exitPosition then stays at -1.
     */
    public final void activateExit() {
        // The key is used up and the exit tile is redrawn as tile 21 in the map image.
        if (exitPosition[0] != -1) {
            hero.hasKey = false;
            exitOpen = true;
            setTile(exitPosition[0] / 16, exitPosition[1] / 16, 21);
        }
    }

    /**
     * Draws a placeholder while loading or restarting, the intro screens in states 0 and 1, and
     * otherwise the map, entities, HUD and any state overlay.
     */
    public final void paint(Graphics g) {
        if (loadingScreen) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setFont(font);
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.drawString("...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        // States 0 and 1 only draw the logo screens.
        if (gameState <= 1) {
            drawLogoScreen(g);
            return;
        }
        if (restartLevel) {
            g.setFont(font);
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.drawString("...", viewWidth / 2, (viewHeight - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        // Only the view is cleared each frame; the HUD strip below it is left as it is, so the
        // panel needs redrawing only when hudDirty is set.
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(viewX, viewY, viewWidth, viewHeight);
        if (drawMap) {
            int x, y;
            // The four map parts are placed at the camera offset, the second column and row
            // shifted by tileShiftX and tileShiftY, the same split buildMapImage uses.
            for (x = 0; x < 2; x++) {
                for (y = 0; y < 2; y++) {
                    g.drawImage(this.mapImages[x][y], cameraX + (x * tileShiftX), cameraY + (y * tileShiftY), Graphics.TOP | Graphics.LEFT);
                }
            }
            // A marked tile is outlined only while its id is still 43 or more, that is while a
            // revealed item lies there, and only during the on phase of the blink.
            for (int i = 0; i < this.markedTiles.size(); i++) {
                byte[] tile = (byte[]) this.markedTiles.elementAt(i);
                if (this.tileMap[tile[0]][tile[1]] >= 43 && blinkOn) {
                    g.setColor(0xffffff);
                    g.drawRect((tile[0] * 16) + cameraX, (tile[1] * 16) + cameraY, 15, 15);
                }
            }
            // Later draws land on top: explosions, hero, boss, pickups, enemies, flyers, then the
            // score numbers.
            for (int i = 0; i < this.hazards.size(); i++) {
                ((Explosion) this.hazards.elementAt(i)).draw(g);
            }
            hero.draw(g);
            if (this.boss != null) {
                this.boss.draw(g);
            }
            for (int i = 0; i < this.pickups.size(); i++) {
                ((Pickup) this.pickups.elementAt(i)).draw(g);
            }
            for (int i = 0; i < this.enemies.size(); i++) {
                ((GridUnit) this.enemies.elementAt(i)).draw(g);
            }
            for (int i = 0; i < this.flyers.size(); i++) {
                ((Flyer) this.flyers.elementAt(i)).draw(g);
            }
            for (int i = 0; i < this.effects.size(); i++) {
                Effect ef = (Effect) this.effects.elementAt(i);
                drawNumber(g, "" + ef.value, cameraX + ef.pixelX, cameraY + ef.pixelY);
            }
            // The clip is widened to cover the HUD strip.
            g.setClip(viewX, viewY, viewWidth, viewHeight + hudHeight);
            if (hudDirty) {
                panelImage.draw(g, clipX, clipBottom);
                // The coin counter sits at the right edge, moved left by the arrow's width when
                // the arrow is on the right.
                x = (clipX + screenRight) - 16 - 1;
                if (!arrowOnLeft) {
                    x -= 1 + arrowImage.width;
                }
                tileSprites[57].draw(g, x, clipBottom);
                drawNumber(g, "" + coinCount, x + 11, clipBottom + 9);
                // The left side shows speed, range, bomb count and health in 17 pixel steps, then
                // the score, moved right past the arrow when the arrow is on the left.
                x = clipX + 1;
                if (arrowOnLeft) {
                    x += 1 + arrowImage.width;
                }
                tileSprites[46].draw(g, x, clipBottom);
                // Speed is shown in units of 20: a speed of 40 displays as 2.
                drawNumber(g, "" + (hero.speed / 20), x + 11, clipBottom + 9);
                x += 17;
                tileSprites[44].draw(g, x, clipBottom);
                drawNumber(g, "" + hero.range, x + 11, clipBottom + 9);
                x += 17;
                tileSprites[45].draw(g, x, clipBottom);
                drawNumber(g, "" + hero.bombCapacity(), x + 11, clipBottom + 9);
                x += 17;
                tileSprites[47].draw(g, x, clipBottom);
                drawNumber(g, "" + hero.health, x + 11, clipBottom + 9);
                x += 17;
                drawNumber(g, "" + scoreTotal, x + 1, clipBottom + 6);
                if (arrowImage != null) {
                    arrowImage.draw(g, arrowX, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
                hudDirty = false;
            }
            // The open exit image flashes at the top left of the view.
            if (exitOpen && flashOn) {
                exitImage.draw(g, viewX, viewY);
            }
        }
        // In a sequence the first screen on the stack is drawn over the map, with skip and next
        // images flashing at the top corners.
        if (gameState == 7) {
            ((GameScreen2) GameScreen2.screenStack.elementAt(0)).paint(g);
            if (flashOn) {
                g.setClip(viewX, viewY, viewWidth, viewHeight);
                skipImage.draw(g, viewX, viewY);
                nextImage.draw(g, viewWidth - nextImage.width, viewY);
            }
        }
        // The paused, game over and ready overlays are centered in the view.
        if (gameState != 2) {
            switch (gameState) {
                case 3:
                    pausedImage.draw(g, screenWidth / 2, viewY + halfViewHeight, Graphics.HCENTER | Graphics.VCENTER);
                    anyKeyImage.draw(g, screenWidth / 2, (viewY + halfViewHeight) + 10, Graphics.HCENTER | Graphics.TOP);
                    return;
                case 4:
                    gameOverImage.draw(g, screenWidth / 2, viewY + halfViewHeight, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                case 5:
                    readyImage.draw(g, screenWidth / 2, viewY + halfViewHeight, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * While paused, any key only resumes. The star key toggles pause; every other key becomes
     * pendingAction through getGameAction.
     */
    public final void keyPressed(int keyCode) {
        int matched;
        
        if (gameState == 2) {
            matched = 0;
            this.cheatInput += keyCode - Canvas.KEY_NUM0;
            for (int i = 0; i < cheatCodes.length; i++) {
                if (cheatCodes[i].startsWith(this.cheatInput)) {
                    matched = 1;
                    if (cheatCodes[i].equals(this.cheatInput)) {
                        this.cheatInput = "";
                    }
                    break;
                }
            }
            if (matched == 0) {
                this.cheatInput = "";
            }
        }
        if (gameState == 3) {
            resumeGame();
            return;
        }

        switch (keyCode) {
            case Canvas.KEY_STAR /*42*/:
                if (gameState == 3) {
                    resumeGame();
                } else {
                    pauseGame();
                }
                break;
            default:
                this.pendingAction = getGameAction(keyCode);
                break;
        }
    }

    /**
     * Resuming always enters play, even when the pause began in the ready state, and restarts the
     * last background track.
     */
    private void resumeGame() {
        playMusic(currentMusic, 1);
        gameState = 2;
        stateStartTime = frameTime;
    }

    /**
     * Key 0 maps to KEY_NUM0, which seqUpdate uses to skip a sequence; 2, 4, 5, 6 and 8 map to
     * directions and FIRE; -7 and -6 map to the soft key actions. Because keyReleased uses the
     * same mapping, a release clears the action its press set.
     */
    public final int getGameAction(int keyCode) {

        switch (keyCode) {
            case Canvas.KEY_NUM0 /*48*/:
                return Canvas.KEY_NUM0;
            case Canvas.KEY_NUM2 /*50*/:
                return Canvas.UP;
            case Canvas.KEY_NUM4 /*52*/:
                return Canvas.LEFT;
            case Canvas.KEY_NUM5 /*53*/:
                return Canvas.FIRE;
            case Canvas.KEY_NUM6 /*54*/:
                return Canvas.RIGHT;
            case Canvas.KEY_NUM8 /*56*/:
                return Canvas.DOWN;
            case -7:
                return rightSoftAction;
            case -6:
                return leftSoftAction;
            // Other keys use the platform's own mapping.
            default:
                return super.getGameAction(keyCode);
        }
    }

    /**
     * Releasing a key that does not match the held action leaves the action in place.
     */
    public final void keyReleased(int keyCode) {
        if (getGameAction(keyCode) == this.pendingAction) {
            this.pendingAction = -1;
        }
    }

    /**
     * Only play and ready can become paused, but music stops and the state timer resets in every
     * state.
     */
    public final void pauseGame() {
        if (gameState == 2 || gameState == 5) {
            pendingAction = -1;
            gameState = 3;
        }
        stateStartTime = frameTime;
        stopAllMusic();
    }
		
    private void onDeath() {
        // Dropping below zero ends the game with the death track and leaves the count at 0;
        // otherwise the camera pans back to the start, the hero is placed there and made
        // invulnerable.
        coinCount--;
        if (coinCount < 0) {
            stopAllMusic();
            playMusic(3, 1);
            coinCount = 0;
            gameState = 4;
        } else {
            new CameraPan(startX, startY, 10);
            GameScreen2.pauseGame();
            hero.placeAt(startX, startY);
            hero.state = GridUnit.STATE_INVULNERABLE;
        }
        hudDirty = true;
        stateStartTime = frameTime;
        // timeoutStart begins the 1500 ms delay that gameTick waits in game over.
        timeoutStart = frameTime;
    }

    /**
     * Carries the hero's stats and remaining coins into the next level, saves, then starts it.
     */
    private void completeLevel() throws Exception {
        stopAllMusic();
        playMusic(6, 1);
        heartLevel = hero.health;
        bombLevel = hero.bombCapacity();
        rangeLevel = hero.range;
        // Speed is stored in units of 20: a hero speed of 40 saves as 2.
        speedLevel = (byte) (hero.speed / 20);
        lifeLevel = coinCount;
        levelIndex++;
        // The save is written after the level index is increased, so loading it later starts the
        // next level.
        saveGame();
        startLevel(levelIndex, lifeLevel);
    }

    /**
     * revealCount counts reveals within one tick, so each reveal in the same tick scores more: 250,
     * then 500, then 750. The overlay is reset to 61 afterwards, so a cell can be revealed only
     * once.
     */
    public final void revealTile(int wx, int wy) {
        revealCount++;
        addEffect(revealCount, wx * 16, wy * 16);
        if (overlayMap[wx][wy] != 61) {
            byte[] marked = new byte[]{(byte) wx, (byte) wy};
            this.markedTiles.addElement(marked);
            setTile(wx, wy, overlayMap[wx][wy]);
        } else {
            placeFloorTile(wx, wy);
        }
        overlayMap[wx][wy] = 61;
    }

    /**
     * Tile coordinates. Off-map cells return false before tileMap is indexed, because
     * defaultBlocked[1] is false; the last row never counts as open, and ids of 43 or more are
     * item tiles.
     */
    public final boolean isFloorOpen(int wx, int wy) {
        return wy < mapRows - 1 && isWalkable((byte) 1, wx, wy) && tileMap[wx][wy] < 43;
    }

    /**
     * Applies the effect of the tile the unit stands on. Items give 40 x 250 = 10000 points,
     * except the coin tile, which gives none, and are replaced by floor; each kind's hint message
     * is shown only once, and saveGame keeps the hint flags.
     */
    public final void onPlayerTile(GridUnit p, int wx, int wy) {
        int i;
        switch (tileMap[wx][wy]) {
            // Only the hero uses switches: the first switch whose touches check matches this cell
            // moves the hero to its target after a camera pan.
            case 28:
                if (p == hero) {
                    playMusic(5, 1);
                    for (i = 0; i < this.switches.size(); i++) {
                        Switch s = (Switch) this.switches.elementAt(i);
                        if (s.touches(wx * 16, wy * 16)) {
                            new CameraPan(s.targetX, s.targetY, 20);
                            GameScreen2.pauseGame();
                            hero.placeAt(s.targetX, s.targetY);
                            break;
                        }
                    }
                    if (hintSwitch) {
                        hintSwitch = false;
                        GameScreen2.showMessage(6);
                        return;
                    }
                    return;
                }
                return;
            case 43:
                addEffect(40, wx * 16, wy * 16);
                playMusic(5, 1);
                placeFloorTile(wx, wy);
                p.hasKey = true;
                if (hintKey) {
                    hintKey = false;
                    GameScreen2.showMessage(4);
                }
                hudDirty = true;
                return;
            case 44:
                addEffect(40, wx * 16, wy * 16);
                playMusic(5, 1);
                placeFloorTile(wx, wy);
                p.range++;
                if (hintRange) {
                    hintRange = false;
                    GameScreen2.showMessage(1);
                }
                hudDirty = true;
                return;
            case 45:
                addEffect(40, wx * 16, wy * 16);
                playMusic(5, 1);
                placeFloorTile(wx, wy);
                p.strength++;
                if (hintBomb) {
                    hintBomb = false;
                    GameScreen2.showMessage(2);
                }
                hudDirty = true;
                return;
            case 46:
                addEffect(40, wx * 16, wy * 16);
                playMusic(5, 1);
                placeFloorTile(wx, wy);
                // Speed rises by 20 per item and is capped at 40.
                p.speed += 20;
                if (p.speed > 40) {
                    p.speed = 40;
                }
                if (hintSpeed) {
                    hintSpeed = false;
                    GameScreen2.showMessage(3);
                }
                hudDirty = true;
                return;
            case 47:
                addEffect(40, wx * 16, wy * 16);
                playMusic(5, 1);
                placeFloorTile(wx, wy);
                p.health++;
                if (hintHeart) {
                    hintHeart = false;
                    GameScreen2.showMessage(5);
                }
                hudDirty = true;
                return;
            // The coin item adds a life.
            case 57:
                playMusic(5, 1);
                placeFloorTile(wx, wy);
                coinCount++;
                hudDirty = true;
                return;
            default:
                return;
        }
    }

    /**
     * Returns the first hazard on the given tile, or null when there is none.
     */
    public final Explosion findBomb(int wx, int wy) {
        for (int i = 0; i < this.hazards.size(); i++) {
            Explosion e = (Explosion) this.hazards.elementAt(i);
            if (e.tileX == wx && e.tileY == wy) {
                return e;
            }
        }
        return null;
    }

    /**
     * Vibrates only when the device supports it and the setting is on; any exception is ignored.
     */
    public final void vibrate(int duration) {
        if (vibrationSupported) {
            try {
                if (vibrateEnabled) {
                    this.display.vibrate(duration);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each track loads on its own; a failed track keeps musicLoaded false, and playMusic then
     * skips it. Setting the volume is optional.
     */
    private static void loadMusic() {
        for (int i = 0; i < musicNames.length; i++) {
            try {
                musicLoaded[i] = false;
                InputStream is = openResource(musicNames[i] + ".mid");
                musicPlayers[i] = Manager.createPlayer(is, "audio/midi");
                musicPlayers[i].realize();
                musicLoaded[i] = true;
                try {
                    VolumeControl vc = (VolumeControl) musicPlayers[i].getControl("VolumeControl");
                    if (vc != null) {
                        vc.setLevel(musicVolumes[i]);
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        }
    }

    private static void stopAllMusic() {
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only one player runs at a time, so a sound effect stops the background track. Loop mode 0
     * records the index as currentMusic, even when the track is not loaded, and plays it with a
     * loop count of 1; other modes are used as the loop count.
     */
    public static void playMusic(int index, int loopMode) {
        if (loopMode == 0) {
            currentMusic = index;
        }
        if (!musicLoaded[index]) {
            return;
        }
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer = null;
            }
            // A track plays only when its category is enabled: category 1 needs music on, category
            // 0 needs sound on.
            if ((musicCategory[index] == musicCategoryOn && musicEnabled) || (musicCategory[index] == soundCategory && soundEnabled)) {
                currentPlayer = musicPlayers[index];
                if (loopMode == 0) {
                    currentPlayer.setLoopCount(1);
                } else {
                    currentPlayer.setLoopCount(loopMode);
                }
                currentPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops whatever is playing; the index only decides whether anything is done, through its
     * loaded flag.
     */
    public static void stopMusic(int index) {
        if (!musicLoaded[index]) {
            return;
        }
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Renders the whole tile map into four images split at tileShiftX and tileShiftY, which
     * setTile and paint then use.
     */
    private void buildMapImage() {
        mapWidthPx = tileMap.length * 16;
        mapHeightPx = tileMap[0].length * 16;
        // The second part covers half the columns, rounded down, so the first gets the remainder:
        // 11 columns give 176 - 5 x 16 = 96 for the first part and 80 for the second. A map needs
        // at least two columns and two rows, or a part has zero size, which Image.createImage
        // rejects.
        this.tileShiftX = mapWidthPx - ((this.tileMap.length / 2) * 16);
        this.tileShiftY = mapHeightPx - ((this.tileMap[0].length / 2) * 16);
        if (this.mapImages != null) {
            for (int i = 0; i < this.mapImages.length; i++) {
                if (this.mapImages[i] != null) {
                    for (int j = 0; j < this.mapImages[i].length; j++) {
                        this.mapImages[i][j] = null;
                        System.gc();
                    }
                    this.mapImages[i] = null;
                    System.gc();
                }
            }
            this.mapImages = null;
        }
        this.mapImages = new Image[2][];
        this.mapImages[0] = new Image[2];
        this.mapImages[1] = new Image[2];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                int w;
                int h;
                if (i == 1) {
                    w = mapWidthPx - this.tileShiftX;
                } else {
                    w = this.tileShiftX;
                }
                if (j == 1) {
                    h = mapHeightPx - this.tileShiftY;
                } else {
                    h = this.tileShiftY;
                }
                this.mapImages[i][j] = Image.createImage(w, h);
                Graphics g = this.mapImages[i][j].getGraphics();
                // Each image is filled black first; the fill size is the whole map, which the
                // image's own bounds cut down.
                g.setColor(0xFF000000);
                g.fillRect(0, 0, mapWidthPx, mapHeightPx);
            }
        }
        int dx = 0;
        for (int x = 0; x < this.tileMap.length; x++) {
            int dy = 0;
            for (int y = 0; y < this.tileMap[0].length; y++) {
                // A tile at pixel column dx goes into part dx / tileShiftX at offset dx % tileShiftX.
                // With tileShiftX = 96, dx = 96 lands in the right part at offset 0.
                // Tile ids of 58 or more have no sprite, so those cells keep the black fill.
                if (this.tileMap[x][y] < this.tileSprites.length) {
                    Graphics g2 = this.mapImages[dx / this.tileShiftX][dy / this.tileShiftY].getGraphics();
                    this.tileSprites[this.tileMap[x][y]].draw(g2, dx % this.tileShiftX, dy % this.tileShiftY, Graphics.TOP | Graphics.LEFT);
                }
                dy += 16;
            }
            dx += 16;
        }
    }

    /**
     * Per axis: a map no larger than the view is centered, a focus within half a view of either
     * edge pins that edge, and otherwise the focus is centered. With a 176 view and a 320 map,
     * focus 200 gives cameraX = 88 - 200 = -112, and focus 300, past 320 - 88 = 232, gives 176 -
     * 320 = -144.
     */
    public final void setCamera(int worldX, int worldY) {
        this.cameraFocusX = worldX;
        this.cameraFocusY = worldY;
        if (mapWidthPx <= viewWidth) {
            cameraX = (viewWidth - mapWidthPx) / 2;
        } else if (this.cameraFocusX <= halfViewWidth) {
            cameraX = 0;
        } else if (this.cameraFocusX >= mapWidthPx - halfViewWidth) {
            cameraX = viewWidth - mapWidthPx;
        } else {
            cameraX = halfViewWidth - this.cameraFocusX;
        }
        if (mapHeightPx <= viewHeight) {
            cameraY = (viewHeight - mapHeightPx) / 2;
        } else if (this.cameraFocusY <= halfViewHeight) {
            cameraY = 0;
        } else if (this.cameraFocusY >= mapHeightPx - halfViewHeight) {
            cameraY = viewHeight - mapHeightPx;
        } else {
            cameraY = halfViewHeight - this.cameraFocusY;
        }
        this.cameraRight = cameraX + mapWidthPx;
        this.cameraBottom = cameraY + mapHeightPx;
    }

    /**
     * The focus always moves. The map scrolls only while its left edge is off screen and the focus
     * is more than half a view from the right edge, and cameraX never goes above 0.
     */
    public final void panLeft(int pixels) {
        this.cameraFocusX -= pixels;
        if (cameraX < 0 && mapWidthPx - this.cameraFocusX > halfViewWidth) {
            cameraX += pixels;
            if (cameraX > 0) {
                cameraX = 0;
            }
            this.cameraRight = cameraX + mapWidthPx;
        }
    }

    /**
     * The map scrolls only while its right edge is past the view and the focus is more than half a
     * view from the left; cameraX is clamped at viewWidth - mapWidthPx so the right edge never
     * moves inside the view.
     */
    public final void panRight(int pixels) {
        this.cameraFocusX += pixels;
        if (this.cameraRight > viewWidth && this.cameraFocusX > halfViewWidth) {
            cameraX -= pixels;
            if (cameraX < viewWidth - mapWidthPx) {
                cameraX = viewWidth - mapWidthPx;
            }
            this.cameraRight = cameraX + mapWidthPx;
        }
    }

    /**
     * Vertical counterpart of panLeft: cameraY is clamped at 0, and cameraBottom is kept in step
     * for panDown.
     */
    public final void panUp(int pixels) {
        this.cameraFocusY -= pixels;
        if (cameraY < 0 && mapHeightPx - this.cameraFocusY > halfViewHeight) {
            cameraY += pixels;
            if (cameraY > 0) {
                cameraY = 0;
            }
            this.cameraBottom = cameraY + mapHeightPx;
        }
    }

    /**
     * Vertical counterpart of panRight: cameraY is clamped so the bottom edge of the map never
     * moves above the bottom of the view.
     */
    public final void panDown(int pixels) {
        this.cameraFocusY += pixels;
        if (this.cameraBottom > viewHeight && this.cameraFocusY > halfViewHeight) {
            cameraY -= pixels;
            if (cameraY < viewHeight - mapHeightPx) {
                cameraY = viewHeight - mapHeightPx;
            }
            this.cameraBottom = cameraY + mapHeightPx;
        }
    }

    /**
     * While a sequence is active, the first screen on the stack is updated and key 0 clears the
     * stack; once it is empty, the state saved before the sequence is restored with a fresh state
     * timer.
     */
    private void seqUpdate() {
        if (GameScreen2.stackActive == 1) {
            ((GameScreen2) GameScreen2.screenStack.elementAt(0)).onUpdate();
            if (pendingAction == Canvas.KEY_NUM0) {
                GameScreen2.clearStack();
                flashOn = false;
            }
            if (GameScreen2.screenStack.size() <= 0) {
                gameState = GameScreen2.savedState;
                GameScreen2.stackActive = 0;
                stateStartTime = frameTime;
            }
        }
    }

    /**
     * Changes one cell in both tileMap and the pre-rendered image, so the map images must already
     * exist and type must be below 58, the number of tile sprites.
     */
    public final void setTile(int wx, int wy, int type) {
        this.tileMap[wx][wy] = (byte) type;
        int dx = wx * 16;
        int dy = wy * 16;
        Graphics g = this.mapImages[dx / this.tileShiftX][dy / this.tileShiftY].getGraphics();
        this.tileSprites[type].draw(g, dx % this.tileShiftX, dy % this.tileShiftY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same choice of floor id as setFloorTile, but drawn through setTile, for use after the map
     * images have been built.
     */
    public final void placeFloorTile(int wx, int wy) {
        if (wx == 1) {
            if (wy == mapRows - 2) {
                setTile(wx, wy, 18);
            } else {
                setTile(wx, wy, 16);
            }
        } else if (wy == mapRows - 2) {
            setTile(wx, wy, 17);
        } else {
            setTile(wx, wy, 19);
        }
    }

    /**
     * Reads res.pak once; later calls do nothing because resourceNames is then set.
     */
    private static void loadResources() throws Exception {
        if (resourceNames == null) {
            DataInputStream dis = new DataInputStream(DexterMidlet.instance.getClass().getResourceAsStream("/res.pak"));
            // Header: a short data start and a short entry count, then for each entry a UTF name,
            // an int offset and a short size.
            short dataStart = dis.readShort();
            short count = dis.readShort();
            GameScreen.resourceNames = new String[count];
            int[] offsets = new int[count];
            int[] sizes = new int[count];
            for (int i = 0; i < count; i++) {
                GameScreen.resourceNames[i] = dis.readUTF();
                offsets[i] = dis.readInt() + dataStart;
                sizes[i] = dis.readShort();
            }
            // The data blocks are read one after another in table order, straight after the table,
            // so they must be stored contiguously in that order.
            GameScreen.resourceData = new byte[sizes.length][];
            for (int i = 0; i < sizes.length; i++) {
                GameScreen.resourceData[i] = new byte[sizes[i]];
                dis.readFully(GameScreen.resourceData[i]);
            }
            dis.close();
        }
    }

    /**
     * Linear search by exact name; an unknown name returns null, and openResource then fails when
     * it wraps the null array.
     */
    public static byte[] readResource(String name) {
        for (int i = 0; i < resourceNames.length; i++) {
            if (name.equals(resourceNames[i])) {
                return resourceData[i];
            }
        }
        return null;
    }

    private static InputStream openResource(String name) throws Exception {
        return new ByteArrayInputStream(readResource(name));
    }

    /**
     * Sets the progress defaults and creates the entity lists that loadLevel clears; the screen
     * size is fixed at 176x208 rather than read from the canvas, and loadGame derives the view
     * layout from it.
     */
    public GameScreen(DexterMidlet midlet) throws Exception {
        this.pendingAction = -1;
        this.drawMap = true;
        this.flashOn = false;
        this.bombLevel = 1;
        this.rangeLevel = 1;
        this.speedLevel = 1;
        this.heartLevel = 1;
        this.lifeLevel = 3;
        this.hintRange = true;
        this.hintBomb = true;
        this.hintSpeed = true;
        this.hintHeart = true;
        this.hintKey = true;
        this.hintSwitch = true;
        this.boss = null;
        this.enemies = new Vector();
        this.pickups = new Vector();
        this.hazards = new Vector();
        this.flyers = new Vector();
        this.switches = new Vector();
        this.markedTiles = new Vector();
        this.effects = new Vector();
        this.paused = false;
        this.pickupCounter = 0;
        this.restartLevel = false;
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        setFullScreenMode(true);
        this.screenWidth = 176;
        this.screenHeight = 208;
    }

    /**
     * Level-to-level progress that saveGame writes and handleCommand reads back; completeLevel
     * copies the hero's stats into these.
     */
    public byte bombLevel;
    public byte lifeLevel, heartLevel, rangeLevel, speedLevel;
    /**
     * Each flag is true until its item or switch hint has been shown once.
     */
    public boolean hintHeart, hintBomb, hintRange, hintSpeed, hintKey, hintSwitch;
    public long blinkTimer;
    public GridUnit hero;
    public Boss boss;
    public Vector hazards;
    public Vector switches;
    public Vector flyers;
    public long timeoutStart;
    /**
     * Pixel position of the start tile, where onDeath returns the hero.
     */
    public short startX, startY;
    public boolean blinkOn;
    public short halfViewWidth;
    public short halfViewHeight;
    public short screenRight;
    public short clipX;
    public short clipBottom;
    public Vector enemies, pickups;
    public Vector markedTiles;
    public Vector effects;
    /**
     * Set whenever the HUD values change; paint redraws the panel only while this is set, then
     * clears it.
     */
    public boolean hudDirty;
    public boolean drawMap;
    public boolean exitOpen;
    /**
     * Indexed by screenState; index 1 is replaced by a localized logo in loadLogo.
     */
    public static final String[] splashImageNames = {"ms_logo.png", "brand_logo.png", "splash.png", "endscreen.png"};
    /**
     * Tile ids matching breakSprites and fuseSprites, taken from the same tiles in loadGame.
     */
    public static byte[] breakTileIds = {25, 26, 27};
    public static byte[] fuseTileIds = {22, 23, 24};
    /**
     * Set by the menu to restart the current level on the next tick; paint shows a placeholder
     * while it is set.
     */
    public boolean restartLevel;
    public boolean flashOn;
}
