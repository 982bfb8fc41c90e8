/*
 * Runs a canvas game as a state machine driven by one thread. state selects the screen: 1 and 2
 * are splash images, 5 a menu picture, 10 the menu, 15 the score table with name entry, 20 play
 * and 400 a transition in progress. runState decides whether the loop updates, pauses or exits.
 * Each pass of run handles the last soft-key press, updates the current state, renders and
 * flushes, then sleeps so a frame lasts at least 50 ms. Key callbacks only record keys and pause
 * or resume requests, which the loop applies; changeState swaps images between states, and loadMap
 * builds the level renderer that draws into a RenderBuffer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import root.MyMidlet;

public class SharkGame extends GameCanvas implements Runnable {
    public static int state;
    public static int previousState;
    // 10 = running, 20 = paused, 30 = stopped
    public static int runState;
    /**
     * Length of the previous frame in ms. The loop floors it at 50, resumeGame sets it to 0, and
     * handleNameKey uses it as elapsed time.
     */
    public static int frameTime;
    public static int reservedStatic1 = 0;
    public static int reservedStatic2 = 0;
    /**
     * Start time of the current frame in milliseconds.
     */
    private static long frameStartTime;
    private static long resumeTime;
    private static long mapStartTime;
    public int reserved1 = 0;
    public int reserved2 = 0;
    /**
     * Key reported down by keyPressed and zeroed by keyReleased; handlers read heldKey, which the
     * loop refills from this value.
     */
    public int pressedKey = 0;
    public int heldKey = 0;
    public boolean keyConsumed = false;
    /**
     * Is -1 when no key is held and 0 on a fresh press, then counts frames while heldKey is
     * non-zero.
     */
    public int keyRepeat = 0;
    public static int screenWidth;
    public static int screenHeight;
    public boolean resumeRequested = false;
    public Thread thread;
    public MyMidlet midlet;
    public static Runtime runtime;
    public static long reservedTime1 = 0L;
    public static long reservedTime2 = 0L;
    public static long reservedTime3 = 0L;
    /**
     * run proceeds only while this is 1 and clears it, so a second call to run returns at once.
     */
    public int startPending = 0;
    public boolean clearScreen = true;
    public boolean firstLoad = true;
    public boolean finished = false;
    /**
     * Absolute time in ms before which keyPressed ignores every key; -1 means no lock.
     */
    public long keyLockUntil = -1L;
    public FreddyAnimation player;
    public int fpsTime;
    public int fpsFrames;
    public int framesPerSecond;
    public int reserved3 = 0;
    public boolean skipExitDelay = false;
    /**
     * Set once a play frame has been built in renderBuffer and cleared once render has shown it,
     * so each built frame is blitted at most once.
     */
    public boolean frameReady = false;
    public RenderBuffer renderBuffer;
    public TileMap tileMap;
    public RowRenderer rowRenderer;
    public SkyBackground sky;
    public Image menuImage;
    public Image menu2Image;
    public Image menuScreenImage;
    public Image splashImage;
    public Image helpImage;
    public Menu menu;
    public SoundPlayer sound;
    public static byte gameInProgress;
    public static byte currentLevel;
    public static byte startLevel;
    public static int soundEnabled = 1;
    public static int optionLevel = 4;
    public static int selectedLevel = 0;
    public static int unlockedLevels = 1;
    public boolean mapLoaded = false;
    /**
     * Finishing the level with index levelCount - 1 shows the end message instead of loading
     * another map.
     */
    public int levelCount = 9;
    public int lastKey = 0;
    public int inputTime;
    private boolean reservedFlag = true;
    public int themeColor;
    public short[] scores;
    public String[] names;
    /**
     * Score-table row to edit after the game ends, or -1 to only show the table.
     */
    public static int newScoreRank;
    // The level-complete message slides up from the bottom of the screen
    public static final int SCORE_ANIMATION_YSTART = 220;
    /**
     * Score row being named, or -1 when the table is only viewed.
     */
    public int editRow;
    // Characters cycled through by each digit key when entering a name
    public static final String[][] KEY_LETTERS = new String[][]{{" ", "0"}, {"1"}, {"A", "B", "C", "2"}, {"D", "E", "F", "3"}, {"G", "H", "I", "4"}, {"J", "K", "L", "5"}, {"M", "N", "O", "6"}, {"P", "Q", "R", "S", "7"}, {"T", "U", "V", "8"}, {"W", "X", "Y", "Z", "9"}};
    /**
     * For each of the eight name slots, the digit key that produced it, or -1 for an empty slot;
     * nameLetters holds the index into that key's letters.
     */
    public int[] nameKeys = new int[8];
    public int[] nameLetters = new int[8];
    /**
     * Digit whose letter is still pending at cursorPos, or -1 when none is pending.
     */
    public int currentKey;
    /**
     * Milliseconds since the last name-key press; it drives the one-second commit and the blinking
     * prompt and cursor.
     */
    public int blinkTime;
    public int letterIndex;
    public int cursorPos;

    /**
     * Fixes the screen at 176 by 220 rather than asking the canvas. Options and scores are loaded
     * before the loop thread starts, and changeState(1) loads the logo that the first render
     * shows.
     */
    public SharkGame(MyMidlet midlet) {
        super(false);
        this.setFullScreenMode(true);
        screenWidth = 176;
        screenHeight = 220;
        this.loadOptions();
        this.loadScores();
        this.midlet = midlet;
        runtime = Runtime.getRuntime();
        runState = 10;
        this.changeState(1);
        this.startPending = 1;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void run() {
        Graphics graphics = this.getGraphics();
        if (this.startPending == 1) {
            this.startPending = 0;
            try {
                while (true) {
                    if (runState == 30) {
                        break;
                    }

                    frameStartTime = System.currentTimeMillis();
                    if (runState == 10) {
                        // Soft-key presses are handled once per frame, before the state update and
                        // only while running. lastKey is zeroed afterwards so that each press acts
                        // once.
                        if (this.lastKey != 0) {
                            if (state == 15) {
                                // When only viewing the table (editRow -1), code -7 returns to the
                                // menu. While naming, -5 or -6 saves and returns, but only once
                                // something has been typed.
                                if (this.editRow == -1 && this.lastKey == -7) {
                                    this.showMenu(0, true);
                                }

                                if (this.editRow != -1 && (this.cursorPos != 0 || this.currentKey != -1) && (this.lastKey == -6 || this.lastKey == -5)) {
                                    this.saveScores();
                                    this.showMenu(0, true);
                                }
                            }

                            if (state == 20) {
                                // After the game ends, any of the three codes opens the score
                                // table, editing row newScoreRank unless it is -1.
                                if (this.player.ended) {
                                    if (this.lastKey == -5 || this.lastKey == -7 || this.lastKey == -6) {
                                        if (newScoreRank != -1) {
                                            this.startNameEntry(newScoreRank);
                                        } else {
                                            this.startNameEntry(-1);
                                        }
                                    }
                                } else if (this.player.completed && this.player.tallyDone) {
                                    if (this.lastKey == -5 || this.lastKey == -6) {
                                        if (this.player.levelIndex + 1 == this.levelCount) {
                                            this.player.showEndMessage(false);
                                        } else {
                                            this.loadMap(this.player.levelIndex + 1, this.player.lives, this.player.score);
                                        }
                                    }

                                    if (this.lastKey == -7) {
                                        this.showMenu(0, true);
                                    }
                                } else if (this.lastKey == -7 || this.lastKey == -6) {
                                    this.showMenu(0, true);
                                }
                            }

                            this.lastKey = 0;
                        }

                        switch (state) {
                            case 1:
                                // The splash is drawn before loading. The sleep covers only what
                                // is left of 1500 ms, so slow loading shortens the wait instead of
                                // adding to it.
                                if (this.firstLoad) {
                                    this.render(graphics);
                                    this.flushGraphics();
                                    long start = System.currentTimeMillis();
                                    this.renderBuffer = new RenderBuffer(screenWidth, screenHeight);
                                    // Every play frame is reset from this fill row, color 0 with
                                    // alpha 127, through flushFill and flushAlpha.
                                    this.renderBuffer.setLineFill(0, (byte) 127);
                                    this.sound = new SoundPlayer(this);
                                    new TrigTable();
                                    this.sleep(1500 - (System.currentTimeMillis() - start));
                                } else {
                                    this.sleep(1500L);
                                }

                                this.changeState(2);
                                break;
                            case 2:
                                if (this.firstLoad) {
                                    this.render(graphics);
                                    this.flushGraphics();
                                    long start = System.currentTimeMillis();
                                    // Clearing firstLoad here means later visits to states 1 and 2
                                    // only wait.
                                    this.firstLoad = false;
                                    this.player = new FreddyAnimation(this, "/shark.char");
                                    this.menu = new Menu("/Menu.data", this);
                                    this.sleep(3000 - (System.currentTimeMillis() - start));
                                } else {
                                    this.sleep(3000L);
                                }

                                this.changeState(10);
                                break;
                            case 10:
                                if (this.menu != null) {
                                    this.menu.handleKey();
                                }
                                break;
                            case 15:
                                this.handleNameKey(frameTime);
                                break;
                            case 20:
                                // A frame is built only once a level renderer exists and the game
                                // has not ended. Input from getKeyStates is applied and timed,
                                // both planes are reset from their fill rows, the rows are drawn
                                // from the player's view, and the character and objects go on top.
                                if (this.rowRenderer != null && this.player != null && !this.player.ended) {
                                    long start = System.currentTimeMillis();
                                    this.player.applyInput(this.getKeyStates());
                                    this.inputTime = (int) (System.currentTimeMillis() - start);
                                    this.renderBuffer.flushFill();
                                    this.renderBuffer.flushAlpha();
                                    this.rowRenderer.setView(this.player.screenX, this.player.screenY, this.player.screenHeight, this.player.screenAngle, 0, 0);
                                    this.rowRenderer.draw();
                                    this.player.drawCharacter(this.renderBuffer);
                                    this.player.drawObjects(this.renderBuffer);
                                    this.frameReady = true;
                                }
                                break;
                        }

                        // A press sets keyRepeat to 0, so from the third frame on, or as soon as a
                        // handler consumes the key, heldKey follows pressedKey, which keyReleased
                        // zeroes.
                        if (this.keyConsumed || this.keyRepeat > 1) {
                            this.heldKey = this.pressedKey;
                        }

                        if (this.heldKey != 0) {
                            ++this.keyRepeat;
                        }
                    }

                    if (this.isShown() && runState != 30) {
                        this.render(graphics);
                        this.flushGraphics();
                    }

                    // Frames are padded to at least 50 ms, which caps the loop near 20 frames per
                    // second. frameTime is measured again after the sleep and then floored at 50,
                    // so time-based code never sees less from the loop.
                    frameTime = (int) (System.currentTimeMillis() - frameStartTime);
                    if (frameTime < 50) {
                        this.sleep(50 - frameTime);
                        frameTime = (int) (System.currentTimeMillis() - frameStartTime);
                    }

                    // The frame rate is averaged over windows of at least 2500 ms; 50 frames in
                    // 2500 ms gives 50 * 1000 / 2500 = 20.
                    if (state == 20) {
                        this.fpsTime += frameTime;
                        ++this.fpsFrames;
                        if (this.fpsTime >= 2500) {
                            this.framesPerSecond = this.fpsFrames * 1000 / this.fpsTime;
                            this.fpsTime = 0;
                            this.fpsFrames = 0;
                        }
                    }

                    if (frameTime < 50) {
                        frameTime = 50;
                    }

                    // A resume requested by resumeGame takes effect here, between frames. Input is
                    // cleared, the menu is shown again, and in play the player gets timeReset and
                    // 250 pause ticks before runState returns to 10.
                    if (runState == 20 && this.resumeRequested) {
                        this.clearInput();
                        if (state == 10) {
                            this.menu.visible = true;
                        }

                        if (state == 20 && this.player != null) {
                            this.player.timeReset = true;
                            this.player.pauseTicks = 250;
                        }

                        runState = 10;
                        this.resumeRequested = false;
                    }
                }

                // finished is set only when the loop exits through runState 30, not after an
                // exception.
                this.finished = true;
            } catch (Exception e) {
                AppUtil.reportError(e, "watek 1. ");
            }

        }
    }

    public void render(Graphics graphics) {
        try {
            graphics.setFont(Config.font);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The white clear runs once, because nothing in this class sets clearScreen back to
            // true.
            if (this.clearScreen) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.clearScreen = false;
            }

            switch (state) {
                case 1:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // The anchor centres the image horizontally and vertically on the screen centre.
                    graphics.drawImage(this.splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 2:
                    graphics.drawImage(this.splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                // State 5 falls through to the no-op cases; state 400 and any unlisted state draw
                // nothing.
                case 5:
                    graphics.drawImage(this.menuScreenImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                case 400:
                default:
                    break;
                case 10:
                    if (this.menu != null) {
                        this.menu.paint(graphics);
                    }
                    break;
                case 15:
                    this.drawScores(graphics);
                    break;
                case 20:
                    if (this.player.ended) {
                        // The end backdrop is loaded on demand, because leaving the menu for play
                        // releases menu2Image in changeState.
                        if (this.menu2Image == null) {
                            this.menu2Image = Image.createImage("/menu2.jpg");
                        }

                        graphics.drawImage(this.menu2Image, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        this.player.drawEndScreen(graphics);
                    } else if (this.rowRenderer != null && this.frameReady) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        // The sky scrolls with the player's x shifted right by 16 bits, minus half
                        // the map width in pixels (tiles times tile size).
                        this.sky.draw(graphics, (this.player.screenX >> 16) - (this.tileMap.width * this.tileMap.tileSize >> 1), this.player.screenHeight);
                        GraphicsUtil.drawPixels(graphics, this.renderBuffer.pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
                        this.player.drawHud(graphics);
                        if (this.player.completed && this.player.tallyDone) {
                            Menu.drawSoftKeys(graphics, 0, 2);
                        } else if (this.player.ended) {
                            Menu.drawSoftKeys(graphics, 0, -1);
                        } else {
                            Menu.drawSoftKeys(graphics, -1, 2);
                        }

                        this.frameReady = false;
                    }
            }

            if (runState == 20) {
                graphics.setFont(Config.largeFont);
                AppUtil.drawLabel(graphics, "GAME PAUSED", screenWidth / 2, screenHeight / 2 - 2 * Config.largeFontHeight, 0, 2, 13434777);
                AppUtil.drawLabel(graphics, "# - continue", screenWidth / 2, screenHeight / 2, 0, 2, 13434777);
                graphics.setFont(Config.font);
            }

        } catch (Exception e) {
            AppUtil.reportError(e, "DRAW");
        }
    }

    /**
     * runState 30 makes the loop exit at its next check. The 300 ms sleep lets the current pass
     * end before sound is released and scores and options are written.
     */
    public void stopGame() {
        runState = 30;
        if (!this.skipExitDelay) {
            this.sleep(300L);
        }

        if (this.sound != null) {
            this.sound.stop();
            this.sound.release();
        }

        this.saveScores();
        this.saveOptions();
        this.thread = null;
    }

    /**
     * Only sets flags and stops sound. The loop keeps rendering with the pause label but skips
     * input and updates while runState is 20.
     */
    public void pauseGame() {
        runState = 20;
        this.pressedKey = 0;
        this.heldKey = 0;
        this.keyRepeat = -1;
        this.resumeRequested = false;
        if (this.sound != null) {
            this.sound.stop();
        }

    }

    /**
     * Only requests a resume; the loop switches runState back to 10 at the end of its next pass.
     * Sound restarts at once when in play with sound enabled.
     */
    public void resumeGame() {
        resumeTime = System.currentTimeMillis();
        this.resumeRequested = true;
        frameTime = 0;
        if (state == 20 && this.sound != null && soundEnabled == 1) {
            this.sound.play(0);
        }

    }

    /**
     * Losing visibility pauses only during play, and does nothing once stopped.
     */
    public void hideNotify() {
        if (runState == 30) {
            return;
        }

        if (state == 20) {
            this.pauseGame();
        }

    }

    /**
     * Regaining visibility does not resume; a pause lasts until '#' is pressed.
     */
    public void showNotify() {
    }

    public void lockKeysFor(int millis) {
        this.keyLockUntil = System.currentTimeMillis() + millis;
    }

    /**
     * During play, '#' toggles pause, and a pause from pauseApp in any other state continues with
     * '#' as its label says. A second '#' before the loop has applied a resume pauses again. While
     * paused, every other key is dropped.
     */
    public void keyPressed(int keyCode) {
        if (runState == 30 || this.keyLockUntil > System.currentTimeMillis()) {
            return;
        }

        if (keyCode == '#' && (state == 20 || runState == 20)) {
            if (runState == 20 && !this.resumeRequested) {
                this.resumeGame();
            } else {
                this.pauseGame();
            }
            return;
        } else if (runState == 20) {
            return;
        }

        // lastKey is recorded for the loop's soft-key handling in every state. Play reads movement
        // through getKeyStates and the title screen ignores presses, so pressedKey and heldKey are
        // left alone in states 20 and 2.
        this.lastKey = keyCode;
        if (state != 2 && state != 20) {
            this.pressedKey = keyCode;
            this.heldKey = keyCode;
            this.keyConsumed = false;
            this.keyRepeat = 0;
        }

    }

    /**
     * Any release clears pressedKey, whichever key was released.
     */
    public void keyReleased(int keyCode) {
        this.pressedKey = 0;
        this.keyRepeat = -1;
    }

    /**
     * Marks the current key as consumed and stops its repeat. The loop then refills heldKey from
     * pressedKey, but keyConsumed stays true until the next press, so name entry ignores a key
     * that is merely still held.
     */
    public void clearInput() {
        this.keyConsumed = true;
        this.heldKey = 0;
        this.keyRepeat = -1;
        if (this.player != null) {
            this.player.firstUpdate = true;
        }

    }

    public int getHeldKey() {
        return this.heldKey;
    }

    /**
     * Zero or negative durations return at once, so callers can pass a remaining time that has
     * already run out.
     */
    public void sleep(long millis) {
        if (millis <= 0L) {
            return;
        }

        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            AppUtil.reportError(e, "threadSleep");
        }

    }

    /**
     * Builds a level from a fixed table: it picks the entry, derives fog and theme colors, creates
     * the sky, tile map and row renderer, loads the player's level data and switches straight to
     * play. With speed 180, the renderer gets 3200 / 180 = 17 and configure gets 32 * 180 >> 8 =
     * 22.
     */
    public void loadMap(int level, int lives, int score) {
        try {
            // Per level: level file;tiles image;theme;time in seconds;speed
            String[] levels = AppUtil.split("0;t2.jpg;4;120;180#1;t1.jpg;1;180;180#2;t1.jpg;1;240;180#5;t1.jpg;4;180;180#4;t2.jpg;2;240;180#6;t1.jpg;4;170;180#8;t2.jpg;2;140;180#3;t2.jpg;2;240;180#7;t2.jpg;4;160;180#", '#');
            String[] parts;
            // An index at or beyond levels.length - 1 falls back to entry 0.
            if (level >= levels.length - 1) {
                parts = AppUtil.split(levels[0], ';');
            } else {
                parts = AppUtil.split(levels[level], ';');
            }

            int index = 0;
            String levelFile = "/" + parts[index++] + ".lev";
            String tilesFile = "/" + parts[index++];
            int theme = AppUtil.parseIntSafe(parts[index++]);
            int timeLimit = AppUtil.parseIntSafe(parts[index++]);
            int speed = AppUtil.parseIntSafe(parts[index++]);
            if(speed <= 0) speed = 128;

            int fogColor = 0;
            // Themes outside 1 to 4 keep fog color 0 and the previous themeColor.
            switch (theme) {
                case 1:
                    fogColor = 12636384;
                    this.themeColor = 14527061;
                    break;
                case 2:
                    fogColor = 12628144;
                    this.themeColor = 14527061;
                    break;
                case 3:
                    fogColor = 10518624;
                    this.themeColor = 14544554;
                    break;
                case 4:
                    fogColor = 7368816;
                    this.themeColor = 2236996;
            }

            this.sky = new SkyBackground("/sky" + theme + ".jpg");
            this.tileMap = new TileMap(levelFile, tilesFile, 32, 1, 16, theme);
            this.rowRenderer = new RowRenderer(this.tileMap, 3200 / speed, -14671840);
            int[] rows = new int[]{112, 224};
            this.rowRenderer.configure(this.renderBuffer, 32, 33, 30, 24, rows, 2048, 32 * speed >> 8, fogColor);
            this.rowRenderer.setClip(0, screenHeight - 2);
            // The player's data file is the level file with 2 appended, such as /0.lev2. The time
            // limit is passed in ms, so 120 s becomes 120000.
            this.player.loadLevel(level, levelFile + "2", timeLimit * 1000, lives, score);
            this.renderBuffer.setClip(0, 0, screenWidth, screenHeight);
            this.renderBuffer.flushFill();
            mapStartTime = 0L;
            this.clearInput();
            this.lockKeysFor(300);
            // Reading getKeyStates once discards presses latched during loading, and keys are also
            // locked for 300 ms.
            this.getKeyStates();
            this.fpsFrames = 0;
            this.fpsTime = 0;
            gameInProgress = 1;
            this.mapLoaded = true;
            currentLevel = (byte) level;
            if (this.sound != null && soundEnabled == 1) {
                this.sound.play(0);
            }

            // state is set directly rather than through changeState. frameReady is cleared so
            // render waits for the first built frame.
            state = 20;
            this.frameReady = false;
            System.gc();
        } catch (Exception e) {
            AppUtil.reportError(e, "Rozpoczecie mapy: " + level);
        }

    }

    /**
     * If this run still has its map loaded, play resumes with a fresh time base and 250 pause
     * ticks. Otherwise currentLevel is reloaded with 3 lives and no score, and the player's saved
     * state is restored over it.
     */
    public void restartMap() {
        this.player.timeReset = true;
        this.player.pauseTicks = 250;
        if (this.mapLoaded) {
            if (this.sound != null && soundEnabled == 1) {
                this.sound.play(0);
            }

            this.changeState(20);
        } else {
            this.loadMap(currentLevel, 3, 0);
            this.player.loadState();
        }

    }

    public void startSelectedMap() {
        startLevel = (byte) selectedLevel;
        this.loadMap(selectedLevel, 3, 0);
    }

    /**
     * Returns Level 1 to Level n for the unlocked count; a count of 0 yields an empty array.
     */
    public String[] getLevelNames() {
        String[] levelNames = new String[unlockedLevels];

        for (int i = 0; i < unlockedLevels; ++i) {
            levelNames[i] = "Level " + (i + 1);
        }

        return levelNames;
    }

    public void saveOptions() {
        // Record layout, one byte each: sound, option level, selected level, game-in-progress
        // flag, current level, start level, unlocked levels.
        byte[] data = new byte[7];
        data[0] = (byte) soundEnabled;
        data[1] = (byte) optionLevel;
        data[2] = (byte) selectedLevel;
        data[3] = gameInProgress;
        data[4] = currentLevel;
        data[5] = startLevel;
        data[6] = (byte) unlockedLevels;
        AppUtil.writeRecord("OpB", data, 7);
        // Player progress is saved only while a game is in progress and this run has its map loaded.
        if (gameInProgress == 1 && this.mapLoaded) {
            this.player.saveState();
        }

    }

    public void loadOptions() {
        // A missing or shorter record leaves the static defaults in place, and values come back as
        // signed bytes.
        byte[] data = AppUtil.readRecord("OpB");
        if (data != null && data.length >= 7) {
            soundEnabled = data[0];
            optionLevel = data[1];
            selectedLevel = data[2];
            gameInProgress = data[3];
            currentLevel = data[4];
            startLevel = data[5];
            unlockedLevels = data[6];
        }

    }

    /**
     * Passing through 400 releases the leaving state's resources. Because the target is then 400,
     * leaving 10 or 15 also drops menuImage and menu2Image, which changeState(10) loads again; the
     * menu item is opened between the two steps.
     */
    public void showMenu(int item, boolean unused) {
        previousState = state;
        this.changeState(400);
        this.menu.clampSelection();
        this.menu.openItem(item);
        this.changeState(10);
    }

    /**
     * Reads five entries, each a short score, a length byte and that many name bytes. Any read
     * failure, including a name longer than the 8-byte buffer, resets the whole table.
     */
    public void loadScores() {
        this.scores = new short[5];
        this.names = new String[5];
        byte[] data = AppUtil.readRecord("HiB");
        if (data != null && data.length != 0) {
            try {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                byte[] nameBytes = new byte[8];

                for (int i = 0; i < 5; ++i) {
                    this.scores[i] = stream.readShort();
                    byte length = stream.readByte();

                    for (int j = 0; j < length; ++j) {
                        nameBytes[j] = stream.readByte();
                    }

                    this.names[i] = new String(nameBytes, 0, length);
                }

                stream.close();
            } catch (Exception e) {
                this.clearScores();
            }

        } else {
            this.clearScores();
        }
    }

    /**
     * Writes the layout that loadScores reads, with length 0 for an empty name. If writing fails,
     * the in-memory table is cleared and nothing is stored.
     */
    public void saveScores() {
        byte[] data = new byte[10];

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);

            for (int i = 0; i < 5; ++i) {
                stream.writeShort(this.scores[i]);
                if (this.names[i] != null && this.names[i] != "") {
                    byte[] bytes = this.names[i].getBytes();
                    int length = bytes.length;
                    stream.writeByte((byte) length);

                    for (int j = 0; j < length; ++j) {
                        stream.writeByte(bytes[j]);
                    }
                } else {
                    stream.writeByte(0);
                }
            }

            data = buffer.toByteArray();
            stream.close();
        } catch (Exception e) {
            this.clearScores();
            return;
        }

        AppUtil.writeRecord("HiB", data);
    }

    /**
     * Slides lower entries down while the new score beats them, and returns the row it lands in,
     * or -1 if it does not beat the fifth. With 500, 400, 300, 200, 100 and a new 350: 100 is
     * dropped, 200 and 300 move to rows 4 and 3, 350 goes into row 2 and 2 is returned. That row
     * keeps the moved entry's name until name entry replaces it. A tie ranks below the existing
     * score.
     */
    public int insertScore(int score) {
        int rank;
        for (rank = 5; rank > 0 && this.scores[rank - 1] < score; --rank) {
            if (rank != 5) {
                this.scores[rank] = this.scores[rank - 1];
                this.names[rank] = this.names[rank - 1];
            }

            this.scores[rank - 1] = (short) score;
        }

        return rank >= 0 && rank < 5 ? rank : -1;
    }

    public void clearScores() {
        for (int i = 0; i < 5; ++i) {
            this.scores[i] = 0;
            this.names[i] = "";
        }

    }

    /**
     * A row of -1 shows the table without editing; any other row resets the name buffers first.
     */
    public void startNameEntry(int row) {
        this.editRow = row;
        if (this.editRow != -1) {
            this.resetNameEntry();
        }

        this.changeState(15);
    }

    /**
     * Rows with score 0 are skipped but still take their height, so each row keeps a fixed place
     * below y 73. The row being named blinks Enter Name, 700 ms on and 700 ms off, until a letter
     * is typed. After that the name is centred at x 60, with an underscore cursor that blinks
     * every 250 ms while no letter is pending.
     */
    public void drawScores(Graphics graphics) {
        graphics.drawImage(this.menu2Image, 0, 0, Graphics.TOP | Graphics.LEFT);
        int y = 73;
        int rowHeight = FreddyAnimation.glyphHeight;
        // Centres the text in the row; the subtraction happens before the shift, halving the
        // difference.
        int textOffset = rowHeight - Config.scoreFontHeight >> 1;
        graphics.setFont(Config.scoreFont);

        for (int i = 0; i < 5; y += rowHeight) {
            if (this.scores[i] != 0) {
                graphics.setColor(2236979);
                String name = this.names[i];
                if (i == this.editRow) {
                    graphics.setColor(14544537);
                    if (this.cursorPos == 0 && this.currentKey == -1) {
                        if (this.blinkTime / 700 % 2 == 0) {
                            name = "Enter Name";
                        } else {
                            name = "";
                        }
                    }
                }

                if (i == this.editRow && this.cursorPos == 0 && this.currentKey == -1) {
                    graphics.drawString(name, 17, y + textOffset, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString(name, 60, y + textOffset, Graphics.TOP | Graphics.HCENTER);
                }

                if (i == this.editRow && this.currentKey == -1 && this.cursorPos < 8 && this.cursorPos != 0 && this.blinkTime / 250 % 2 == 0) {
                    graphics.drawString("_", 60 + (Config.scoreFont.stringWidth(name) >> 1), y + textOffset, Graphics.TOP | Graphics.LEFT);
                }

                this.player.drawNumber(graphics, this.scores[i], 156, y, Graphics.TOP | Graphics.RIGHT);
            }

            ++i;
        }

        // Soft-key labels follow the loop's handling: one set when only viewing, another once a
        // name has been started, none before that.
        if (this.editRow == -1) {
            Menu.drawSoftKeys(graphics, -1, 1);
        } else if (this.cursorPos != 0 || this.currentKey != -1) {
            Menu.drawSoftKeys(graphics, 0, 4);
        }

        graphics.setFont(Config.font);
    }

    public void resetNameEntry() {
        for (int i = 0; i < 8; ++i) {
            this.nameKeys[i] = -1;
            this.nameLetters[i] = 0;
        }

        this.currentKey = -1;
        this.cursorPos = 0;
        this.blinkTime = 0;
    }

    /**
     * Multi-tap entry: repeating a digit cycles that key's letters, a different digit commits the
     * pending letter and starts the next slot, and -7 deletes. Typing 2, 2, 3 shows A, then B,
     * then BD; key 7 has five entries and wraps back to P.
     */
    public void handleNameKey(int elapsed) {
        int key = this.getHeldKey();
        byte index = 0;
        this.blinkTime += elapsed;
        // A pending letter is committed after a second without another press
        if (this.currentKey != -1 && this.blinkTime > 1000) {
            ++this.cursorPos;
            this.currentKey = -1;
        }

        if (!this.keyConsumed && key != 0) {
            // Code -7 with nothing typed does nothing. Otherwise it drops a pending letter, or
            // else steps back one slot, and the -1 written below empties that slot.
            if (key == -7) {
                this.clearInput();
                if (this.cursorPos == 0 && this.currentKey == -1) {
                    return;
                }

                if (this.currentKey == -1) {
                    --this.cursorPos;
                } else {
                    this.currentKey = -1;
                }
            } else {
                int digit = key - KEY_NUM0;
                // Non-digits and presses after eight letters return without consuming the key.
                if (digit < 0 || digit >= 10 || this.cursorPos >= 8) {
                    return;
                }

                this.clearInput();
                if (digit != this.currentKey) {
                    if (this.currentKey == -1) {
                        this.currentKey = digit;
                    } else {
                        ++this.cursorPos;
                        // A different digit in the last slot completes the name, leaving no letter
                        // pending.
                        if (this.cursorPos < 8) {
                            this.currentKey = digit;
                        } else {
                            this.currentKey = -1;
                        }
                    }

                    this.letterIndex = 0;
                } else {
                    this.letterIndex = (this.letterIndex + 1) % KEY_LETTERS[this.currentKey].length;
                }

                this.blinkTime = 0;
            }

            // The slot at the cursor mirrors the pending letter, or -1 when none is pending. The
            // name is rebuilt from the slots up to the first empty one, so it never exceeds eight
            // characters, the length loadScores can read back.
            if (this.cursorPos < 8) {
                this.nameKeys[this.cursorPos] = this.currentKey;
                this.nameLetters[this.cursorPos] = this.letterIndex;
            }

            String name;
            for (name = ""; index < 8 && this.nameKeys[index] != -1; ++index) {
                name = name + KEY_LETTERS[this.nameKeys[index]][this.nameLetters[index]];
            }

            this.names[this.editRow] = name;
        }

    }

    /**
     * Switches in two phases. Unless already mid-transition, it enters 400 and releases what the
     * old state held; then it loads what the new state needs, clears input, and stores newState
     * last, even if loading threw.
     */
    public void changeState(int newState) {
        if (newState == state) {
            return;
        }

        int previous = state;
        // State 400 marks a transition in progress
        if (state != 400) {
            state = 400;
            switch (previous) {
                case 1:
                case 2:
                    this.splashImage = null;
                    break;
                case 5:
                    this.menuScreenImage = null;
                    break;
                // Leaving the menu drops the help image and falls through, so the menu images are
                // released unless the move is between 10 and 15.
                case 10:
                    this.helpImage = null;
                case 15:
                    if (newState != 10 && newState != 15) {
                        this.menuImage = null;
                        this.menu2Image = null;
                    }
                    break;
                case 20:
                    if (this.sound != null) {
                        this.sound.stop();
                    }
                    break;
                default:
                    break;
            }
        }

        try {
            switch (newState) {
                case 1:
                    this.splashImage = Image.createImage("/logo.png");
                    break;
                case 2:
                    this.splashImage = Image.createImage("/title.jpg");
                    break;
                case 5:
                    if (this.menuScreenImage != null) {
                        this.menuScreenImage = Image.createImage("/menu.jpg");
                    }
                    break;
                case 10:
                    // Entering the menu loads the help image, then falls through to the setup
                    // shared with the score table.
                    if (this.helpImage == null) {
                        this.helpImage = Image.createImage("/tilesHelp.jpg");
                    }
                case 15:
                    // Keys are locked for 300 ms so that a press just before the switch does not
                    // act on the new screen.
                    this.lockKeysFor(300);
                    if (this.menuImage == null) {
                        this.menuImage = Image.createImage("/menu.jpg");
                    }

                    if (this.menu2Image == null) {
                        this.menu2Image = Image.createImage("/menu2.jpg");
                    }

                    this.menu.visible = true;
            }

            this.clearInput();
        } catch (Exception e) {
            AppUtil.reportError(e, "Change Game State: " + previous + " -> " + newState);
        }

        state = newState;
    }

}
