/*
 * Singleton MIDP canvas that runs the whole front end. It loads saved progress and settings from
 * two record stores, then shows a staged loading bar, splash screens, menus, yes/no dialogs,
 * scrolling text pages and a stat-allocation screen. While a level is played (mode 2) it hands
 * drawing and input to a GameView. The event thread queues key events as signed bit masks, and
 * tick folds them into the static keyState before either forwarding input and time to the view or
 * running the front-end state machine. A state change takes two steps: requestState records the
 * target and its soft keys, and applyState performs the switch on a later tick.
 */
package unnamed;

import com.ea.wolverine.WolverineApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Built only through init, which stores the single instance that getInstance and the static
 * drawing helpers read through the instance field.
 */
public final class GameCanvas extends Canvas {

    private WolverineApp app;

    private static GameCanvas instance = null;

    private Thread thread = null;

    /**
     * True from startThread until shutdown or the confirmed exit dialog clears it; paint draws
     * nothing while it is false.
     */
    private boolean active;

    /**
     * Set through markRepaintPending and cleared at the end of every paint call.
     */
    private boolean repaintPending = false;

    private boolean paused;

    /**
     * 1 is the front end (loading, menus, dialogs, text pages) and 2 hands paint and tick to view;
     * only setMode changes it.
     */
    private int mode;

    /**
     * Running sum of the raw elapsed values passed to tick, without the 100 ms cap that tick
     * applies to updates.
     */
    private static long elapsedTicks = 0L;

    /**
     * Bit set of currently held keys using the values from mapKey; presses set bits, releases and
     * handlers clear them.
     */
    private static int keyState = 0;

    /**
     * Soft-key value of the last pressed soft key: leftSoftKey or rightSoftKey for those two keys,
     * or 4 for the third soft key code; 0 when none is held.
     */
    private static int pressedSoftKey = 0;

    /**
     * Holds up to 8 pending events from the event thread, positive for a press and negative for a
     * release; keyPressed and keyReleased drop events once it is full, and tick drains it under
     * the array's own lock.
     */
    private int[] keyQueue;

    private int keyCount;

    /**
     * Raw key code kept for the pane while it is ready; tick passes it to pane.recordKey in state
     * 18 and then clears it.
     */
    private int pendingKey = 0;

    // Pairs of resource id and load flags.
    public static final int[] resourceTable = {
        32, 65539,
        33, 4,
        34, 4,
        35, 4,
        36, 4,
        37, 4,
        11, 64,
        13, 128,
        9, 512,
        16, 2048,
        14, 1024,
        15, 256,
        25, 16384,
        26, 4096,
        2, 4128,
        29, 8,
        27, 8,
        28, 8,
        30, 8,
        4, 32,
        5, 32,
        6, 32,
        7, 32,
        17, 131072,
        0, 0
    };

    /**
     * Counts pairs, including the final 0,0 pair, so the 50 values give 25. In each pair's flags,
     * bit 1 marks ids that loadResources loads in the constructor, bit 2 marks ids loaded during
     * the 30 to 55 percent loading stage, and any bit above the low two makes releaseResources
     * release that id.
     */
    public static final byte resourceCount = (byte)(resourceTable.length >> 1);

    /**
     * Soft-key values that requestState assigns through setSoftKeys; tick copies one into
     * pressedSoftKey when its key goes down, and softKeyIcon maps it to the frame drawn in that
     * corner.
     */
    private int rightSoftKey;

    private int leftSoftKey;

    /**
     * Font built by CharCodec in the constructor and later copied into all five font slots of the
     * pane.
     */
    private Object font;

    private Image fontImage;

    /**
     * Reusable text buffer for drawTextId; drawString replaces it with a fresh buffer holding its
     * string.
     */
    private static TextBuffer tempText = new TextBuffer();

    /**
     * Number of languages read from the header resource; it bounds the wrap-around in the language
     * picker and the size of languageNames.
     */
    private int languageCount;

    private static SpriteRenderer engine = null;

    /**
     * Unspent stat points, saved as a single byte in the progress record.
     */
    public static int statPoints;

    /**
     * Committed attack value; the allocation screen raises it up to 35 and getAttackSegments
     * divides it by 7.
     */
    private static int attackStat;

    private static int healingStat;

    /**
     * Line count from the most recent wrapText or wrapTextBuffer call, read by the drawing helpers
     * that follow.
     */
    private static int wrappedLineCount = 0;

    /**
     * Text wrapped last, drawn by drawWrapped and drawWrappedLines together with lineStarts.
     */
    private static TextBuffer currentText;

    /**
     * Wrap output from CharCodec.wrapText: index 0 holds the line count and the line entries start
     * at index 1, which is why the draw helpers add 1 to the first line.
     */
    private static short[] lineStarts = new short[255];

    /**
     * Scratch buffer for readResource; it is allocated only around those calls and set to null
     * afterwards, so readResource needs it to be non-null when called.
     */
    private static byte[] buffer;

    /**
     * Selected language index, or -1 when none has been confirmed; startMenu then opens the
     * language picker instead of loading.
     */
    private byte language;

    private boolean vibrate;

    private boolean hintsOn;

    /**
     * Number of finished levels; it also picks the level where a continued campaign starts and how
     * many entries the level list shows.
     */
    private byte completedLevels;

    private boolean onLastLevel = false;

    /**
     * True until dialog 1 is shown; while true, the loader loads the splash images, and afterwards
     * it reloads the command data instead.
     */
    private boolean firstRun = true;

    /**
     * Current level, kept below GameView.levelCount() by setLevel.
     */
    private int level;

    /**
     * Language display names, built once on the first entry to state 4 or 12 and reused after
     * that.
     */
    private TextBuffer[] languageNames;

    /**
     * Current front-end screen number; paint and tick both switch on it, and only applyState
     * changes it.
     */
    private int state = 0;

    /**
     * Title text id for drawDialog, shared with drawDialogTitled callers.
     */
    private static int dialogTitleId;

    /**
     * areaTop through innerHeight are layout results written by drawPanel and layoutPanel; later
     * drawing code reads them to place content, so a panel must be laid out before its contents
     * are drawn.
     */
    private static int areaTop = 0;

    private static int areaLeft = 0;

    private static int areaHeight = 0;

    private static int areaWidth = 0;

    private static int centerX = 0;

    /**
     * innerTop and innerHeight describe the area below the 14-pixel title bar when the panel has a
     * title, or the whole area otherwise.
     */
    private static int innerTop = 0;

    private static int innerHeight = 0;

    /**
     * Mode that applyState passes to setMode when state 2 is entered.
     */
    private int pendingMode = 0;

    /**
     * Menu array for the current menu screen, in the layout described above newMenu.
     */
    private short[] menuItems;

    /**
     * choiceMade becomes true once a dialog key is read; choice is 1 for the confirm side and 0
     * for the other side.
     */
    private boolean choiceMade = false;

    private byte choice;

    /**
     * Dialog number from showDialog, used by tick to choose what the answer does.
     */
    private int dialogId = 0;

    private GameView view = null;

    /**
     * Created during loading; while pane.isReady() is true, keyPressed routes raw key codes to it.
     */
    public StoreMenu pane;

    /**
     * Loader position from 0 to 100; each range selects one loading stage in tick, and paint draws
     * it as the bar fill.
     */
    private int loadProgress = 0;

    /**
     * The loader runs and the bar shows while loading is true and loadDone is false.
     */
    private boolean loading = false;

    private boolean loadDone = false;

    /**
     * Milliseconds left before the next loader stage; it is set to 64 between stages and to
     * Integer.MAX_VALUE once loading finishes.
     */
    private int loadDelay;

    /**
     * State to enter after loading; -1 lets the loader choose dialog 1 on a first run or the main
     * menu otherwise.
     */
    private int nextState = -1;

    /**
     * Cursor shared by the resource stage and the sound stage of the loader; it is reset to 0
     * between them.
     */
    private int loadIndex;

    /**
     * Milliseconds spent in a splash or title state; applyState zeroes it for states 6 to 8, and
     * paint uses it for blinking in state 9.
     */
    private int stateTicks = 0;

    /**
     * Target of the last requestState call; 0 means no change is pending.
     */
    private int pendingState = 0;

    /**
     * Selected row on the allocation screen: 0 edits chosenHealing and 1 edits chosenAttack.
     * pointsLeft, chosenAttack and chosenHealing are working copies that only dialog 5 commits to
     * the static stats.
     */
    private int optionIndex = 0;
    private int pointsLeft = 0;
    private int chosenAttack = 0;
    private int chosenHealing = 0;

    /**
     * wrapWidth, visibleCount, scrollTotal and scrollPos describe the scrolling text page: the
     * wrap width, how many lines fit, the total number of lines, and the first line shown.
     */
    private int wrapWidth;

    private int visibleCount;

    private int scrollTotal;

    private int scrollPos;

    private int pageTitleId;

    private int textAreaWidth;

    private int textAreaHeight;

    /**
     * 1 for campaign play and 0 for a level picked from the list; after the results screen it
     * decides between the allocation screen and the level list.
     */
    public int campaignMode;

    private AnimationCursor scrollUpArrow = null;

    private AnimationCursor scrollDownArrow = null;

    private AnimationCursor leftArrow;

    private AnimationCursor rightArrow;

    private AnimationCursor centerBar;

    /**
     * Computed each tick on the allocation screen and read by drawStatBar to decide which arrows
     * to draw.
     */
    private boolean showLeftArrow = false;

    private boolean showRightArrow = false;

    /**
     * Id of the last sound requested through playSound.
     */
    private int soundId = -1;

    /**
     * Returns the same shared renderer as getRenderer; the constructor creates it.
     */
    public static SpriteRenderer getEngine() {
        return engine;
    }

    public static SpriteRenderer getRenderer() {
        return engine;
    }

    /**
     * Halves the width with a shift, rounding down for odd widths.
     */
    public final int halfWidth() {
        return this.getWidth() >> 1;
    }

    public final int halfHeight() {
        return this.getHeight() >> 1;
    }

