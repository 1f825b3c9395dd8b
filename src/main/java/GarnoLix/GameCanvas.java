package GarnoLix;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state lives in package-visible fields that game code reads and writes directly, and
 * most drawing helpers do nothing while drawEnabled is false, so a frame that frameWait marked as
 * skipped costs little.
 */
class GameCanvas extends FullCanvas {
   /**
    * Set to canvasHeight by setupScreen; drawLoadScreen places the progress bar and its label
    * relative to it.
    */
   int gameHeight;
   /**
    * Horizontal offset added to the progress bar in drawLoadScreen; setupScreen resets it to 0.
    */
   int shakeX;
   /**
    * The nine anchor fields stay 0 until setupScreen fills them with Graphics anchor combinations.
    */
   int anchorBottomCenter;
   int anchorCenter;
   int anchorTopCenter;
   int anchorBottomLeft;
   int anchorMidLeft;
   int anchorTopLeft;
   int anchorBottomRight;
   int anchorMidRight;
   int anchorTopRight;
   int fullWidth;
   int scrollX;
   boolean confirmFlag;
   /**
    * 128 image slots shared by the loaders and draw calls; drawGlobe and loadTexts use slots 1 and
    * 2, and drawLoadScreen draws slot 3.
    */
   Image[] images;
   /**
    * Chunk size of buffer for streamed reads in readByte and getResourceSize.
    */
   int bufferSize;
   /**
    * readByte keeps recordBase so that recordBase minus bufferSize plus 1 is the readPos of
    * buffer[0] in the current window.
    */
   int recordBase;
   /**
    * Total bytes pulled from inputStream so far; a readPos beyond it makes readByte fetch the next
    * chunk.
    */
   int bytesRead;
   int bgColor;
   int fgColor;
   /**
    * Milliseconds of frame budget left over (positive) or overrun (negative), carried from frame
    * to frame by frameWait and cleared by resetTimer.
    */
   long frameDebt;
   /**
    * Where the canvas sits on the physical screen so that it is centred; paint copies the back
    * buffer there and drawText adds it to queued text positions.
    */
   int offsetX;
   int offsetY;
   /**
    * 361 entries so that index 360 is valid as well as 0.
    */
   int[] cosTable;
   int progress;
   /**
    * Slot of the sound playSound last started; 0 means none, so a player in slot 0 is never
    * tracked as current.
    */
   int soundSlot;
   int readOffset;
   int languageIndex;
   int loopCount;
   int fontHeight;
   int screenSizeIndex;
   Player[] players;
   /**
    * A playing sound whose priority is higher than a new one's makes playSound refuse the new one;
    * all entries are 0 unless set elsewhere.
    */
   int[] playerPriorities;
   InputStream[] soundStreams;
   /**
    * Scratch array replaced in turn by getResourceSize, openStreamFor, buildImage and loadTileMap,
    * so only one loader may use it at a time.
    */
   byte[] buffer;
   boolean screenCycling;
   boolean endOfFile;
   int[] itemWidths;
   int[] itemHeights;
   /**
    * Makes the next paint clear the whole physical screen before copying the back buffer;
    * setupScreen sets it again.
    */
   boolean needsFullRedraw;
   int tickCounter;
   /**
    * volatile because flushFrame spins on it while paint, called from the event thread, clears it.
    */
   volatile boolean repaintPending;
   /**
    * The text* and clip* arrays below form a queue of up to 20 texts that paint draws straight
    * onto the screen when largeScreen is set.
    */
   int[] textAnchors;
   Font[] fonts;
   int[] clipHeights;
   int[] clipWidths;
   int[] clipXs;
   int[] clipYs;
   int[] savedColors;
   int[] textXs;
   int[] textYs;
   int[] textStyles;
   String[] textStrings;
   int screenWidth;
   int screenHeight;
   InputStream inputStream;
   int keyDown;
   int keyLeft;
   int keyRight;
   int keyFire;
   int keyUp;
   /**
    * Pressed flags for negative key codes, indexed by the code negated; keyStates holds the
    * non-negative codes, and both sizes match the plus or minus 100 filter in keyPressed.
    */
   boolean[] softKeyStates;
   boolean[] keyStates;
   int lineCount;
   Font font;
   int frameIndex;
   int clipStackSize;
   int itemCount;
   int textCount;
   int progressMax;
   static final short volumeStep = 10;
   int canvasWidth;
   int centerX;
   int canvasHeight;
   int centerY;
   /**
    * Lines of the chosen language file, filled by wrapTextLines; drawLoadScreen shows texts[8].
    */
   String[] texts;
   int fontAscent;
   /**
    * When true, loadImage and loadTileMap recolour PNGs through paletteBytes instead of loading
    * them as they are.
    */
   boolean usePalette;
   int languageCount;
   boolean isReady;
   /**
    * 32 RGB triples written by loadPalette and copied into PNG palettes by buildImage.
    */
   public byte[] paletteBytes = new byte[96];
   /**
    * Set by hideNotify so that the next flushFrame restarts frame timing and the paused time is
    * not counted as overrun.
    */
   boolean pauseRequested;
   String pauseHint;
   /**
    * While false, keyReleased leaves flags set, so a press stays latched until a clear call.
    */
   boolean keyReleaseEnabled;
   /**
    * Eased scroll position of the globe strip, moved toward the requested value on each drawGlobe
    * call.
    */
   int globeScroll;
   int markerY;
   /**
    * Set by setupScreen for screens 176 or 208 pixels wide; drawText then queues text for paint
    * instead of drawing into the back buffer.
    */
   boolean largeScreen;
   int[] sinTable;
   /**
    * Animation step of drawSoftKey, raised by 6 per call; the soft key stops being drawn once it
    * reaches 180.
    */
   int slideOffset;
   /**
    * Master volume; 0 makes playSound stop sounds instead of starting them.
    */
   int volume;
   String soundLabel;
   int fontIndex;
   long lastFrameTime;
   int frameDelay;
   int readPos;
   int fileSize;
   boolean showLoading;
   /**
    * Per-slot volume controls fetched in loadSound; setVolume changes a slot's level through them.
    */
   VolumeControl[] volumeControls;
   /**
    * Camera and projection inputs for project, which writes its result to projX and projY;
    * setupScreen sets the defaults.
    */
   int cameraBaseX;
   int projX;
   int deltaX;
   int cameraBaseY;
   int projY;
   int deltaY;
   int baseZ;
   int zoom;
   int projDistance;
   int centerX0;
   int horizonY;
   String platformName;
   /**
    * Static CRC table, but crcReady is per instance, so each instance rebuilds the same table on
    * its first CRC.
    */
   private static long[] crcTable = new long[256];
   private boolean crcReady;
   int projScaleX;
   int projScaleY;
   int tiltFactor;
   /**
    * Gate for drawing: frameWait clears it for a frame when the loop runs late, and resetTimer and
    * several screens set it again.
    */
   boolean drawEnabled;
   /**
    * Clip stack used by pushClip and popClip; arrays hold clipStackSize + 1 entries.
    */
   int[] clipStackHeight;
   int[] clipStackWidth;
   int[] clipStackX;
   int[] clipStackY;
   /**
    * Graphics of backBuffer; every draw call in the game goes here and paint copies the result to
    * the screen.
    */
   Graphics graphics;
   int resumePlayer;
   int inputPos;
   /**
    * Index of the next free clip stack slot, kept between 0 and clipStackSize.
    */
   int clipStackTop;
   boolean startupDone;
   boolean unlocked;
   Image backBuffer;
   /**
    * Suffix of the record store names "PR" and "PAC" used by the registration methods.
    */
   String playerCode;
   Random random;
   RecordStore recordStore;

   /**
    * Only sets defaults and allocates arrays; the back buffer, graphics, font, anchors and screen
    * centre come later from setupScreen.
    */
   GameCanvas() {
      this.usePalette = false;
      this.keyReleaseEnabled = true;
      this.platformName = "";
      // getKeyCode maps game actions to this device's key codes; the direction and fire tests
      // check these alongside fixed codes.
      this.keyUp = this.getKeyCode(UP);
      this.keyDown = this.getKeyCode(DOWN);
      this.keyLeft = this.getKeyCode(LEFT);
      this.keyRight = this.getKeyCode(RIGHT);
      this.keyFire = this.getKeyCode(FIRE);
      this.anchorMidLeft = 0;
      this.anchorCenter = 0;
      this.anchorMidRight = 0;
      this.anchorTopLeft = 0;
      this.anchorTopCenter = 0;
      this.anchorTopRight = 0;
      this.anchorBottomLeft = 0;
      this.anchorBottomCenter = 0;
      this.anchorBottomRight = 0;
      this.font = null;
      this.fontIndex = 1;
      this.fontHeight = 8;
      this.fontAscent = 4;
      this.frameDelay = 100;
      this.largeScreen = false;
      this.showLoading = false;
      this.screenCycling = false;
      this.pauseRequested = false;
      this.pauseHint = "Pause.* to Continue";
      this.soundLabel = "Sound(X)";
      this.slideOffset = 0;
      this.progressMax = 0;
      this.progress = 0;
      this.clipStackTop = 0;
      // A stack size of 5 gives six slots per array, indexes 0 to 5.
      this.clipStackSize = 5;
      this.clipStackX = new int[this.clipStackSize + 1];
      this.clipStackY = new int[this.clipStackSize + 1];
      this.clipStackWidth = new int[this.clipStackSize + 1];
      this.clipStackHeight = new int[this.clipStackSize + 1];
      this.globeScroll = 0;
      this.markerY = 0;
      this.buffer = null;
      // Chunk size for streamed reads; readByte fetches this many bytes at a time.
      this.bufferSize = 1024;
      this.screenSizeIndex = 0;
      this.endOfFile = false;
      this.inputPos = 0;
      this.readOffset = 0;
      this.readPos = 0;
      this.fileSize = 0;
      this.bytesRead = 0;
      this.recordBase = 0;
      // 100 lines is the most the language text can fill.
      this.texts = new String[100];
      this.languageCount = 0;
      this.languageIndex = 1;
      this.needsFullRedraw = true;
      this.repaintPending = true;
      this.startupDone = true;
      this.tickCounter = 0;
      this.playerCode = "000";
      this.textStrings = new String[20];
      this.textAnchors = new int[20];
      this.savedColors = new int[20];
      this.textXs = new int[20];
      this.textYs = new int[20];
      this.textStyles = new int[20];
      this.clipXs = new int[20];
      this.clipYs = new int[20];
      this.clipWidths = new int[20];
      this.clipHeights = new int[20];
      this.fonts = new Font[20];
      this.textCount = 0;
      this.isReady = false;
      this.confirmFlag = false;
      this.random = new Random();
      this.cosTable = new int[361];
      this.sinTable = new int[361];
      this.itemWidths = new int[30];
      this.itemHeights = new int[30];
      this.itemCount = 0;
      // Both flag arrays have 100 entries, matching keyPressed, which drops codes at or beyond
      // plus or minus 100.
      this.keyStates = new boolean[100];
      this.softKeyStates = new boolean[100];
      this.images = new Image[128];
      this.frameIndex = 0;
      // -1 means no sound waits to be resumed by showNotify.
      this.resumePlayer = -1;
      this.crcReady = false;
      this.playerPriorities = new int[10];
      this.soundStreams = new InputStream[10];
      this.volumeControls = new VolumeControl[10];
      this.players = new Player[10];
      this.volume = 50;
      this.soundSlot = 0;
      this.loopCount = 1;
   }

   int abs(int value) {
      if(value > 0) {
         return value;
      } else {
         return -value;
      }
   }

