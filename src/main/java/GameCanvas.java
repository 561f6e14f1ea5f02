/*
 * Runs a race game on a full-screen canvas. A loading thread shows a splash and progress bar while
 * images, sprite sets and sounds are read; a game thread then updates the cars and the road each
 * frame and repaints. Key presses become bit masks that feed both the held-key state the cars read
 * and handleInput, which drives a numbered state machine through handleState and changeState,
 * while paintScreen draws whichever state is current. The road is a list of track segments
 * projected row by row, far to near, into a draw list of image crops and colour fills, with cars
 * held in sprite slots placed between rows. The constructor must run initUi, which chains down
 * through initTables, initGame and setup, before anything is drawn.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends FullCanvas implements CommandListener, PlayerListener, Runnable {

  /**
   * Shared loader that supplies resources, texts, settings, score tables and the sound and music
   * switches; setup sets it and initGame sets it again.
   */
  public RandomUtil loader;

  /**
   * 16-bit pixel target of the paletted blits, bufWidth × bufHeight, allocated lazily by
   * ensureBuffers; palette entries of 0 are never written, so earlier pixels show through.
   */
  public short[] shortBuffer;
  public short[] shortRow;

  public int bufWidth;
  public int bufHeight;

  /**
   * Screen position of the buffer's top-left corner; blit coordinates are shifted by these before
   * clipping to the buffer.
   */
  public int offsetX;
  public int offsetY;

  public boolean dirty;
  public boolean hasRowBuffer = true;

  /**
   * Bit i is the mask for keyCodes[i]; mapKey ORs these together, so each position in keyCodes
   * owns one bit.
   */
  private static final int[] bitMasks = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512,
                                          1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288,
                                          1048576, 2097152, 4194304, 8388608, 16777216 };

  /**
   * The game and loading threads run the same Runnable. Each loop keeps going only while its field
   * still refers to the current thread, so stopThreads ends them by clearing the fields.
   */
  protected Thread loopThread;
  private int frameDelay = 60;
  /**
   * Set by pauseGame; the game loop checks it each frame and, when it is set, hands the level
   * result to handleState and leaves.
   */
  public static boolean paused;

  /**
   * Byte table read from resource 5. interpolate, updateRoad, the bob motion and logTable all
   * index it, and logTable is built as its inverse over entries 64 to 191.
   */
  public byte[] rawTable;

  Thread loadThread;

  public Image splashImage;
  public Image progressImage;
  public Image indicatorImage;
  public int progress;

  /**
   * Set only when loadAll completes without an exception; until then the loading screen draws the
   * progress bar and keys are ignored in state 7.
   */
  boolean loaded;

  /**
   * Current state number; 7 is the loading screen and the initial value. nextState is the state
   * restartState returns to.
   */
  int state = 7;
  int nextState = 7;
  boolean started;

  protected int barColor;
  protected int barX;
  protected int barY;
  protected int barWidth;
  protected int barHeight;
  protected int borderColor;
  int iconX;
  int iconY;

  /**
   * Toggled every 250 ms by the loading thread, and derived from elapsed time by the game loop.
   */
  boolean blinkOn;

  /**
   * Key codes matched by mapKey; the position of a match selects the bit. Setup fills entries 14
   * and 15, and -5, '*', '0' and '#' each appear twice, so those keys set two bits.
   */
  private int[] keyCodes = {
                           '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, '*',
                           '0', '#'
                           };

  // Extra direction bits set by the digit keys '0'..'9', '*' and '#'.
  private int[] extraKeyMasks = {
                                1 << 23, 1 << 18 | 1 << 16, 1 << 18, 1 << 18 | 1 << 17, 1 << 16, 1 << 20, 1 << 17, 1 << 19 | 1 << 16,
                                1 << 19, 1 << 19 | 1 << 17, 1 << 22, 1 << 24
                                };

  Command menuCommand;
  Command startCommand;

  protected int soundFlag = -1;
  protected int musicFlag = -1;
  protected int vibrationFlag = -1;
  protected int lightFlag = -1;

  /**
   * flags gets one entry per element of names, and none when names is null.
   */
  String[] names;
  boolean[] flags;

  private Vector pending = new Vector();

  /**
   * Milliseconds the game loop has run, summed from frame deltas; its 250 ms bit drives blinkOn.
   */
  long elapsed;

  boolean onScreen;

  Displayable current;

  /**
   * keyState holds the bits of keys currently down; keyPressed collects the bits pressed since the
   * last frame and is cleared after each update.
   */
  protected long keyState;
  protected long keyPressed;

  /**
   * State saved by hideNotify so that showNotify can restart the matching thread; it is set to -1
   * once a resume has been handled.
   */
  int resumeState;

  /**
   * extensions[i] and mimeTypes[i] pair up; a player's format index selects both.
   */
  static final String[] extensions = {
                                    "mid", "wav", "amr", "mmf", "spf", "mp3"
                                    };
  static final String[] mimeTypes = {
                                    "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"
                                    };

  /**
   * Parallel arrays with one entry per cached sound: the player, its data stream, a format index,
   * the sound id (0 marks a free slot), a play count used to pick eviction victims, and whether to
   * release after playback. playerCount entries are in use out of playerCapacity.
   */
  Player[] players;
  InputStream [] streams;
  int [] formats;
  short [] soundIds;
  short [] playCounts;
  boolean [] releaseFlags;
  int playerCapacity;
  int playerCount;

  /**
   * Limits on prefetched players and on total sound bytes held; eviction in prefetchPlayer keeps
   * loadedPlayers below maxPlayers and bytesUsed within maxBytes.
   */
  public int maxPlayers;
  public int loadedPlayers;
  public int maxBytes;
  public int bytesUsed;
  /**
   * When true, an evicted player is only stopped and deallocated instead of closed, as long as the
   * byte budget holds.
   */
  boolean releaseOnEvict;

  /**
   * Milliseconds summed by updateRoad; its low byte indexes the bob table, and its tenths of a
   * second make slots flicker by one pixel.
   */
  long frameTime;
  /**
   * Inverse lookup of rawTable built by initTables; polarDist uses it to turn a ratio into an
   * angle.
   */
  public byte[] logTable;

  /**
   * Track distance spanned by each drawn road row, 256 per row; totalWeight is their sum and so
   * the visible depth.
   */
  int[] rowWeights;
  int totalWeight;

  int currentSpriteSet = -1;

  /**
   * Each segment holds four shorts: its length, the heading change added to scrollBase across it,
   * the height change, and the frameMap entry that picks its scenery. trackLength is the sum of
   * the lengths; positions are kept in 1/256 units.
   */
  int segmentCount;
  int[][] segments;
  int trackLength;
  /**
   * position is the camera's track position and cameraX its sideways offset. scrollBase is the
   * road heading there, scrollTarget the heading the view turns to, and scrollCenter the road
   * height there.
   */
  public int position;
  public int cameraX;
  public int scrollTarget;
  /**
   * Distance subtracted from the followed slot's position when seeking the camera; initUi sets it
   * to 0.
   */
  public int lookahead = 500;
  public int scrollBase;
  public int scrollCenter;
  int lastFile;

  /**
   * Per sprite set: road rows, loaded images, sprite definitions (image index, source x, source y,
   * width, height), per-row frame trees, per-segment frame lists and per-row scale values.
   */
  int laneCount;
  int imageCount;
  Image[] images;
  int[][] spriteDefs;
  int[][][] frames;
  int[][] frameMap;
  int[] laneScale;
  TileMap scenery;

  /**
   * View rectangle and horizon row, read from the sprite set; road rows and draw-list clips stay
   * inside it.
   */
  int viewX;
  int viewY;
  int viewWidth = getWidth();
  int viewHeight = getHeight();
  int horizon;

  /**
   * Vertical shake in pixels, taken from rawTable and scaled by bobScale; it is zero while
   * bobScale is zero.
   */
  int bob;
  int bobScale;

  /**
   * Draw commands filled by updateRoad and replayed by drawDrawList: image index or negative ARGB
   * colour, x, y, width, height, then source offset x and y.
   */
  int spriteCount;
  int[][] drawList;

  /**
   * For each loaded pattern: sprite parts, frame lists of (part, dx, dy) triples by depth and
   * direction, and animations.
   */
  int patternCount;
  int[][][] patterns;
  int[][][][] patternFrames;
  int[][][][] patternAnim;

  /**
   * Up to 30 moving sprites. The fields are pattern, animation, animation step, step timer,
   * sideways position, track position, z, heading offset and visible flag. laneSlots and
   * laneCounts sort the slots into road rows each frame, and slotPos keeps where each slot was
   * last drawn.
   */
  int slotCount;
  int[][] slots;
  int[][] laneSlots;
  int[] laneCounts;
  int[][] slotPos;

  /**
   * Slot the camera follows; -1 means none, and updateScroll then does nothing.
   */
  int selected = -1;

  /**
   * Segment, offset into it and summed height at the camera, all set by seekTrack.
   */
  int segmentIndex;
  int segmentOffset;
  int curTrackBase;

  /**
   * carCounts and lapFactors are indexed by game mode, trackLaps and trackSetups by track; the
   * laps for a race are trackLaps times the mode factor.
   */
  static final int[] carCounts = { 4, 6, 6 };
  static final int[] trackLaps = { 3, 3, 4, 3, 3, 3, 3 };
  static final int[] lapFactors = { 1, 1, 2 };
  /**
   * Per-track preset setup of three values, passed to configure in place of choices.
   */
  static final int[][] trackSetups = {
                              { 0, 0, 2 }, { 1, 0, 1 }, { 0, 1, 2 }, { 2, 0, 0 }, { 1, 2, 1 }, { 1, 1, 1 }, { 0, 2, 2 }
                              };

  /**
   * Where the message screen (state 21) goes on confirm and on the back key; a pendingArg of -1
   * disables the back key.
   */
  int pendingState;
  int pendingArg;

  /**
   * Selected track, 0 to 6.
   */
  int menuIndex;

  int rank;

  int pageIndex;

  /**
   * Setup choice for each of the three pages, each 0 to 2.
   */
  int[] choices = { 1, 1, 1 };

  /**
   * State active before the latest handleState; the text screen returns to it.
   */
  int returnState;

  /**
   * Runs the level result and score entry away from the key-handling thread.
   */
  Thread actionThread;

  Font smallFont;
  Font bigFont;

  Image bgImage;
  Image menuBg;
  Image headerImage;
  Image titleImage;
  Image[] optionImages = new Image[3];
  Image gameBg;
  Image[] iconImages = new Image[7];
  Image[] labelImages = new Image[7];

  FrameSprite softKeyBar;
  FrameSprite rankSprite;
  FrameSprite timeDigits;
  FrameSprite lightSprite;
  FrameSprite wheelSprite;

  int progressStep;

  int menuOffset;

  Command[] menuItems;

  Command[] mainCommands;
  Command playCommand;
  Command optionsCommand;
  Command exitCommand;

  Command soundOffCommand;
  Command soundOnCommand;
  Command helpCommand;
  Command backCommand;

  Command[] optionCommands;
  Command okCommand;
  Command cancelCommand;

  String versionText;

  int carCount;
  int totalLaps;
  int finishedCount;

  /**
   * Race time and current lap time in milliseconds. bestTime is the fastest lap and stays at
   * Integer.MAX_VALUE until one lap completes.
   */
  int raceTime;
  int lapTimer;
  int bestTime;

  /**
   * countdown falls from 6000 ms, and the race starts when it passes countdownStart, a random
   * negative value. finishDelay counts the 3000 ms between the finish and the result screen.
   */
  int countdown;
  int countdownStart;
  int finishDelay;

  /**
   * 150000 ms, which formatTime shows as 02:30:00.
   */
  int timeLimit = 150000;
  int targetPlace = 3;

  int carPattern;

  int playerIndex;
  VehicleBody[] cars;
  Image cockpitImage;

  /**
   * True while handleState runs; handleInput drops keys meanwhile.
   */
  boolean inTick;

  /**
   * Game mode captured when the result screen opens, since the mode itself may advance there.
   */
  int levelMode;
  /**
   * Widest text line that showMessage allows, 20 px less than the canvas width.
   */
  int textWidth = getWidth() - 20;

  /**
   * Text screen state: visible height, scroll offset and its maximum, and the wrapped lines.
   */
  int textAreaHeight;
  int maxScroll;
  int scrollOffset;
  Vector lines;

  public void setLoader(RandomUtil lz) {
    loader = lz;
  }

  /**
   * Paints synchronously, so the frame is on screen before the caller continues; the loops rely on
   * this to pace drawing.
   */
  public void repaintNow() {
    repaint();
    serviceRepaints();
  }

  public void paint(Graphics graphics) {
    // Exceptions from painting are logged through the loader instead of propagating.
    try {
      graphics.setClip(0, 0, getWidth(), getHeight());
      paintScreen(graphics);
    } catch (Exception e) {
      loader.log("paintFrame: " + e);
    }
  }

  /**
   * Allocates only once; later changes to bufWidth or bufHeight do not resize it, so set them
   * before the first blit.
   */
  public void ensureBuffers() {
    if (shortBuffer == null) {
      shortBuffer = new short[bufWidth * bufHeight];
      if (hasRowBuffer) shortRow = new short[bufWidth];
    }
  }

  /**
   * Copies a paletted image into shortBuffer at (x, y), flipped as asked and clipped to the
   * rectangle whose left, top, right and bottom edges are dx, dy, dw and dh; palette entries of 0
   * are transparent. Pixels take one byte each, or two per byte when packed, high nibble first.
   */
  public void drawPaletted(
    Graphics graphics, byte[] pixels, boolean packed,
    int width, int height,
    short[] palette, int x, int y,
    boolean flipX, boolean flipY,
    int dx, int dy, int dw, int dh
  ) {
    // srcX holds the first source row and srcY the first source column; the top and left clipping
    // below moves them by the rows and columns cut.
    int srcX = 0;
    int srcY = 0;
    int srcW = width;
    int srcH = height;
    int tx = x - offsetX;
    int ty = y - offsetY;
    // The clip edges are moved into buffer coordinates and then cut down to the buffer.
    int clipX = dx - offsetX;
    int clipY = dy - offsetY;
    int clipR = dw - offsetX;
    int clipB = dh - offsetY;
    if (clipX < 0) clipX = 0;
    if (clipR > bufWidth) clipR = bufWidth;
    if (clipY < 0) clipY = 0;
    if (clipB > bufHeight) clipB = bufHeight;
    // Example: ty = -3 with clipY = 0 and height 10 drops 3 rows, leaving height 7, source row 3
    // and ty 0.
    if (ty < clipY) {
      height += ty - clipY;
      if (height <= 0) return;
      srcX = -(ty - clipY);
      ty = clipY;
    }
    if (ty + height > clipB) {
      height = clipB - ty;
      if (height <= 0) return;
    }
    if (tx < clipX) {
      width += tx - clipX;
      if (width <= 0) return;
      srcY = -(tx - clipX);
      tx = clipX;
    }
    if (tx + width > clipR) {
      width = clipR - tx;
      if (width <= 0) return;
    }
    int dest = ty * bufWidth + tx;
    int skip = bufWidth - width;
    ensureBuffers();
    // With a flip, the start moves to the mirrored row or column and the copy loops walk
    // backwards.
    if (flipY) srcX = srcH - 1 - srcX;
    if (flipX) srcY = srcW - 1 - srcY;
    // Packed rows are (srcW + 1) / 2 bytes. A run that starts on an odd column begins with a lone
    // low nibble, and one that ends on an odd column ends with a lone high nibble; flipping swaps
    // which halves are lone. Example: start column 1 and width 4 read a low nibble, a full byte
    // and a high nibble, three bytes in all.
    if (packed) {
      int halfLeft = (srcY & 1) == 1 ? 1 : 0;
      int halfRight = (srcY + width & 1) == 1 ? 1 : 0;
      int rowBytes = srcW + 1 >> 1;
      int[] pos = new int[1];
      int rowAdvance;
      if (!flipX) {
        // pos[0] first counts the bytes read per row, so rowAdvance moves from the end of one row
        // to the start of the next, or to the row above when flipped vertically; after that it is
        // cut down to the count of full bytes.
        pos[0] = (srcY & 1) + width + 1 >> 1;
        if (!flipY) {
          rowAdvance = rowBytes - pos[0];
        } else {
          rowAdvance = -rowBytes - pos[0];
        }
      } else {
        pos[0] = 1 - (srcY & 1) + width + 1 >> 1;
        rowAdvance = rowBytes + pos[0];
        halfLeft = halfLeft == 0 ? 1 : 0;
        halfRight = halfRight == 0 ? 1 : 0;
      }
      int src = srcX * rowBytes + (srcY >> 1);
      if (halfLeft != 0) pos[0]--;
      if (halfRight != 0) pos[0]--;
      if (!flipX) {
        for (int r = height; r > 0; r--) {
          if (halfLeft != 0) {
            short c = palette[pixels[src++] & 15];
            if (c != 0) shortBuffer[dest] = c;
            dest++;
          }
          for (int i = pos[0]; i > 0; i--) {
            int t = pixels[src++];
            // The high nibble indexes the palette unshifted, at multiples of 16 up to 240, while
            // the low nibble uses entries 0 to 15, so the palette needs at least 241 entries.
            short c = palette[t & 240];
            if (c != 0) shortBuffer[dest] = c;
            dest++;
            c = palette[t & 15];
            if (c != 0) shortBuffer[dest] = c;
            dest++;
          }
          if (halfRight != 0) {
            short c = palette[pixels[src++] & 240];
            if (c != 0) shortBuffer[dest] = c;
            dest++;
          }
          // skip moves dest to the next buffer row at the same left column.
          dest += skip;
          src += rowAdvance;
        }
      } else {
        for (int r = height; r > 0; r--) {
          if (halfLeft != 0) {
            short c = palette[pixels[src--] & 240];
            if (c != 0) shortBuffer[dest] = c;
            dest++;
          }
          for (int i = pos[0]; i > 0; i--) {
            int t = pixels[src--];
            short c = palette[t & 15];
            if (c != 0) shortBuffer[dest] = c;
            dest++;
            c = palette[t & 240];
            if (c != 0) shortBuffer[dest] = c;
            dest++;
          }
          if (halfRight != 0) {
            short c = palette[pixels[src--] & 15];
            if (c != 0) shortBuffer[dest] = c;
            dest++;
          }
          dest += skip;
          src += rowAdvance;
        }
      }
    } else {
      // Unpacked rows are srcW bytes, and rowAdvance plays the same role as in the packed case.
      int rowAdvance;
      if (!flipX) {
        if (!flipY) {
          rowAdvance = srcW - width;
        } else {
          rowAdvance = -srcW - width;
        }
      } else {
        rowAdvance = srcW + width;
      }
      int src = srcX * srcW + srcY;
      if (!flipX) {
        for (int r = height; r > 0; r--) {
          for (int c = width; c > 0; c--) {
            short col = palette[pixels[src++]];
            if (col != 0) shortBuffer[dest] = col;
            dest++;
          }
          dest += skip;
          src += rowAdvance;
        }
      } else {
        for (int r = height; r > 0; r--) {
          for (int c = width; c > 0; c--) {
            short col = palette[pixels[src--]];
            if (col != 0) shortBuffer[dest] = col;
            dest++;
          }
          dest += skip;
          src += rowAdvance;
        }
      }
    }
    dirty = true;
  }

  /**
   * Draws the paletted image stretched to newWidth × newHeight using 16.16 fixed-point steps,
   * clipped to the given edges in screen coordinates; entries of 0 are transparent. Example: 32
   * source columns drawn into 16 give ratioX = 131072, so each buffer pixel advances two source
   * columns.
   */
  public void drawPalettedScaled(
    Graphics graphics, byte[] pixels, boolean packed,
    int width, int height,
    short[] palette, int x, int y,
    int newWidth, int newHeight,
    boolean flipX, boolean flipY,
    int clipLeft, int clipTop, int clipRight, int clipBottom
  ) {
    int srcY = 0;
    int srcX = 0;
    // A zero target size would divide by zero below, so nothing is drawn.
    if (newWidth == 0 || newHeight == 0) return;
    int ratioY = height * 65536 / newHeight;
    int ratioX = width * 65536 / newWidth;
    int left = clipLeft - offsetX;
    int top = clipTop - offsetY;
    int right = clipRight - offsetX;
    int bottom = clipBottom - offsetY;
    if (left < 0) left = 0;
    if (right > bufWidth) right = bufWidth;
    if (top < 0) top = 0;
    if (bottom > bufHeight) bottom = bufHeight;
    // Target rows or columns clipped off advance the source start by the same count times the
    // ratio, so the visible part stays aligned.
    if (y < top) {
      newHeight += y - top;
      if (newHeight <= 0) return;
      srcY += (top - y) * ratioY;
      y = top;
    }
    if (y + newHeight > bottom) {
      newHeight = bottom - y;
      if (newHeight <= 0) return;
    }
    if (x < left) {
      newWidth += x - left;
      if (newWidth <= 0) return;
      srcX += (left - x) * ratioX;
      x = left;
    }
    if (x + newWidth > right) {
      newWidth = right - x;
      if (newWidth <= 0) return;
    }
    int dest = y * bufWidth + x;
    int skip = bufWidth - newWidth;
    if (flipX) {
      // Flipping starts at the last fraction of the far edge and steps backwards.
      srcX = (width - 1 << 16) + 65535 - srcX;
      ratioX = -ratioX;
    } else {
      if (flipY) {
        srcY = (height - 1 << 16) + 65535 - srcY;
        ratioY = -ratioY;
      }
    }
    ensureBuffers();
    if (packed) {
      int rowBytes = width + 1 >> 1;
      for (int r = newHeight; r > 0; r--) {
        // In packed data, bits 17 and up of the column give the byte and bit 16 picks the nibble:
        // clear selects the high nibble and set selects the low one.
        int rowOffset = (srcY >> 16) * rowBytes;
        int col = srcX;
        for (int c = newWidth; c > 0; c--) {
          short pix;
          if ((col & 65536) == 0) {
            pix = palette[pixels[rowOffset + (col >> 17)] & 240];
          } else {
            pix = palette[pixels[rowOffset + (col >> 17)] & 15];
          }
          if (pix != 0) shortBuffer[dest] = pix;
          dest++;
          col += ratioX;
        }
        srcY += ratioY;
        dest += skip;
      }
    } else {
      for (int r = newHeight; r > 0; r--) {
        int rowOffset = (srcY >> 16) * width;
        int col = srcX;
        for (int c = newWidth; c > 0; c--) {
          short pix = palette[pixels[rowOffset + (col >> 16)]];
          if (pix != 0) shortBuffer[dest] = pix;
          dest++;
          col += ratioX;
        }
        srcY += ratioY;
        dest += skip;
      }
    }
    dirty = true;
  }

  /**
   * Reports a fixed height of 208 whatever the device; the loading bar, the icon and the text
   * areas are laid out from it.
   */
  public int getHeight() {
    return 208;
  }

  public void setOption(int i, boolean b) {}

  /**
   * Innermost construction step, reached through initUi, initTables and initGame. It reads
   * rawTable, places the loading bar at one third of the width near the bottom and the blinking
   * icon at the bottom right, and fills the two keyCodes entries that yield bits 14 and 15.
   */
  public void setup(RandomUtil lz) throws IOException {
    setLoader(lz);
    rawTable = RandomUtil.loadResource(5);
    barX = getWidth() / 3;
    barY = 198;
    barWidth = getWidth() / 3;
    barHeight = 6;
    barColor = 16777215;
    borderColor = 0;
    iconX = getWidth() - 10;
    iconY = getHeight() - 7;
    keyCodes[14] = -7;
    keyCodes[15] = -6;
    allocFlags();
  }

  /**
   * Sizes flags to the names list, with zero entries when names is null, and returns the count.
   */
  int allocFlags() {
    int count = 0;
    if (names != null) count += names.length;
    flags = new boolean[count];
    return count;
  }

  public boolean[] getFlags() {
    return flags;
  }

  /**
   * Reads the saved switch string, one '1' or '0' per flag, defaulting to "1111". Characters past
   * the flag count are ignored and flags without a character keep their value; then every flag is
   * applied.
   */
  void loadFlags() {
    String s = loader.loadSetting("cfg");
    if (s == null) s = "1111";
    for (int i = 0; i < Math.min(s.length(), flags.length); i++) {
      flags[i] = s.charAt(i) == '1';
    }
    applyFlags(flags);
  }

  /**
   * The inverse of loadFlags: for example, {true, false} is saved as "10".
   */
  void saveFlags() {
    String s = "";
    for (int i = 0; i < flags.length; i++) {
      s = s + (flags[i] ? '1' : '0');
    }
    loader.saveSetting("cfg", s, true);
  }

  /**
   * Applies from the last flag down, so when sound and music are both on the lower index is
   * applied last and wins, turning the other off.
   */
  public void applyFlags(boolean[] options) {
    for (int i = options.length - 1; i >= 0; i--) {
      setSoundOption(i, options[i]);
    }
  }

  public void setFlag(int idx, boolean value) {
    flags[idx] = value;
    // Sound and music exclude each other. Turning one on turns the other off, and turning one off
    // stops the players. The flag fields hold flag indices, and -1 means none.
    if (idx == soundFlag) {
      loader.soundOn = value;
      if (value && musicFlag != -1 && loader.musicOn) setSoundOption(musicFlag, false);
      if (!value) stopPlayers(1);
    } else if (idx == musicFlag) {
      loader.musicOn = value;
      if (value && soundFlag != -1 && loader.soundOn) setSoundOption(soundFlag, false);
      if (!value) stopPlayers(0);
    } else if (idx == vibrationFlag) {
      loader.vibrationOn = value;
    } else if (idx == lightFlag) {
      loader.lightOn = value;
      setOption(0, value);
    }
  }

  /**
   * Tries a PNG named from the id in upper-case hex (id 82 gives /_52.png), then the loader's
   * packed resource, and throws IOException when neither exists.
   */
  public Image loadImage(int id) throws IOException {
    try {
      return Image.createImage("/_" + Integer.toHexString(id).toUpperCase() + ".png");
    } catch (Exception e) {
      byte[] data = RandomUtil.loadResource(id);
      if (data != null) return Image.createImage(data, 0, data.length);
      throw new IOException();
    }
  }

  /**
   * Shared body of both threads. The loading thread loads once, adds the start command, then
   * blinks the indicator every 250 ms until it is replaced; the game thread drops the
   * loading-screen images and runs the game loop.
   */
  public void runLoop() {
    Thread current = Thread.currentThread();
    if (current == loadThread) {
      if (!loaded) {
        loadSplash();
        try {
          loadAll();
          loaded = true;
        } catch (Exception e) {}
        if (startCommand != null) addCommand(startCommand);
      }
      while (Thread.currentThread() == loadThread) {
        try {
          Thread.sleep(250);
        } catch (Exception e) {}
        blinkOn = !blinkOn;
        repaintNow();
      }
    } else if (current == loopThread) {
      // Cleared under the same lock that paintLoading holds.
      synchronized (this) {
        indicatorImage = null;
        progressImage = null;
        System.gc();
      }
      runGameLoop();
    }
  }

  public void setProgress(int p) {
    progress = p;
    repaintNow();
  }

  /**
   * Draws state 7 only: the splash centred on a fill of barColor, then either the progress bar or,
   * once loading is done, the saved background under the bar followed by the indicator. Example:
   * progress 51 with a 58 px bar fills 50 * 58 / 100 = 29 px.
   */
  public synchronized void paintLoading(Graphics g) {
    g.setClip(0, 0, getWidth(), getHeight());
    if (state == 7) {
      if (splashImage != null) {
        g.setColor(barColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      }
      if (loaded) {
        if (progressImage != null) g.drawImage(progressImage, barX, barY, Graphics.TOP | Graphics.LEFT);
        paintIndicator(g);
      } else {
        if (progress > 0) {
          g.setColor(barColor);
          g.fillRect(barX, barY, (progress - 1) * barWidth / 100, barHeight);
          g.setColor(borderColor);
          g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        }
      }
    }
  }

  /**
   * While blinkOn is set and no menu command exists, draws a 10 px wide downward arrow of five
   * shrinking lines, each with a one-pixel shadow; otherwise it restores the splash behind the
   * icon from indicatorImage.
   */
  public void paintIndicator(Graphics g) {
    if (blinkOn && menuCommand == null) {
      for (int tick = 0; tick < 10 / 2; tick++) {
        g.setColor(borderColor);
        g.drawLine(iconX + tick + 1, iconY + tick + 1, iconX + 10 - 1 - tick, iconY + tick + 1);
        g.setColor(barColor);
        g.drawLine(iconX + tick, iconY + tick, iconX + 10 - 2 - tick, iconY + tick);
      }
    } else {
      if (indicatorImage != null) g.drawImage(indicatorImage, iconX, iconY, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Shows image 0 for two seconds, then image 2 as the splash. It copies the parts of the splash
   * under the bar and the icon into progressImage and indicatorImage so paintLoading can later
   * erase the bar and blink the icon. Each step fails silently.
   */
  public void loadSplash() {
    try {
      splashImage = loadImage(0);
      repaintNow();
      Thread.sleep(2000);
    } catch (Exception e) {}
    try {
      splashImage = loadImage(2);
      progressImage = Image.createImage(barWidth, barHeight);
      progressImage.getGraphics().drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2 - barX, (getHeight()
                                            - splashImage.getHeight()) / 2 - barY, Graphics.TOP | Graphics.LEFT);
      indicatorImage = Image.createImage(10, 10);
      indicatorImage.getGraphics().drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2 - iconX, (getHeight()
                                             - splashImage.getHeight()) / 2 - iconY, Graphics.TOP | Graphics.LEFT);
      repaintNow();
    } catch (Exception e) {}
  }

  /**
   * Inserts this race's time score into the loader's active score table and returns the loader's
   * result.
   */
  public int enterScore() {
    return loader.insertScore(getTimeScore());
  }

  /**
   * Frame loop: adds each frame's milliseconds to elapsed, updates, repaints, then sleeps for what
   * remains of frameDelay, at least 5 ms. A resume into state 2 goes to the in-game menu instead.
   * When paused is set the level result is handled and the loop ends, and an exception from
   * updateGame also ends it.
   */
  public void runGameLoop() {
    long last = System.currentTimeMillis();
    if (resumeState == 2) {
      resumeState = -1;
      handleState(8);
      return;
    }
    while (Thread.currentThread() == loopThread) {
      long now = System.currentTimeMillis();
      long delta = (int) (now - last);
      last = now;
      elapsed += delta;
      blinkOn = (elapsed / 250 & 0x1) == 0;
      if (paused) {
        handleState(playLevelResult());
        nextState = 1;
        return;
      }
      try {
        updateGame(delta);
      } catch (Exception e) {
        return;
      }
      keyPressed = 0;
      repaintNow();
      try {
        if (frameDelay > 0) {
          // Example: a 20 ms frame with frameDelay 60 sleeps 40 ms.
          Thread.sleep(Math.max(5, frameDelay - (System.currentTimeMillis() - now)));
        } else {
          Thread.yield();
        }
      } catch (Exception e) {}
    }
  }

  public int getState() {
    return state;
  }

  public void setDisplay(Displayable displayable) {
    Display display = Display.getDisplay(loader);
    current = displayable;
    onScreen = displayable == this;
    // Some hosts call hideNotify when the current displayable is set again, which would stop the
    // threads just started, so only a different displayable is set.
    if (display != null && display.getCurrent() != displayable) display.setCurrent(displayable);
  }

  /**
   * Stops both threads, clears the keys and the pause, then enters newState. nextState records the
   * state being left, except that entering 2 sets it to 8. Entering 2 starts a level if none has
   * started and then starts the game thread. State 1 swaps the start command for the menu command
   * and falls through to 8, which shows the menu list.
   */
  public void changeState(int newState) {
    nextState = state;
    stopThreads();
    keyPressed = 0;
    keyState = 0;
    paused = false;
    switch (newState) {
    case 7:
      setDisplay(this);
      loadThread = new Thread(this);
      loadThread.start();
      break;
    case 2:
      if (!started) {
        if (!hasSaveData()) {
          startLevel();
        } else {
          onShow();
        }
      }
      nextState = 8;
      showPlay();
      started = true;
      loopThread = new Thread(this);
      loopThread.start();
      break;
    case 6:
      showOptions();
      break;
    case 5:
      showResult();
      break;
    case 4:
      showHelp();
      break;
    case 3:
      showScores();
      break;
    case 1:
      if (startCommand != null) {
        removeCommand(startCommand);
        addCommand(menuCommand);
      }
    case 8:
      splashImage = null;
      setMenuCommands();
      showMenu();
    }
    state = newState;
  }

  public void onShow() {}

  public void handleKeys(long keys) {
    handleDefaultKeys(keys);
  }

  public void onKeysUp(long keys) {}

  /**
   * On the loading screen, any mapped key moves to state 1 once loading is done; during a race,
   * bit 14 or 13 opens the in-game menu.
   */
  public void handleDefaultKeys(long keys) {
    if (state == 7) {
      if (loaded) handleState(1);
    } else {
      if (state == 2) {
        if ((keys & 1 << 14) > 0 || (keys & 1 << 13) > 0) {
          handleState(8);
          return;
        }
      }
    }
  }

  public long getKeyState() {
    return keyState;
  }

  // Maps a key code to its bit mask; digit keys also set their direction bits.
  int mapKey(int key) {
    int i = 0;
    int mask = 0;
    // Example: '0' matches entries 0 and 23, giving 1 | 1 << 23, and its extra mask adds 1 << 23
    // again; '2' gives 1 << 2 | 1 << 18.
    for (i = 0; i < keyCodes.length; i++) {
      if (key == keyCodes[i]) mask |= bitMasks[i];
    }
    for (i = 0; i < extraKeyMasks.length; i++) {
      if (key == keyCodes[i]) mask |= extraKeyMasks[i];
    }
    return mask;
  }

  /**
   * Records the bits and passes them to handleInput; keys with no mapping are ignored.
   */
  public void keyPressed(int key) {
    int mask = mapKey(key);
    keyPressed |= mask;
    keyState |= mask;
    if (mask != 0) handleInput(mask);
  }

  /**
   * Clears the bits from the held state only; keyPressed bits stay until the next frame clears
   * them.
   */
  public void keyReleased(int key) {
    int mask = mapKey(key);
    keyState &= ~mask;
    if (mask != 0) onKeysUp(mask);
  }

  public void keyRepeated(int key) {}

  /**
   * Returns to the state that changeState saved.
   */
  public void restartState() {
    handleState(nextState);
  }

  /**
   * Clearing the fields makes the running loops see they are no longer current, so they exit after
   * their current pass.
   */
  public void stopThreads() {
    loopThread = null;
    loadThread = null;
  }

  /**
   * Restarts the thread that hideNotify stopped: the loading thread for state 7, or the game
   * thread for state 2, which then opens the in-game menu.
   */
  public void showNotify() {
    if (resumeState == 7) {
      loadThread = new Thread(this);
      loadThread.start();
      resumeState = -1;
    } else if (resumeState == 2) {
      loopThread = new Thread(this);
      loopThread.start();
    }
  }

  /**
   * Acts only while this canvas is the shown displayable, so a hide caused by setDisplay switching
   * away does not overwrite resumeState.
   */
  public void hideNotify() {
    if (onScreen) {
      stopThreads();
      resumeState = state;
      onScreen = false;
    }
  }

  /**
   * Marks the race as not running, so the next state 2 starts a level, and tells the game loop to
   * stop.
   */
  public void pauseGame() {
    started = false;
    paused = true;
  }

  public boolean isStarted() {
    return started;
  }

  /**
   * The menu and start commands act like a bit-14 key.
   */
  public void handleCommand(Command cmd, Displayable d) {
    if (cmd == menuCommand || cmd == startCommand) handleDefaultKeys(1 << 14);
  }

  /**
   * Second construction step: a sound cache of 5 slots, at most 6 prefetched players and 32000
   * bytes, with evicted players closed.
   */
  public void initGame(RandomUtil lz) throws IOException {
    setup(lz);
    loader = lz;
    resizePlayers(5);
    maxPlayers = 6;
    releaseOnEvict = false;
    maxBytes = 32000;
  }

  public void playSound(int channel, int soundId) {
    playSound(channel, soundId, 1, false);
  }

  public void playSound(int channel, int soundId, int loopCount, boolean releaseWhenDone) {
    playSound(channel, soundId, loopCount, releaseWhenDone, 100);
  }

  /**
   * Plays a sound on channel 0 (music) or channel 1 and above (effects), and skips it when that
   * switch is off. Any playing sound is stopped first; the player is opened or reused, its loop
   * count and volume are set, and playback restarts from the beginning. The play count feeds
   * eviction, and all failures are swallowed.
   */
  public void playSound(int channel, int soundId, int loopCount, boolean releaseWhenDone, int volume) {
    if ((channel == 0 && !loader.musicOn) || (channel >= 1 && !loader.soundOn) || (!loader.musicOn && !loader.soundOn)) return;
    try {
      stopAll();
      int idx = openPlayer(soundId);
      releaseFlags[idx] = releaseWhenDone;
      players[idx].setLoopCount(loopCount);
      try {
        ((VolumeControl) players[idx].getControl("VolumeControl")).setLevel(volume);
      } catch (Exception e) {}
      try {
        players[idx].setMediaTime(0);
      } catch (MediaException ex) {}
      players[idx].start();
      playCounts[idx]++;
    } catch (Exception e) {}
  }

  /**
   * Stops every cached player, which leaves it prefetched for reuse; the argument does not choose
   * which players.
   */
  public void stopPlayers(int param) {
    for (int i = 0; i < playerCount; i++) {
      if (players[i] != null) {
        try {
          players[i].stop();
        } catch (MediaException e) {}
      }
    }
  }

  public void stopAll() {
    stopPlayers(0);
  }

  /**
   * On end, stop, loss or close events, finds the player's slot and releases it if it was marked
   * for release after playback. The mark is cleared first, so later events for that player do
   * nothing.
   */
  public void playerUpdate(Player player, String event, Object data) {
    if (event.equals(END_OF_MEDIA) || event.equals(STOPPED) || event.equals(DEVICE_UNAVAILABLE) || event.equals(CLOSED)) {
      int idx;
      for (idx = 0; idx < playerCount; idx++) {
        if (players[idx] == player) break;
      }
      if (idx < playerCount && releaseFlags[idx]) {
        releaseFlags[idx] = false;
        releasePlayer(soundIds[idx]);
      }
    }
  }

  /**
   * Returns the slot for a sound id, creating it when the id is new. Data comes from the loader's
   * packed resource, with the format following the loader's sound format, or else from the first
   * file /_<hex id>.<ext> found, whose extension sets the format. The data size is added to
   * bytesUsed, the stream is rewound on every call, and the player is created if missing and then
   * prefetched.
   */
  public int openPlayer(int id) throws MediaException, IOException {
    int idx = findPlayer(id);
    if (idx == -1) {
      idx = allocPlayerSlot();
      soundIds[idx] = (short) id;
      playCounts[idx] = 0;
    }
    if (streams[idx] == null) {
      byte[] data = RandomUtil.loadResource(id);
      int fmt;
      if (data == null) {
        for (fmt = 0; fmt < extensions.length; fmt++) {
          data = RandomUtil.readResource("/_" + Integer.toHexString(id).toUpperCase() + "." + extensions[fmt]);
          if (data != null) break;
        }
        if (data == null) throw new IOException();
      } else {
        fmt = loader.getSoundFormat() - 3;
      }
      bytesUsed += data.length;
      streams[idx] = new ByteArrayInputStream(data);
      formats[idx] = fmt;
    }
    // Rewinding lets a slot whose player was closed build a new player over the same bytes.
    streams[idx].reset();
    if (players[idx] == null) {
      players[idx] = Manager.createPlayer(streams[idx], mimeTypes[formats[idx]]);
      players[idx].addPlayerListener(this);
    }
    prefetchPlayer(idx);
    return idx;
  }

  /**
   * Closes the player for the id and frees its slot by zeroing the id. playerCount shrinks only
   * when it was the last slot, so freed slots in the middle are reused by allocPlayerSlot.
   */
  public void releasePlayer(int id) {
    int idx = findPlayer(id);
    if (idx != -1) {
      try {
        closePlayer(idx, false);
        streams[idx] = null;
        soundIds[idx] = 0;
        if (idx == playerCount - 1) playerCount--;
      } catch (Exception e) {}
    }
  }

  /**
   * Grows the parallel arrays to size, copying the first playerCount entries.
   */
  private void resizePlayers(int size) {
    Player[] newPlayers = players;
    boolean[] newReleaseFlags = releaseFlags;
    short[] newIds = soundIds;
    short[] newCounts = playCounts;
    InputStream[] newStreams = streams;
    int[] newFormats = formats;
    players = new Player[size];
    soundIds = new short[size];
    releaseFlags = new boolean[size];
    playCounts = new short[size];
    streams = new InputStream[size];
    formats = new int[size];
    if (newPlayers != null) {
      System.arraycopy(newPlayers, 0, players, 0, playerCount);
      System.arraycopy(newReleaseFlags, 0, releaseFlags, 0, playerCount);
      System.arraycopy(newIds, 0, soundIds, 0, playerCount);
      System.arraycopy(newCounts, 0, playCounts, 0, playerCount);
      System.arraycopy(newStreams, 0, streams, 0, playerCount);
      System.arraycopy(newFormats, 0, formats, 0, playerCount);
    }
    playerCapacity = size;
  }

  /**
   * Index of the slot that holds id, or -1.
   */
  private int findPlayer(int id) {
    int idx = 0;
    for (idx = 0; idx < playerCount; idx++) {
      if (soundIds[idx] == id) break;
    }
    if (idx < playerCount) return idx;
    return -1;
  }

  /**
   * Returns the first slot whose id is 0 or less, otherwise appends a slot, growing the arrays by
   * 5 when they are full.
   */
  private int allocPlayerSlot() {
    int idx = 0;
    for (idx = 0; idx < playerCount; idx++) {
      if (soundIds[idx] <= 0) break;
    }
    if (idx == playerCount) {
      if (playerCount == playerCapacity) resizePlayers(playerCapacity + 5);
      playerCount++;
    }
    return idx;
  }

  /**
   * Prefetches the slot's player unless it is already prefetched or started, evicting other
   * players first; loadedPlayers counts each successful prefetch.
   */
  private void prefetchPlayer(int idx) {
    int state = players[idx].getState();
    if (state == Player.PREFETCHED || state == Player.STARTED) return;
    // Evicts the least-played other player until the count and byte limits hold. Only prefetched
    // or started players count, unless the byte budget is exceeded; then any player may go. If
    // nothing can go, it returns without prefetching.
    while (loadedPlayers >= maxPlayers || bytesUsed > maxBytes) {
      int best = -1;
      int bestCount = Integer.MAX_VALUE;
      for (int i = 0; i < playerCount; i++) {
        if (idx != i && players[i] != null) {
          state = players[i].getState();
          if ((state == Player.PREFETCHED || state == Player.STARTED || bytesUsed > maxBytes) && playCounts[i] < bestCount) {
            best = i;
            bestCount = playCounts[i];
          }
        }
      }
      if (best == -1) return;
      closePlayer(best, releaseOnEvict);
    }
    try {
      players[idx].prefetch();
      loadedPlayers++;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Closes or deallocates a slot's player, and decrements loadedPlayers if it was prefetched or
   * started. With free set and the byte budget held, the player is stopped and deallocated but
   * kept; otherwise it is closed and removed. Over budget, the stream is also dropped and its full
   * length, measured after the rewind, is taken off bytesUsed.
   */
  private void closePlayer(int idx, boolean free) {
    int state = players[idx].getState();
    if (state == Player.PREFETCHED || state == Player.STARTED) loadedPlayers--;
    if (bytesUsed > maxBytes) free = false;
    if (free) {
      try {
        players[idx].stop();
        players[idx].deallocate();
      } catch (Exception e) {}
    } else {
      players[idx].close();
      players[idx] = null;
    }
    if (bytesUsed > maxBytes) {
      try {
        streams[idx].reset();
        bytesUsed -= streams[idx].available();
        streams[idx] = null;
      } catch (Exception e) {}
    }
  }

  /**
   * Third construction step: allocates 30 slots of 9 fields and a 300-entry draw list, then builds
   * logTable. Each value v of rawTable[64..191] maps, at index 127 + v, to the first i where
   * rawTable[64 + i] equals v; gaps take the last value found, and index 0 holds 127.
   */
  public void initTables(RandomUtil lz) throws IOException {
    initGame(lz);
    slotCount = 0;
    slots = new int[30][9];
    slotPos = new int[30][2];
    drawList = new int[100 * 3][7];
    imageCount = 0;
    logTable = new byte[256];
    for (int i = 0; i < 128; i++) {
      if (logTable[127 + rawTable[64 + i]] == 0) {
        logTable[127 + rawTable[64 + i]] = (byte) i;
      }
    }
    logTable[0] = 127;
    byte fill = 127;
    for (int i = 0; i < 254; i++) {
      if (logTable[i] == 0) {
        logTable[i] = fill;
      } else {
        fill = logTable[i];
      }
    }
  }

  /**
   * Reads a track resource: the sprite-set id, reloaded only when it changes, then the segment
   * count and four shorts per segment, summing the lengths into trackLength.
   */
  public void loadTrack(int id) throws IOException {
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(RandomUtil.loadResource(id)));
    int spriteSet = dis.readByte() & 0xff;
    if (spriteSet != currentSpriteSet) loadSpriteSet(spriteSet);
    trackLength = 0;
    segmentCount = dis.readShort();
    segments = new int[segmentCount][4];
    for (int i = 0; i < segmentCount; i++) {
      for (int j = 0; j < 4; j++) {
        segments[i][j] = dis.readShort();
      }
      trackLength += segments[i][0];
    }
    dis.close();
  }

  /**
   * Appends an image, growing the array by 8 when full. After the call its index is imageCount -
   * 1, which is how sprite definitions refer to it.
   */
  Image addImage(int id) throws IOException {
    if (images == null || imageCount == images.length) {
      Image[] newImages = images;
      images = new Image[imageCount + 8];
      if (newImages != null) System.arraycopy(newImages, 0, images, 0, newImages.length);
    }
    Image img = images[imageCount++] = loadImage(id);
    if (img == null) throw new IOException();
    return img;
  }

  /**
   * Reads a sprite set: the row count, the view rectangle and horizon, a skipped string list,
   * images (the low byte of each code is the image resource), sprite definitions, the scenery
   * strip, per-row frame trees and the frame lists per segment type. Every row gets a weight of
   * 256. Images are appended, so sprite definitions add the image count from before this set.
   */
  public void loadSpriteSet(int id) throws IOException {
    DataInputStream dis = new DataInputStream(
      new ByteArrayInputStream(
        RandomUtil.loadResource(id))
    );
    lastFile = -1;
    laneCount = dis.readByte() & 255;
    rowWeights = new int[laneCount];
    totalWeight = 0;
    for (int i = 0; i < laneCount; i++) {
      rowWeights[laneCount - 1 - i] = 256;
      totalWeight += rowWeights[laneCount - 1 - i];
    }
    laneScale = new int[laneCount + 1];
    laneSlots = new int[laneCount][30];
    laneCounts = new int[laneCount];
    viewX = dis.readShort();
    viewY = dis.readShort();
    viewWidth = dis.readShort();
    viewHeight = dis.readShort();
    horizon = dis.readShort();
    int count = dis.readByte() & 255;
    for (int i = 0; i < count; i++) dis.readUTF();
    int imgCount = dis.readByte() & 255;
    int base = imageCount;
    for (int i = 0; i < imgCount; i++) {
      int code = dis.readShort() & 0xffff;
      int file = code & 255;
      addImage(file);
      advanceProgress();
    }
    short totalSprites = dis.readShort();
    spriteDefs = new int[totalSprites][5];
    for (int i = 0; i < totalSprites; i++) {
      spriteDefs[i][0] = base + (dis.readByte() & 255);
      // A source x of -1 means the whole image is used; heights are at least 2.
      if ((spriteDefs[i][1] = dis.readShort()) != -1) {
        for (int j = 2; j < 5; j++) spriteDefs[i][j] = dis.readShort();
        spriteDefs[i][4] = Math.max(2, spriteDefs[i][4]);
      } else {
        spriteDefs[i][1] = 0;
        spriteDefs[i][3] = images[spriteDefs[i][0]].getWidth();
        spriteDefs[i][4] = images[spriteDefs[i][0]].getHeight();
      }
    }
    short idx = dis.readShort();
    int tile = dis.readByte() & 255;
    count = dis.readByte() & 255;
    byte[] tiles = new byte[count];
    for (int i = 0; i < count; i++) tiles[i] = dis.readByte();
    // The scenery strip cuts its tiles from the image of sprite definition idx, each tile wide and
    // as tall as that image.
    scenery = new TileMap(count, 1, images[spriteDefs[idx][0]], tile, images[spriteDefs[idx][0]].getHeight(), tiles);
    count = dis.readByte() & 255;
    frames = new int[count][laneCount + 1][];
    // Each frame has one list per row of five-int entries, plus a last entry holding the index of
    // a parent frame drawn first, or 255 for none. A non-negative entry is a sprite id with x and
    // y, its other two ints unused; a negative one is a colour with x, y, width and height. In
    // frames whose parent value is 255, each entry's width sets that row's laneScale, so the last
    // entry wins.
    for (int i = 0; i < count; i++) {
      int maxDepth = dis.readByte() & 255;
      frames[i][laneCount] = new int[]{maxDepth};
      for (int j = 0; j < laneCount; j++) {
        int childCount = dis.readByte() & 255;
        frames[i][j] = new int[childCount * 5];
        int pos = 0;
        for (int k = 0; k < childCount; k++) {
          if ((frames[i][j][pos++] = dis.readShort()) >= 0) {
            for (int l = 0; l < 2; l++) frames[i][j][pos++] = dis.readShort();
            if (maxDepth == 255) laneScale[j + 1] = spriteDefs[frames[i][j][pos - 3]][3];
            pos += 2;
          } else {
            // 12-bit RGB expanded to an opaque 24-bit colour
            int color = frames[i][j][pos - 1];
            // Example: 0xF80 becomes 0xFFF08000.
            frames[i][j][pos - 1] = -16777216 | (color & 3840) << 12 | (color & 240) << 8 | (color & 15) << 4;
            for (int l = 0; l < 4; l++) frames[i][j][pos++] = dis.readShort();
            frames[i][j][pos - 1] = Math.max(2, frames[i][j][pos - 1]);
            if (maxDepth == 255) laneScale[j + 1] = frames[i][j][pos - 2];
          }
        }
      }
    }
    // Row 0 has no entry of its own, so it copies row 1's scale.
    laneScale[0] = laneScale[1];
    count = dis.readByte() & 255;
    frameMap = new int[count][];
    for (int i = 0; i < count; i++) {
      int len = dis.readByte() & 255;
      frameMap[i] = new int[len];
      for (int j = 0; j < len; j++) frameMap[i][j] = dis.readByte() & 255;
    }
    dis.close();
    currentSpriteSet = id;
  }

  /**
   * Reads a pattern resource into the next pattern index and returns that index. The resource
   * holds a skipped byte and string list, images, sprite parts (as in loadSpriteSet but without
   * the minimum height), frame lists of (part, dx, dy) triples in which part 255 marks an empty
   * entry with no offsets stored, and animations made of a leading simple flag and (frame,
   * duration) pairs.
   */
  public int loadPattern(int id) throws IOException {
    if (patterns == null || patternCount == patterns.length) {
      int[][][] v1 = patterns;
      int[][][][] v2 = patternFrames;
      int[][][][] v3 = patternAnim;
      patterns = new int[patternCount + 8][][];
      patternFrames = new int[patternCount + 8][][][];
      patternAnim = new int[patternCount + 8][][][];
      if (v1 != null) {
        System.arraycopy(v1, 0, patterns, 0, v1.length);
        System.arraycopy(v2, 0, patternFrames, 0, v2.length);
        System.arraycopy(v3, 0, patternAnim, 0, v3.length);
      }
    }
    int idx = patternCount++;
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(RandomUtil.loadResource(id)));
    dis.readByte();
    int count = dis.readByte() & 255;
    for (int i = 0; i < count; i++) dis.readUTF();
    int base = imageCount;
    int imgCount = dis.readByte() & 255;
    for (int i = 0; i < imgCount; i++) {
      int code = dis.readShort() & 0xffff;
      int file = code & 255;
      addImage(file);
      advanceProgress();
    }
    short total = dis.readShort();
    patterns[idx] = new int[total][5];
    for (int i = 0; i < total; i++) {
      patterns[idx][i][0] = base + (dis.readByte() & 255);
      if ((patterns[idx][i][1] = dis.readShort()) != -1) {
        patterns[idx][i][2] = dis.readShort();
        patterns[idx][i][3] = dis.readShort();
        patterns[idx][i][4] = dis.readShort();
      } else {
        Image img = images[patterns[idx][i][0]];
        patterns[idx][i][2] = 0;
        patterns[idx][i][1] = 0;
        patterns[idx][i][3] = img.getWidth();
        patterns[idx][i][4] = img.getHeight();
      }
    }
    count = dis.readByte() & 255;
    patternFrames[idx] = new int[count][][];
    for (int i = 0; i < count; i++) {
      int len = dis.readByte() & 255;
      patternFrames[idx][i] = new int[len][];
      for (int j = 0; j < len; j++) {
        int size = (dis.readByte() & 255) * 3;
        patternFrames[idx][i][j] = new int[size];
        for (int k = 0; k < size; k += 3) {
          if ((patternFrames[idx][i][j][k] = dis.readByte() & 255) != 255) {
            patternFrames[idx][i][j][k + 1] = dis.readShort();
            patternFrames[idx][i][j][k + 2] = dis.readShort();
          }
        }
      }
    }
    count = dis.readByte() & 255;
    patternAnim[idx] = new int[count][][];
    for (int i = 0; i < count; i++) {
      boolean simple = dis.readBoolean();
      int len = dis.readByte() & 255;
      patternAnim[idx][i] = new int[len + 1][2];
      patternAnim[idx][i][0][0] = simple ? 1 : 0;
      for (int j = 1; j <= len; j++) {
        patternAnim[idx][i][j][0] = dis.readByte();
        patternAnim[idx][i][j][1] = dis.readShort();
      }
    }
    dis.close();
    return idx;
  }

  public void setSelected(int idx) {
    selected = idx;
  }

  /**
   * Starts animation anim at its first step and takes that step's duration as the timer.
   */
  public void setSlotFrame(int idx, int anim) {
    int[][] list = patternAnim[slots[idx][0]][anim];
    slots[idx][1] = anim;
    slots[idx][2] = 1;
    slots[idx][3] = list[1][1];
  }

  public void setSlotFlag(int idx, boolean on) {
    slots[idx][8] = on ? 1 : 0;
  }

  public void setSlotOffset(int idx, int offset) {
    slots[idx][7] = offset;
  }

  /**
   * Track positions wrap to the track length: with length 100, a position of 26000 becomes 400.
   */
  public void setSlotScroll(int idx, int scroll, int y, int z) {
    slots[idx][4] = scroll;
    slots[idx][5] = y % (trackLength << 8);
    slots[idx][6] = z;
  }

  public void resetSlots() {
    slotCount = 0;
    scrollTarget = 0;
    scrollBase = 0;
  }

  /**
   * Adds a visible slot for a loaded pattern, facing straight ahead, and returns its index; it
   * returns -1 when all 30 slots are used or the pattern is unknown.
   */
  public int addSlot(int idx, int scroll, int y, int z) {
    if (slotCount == 30) return -1;
    if (idx < patternCount) {
      int[] slot = slots[slotCount];
      slot[0] = idx;
      slot[4] = scroll;
      slot[5] = y;
      slot[6] = z;
      slot[7] = 0;
      slot[8] = 1;
      setSlotFrame(slotCount, 0);
      return slotCount++;
    }
    return -1;
  }

  /**
   * Clips to the intersection of the rectangle and the view; right and bottom overhangs are
   * trimmed, never below zero.
   */
  void clipTo(Graphics g, int x, int y, int w, int h) {
    if (x < viewX) {
      w -= viewX - x;
      x = viewX;
    }
    if (y < viewY) {
      h -= viewY - y;
      y = viewY;
    }
    if (x + w >= viewX + viewWidth) {
      w = Math.max(0, viewX + viewWidth - x);
    }
    if (y + h >= viewY + viewHeight) {
      h = Math.max(0, viewY + viewHeight - y);
    }
    g.setClip(x, y, w, h);
  }

  public void drawScene(Graphics g) {
    if (scenery != null) scenery.paint(g);
    drawDrawList(g);
  }

  /**
   * Replays the draw list in order, so later entries cover earlier ones. Image entries are drawn
   * shifted by their source offset so that only the clipped region of the sheet shows; negative
   * ids are colours filled over the rectangle.
   */
  public void drawDrawList(Graphics g) {
    for (int i = 0; i < spriteCount; i++) {
      int x = drawList[i][1];
      int y = drawList[i][2];
      int w = drawList[i][3];
      int h = drawList[i][4];
      clipTo(g, x, y, w, h);
      if (drawList[i][0] >= 0) {
        g.drawImage(images[drawList[i][0]], x - drawList[i][5], y - drawList[i][6], Graphics.TOP | Graphics.LEFT);
      } else {
        g.setColor(drawList[i][0]);
        g.fillRect(x, y, w, h);
      }
    }
  }

  /**
   * Moves the camera to a track position, wrapped into the track, and recomputes the segment, the
   * offset into it and the summed heading and height there. Within a segment the heading grows
   * linearly and the height follows interpolate.
   */
  public void seekTrack(int x, int offset) {
    int len = trackLength << 8;
    offset = (offset + len) % len;
    position = offset;
    int tmp = offset >> 8;
    segmentIndex = 0;
    curTrackBase = 0;
    scrollBase = 0;
    int sz = 0;
    // Example: segments of 10 and 20 units with offset 15 << 8 skip the first segment and leave
    // segmentOffset at 5 << 8.
    while (segments[segmentIndex][0] <= tmp) {
      tmp -= segments[segmentIndex][0];
      sz += segments[segmentIndex][0] << 8;
      scrollBase += segments[segmentIndex][1] << 8;
      curTrackBase += segments[segmentIndex][2] << 8;
      segmentIndex = (segmentIndex + 1) % segments.length;
    }
    segmentOffset = position - sz;
    scrollBase += segments[segmentIndex][1] * segmentOffset / segments[segmentIndex][0];
    scrollCenter = interpolate(
                     curTrackBase,
                     segments[segmentIndex][2] << 8,
                     segmentOffset,
                     segments[segmentIndex][0] << 8
                   );
    cameraX = x;
  }

  /**
   * Keeps the view heading within 5120 (20 << 8) of the road heading.
   */
  public void setScroll(int heading) {
    scrollTarget = Math.max(scrollBase - 5120, Math.min(scrollBase + 5120, heading));
  }

  public void setLookahead(int distance) {
    lookahead = distance;
  }

  /**
   * Adds len, scaled by a rawTable entry over 128, to offset. The index (x << 6) / max runs from 0
   * to 64 as x goes from 0 to max, so the first 65 entries of rawTable shape the curve.
   */
  int interpolate(int offset, int len, int x, int max) {
    return offset + (rawTable[(x << 6) / max] * len >> 7);
  }

  /**
   * Keeps the camera lookahead behind the followed slot.
   */
  public void updateScroll() {
    if (selected != -1) seekTrack(slots[selected][4], slots[selected][5] - lookahead);
  }

  /**
   * Builds the frame's draw list. After seeking to the followed slot and computing the bob,
   * visible slots are sorted into rows by their distance ahead. The walk moves forward by the
   * total row depth to the farthest row, then draws rows far to near, stepping back 256 per row; x
   * comes from rawTable lookups of the heading and y from the square of the row depth. Slots in
   * the rows passed so far are placed after the last row, or when the walk crosses from a segment
   * with negative height change back into one with positive change, so they cover the road drawn
   * before them.
   */
  public void updateRoad(int diff) {
    int trackBase = scrollBase - scrollTarget;
    int baseHeight = curTrackBase;
    int trackIdx = segmentIndex;
    int trackCenter = segmentOffset;
    int lastLane = -1;
    int[] lastOffsets = new int[laneCount];
    int[] lastAngles = new int[laneCount];
    int crossed = 0;
    frameTime += diff;
    updateScroll();
    bob = rawTable[(int) frameTime & 255] * bobScale >> 12;
    clearDrawList();
    int totalLen = laneCount << 8;
    for (int i = 0; i < laneCounts.length; i++) {
      laneCounts[i] = 0;
    }
    // Sort the visible slots into their lanes, farthest first
    for (int i = 0; i < slotCount; i++) {
      if (slots[i][8] == 1) {
        // Example: a slot 3 << 8 ahead with 8 rows lands in lane 3 and row 4; rows count from the
        // far end.
        int lane = wrapDist(position, slots[i][5]) >> 8;
        if (lane >= 0 && lane < laneCount) {
          int row = laneCount - 1 - lane;
          laneSlots[row][laneCounts[row]++] = i;
        }
      }
    }
    int trackLen = segments[segmentIndex][0] << 8;
    int maxRot = rawTable[64 + (segmentOffset << 6) / trackLen] * segments[segmentIndex][2] / segments[segmentIndex][0];
    int consumedTotal = totalWeight;
    // Advances from the camera to the far edge, totalWeight ahead, crossing whole segments and
    // summing heading and height along the way.
    for (; trackCenter + consumedTotal >= segments[trackIdx][0] << 8; trackIdx = (trackIdx + 1) % segments.length) {
      int partial = (segments[trackIdx][0] << 8) - trackCenter;
      consumedTotal -= partial;
      trackCenter = 0;
      trackBase += segments[trackIdx][1] * partial / segments[trackIdx][0];
      baseHeight += segments[trackIdx][2] << 8;
    }
    trackCenter += consumedTotal;
    int angle = trackBase + segments[trackIdx][1] * consumedTotal / segments[trackIdx][0];
    int sub = trackCenter & 255;
    int idx = trackCenter >> 8;
    int baseY = viewY + horizon + bob;
    trackLen = segments[trackIdx][0] << 8;
    for (int i = 0; i < laneCount; i++) {
      lastOffsets[i] = interpolate(baseHeight, segments[trackIdx][2] << 8, trackCenter, trackLen) - maxRot * trackCenter / trackLen;
      // The products of sub and totalLen are widened to long where the cameraX term could overflow
      // an int.
      int farX = viewX + viewWidth / 2 - (totalLen - sub) * (rawTable[angle >> 8 & 255] * laneScale[laneCount - 1] >> 8) / totalLen
          - (int) ((long) sub * sub * (cameraX * laneScale[laneCount - 1] >> 12) / (totalLen * totalLen));
      int farY = baseY + sub * sub * (viewHeight - horizon) / (totalLen * totalLen)
          - (lastOffsets[i] - scrollCenter) * (totalLen - sub) / (totalLen * 1000);
      // The first, farthest row also positions the scenery strip, scrolled sideways by the low
      // byte of the view heading and set on the horizon or the far row, whichever is lower.
      if (i == 0) {
        int cellW = scenery.getCellWidth();
        int cellH = scenery.getMapPixelWidth();
        scenery.setOffset(viewX - ((-scrollTarget >> 8 & 255) * (cellH - (viewWidth + cellW - 1) / cellW * cellW) >> 8),
                             Math.max(horizon, farY) - scenery.getMapPixelHeight());
      }
      // The segment's frameMap list gives one frame per road step. The index counts back one per
      // row, and adding a multiple of the list length keeps it non-negative.
      int[] dm = frameMap[segments[trackIdx][3]];
      int item = (idx + (dm.length << 4) - i) % dm.length;
      drawSpriteTree(frames[dm[item]], i, farX, farY, sub);
      angle -= (segments[trackIdx][1] << 8) / segments[trackIdx][0];
      lastAngles[i] = angle;
      trackCenter -= rowWeights[i];
      // Stepping back past a segment's start moves to the previous segment, wrapping from the
      // first to the last.
      while (trackCenter < 0) {
        int prevHeight = segments[trackIdx][2];
        trackIdx = (trackIdx + segments.length - 1) % segments.length;
        baseHeight -= segments[trackIdx][2] << 8;
        trackLen = segments[trackIdx][0] << 8;
        trackCenter += trackLen;
        if (prevHeight < 0 && segments[trackIdx][2] > 0) crossed = 1;
      }
      sub += 256;
      if (crossed != 0 || i == laneCount - 1) {
        for (int laneIdx = lastLane + 1; laneIdx <= i; laneIdx++) {
          for (int j = 0; j < laneCounts[laneIdx]; j++) {
            int slotIdx = laneSlots[laneIdx][j];
            int[] ref = slots[slotIdx];
            int dist = wrapDist(position, ref[5]);
            int cx = viewX + viewWidth / 2 - dist * (rawTable[lastAngles[laneIdx] >> 8 & 255] * laneScale[laneCount - 1] >> 8) / totalLen
                - (int) ((long) (totalLen - dist) * (totalLen - dist) * ((cameraX - ref[4]) * laneScale[laneCount - 1] >> 12) / (totalLen * totalLen));
            farY = baseY + (totalLen - dist) * (totalLen - dist) * (viewHeight - horizon) / (totalLen * totalLen)
                - (lastOffsets[laneIdx] - scrollCenter) * dist / (totalLen * 1000)
                - (int) (frameTime / 100 + farY & 1);
            // The depth passed is 0 to 255, larger for slots farther ahead.
            placeSlotSprite(slotIdx, cx, farY, (dist << 8) / totalLen);
          }
        }
        crossed = 0;
        lastLane = i;
      }
    }
  }

  /**
   * Distance from a forward to b along the looping track. When a is near the end and b lies just
   * past the wrap, within the visible depth, the distance runs across the wrap. Example: length
   * 25600, 8 rows, a = 25000, b = 300: a - b = 24700 ≥ 23552, giving 900.
   */
  int wrapDist(int a, int b) {
    int len = trackLength << 8;
    if (a - b >= len - (laneCount << 8)) {
      return len - a + b;
    }
    return b - a;
  }

  public void clearDrawList() {
    spriteCount = 0;
  }

  /**
   * drawList has 300 rows, the most one frame can hold.
   */
  void addDraw(int id, int x, int y, int w, int h, int ox, int oy) {
    drawList[spriteCount][0] = id;
    drawList[spriteCount][1] = x;
    drawList[spriteCount][2] = y;
    drawList[spriteCount][3] = w;
    drawList[spriteCount][4] = h;
    drawList[spriteCount][5] = ox;
    drawList[spriteCount][6] = oy;
    spriteCount++;
  }

  /**
   * Sprite positions give the bottom edge; the definition's source x and y become the crop offset.
   */
  void addSprite(int id, int x, int y) {
    addDraw(spriteDefs[id][0], x, y - spriteDefs[id][4], spriteDefs[id][3], spriteDefs[id][4], spriteDefs[id][1], spriteDefs[id][2]);
  }

  /**
   * Adds the slot's sprite part for its animation frame, depth and direction. The depth picks one
   * of the frame lists, and the direction index comes from the slot's heading offset minus the
   * view heading, shifted by half a step. An empty direction is replaced by searching toward the
   * nearer end of the list; if that is still empty, nothing is drawn.
   */
  public void placeSlotSprite(int id, int x, int y, int frame) {
    int[] slot = slots[id];
    int[][] list = patternFrames[slot[0]][patternAnim[slot[0]][slot[1]][slot[2]][0]];
    int f = (frame * list.length) >> 8;
    int[] items = list[f];
    int len = items.length / 3;
    int start = slot[7];
    // Example: 8 directions, offset 40 and view heading 0 give (40 + 16) * 8 >> 8 = 1.
    start = (start - (scrollTarget >> 8) + (128 / len) & 255) * len >> 8;
    if (start < len / 2) {
      while (list[f][start * 3] == 255 && start > 0) start--;
    } else {
      while (list[f][start * 3] == 255 && start < len - 1) start++;
    }
    start *= 3;
    int[] item = list[f];
    int idx = item[start];
    if (idx == 255) return;
    int[] sub = patterns[slot[0]][idx];
    addDraw(sub[0], x + item[start + 1], y + item[start + 2], sub[3], sub[4], sub[1], sub[2]);
    slotPos[id][0] = x;
    slotPos[id][1] = y;
  }

  /**
   * Adds one row of a frame tree, with the parent frame's row first so it lies beneath, and the
   * entries last to first. When a parent exists, sprites wholly left of x shift further left and
   * those right of it further right, by up to half the scale difference to the next row, less as
   * the row's fraction grows.
   */
  void drawSpriteTree(int[][] tree, int d, int x, int y, int angle) {
    int[] item = tree[d];
    int idx = tree[laneCount][0];
    int diff = laneScale[d] - laneScale[d + 1];
    int off = (diff * (255 - (angle & 255)));
    off >>= 9;
    if (idx != 255) {
      drawSpriteTree(frames[idx], d, x, y, angle);
    }
    for (int i = item.length - 5; i >= 0; i -= 5) {
      int x2 = item[i + 1];
      if (item[i] >= 0) {
        if (idx != 255) {
          if (x2 + spriteDefs[item[i]][3] < 0) x2 -= off;
          else if (x2 > 0) x2 += off;
        }
        addSprite(item[i], x + x2, y + item[i + 2]);
      } else {
        addDraw(item[i], x + x2, y + item[i + 2] - item[i + 4], item[i + 3], item[i + 4], 0, 0);
      }
    }
  }

  public int getScroll() {
    return scrollBase;
  }

  // Integer square root, one result bit per step.
  public static final int sqrt(long l) {
    // Handles inputs below 2^32, giving results up to 65535. Example: 1000000 gives 1000.
    long root = 0L;
    long bit = 32768L;
    long shift = 15L;
    do {
      long step = (root << 1) + bit << (int) shift--;
      if (l >= step) {
        root += bit;
        l -= step;
      }
    } while ((bit >>= 1) > 0L);
    return (int) root;
  }

  public int getTrackLength() {
    return trackLength << 8;
  }

  /**
   * Folds a value to 16 bits and makes it signed; for example, 65000 gives -536.
   */
  public int toSigned16(int value) {
    value &= 0xffff;
    if (value > 32768) value -= 65536;
    return value;
  }

  /**
   * Packs the distance between two points into the high 32 bits and an angle into the low 32. The
   * angle is logTable at dy / dist mapped onto 0 to 255, shifted left by 8, and mirrored to 65536
   * minus itself when dx is negative, so a full turn is 65536 units.
   */
  public long polarDist(int x1, int y1, int x2, int y2) {
    int dx = x2 - x1;
    int dy = y2 - y1;
    int dist = sqrt((long) dx * dx + (long) dy * dy);
    int angle;
    if (dist == 0) angle = 0;
    else angle = logTable[Math.min(255, Math.max(0, 128 + dy * 128 / dist))] << 8;
    if (dx < 0) angle = 65536 - angle;
    return ((long)dist << 32) + (long)angle;
  }

  /**
   * Signed shortest difference from a to b for 16-bit angles. Example: a = 65000 and b = 100 give
   * 636.
   */
  public int angleDiff(int a, int b) {
    int diff = (b - a) & 65535;
    if (diff > 32768) return diff - 65536;
    else if (diff < -32768) return 65536 + diff;
    return diff;
  }

  /**
   * For a track position, returns the distance left in its segment in the upper 16 bits and the
   * heading there in the lower 16. Example: segments of 10 and 20 with heading changes 2 and 4, at
   * offset 15 << 8, give 15 left and a heading of 2 * 256 + 4 * 256 * 5 / 20 = 768.
   */
  public int trackPos(int offset) {
    int base = offset >> 8;
    int idx = 0;
    int angle = 0;
    while (segments[idx][0] <= base) {
      base -= segments[idx][0];
      angle += segments[idx][1] << 8;
      idx = (idx + 1) % segments.length;
    }
    return
        (segments[idx][0] - base << 16) |
        (angle + (segments[idx][1] << 8) * base / segments[idx][0]) & 0xffff;
  }

  /**
   * Plays sound 196 when the bob starts from rest.
   */
  public void setBobScale(int scale) {
    if (bobScale == 0 && scale > 0) playSound(1, 196);
    bobScale = scale;
  }

  public int getBob() {
    return bob;
  }

  /**
   * Outermost construction step: sets lookahead to 0, loads the fonts, and builds commands from
   * text ids, with ids 201 to 204 labelling the four main commands.
   */
  public void initUi(RandomUtil lz) throws IOException {
    initTables(lz);
    setLookahead(0);
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    backCommand = new Command(lz.getText(208), Command.SCREEN, 1);
    mainCommands = makeCommands(201, 4);
    playCommand = mainCommands[0];
    optionsCommand = mainCommands[1];
    helpCommand = mainCommands[2];
    exitCommand = mainCommands[3];
    optionCommands = new Command[2];
    okCommand = optionCommands[0] = new Command(lz.getText(210), Command.SCREEN, 1);
    cancelCommand = optionCommands[1] = new Command(lz.getText(211), Command.SCREEN, 1);
    versionText = lz.getText(220) + " 1.0.2\n(2004/07/19 11:14h)";
  }

  /**
   * The action thread handles the level result; every other thread runs runLoop.
   */
  public void run() {
    if (Thread.currentThread() == actionThread) {
      pauseGame();
      handleState(playLevelResult());
    } else runLoop();
  }

  void setMenu(Command[] list) {
    menuItems = list;
    menuOffset = 0;
  }

  /**
   * Builds count commands labelled with consecutive text ids starting at start.
   */
  Command[] makeCommands(int start, int count) {
    Command[] list = new Command[count];
    for (int i = 0; i < count; i++)
      list[i] = new Command(loader.getText(start + i), Command.SCREEN, 1);
    return list;
  }

  /**
   * Loads track resource 144 + menuIndex with the mode's car count and laps; track 2 in mode 2
   * gives 6 cars and 4 * 2 = 8 laps. On failure the previous level data stays.
   */
  public void startLevel() {
    try {
      loadLevelData(144 + menuIndex, carCounts[loader.gameMode], trackLaps[menuIndex] * lapFactors[loader.gameMode]);
    } catch (Exception ex) {}
  }

  /**
   * Moves to a state, first dropping the setup and track images and then loading those the new
   * state draws. State 22 in modes 0 and 1 shows a message instead of the result screen, advancing
   * and saving the mode when the goal is met. States 3 and 19 prepare their text. Throwables are
   * swallowed, and inTick blocks input meanwhile.
   */
  public void handleState(int state) {
    try {
      inTick = true;
      returnState = getState();
      unloadSetupImages();
      unloadTrackImages();
      boolean nextStep = true;
      switch (state) {
      case 22:
        setMenu(mainCommands);
        levelMode = loader.gameMode;
        if (loader.gameMode == 0) {
          pauseGame();
          // Mode 0 moves to mode 1 only within timeLimit; mode 1 moves to mode 2 only when the
          // place is no worse than targetPlace.
          if (raceTime <= timeLimit) {
            loader.gameMode = 1;
            loadBackground();
            loader.saveProgress();
            showMessage(replaceToken(loader.getText(250), "%t", formatTime(raceTime)), 1, -1);
          } else {
            showMessage(loader.getText(251), 1, -1);
          }
          nextStep = false;
        } else if (loader.gameMode == 1) {
          pauseGame();
          if (cars[playerIndex].place <= targetPlace) {
            loader.gameMode = 2;
            loadBackground();
            loader.saveProgress();
            showMessage(replaceToken(loader.getText(252), "%p", "" + cars[playerIndex].place), 1, -1);
          } else {
            showMessage(replaceToken(loader.getText(253), "%p", "" + cars[playerIndex].place), 16, 1);
          }
          nextStep = false;
        } else {
          showMessage(loader.getText(254) + " - " + loader.getText(230 + menuIndex), true);
        }
        break;
      case 3:
        showMessage(loader.getText(230 + menuIndex), false);
        break;
      case 19:
        String msg = loader.getText(215 + loader.gameMode);
        if (loader.gameMode == 0) msg = replaceToken(msg, "%t", formatTime(timeLimit));
        else msg = replaceToken(msg, "%p", "" + targetPlace);
        showMessage(msg, true);
        break;
      case 17:
      case 18:
        loadTrackImages();
        break;
      case 16:
        pageIndex = 0;
        loadSetupImages();
        break;
      }
      if (nextStep) changeState(state);
      inTick = false;
      repaintNow();
    } catch (Throwable t) {
      inTick = false;
    }
  }

  /**
   * Replaces only the first occurrence.
   */
  String replaceToken(String s, String token, String value) {
    int idx = s.indexOf(token);
    if (idx != -1) {
      s = s.substring(0, idx) + value + s.substring(idx + token.length());
    }
    return s;
  }

  /**
   * Loads a track and creates count cars. The player gets the track's preset setup in mode 0 and
   * the chosen setup otherwise, and the other cars get none. The player's slot is hidden and
   * followed by the camera, the cars are placed once, and the timers reset, with the start at
   * least 200 ms after the countdown reaches zero plus a random extra delay.
   */
  void loadLevelData(int id, int count, int laps) throws IOException {
    int i;
    loadTrack(id);
    carCount = count;
    totalLaps = laps;
    resetSlots();
    // Cars alternate sides at posX ±2560 and are spaced 2048 apart, in units twice the slot
    // units.
    cars = new VehicleBody[carCount];
    for (i = 0; i < carCount; i++) {
      cars[i] = new VehicleBody(this, i, carPattern);
      cars[i].posX = (-1280 + (i % 2) * 2560) << 1;
      cars[i].posY = (i * 1024) << 1;
      cars[i].configure(i == playerIndex ? (loader.gameMode == 0 ? trackSetups[menuIndex] : choices) : null, trackSetups[menuIndex]);
    }
    setSlotFlag(cars[playerIndex].slot, false);
    setSelected(cars[playerIndex].slot);
    updateCars(0);
    lapTimer = 0;
    raceTime = 0;
    bestTime = Integer.MAX_VALUE;
    finishDelay = 0;
    countdown = 6000;
    countdownStart = -200 - RandomUtil.random(2800);
    finishedCount = 0;
  }

  void loadBackground() throws IOException {
    menuBg = loadImage(64 + loader.gameMode);
  }

  /**
   * Setup page images: a title at 83 + page and three options from 86 + page * 3.
   */
  void loadSetupImages() throws IOException {
    titleImage = loadImage(83 + pageIndex);
    for (int i = 0; i < 3; i++)
      optionImages[i] = loadImage(86 + pageIndex * 3 + i);
  }

  void unloadSetupImages() {
    titleImage = null;
    for (int i = 0; i < 3; i++)
      optionImages[i] = null;
  }

  /**
   * Track icons 68 to 74 and labels 75 to 81.
   */
  void loadTrackImages() throws IOException {
    for (int i = 0; i < 7; i++) {
      iconImages[i] = loadImage(68 + i);
      labelImages[i] = loadImage(75 + i);
    }
  }

  void unloadTrackImages() {
    for (int i = 0; i < 7; i++) {
      iconImages[i] = null;
      labelImages[i] = null;
    }
  }

  /**
   * Loads everything once, advancing progress by 3 per step and capping it at 99 until the end
   * sets 100, so a second call does nothing. It finishes by preloading sounds 194 and 196 and
   * ignores failures there.
   */
  public void loadAll() throws IOException {
    if (progress < 100) {
      progressStep = 3;
      splashImage = null;
      bgImage = loadImage(4);
      advanceProgress();
      softKeyBar = new FrameSprite(loadImage(3), 3, 5);
      advanceProgress();
      rankSprite = new FrameSprite(loadImage(49), 25, 15);
      advanceProgress();
      timeDigits = new FrameSprite(loadImage(50), 8, 12);
      advanceProgress();
      lightSprite = new FrameSprite(loadImage(51), 30, 30);
      advanceProgress();
      Image img = loadImage(52);
      wheelSprite = new FrameSprite(img, img.getWidth() / 5, img.getHeight());
      advanceProgress();
      progressStep = 3;
      loadSpriteSet(128);
      carPattern = loadPattern(129);
      cockpitImage = loadImage(48);
      advanceProgress();
      loadBackground();
      headerImage = loadImage(82);
      advanceProgress();
      gameBg = loadImage(67);
      progress = 100;
      bgImage = null;
      try {
        openPlayer(194);
        openPlayer(196);
      } catch (Exception ex) {}
    }
  }

  public void advanceProgress() {
    setProgress(Math.min(99, progress + progressStep));
  }

  /**
   * During a race, counts the countdown down. On the frame it passes countdownStart the start
   * sound plays, and from then on the timers and cars run. After the finish, finishDelay counts
   * down and opens the result state when spent. The road updates every frame, countdown included;
   * runtime exceptions are printed and the frame is skipped.
   */
  public void updateGame(long delta) {
    try {
      if (getState() == 2) {
        int prev = countdown;
        countdown -= (int)delta;
        if (countdown < countdownStart) {
          if (prev >= countdownStart) {
            playSound(1, 194);
          }
          if (finishDelay == 0) {
            raceTime += (int)delta;
            lapTimer += (int)delta;
          }
          else if (finishDelay > 0) {
            finishDelay -= (int)delta;
            if (finishDelay <= 0) {
              handleState(22);
              return;
            }
          }
          updateCars((int)delta);
        }
        updateRoad((int)delta);
      }
    }
    catch (RuntimeException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Clamps to between 0 and maxScroll; a negative maxScroll pins the offset at 0.
   */
  void scrollList(int offset) {
    scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset + offset));
  }

  /**
   * Handles a press according to the state. Bits 18 and 19 scroll text or move the menu, 16 and 17
   * change a choice or the track, 20 or 14 confirm, and 15 goes back. Nothing runs while
   * handleState is in progress. Afterwards the held keys go to handleKeys, and outside a race the
   * screen is repainted here.
   */
  public void handleInput(long keys) {
    try {
      if (inTick) return;
      int state = getState();
      if (state == 21 || state == 19 || state == 4 || state == 8) {
        if ((keys & 1 << 18) != 0) scrollList(-8);
        else if ((keys & 1 << 19) != 0) scrollList(8);
      }
      switch (state) {
      case 21:
        if ((keys & 1 << 20) != 0 || (keys & 1 << 14) != 0) handleState(pendingState);
        else if (pendingArg != -1 && keys == 1 << 15) handleState(pendingArg);
        break;
      case 8:
      case 1:
        if ((keys & 1 << 18) != 0) menuOffset = (menuOffset + menuItems.length - 1) % menuItems.length;
        else if ((keys & 1 << 19) != 0) menuOffset = (menuOffset + 1) % menuItems.length;
        else if ((keys & 1 << 20) != 0 || (keys & 1 << 14) != 0)
          commandAction(menuItems[menuOffset], this);
        break;
      case 3:
        if ((keys & 1 << 20) != 0 || (keys & 1 << 14) != 0)
          handleState(1);
        break;
      case 16:
        if ((keys & 1 << 16) != 0) choices[pageIndex] = (choices[pageIndex] + 3 - 1) % 3;
        else if ((keys & 1 << 17) != 0) choices[pageIndex] = (choices[pageIndex] + 1) % 3;
        else if ((keys & 1 << 20) != 0 || (keys & 1 << 14) != 0) {
          if (pageIndex < 2) {
            pageIndex++;
            loadSetupImages();
          } else {
            if (loader.gameMode < 2) handleState(19);
            else handleState(2);
          }
        } else if ((keys & 1 << 15) != 0) {
          if (pageIndex > 0) {
            pageIndex--;
            loadSetupImages();
          } else {
            if (loader.gameMode == 2) handleState(18);
            else handleState(1);
          }
        }
        break;
      case 22:
        if ((keys & 1 << 20) != 0 || (keys & 1 << 14) != 0) {
          // The result is handled on its own thread, so this key handler returns at once.
          actionThread = new Thread(this);
          actionThread.start();
        }
        else if ((keys & 1 << 15) != 0) {
          pauseGame();
          handleState(2);
        }
        break;
      case 17:
        if ((keys & 1 << 20) != 0 || (keys & 1 << 14) != 0) {
          if (loader.gameMode == 0) handleState(19);
          else handleState(16);
        }
        break;
      case 19:
        if ((keys & 1 << 20) != 0 || (keys & 1 << 14) != 0) handleState(2);
        else if ((keys & 1 << 15) != 0) {
          if (loader.gameMode == 0) handleState(1);
          else handleState(16);
        }
        break;
      case 18:
        if ((keys & 1 << 16) != 0) menuIndex = (menuIndex + 7 - 1) % 7;
        else if ((keys & 1 << 17) != 0) menuIndex = (menuIndex + 1) % 7;
        else if ((keys & 1 << 20) != 0 || (keys & 1 << 14) != 0) handleState(16);
        else if ((keys & 1 << 15) != 0) handleState(1);
        break;
      case 4:
        if ((keys & 1 << 20) != 0 || (keys & 1 << 14) != 0) handleState(returnState);
        break;
      }
      handleKeys(getKeyState());
      if (getState() != 2) {
        repaintNow();
      }
    } catch (Throwable t) {}
  }

  /**
   * Sets the flag and points the second entry of both command lists at the matching sound command.
   */
  public void setSoundOption(int i, boolean b) {
    setFlag(i, b);
    mainCommands[1] = (b ? soundOnCommand : soundOffCommand);
    optionCommands[1] = (b ? soundOnCommand : soundOffCommand);
  }

  /**
   * Routes menu commands. Play picks the first screen by mode (briefing, track preview or track
   * select), fixing the track to 1 in modes 0 and 1. Options and help show text in state 4, the
   * sound commands toggle the sound flag, and other commands go to handleCommand.
   */
  public void commandAction(Command c, Displayable d) {
    if (c == playCommand) {
      if (loader.gameMode == 0) {
        menuIndex = 1;
        handleState(19);
      } else if (loader.gameMode == 1) {
        menuIndex = 1;
        handleState(17);
      } else {
        handleState(18);
      }
    } else if (c == optionsCommand) {
      showMessage(loader.getText(217 + loader.gameMode) + loader.getText(274), false);
      handleState(4);
    } else if (c == backCommand) {
      handleState(1);
    } else if (c == soundOnCommand) {
      setSoundOption(soundFlag, false);
    } else if (c == soundOffCommand) {
      setSoundOption(soundFlag, true);
    } else if (c == helpCommand) {
      showMessage(versionText, false);
      handleState(4);
    } else if (c == exitCommand) {
      loader.destroyApp(false);
    } else if (c == cancelCommand) {
      pauseGame();
      handleState(1);
    } else if (c == okCommand) {
      handleState(2);
    } else {
      handleCommand(c, d);
    }
  }

  void clearBg(Graphics g) {
    g.setColor(16777215);
    g.fillRect(0, 0, getWidth(), getHeight());
  }

  /**
   * Draws 60 px labelled boxes in the bottom corners for the given soft-key labels; null skips
   * that side.
   */
  void drawSoftKeys(Graphics g, String left, String right) {
    int h = smallFont.getHeight() + 2;
    int w = 60;
    g.setFont(smallFont);
    if (left != null) {
      g.setColor(13750737);
      g.fillRect(0, getHeight() - h, w, h);
      g.setColor(0);
      g.drawString(left, w / 2, getHeight() - 2, Graphics.BASELINE | Graphics.HCENTER);
    }
    if (right != null) {
      g.setColor(13750737);
      g.fillRect(getWidth() - w, getHeight() - h, w, h);
      g.setColor(0);
      g.drawString(right, getWidth() - w / 2, getHeight() - 2, Graphics.BASELINE | Graphics.HCENTER);
    }
  }

  /**
   * Formats milliseconds as minutes, seconds and hundredths, two digits each. Example: 123456
   * gives 12345 hundredths, shown as 02:03:45. Minutes wrap at 60.
   */
  String formatTime(int time) {
    time /= 10;
    StringBuffer buffer = new StringBuffer();
    buffer.append((char)('0' + time / 60000 % 6));
    buffer.append((char)('0' + time / 6000 % 10));
    buffer.append(':');
    buffer.append((char)('0' + time / 1000 % 6));
    buffer.append((char)('0' + time / 100 % 10));
    buffer.append(':');
    buffer.append((char)('0' + time / 10 % 10));
    buffer.append((char)('0' + time % 10));
    return buffer.toString();
  }

  /**
   * Draws the current state. Menus list menuItems with a marker at the selection; the score screen
   * lists up to three entries for the track; track and setup screens show images and captions;
   * text states draw the wrapped lines. The race draws the road, cockpit and steering wheel, then
   * either the start lights or the rank, lap counter and time. Any other state falls to the
   * loading screen.
   */
  public void paintScreen(Graphics g) {
    int i;
    try {
      int state = getState();
      if (state == 1 || state == 8) {
        g.setClip(0, 0, getWidth(), getHeight());
        clearBg(g);
        g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.setFont(smallFont);
        for (i = 0; i < menuItems.length; i++)
          g.drawString(menuItems[i].getLabel(), 17, 109 + i * 16, Graphics.BASELINE | Graphics.LEFT);
        softKeyBar.setTileIndex(1);
        softKeyBar.paint(g, 10, 102 + menuOffset * 16);
      } else if (state == 3) {
        drawText(g);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        int y = 100 + 30;
        for (i = 0; i < Math.min(3, loader.bestCounts[menuIndex]); i++) {
          g.drawString("" + (i + 1) + ".", 10, y, Graphics.TOP | Graphics.RIGHT);
          g.drawString(loader.bestNames[menuIndex][i], 16, y, Graphics.TOP | Graphics.LEFT);
          // Undoes the inversion from getTimeScore, giving hundredths of a second.
          int time = 16777216 - loader.bestTimes[menuIndex][i];
          g.drawString("" + (time / 60000 % 6) + (time / 6000 % 10) + ":" + (time / 1000 % 6) + (
                        time / 100 % 10) + ":" + (time / 10 % 10) + (time % 10), getWidth() - 8, y, Graphics.TOP | Graphics.RIGHT);
          y += 16;
        }
        drawSoftKeys(g, null, loader.getText(259));
      } else if (state == 18 || state == 17) {
        g.setClip(0, 0, getWidth(), getHeight());
        clearBg(g);
        g.drawImage(gameBg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(iconImages[menuIndex], 0, 19, Graphics.TOP | Graphics.LEFT);
        g.drawImage(labelImages[menuIndex], 0, 119, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.setFont(smallFont);
        g.drawString(loader.getText(230 + menuIndex), 16, 180 + 1, Graphics.BASELINE | Graphics.LEFT);
        if (state == 18) {
          drawSoftKeys(g, loader.getText(212), loader.getText(213));
          softKeyBar.setTileIndex(0);
          softKeyBar.paint(g, 9, 174);
          softKeyBar.setTileIndex(1);
          softKeyBar.paint(g, 164, 174);
        } else {
          drawSoftKeys(g, null, loader.getText(259));
        }
      } else if (state == 16) {
        g.setClip(0, 0, getWidth(), getHeight());
        clearBg(g);
        g.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(titleImage, 0, 19, Graphics.TOP | Graphics.LEFT);
        g.drawImage(optionImages[choices[pageIndex]], 0, 119, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.setFont(smallFont);
        g.drawString(loader.getText(221 + pageIndex * 3 + choices[pageIndex]), 16, 180 + 1, Graphics.BASELINE | Graphics.LEFT);
        drawSoftKeys(g, loader.getText(212), loader.getText(213));
        softKeyBar.setTileIndex(0);
        softKeyBar.paint(g, 9, 174);
        softKeyBar.setTileIndex(1);
        softKeyBar.paint(g, 164, 174);
      } else if (state == 19) {
        drawText(g);
        g.setClip(0, 0, getWidth(), getHeight());
        drawSoftKeys(g, loader.getText(212), loader.getText(214));
      } else if (state == 22 && levelMode == 2) {
        drawText(g);
        g.setClip(0, 0, getWidth(), getHeight());
        int y = 100 + 30;
        int lineHeight = 16;
        g.drawString(loader.getText(255), 10, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("" + cars[playerIndex].place, getWidth() - 10, y, Graphics.TOP | Graphics.RIGHT);
        y += lineHeight;
        g.drawString(loader.getText(256), 10, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(formatTime(raceTime), getWidth() - 10, y, Graphics.TOP | Graphics.RIGHT);
        y += lineHeight;
        g.drawString(loader.getText(257), 10, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(formatTime(bestTime), getWidth() - 10, y, Graphics.TOP | Graphics.RIGHT);
        y += lineHeight;
        drawSoftKeys(g, loader.getText(258), loader.getText(259));
      } else if (state == 21) {
        drawText(g);
        g.setClip(0, 0, getWidth(), getHeight());
        if (pendingArg == -1) drawSoftKeys(g, null, loader.getText(35));
        else drawSoftKeys(g, loader.getText(270), loader.getText(35));
      } else if (state == 4) {
        drawText(g);
      } else if (state == 2) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(5807718);
        g.fillRect(0, 100, 176, 108);
        drawScene(g);
        g.setClip(0, 0, getWidth(), getHeight());
        g.drawImage(cockpitImage, 0, getHeight() + Math.abs(getBob()), Graphics.BOTTOM | Graphics.LEFT);
        // Wheel frame 2 is centred; a yaw rate of 1000 selects frame 1 and -1000 selects frame 3.
        wheelSprite.setTileIndex(2 - (cars[playerIndex].yawRate / 1000));
        wheelSprite.paint(g, 88 - 2 - wheelSprite.getFrameWidth() / 2, 191 - 8 - wheelSprite.getFrameHeight() / 2 + Math.abs(getBob()));
        if (countdown >= countdownStart - 1000) {
          // Start lights: one more turns on each second, all change at the start
          for (i = 0; i < 5; i++) {
            // Example: countdown 3500 gives 5 - 3 = 2, so lights 3 and 4 use frame 0.
            lightSprite.setTileIndex(countdown <= countdownStart ? 1 : 4 - i < 5 - countdown / 1000 ? 0 : 1);
            lightSprite.paint(g, 13 + i * 30, 45);
            lightSprite.paint(g, 13 + i * 30, 75);
          }
        } else {
          if (finishDelay <= 0) {
            rank = 0;
            // Rank counts the cars further along, weighting each lap as 16777216 of position; it
            // stops changing once the finish delay starts.
            for (i = 0; i < carCount; i++) {
              if (i != playerIndex)
                if (cars[i].posY + cars[i].lapCounter * 16777216 > cars[playerIndex].posY + cars[playerIndex].
                    lapCounter * 16777216)
                  rank++;
            }
          }
          rankSprite.setTileIndex(rank);
          rankSprite.paint(g, 2, 2);
          int x = 4;
          timeDigits.setTileIndex(Math.min(totalLaps, cars[playerIndex].lapCounter));
          timeDigits.paint(g, x, 20);
          x += 8;
          timeDigits.setTileIndex(11);
          timeDigits.paint(g, x, 20);
          x += 6;
          // The lap total takes one digit below 10 and two from 10 up; tile 11 is the separator.
          if (totalLaps < 10) timeDigits.setTileIndex(totalLaps);
          else timeDigits.setTileIndex(totalLaps / 10);
          timeDigits.paint(g, x, 20);
          if (totalLaps >= 10) {
            x += 8;
            timeDigits.setTileIndex(totalLaps % 10);
            timeDigits.paint(g, x, 20);
          }
          int bx = getWidth() - 58;
          String time = formatTime(raceTime);
          // Draws the eight characters of the time; colons use tile 10 and a 4 px step.
          for (i = 0; i < 8; i++) {
            char c = time.charAt(i);
            if (c == ':') timeDigits.setTileIndex(10);
            else timeDigits.setTileIndex(c - '0');
            timeDigits.paint(g, bx, 2);
            bx += (c == ':' ? 4 : 8);
          }
        }
      } else {
        paintLoading(g);
      }
    } catch (RuntimeException ex) {}
  }

  /**
   * Wraps text into lines that fit textWidth, after turning each backslash into a newline. A line
   * ends at a newline when the text before it fits, else after as many whole words as fit, else
   * after as many characters as fit. The area is 16 px shorter when soft keys are shown, and
   * maxScroll is how far the 16 px lines overflow it.
   */
  void showMessage(String str, boolean b) {
    textAreaHeight = getHeight() - 102 - (b ? 16 : 0);
    lines = new Vector();
    str = str.replace('\\', '\n');
    int lineStart = 0;
    while (lineStart < str.length()) {
      String rest = str.substring(lineStart);
      int end;
      int pos = rest.indexOf('\n');
      String line;
      if (pos != -1 && smallFont.stringWidth(rest.substring(0, pos)) < textWidth) {
        end = pos;
        line = rest.substring(0, end);
        end++;
      } else {
        if ((pos = rest.indexOf(' ')) != -1 && smallFont.stringWidth(rest.substring(0, pos)) < textWidth) {
          do {
            end = pos;
            if (pos < rest.length() && (pos = rest.substring(pos).indexOf(' ')) != -1) pos += end + 1;
            else pos = rest.length();
          } while (end < rest.length() && smallFont.stringWidth(rest.substring(0, pos)) < textWidth);
        }
        else {
          end = 0;
          do {
            end++;
          }
          while (end < rest.length() && smallFont.stringWidth(rest.substring(0, end)) < textWidth);
          if (smallFont.stringWidth(rest.substring(0, end)) >= textWidth) end--;
        }
        line = rest.substring(0, end);
      }
      lines.addElement(line);
      lineStart += end;
    }
    scrollOffset = 0;
    maxScroll = lines.size() * 16 - textAreaHeight;
  }

  void drawText(Graphics g) {
    clearBg(g);
    g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setColor(0);
    g.setFont(smallFont);
    int lineHeight = 16;
    int y = 100 - scrollOffset % lineHeight;
    int i = scrollOffset / lineHeight;
    g.setClip(0, 100, getWidth(), textAreaHeight);
    while (y < 100 + textAreaHeight && i < lines.size()) {
      String line = (String) lines.elementAt(i);
      g.drawString(line, 10, y, Graphics.TOP | Graphics.LEFT);
      i++;
      y += lineHeight;
    }
    if (maxScroll > 0) {
      g.setColor(13355979);
      g.fillRect(getWidth() - 6, 100, 4, textAreaHeight);
      g.setColor(6710886);
      int h = Math.min(textAreaHeight, textAreaHeight * (textAreaHeight / 16) / lines.size());
      g.fillRect(getWidth() - 6, 100 + scrollOffset * (textAreaHeight - h) / maxScroll, 4, h);
    }
  }

  /**
   * Shows a message screen (state 21) whose confirm goes to state and whose back key goes to arg,
   * unless arg is -1.
   */
  void showMessage(String msg, int state, int arg) {
    showMessage(msg, true);
    pendingState = state;
    pendingArg = arg;
    handleState(21);
  }

  /**
   * Advances each car: the player from the held keys, the others by their own logic. A car passing
   * twice the track length wraps back with its angles folded to 16 bits and counts a lap, and the
   * player's lap time updates the best. Each car that finishes before the delay starts takes the
   * next place. The delay starts when the player finishes, or outside mode 0 when all but one car
   * have finished, in which case the player is placed last. Slots follow the cars at half their
   * coordinates.
   */
  void updateCars(int diff) {
    int i, j;
    for (i = 0; i < carCount; i++) {
      for (j = 0; j < carCount; j++) {
        cars[i].collided[j] = false;
      }
    }
    for (i = 0; i < carCount; i++) {
      if (i == playerIndex) {
        cars[i].setState(getKeyState());
      } else {
        cars[i].updateFlags();
      }
      cars[i].step(diff);
      if (cars[i].posY > getTrackLength() << 1) {
        cars[i].posY -= getTrackLength() << 1;
        cars[i].steerAngle = toSigned16(cars[i].steerAngle);
        cars[i].heading = toSigned16(cars[i].heading);
        if (i == playerIndex) {
          if (lapTimer < bestTime) bestTime = lapTimer;
          lapTimer = 0;
        }
        cars[i].lapCounter++;
        if (cars[i].lapCounter == totalLaps + 1) {
          if (finishDelay == 0) {
            cars[i].place = ++finishedCount;
            if (i == playerIndex || (loader.gameMode > 0 && finishedCount == carCount - 1)) {
              if (i != playerIndex) cars[playerIndex].place = carCount;
              finishDelay = 3000;
            }
          }
          cars[i].finished = true;
        }
      }
      setSlotScroll(cars[i].slot, cars[i].posX >> 1, cars[i].posY >> 1, 0);
      setSlotOffset(cars[i].slot, cars[i].heading >> 8);
    }
    setScroll(cars[playerIndex].heading);
  }

  /**
   * Inverts the time so faster races score higher: 123456 ms gives 16777216 - 12345 = 16764871.
   */
  public int getTimeScore() {
    return 16777216 - raceTime / 10;
  }

  /**
   * Uses the in-game option list once a race has started, otherwise the main list.
   */
  public void setMenuCommands() {
    if (isStarted()) setMenu(optionCommands);
    else setMenu(mainCommands);
  }

  void refreshView() {
    setDisplay(this);
    repaintNow();
  }

  public void showScores() {
    refreshView();
  }

  public void showMenu() {
    refreshView();
  }

  public void showPlay() {
    refreshView();
  }

  public void showHelp() {
    refreshView();
  }

  public void showResult() {
    refreshView();
  }

  public void showOptions() {
    refreshView();
  }

  public boolean hasSaveData() {
    return false;
  }

  /**
   * In mode 2, points the loader's score fields at this track's table, enters the score and copies
   * the count back; callers use the returned value as the next state. Other modes return state 1.
   */
  public int playLevelResult() {
    if (levelMode == 2) {
      loader.scoreNames = loader.bestNames[menuIndex];
      loader.scoreTimes = loader.bestTimes[menuIndex];
      loader.scoreCount = loader.bestCounts[menuIndex];
      int score = enterScore();
      loader.bestCounts[menuIndex] = loader.scoreCount;
      return score;
    }
    return 1;
  }

  /**
   * Construction runs initUi, which first calls initTables, initGame and setup in turn.
   */
  public GameCanvas(RandomUtil lz) throws IOException {
    initUi(lz);
  }
}