    /**
     * Must run before getInstance or any static helper that reads instance; a second call replaces
     * the earlier canvas.
     */
    public static void init(WolverineApp app) {
        instance = new GameCanvas(app);
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    /**
     * The renderer is created first because loading depends on it. Progress is reset before the
     * record is read so that defaults are in place if reading fails partway.
     */
    private GameCanvas(WolverineApp app) {
        this.app = app;
        this.active = false;
        this.keyQueue = new int[8];
        this.keyCount = 0;
        engine = new SpriteRenderer();
        SpriteRenderer.initSounds();
        engine.loadCommands(engine, 16400);
        engine.loadPalette(engine);
        this.resetProgress();

        // The progress record is record 1 of the data store: an int marker 12, then
        // completedLevels and statPoints as bytes, and attackStat and healingStat as ints, the
        // same layout saveProgress writes.
        RecordStore recordStore = null;
        ByteArrayInputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try {
            recordStore = RecordStore.openRecordStore("Wol_data", false);
            byte[] record = recordStore.getRecord(1);
            inputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(inputStream);
            // A marker other than 12 means the layout does not match, so defaults are restored and
            // written back at once.
            if (dataInputStream.readInt() == 12) {
                this.completedLevels = dataInputStream.readByte();
                statPoints = dataInputStream.readByte();
                attackStat = dataInputStream.readInt();
                healingStat = dataInputStream.readInt();
            } else {
                this.resetProgress();
                this.saveProgress();
            }
        } catch (RecordStoreNotFoundException e) {
            // With no store yet only the defaults apply; setMode with mode 1 saves them later.
            this.resetProgress();
        } catch (Exception e) {
        }

        try {
            // Each close sits in its own try so that one failing close does not skip the ones
            // after it.
            dataInputStream.close();
        } catch (Exception e) {
        }

        try {
            inputStream.close();
        } catch (Exception e) {
        }

        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        // Cleared so the settings block below starts with fresh references.
        recordStore = null;
        inputStream = null;
        dataInputStream = null;

        try {
            // The settings record is the int marker 12, then vibrate and hintsOn as booleans and
            // language as a byte, matching saveSettings.
            recordStore = RecordStore.openRecordStore("Wol_sett", false);
            byte[] record = recordStore.getRecord(1);
            inputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(inputStream);
            if (dataInputStream.readInt() == 12) {
                this.vibrate = dataInputStream.readBoolean();
                this.hintsOn = dataInputStream.readBoolean();
                this.language = dataInputStream.readByte();
            } else {
                this.resetSettings();
                this.saveSettings();
            }
        } catch (RecordStoreNotFoundException e) {
            // Defaults include language -1, which makes startMenu open the language picker.
            this.resetSettings();
        } catch (Exception e) {
        }

        try {
            dataInputStream.close();
        } catch (Exception e) {
        }

        try {
            inputStream.close();
        } catch (Exception e) {
        }

        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        // readResource reads through this buffer, so it has to exist before the header and font
        // are read below.
        buffer = new byte[2600];
        this.languageCount = CharCodec.parseHeader(readResource("/hdr"));
        byte startLanguage;
        // A negative result from validLanguage rejects the saved index; language 0 is then loaded
        // for display while language stays -1 so the picker is still shown.
        if ((startLanguage = (byte) CharCodec.validLanguage(this.language)) >= 0) {
            this.language = startLanguage;
        } else {
            startLanguage = 0;
            this.language = -1;
        }

        selectLanguage(startLanguage);
        // Font data and font image both come from the folder of the starting language.
        String folder = new StringBuffer().append("/").append(CharCodec.languageFolder(startLanguage)).toString();
        byte[] fontData = readResource(new StringBuffer().append(folder).append("font_s_1.rff").toString());

        try {
            // If the image cannot be created, fontImage stays null and is passed to createFont as
            // it is.
            this.fontImage = Image.createImage(new StringBuffer().append(folder).append("font_s_1.png").toString());
        } catch (Exception e) {
        }

        this.font = CharCodec.createFont(this.fontImage, fontData);
        CharCodec.setFont(this.font);
        CharCodec.setFontStyle(2);
        // The buffer is dropped and memory collected before the load-at-start images are loaded.
        buffer = null;
        gcPause();
        // Blocks until every entry with flag bit 1 is loaded.
        this.loadResources(1);
        engine.loadSpriteTable(engine);
    }

    /**
     * Clears held input so that no key stays down after the canvas is hidden, pauses the view
     * during play, and stops sound.
     */
    public final void pause() {
        clearSoftKey();
        keyState = 0;
        if (this.mode == 2) {
            this.view.pause();
        }

        SpriteRenderer.stopSound();
        this.paused = true;
    }

    /**
     * On the title screen (state 9) the title sound restarts; playSound turns the -1 argument into
     * 0 loops. Queued and held keys are dropped so presses made while hidden do not act.
     */
    public final void resume() {
        if (this.mode == 2) {
            if (this.view.isLoaded()) {
            }
        } else if (this.state == 9) {
            this.playSound(10, -1);
        }

        clearSoftKey();
        keyState = 0;
        this.keyCount = 0;
        this.paused = false;
    }

    public final boolean isPaused() {
        return this.paused;
    }

    /**
     * A language of -1 opens the picker (state 4) without loading; otherwise mode 1 starts the
     * loader with nextState -1.
     */
    public final synchronized void startMenu() {
        if (this.language == -1) {
            this.setMode(1, 4);
        } else {
            this.setMode(1, -1);
        }

        this.paused = false;
    }

    /**
     * Clearing active first stops paint from drawing. During play it polls the view every 20 ms
     * until it reports loaded, and any exception ends the wait, before releasing the view and
     * saving both records.
     */
    public final void shutdown() {
        this.active = false;
        if (this.mode == 2) {
            boolean waiting = !this.view.isLoaded();
            while (waiting) {
                try {
                    this.wait(20L);
                    waiting = !this.view.isLoaded();
                } catch (Exception e) {
                    waiting = false;
                }
            }

            this.view.release();
        }

        this.saveSettings();
        this.saveProgress();
        gcPause();
    }

    /**
     * Synchronized on the canvas, as startMenu is. In mode 2 the view draws everything; otherwise
     * the screen is cleared and either the loading bar or the current state is drawn.
     */
    public final synchronized void paint(Graphics graphics) {
        CharCodec.setGraphics(graphics);
        if (this.active) {
            if (this.mode == 2) {
                this.view.paint(graphics);
            } else {
                this.clearScreen(graphics);
                // Uses the same condition as tick, so the bar shows exactly while the loader runs.
                if (!this.loadDone && this.loading) {
                    engine.setPaletteColor(graphics, 0);
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    int width = this.getWidth();
                    int barWidth = width;
                    // barWidth equals the full width, so x is always 0 and the bar spans the
                    // screen.
                    int x = width - barWidth >> 1;
                    // The bar sits 10 pixels below three quarters of the height; for a height of
                    // 208 that is 104 + 52 + 10 = 166.
                    int y = (this.getHeight() >> 1) + (this.getHeight() >> 1 >> 1) + 10;
                    // Fill is proportional to progress: at 55 percent on a 176-wide screen, 55 *
                    // 176 / 100 = 96 pixels.
                    int filled = this.loadProgress * barWidth / 100;
                    graphics.setColor(8421504);
                    graphics.drawLine(x, y + 1, x + barWidth, y + 1);
                    graphics.setColor(9633792);
                    graphics.fillRect(x, y, filled, 3);
                    drawTextId(7, this.getWidth() >> 1, (this.getHeight() >> 1) + (this.getHeight() >> 1 >> 1), 1);
                } else {
                    switch (this.state) {
                        case 4:
                            this.clearScreen(graphics);
                            this.drawLanguageMenu(graphics);
                            this.drawSoftKeys(graphics);
                            break;
                        case 5:
                            this.clearScreen(graphics);
                            drawDialog(graphics);
                            this.drawSoftKeys(graphics);
                            break;
                        case 6:
                            engine.setPaletteColor(graphics, 0);
                            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                            engine.drawFrame(graphics, 25, 0, this.getWidth() >> 1, this.getHeight() >> 1);
                            break;
                        case 7:
                            engine.setPaletteColor(graphics, 0);
                            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                            engine.drawFrame(graphics, 31, 0, this.getWidth() >> 1, this.getHeight() >> 1);
                            break;
                        case 8:
                            engine.setPaletteColor(graphics, 0);
                            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                            engine.drawFrame(graphics, 26, 0, this.getWidth() >> 1, this.getHeight() >> 1);
                            break;
                        case 9:
                            engine.drawFrame(graphics, 27, 0, this.getWidth() >> 1, this.getHeight() >> 1);
                            if (this.language == 4) {
                                engine.drawFrame(graphics, 29, 0, this.getWidth() >> 1, this.getHeight() >> 1);
                            } else if (this.language == 2) {
                                engine.drawFrame(graphics, 30, 0, this.getWidth() >> 1, this.getHeight() >> 1);
                            } else {
                                engine.drawFrame(graphics, 28, 0, this.getWidth() >> 1, this.getHeight() >> 1);
                            }

                            // Shows the prompt for the first 512 ms of every 1024 ms of
                            // stateTicks, so it blinks at an even rate.
                            if ((this.stateTicks & 0x3ff) < 512) {
                                drawTextId(16, this.getWidth() >> 1, this.getHeight() - 8, 3);
                            }
                            break;
                        case 10:
                            this.drawMenu(graphics, this.menuItems);
                            break;
                        case 11:
                            this.drawOptionsMenu(graphics, this.menuItems, false, true);
                            break;
                        case 12:
                            this.clearScreen(graphics);
                            this.drawLanguageMenu(graphics);
                            this.drawSoftKeys(graphics);
                            break;
                        case 13:
                            this.drawTextScreen(graphics);
                            break;
                        case 14:
                            this.drawTextScreen(graphics);
                            break;
                        case 15:
                            this.drawMenu(graphics, this.menuItems);
                            break;
                        // Results screen: three labelled values, each row one line height plus 10
                        // below the last. The values are right-anchored (24 is TOP | RIGHT) at
                        // width - 25.
                        case 16: {
                            this.clearScreen(graphics);
                            int lineStep = CharCodec.getLineHeight() + 10;
                            centerX = (areaWidth >> 1) + areaLeft;
                            int valueX = 10 + this.getWidth() - 30 - 5;
                            drawTextId(123, this.getWidth() >> 1, 20, 17);
                            int y = lineStep + 20;
                            drawTextId(47, 15, y, 20);
                            drawString(String.valueOf(GameView.scoreTotal), valueX, y, 24);
                            y += lineStep;
                            drawTextId(66, 15, y, 20);
                            drawString(String.valueOf(GameView.hitTotal), valueX, y, 24);
                            y += lineStep;
                            drawTextId(67, 15, y, 20);
                            drawString(String.valueOf(GameView.retryCount), valueX, y, 24);
                            break;
                        }
                        case 17:
                            drawDialog(graphics);
                            break;
                        case 18:
                            this.pane.render(graphics);
                            break;
                        case 19:
                            this.drawMenu(graphics, this.menuItems);
                            break;
                        // Allocation screen layout. Gaps grow by a quarter of any height beyond
                        // 128, so a 128-tall screen gets no extra space and a 208-tall one gets 20
                        // pixels per gap.
                        case 20: {
                            this.clearScreen(graphics);
                            areaTop = 4;
                            areaLeft = 13;
                            areaHeight = this.getHeight() - 4 - 3 - 15;
                            areaWidth = this.getWidth() - 26;
                            int width = this.getWidth();
                            int barWidth = areaWidth;
                            int x = areaLeft;
                            int barX = areaLeft + areaWidth - barWidth;
                            int y = areaTop;
                            drawTextId(68, this.getWidth() >> 1, y, 17);
                            y += 18 + (this.getHeight() - 128 >> 2);
                            drawTextId(69, x, y, 6);
                            int iconX = x + textWidth(69) + 3;
                            engine.drawFrame(graphics, 94, 0, iconX, y - 1);
                            drawString(new StringBuffer().append("- ").append(this.pointsLeft).toString(), iconX + 12, y, 6);
                            y += 12 + (this.getHeight() - 128 >> 2);
                            boolean selected;
                            TextBuffer label;
                            // Only the selected row gets a highlight and has its description
                            // wrapped, so the text that drawWrapped prints at the bottom follows
                            // the selection.
                            if (selected = this.optionIndex == 0) {
                                engine.setPaletteColor(graphics, 10);
                                graphics.fillRect(0, y, width, 32);
                                (label = loadText(56)).appendText(new StringBuffer().append(" : ").append(String.valueOf(this.chosenHealing)).toString());
                                drawTextBuffer(label, x, y + 3, 20);
                                this.wrapText(71, areaWidth);
                            } else {
                                (label = loadText(56)).appendText(new StringBuffer().append(" : ").append(String.valueOf(this.chosenHealing)).toString());
                                drawTextBuffer(label, x, y + 3, 20);
                            }

                            // The base value is the committed healingStat and the live value is
                            // chosenHealing, so the bar shows the points added on this screen in a
                            // separate colour.
                            this.drawStatBar(graphics, barX, y + 15, barWidth, 10, healingStat, this.chosenHealing, 35, 5, selected, 11, 12);
                            y += 32 + (this.getHeight() - 128 >> 2);
                            if (selected = this.optionIndex == 1) {
                                engine.setPaletteColor(graphics, 10);
                                graphics.fillRect(0, y, width, 32);
                                (label = loadText(57)).appendText(new StringBuffer().append(" : ").append(String.valueOf(this.chosenAttack)).toString());
                                drawTextBuffer(label, x, y + 3, 20);
                                this.wrapText(70, areaWidth);
                            } else {
                                (label = loadText(57)).appendText(new StringBuffer().append(" : ").append(String.valueOf(this.chosenAttack)).toString());
                                drawTextBuffer(label, x, y + 3, 20);
                            }

                            this.drawStatBar(graphics, barX, y + 15, barWidth, 10, attackStat, this.chosenAttack, 35, 5, selected, 13, 18);
                            y += 42;
                            // Draws the description wrapped by the selected row above, centred
                            // horizontally and vertically at y.
                            drawWrapped(this.getWidth() >> 1, y, 3);
                            break;
                        }
                        case 21:
                            this.drawMenu(graphics, this.menuItems);
                            break;
                        default:
                            break;
                    }

                    // State 18 is drawn entirely by pane.render, so the soft-key icons are skipped
                    // there.
                    if (this.state != 18) {
                        this.drawSoftKeys(graphics);
                    }
                }
            }
        }

        // Cleared on every call, even when inactive, so that a new repaint can be requested.
        this.repaintPending = false;
    }

    public final void showNotify() {
        if (this.paused) {
            this.resume();
        }
    }

    public final void hideNotify() {
        this.pause();
    }

    /**
     * active is set before the loop thread starts so that its first paint and tick already see it.
     */
    public final void startThread() {
        this.active = true;
        this.thread = new GameLoop(this);
        this.thread.start();
    }

    /**
     * Applies queued key events, then either drives the view (mode 2) or handles front-end input,
     * runs the loader or advances timed states. Ends by clearing keys that were released in this
     * batch.
     */
    public final void tick(int elapsed) {
        int released = 0;
        // Uses the same lock as keyPressed and keyReleased, so the queue cannot change while it is
        // read.
        synchronized (this.keyQueue) {
            // Releases are applied first. Releasing any of the three soft keys clears
            // pressedSoftKey.
            for (int i = this.keyCount - 1; i >= 0; i--) {
                if (this.keyQueue[i] < 0) {
                    keyState &= ~-this.keyQueue[i];
                    if (-this.keyQueue[i] == 131072 || -this.keyQueue[i] == 262144 || -this.keyQueue[i] == 524288) {
                        pressedSoftKey = 0;
                    }
                }
            }

            // Presses are applied after releases, so a key pressed and released in the same batch
            // still has its bit set for this tick; the released mask clears it at the end.
            for (int i = this.keyCount - 1; i >= 0; i--) {
                if (this.keyQueue[i] > 0) {
                    keyState |= this.keyQueue[i];
                    if (this.keyQueue[i] == 524288) {
                        pressedSoftKey = 4;
                    } else if (this.keyQueue[i] == 262144) {
                        pressedSoftKey = this.rightSoftKey;
                    } else if (this.keyQueue[i] == 131072) {
                        pressedSoftKey = this.leftSoftKey;
                    }
                }
            }

            // Gathers the released bits and zeroes every queue entry. The entries are all zero
            // after the first outer pass, so later passes change nothing. When the bits gathered
            // so far equal exactly 2, a later press entry removes its own bits from the mask.
            for (int bit = 1; bit <= 18; bit++) {
                for (int i = 0; i < this.keyCount; i++) {
                    if (this.keyQueue[i] < 0) {
                        released |= -this.keyQueue[i];
                    } else if (released == 1 << bit && this.keyQueue[i] > 0) {
                        released &= ~this.keyQueue[i];
                    }

                    this.keyQueue[i] = 0;
                }
            }

            this.keyCount = 0;
        }
        // The full elapsed time goes into elapsedTicks, but updates get at most 100 ms, so a long
        // stall cannot make timers jump.
        int dt = elapsed;
        elapsedTicks += dt;
        if (dt > 100) {
            dt = 100;
        }

        if (this.mode == 2) {
            this.view.onKey(keyState, pressedSoftKey);
            this.view.update(dt);
        } else {
            int keys = keyState;
            int softKey = pressedSoftKey;
            input: {
                // Input is ignored while the loading bar shows.
                if (this.loadDone || !this.loading) {
                    switch (this.state) {
                        case 4:
                        case 12: {
                            // Soft key 4 cancels the picker: the saved language's text is reloaded
                            // in place of the one being previewed, and onBack leaves the picker.
                            if (softKey == 4) {
                                clearSoftKey();
                                selectLanguage(this.language);
                                this.onBack();
                                break input;
                            }

                            // 0x1020 is the FIRE game action (4096) plus the 5 key (32), and it
                            // confirms just as soft key 16 does. 0x2004 is UP plus 2, and 0x4100
                            // is DOWN plus 8.
                            if (softKey != 16 && (keys & 0x1020) == 0) {
                                if ((keys & 0x2004) != 0) {
                                    clearKeys(8196);
                                    int newLanguage;
                                    // Stepping moves the live CharCodec language so the preview
                                    // updates immediately; below 0 it wraps to the last index, for
                                    // example 0 becomes 4 when there are 5 languages.
                                    if ((newLanguage = CharCodec.getLanguage() - 1) < 0) {
                                        newLanguage = this.languageCount - 1;
                                    }

                                    CharCodec.setLanguage(newLanguage);
                                    break input;
                                }

                                if ((keys & 0x4100) != 0) {
                                    clearKeys(16640);
                                    int newLanguage;
                                    if ((newLanguage = CharCodec.getLanguage() + 1) >= this.languageCount) {
                                        newLanguage = 0;
                                    }

                                    CharCodec.setLanguage(newLanguage);
                                }
                                break input;
                            }

                            // Confirm keeps the previewed language. From the options picker (12)
                            // the text is reloaded and options reopen; from the start-up picker
                            // (4) the loader starts.
                            clearKeys(4128);
                            this.language = (byte) CharCodec.getLanguage();
                            if (this.state == 12) {
                                selectLanguage(CharCodec.getLanguage());
                                this.requestState(11);
                                break input;
                            }

                            this.loading = true;
                            break input;
                        }
                        case 5: {
                            // The confirm key, FIRE, 5 or soft key 128 answers 1; soft key 256
                            // answers 0. Other keys leave choiceMade false, so the dialog stays
                            // open.
                            if (softKey != 128 && (keys & 0x1020) == 0) {
                                if (softKey == 256) {
                                    this.choice = 0;
                                    this.choiceMade = true;
                                }
                            } else {
                                this.choice = 1;
                                this.choiceMade = true;
                            }

                            if (this.choiceMade) {
                                switch (this.dialogId) {
                                    // The first-run dialog only sets whether sound is enabled
                                    // before the splash sequence starts.
                                    case 1:
                                        if (this.choice == 1) {
                                            SpriteRenderer.setSoundEnabled(true);
                                        } else if (this.choice == 0) {
                                            SpriteRenderer.setSoundEnabled(false);
                                        }

                                        this.requestState(6);
                                        break;
                                    case 2:
                                        if (this.choice == 1) {
                                            // Confirming exit clears active, so paint stops
                                            // drawing.
                                            this.active = false;
                                            break;
                                        }

                                        if (this.choice == 0) {
                                            this.requestState(10);
                                        }
                                        break;
                                    case 3:
                                        if (this.choice == 1) {
                                            this.resetProgress();
                                            this.saveProgress();
                                        }

                                        this.requestState(11);
                                        break;
                                    case 4:
                                        // Confirmed new campaign: progress is wiped and saved,
                                        // then play starts at level 0 through state 2.
                                        if (this.choice == 1) {
                                            this.campaignMode = 1;
                                            this.resetProgress();
                                            this.completedLevels = 0;
                                            this.saveProgress();
                                            this.setLevel(0);
                                            this.pendingMode = 2;
                                            this.requestState(2);
                                            break;
                                        }

                                        if (this.choice == 0) {
                                            this.requestState(19);
                                        }
                                        break;
                                    case 5:
                                        // Confirmed allocation: the working values become the
                                        // committed stats, play starts at the level after the last
                                        // completed one, and progress is saved.
                                        if (this.choice == 1) {
                                            statPoints = this.pointsLeft;
                                            attackStat = this.chosenAttack;
                                            healingStat = this.chosenHealing;
                                            this.setLevel(this.completedLevels);
                                            this.pendingMode = 2;
                                            this.requestState(2);
                                            this.saveProgress();
                                            break;
                                        }

                                        if (this.choice == 0) {
                                            this.requestState(20);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break input;
                        }
                        case 9:
                            // The title waits for any key or soft key, which is then consumed
                            // before the main menu opens.
                            if (keys == 0 && softKey == 0) {
                                break input;
                            }

                            clearSoftKey();
                            clearKeys(keys);
                            this.requestState(10);
                            break input;
                        case 10:
                        case 11:
                        case 19:
                        case 21: {
                            // Soft key 64 or 4 means back. The plain breaks below leave the switch
                            // and also reach the block after it.
                            if (softKey == 64 || softKey == 4) {
                                clearSoftKey();
                                this.onBack();
                            }

                            if (softKey != 16 && (keys & 0x1020) == 0) {
                                if ((keys & 0x2004) != 0) {
                                    clearKeys(8196);
                                    selectPrevious(this.menuItems);
                                    break;
                                }

                                if ((keys & 0x4100) != 0) {
                                    clearKeys(16640);
                                    selectNext(this.menuItems);
                                }
                                break;
                            }

                            clearSoftKey();
                            clearKeys(4128);
                            // menuItems[3] is the selected index, and the item ids start at offset
                            // 4.
                            this.onSelect(this.menuItems[4 + this.menuItems[3]]);
                            break;
                        }
                        // Text pages do nothing here; the block after the switch handles their
                        // back and scroll keys.
                        case 13:
                        case 14:
                            break;
                        // Same keys as the other menus, but break input skips the block after the
                        // switch.
                        case 15: {
                            if (softKey == 64 || softKey == 4) {
                                clearSoftKey();
                                this.onBack();
                            }

                            if (softKey != 16 && (keys & 0x1020) == 0) {
                                if ((keys & 0x2004) != 0) {
                                    clearKeys(8196);
                                    selectPrevious(this.menuItems);
                                    break input;
                                }

                                if ((keys & 0x4100) != 0) {
                                    clearKeys(16640);
                                    selectNext(this.menuItems);
                                }
                                break input;
                            }

                            clearSoftKey();
                            clearKeys(4128);
                            this.onSelect(this.menuItems[4 + this.menuItems[3]]);
                            break input;
                        }
                        case 16:
                            if (softKey != 16 && (keys & 0x1020) == 0) {
                                break input;
                            }

                            SpriteRenderer.stopSound();
                            clearSoftKey();
                            clearKeys(keys);
                            // After play, campaign mode goes to stat allocation and level-list
                            // play goes back to the list.
                            if (this.campaignMode == 1) {
                                this.requestState(20);
                                break input;
                            }

                            this.requestState(15);
                            break input;
                        case 17:
                            if (softKey != 16 && (keys & 0x1020) == 0) {
                                break input;
                            }

                            clearSoftKey();
                            keyState = 0;
                            this.requestState(10);
                            break input;
                        // The pane does its own input; this only passes on a raw key code saved by
                        // keyPressed.
                        case 18:
                            if (this.pendingKey != 0) {
                                this.pane.recordKey(this.pendingKey);
                                this.pendingKey = 0;
                            }
                            break input;
                        case 20:
                            if (softKey != 16 && (keys & 0x1020) == 0) {
                                if ((keys & 0x2004) != 0) {
                                    // Two rows wrap both ways: from 0 this gives (-1 + 2) % 2 = 1.
                                    this.optionIndex = (--this.optionIndex + 2) % 2;
                                    clearKeys(8196);
                                    break input;
                                }

                                if ((keys & 0x4100) != 0) {
                                    this.optionIndex = ++this.optionIndex % 2;
                                    clearKeys(16640);
                                    break input;
                                }

                                // 0x8010 is LEFT plus 4. Points can be taken back only down to the
                                // committed value, so saved points cannot be lost here.
                                if ((keys & 0x8010) != 0) {
                                    switch (this.optionIndex) {
                                        case 0:
                                            if (this.chosenHealing > healingStat) {
                                                this.chosenHealing--;
                                                this.pointsLeft++;
                                                this.leftArrow.play(98, false);
                                            }
                                            break;
                                        case 1:
                                            if (this.chosenAttack > attackStat) {
                                                this.chosenAttack--;
                                                this.pointsLeft++;
                                                this.leftArrow.play(98, false);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    clearKeys(32784);
                                    break input;
                                }

                                // 0x10040 is RIGHT plus 6. A point is spent only while some are
                                // left and the value is below the cap of 35.
                                if ((keys & 0x10040) != 0) {
                                    switch (this.optionIndex) {
                                        case 0:
                                            if (this.pointsLeft > 0 && this.chosenHealing < 35) {
                                                this.chosenHealing++;
                                                this.pointsLeft--;
                                                this.rightArrow.play(99, false);
                                            }
                                            break;
                                        case 1:
                                            if (this.pointsLeft > 0 && this.chosenAttack < 35) {
                                                this.chosenAttack++;
                                                this.pointsLeft--;
                                                this.rightArrow.play(99, false);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    clearKeys(65600);
                                }
                                break input;
                            }

                            // Any confirm opens dialog 5 to accept or return to the allocation
                            // screen.
                            clearSoftKey();
                            clearKeys(keys);
                            this.showDialog(5);
                            break input;
                        default:
                            break input;
                    }

                    // Soft key 4 leaves a text page: page 14 returns to its menu (21), other pages
                    // to the main menu.
                    if (softKey == 4) {
                        if (this.state == 14) {
                            this.requestState(21);
                        } else {
                            this.requestState(10);
                        }
                    } else {
                        this.handleScrollKeys(keys);
                    }
                }
            }

            if (!this.loadDone && this.loading) {
                // At most one stage runs per call, and only after loadDelay has run out, so the
                // bar can repaint between stages.
                if (this.loadDelay <= 0 && this.loadProgress < 100) {
                    if (this.loadProgress < 5) {
                        this.loadProgress = 5;
                    } else if (this.loadProgress < 10) {
                        // The pane is built here, with its data read through a temporary buffer
                        // that is dropped straight after.
                        this.pane = new FillLayer(this, this.getWidth(), this.getHeight());
                        buffer = new byte[2600];
                        this.pane.loadData(readResource("/moregames"));
                        buffer = null;
                        Object[] fonts = new Object[5];
                        fonts[0] = this.font;
                        fonts[2] = this.font;
                        fonts[3] = this.font;
                        fonts[4] = this.font;
                        fonts[1] = this.font;
                        this.pane.setFonts(fonts);
                        this.loadProgress = 10;
                    } else if (this.loadProgress < 20) {
                        // On the first run image slot 8 must load, and the stage repeats until it
                        // does; on later runs the command data is reloaded instead.
                        if (this.firstRun) {
                            if (engine.loadImageSlot(engine, 8)) {
                                this.loadProgress = 20;
                            }
                        } else {
                            engine.loadCommands(engine, 16400);
                            this.loadProgress = 20;
                        }
                    } else if (this.loadProgress < 30) {
                        if (this.firstRun) {
                            // The stage repeats after each delay until all three images report
                            // success in one pass.
                            if (engine.loadImageSlot(engine, 24) && engine.loadImageSlot(engine, 10) && engine.loadImageSlot(engine, 31)) {
                                this.loadProgress = 30;
                            }
                        } else {
                            this.loadProgress = 30;
                        }
                    } else if (this.loadProgress < 55) {
                        // Loads at most one flagged image per step and walks the table through
                        // loadIndex. Only entries with flag bit 2 are loaded; others are skipped.
                        int loaded = 0;
                        while (loaded < 1 && this.loadIndex < resourceCount) {
                            int entry = this.loadIndex << 1;
                            int resourceId = resourceTable[entry];
                            int flags = resourceTable[entry + 1];
                            boolean pending = false;
                            if ((flags & 2) != 0) {
                                if (engine.loadImageSlot(engine, resourceId)) {
                                    pending = false;
                                    loaded++;
                                } else {
                                    pending = true;
                                }
                            }

                            // A failed load keeps loadIndex, so the same entry is retried after
                            // the next delay.
                            if (!pending) {
                                this.loadIndex++;
                            }

                            // Maps table position onto 30 to 55: with loadIndex 10 and one image
                            // loaded this step, 30 + 25 * 11 / 25 = 41.
                            this.loadProgress = 30 + 25 * (loaded + this.loadIndex) / resourceCount;
                        }
                    } else if (this.loadProgress < 70) {
                        if (engine.loadSpriteTable(engine)) {
                            this.loadProgress = 70;
                            this.loadIndex = 0;
                        }
                    } else if (this.loadProgress < 99) {
                        // One sound per step; with 10 sound ids and loadIndex 5 the bar reads 70 +
                        // 29 * 5 / 10 = 84, and it reaches 99 once all are loaded.
                        if (this.loadIndex < FrameIds.soundIds.length) {
                            engine.loadSound(this.loadIndex);
                            this.loadIndex++;
                        }

                        this.loadProgress = 70 + 29 * this.loadIndex / FrameIds.soundIds.length;
                    } else {
                        if (this.nextState == -1) {
                            if (this.firstRun) {
                                // applyState runs at once so the dialog replaces the bar on this
                                // tick rather than waiting for the next.
                                this.showDialog(1);
                                this.applyState();
                            } else {
                                this.requestState(10);
                            }
                        } else {
                            this.requestState(this.nextState);
                        }

                        this.loadProgress = 100;
                        this.loadDone = true;
                    }

                    // Stops further stages once loading is finished, because the delay will never
                    // run out.
                    if (this.loadProgress < 100) {
                        this.loadDelay = 64;
                    } else {
                        this.loadDelay = Integer.MAX_VALUE;
                    }
                } else {
                    this.loadDelay -= dt;
                }
            } else {
                // Pending changes apply only outside loading, and at most one per tick.
                if (this.pendingState != 0) {
                    this.applyState();
                }

                switch (this.state) {
                    // Reaching the first splash clears firstRun. States 6, 7 and 8 each last just
                    // over 2000 ms before moving to the next.
                    case 6:
                        this.firstRun = false;
                        this.stateTicks += dt;
                        if (this.stateTicks > 2000) {
                            this.requestState(7);
                        }
                        break;
                    case 7:
                        this.stateTicks += dt;
                        if (this.stateTicks > 2000) {
                            this.requestState(8);
                        }
                        break;
                    case 8:
                        this.stateTicks += dt;
                        if (this.stateTicks > 2000) {
                            this.requestState(9);
                        }
                        break;
                    case 9:
                        this.stateTicks += dt;
                        break;
                    case 13:
                    case 14:
                        this.animateScrollArrows(dt);
                        break;
                    // Once the pane is no longer ready, the main menu returns.
                    case 18:
                        if (this.pane.isReady()) {
                            this.pane.handleInput();
                            break;
                        }

                        this.requestState(10);
                        break;
                    // The left arrow shows while points can be taken back from the selected stat,
                    // and the right arrow while points are left and the stat is below 35.
                    case 20:
                        this.leftArrow.advance(dt);
                        this.rightArrow.advance(dt);
                        this.centerBar.advance(dt);
                        switch (this.optionIndex) {
                            case 0:
                                if (this.chosenHealing <= healingStat) {
                                    this.showLeftArrow = false;
                                } else {
                                    this.showLeftArrow = true;
                                }

                                if (this.pointsLeft > 0 && this.chosenHealing < 35) {
                                    this.showRightArrow = true;
                                    break;
                                }

                                this.showRightArrow = false;
                                break;
                            case 1:
                                if (this.chosenAttack <= attackStat) {
                                    this.showLeftArrow = false;
                                } else {
                                    this.showLeftArrow = true;
                                }

                                if (this.pointsLeft > 0 && this.chosenAttack < 35) {
                                    this.showRightArrow = true;
                                    break;
                                }

                                this.showRightArrow = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Clears released keys after they were handled this tick, so quick taps act exactly once.
        clearKeys(released);
    }

    /**
     * Maps digit keys 0 to 9 to bits 1 to 512, '#' to 1024 and '*' to 2048, and key codes -6, -7
     * and -8 to the three soft-key bits. Other keys go through getGameAction; 0 means the key is
     * ignored.
     */
    private int mapKey(int keyCode) {
        switch (keyCode) {
            case -8:
                return 524288;
            case -7:
                return 262144;
            case -6:
                return 131072;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                // Canvas game actions UP, LEFT, RIGHT, DOWN and FIRE become 8192, 32768, 65536,
                // 16384 and 4096.
                switch (this.getGameAction(keyCode)) {
                    case 1:
                        return 8192;
                    case 2:
                        return 32768;
                    case 5:
                        return 65536;
                    case 6:
                        return 16384;
                    case 8:
                        return 4096;
                    default:
                        return 0;
                }
        }
    }

    /**
     * While the pane is ready, the raw code goes to it and the key queue is bypassed.
     */
    public final void keyPressed(int keyCode) {
        if (this.pane != null && this.pane.isReady()) {
            this.pendingKey = keyCode;
            return;
        }

        int key;
        synchronized (this.keyQueue) {
            if ((key = this.mapKey(keyCode)) != 0 && this.keyCount < this.keyQueue.length) {
                this.keyQueue[this.keyCount++] = key;
            }
        }
    }

    /**
     * Repeats are ignored; a held key keeps its bit until it is released or a handler clears it.
     */
    public final void keyRepeated(int keyCode) {
    }

    /**
     * Releases are always queued, even while the pane is active.
     */
    public final void keyReleased(int keyCode) {
        int key;
        synchronized (this.keyQueue) {
            if ((key = this.mapKey(keyCode)) != 0 && this.keyCount < this.keyQueue.length) {
                this.keyQueue[this.keyCount++] = -key;
            }
        }
    }

    /**
     * Handlers clear the bits they consumed so that one press acts only once while the key stays
     * held.
     */
    public static void clearKeys(int mask) {
        keyState &= ~mask;
    }

    public static void resetKeyState() {
        keyState = 0;
    }

    /**
     * Also clears the bit of the third soft key, which tick maps to soft-key value 4.
     */
    public static void clearSoftKey() {
        pressedSoftKey = 0;
        clearKeys(524288);
    }

    /**
     * Requests a garbage collection and briefly gives up the CPU, around large allocations and
     * releases.
     */
    public static final void gcPause() {
        System.gc();
        Thread.yield();

        try {
            Thread.sleep(10L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Stops sound and releases any running view before switching. Mode 1 with arg 4 opens the
     * language picker without loading; any other arg starts the loader with that arg as nextState.
     * Mode 2 creates and starts a new GameView.
     */
    public final void setMode(int newMode, int arg) {
        SpriteRenderer.stopSound();
        if (this.mode == 2) {
            this.view.release();
        }

        this.mode = newMode;
        gcPause();

        switch (newMode) {
            case 1:
                if (arg == 4) {
                    this.loading = false;
                    this.requestState(4);
                    this.nextState = -1;
                } else {
                    this.loading = true;
                    this.nextState = arg;
                }

                this.loadDone = false;
                this.loadProgress = 0;
                this.loadDelay = 0;
                this.loadIndex = 0;
                // Every entry to mode 1 saves progress, which also writes defaults when no record
                // existed.
                this.saveProgress();
                break;
            case 2:
                this.view = new GameView(this, 0);
                this.view.start();
                break;
            default:
                break;
        }

        // Input held across the switch is dropped.
        keyState = 0;
        clearSoftKey();
    }

    /**
     * A negative id draws nothing; drawOptionsMenu relies on this for items with no value text.
     */
    public static void drawTextId(int textId, int x, int y, int anchor) {
        if (textId >= 0) {
            CharCodec.getText(textId, tempText);
            drawTextBuffer(tempText, x, y, anchor);
        }
    }

    private static void drawTextBuffer(TextBuffer text, int x, int y, int anchor) {
        if (text != null) {
            // Bit 2 has the value of Graphics.VCENTER; y is moved up by half the font height
            // before CharCodec draws.
            if ((anchor & 2) != 0) {
                y -= CharCodec.getFontHeight() >> 1;
            }

            CharCodec.drawText(text, x, y, anchor);
        }
    }

    /**
     * Replaces the shared tempText with a new buffer for this string.
     */
    public static void drawString(String text, int x, int y, int anchor) {
        drawTextBuffer(tempText = new TextBuffer(text), x, y, anchor);
    }

    /**
     * Builds a separate 100-capacity buffer so a value can be appended without changing tempText.
     */
    private static TextBuffer loadText(int textId) {
        TextBuffer text;
        (text = new TextBuffer(100, 0)).append(CharCodec.getText(textId, null));
        return text;
    }

    /**
     * Sets the language, then reloads text packs 2 and 1 for it.
     */
    private static void selectLanguage(int language) {
        CharCodec.setLanguage(language);
        CharCodec.loadTextPack(2);
        CharCodec.loadTextPack(1);
    }

    /**
     * Reads a classpath resource into the shared buffer and returns an exact-length copy, or null
     * if the resource is missing. The buffer limits a read to 2600 bytes; a read of 0 bytes or end
     * of stream ends the loop.
     */
    private static byte[] readResource(String name) {
        byte[] data = null;
        InputStream stream = null;

        try {
            // Looks the name up through the String class, so names must be absolute paths starting
            // with "/".
            if ((stream = "".getClass().getResourceAsStream(name)) != null) {
                int read = stream.read(buffer);
                int total = 0;
                int remaining = 2600;
                for (; read > 0; read = stream.read(buffer, total, remaining)) {
                    total += read;
                    remaining -= read;
                }

                data = new byte[total];
                System.arraycopy(buffer, 0, data, 0, total);
            }
        } catch (IOException e) {
        }

        try {
            // A missing resource leaves stream null, and the catch below absorbs the failed close.
            stream.close();
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Negative times clamp to 0, and seconds are padded to two digits: 65400 ms gives 65 s, shown
     * as "1:05".
     */
    public static TextBuffer formatTime(long millis) {
        int seconds = Math.max(0, (int) (millis / 1000L));
        int minutes = seconds / 60;
        int rest = seconds % 60;
        return new TextBuffer(new StringBuffer().append(minutes).append(":").append(rest < 10 ? "0" : "").append(rest).toString());
    }

    private static int textWidth(int textId) {
        return CharCodec.getTextWidth(CharCodec.getText(textId, null));
    }

    public static int getLineCount() {
        return wrappedLineCount;
    }

    /**
     * Returns 0 and leaves the line count at 0 for ids of 0 or below. Text id 26 has the
     * MIDlet-Version property inserted before wrapping.
     */
    public final int wrapText(int textId, int width) {
        wrappedLineCount = 0;
        if (textId <= 0) {
            return 0;
        }

        currentText = CharCodec.getText(textId, null);
        if (textId == 26) {
            String version = this.app.getAppProperty("MIDlet-Version");
            currentText = currentText.substitute(version);
        }

        CharCodec.wrapText(currentText, lineStarts, width, (short) 124);
        // The wrapper stores the line count in lineStarts[0], which is kept as the shared count
        // and returned.
        return wrappedLineCount = lineStarts[0];
    }

    /**
     * Same as wrapText for a ready-made buffer; null gives 0 lines.
     */
    public static int wrapTextBuffer(TextBuffer text, int width) {
        wrappedLineCount = 0;
        if (text == null) {
            return 0;
        }

        currentText = text;
        CharCodec.wrapText(text, lineStarts, width, (short) 124);
        return wrappedLineCount = lineStarts[0];
    }

    /**
     * Draws every wrapped line, starting at lineStarts entry 1.
     */
    public static void drawWrapped(int x, int y, int anchor) {
        CharCodec.drawLines(currentText, lineStarts, 1, wrappedLineCount, x, y, anchor);
    }

    /**
     * Draws lineCount lines from firstLine on, limited to the lines that exist. With VCENTER (2)
     * set, y moves up by half the block height and the bit is removed, so the block as a whole is
     * centred.
     */
    public static void drawWrappedLines(int x, int y, int anchor, int firstLine, int lineCount) {
        if ((anchor & 2) != 0) {
            y -= lineCount * (CharCodec.getLineHeight() + CharCodec.getLineSpacing()) >> 1;
            anchor ^= 2;
        }

        int lines = Math.min(wrappedLineCount - firstLine, lineCount);
        CharCodec.drawLines(currentText, lineStarts, firstLine + 1, lines, x, y, anchor);
    }

    /**
     * Note the order: right first, then left.
     */
    public final void setSoftKeys(int right, int left) {
        this.rightSoftKey = right;
        this.leftSoftKey = left;
    }

    /**
     * Maps a soft-key value to a frame of sprite 95; -1 means no icon is drawn on that side.
     */
    private static int softKeyIcon(int softKey) {
        switch (softKey) {
            case 0:
                return -1;
            case 1:
                return 4;
            case 2:
                return 2;
            case 4:
                return 3;
            case 8:
                return 0;
            case 16:
                return 0;
            case 64:
                return 1;
            case 128:
                return 0;
            case 256:
                return 1;
            case 512:
                return 0;
            case 1024:
                return 3;
            case 4096:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * The black strip under the soft keys is drawn when forced, or when the level is neither 2 nor
     * 4 and the boss is not retreating; without force, view must not be null.
     */
    public final void drawSoftKeyBar(Graphics graphics, boolean force) {
        if (force || this.level != 2 && this.level != 4 && !this.view.isBossRetreating()) {
            graphics.setColor(0);
            graphics.fillRect(0, this.getHeight() - 15, this.getWidth(), 15);
        }

        this.drawSoftKeys(graphics);
    }

    /**
     * Each side draws its background frame (96 left, 97 right) at the bottom edge, 12 pixels from
     * that side, then its icon frame on top.
     */
    public final void drawSoftKeys(Graphics graphics) {
        int leftIcon = softKeyIcon(this.leftSoftKey);
        int rightIcon = softKeyIcon(this.rightSoftKey);
        int width = this.getWidth();
        int height = this.getHeight();
        int rightX = width - 12;
        if (leftIcon != -1) {
            engine.drawFrame(graphics, 96, 0, 12, height);
            engine.drawFrame(graphics, 95, leftIcon, 12, height);
        }

        if (rightIcon != -1) {
            engine.drawFrame(graphics, 97, 0, rightX, height);
            engine.drawFrame(graphics, 95, rightIcon, rightX, height);
        }
    }

    /**
     * Blocks until each entry with flag bit 1 loads, collecting garbage between attempts.
     */
    private void loadResources(int unused) {
        for (int i = 0; i < resourceCount; i++) {
            if ((resourceTable[(i << 1) + 1] & 1) != 0) {
                while (!engine.loadImageSlot(engine, resourceTable[i << 1])) {
                    gcPause();
                }
            }
        }
    }

    /**
     * Releases every entry with a flag bit above the low two, then collects memory.
     */
    public final void releaseResources(int unused) {
        for (int i = 0; i < resourceCount; i++) {
            if ((resourceTable[(i << 1) + 1] & ~3) != 0) {
                engine.releaseImage(resourceTable[i << 1]);
            }
        }

        gcPause();
    }

    /**
     * Does nothing when vibration is turned off in the settings.
     */
    public final void vibrateFor(int duration) {
        if (this.vibrate) {
            Display.getDisplay(this.app).vibrate(duration);
        }
    }

    /**
     * Lays out a text page under a title. The panel top is 11 and the bottom margin 18, and the
     * text is 20 narrower than the screen.
     */
    private void showTextScreen(int textId, int titleId) {
        this.pageTitleId = titleId;
        this.initScrollArrows();
        int width = this.getWidth() - 20;
        layoutPanel(this.pageTitleId, 11, 10, 18);
        this.layoutText(width, innerHeight, textId);
    }

    /**
     * Same as showTextScreen with a top of 13 and a bottom margin of 23, for pages that
     * drawInfoText draws.
     */
    public final void showInfoText(int textId, int titleId) {
        this.pageTitleId = titleId;
        this.initScrollArrows();
        int width = this.getWidth() - 20;
        layoutPanel(this.pageTitleId, 13, 10, 23);
        this.layoutText(width, innerHeight, textId);
    }

    private void drawTextScreen(Graphics graphics) {
        engine.setPaletteColor(graphics, 8);
        graphics.fillRect(0, 4, this.getWidth(), 14);
        drawTextId(this.pageTitleId, this.getWidth() >> 1, 11, 3);
        this.drawScrollText(graphics, 10, innerTop);
        engine.setPaletteColor(graphics, 8);
        int y = this.getHeight() - 16;
        graphics.drawLine(0, y, this.getWidth(), y);
    }

    public final void drawInfoText(Graphics graphics) {
        drawPanel(graphics, this.pageTitleId, 13, 10, 23, 10, true);
        this.drawScrollText(graphics, 10, innerTop);
    }

    /**
     * Lets callers outside the front end scroll an info page with their own key mask.
     */
    public final void scrollText(int keys) {
        this.handleScrollKeys(keys);
    }

    public final void updateScrollText(int dt) {
        this.animateScrollArrows(dt);
    }

    /**
     * Creates fresh arrow cursors and scrolls back to the top; it has to run before drawScrollText
     * or handleScrollKeys use the arrows.
     */
    public final void initScrollArrows() {
        this.scrollDownArrow = new AnimationCursor(engine);
        this.scrollUpArrow = new AnimationCursor(engine);
        this.scrollUpArrow.play(92, false);
        this.scrollDownArrow.play(90, false);
        this.scrollPos = 0;
    }

    /**
     * Wraps 4 pixels inside the area. visibleCount keeps 12 pixels of margin: with a height of 100
     * and 11-pixel lines, 88 / 11 = 8 lines fit.
     */
    private void layoutText(int width, int height, int textId) {
        this.textAreaWidth = width;
        this.textAreaHeight = height;
        this.wrapWidth = width - 4;
        this.wrapText(textId, this.wrapWidth);
        this.visibleCount = (height - 12) / CharCodec.getLineHeight();
        this.scrollTotal = wrappedLineCount;
    }

    /**
     * The scroll bar appears only when there are more lines than fit. The thumb size and position
     * are proportional: with 20 lines, 8 visible, an 80-pixel track and scrollPos 6, the thumb is
     * 32 tall and starts 24 below the track top.
     */
    private void drawScrollText(Graphics graphics, int x, int y) {
        if (this.visibleCount < this.scrollTotal) {
            int bottom = y + this.textAreaHeight - 4;
            int arrowHeight = engine.getHeight(92, 0);
            int arrowWidth = engine.getWidth(92, 0);
            int barX = 10 + this.textAreaWidth;
            int trackTop = y + arrowHeight;
            int trackBottom = bottom - arrowHeight;
            int trackHeight = trackBottom - trackTop;
            int thumbY = trackTop + this.scrollPos * trackHeight / this.scrollTotal;
            int thumbHeight;
            if ((thumbHeight = this.visibleCount * trackHeight / this.scrollTotal) > trackHeight) {
                thumbHeight = trackHeight;
            }

            engine.setPaletteColor(graphics, 7);
            graphics.fillRect(barX, thumbY, arrowWidth, thumbHeight);
            graphics.drawRect(barX, trackTop, arrowWidth - 1, trackHeight - 1);
            this.scrollUpArrow.draw(graphics, barX, trackTop);
            this.scrollDownArrow.draw(graphics, barX, trackBottom + 1);
        }

        drawWrappedLines(10, y + 6, 20, this.scrollPos, this.visibleCount);
    }

    /**
     * UP or 2 scrolls back and DOWN or 8 scrolls forward, one line per press. The position stays
     * between 0 and scrollTotal - visibleCount, and the arrow animates only when it actually
     * moves.
     */
    public final void handleScrollKeys(int keys) {
        if ((keys & 0x2004) != 0) {
            clearKeys(8196);
            if (this.scrollPos > 0) {
                this.scrollPos--;
                this.scrollUpArrow.play(92, false);
                return;
            }
        } else if ((keys & 0x4100) != 0) {
            clearKeys(16640);
            if (this.scrollPos < this.scrollTotal - this.visibleCount) {
                this.scrollPos++;
                this.scrollDownArrow.play(90, false);
            }
        }
    }

    public final void animateScrollArrows(int dt) {
        this.scrollUpArrow.advance(dt);
        this.scrollDownArrow.advance(dt);
    }

    public final int getLevel() {
        return this.level;
    }

    /**
     * Levels past the end clamp to the last one, for example a completedLevels equal to the level
     * count.
     */
    private void setLevel(int level) {
        if (level >= GameView.levelCount()) {
            this.level = GameView.levelCount() - 1;
            return;
        }

        this.level = level;
    }

    public final boolean isOnLastLevel() {
        return this.onLastLevel;
    }

    public final boolean isVibrate() {
        return this.vibrate;
    }

    public final boolean isHintsOn() {
        return this.hintsOn;
    }

    public final void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public final void setHintsOn(boolean hintsOn) {
        this.hintsOn = hintsOn;
    }

    public final byte getCompletedLevels() {
        return this.completedLevels;
    }

    public final void setCompletedLevels(int completedLevels) {
        this.completedLevels = (byte) completedLevels;
    }

    /**
     * Defaults: vibration and hints on, no language chosen.
     */
    private void resetSettings() {
        this.vibrate = true;
        this.hintsOn = true;
        this.language = -1;
    }

    /**
     * Wipes campaign progress and all stats, and returns to level 0.
     */
    private void resetProgress() {
        this.completedLevels = 0;
        this.setLevel(0);
        statPoints = 0;
        attackStat = 0;
        healingStat = 0;
    }

    /**
     * Writes the settings in the layout the constructor reads and returns false if any step
     * failed. The first save adds the record, which is record 1 in a new store; later saves
     * overwrite record 1.
     */
    private boolean saveSettings() {
        boolean failed = false;
        RecordStore recordStore = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

        try {
            dataOutputStream.writeInt(12);
            dataOutputStream.writeBoolean(this.vibrate);
            dataOutputStream.writeBoolean(this.hintsOn);
            dataOutputStream.writeByte(this.language);
            byte[] bytes = outputStream.toByteArray();
            if ((recordStore = RecordStore.openRecordStore("Wol_sett", true)).getNumRecords() == 0) {
                recordStore.addRecord(bytes, 0, bytes.length);
            } else {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            failed = true;
        }

        try {
            dataOutputStream.close();
        } catch (Exception e) {
            failed = true;
        }

        try {
            outputStream.close();
        } catch (Exception e) {
            failed = true;
        }

        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }

        return !failed;
    }

    /**
     * Same pattern as saveSettings for the progress record in the data store.
     */
    public final boolean saveProgress() {
        boolean failed = false;
        RecordStore recordStore = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

        try {
            dataOutputStream.writeInt(12);
            dataOutputStream.writeByte(this.completedLevels);
            // Written as a byte, so only the low 8 bits of statPoints are kept.
            dataOutputStream.writeByte(statPoints);
            dataOutputStream.writeInt(attackStat);
            dataOutputStream.writeInt(healingStat);
            byte[] bytes = outputStream.toByteArray();
            if ((recordStore = RecordStore.openRecordStore("Wol_data", true)).getNumRecords() == 0) {
                recordStore.addRecord(bytes, 0, bytes.length);
            } else {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            failed = true;
        }

        try {
            dataOutputStream.close();
        } catch (Exception e) {
            failed = true;
        }

        try {
            outputStream.close();
        } catch (Exception e) {
            failed = true;
        }

        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }

        return !failed;
    }

    /**
     * Must be called after the level changes for isOnLastLevel to reflect it.
     */
    public final void updateOnLastLevel() {
        this.onLastLevel = this.level == GameView.levelCount() - 1;
    }

    /**
     * Turns the 0 to 35 stat into whole 7-point segments, 0 to 5; 20 gives 2.
     */
    public static int getAttackSegments() {
        return attackStat / 7;
    }

    public static int getHealingSegments() {
        return healingStat / 7;
    }

    /**
     * A loop count of -1 is passed on as 0.
     */
    public final void playSound(int id, int loops) {
        this.soundId = id;
        if (loops == -1) {
            loops = 0;
        }

        SpriteRenderer.playSound(this.soundId, loops);
    }

    public static void stopSounds() {
        SpriteRenderer.stopSound();
    }

    // 16.16 fixed point multiply
    public static final int fixedMul(int a, int b) {
        // Widens to long so the product cannot overflow: 1.5 (0x18000) times 2.0 (0x20000) gives
        // 3.0 (0x30000).
        return (int) ((long) a * b >> 16);
    }

    // 16.16 fixed point divide
    public static final int fixedDiv(int a, int b) {
        // Shifts the dividend up 16 bits in long before dividing: 3.0 divided by 2.0 gives
        // 0x18000. A zero divisor throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    public static final int sign(int value) {
        if (value > 0) {
            return 1;
        }

        if (value < 0) {
            return -1;
        }

        return 0;
    }

    private void clearScreen(Graphics graphics) {
        engine.setPaletteColor(graphics, 0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Records the target and sets its soft keys at once; the state itself changes on the next
     * applyState. A request for the current state is ignored. Dialogs (5) get soft keys 128 and
     * 256, and text pages only the back key.
     */
    private void requestState(int newState) {
        if (this.state == newState) {
            return;
        }

        this.pendingState = newState;
        int left = 0;
        int right = 0;
        switch (this.pendingState) {
            case 4:
            case 16:
            case 17:
            case 20:
            case 22:
                left = 16;
                break;
            case 5:
                left = 128;
                right = 256;
                break;
            case 10:
                left = 16;
                right = 64;
                break;
            case 11:
            case 12:
            case 15:
            case 19:
            case 21:
                left = 16;
                right = 4;
                break;
            case 13:
            case 14:
                right = 4;
                break;
            default:
                break;
        }

        this.setSoftKeys(right, left);
    }

    /**
     * Switches to pendingState, clears input so the key that caused the change does not act on the
     * new screen, and releases the splash image of the screen being left. It then prepares the new
     * screen.
     */
    private void applyState() {
        if (this.state == this.pendingState) {
            return;
        }

        int previous = this.state;
        this.state = this.pendingState;
        this.pendingState = 0;
        keyState = 0;
        clearSoftKey();
        if (previous == 6) {
            engine.releaseImage(8);
        } else if (previous == 7) {
            engine.releaseImage(24);
        } else if (previous == 8) {
            engine.releaseImage(10);
        } else if (previous == 9) {
            engine.releaseImage(31);
        }

        switch (this.state) {
            case 1:
                this.setSoftKeys(0, 0);
                return;
            // Entering state 2 switches mode; the state stays 2 while the view runs.
            case 2:
                this.setMode(this.pendingMode, -1);
                return;
            case 4:
            case 12:
                if (this.languageNames == null) {
                    TextBuffer[] texts = new TextBuffer[this.languageCount];
                    for (int i = 0; i < this.languageCount; i++) {
                        texts[i] = CharCodec.getLanguageName(i, null);
                    }

                    this.languageNames = texts;
                }
                return;
            case 6:
            case 7:
            case 8:
                this.stateTicks = 0;
                return;
            case 9:
                this.playSound(10, -1);
                return;
            // Builds the main menu after a short 200 ms pause with sound stopped. One extra item
            // appears when the pane reports hasMode.
            case 10: {
                SpriteRenderer.stopSound();
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }

                int count = 5;
                if (this.pane.hasMode()) {
                    count++;
                }

                short[] items = new short[count + 4];
                initMenu(items, 17);
                addMenuItem(items, 54);
                addMenuItem(items, 21);
                addMenuItem(items, 22);
                if (this.pane.hasMode()) {
                    addMenuItem(items, 23);
                }

                addMenuItem(items, 20);
                addMenuItem(items, 13);
                this.menuItems = items;
                return;
            }
            // Options menu: three items with on/off values, the language item, and a reset item
            // only when some level is completed.
            case 11: {
                int count = 4;
                if (this.completedLevels != 0) {
                    count++;
                }

                short[] items = new short[count + 4];
                initMenu(items, 21);
                addToggleItem(items, 43, true);
                addToggleItem(items, 44, true);
                addToggleItem(items, 46, true);
                addToggleItem(items, 45, false);
                if (this.completedLevels != 0) {
                    addToggleItem(items, 52, false);
                }

                this.menuItems = items;
                return;
            }
            case 13:
                this.showTextScreen(26, 20);
                return;
            case 15: {
                int levels = GameView.levelCount();
                // At least one level is always listed; otherwise one per completed level, named
                // for up to 6 levels.
                byte unlocked = this.completedLevels <= 0 ? 1 : this.completedLevels;
                short[] items = new short[levels + 4];
                initMenu(items, 49);
                for (int i = 0; i < unlocked; i++) {
                    switch (i) {
                        case 0:
                            addMenuItem(items, 73);
                            break;
                        case 1:
                            addMenuItem(items, 74);
                            break;
                        case 2:
                            addMenuItem(items, 75);
                            break;
                        case 3:
                            addMenuItem(items, 76);
                            break;
                        case 4:
                            addMenuItem(items, 77);
                            break;
                        case 5:
                            addMenuItem(items, 78);
                            break;
                        default:
                            break;
                    }
                }

                this.menuItems = items;
                // The selection index doubles as the level number that onSelect starts.
                items[3] = 0;
                return;
            }
            // The continue item appears only when some, but not all, levels are completed.
            case 19: {
                int count = 1;
                byte unlocked;
                if ((unlocked = this.completedLevels) > 0 && unlocked < GameView.levelCount()) {
                    count++;
                }

                count++;
                short[] items = new short[count + 4];
                initMenu(items, 55);
                if (unlocked > 0 && unlocked < GameView.levelCount()) {
                    addMenuItem(items, 18);
                }

                addMenuItem(items, 19);
                addMenuItem(items, 49);
                this.menuItems = items;
            }
            // falls through
            case 20: {
                // Loads the working copies from the committed stats and creates the arrow cursors.
                // Entering state 19 also runs this part.
                this.pointsLeft = statPoints;
                this.chosenAttack = attackStat;
                this.chosenHealing = healingStat;
                this.leftArrow = new AnimationCursor(engine);
                this.rightArrow = new AnimationCursor(engine);
                this.centerBar = new AnimationCursor(engine);
                this.leftArrow.play(98, false);
                this.rightArrow.play(99, false);
                break;
            }
            case 21: {
                short[] items = new short[6];
                initMenu(items, 22);
                addMenuItem(items, 24);
                addMenuItem(items, 25);
                this.menuItems = items;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Sets the title and wraps the body text for the given dialog, then opens state 5 with no
     * answer yet. Unknown numbers change nothing.
     */
    private void showDialog(int dialog) {
        int width = dialogTextWidth();
        switch (dialog) {
            case 1:
                instance.firstRun = false;
                dialogTitleId = 30;
                instance.wrapText(34, width);
                break;
            case 2:
                dialogTitleId = 31;
                instance.wrapText(35, width);
                break;
            case 3:
                dialogTitleId = 52;
                instance.wrapText(53, width);
                break;
            case 4:
                dialogTitleId = 29;
                // Dialog 4 wraps to a wider width than the others.
                instance.wrapText(33, this.getWidth() - 20);
                break;
            case 5:
                dialogTitleId = 59;
                instance.wrapText(58, width);
                break;
            default:
                return;
        }

        this.dialogId = dialog;
        this.requestState(5);
        this.choiceMade = false;
    }

    /**
     * Panel width (screen - 36) less 24, which leaves 12 pixels of text margin on each side.
     */
    public static int dialogTextWidth() {
        return instance.getWidth() - 36 - 24;
    }

    /**
     * Sizes the panel to the wrapped text, 11 pixels per line plus 5, and centres the text in the
     * inner area.
     */
    private static void drawDialog(Graphics graphics) {
        int width = instance.getWidth() - 36;
        int contentHeight = 5 + 11 * wrappedLineCount;
        drawCenteredPanel(graphics, dialogTitleId, contentHeight, width, true);
        int y = innerTop + (innerHeight >> 1);
        drawWrapped(centerX, y, 3);
    }

    public static void drawDialogTitled(Graphics graphics, int titleId) {
        dialogTitleId = titleId;
        drawDialog(graphics);
    }

    /**
     * Computes the area from margins, optionally clears it, and draws a 14-pixel title strip with
     * a divider line. The resulting positions are stored in the static layout fields for later
     * drawing.
     */
    private static void drawPanel(Graphics graphics, int titleId, int top, int right, int bottom, int left, boolean fill) {
        int width = instance.getWidth();
        int height = instance.getHeight();
        areaTop = top;
        areaLeft = left;
        areaHeight = height - top - bottom;
        centerX = ((areaWidth = width - right - left) >> 1) + areaLeft;
        if (fill) {
            engine.setPaletteColor(graphics, 0);
            graphics.fillRect(0, areaTop, width, areaHeight);
        }

        if (titleId != 0) {
            engine.setPaletteColor(graphics, 8);
            graphics.fillRect(0, areaTop, width, 14);
            drawTextId(titleId, centerX, areaTop + 7, 3);
            int lineY;
            // The divider never goes lower than 16 pixels above the screen bottom, so it stays
            // clear of the soft-key bar.
            if ((lineY = areaTop + areaHeight - 2 + 1) > height - 16) {
                lineY = height - 16;
            }

            graphics.drawLine(0, lineY, instance.getWidth(), lineY);
            innerTop = areaTop + 14 + 1;
            innerHeight = areaHeight - 14 - 2;
            return;
        }

        innerTop = areaTop;
        innerHeight = areaHeight;
    }

    /**
     * Does the same arithmetic as drawPanel with 10-pixel side margins, without drawing, for pages
     * that draw their own frame.
     */
    private static void layoutPanel(int titleId, int top, int unused, int bottom) {
        areaTop = top;
        areaLeft = 10;
        areaHeight = instance.getHeight() - top - bottom;
        centerX = ((areaWidth = instance.getWidth() - 10 - 10) >> 1) + areaLeft;
        if (titleId != 0) {
            innerTop = areaTop + 14 + 1;
            innerHeight = areaHeight - 14 - 2;
            return;
        }

        innerTop = areaTop;
        innerHeight = areaHeight;
    }

    private static void drawCenteredPanel(Graphics graphics, int titleId, int contentHeight, int width, boolean fill) {
        // The shift applies to the whole difference, which centres the panel above the 15-pixel
        // soft-key bar: height 208 with content 65 gives (208 - 15 - 81) / 2 = 56, used for both
        // top and bottom.
        int top = instance.getHeight() - 15 - (contentHeight + 14 + 2) >> 1;
        int side = instance.getWidth() - width >> 1;
        drawPanel(graphics, titleId, top, side, top, side, fill);
    }

    /**
     * Places a panel of the given width at a fixed left and top, with the bottom margin derived
     * from the content height.
     */
    private static void drawBoxPanel(Graphics graphics, int titleId, int left, int top, int contentHeight, int width, boolean fill) {
        int bottom = instance.getHeight() - 15 - top - (contentHeight + 14 + 2);
        drawPanel(graphics, titleId, top, instance.getWidth() - (left + width), bottom, left, fill);
    }

    /**
     * Sizes a box to the widest language name plus 30, at least 90, with 12 pixels per entry, and
     * highlights the language CharCodec currently has set.
     */
    private void drawLanguageMenu(Graphics graphics) {
        TextBuffer[] texts = this.languageNames;
        int count = texts.length;
        int maxWidth = 0;
        for (int i = count - 1; i >= 0; i--) {
            int width;
            if ((width = CharCodec.getTextWidth(texts[i])) > maxWidth) {
                maxWidth = width;
            }
        }

        maxWidth += 30;
        int boxWidth = maxWidth < 90 ? 90 : maxWidth;
        int contentHeight = 10 + count * 12;
        // The top is the vertical centre of the content height, moved up 14 for the title strip.
        drawBoxPanel(graphics, 45, this.getWidth() - boxWidth >> 1, (this.getHeight() - contentHeight >> 1) - 14,
                contentHeight, boxWidth, false);
        int y = innerTop + 5;
        int x = centerX;
        int selected = CharCodec.getLanguage();
        for (int i = 0; i < count; i++) {
            if (selected == i) {
                int width = CharCodec.getTextWidth(texts[i]) + 8;
                this.drawHighlight(graphics, centerX - (width >> 1), y, width);
            }

            drawTextBuffer(texts[i], x, y + 6, 3);
            y += 12;
        }
    }

    /**
     * Back from the main menu asks the exit dialog; from the submenus it returns to their parent
     * screen.
     */
    private void onBack() {
        switch (this.state) {
            case 10:
                this.showDialog(2);
                return;
            case 11:
            case 19:
            case 21:
                clearSoftKey();
                this.requestState(10);
                return;
            case 12:
                this.requestState(11);
                break;
            case 15:
                clearSoftKey();
                this.requestState(19);
                return;
            default:
                break;
        }
    }

    /**
     * Acts on the selected item id for the current menu state.
     */
    private void onSelect(int itemId) {
        switch (this.state) {
            case 10:
                switch (itemId) {
                    case 13:
                        this.showDialog(2);
                        break;
                    case 20:
                        this.requestState(13);
                        return;
                    case 21:
                        this.requestState(11);
                        return;
                    case 22:
                        this.requestState(21);
                        return;
                    case 23:
                        CharCodec.loadTextPack(3);
                        this.pane.initialize();
                        this.requestState(18);
                        return;
                    case 54:
                        this.requestState(19);
                        return;
                    default:
                        break;
                }
                return;
            case 11:
                switch (itemId) {
                    case 43:
                        // Sound 8 keeps playing across the toggle. Turning sound on plays sound 8
                        // as a preview; turning it off stops all sound.
                        if (SpriteRenderer.playingSound != 8) {
                            SpriteRenderer.stopSound();
                        }

                        SpriteRenderer.setSoundEnabled(!SpriteRenderer.isSoundEnabled());
                        if (!SpriteRenderer.isSoundEnabled()) {
                            SpriteRenderer.stopSound();
                            return;
                        }

                        this.playSound(8, 1);
                        return;
                    case 44:
                        this.vibrate = !this.vibrate;
                        // When just turned on, a 150 ms pulse confirms it.
                        this.vibrateFor(150);
                        return;
                    case 45:
                        this.requestState(12);
                        return;
                    case 46:
                        this.hintsOn = !this.hintsOn;
                        return;
                    case 52:
                        this.showDialog(3);
                        return;
                    default:
                        return;
                }
            case 15:
                this.campaignMode = 0;
                // The selected index is the level number, played outside campaign mode.
                this.setLevel(this.menuItems[3]);
                this.pendingMode = 2;
                this.requestState(2);
                return;
            case 19:
                switch (itemId) {
                    case 18:
                        this.campaignMode = 1;
                        this.setLevel(this.completedLevels);
                        this.pendingMode = 2;
                        this.requestState(2);
                        return;
                    case 19:
                        // With existing progress, a new campaign first asks for confirmation
                        // through dialog 4.
                        if (this.completedLevels > 0) {
                            this.campaignMode = 1;
                            this.showDialog(4);
                            return;
                        }

                        this.campaignMode = 1;
                        this.setLevel(0);
                        this.pendingMode = 2;
                        this.requestState(2);
                        return;
                    case 49:
                        this.requestState(15);
                        break;
                    default:
                        break;
                }
                return;
            case 21:
                switch (itemId) {
                    case 24:
                        this.showTextScreen(28, 24);
                        break;
                    case 25:
                        this.showTextScreen(27, 25);
                        break;
                    default:
                        break;
                }

                // Any choice here opens page state 14, whose back key returns to this menu.
                this.requestState(14);
                return;
            default:
                break;
        }
    }

    // Menu arrays: [0] item count, [1] title id, [2] toggle bits, [3] selection, [4..] item ids.
    public static short[] newMenu(int count) {
        return new short[count + 4];
    }

    /**
     * Resets the count, toggle bits and selection; the array must already have room for the items.
     */
    public static void initMenu(short[] menu, int titleId) {
        menu[1] = (short) titleId;
        menu[0] = 0;
        menu[3] = 0;
        menu[2] = 0;
    }

    /**
     * Appends at offset 4 + count and clears the item's toggle bit: the third item goes to index 6
     * and clears bit 2.
     */
    public static void addMenuItem(short[] menu, int itemId) {
        short index = menu[0];
        menu[index + 4] = (short) itemId;
        menu[0]++;
        menu[2] &= 0xffff ^ 1 << index;
    }

    /**
     * Like addMenuItem, but sets the toggle bit when toggle is true, which makes drawOptionsMenu
     * show an on/off value.
     */
    public static void addToggleItem(short[] menu, int itemId, boolean toggle) {
        short index = menu[0];
        menu[index + 4] = (short) itemId;
        if (toggle) {
            menu[2] |= 1 << index;
        } else {
            menu[2] &= 0xffff ^ 1 << index;
        }

        menu[0]++;
    }

    public static short getSelectedItem(short[] menu) {
        return menu[4 + menu[3]];
    }

    public static void resetSelection(short[] menu) {
        menu[3] = 0;
    }

    /**
     * Wraps modulo the count, so the menu must have at least one item. Moving back from 0 in a
     * menu of 5 gives (0 + 5 - 1) % 5 = 4.
     */
    public static void selectNext(short[] menu) {
        menu[3] = (short) ((menu[3] + 1) % menu[0]);
    }

    public static void selectPrevious(short[] menu) {
        menu[3] = (short) ((menu[3] + menu[0] - 1) % menu[0]);
    }

    /**
     * Outlines the item with a rounded 11-tall box and extends lines from both sides to the screen
     * edges at its middle height.
     */
    private void drawHighlight(Graphics graphics, int x, int y, int width) {
        engine.setPaletteColor(graphics, 9);
        graphics.drawRoundRect(x, y, width, 11, 4, 4);
        graphics.drawLine(0, y + 5, x, y + 5);
        graphics.drawLine(x + width, y + 5, this.getWidth(), y + 5);
    }

    private void drawMenu(Graphics graphics, short[] menu) {
        this.drawMenuList(graphics, menu, 500, true, false);
    }

    public final void drawMenuFilled(Graphics graphics, short[] menu) {
        this.drawMenuList(graphics, menu, 500, true, true);
    }

    /**
     * Half-screen-wide centred panel with 12 pixels per item plus 5, with a highlight 8 wider than
     * the selected label.
     */
    private void drawMenuList(Graphics graphics, short[] menu, int unused, boolean unusedFlag, boolean fill) {
        short count = menu[0];
        int width = instance.getWidth() >> 1;
        drawCenteredPanel(graphics, menu[1], 5 + count * 12, width, fill);
        int y = innerTop + 5;
        int x = centerX;
        short selected = menu[3];
        for (int i = 0; i < count; i++) {
            short itemId = menu[i + 4];
            if (selected == i) {
                this.drawHighlight(graphics, x - ((textWidth(itemId) >> 1) + 4), y, textWidth(itemId) + 8);
            }

            drawTextId(itemId, x, y + 6, 3);
            y += 12;
        }
    }

    /**
     * Box width comes from the widest label plus 30, at least 90. Toggle items show the label and
     * its on or off text side by side, centred as one group.
     */
    public final void drawOptionsMenu(Graphics graphics, short[] menu, boolean fill, boolean unused) {
        short count = menu[0];
        int maxWidth = 0;
        for (int i = menu[0] - 1; i >= 0; i--) {
            int width;
            if ((width = textWidth(menu[i + 4])) > maxWidth) {
                maxWidth = width;
            }
        }

        int paddedWidth;
        int boxWidth = (paddedWidth = maxWidth + 30) < 90 ? 90 : paddedWidth;
        int contentHeight = 5 + count * 12;
        int left = instance.getWidth() - boxWidth >> 1;
        int top = instance.getHeight() - contentHeight - 14 >> 1;
        drawBoxPanel(graphics, menu[1], left, top, contentHeight, boxWidth, fill);
        int x = centerX;
        int y = innerTop + 5;
        short selected = menu[3];
        for (int i = 0; i < count; i++) {
            short itemId = menu[i + 4];
            boolean toggle = (menu[2] & 1 << i) != 0;
            int width = textWidth(itemId);
            if (!toggle) {
                drawTextId(itemId, x, y + 6, 3);
            } else {
                int valueId;
                switch (itemId) {
                    case 43:
                        if (SpriteRenderer.isSoundEnabled()) {
                            valueId = 50;
                            break;
                        }
                        valueId = 51;
                        break;
                    case 44:
                        if (instance.vibrate) {
                            valueId = 50;
                            break;
                        }
                        valueId = 51;
                        break;
                    case 46:
                        if (instance.hintsOn) {
                            valueId = 50;
                            break;
                        }
                        valueId = 51;
                        break;
                    default:
                        valueId = -1;
                        break;
                }

                // Group width is label + 8 + value; with a label of 40 and a value of 20 centred
                // on 88, the label starts at 88 - 34 = 54 and the value at 102.
                width += 8;
                int valueWidth = textWidth(valueId);
                int textX;
                int valueX = (textX = x - (width + valueWidth >> 1)) + width;
                width += valueWidth;
                drawTextId(itemId, textX, y + 6, 6);
                drawTextId(valueId, valueX, y + 6, 6);
            }

            // The highlight covers the whole group plus 4 on each side.
            if (selected == i) {
                int highlightX = x - ((width >> 1) + 4);
                width += 8;
                this.drawHighlight(graphics, highlightX, y, width);
            }

            y += 12;
        }
    }

    /**
     * Draws a 5-segment bar worth 7 points per segment (35 in all). The live value is drawn first
     * in valueColor, then the base value over it in baseColor, so the part above the base shows
     * the points added on this screen.
     */
    private void drawStatBar(Graphics graphics, int x, int y, int width, int height, int baseValue, int value,
            int maxValue, int segmentCount, boolean selected, int baseColor, int valueColor) {
        int arrowWidth = engine.getWidth(98, 0);
        int frameX = x + arrowWidth;
        int frameWidth = width - (arrowWidth << 1) - 1;
        int fillX = frameX + 2;
        int fillWidth = frameWidth - 3;
        int fillY = y + 2;
        int innerX = fillX + 1;
        int innerWidth = fillWidth - 1;
        int segmentY = fillY + 1;
        if (selected) {
            engine.setPaletteColor(graphics, 2);
            graphics.drawRect(frameX, y, frameWidth, 10);
            if (this.showLeftArrow) {
                this.leftArrow.draw(graphics, x - 1, y);
            }

            if (this.showRightArrow) {
                this.rightArrow.draw(graphics, frameX + frameWidth + 2, y);
            }
        }

        engine.setPaletteColor(graphics, 14);
        graphics.fillRect(fillX, fillY, fillWidth, 7);
        // Segments share the inner width with 1-pixel gaps and are centred: an inner width of 100
        // gives 19-pixel segments, 99 pixels in total, and an offset of 0.
        int segmentWidth = (innerWidth - 4) / 5;
        int offset = innerWidth - (segmentWidth * 5 + 4) >> 1;
        int segmentX = innerX + offset;
        // A value of 17 fills 2 segments, and the third gets 3/7 of its width.
        int fullSegments = value / 7;
        int partialWidth = segmentWidth * (value % 7) / 7;
        for (int i = 0; i < 5; i++) {
            engine.setPaletteColor(graphics, 17);
            graphics.fillRect(segmentX, segmentY, segmentWidth, 5);
            engine.setPaletteColor(graphics, valueColor);
            if (fullSegments > i) {
                graphics.fillRect(segmentX, segmentY, segmentWidth, 5);
            } else if (fullSegments == i) {
                graphics.fillRect(segmentX, segmentY, partialWidth, 5);
            }

            segmentX += segmentWidth + 1;
        }

        segmentX = innerX + offset;
        fullSegments = baseValue / 7;
        partialWidth = segmentWidth * (baseValue % 7) / 7;
        for (int i = 0; i < 5; i++) {
            engine.setPaletteColor(graphics, baseColor);
            if (fullSegments > i) {
                graphics.fillRect(segmentX, segmentY, segmentWidth, 5);
            } else if (fullSegments == i) {
                graphics.fillRect(segmentX, segmentY, partialWidth, 5);
            }

            segmentX += segmentWidth + 1;
        }
    }

    /**
     * Package-level accessors for private flags and the app, used without going through instance
     * methods.
     */
    static boolean activeOf(GameCanvas canvas) {
        return canvas.active;
    }

    static boolean pausedOf(GameCanvas canvas) {
        return canvas.paused;
    }

    static boolean repaintPendingOf(GameCanvas canvas) {
        return canvas.repaintPending;
    }

    static boolean markRepaintPending(GameCanvas canvas) {
        canvas.repaintPending = true;
        return true;
    }

    static WolverineApp appOf(GameCanvas canvas) {
        return canvas.app;
    }
}