   /**
    * Appends text as a new record to recordStore, which openStore must have opened; failures are
    * ignored.
    */
   void addRecord(String text) {
      byte[] data = text.getBytes();

      try {
         this.recordStore.addRecord(data, 0, data.length);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Checks keyStates first, then softKeyStates, returning a soft key's array index, which is its
    * code negated; it returns 0 both for key 0 and for no key pressed.
    */
   int firstPressedKey() {
      for(int key = 0; key < this.keyStates.length; ++key) {
         if(this.keyStates[key]) {
            return key;
         }
      }

      for(int key = 0; key < this.softKeyStates.length; ++key) {
         if(this.softKeyStates[key]) {
            return key;
         }
      }

      return 0;
   }

   /**
    * False when no sound is tracked as current, otherwise asks the player's state.
    */
   boolean isSoundPlaying() {
      return this.soundSlot != 0?this.isPlayerStarted(this.soundSlot):false;
   }

   /**
    * Unlike addRecord, writes to the store passed in and lets exceptions reach the caller.
    */
   void writeRecord(String text, RecordStore store) throws Exception {
      byte[] scratch = new byte[text.length()];
      byte[] data = text.getBytes();
      store.addRecord(data, 0, data.length);
   }

   /**
    * Scans 0..180 for the first angle where value minus cosLookup changes sign compared with angle
    * 0. It returns that angle when its sinLookup sign matches direction, otherwise 360 minus it,
    * and -1 if the sign never changes.
    */
   int angleDiff(int value, int direction) {
      int startSign = this.sign(value - this.cosLookup(0));

      // Example: value 64 starts at sign(64 - 128) = -1, and cosLookup(59) interpolates to 64,
      // giving sign 0, so 59 is returned for a positive direction and mod(-59, 360) = 301 for a
      // negative one.
      for(int angle = 0; angle <= 180; ++angle) {
         if(this.sign(value - this.cosLookup(angle)) != startSign) {
            if(this.sign(direction) == this.sign(this.sinLookup(angle))) {
               return angle;
            }

            return this.mod(-angle, 360);
         }
      }

      return -1;
   }

   /**
    * Height of the image in a slot, or 0 for an empty slot, so callers can size layout before the
    * image exists.
    */
   short imageHeight(int index) {
      return (short)(this.images[index] != null?this.images[index].getHeight():0);
   }

   short getSpriteWidth(int index) {
      return (short)(this.images[index] != null?this.images[index].getWidth():0);
   }

   /**
    * Standard CRC-32 as PNG uses it, starting from 0xFFFFFFFF and inverting at the end, over
    * data[start] up to but not including data[end].
    */
   private long computeCrc(byte[] data, int start, int end) {
      return this.updateCrc(4294967295L, data, start, end) ^ 4294967295L;
   }

   /**
    * '0' to '9' give 0 to 9; any other character gives -1.
    */
   byte digitValue(char digit) {
      byte code = (byte)digit;
      return (byte)(code >= 48 && code <= 57?code - 48:-1);
   }

   /**
    * Resets the clip to the whole canvas before filling it black, so a narrower clip left by
    * earlier drawing does not keep parts uncleared.
    */
   void clearCanvas() {
      if(this.drawEnabled) {
         this.graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
         this.graphics.setColor(0, 0, 0);
         this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      }
   }

   /**
    * Closes the store opened by openStore; errors are ignored.
    */
   void closeStore() {
      try {
         this.recordStore.closeRecordStore();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Ends a read started with openStreamFor: closes the stream and clears every read counter and
    * the buffer so the next openStreamFor starts from a clean state.
    */
   void resetStream() {
      try {
         this.inputStream.close();
         this.endOfFile = false;
      } catch (IOException e) {
         ;
      }

      this.endOfFile = false;
      this.buffer = null;
      this.inputPos = 0;
      this.readOffset = 0;
      this.readPos = 0;
      this.bytesRead = 0;
      this.recordBase = 0;
      System.gc();
   }

   /**
    * Derives an 8-digit code from the first 12 characters of the box code and characters 3 to 6 of
    * the app code; it returns "NULL" when either input is too short.
    */
   String computeActivationCode(String boxCode, String appCode) {
      byte[] boxBytes = new byte[boxCode.length()];
      byte[] appBytes = new byte[appCode.length()];
      byte[] digits = new byte[16];
      // registration key digits
      String key = "0000000000000000";
      byte[] scratch = new byte[16];
      if(boxCode.length() >= 12 && appCode.length() >= 7) {
         // The box code is uppercased before use, and requestUnlock also uppercases the typed code
         // before comparing.
         boxBytes = boxCode.toUpperCase().getBytes();
         appBytes = appCode.getBytes();
         byte[] keyBytes = key.getBytes();

         // Each group of four digits takes three box-code characters and one app-code character;
         // group 1, for example, takes box characters 3, 4 and 5 and app character 4.
         for(int group = 0; group < 4; ++group) {
            digits[group * 4] = this.digitValue((char)boxBytes[group * 3]);
            digits[group * 4 + 1] = this.digitValue((char)boxBytes[group * 3 + 1]);
            digits[group * 4 + 2] = this.digitValue((char)boxBytes[group * 3 + 2]);
            digits[group * 4 + 3] = this.digitValue((char)appBytes[group + 3]);
         }

         // Each of the 16 digits is combined with the digit in the same position of the key
         // string, modulo 10.
         for(int pos = 0; pos < 16; ++pos) {
            digits[pos] = (byte)((digits[pos] + this.digitValue((char)keyBytes[pos])) % 10);
         }

         String result = "";

         // Adjacent digits are summed modulo 10, halving 16 digits to 8; a pair 7 and 5 gives 2.
         for(int pos = 0; pos < 8; ++pos) {
            result = result + this.digitChar((byte)((digits[pos * 2] + digits[pos * 2 + 1]) % 10));
         }

         return result;
      } else {
         return "NULL";
      }
   }

   /**
    * Folds the angle into 0 to 360 before indexing, so -30 reads entry 330 and 370 reads entry 10;
    * 360 itself is a valid index.
    */
   int cosLookup(int angle) {
      if(angle > 360) {
         angle %= 360;
      } else if(angle < 0) {
         angle = this.mod(angle, 360);
      }

      return this.cosTable[angle];
   }

   /**
    * Removes a whole record store by name; errors such as a missing store are ignored.
    */
   void deleteStore(String name) {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Returns 0 on success and -1 on any failure.
    */
   int deleteRecord(int recordId) {
      try {
         this.recordStore.deleteRecord(recordId);
         return 0;
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Spins until the key is released; keyReleased on the event thread must clear the flag, so this
    * does not return while keyReleaseEnabled is false.
    */
   void drainKeys(int key) {
      while(this.isKeyDown(key)) {
         ;
      }

   }

   /**
    * Waits in turn for every code from -99 to 99 to be released.
    */
   void drainAllKeys() {
      for(int key = -this.softKeyStates.length + 1; key < this.keyStates.length; ++key) {
         while(this.isKeyDown(key)) {
            ;
         }
      }

   }

   /**
    * True when any of the fixed down codes or the device's DOWN code is held.
    */
   boolean isDown() {
      return this.isKeyDown(-2) | this.isKeyDown(-11) | this.isKeyDown(-60) | this.isKeyDown(2) | this.isKeyDown(11) | this.isKeyDown(60) | this.isKeyDown(this.keyDown);
   }

   /**
    * Full-screen transitions: type 0 and 1 cover the screen in stripes or a grid of colour param1,
    * param2, param3 and then fill it; type 2 loads imagePath into slot param1 and plays a wave-in.
    */
   void clearScreen(int type, int param1, int param2, int param3, String imagePath) {
      this.drawEnabled = true;
      this.resetTimer();
      if(type == 0) {
         this.graphics.setColor(param1, param2, param3);

         // Two passes with lines starting at rows 0 and 2, so the second pass fills the gaps left
         // by the first.
         for(int start = 0; start <= 3; start += 2) {
            // Set before each pass so that a late frameWait cannot make the flush skip a stripe
            // pass.
            this.drawEnabled = true;

            for(int y = start; y <= this.canvasHeight; y += 4) {
               this.graphics.drawRect(0, y, this.canvasWidth, 2);
            }

            this.flushFrame();
            this.frameWait(125);
         }

         this.drawEnabled = true;
         this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
         this.flushFrame();
         this.frameWait(125);
      }

      if(type == 1) {
         this.graphics.setColor(param1, param2, param3);

         // Four passes, each offset by one pixel, thicken the grid step by step until the final
         // fill.
         for(int start = 0; start <= 3; ++start) {
            this.drawEnabled = true;

            for(int y = start; y <= this.canvasHeight; y += 4) {
               this.graphics.drawRect(0, y, this.canvasWidth, 1);
            }

            for(int x = start; x <= this.canvasWidth; x += 4) {
               this.graphics.drawRect(x, 0, 1, this.canvasHeight);
            }

            this.flushFrame();
            this.frameWait(125);
         }

         this.drawEnabled = true;
         this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
         this.flushFrame();
         this.frameWait(125);
      }

      if(type == 2) {
         // wave-in of a sprite: param1 sprite slot, param2 total time, param3 wave step per line
         int duration = 1500;
         this.loadImage(param1, imagePath);
         long startTime = System.currentTimeMillis();
         // Top-left corner that centres the sprite on the canvas.
         int x = this.centerX - (this.getSpriteWidth(param1) >> 1);
         int y = this.centerY - (this.imageHeight(param1) >> 1);
         this.graphics.setColor(0, 0, 0);
         this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

         while(true) {
            this.pushClip();
            this.graphics.fillRect(0, y - 1, this.canvasWidth, this.imageHeight(param1) + 2);
            // phase runs from 0 to 1000 over duration; 750 ms into the effect it is 750 * 1000 /
            // 1500 = 500.
            int phase = (int)(System.currentTimeMillis() - startTime) * 1000 / duration;

            for(int line = 0; line < this.imageHeight(param1); ++line) {
               // Each sprite row is drawn on its own one-line clip so that it can be shifted
               // sideways on its own.
               this.graphics.setClip(0, y + line, this.canvasWidth, 1);
               // The shift is (1000 - phase) times the cosine, shifted down 7 and divided by 20,
               // so at phase 0 it reaches 1000 * 128 >> 7 / 20 = 50 pixels and falls to 0 at phase
               // 1000; param3 offsets the wave angle from row to row.
               this.drawSpriteAt(param1, x + ((1000 - phase) * this.cosLookup((phase * 360 / 1000 + line * param3) % 360) >> 7) / 20, y, this.anchorTopLeft);
            }

            this.flushFrame();
            this.popClip();
            if(phase >= 1000) {
               this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
               this.drawSpriteAt(param1, x, y, this.anchorTopLeft);
               this.flushFrame();
               long holdStart = System.currentTimeMillis();

               // Busy-waits the rest of param2 after the 1500 ms wave.
               while(System.currentTimeMillis() - holdStart < param2 - duration) {
                  ;
               }

               // The slot is freed after the effect, so the image must be loaded again for later
               // use.
               this.images[param1] = null;
               System.gc();
               break;
            }
         }
      }

      this.resetTimer();
   }

   /**
    * Runs clearScreen with no image path, which suits types 0 and 1.
    */
   void playTransition(int type, int param1, int param2, int param3) {
      this.clearScreen(type, param1, param2, param3, "");
   }

   /**
    * Measures a resource by reading it to the end, returning 0 when it is missing or unreadable;
    * it replaces buffer and inputStream, so callers reopen the stream afterwards.
    */
   int getResourceSize(String path) {
      int readCount = -2;
      int total = 0;
      this.buffer = null;
      this.inputStream = null;
      System.gc();
      this.buffer = new byte[this.bufferSize];
      this.inputStream = this.getClass().getResourceAsStream(path.toLowerCase());
      if(this.inputStream == null) {
         return 0;
      } else {
         try {
            // Reads until the stream reports -1 or returns no bytes, counting what arrived.
            while(readCount != -1 & readCount != 0) {
               readCount = this.inputStream.read(this.buffer);
               if(readCount != -1) {
                  total += readCount;
               }
            }

            this.inputStream.close();
            return total;
         } catch (IOException e) {
            this.inputStream = null;
            return 0;
         }
      }
   }

   /**
    * align 1 anchors the text's left edge at x, 0 its centre and -1 its right edge.
    */
   void drawText(int style, int x, int y, String text, int align) {
      if(this.drawEnabled) {
         int anchor = 0;
         if(align == 1) {
            anchor = Graphics.TOP | Graphics.LEFT;
         }

         if(align == 0) {
            anchor = Graphics.TOP | Graphics.HCENTER;
         }

         if(align == -1) {
            anchor = Graphics.TOP | Graphics.RIGHT;
         }

         // y is moved up by fontAscent, half the font height as setFont sets it, so y marks
         // roughly the text's middle.
         if(!this.largeScreen) {
            this.graphics.drawString(text, x, y - this.fontAscent, anchor);
         } else if(y < this.canvasHeight & y > -15) {
            // queued and drawn straight on the screen in paint
            this.textStyles[this.textCount] = style;
            this.textXs[this.textCount] = x + this.offsetX;
            this.textYs[this.textCount] = y + this.offsetY - this.fontAscent;
            this.textStrings[this.textCount] = text;
            this.textAnchors[this.textCount] = anchor;
            this.savedColors[this.textCount] = this.graphics.getColor();
            // The clip is stored in screen coordinates because paint draws the queue straight onto
            // the screen, not into the back buffer.
            this.clipXs[this.textCount] = this.graphics.getClipX() + this.offsetX;
            this.clipYs[this.textCount] = this.graphics.getClipY() + this.offsetY;
            this.clipWidths[this.textCount] = this.graphics.getClipWidth();
            this.clipHeights[this.textCount] = this.graphics.getClipHeight();
            this.fonts[this.textCount] = this.font;
            ++this.textCount;
            // Once 19 is reached, further texts in the same frame overwrite slot 19.
            if(this.textCount > 19) {
               this.textCount = 19;
            }
         }

      }
   }

   /**
    * Builds a code of three random digits followed by a check digit equal to the sum of those
    * digits and the digits of code, modulo 10; code itself is prefixed only when it is not 3
    * characters long.
    */
   String appendCheckDigit(String code) {
      int checksum = 0;
      String result = "";
      if(code.length() != 3) {
         result = code;
      }

      for(int pos = 0; pos < 3; ++pos) {
         byte digit = (byte)this.random(10);
         checksum += digit;
         result = result + this.digitChar(digit);
      }

      char[] scratch = new char[code.length()];
      char[] chars = code.toCharArray();

      for(int pos = 0; pos < chars.length; ++pos) {
         checksum += this.digitValue(chars[pos]);
      }

      // Example: code "000" with random digits 4, 7 and 1 gives checksum 12 and the result "4712".
      byte check = (byte)(checksum % 10);
      return result + this.digitChar(check);
   }

   /**
    * Fills the entries strictly between two known angles by straight-line interpolation in both
    * tables; for cosine between 0 (128) and 22 (117), angle 11 gets 128 + (-11 * 11) / 22 = 123.
    */
   void interpolateTable(int from, int to) {
      int cosFrom = this.cosTable[from];
      int cosTo = this.cosTable[to];
      int sinFrom = this.sinTable[from];
      int sinTo = this.sinTable[to];
      int span = to - from;

      for(int angle = from + 1; angle < to; ++angle) {
         this.cosTable[angle] = cosFrom + (cosTo - cosFrom) * (angle - from) / span;
         this.sinTable[angle] = sinFrom + (sinTo - sinFrom) * (angle - from) / span;
      }

   }

   /**
    * Editable prompt that returns the digits typed.
    */
   String promptBox(String title) {
      return this.promptInput(title, "", true);
   }

   /**
    * Returns the 1-based field between separators, or the whole text for field -1, or "" when
    * there are fewer fields; for "a#b#c" and '#', field 2 is "b" and field 3 is "c".
    */
   String splitField(String text, int field, char separator) {
      int fieldNumber = 0;
      int start = 0;
      if(field == -1) {
         return text;
      } else {
         for(int pos = 0; pos < text.length(); ++pos) {
            // The last character also closes a field, so the final field needs no trailing
            // separator.
            if(text.charAt(pos) == separator | pos == text.length() - 1) {
               ++fieldNumber;
               if(field == fieldNumber) {
                  if(pos == text.length() - 1) {
                     return text.substring(start, pos + 1);
                  }

                  return text.substring(start, pos);
               }

               start = pos + 1;
            }
         }

         return "";
      }
   }

   void splitBits(int value, int unused1, int unused2, int unused3) {
      int low16 = value - (value >> 8 >> 8 << 8 << 8);
      int low8 = low16 - (low16 >> 8 << 8);
   }

   /**
    * Draws the queued texts onto the screen Graphics with their saved font, clip and colour; style
    * 1 first draws a black copy one pixel down and right as a shadow.
    */
   void drawTexts(Graphics target) {
      for(int index = 0; index < this.textCount; ++index) {
         target.setFont(this.fonts[index]);
         target.setClip(this.clipXs[index], this.clipYs[index], this.clipWidths[index], this.clipHeights[index]);
         if(this.textStyles[index] == 1) {
            target.setColor(0);
            target.drawString(this.textStrings[index], this.textXs[index] + 1, this.textYs[index] + 1, this.textAnchors[index]);
         }

         target.setColor(this.savedColors[index]);
         target.drawString(this.textStrings[index], this.textXs[index], this.textYs[index], this.textAnchors[index]);
      }

      // Leaves the screen clip covering the whole physical screen for the next paint.
      target.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Fixed width and height per item index 1 to 29; index 0 is left at 0.
    */
   void initItemSizes() {
      this.itemWidths[1] = 23;
      this.itemHeights[1] = 20;
      this.itemWidths[2] = 53;
      this.itemHeights[2] = 22;
      this.itemWidths[3] = 60;
      this.itemHeights[3] = 20;
      this.itemWidths[4] = 22;
      this.itemHeights[4] = 25;
      this.itemWidths[5] = 52;
      this.itemHeights[5] = 15;
      this.itemWidths[6] = 51;
      this.itemHeights[6] = 17;
      this.itemWidths[7] = 88;
      this.itemHeights[7] = 21;
      this.itemWidths[8] = 56;
      this.itemHeights[8] = 11;
      this.itemWidths[9] = 47;
      this.itemHeights[9] = 16;
      this.itemWidths[10] = 54;
      this.itemHeights[10] = 11;
      this.itemWidths[11] = 53;
      this.itemHeights[11] = 16;
      this.itemWidths[12] = 55;
      this.itemHeights[12] = 11;
      this.itemWidths[13] = 48;
      this.itemHeights[13] = 20;
      this.itemWidths[14] = 54;
      this.itemHeights[14] = 19;
      this.itemWidths[15] = 64;
      this.itemHeights[15] = 13;
      this.itemWidths[16] = 49;
      this.itemHeights[16] = 14;
      this.itemWidths[17] = 56;
      this.itemHeights[17] = 20;
      this.itemWidths[18] = 51;
      this.itemHeights[18] = 17;
      this.itemWidths[19] = 19;
      this.itemHeights[19] = 11;
      this.itemWidths[20] = 51;
      this.itemHeights[20] = 18;
      this.itemWidths[21] = 80;
      this.itemHeights[21] = 32;
      this.itemWidths[22] = 50;
      this.itemHeights[22] = 17;
      this.itemWidths[23] = 56;
      this.itemHeights[23] = 37;
      this.itemWidths[24] = 52;
      this.itemHeights[24] = 16;
      this.itemWidths[25] = 60;
      this.itemHeights[25] = 15;
      this.itemWidths[26] = 61;
      this.itemHeights[26] = 14;
      this.itemWidths[27] = 58;
      this.itemHeights[27] = 33;
      this.itemWidths[28] = 56;
      this.itemHeights[28] = 32;
      this.itemWidths[29] = 26;
      this.itemHeights[29] = 25;
      this.itemCount = 29;
   }

   /**
    * Sets up a canvas of the requested size, capped at the physical screen and centred on it, and
    * creates the back buffer, its Graphics, the font, the projection defaults and the anchors.
    */
   void setupScreen(int width, int height) {
      this.canvasWidth = width;
      this.canvasHeight = height;
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      if(this.screenWidth == 176 | this.screenWidth == 208) {
         this.largeScreen = true;
      }

      if(this.screenHeight == 146) {
         this.screenHeight = 160;
      }

      // A requested size larger than the screen is cut to the screen size.
      if(this.screenWidth <= this.canvasWidth) {
         this.canvasWidth = this.screenWidth;
      }

      if(this.screenHeight <= this.canvasHeight) {
         this.canvasHeight = this.screenHeight;
      }

      // Example: a 128 by 128 canvas on a 176 by 208 screen gets offsets 24 and 40.
      this.offsetX = this.screenWidth - this.canvasWidth >> 1;
      this.offsetY = this.screenHeight - this.canvasHeight >> 1;
      this.shakeX = 0;
      this.fullWidth = this.canvasWidth;
      this.scrollX = 0;
      this.gameHeight = this.canvasHeight;
      this.backBuffer = null;
      // The back buffer and graphics must exist before setFont below, which sets the font on
      // graphics.
      this.backBuffer = Image.createImage(this.canvasWidth, this.canvasHeight);
      this.graphics = this.backBuffer.getGraphics();
      this.setFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.random.setSeed(System.currentTimeMillis());
      this.centerX = this.canvasWidth >> 1;
      this.centerY = this.canvasHeight >> 1;
      this.needsFullRedraw = true;
      this.repaintPending = true;
      this.textCount = 0;
      this.cameraBaseX = 0;
      this.cameraBaseY = 2000;
      this.baseZ = -1000;
      this.projScaleX = 1000;
      this.projScaleY = 1000;
      this.tiltFactor = 70;
      this.projDistance = 8500;
      // The projection centre sits one pixel left of the canvas centre and the horizon five pixels
      // above it.
      this.centerX0 = -1 + this.centerX;
      this.horizonY = -5 + this.centerY;
      this.anchorTopLeft = Graphics.LEFT | Graphics.TOP;
      this.anchorTopCenter = Graphics.HCENTER | Graphics.TOP;
      this.anchorTopRight = Graphics.RIGHT | Graphics.TOP;
      this.anchorMidLeft = Graphics.LEFT | Graphics.VCENTER;
      this.anchorCenter = Graphics.HCENTER | Graphics.VCENTER;
      this.anchorMidRight = Graphics.RIGHT | Graphics.VCENTER;
      this.anchorBottomLeft = Graphics.LEFT | Graphics.BOTTOM;
      this.anchorBottomCenter = Graphics.HCENTER | Graphics.BOTTOM;
      this.anchorBottomRight = Graphics.RIGHT | Graphics.BOTTOM;

      // Every text queue slot starts with the default font so that paint has a font for each.
      for(int index = 0; index < 20; ++index) {
         this.fonts[index] = this.font;
      }

   }

   /**
    * Must run before cosLookup, sinLookup, angleDiff or anything that uses them; until then both
    * tables are all zero.
    */
   void initSineTables() {
      // cosTable[a] is about 128 times the cosine of a and sinTable[a] about 128 times the sine.
      this.cosTable[0] = 128;
      this.cosTable[22] = 117;
      this.cosTable[45] = 89;
      this.cosTable[68] = 47;
      this.cosTable[90] = 0;
      this.cosTable[112] = -47;
      this.cosTable[135] = -89;
      this.cosTable[158] = -117;
      this.cosTable[180] = -128;
      this.cosTable[202] = -117;
      this.cosTable[225] = -89;
      this.cosTable[248] = -47;
      this.cosTable[270] = 0;
      this.cosTable[292] = 47;
      this.cosTable[315] = 89;
      this.cosTable[338] = 117;
      this.cosTable[360] = 128;
      this.sinTable[0] = 0;
      this.sinTable[22] = 47;
      this.sinTable[45] = 89;
      this.sinTable[68] = 117;
      this.sinTable[90] = 128;
      this.sinTable[112] = 117;
      this.sinTable[135] = 89;
      this.sinTable[158] = 47;
      this.sinTable[180] = 0;
      this.sinTable[202] = -47;
      this.sinTable[225] = -89;
      this.sinTable[248] = -117;
      this.sinTable[270] = -128;
      this.sinTable[292] = -117;
      this.sinTable[315] = -89;
      this.sinTable[338] = -47;
      this.sinTable[360] = 0;
      // Each call fills the gap between two key angles, so together they cover 1 to 359.
      this.interpolateTable(0, 22);
      this.interpolateTable(22, 45);
      this.interpolateTable(45, 68);
      this.interpolateTable(68, 90);
      this.interpolateTable(90, 112);
      this.interpolateTable(112, 135);
      this.interpolateTable(135, 158);
      this.interpolateTable(158, 180);
      this.interpolateTable(180, 202);
      this.interpolateTable(202, 225);
      this.interpolateTable(225, 248);
      this.interpolateTable(248, 270);
      this.interpolateTable(270, 292);
      this.interpolateTable(292, 315);
      this.interpolateTable(315, 338);
      this.interpolateTable(338, 360);
   }

   /**
    * Reads a text resource line by line into lines from firstLine on, splitting any line wider
    * than maxWidth pixels over several entries, and returns field field (split on '#') of entry
    * targetLine as soon as that entry is filled; lineCount ends as the next free index.
    */
   String wrapTextLines(String path, int targetLine, int field, String[] lines, int firstLine, int maxWidth) {
      int line = firstLine;
      this.openStreamFor(path);

      while(!this.endOfFile) {
         String text = this.readLine();
         if(!this.endOfFile) {
            String rest = text;

            // wrapLine returns the longest leading part that fits, and the rest is wrapped again
            // on the next pass.
            while(this.stringWidth(rest) > maxWidth) {
               lines[line] = this.wrapLine(rest, maxWidth);
               rest = rest.substring(lines[line].length(), rest.length());
               ++line;
            }

            lines[line] = rest;
            // The stream is closed before returning early, so each call reads its file from the
            // start.
            if(targetLine == line) {
               this.resetStream();
               this.lineCount = line;
               return this.splitField(lines[line], field, '#');
            }

            ++line;
         }
      }

      this.resetStream();
      this.lineCount = line;
      return "";
   }

   /**
    * Restarts frame timing from now with no debt and turns drawing back on, so the next frameWait
    * measures only time spent after this call.
    */
   void resetTimer() {
      this.lastFrameTime = System.currentTimeMillis();
      this.frameDebt = 0L;
      this.drawEnabled = true;
   }

   /**
    * Codes must lie within -99 to 99; negative codes read softKeyStates at the negated index.
    */
   boolean isKeyDown(int key) {
      if(key >= 0) {
         return this.keyStates[key];
      } else {
         return this.softKeyStates[-key];
      }
   }

   /**
    * Stops and releases the slot's player and closes its stream, leaving the slot free for
    * loadSound; only IOException is caught.
    */
   void closeSound(int slot) {
      if(this.soundStreams[slot] != null) {
         try {
            this.stopSound(slot);
            this.players[slot].deallocate();
            this.players[slot].close();
            this.players[slot] = null;
            this.soundStreams[slot].close();
            this.soundStreams[slot] = null;
         } catch (IOException e) {
            ;
         }
      }

   }

   /**
    * True when any of the fixed left codes or the device's LEFT code is held.
    */
   boolean isLeft() {
      return this.isKeyDown(-3) | this.isKeyDown(-12) | this.isKeyDown(-61) | this.isKeyDown(3) | this.isKeyDown(12) | this.isKeyDown(61) | this.isKeyDown(this.keyLeft);
   }

   /**
    * Collects bytes up to CR, LF or end of data into a 512-byte line; a value of -1 or 0 from
    * readByte ends the line and sets endOfFile.
    */
   String readLine() {
      byte[] lineBytes = new byte[512];
      int length = 0;
      char current = 0;
      int value = -2;

      // readByte returns bytes signed, so a 0xFF byte reads as -1 and, like a zero byte, counts as
      // end of data here.
      while(current != '\n' && current != '\r' && value != -1 && value != 0) {
         value = this.readByte();
         if(value == -1 | value == 0) {
            this.endOfFile = true;
         }

         current = (char)value;
         if(current != '\n' && current != '\r' && value != -1 && value != 0) {
            lineBytes[length] = (byte)value;
            ++length;
         }
      }

      // One more byte is dropped after the terminator, which for a CR LF pair is the LF.
      this.readByte();
      return new String(lineBytes, 0, length);
   }

   /**
    * Loads path into a slot, preferring a tile map when a ".map" resource exists, and otherwise a
    * PNG as it is or recoloured through paletteBytes; paths are lowercased.
    */
   void loadImage(int slot, String path) {
      if(this.images[slot] != null) {
         this.images[slot] = null;
         System.gc();
      }

      if(this.getResourceSize(path.toLowerCase() + ".map") != 0) {
         this.loadTileMap(slot, path.toLowerCase(), path.toLowerCase());
      } else {
         try {
            if(!this.usePalette) {
               this.images[slot] = Image.createImage(path.toLowerCase() + ".png");
            } else {
               this.loadPaletteSprite(slot, path.toLowerCase(), this.paletteBytes);
            }
         } catch (IOException e) {
            ;
         }

         // Each load advances the loading screen by one step when showLoading is set.
         if(this.showLoading) {
            this.drawLoadScreen();
         }
      }

   }

   Image loadPaletteSprite(int slot, String path, byte[] palette) {
      this.images[slot] = this.buildImage(path, palette);
      return this.images[slot];
   }

   /**
    * Reads a whole PNG into buffer, overwrites the colours of its palette chunk with entries from
    * palette, recomputes that chunk's CRC and decodes the result; it returns null when the file is
    * missing or unreadable.
    */
   Image buildImage(String path, byte[] palette) {
      int size = this.getResourceSize(path + ".png");
      if(size == 0) {
         return null;
      } else {
         this.buffer = new byte[size];
         this.inputStream = this.getClass().getResourceAsStream(path + ".png");

         int matched;
         int paletteColors;
         int pos;
         try {
            new DataInputStream(this.inputStream).readFully(this.buffer);
            this.inputStream.close();
            matched = 0;
            paletteColors = 0;
            pos = 0;
         } catch (IOException e) {
            return null;
         }

         // find the PLTE chunk; the two bytes before its type hold the chunk length
         for(; pos < this.buffer.length && matched < 4; ++pos) {
            if(pos > 1) {
               paletteColors = ((this.buffer[pos - 1] & 0xff) + ((this.buffer[pos - 2] & 0xff) << 8)) / 3;
            }

            if(this.buffer[pos] == 80) {
               // A 0x50 byte starts a new match; an earlier partial match does not count.
               matched = 1;
               ++pos;
               if(this.buffer[pos] == 76) {
                  ++matched;
                  ++pos;
                  if(this.buffer[pos] == 84) {
                     ++matched;
                     ++pos;
                     if(this.buffer[pos] == 69) {
                        ++matched;
                     }
                  }
               }
            }
         }

         // After the match, pos has moved past the chunk type, so dataStart is the first palette
         // byte.
         int dataStart = pos;
         if(matched < 4) {
            System.out.println("Error, file " + path + " doesn\'t contain a palette!");
         } else {
            // At most 32 colours are copied, limited both by the 96-byte array and by the chunk's
            // own colour count.
            for(int entry = 0; entry < palette.length && entry / 3 < paletteColors; entry += 3) {
               this.buffer[pos] = palette[entry];
               ++pos;
               this.buffer[pos] = palette[entry + 1];
               ++pos;
               this.buffer[pos] = palette[entry + 2];
               ++pos;
            }
         }

         // rewrite the chunk CRC over type and palette data
         long crc = this.computeCrc(this.buffer, dataStart - 4, dataStart + paletteColors * 3);
         // The CRC goes right after the palette data, as the PNG chunk layout requires.
         int crcPos = dataStart + paletteColors * 3;
         // Written most significant byte first, as PNG stores it.
         this.buffer[crcPos + 0] = (byte)((crc & ~0xffffffL) >> 24);
         this.buffer[crcPos + 1] = (byte)((crc & 0xff0000L) >> 16);
         this.buffer[crcPos + 2] = (byte)((crc & 0xff00L) >> 8);
         this.buffer[crcPos + 3] = (byte)(crc & 0xffL);

         try {
            return Image.createImage(this.buffer, 0, size);
         } catch (Exception e) {
            return null;
         }
      }
   }

   /**
    * Builds one image from an 8 by 8 pixel tile set and a ".map" file, drawing each map cell as
    * the tile its byte names, and stores it in the slot.
    */
   void loadTileMap(int slot, String tilesPath, String mapPath) {
      this.inputStream = null;
      int size = this.getResourceSize(mapPath.toLowerCase() + ".map");
      if(size == 0) {
         return;
      }

      this.buffer = null;
      System.gc();
      this.buffer = new byte[size];
      Image tiles = null;

      try {
         if(!this.usePalette) {
            tiles = Image.createImage(tilesPath.toLowerCase() + ".png");
         } else {
            tiles = this.buildImage(tilesPath.toLowerCase(), this.paletteBytes);
         }
      } catch (IOException e) {
         ;
      }

      this.inputStream = this.getClass().getResourceAsStream(mapPath.toLowerCase() + ".map");
      if(this.inputStream == null) {
         return;
      }

      try {
         new DataInputStream(this.inputStream).readFully(this.buffer);
         this.inputStream.close();
      } catch (IOException e) {
         this.inputStream = null;
         return;
      }

      // The map starts with two 16-bit values, width then height in tiles, followed by one tile
      // byte per cell, row by row.
      int mapWidth = (this.buffer[0] << 8) + this.buffer[1];
      int mapHeight = (this.buffer[2] << 8) + this.buffer[3];
      this.images[slot] = Image.createImage(mapWidth << 3, mapHeight << 3);
      Graphics target = this.images[slot].getGraphics();
      // Tiles are counted in 8-pixel columns of the tile set image.
      int tilesPerRow = tiles.getWidth() >> 3;
      int tileRows = tiles.getHeight() >> 3;
      this.pushClip();

      for(int row = 0; row < mapHeight; ++row) {
         for(int column = 0; column < mapWidth; ++column) {
            target.setClip(column << 3, row << 3, 8, 8);
            // Tile bytes are treated as unsigned, 0 to 255.
            int tile = this.buffer[4 + column + row * mapWidth];
            if(tile < 0) {
               tile = 256 + tile;
            }

            // The whole tile set is drawn shifted so the chosen tile lands in the cell's clip;
            // with 16 tiles per row, tile 35 is row 2, column 3, and the set is drawn 24 pixels
            // left and 16 up of the cell.
            int tileRow = tile / tilesPerRow;
            target.drawImage(tiles, (column << 3) - (tile - tileRow * tilesPerRow << 3), (row << 3) - (tileRow << 3), Graphics.TOP | Graphics.LEFT);
         }
      }

      this.popClip();
      System.gc();
      if(this.showLoading) {
         this.drawLoadScreen();
      }

   }

   /**
    * Restores the clip saved by the matching pushClip; extra pops stay at slot 0.
    */
   void popClip() {
      --this.clipStackTop;
      if(this.clipStackTop < 0) {
         this.clipStackTop = 0;
      }

      this.graphics.setClip(this.clipStackX[this.clipStackTop], this.clipStackY[this.clipStackTop], this.clipStackWidth[this.clipStackTop], this.clipStackHeight[this.clipStackTop]);
   }

   /**
    * Reads a text palette: two lines are skipped, a line holds the colour count, and each
    * following line holds red, green and blue separated by spaces; a line that is not a number
    * stops reading.
    */
   void loadPalette(String path) {
      this.openStreamFor(path);
      this.readLine();
      this.readLine();

      try {
         int colorCount = Integer.parseInt(this.readLine());

         for(int color = 0; color < colorCount; ++color) {
            String line = this.readLine();
            int red = Integer.parseInt(this.splitField(line, 1, ' '));
            int green = Integer.parseInt(this.splitField(line, 2, ' '));
            int blue = Integer.parseInt(this.splitField(line, 3, ' '));
            this.paletteBytes[color * 3 + 0] = (byte)red;
            this.paletteBytes[color * 3 + 1] = (byte)green;
            this.paletteBytes[color * 3 + 2] = (byte)blue;
         }
      } catch (NumberFormatException e) {
         ;
      }

      this.resetStream();
   }

   /**
    * Opens a sound resource into a slot, creating, realizing and prefetching its player and
    * fetching its volume control; failures print a message and leave the slot as far as it got.
    */
   void loadSound(int slot, String path, String contentType) {
      if(this.soundStreams[slot] != null) {
         this.closeSound(slot);
      }

      try {
         this.soundStreams[slot] = this.getClass().getResourceAsStream(path.toLowerCase());
         this.players[slot] = Manager.createPlayer(this.soundStreams[slot], contentType);
         this.players[slot].realize();
         this.volumeControls[slot] = (VolumeControl)this.players[slot].getControl("VolumeControl");
         this.players[slot].prefetch();
         // Starts and at once stops the new player at volume 1, which runs it once before real
         // use; with master volume 0 playSound stops it instead.
         this.playSound(slot, 1, 1, 1);
         this.stopSound(slot);
      } catch (Exception e) {
         System.out.println("NoSound " + path + " " + e.toString() + " >> " + this.players[slot]);
      }

   }

   /**
    * Shows text in a panel on a white screen and waits for key, or for any key when key is 0, then
    * clears all key flags so the press does not leak into later input.
    */
   void showLoadScreen(String text, int key) {
      this.resetTimer();
      this.textCount = 0;
      this.drawEnabled = true;
      this.needsFullRedraw = false;
      this.clearCanvas();
      this.graphics.setColor(255, 255, 255);
      this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      this.graphics.setColor(0, 0, 0);
      this.fgColor = this.rgb(100, 100, 100);
      this.bgColor = this.rgb(190, 190, 190);
      this.drawPanel(5, this.centerY - 5, this.canvasWidth - 10, 20, 8, 8);
      this.setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.drawText(0, this.centerX, this.centerY, text, 0);
      this.flushFrame();
      this.waitKey(key);
      this.clearKeys();
   }

   /**
    * Remainder that is never negative for a positive divisor: mod(-30, 360) gives -30 + 360 = 330.
    */
   int mod(int value, int divisor) {
      int result = value - value / divisor * divisor;
      if(result < 0) {
         result += divisor;
      }

      return result;
   }

   /**
    * Replaces the data of an existing record; returns false on any failure.
    */
   boolean setRecord(String text, int recordId) {
      byte[] data = text.getBytes();

      try {
         this.recordStore.setRecord(recordId, data, 0, data.length);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * 0 to 9 become '0' to '9'; values above 9 become '?'.
    */
   char digitChar(byte digit) {
      return (char)(digit <= 9?digit + 48:63);
   }

   /**
    * Returns -1 when the count cannot be read.
    */
   int getRecordCount(RecordStore store) {
      int count = -1;

      try {
         count = store.getNumRecords();
      } catch (Exception e) {
         ;
      }

      return count;
   }

   /**
    * True when any of the fixed fire codes, the device's FIRE code or key 48 ('0') is held.
    */
   boolean isFire() {
      return this.isKeyDown(-6) | this.isKeyDown(-5) | this.isKeyDown(13) | this.isKeyDown(32) | this.isKeyDown(-32) | this.isKeyDown(this.keyFire) | this.isKeyDown(48);
   }

   /**
    * Opens the named store, creating it when missing, into recordStore for the record helpers.
    */
   void openStore(String name) {
      try {
         this.recordStore = RecordStore.openRecordStore(name, true);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Prepares a resource for readLine and readByte: measures its size, reopens it and allocates a
    * fresh buffer; returns false when it is missing or empty.
    */
   boolean openStreamFor(String path) {
      this.endOfFile = false;
      this.inputPos = 0;
      this.readOffset = 0;
      this.bytesRead = 0;
      this.readPos = 0;
      this.recordBase = 0;
      this.inputStream = null;
      this.fileSize = this.getResourceSize(path.toLowerCase());
      if(this.fileSize == 0) {
         return false;
      } else {
         // Reopened because getResourceSize has already read and closed the stream it opened.
         this.inputStream = this.getClass().getResourceAsStream(path.toLowerCase());
         if(this.inputStream == null) {
            return false;
         } else {
            this.buffer = null;
            this.buffer = new byte[this.bufferSize];
            if(this.inputStream == null) {
               return false;
            } else {
               return true;
            }
         }
      }
   }

   /**
    * Reads the platform property, returning "Unknown" when it is not set.
    */
   String getPlatform() {
      this.platformName = System.getProperty("microedition.platform");
      return this.platformName != null?this.platformName:"Unknown";
   }

   /**
    * Starts a slot's sound at the given volume level and loop count and makes it current; the
    * second parameter is not used.
    */
   boolean playSound(int slot, int unused, int volume, int loops) {
      if(this.players[slot] == null) {
         return false;
      } else if(this.volume == 0) {
         if(this.soundSlot != 0 && this.players[this.soundSlot] != null && this.isPlayerStarted(this.soundSlot)) {
            this.stopSound(this.soundSlot);
         }

         this.stopSound(slot);
         this.soundSlot = 0;
         this.loopCount = 1;
         return false;
      } else {
         // Another playing sound keeps playing only when its priority is higher; with equal
         // priorities the new sound replaces it.
         if(this.soundSlot > 0 && this.soundSlot != slot && this.players[this.soundSlot] != null && this.isPlayerStarted(this.soundSlot)) {
            if(this.playerPriorities[this.soundSlot] > this.playerPriorities[slot]) {
               return false;
            }

            this.stopSound(this.soundSlot);
            this.soundSlot = 0;
         }

         try {
            // A sound already playing in this slot is stopped first so that it restarts from the
            // beginning.
            if(slot == this.soundSlot && this.players[slot] != null && this.isPlayerStarted(slot)) {
               this.stopSound(slot);
            }

            this.setVolume(slot, volume);
            this.players[slot].setLoopCount(loops);
            this.players[slot].start();
            this.loopCount = loops;
            this.soundSlot = slot;
            return true;
         } catch (Exception e) {
            this.soundSlot = 0;
            return false;
         }
      }
   }

   /**
    * The slot must hold a player.
    */
   boolean isPlayerStarted(int slot) {
      int state = this.players[slot].getState();
      return state == Player.STARTED;
   }

   /**
    * Stores the player code and makes sure its two record stores exist; the first time the "PAC"
    * store is empty, an app code from appendCheckDigit is written into it.
    */
   void setGameCode(String code) {
      this.playerCode = code;

      RecordStore store;
      try {
         store = RecordStore.openRecordStore("PR" + this.playerCode, true);
      } catch (Exception e) {
         return;
      }

      try {
         store.closeRecordStore();
      } catch (Exception e) {
         ;
      }

      try {
         store = RecordStore.openRecordStore("PAC" + this.playerCode, true);
      } catch (Exception e) {
         return;
      }

      // Only an empty store gets a code, so the app code stays the same across runs.
      if(this.getRecordCount(store) == 0) {
         String activationCode = this.appendCheckDigit(this.playerCode);

         try {
            this.writeRecord(activationCode, store);
         } catch (Exception e) {
            return;
         }
      }

      try {
         store.closeRecordStore();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Any exception from drawImage, such as for an empty slot, is ignored.
    */
   void drawSpriteAt(int slot, int x, int y, int anchor) {
      if(this.drawEnabled) {
         try {
            this.graphics.drawImage(this.images[slot], x, y, anchor);
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * Draws a 15 by 10 pixel coloured pattern chosen by flag 1 to 29; a non-zero shadow first draws
    * a block in the current colour offset by shadow, and any other flag draws only that shadow.
    */
   void drawIcon(int flag, int x, int y, int shadow) {
      if(this.drawEnabled) {
         if(shadow != 0) {
            this.drawPrimitive(2, x + shadow, y + shadow, 15, 10);
         }

         // The caller's colour is restored at the end, because each pattern changes it.
         int savedColor = this.graphics.getColor();
         int row;
         if(flag == 1) {
            this.graphics.setColor(225, 0, 0);
            this.drawPrimitive(2, x, y, 15, 10);
            this.graphics.setColor(230, 230, 230);

            for(row = 0; row < 10; row += 2) {
               this.drawPrimitive(0, x, y + row, x + 15, y + row);
            }

            this.graphics.setColor(0, 0, 225);
            this.drawPrimitive(2, x, y, 5, 5);
         } else {
            if(flag == 2) {
               this.graphics.setColor(0, 190, 0);
               this.drawPrimitive(2, x, y, 5, 10);
               this.graphics.setColor(230, 230, 230);
               this.drawPrimitive(2, x + 5, y, 5, 10);
               this.graphics.setColor(255, 0, 0);
               this.drawPrimitive(2, x + 10, y, 5, 10);
            } else if(flag == 3) {
               this.graphics.setColor(250, 250, 250);
               this.drawPrimitive(2, x, y, 15, 10);
               this.graphics.setColor(0, 0, 225);
               this.drawPrimitive(2, x, y + 1, 15, 2);
               this.drawPrimitive(2, x, y + 7, 15, 2);
               this.drawPrimitive(0, x + 5, y + 4, x + 9, y + 4);
               this.drawPrimitive(0, x + 7, y + 2, x + 7, y + 6);
               this.drawPrimitive(0, x + 5, y + 5, x + 9, y + 5);
            } else if(flag == 4) {
               this.graphics.setColor(0, 225, 0);
               this.drawPrimitive(2, x, y, 5, 10);
               this.graphics.setColor(250, 250, 250);
               this.drawPrimitive(2, x + 5, y, 5, 10);
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x + 10, y, 5, 10);
               this.graphics.setColor(190, 190, 0);
               this.drawPrimitive(2, x + 6, y + 3, 3, 4);
            } else if(flag == 5) {
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x, y, 15, 10);
               this.graphics.setColor(230, 230, 230);
               this.drawPrimitive(2, x + 5, y, 2, 10);
               this.drawPrimitive(2, x, y + 4, 15, 2);
            } else if(flag == 6) {
               this.graphics.setColor(0, 0, 0);
               this.drawPrimitive(2, x, y, 5, 10);
               this.graphics.setColor(190, 190, 0);
               this.drawPrimitive(2, x + 5, y, 5, 10);
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x + 10, y, 5, 10);
            } else if(flag == 7) {
               this.graphics.setColor(230, 230, 230);
               this.drawPrimitive(2, x, y, 15, 10);
               this.graphics.setColor(190, 0, 0);
               this.graphics.fillArc(x + 5, y + 3, 5, 5, 0, 360);
            } else if(flag == 8) {
               this.graphics.setColor(230, 230, 230);
               this.drawPrimitive(2, x, y, 15, 10);
               this.graphics.setColor(0, 0, 190);
               this.drawPrimitive(2, x + 5, y, 2, 10);
               this.drawPrimitive(2, x, y + 4, 15, 2);
            } else if(flag == 9) {
               this.graphics.setColor(0, 190, 0);
               this.drawPrimitive(2, x, y, 5, 10);
               this.graphics.setColor(230, 230, 230);
               this.drawPrimitive(2, x + 5, y, 5, 10);
               this.graphics.setColor(190, 100, 0);
               this.drawPrimitive(2, x + 10, y, 5, 10);
            } else if(flag == 10) {
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x, y, 15, 10);
               this.graphics.setColor(0, 0, 230);
               this.drawPrimitive(2, x + 5, y, 2, 10);
               this.drawPrimitive(2, x, y + 4, 15, 2);
            } else if(flag == 11) {
               this.graphics.setColor(0, 0, 0);
               this.drawPrimitive(2, x, y, 15, 3);
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x, y + 3, 15, 4);
               this.graphics.setColor(190, 190, 0);
               this.drawPrimitive(2, x, y + 7, 15, 3);
            } else if(flag == 12) {
               this.graphics.setColor(50, 50, 190);
               this.drawPrimitive(2, x, y, 15, 10);
               this.graphics.setColor(190, 190, 0);
               this.drawPrimitive(2, x + 5, y, 2, 10);
               this.drawPrimitive(2, x, y + 4, 15, 2);
            } else if(flag == 13) {
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x, y, 15, 3);
               this.graphics.setColor(230, 230, 0);
               this.drawPrimitive(2, x, y + 3, 15, 4);
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x, y + 7, 15, 3);
            } else if(flag == 14) {
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x, y, 15, 3);
               this.graphics.setColor(230, 230, 230);
               this.drawPrimitive(2, x, y + 3, 15, 4);
               this.graphics.setColor(0, 0, 190);
               this.drawPrimitive(2, x, y + 7, 15, 3);
            } else if(flag == 15) {
               this.graphics.setColor(230, 230, 230);
               this.drawPrimitive(2, x, y, 15, 3);
               this.graphics.setColor(0, 0, 190);
               this.drawPrimitive(2, x, y + 3, 15, 4);
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x, y + 7, 15, 3);
            } else if(flag == 16) {
               this.graphics.setColor(0, 0, 190);
               this.drawPrimitive(2, x, y, 15, 10);
               this.graphics.setColor(230, 230, 230);
               this.drawPrimitive(0, x + 1, y, x + 15, y + 9);
               this.drawPrimitive(0, x + 14, y, x, y + 9);
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x + 7, y, 2, 10);
               this.drawPrimitive(2, x, y + 4, 15, 2);
            } else if(flag == 17) {
               this.graphics.setColor(100, 100, 190);
               this.drawPrimitive(2, x, y, 15, 10);
               this.graphics.setColor(230, 230, 230);

               for(row = 0; row < 10; row += 2) {
                  this.drawPrimitive(0, x, y + row, x + 15, y + row);
               }

               this.graphics.setColor(100, 100, 190);
               this.drawPrimitive(2, x, y, 5, 5);
               this.graphics.setColor(230, 230, 230);
               this.drawPrimitive(0, x + 2, y + 1, x + 2, y + 5);
               this.drawPrimitive(0, x, y + 3, x + 4, y + 3);
            } else if(flag == 18) {
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x, y, 15, 10);
               this.graphics.setColor(230, 230, 230);
               this.drawPrimitive(2, x + 7, y + 2, 2, 6);
               this.drawPrimitive(2, x + 5, y + 4, 6, 2);
            } else if(flag == 19) {
               this.graphics.setColor(250, 250, 250);
               this.drawPrimitive(2, x + 5, y, 5, 10);
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x, y, 5, 10);
               this.drawPrimitive(2, x + 10, y, 5, 10);
               this.drawPrimitive(2, x + 6, y + 3, 3, 3);
               this.drawPrimitive(0, x + 7, y + 2, x + 7, y + 7);
            } else if(flag == 20) {
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x, y, 15, 3);
               this.graphics.setColor(230, 230, 230);
               this.drawPrimitive(2, x, y + 3, 15, 4);
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x, y + 7, 15, 3);
               this.graphics.setColor(0, 0, 0);
               this.drawPrimitive(0, x + 6, y + 5, x + 8, y + 5);
               this.drawPrimitive(0, x + 7, y + 2, x + 7, y + 6);
               this.drawPrimitive(0, x + 5, y + 4, x + 9, y + 4);
            } else if(flag == 21) {
               this.graphics.setColor(50, 50, 190);
               this.drawPrimitive(2, x, y, 15, 10);
               this.graphics.setColor(230, 230, 230);
               this.drawPrimitive(0, x + 10, y + 2, x + 10, y + 2);
               this.drawPrimitive(0, x + 3, y + 7, x + 3, y + 7);
               this.drawPrimitive(0, x + 13, y + 4, x + 13, y + 4);
               this.graphics.setColor(50, 50, 190);
               this.drawPrimitive(2, x, y, 7, 5);
               this.graphics.setColor(230, 230, 230);
               this.drawPrimitive(0, x, y, x + 7, y + 5);
               this.drawPrimitive(0, x + 7, y, x, y + 5);
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(0, x + 4, y, x + 4, y + 5);
               this.drawPrimitive(0, x, y + 3, x + 7, y + 3);
            } else if(flag == 22) {
               this.graphics.setColor(0, 0, 230);
               this.drawPrimitive(2, x, y, 5, 10);
               this.graphics.setColor(230, 230, 230);
               this.drawPrimitive(2, x + 5, y, 5, 10);
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x + 10, y, 5, 10);
            } else if(flag == 23) {
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x, y, 15, 5);
               this.graphics.setColor(0, 0, 190);
               this.drawPrimitive(2, x, y + 5, 15, 5);
               this.graphics.setColor(0, 0, 0);
               this.drawPrimitive(2, x, y + 1, 2, 8);
               this.drawPrimitive(2, x + 2, y + 3, 2, 4);
               this.graphics.setColor(0, 190, 0);
               this.drawPrimitive(0, x, y, x + 5, y + 5);
               this.drawPrimitive(0, x, y + 9, x + 4, y + 5);
               this.drawPrimitive(2, x + 5, y + 4, 10, 2);
            } else if(flag == 24) {
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x, y, 15, 3);
               this.graphics.setColor(250, 250, 250);
               this.drawPrimitive(2, x, y + 3, 15, 4);
               this.graphics.setColor(0, 0, 190);
               this.drawPrimitive(2, x, y + 7, 15, 3);
            } else if(flag == 25) {
               this.graphics.setColor(255, 255, 255);
               this.drawPrimitive(2, x, y, 15, 5);
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x, y + 5, 15, 5);
               this.graphics.setColor(0, 0, 190);
               this.drawPrimitive(2, x, y + 2, 3, 6);
               this.drawPrimitive(0, x, y, x + 5, y + 5);
               this.drawPrimitive(0, x, y + 9, x + 4, y + 5);
               this.drawPrimitive(0, x, y + 1, x + 4, y + 5);
               this.drawPrimitive(0, x, y + 8, x + 3, y + 5);
            } else if(flag == 26) {
               this.graphics.setColor(240, 240, 0);
               this.drawPrimitive(2, x, y, 15, 4);
               this.graphics.setColor(0, 190, 190);
               this.drawPrimitive(2, x, y + 5, 15, 4);
               this.graphics.setColor(120, 215, 85);
               this.drawPrimitive(2, x, y + 4, 15, 1);
            } else if(flag == 27) {
               this.graphics.setColor(0, 0, 0);
               this.drawPrimitive(2, x, y, 15, 3);
               this.graphics.setColor(250, 0, 0);
               this.drawPrimitive(2, x, y + 3, 15, 4);
               this.graphics.setColor(0, 190, 0);
               this.drawPrimitive(2, x, y + 7, 15, 3);
            } else if(flag == 28) {
               this.graphics.setColor(0, 190, 0);
               this.drawPrimitive(2, x, y, 15, 3);
               this.graphics.setColor(190, 190, 0);
               this.drawPrimitive(2, x, y + 3, 15, 4);
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x, y + 7, 15, 3);
            } else if(flag == 29) {
               this.graphics.setColor(50, 50, 250);
               this.drawPrimitive(2, x, y, 15, 10);
               this.graphics.setColor(225, 225, 225);
               this.drawPrimitive(2, x, y + 2, 15, 2);
               this.drawPrimitive(2, x, y + 6, 15, 2);
               this.graphics.setColor(190, 0, 0);
               this.drawPrimitive(2, x, y + 2, 3, 6);
               this.drawPrimitive(0, x, y, x + 5, y + 5);
               this.drawPrimitive(0, x, y + 9, x + 4, y + 5);
               this.drawPrimitive(0, x, y + 1, x + 4, y + 5);
               this.drawPrimitive(0, x, y + 8, x + 3, y + 5);
            }
         }

         this.graphics.setColor(savedColor);
      }
   }

   /**
    * type 0 draws a line from (x, y) to the last two arguments; types 1 and 2 outline or fill a
    * rectangle of that width and height.
    */
   void drawPrimitive(int type, int x, int y, int widthOrX2, int heightOrY2) {
      if(this.drawEnabled) {
         if(type == 0) {
            this.graphics.drawLine(x, y, widthOrX2, heightOrY2);
         }

         if(type == 1) {
            this.graphics.drawRect(x, y, widthOrX2, heightOrY2);
         }

         if(type == 2) {
            this.graphics.fillRect(x, y, widthOrX2, heightOrY2);
         }

      }
   }

   /**
    * type 3 outlines and type 4 fills a rounded rectangle.
    */
   void drawRoundPrimitive(int type, int x, int y, int width, int height, int arcWidth, int arcHeight) {
      if(this.drawEnabled) {
         if(type == 3) {
            this.graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
         }

         if(type == 4) {
            this.graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
         }

      }
   }

   /**
    * Draws a sprite one row at a time, moving each row sideways by shiftPerLine / 128 pixels more
    * than the row above, so it appears sheared; shiftPerLine 64 moves a 20-row sprite 10 pixels
    * across its height.
    */
   void drawSpriteRepeatedX(int slot, int x, int y, int shiftPerLine) {
      if(this.drawEnabled) {
         this.pushClip();

         try {
            int bottom = y + this.imageHeight(slot);
            int shiftedX = x << 7;

            for(int line = y; line < bottom; ++line) {
               this.graphics.setClip(0, line, this.canvasWidth, 1);
               this.graphics.drawImage(this.images[slot], shiftedX >> 7, y, Graphics.HCENTER | Graphics.TOP);
               shiftedX += shiftPerLine;
            }
         } catch (Exception e) {
            ;
         }

         this.popClip();
      }
   }

   /**
    * Draws a sprite scaled to the height bottom - top without scaling pixels: the four quarters
    * are clipped and drawn from their outer corners, cutting into the middle, and a sprite never
    * grows beyond its own size.
    */
   void drawStretched(int slot, int x, int top, int bottom) {
      if(this.drawEnabled) {
         if(top > this.canvasHeight | bottom < 0) {
            return;
         }

         this.pushClip();

         try {
            int height = bottom - top;
            // The width keeps the sprite's aspect ratio at the new height.
            int width = this.getSpriteWidth(slot) * height / this.imageHeight(slot);
            if(width - this.getSpriteWidth(slot) > 0) {
               width = this.getSpriteWidth(slot);
            }

            if(height - this.imageHeight(slot) > 0) {
               height = this.imageHeight(slot);
            }

            int halfWidth = width >> 1;
            int halfHeight = height >> 1;
            // shrinkX and shrinkY are an eighth of the shortfall, rounded down: a 40-pixel sprite
            // shown 20 high gives (20 - 40) >> 3 = -3, so each quarter moves 3 pixels outwards.
            int shrinkX = width - this.getSpriteWidth(slot) >> 3;
            int shrinkY = height - this.imageHeight(slot) >> 3;
            if(x - halfWidth < this.canvasWidth) {
               this.graphics.setClip(x - halfWidth, top, halfWidth, halfHeight);
               this.graphics.drawImage(this.images[slot], x - halfWidth + shrinkX, top + shrinkY, Graphics.TOP | Graphics.LEFT);
               this.graphics.setClip(x - halfWidth, top + halfHeight, halfWidth, halfHeight);
               this.graphics.drawImage(this.images[slot], x - halfWidth + shrinkX, top + height - shrinkY, Graphics.BOTTOM | Graphics.LEFT);
            }

            if(x > -halfWidth) {
               this.graphics.setClip(x, top, halfWidth, halfHeight);
               this.graphics.drawImage(this.images[slot], x + halfWidth - shrinkX, top + shrinkY, Graphics.TOP | Graphics.RIGHT);
               this.graphics.setClip(x, top + halfHeight, halfWidth, halfHeight);
               this.graphics.drawImage(this.images[slot], x + halfWidth - shrinkX, top + height - shrinkY, Graphics.BOTTOM | Graphics.RIGHT);
            }
         } catch (Exception e) {
            ;
         }

         this.popClip();
      }
   }

   /**
    * Slides a soft-key label panel up from the bottom edge, holds it, then slides it away,
    * advancing one step per call; side -1 puts it at the left and 1 at the right.
    */
   void drawSoftKey(String text, int side, int panelColor, int borderColor) {
      if(this.drawEnabled & this.slideOffset < 180) {
         this.setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         this.slideOffset += 6;
         this.bgColor = panelColor;
         this.fgColor = borderColor;
         int width = this.stringWidth(text) + 4;
         int height = this.fontHeight + 2;
         int slideAngle;
         // Between steps 40 and 140 the angle is held at 40, keeping the panel still at its
         // highest point.
         if(this.slideOffset < 40 | this.slideOffset > 140) {
            slideAngle = this.slideOffset;
         } else {
            slideAngle = 40;
         }

         // The rise is sine times panel height divided by 64; at angle 40, sinLookup gives 79, so
         // a 14-pixel panel sits 79 * 14 >> 6 = 17 pixels above the bottom.
         int y = this.canvasHeight - (this.sinLookup(slideAngle) * height >> 6);
         if(side == -1) {
            this.drawPanel(1, y, width, height, 8, 8);
            this.drawText(0, 3, y + this.fontAscent + 2, text, 1);
         } else if(side == 1) {
            this.drawPanel(this.canvasWidth - width - 1, y, width, height, 8, 8);
            this.drawText(0, this.canvasWidth - width + 1, y + this.fontAscent + 2, text, 1);
         }
      }

   }

   /**
    * Draws a scrolling strip (slot 1) behind a mask image (slot 2) centred at x, y, easing the
    * scroll and an optional red marker toward the requested values on each call.
    */
   void drawGlobe(int x, int y, int scroll, int markerOffset, boolean showMarker) {
      if(this.images[2] != null) {
         // Eases a quarter of the remaining gap per call, plus a step of at least one pixel so the
         // value always arrives. A gap of 3 gives 3 >> 2 = 0, plus 1.
         this.globeScroll += (scroll - this.globeScroll >> 2) + this.sign(scroll - this.globeScroll);
         this.markerY += (markerOffset - this.markerY >> 2) + this.sign(markerOffset - this.markerY);
         // Scroll wrapped into one image width: width 200 and globeScroll -50 give (50 + 200) %
         // 200 = 50.
         int wrappedScroll = (-this.globeScroll + this.getSpriteWidth(1)) % this.getSpriteWidth(1);
         if(this.drawEnabled) {
            int clipX = this.graphics.getClipX();
            int clipY = this.graphics.getClipY();
            int clipWidth = this.graphics.getClipWidth();
            int clipHeight = this.graphics.getClipHeight();
            int left = x - (this.getSpriteWidth(2) >> 1);
            int top = y - (this.imageHeight(2) >> 1);
            int width = this.getSpriteWidth(2);
            int height = this.imageHeight(2);
            // Narrows the mask's rectangle to the current clip so that the strip cannot spill
            // outside either.
            if(clipX > left) {
               width -= clipX - left;
               left = clipX;
            }

            if(clipY > top) {
               height -= clipY - top;
               top = clipY;
            }

            if(clipWidth < width) {
               width = clipWidth;
            }

            if(clipHeight < height) {
               height = clipHeight;
            }

            this.graphics.setClip(left, top, width, height);
            // Three copies side by side keep the strip covering the mask whatever the wrapped
            // scroll.
            this.drawSpriteAt(1, x + wrappedScroll + (this.getSpriteWidth(1) >> 1), y, this.anchorCenter);
            this.drawSpriteAt(1, x + wrappedScroll - (this.getSpriteWidth(1) >> 1), y, this.anchorCenter);
            this.drawSpriteAt(1, x + wrappedScroll - (this.getSpriteWidth(1) >> 1) - this.getSpriteWidth(1), y, this.anchorCenter);
            if(this.images[2] != null) {
               this.drawSpriteAt(2, x, y, this.anchorCenter);
            }

            if(this.drawEnabled & showMarker) {
               this.graphics.setColor(255, 0, 0);
               this.drawRoundPrimitive(4, x - 2, y + this.markerY - 2 - (this.imageHeight(2) >> 1), 4, 4, 4, 4);
            }

            // Restores the caller's clip.
            this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         }
      }
   }

   /**
    * Packs 0 to 255 components into 0xRRGGBB; rgb(190, 190, 190) is 0xBEBEBE.
    */
   int rgb(int red, int green, int blue) {
      return blue + (green << 8) + (red << 8 << 8);
   }

   /**
    * Scales the absolute value of a random int to 0 to range; nextInt 1073741824 with range 10
    * gives 5, and range itself comes only from the two extreme int values.
    */
   int random(int range) {
      long maxValue = 2147483647L;
      long value = this.random.nextInt();
      if(value < 0L) {
         value = -value;
      }

      return (int)(range * value / maxValue);
   }

   /**
    * Reads the record with ID one below the next ID the store would assign, turning each byte into
    * one char.
    */
   String readActivationRecord(RecordStore store) throws Exception {
      String text = "";
      byte[] scratch = new byte[150];
      byte[] record = store.getRecord(store.getNextRecordID() - 1);

      for(int pos = 0; pos < record.length; ++pos) {
         text = text + (char)record[pos];
      }

      return text;
   }

   /**
    * Returns the next byte of the open stream, refilling buffer a chunk at a time; -1 means end of
    * data and 0 a read error.
    */
   int readByte() {
      ++this.readPos;
      if(this.readPos > this.bytesRead) {
         int readCount;

         try {
            readCount = this.inputStream.read(this.buffer);
            if(readCount == -1 | readCount == 0) {
               return -1;
            }
         } catch (Exception e) {
            return 0;
         }

         this.bytesRead += readCount;
         // The new window starts with the byte at this position, however few bytes the read gave.
         this.recordBase = this.readPos - 1 + this.bufferSize;
      }

      // With bufferSize 1024, the first call reads a chunk and sets recordBase to 1024, so readPos
      // 1 maps to index 1 - 1024 + 1024 - 1 = 0; readPos 1025 exceeds bytesRead 1024, reads the
      // next chunk and maps to index 0 again.
      return this.buffer[this.readPos - this.recordBase + this.bufferSize - 1];
   }

   /**
    * Spins until some code from -99 to 99 other than 0 is held, returning the last one found in
    * that pass.
    */
   int waitAnyKey() {
      int pressed = 0;

      while(pressed == 0) {
         for(int key = -this.softKeyStates.length + 1; key < this.keyStates.length; ++key) {
            if(this.isKeyDown(key)) {
               pressed = key;
            }
         }
      }

      return pressed;
   }

   /**
    * Spins until key is held, or any key when key is 0; the flags are set from the event thread.
    */
   int waitKey(int key) {
      int pressed = 0;

      while(pressed == 0) {
         if(key == 0) {
            for(int candidate = -this.softKeyStates.length + 1; candidate < this.keyStates.length; ++candidate) {
               if(this.isKeyDown(candidate)) {
                  pressed = candidate;
               }
            }
         } else if(this.isKeyDown(key)) {
            pressed = key;
         }
      }

      return pressed;
   }

   /**
    * Reads a record from recordStore as one char per byte, returning the text "null" on failure.
    */
   String getRecord(int recordId) {
      String text = "";

      try {
         byte[] record = this.recordStore.getRecord(recordId);

         for(int pos = 0; pos < record.length; ++pos) {
            text = text + (char)record[pos];
         }

         return text;
      } catch (Exception e) {
         return "null";
      }
   }

   /**
    * Clears the down flags so one press is handled once.
    */
   void clearDown() {
      this.clearKey(-2);
      this.clearKey(-11);
      this.clearKey(-60);
      this.clearKey(11);
      this.clearKey(60);
      this.clearKey(this.keyDown);
   }

   /**
    * Same index rule as isKeyDown.
    */
   void clearKey(int key) {
      if(key >= 0) {
         this.keyStates[key] = false;
      } else {
         this.softKeyStates[-key] = false;
      }

   }

   /**
    * Clears every key flag, including presses not yet handled.
    */
   void clearKeys() {
      for(int key = 0; key < this.keyStates.length; ++key) {
         this.keyStates[key] = false;
      }

      for(int key = 0; key < this.softKeyStates.length; ++key) {
         this.softKeyStates[key] = false;
      }

   }

   void clearLeft() {
      this.clearKey(-3);
      this.clearKey(-12);
      this.clearKey(-61);
      this.clearKey(12);
      this.clearKey(61);
      this.clearKey(this.keyLeft);
   }

   void clearFire() {
      this.clearKey(-5);
      this.clearKey(-6);
      this.clearKey(-13);
      this.clearKey(-32);
      this.clearKey(5);
      this.clearKey(6);
      this.clearKey(13);
      this.clearKey(32);
      this.clearKey(this.keyFire);
      this.clearKey(48);
   }

   void clearRight() {
      this.clearKey(-4);
      this.clearKey(-13);
      this.clearKey(-62);
      this.clearKey(13);
      this.clearKey(62);
      this.clearKey(this.keyRight);
   }

   void clearUp() {
      this.clearKey(-1);
      this.clearKey(-10);
      this.clearKey(-59);
      this.clearKey(10);
      this.clearKey(59);
      this.clearKey(this.keyUp);
   }

   /**
    * Opens the existing "PAC" store for the current player code and returns its newest record;
    * throws when the store does not exist.
    */
   String readActivationCode() throws Exception {
      RecordStore store = RecordStore.openRecordStore("PAC" + this.playerCode, false);
      store.getNextRecordID();
      String code = this.readActivationRecord(store);
      store.closeRecordStore();
      return code;
   }

   /**
    * True when any of the fixed right codes or the device's RIGHT code is held.
    */
   boolean isRight() {
      return this.isKeyDown(-4) | this.isKeyDown(-13) | this.isKeyDown(-62) | this.isKeyDown(4) | this.isKeyDown(13) | this.isKeyDown(62) | this.isKeyDown(this.keyRight);
   }

   /**
    * Saves the current clip of graphics; pushing past the top overwrites the last slot.
    */
   void pushClip() {
      this.clipStackX[this.clipStackTop] = this.graphics.getClipX();
      this.clipStackY[this.clipStackTop] = this.graphics.getClipY();
      this.clipStackWidth[this.clipStackTop] = this.graphics.getClipWidth();
      this.clipStackHeight[this.clipStackTop] = this.graphics.getClipHeight();
      ++this.clipStackTop;
      if(this.clipStackTop > this.clipStackSize) {
         this.clipStackTop = this.clipStackSize;
      }

   }

   /**
    * Counts the language files, lets the player pick one on a rotating ring of flag icons over a
    * scrolling globe, then loads that file into texts and returns its index, or returns 0 when no
    * file exists.
    */
   int loadTexts(int initialLanguage) {
      int done = 0;
      boolean found = true;
      this.languageCount = 1;

      // count the language files present
      while(found) {
         // Example: with files 1 to 3, the loop stops when file 4 is missing, and the decrement
         // below leaves languageCount at 3.
         found = this.openStreamFor("/lang0" + this.languageCount + ".txt");
         if(found) {
            this.resetStream();
            ++this.languageCount;
         }
      }

      --this.languageCount;
      if(this.languageCount < 1) {
         return this.languageCount;
      } else {
         int[] flags = new int[this.languageCount + 1];
         String[] names = new String[this.languageCount + 1];
         this.resetTimer();
         this.drawEnabled = true;
         this.languageIndex = initialLanguage;
         if(this.languageIndex > this.languageCount) {
            this.languageIndex = 1;
         }

         for(int language = 1; language <= this.languageCount; ++language) {
            names[language] = this.wrapTextLines("/lang0" + language + ".txt", 0, 1, this.texts, 0, 320);
            flags[language] = this.parseIntOrNegative(this.wrapTextLines("/lang0" + language + ".txt", 0, 2, this.texts, 0, 320));
         }

         int rotation = 0;
         int bobAngle = 0;
         // Slots 1 and 2 hold the globe strip and mask for drawGlobe and are freed after the
         // choice.
         this.loadImage(1, "/pics/acc/planisfero");
         this.loadImage(2, "/pics/acc/planimask");
         int scroll = 0;
         this.slideOffset = 0;

         while(done == 0) {
            int radius = this.canvasWidth;
            // textY puts the language name a quarter of the canvas height above the bottom.
            int textY = this.canvasHeight - (this.canvasHeight >> 2) + 1;
            if(this.canvasHeight < this.canvasWidth) {
               radius = this.canvasHeight;
            }

            ++this.tickCounter;
            if(this.tickCounter > 10) {
               this.tickCounter = 0;
            }

            this.bgColor = this.rgb(255, 255, 255);
            this.fgColor = this.rgb(190, 190, 190);
            this.drawPanel(0, 0, this.canvasWidth - 1, this.canvasHeight - 1, 8, 8);
            scroll -= 2;
            this.drawGlobe(this.centerX, this.centerY, scroll, 0, false);
            this.bgColor = this.rgb(190, 190, 190);
            this.fgColor = this.rgb(150, 150, 150);
            this.drawPanel(5, textY - 3, this.canvasWidth - 11, this.canvasHeight - (textY - 3) - 6, 8, 8);
            // Ring rotation at which the selected icon ends at angle 90, below the centre since
            // screen y grows downward; with 4 languages, index 1 gives 270 and index 2 gives 0.
            int targetRotation = this.mod(360 * (this.languageIndex - 1) / this.languageCount - 90, 360);
            // The ring only turns by lowering rotation, in steps of 10, 5 or 1 as the gap shrinks,
            // wrapping below 0 back up by 360.
            if(this.abs(rotation - targetRotation) > 20) {
               rotation -= 10;
            } else if(this.abs(rotation - targetRotation) > 10) {
               rotation -= 5;
            } else if(this.abs(rotation - targetRotation) > 0) {
               --rotation;
            }

            if(rotation < 0) {
               rotation += 360;
            }

            bobAngle += 30;
            bobAngle = this.mod(bobAngle, 360);
            // The selected icon bobs in a small circle of about 2 pixels, turning 30 degrees per
            // frame.
            int bobX = this.cosLookup(bobAngle) >> 6;
            int bobY = this.sinLookup(bobAngle) >> 6;

            for(int language = 1; language <= this.languageCount; ++language) {
               int angle = this.mod(-rotation + 360 * (language - 1) / this.languageCount, 360);
               this.graphics.setColor(140, 140, 140);
               if(language == this.languageIndex) {
                  // Icons sit at the table value times radius / 300 from the centre; a radius of
                  // 128 puts them 128 * 128 / 300 = 54 pixels away.
                  this.drawIcon(flags[language], this.centerX + this.cosLookup(angle) * radius / 300 - 7 + bobX, this.centerY + this.sinLookup(angle) * radius / 300 + bobY - 3, 3 + (bobX >> 1));
               } else {
                  this.drawIcon(flags[language], this.centerX + this.cosLookup(angle) * radius / 300 - 7, this.centerY + this.sinLookup(angle) * radius / 300 - 3, 3);
               }
            }

            this.graphics.setColor(50, 50, 50);
            this.drawText(0, this.centerX, textY, names[this.languageIndex], 0);
            // Any direction key selects the previous language, wrapping from 1 to the last, and
            // its flags are cleared so one press moves one step.
            if(this.isUp() | this.isDown() | this.isLeft() | this.isRight()) {
               this.drawEnabled = true;
               this.clearUp();
               this.clearDown();
               this.clearLeft();
               this.clearRight();
               --this.languageIndex;
               if(this.languageIndex < 1) {
                  this.languageIndex = this.languageCount;
               }
            }

            // Fire or key 53 ('5') confirms the choice.
            if(this.isFire() | this.isKeyDown(53)) {
               this.drawEnabled = true;
               this.clearFire();
               this.clearKey(53);
               done = 1;
            }

            this.drawSoftKey("Ok", -1, this.rgb(255, 255, 255), this.rgb(0, 0, 0));
            this.flushFrame();
            this.frameWait(100);
         }

         this.images[1] = null;
         this.images[2] = null;
         System.gc();
         // targetLine -1 never matches, so the whole chosen file is loaded into texts,
         // up to 100 lines.
         this.wrapTextLines("/lang0" + this.languageIndex + ".txt", -1, -1, this.texts, 0, 320);
         return this.languageIndex;
      }
   }

   /**
    * Sets a slot's volume control level; a missing control only prints a message.
    */
   void setVolume(int slot, int level) {
      try {
         this.volumeControls[slot].setLevel(level);
      } catch (Exception e) {
         System.out.println("NoVolume " + slot);
      }

   }

   int signLong(long value) {
      return value < 0L?-1:(value > 0L?1:0);
   }

   int sign(int value) {
      return value > 0?1:(value < 0?-1:0);
   }

   /**
    * Shows the stored app code and waits for confirmation; does nothing when no code is stored.
    */
   void showLockedNotice() {
      String code;
      try {
         code = this.readActivationCode();
      } catch (Exception e) {
         return;
      }

      this.showPopup("APP.CODE " + code, "PRESS *");
   }

   /**
    * Shows free and total memory in KB and the first pressed key at the top left of the back
    * buffer.
    */
   void showMemory() {
      System.gc();
      int free = (int)Runtime.getRuntime().freeMemory();
      int total = this.totalMemory();
      this.setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.drawText(0, 2, 2, (free >> 10) + "/" + (total >> 10) + ":" + this.firstPressedKey(), 1);
   }

   /**
    * Non-editable popup that waits for fire or '*'.
    */
   void showPopup(String title, String message) {
      this.promptInput(title, message, false);
   }

   /**
    * Shows the app code, asks for the box code and the registration code, and registers when the
    * code computed from the box and app codes equals the one typed.
    */
   void requestUnlock() {
      String appCode;
      try {
         appCode = this.readActivationCode();
      } catch (Exception e) {
         return;
      }

      this.showPopup("YOUR APP.CODE IS", appCode);
      String boxCode = this.promptBox("ENTER BOX.CODE");
      String regCode = this.promptBox("ENTER REG.CODE");
      if(this.computeActivationCode(boxCode, appCode).equals(regCode.toUpperCase())) {
         // Success writes a record into the PR store, and checkUnlocked reports registration by
         // that store being non-empty.
         this.loadStoredNameFromStore();
         this.showPopup("APPLICATION", "REGISTERED");
      } else {
         this.showPopup("INVALID", "REGISTRATION");
      }

   }

   /**
    * Modal loop that redraws a full-screen box each pass and polls key flags: digit keys append to
    * the input, '#' deletes the last digit, and fire or '*' returns the input; in non-editable
    * mode only title and message are shown.
    */
   String promptInput(String title, String message, boolean editable) {
      String input = "";
      this.drawEnabled = true;
      int blinkCount = 0;

      while(true) {
         this.graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
         this.graphics.setColor(0, 0, 0);
         this.graphics.fillRect(0, 0, this.canvasWidth - 1, this.canvasHeight - 1);
         this.graphics.setColor(255, 190, 51);
         this.graphics.fillRoundRect(0, 0, this.canvasWidth - 1, this.canvasHeight - 1, 10, 10);
         if(editable) {
            this.graphics.setColor(190, 190, 190);
            this.graphics.fillRoundRect(0, 0, this.canvasWidth - 1, 20, 10, 10);
            this.graphics.setColor(255, 255, 255);
            this.graphics.drawLine(0, 20, this.canvasWidth, 20);
            this.graphics.drawLine(0, 21, this.canvasWidth, 21);
            // The title blinks on a 400 ms cycle, and after more than 100 shown frames it stays
            // visible.
            if(System.currentTimeMillis() / 400L % 2L > 0L | blinkCount > 100) {
               ++blinkCount;
               this.graphics.setColor(255, 255, 255);
               this.drawText(1, this.centerX, 6, title, 0);
            }

            this.graphics.drawLine(0, 20, this.canvasWidth, 20);
            this.graphics.drawLine(0, 22, this.canvasWidth, 22);
            this.graphics.setColor(255, 255, 255);
            this.drawText(1, this.centerX, this.centerY - (this.canvasHeight >> 2) + 7, "#  TO DELETE", 0);
            this.drawText(1, this.centerX, this.centerY + 4, "*  TO CONFIRM", 0);
            this.drawText(1, this.centerX, this.centerY + (this.canvasHeight >> 2), input + "-", 0);
         } else {
            this.graphics.setColor(255, 255, 255);
            this.drawText(1, this.centerX, this.centerY - (this.canvasHeight >> 2), title, 0);
            this.drawText(1, this.centerX, this.centerY + (this.canvasHeight >> 2), message, 0);
         }

         this.graphics.setColor(255, 255, 255);
         this.graphics.drawRoundRect(0, 0, this.canvasWidth - 1, this.canvasHeight - 1, 10, 10);
         this.flushFrame();
         // Each digit flag is cleared when read so one press adds one digit.
         if(this.isKeyDown(48)) {
            this.clearKey(48);
            input = input + "0";
         }

         if(this.isKeyDown(49)) {
            this.clearKey(49);
            input = input + "1";
         }

         if(this.isKeyDown(50)) {
            this.clearKey(50);
            input = input + "2";
         }

         if(this.isKeyDown(51)) {
            this.clearKey(51);
            input = input + "3";
         }

         if(this.isKeyDown(52)) {
            this.clearKey(52);
            input = input + "4";
         }

         if(this.isKeyDown(53)) {
            this.clearKey(53);
            input = input + "5";
         }

         if(this.isKeyDown(54)) {
            this.clearKey(54);
            input = input + "6";
         }

         if(this.isKeyDown(55)) {
            this.clearKey(55);
            input = input + "7";
         }

         if(this.isKeyDown(56)) {
            this.clearKey(56);
            input = input + "8";
         }

         if(this.isKeyDown(57)) {
            this.clearKey(57);
            input = input + "9";
         }

         // The '0' check above has already cleared key 48, so a '0' press adds a digit instead of
         // confirming.
         if(this.isFire() || this.isKeyDown(42)) {
            this.clearKey(42);
            return input;
         }

         if(this.isKeyDown(35)) {
            this.clearKey(35);
            if(input.length() > 0) {
               input = input.substring(0, input.length() - 1);
            }
         }
      }
   }

   /**
    * Same folding as cosLookup.
    */
   int sinLookup(int angle) {
      if(angle > 360) {
         angle %= 360;
      } else if(angle < 0) {
         angle = this.mod(angle, 360);
      }

      return this.sinTable[angle];
   }

   /**
    * Newton iteration from value - 1: value 10 runs 9, 5, 3, 3 and returns 3, and value 17 runs
    * 16, 9, 5, 4, 4 and returns 4; negatives give 0 and values below 3 give 1.
    */
   static int integerSqrtLong(long value) {
      if(value < 0L) {
         return 0;
      } else if(value < 3L) {
         return 1;
      } else {
         long base = value - 1L;
         long estimate = base;

         long previous;
         for(previous = 0L; estimate != previous; estimate = previous + base / previous + 1L >> 1) {
            previous = estimate;
         }

         return (int)estimate;
      }
   }

   /**
    * Stops a slot's player and, when it is the current one, clears soundSlot; realize is called
    * after stop, and media errors are ignored.
    */
   void stopSound(int slot) {
      if(this.players[slot] != null) {
         if(this.soundSlot == slot) {
            this.soundSlot = 0;
            this.loopCount = 1;
         }

         try {
            this.players[slot].stop();
            this.players[slot].realize();
         } catch (MediaException e) {
            ;
         }

      }
   }

   /**
    * Returns the longest leading part of text that ends at a space, a period or the last character
    * and fits maxWidth; with 6-pixel characters and width 50, "Hello big world" gives "Hello "
    * because "Hello big" needs 54 pixels.
    */
   String wrapLine(String text, int maxWidth) {
      int lastBreak = 0;

      for(int pos = 0; pos < text.length(); ++pos) {
         if(text.charAt(pos) == ' ' | text.charAt(pos) == '.' | pos == text.length() - 1) {
            if(this.stringWidth(text.substring(0, pos)) > maxWidth) {
               return text.substring(0, lastBreak + 1);
            }

            lastBreak = pos;
         }
      }

      return text;
   }

   /**
    * On '*', moves to the next of six canvas sizes, wrapping after the sixth, and rebuilds the
    * screen; setupScreen caps sizes larger than the physical screen.
    */
   void applyScreenSize() {
      if(this.isKeyDown(42)) {
         this.clearKey(42);
         int width = 0;
         int height = 0;
         ++this.screenSizeIndex;
         if(this.screenSizeIndex == 6) {
            this.screenSizeIndex = 0;
         }

         if(this.screenSizeIndex == 0) {
            width = 176;
            height = 208;
         }

         if(this.screenSizeIndex == 1) {
            width = 120;
            height = 160;
         }

         if(this.screenSizeIndex == 2) {
            width = 128;
            height = 128;
         }

         if(this.screenSizeIndex == 3) {
            width = 128;
            height = 127;
         }

         if(this.screenSizeIndex == 4) {
            width = 101;
            height = 80;
         }

         if(this.screenSizeIndex == 5) {
            width = 96;
            height = 65;
         }

         this.setupScreen(width, height);
      }

   }

   /**
    * Paces the loop to frameTime ms: debt collects the budget minus the time spent since the last
    * call, and a positive debt is waited off; with frameTime 100 and 60 ms spent, it spins about
    * 40 ms, while 150 ms spent leaves debt -50 and turns drawing off for the next frame.
    */
   void frameWait(int frameTime) {
      long start = System.currentTimeMillis();
      long elapsed = start - this.lastFrameTime;
      this.frameDebt += frameTime - elapsed;
      if(this.frameDebt > 0L) {
         if(this.drawEnabled) {
            long waited;
            // The wait is a busy loop, not a sleep.
            for(waited = 0L; this.frameDebt - waited > 0L; waited = System.currentTimeMillis() - start) {
               ;
            }

            this.frameDebt -= waited;
         }

         this.drawEnabled = true;
      } else {
         // running late: skip drawing until too far behind
         this.drawEnabled = false;
         // Once debt falls below eight frames, drawing is forced on and the debt forgiven, so the
         // screen keeps updating on a slow device.
         if(this.frameDebt < -(frameTime << 3)) {
            this.drawEnabled = true;
            this.frameDebt = 0L;
         }
      }

      // The next frame is measured from after the wait.
      this.lastFrameTime = System.currentTimeMillis();
   }

   int getFontHeight() {
      return this.font.getHeight();
   }

   int stringWidth(String text) {
      return this.font.stringWidth(text);
   }

   /**
    * Returns -1 for text that is not an integer.
    */
   int parseIntOrNegative(String text) {
      try {
         return Integer.parseInt(text);
      } catch (NumberFormatException e) {
         return -1;
      }
   }

   int totalMemory() {
      return (int)Runtime.getRuntime().totalMemory();
   }

   /**
    * Perspective projection: depth z - baseZ times tiltFactor, divided by 8 and added to
    * projDistance, divides the offsets from the camera; with the defaults, x 1000 at z -1000 gives
    * 1000 * 1000 / 8500 = 117 right of centreX0, and at z 0 the divisor becomes 8500 + 8750 and
    * the offset 57.
    */
   public void project(int x, int y, int z) {
      this.deltaX = x - this.cameraBaseX;
      this.deltaY = y - this.cameraBaseY;
      this.zoom = (z - this.baseZ) * this.tiltFactor;
      // Points in front of baseZ are clamped to zero depth instead of growing larger.
      if(this.zoom < 0) {
         this.zoom = 0;
      }

      this.projX = this.deltaX * this.projScaleX / ((this.zoom >> 3) + this.projDistance) + this.centerX0;
      // Screen y grows downward, so the vertical offset is negated: y 0 at z -1000 gives deltaY
      // -2000 and lands 235 pixels below horizonY.
      this.projY = -(this.deltaY * this.projScaleY / ((this.zoom >> 3) + this.projDistance)) + this.horizonY;
   }

   /**
    * Writes a record into the existing "PR" store when it is empty, which checkUnlocked then
    * reports as registered; a missing store makes it do nothing.
    */
   void loadStoredNameFromStore() {
      RecordStore store;
      try {
         store = RecordStore.openRecordStore("PR" + this.playerCode, false);
      } catch (Exception e) {
         return;
      }

      if(this.getRecordCount(store) == 0) {
         try {
            this.writeRecord("Rosamund", store);
         } catch (Exception e) {
            return;
         }
      } else {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            ;
         }

      }
   }

   boolean isUp() {
      return this.isKeyDown(-1) | this.isKeyDown(-10) | this.isKeyDown(-59) | this.isKeyDown(1) | this.isKeyDown(10) | this.isKeyDown(59) | this.isKeyDown(this.keyUp);
   }

   /**
    * Shows the back buffer: requests a repaint of the canvas area, then spins until paint has
    * cleared repaintPending, so drawing for the next frame cannot start while the copy is pending;
    * with drawing off, nothing is shown.
    */
   void flushFrame() {
      if(this.pauseRequested) {
         this.pauseRequested = false;
         this.resetTimer();
      }

      if(this.drawEnabled) {
         this.repaintPending = true;
         this.repaint(this.offsetX, this.offsetY, this.canvasWidth, this.canvasHeight);
         this.serviceRepaints();

         while(this.repaintPending) {
            ;
         }

         if(this.screenCycling) {
            // With screenCycling on, '*' switches canvas size between frames.
            this.applyScreenSize();
         }

      }
   }

   /**
    * Redraws the loading screen with the logo from slot 3 and a progress bar advanced by one step
    * per call, capped at progressMax, which must be above zero because it divides the bar width.
    */
   void drawLoadScreen() {
      this.drawEnabled = true;
      this.clearCanvas();
      this.bgColor = this.rgb(250, 250, 250);
      this.fgColor = this.rgb(210, 210, 210);
      this.drawPanel(0, 0, this.canvasWidth - 1, this.canvasHeight - 1, 8, 8);
      // The logo width rounded down to even, times 4, sizes the panel behind the logo.
      int logoSize = this.getSpriteWidth(3) >> 1 << 3;
      this.bgColor = this.rgb(220, 220, 220);
      this.fgColor = this.rgb(200, 200, 200);
      this.drawPanel((this.centerX >> 1) - (logoSize >> 4), (this.centerY >> 1) + (logoSize >> 4), this.centerX + (logoSize >> 3), this.centerY - (logoSize >> 3), 8, 8);
      // When the canvas is too short for the logo, only a 49-pixel band around the centre is
      // drawn.
      if(this.canvasHeight > this.imageHeight(3) + 2) {
         this.drawSpriteAt(3, this.centerX, this.centerY, this.anchorCenter);
      } else {
         this.pushClip();
         this.graphics.setClip(0, this.centerY - 25, this.canvasWidth, 49);
         this.drawSpriteAt(3, this.canvasWidth - this.getSpriteWidth(3) >> 1, this.centerY - 25, this.anchorTopLeft);
         this.popClip();
      }

      ++this.progress;
      if(this.progress > this.progressMax) {
         this.progress = this.progressMax;
      }

      this.graphics.setColor(150, 10, 10);
      // Bar width is the track width scaled by progress: progressMax 10, progress 4 and a
      // 128-pixel canvas give 108 * 4 / 10 = 43.
      this.drawRoundPrimitive(4, 9 + this.shakeX, this.gameHeight - 6 - this.fontHeight, (this.canvasWidth - 20) * this.progress / this.progressMax, this.fontHeight + 3, 8, 8);
      this.graphics.setColor(155, 155, 155);
      this.drawRoundPrimitive(3, 10 + this.shakeX, this.gameHeight - 5 - this.fontHeight, this.canvasWidth - 20, this.fontHeight + 3, 8, 8);
      if(this.canvasHeight > this.imageHeight(3) + 2) {
         this.drawSpriteAt(3, this.centerX, this.centerY, this.anchorCenter);
      }

      if(this.centerY - 25 > this.imageHeight(3) >> 1) {
         this.drawText(1, this.centerX, this.gameHeight - 3 - this.fontAscent, this.texts[8], 0);
      }

      this.flushFrame();
   }

   /**
    * Fills a panel in bgColor, one pixel narrower and shifted right, then outlines it in fgColor.
    */
   void drawPanel(int x, int y, int width, int height, int arcWidth, int arcHeight) {
      if(this.drawEnabled) {
         if(this.fontIndex == 0) {
            arcWidth = 0;
            arcHeight = 0;
         }

         // With fontIndex at 0, panels use square corners.
         if(arcWidth != 0 | arcHeight != 0) {
            this.graphics.setColor(this.bgColor);
            this.drawRoundPrimitive(4, x + 1, y, width - 1, height, arcWidth, arcHeight);
            this.graphics.setColor(this.fgColor);
            this.drawRoundPrimitive(3, x, y, width, height, arcWidth, arcHeight);
         } else {
            this.graphics.setColor(this.bgColor);
            this.drawPrimitive(2, x + 1, y, width - 1, height);
            this.graphics.setColor(this.fgColor);
            this.drawRoundPrimitive(3, x, y, width, height, 0, 0);
         }

      }
   }

   /**
    * Marks a pause for flushFrame and stops slot 1 if it is playing, recording it for showNotify
    * to restart; other slots are left as they are.
    */
   protected void hideNotify() {
      this.pauseRequested = true;
      if(this.players[1] != null && this.isPlayerStarted(1)) {
         this.stopSound(1);
         this.resumePlayer = 1;
      }

   }

   /**
    * True only when the "PR" store for the player code exists and holds at least one record.
    */
   boolean checkUnlocked() {
      RecordStore store;
      try {
         store = RecordStore.openRecordStore("PR" + this.playerCode, false);
      } catch (Exception e) {
         return false;
      }

      boolean registered;
      if(this.getRecordCount(store) == 0) {
         registered = false;
      } else {
         registered = true;
      }

      try {
         store.closeRecordStore();
      } catch (Exception e) {
         ;
      }

      return registered;
   }

   /**
    * Codes at or beyond plus or minus 100 are ignored because the flag arrays have 100 entries.
    */
   protected void keyPressed(int keyCode) {
      if(keyCode >= 100 | keyCode <= -100) {
         return;
      }

      if(keyCode >= 0) {
         this.keyStates[keyCode] = true;
      } else {
         this.softKeyStates[-keyCode] = true;
      }

   }

   /**
    * Same range filter as keyPressed; while keyReleaseEnabled is false, flags stay set.
    */
   protected void keyReleased(int keyCode) {
      if(keyCode >= 100 | keyCode <= -100) {
         return;
      }

      if(this.keyReleaseEnabled) {
         if(keyCode >= 0) {
            this.keyStates[keyCode] = false;
         } else {
            this.softKeyStates[-keyCode] = false;
         }

      }
   }

   /**
    * Builds the byte-wise lookup table for the reflected CRC-32 polynomial 0xEDB88320.
    */
   private void buildCrcTable() {
      for(int index = 0; index < 256; ++index) {
         long value = index;

         for(int bit = 0; bit < 8; ++bit) {
            if((value & 1L) != 0L) {
               value = 0xedb88320L ^ value >> 1;
            } else {
               value >>= 1;
            }
         }

         crcTable[index] = value;
      }

      this.crcReady = true;
   }

   /**
    * The first paint after a full-redraw request clears the whole physical screen and asks for
    * another repaint; then, when a frame is pending, it copies the back buffer to the centred
    * offset, draws any queued texts on large screens and empties the queue.
    */
   protected void paint(Graphics screen) {
      if(this.needsFullRedraw & this.repaintPending) {
         screen.setClip(0, 0, this.getWidth(), this.getHeight());
         screen.setColor(0, 0, 0);
         screen.fillRect(0, 0, this.getWidth(), this.getHeight());
         this.clearCanvas();
         screen.setColor(255, 255, 255);
         this.repaint();
         this.needsFullRedraw = false;
      }

      if(this.drawEnabled && this.repaintPending) {
         this.repaintPending = false;
         screen.drawImage(this.backBuffer, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
         if(this.largeScreen) {
            this.drawTexts(screen);
         }

         // The queue is emptied only after a frame was shown, so texts drawn during a skipped
         // frame are shown with the next one.
         this.textCount = 0;
      }
   }

   /**
    * Applies the font to the back buffer and sets fontAscent to half the font height, which
    * drawText uses to centre text vertically on y.
    */
   void setFont(int face, int style, int size) {
      this.font = Font.getFont(face, style, size);
      this.graphics.setFont(this.font);
      this.fontHeight = this.getFontHeight();
      this.fontAscent = this.fontHeight >> 1;
   }

   /**
    * Restarts the sound stopped by hideNotify, if any, then forgets it.
    */
   protected void showNotify() {
      try {
         if(this.resumePlayer > -1) {
            this.players[this.resumePlayer].start();
            this.resumePlayer = -1;
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Same Newton iteration as integerSqrtLong: value 10 gives 3 and value 17 gives 4.
    */
   static int sqrtFloor(long value) {
      if(value < 0L) {
         return 0;
      } else if(value < 3L) {
         return 1;
      } else {
         long base = value - 1L;
         long estimate = base;

         long previous;
         for(previous = 0L; estimate != previous; estimate = previous + base / previous + 1L >> 1) {
            previous = estimate;
         }

         return (int)estimate;
      }
   }

   /**
    * Table-driven CRC update over data[start] up to but not including data[end]; masking with 255
    * keeps the sign of negative bytes out of the table index.
    */
   private long updateCrc(long crc, byte[] data, int start, int end) {
      long value = crc;
      if(!this.crcReady) {
         this.buildCrcTable();
      }

      for(int pos = start; pos < end; ++pos) {
         value = crcTable[(int)((value ^ data[pos]) & 255L)] ^ value >> 8;
      }

      return value;
   }
}
