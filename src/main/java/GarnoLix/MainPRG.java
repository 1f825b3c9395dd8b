/*
 * Runs a pseudo-3D road racing game as a MIDlet. The constructor builds the GameCanvas and starts
 * a thread that runs startup, the main menu, a race in playGame and then the high-score table.
 * Each of these is a blocking screen loop whose frames end with checkPause and canvas.frameWait.
 * In each race frame, traffic is updated, then (when drawing is enabled) sky, parallax layers and
 * road are redrawn strip by strip from the horizon down, then steering and speed physics run, the
 * player car and HUD are drawn, and advanceSegment moves a ring of ten visible road segments
 * toward the player. onSegment runs at every half segment: it adds score, widens forks, fades the
 * sky and runs the stage-loading steps chosen by loadStep. Methods share state only through
 * fields, so helpers such as drawScaledSprite return their results in topX, topY, bottomX and
 * bottomY, and loadStage steps must run in ascending order because later steps use names and
 * images set by earlier ones.
 */
package GarnoLix;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.iMidlet;

public class MainPRG extends MIDlet implements Runnable {
    /**
     * Absolute values of lateralVelocity, speed, lateralPos and segmentDistance, refreshed each
     * frame together with the matching sign fields; lateralSign and speedSign also feed the next
     * frame's friction steps.
     */
    int lateralSpeedAbs;
    int speedAbs;
    int lateralPosAbs;
    int distanceAbs;
    /**
     * -1 brake, 0 coast, 1 accelerate; it survives between frames only in sticky mode or while a
     * crash blocks input.
     */
    int throttle;
    /**
     * One flag per traffic car image; each reload flips it, and a reload made while it is 0 loads
     * that car's palette file first.
     */
    int[] carPaletteFlags;
    /**
     * 1 makes the accelerate and brake keys toggle instead of acting only while held; stored as
     * option record 3 and clamped to 0 or 1 on load.
     */
    int stickyControls;
    /**
     * Set for the idle demo and again once the track passes step 116; the main loop then calls
     * driveAutomatically instead of handleInput.
     */
    boolean autoDrive;
    /**
     * Projected top and bottom points written by drawScaledSprite and drawProjectedSprite;
     * drawScenery and the road drawers read them right after a call to place barriers and record
     * car positions.
     */
    int topX;
    int bottomX;
    int topY;
    int bottomY;
    /**
     * steer divided by 2, 4 and 8, recomputed in drawPlayer to skew the stacked car sprites and
     * place brake lights and effects.
     */
    int steerHalf;
    int steerQuarter;
    int steerEighth;
    /**
     * Pitch threshold that the road drawers halve each time pitch reaches it; reset to pitch / 2
     * at the start of each frame.
     */
    int hillLimit;
    /**
     * Horizontal camera position passed to canvas.project for the player car; follows lateralPos /
     * 2 except during a flip crash.
     */
    int cameraX;
    /**
     * Set when the pause menu closes: the next race frame paints a flat sky, selectMusic reloads
     * its dashboard image, and runMenu returns 8.
     */
    boolean resumed;
    int sliceHeight;
    /**
     * Screen rows where the sky image starts and where the ground line lies; scenery and barriers
     * are clipped to rows below skyTop.
     */
    int skyTop;
    int groundTop;
    /**
     * Target sky colour from the latest createSky and its channels; the current* fields hold the
     * colour actually painted, which onSegment fades toward the target.
     */
    int skyColor;
    int skyBlue;
    int skyGreen;
    int currentSkyColor;
    int currentBlue;
    int currentGreen;
    int currentRed;
    int skyRed;
    /**
     * True while the road is split into two branches; forkLeft and forkRight are branch offsets
     * that grow to 50, forkDirection is 0 before a branch is chosen and ±1 after.
     */
    boolean forkRoad;
    int forkDirection;
    int forkRight;
    /**
     * Extra pixels between the road base and the ground line, set from the fork widths in
     * drawForkRoad and drained by onSegment afterwards.
     */
    int horizonOffset;
    int forkLeft;
    /**
     * Flips 0/1 every segment and seeds roadPhase each frame, so each segment keeps its stripe
     * image as the ring shifts.
     */
    int stripePhase;
    /**
     * Pixels between horizonY and the road base row; set to 10 for a race.
     */
    int roadBaseOffset;
    boolean showHint;
    boolean hairToggle;
    int hairCounter;
    int softKeyShadow;
    /**
     * Vertical jitter in pixels and the frames left for it; collisions and off-road driving set
     * shakeTime.
     */
    int shakeY;
    int shakeTime;
    /**
     * Per-slot car state. Slot 0 only uses carScreenX, for the player; slots 1 and 2 are the
     * traffic cars moved by updateCar. carImage 0 marks an empty slot and carDistance is the world
     * z distance ahead of the player.
     */
    boolean[] carDrawn;
    int[] carSpeed;
    int[] carImage;
    int[] carScreenX;
    int[] carLane;
    int[] carHeight;
    int[] carDistance;
    int brakeLightY;
    int brakeLightX;
    int hairX;
    int hairY;
    int farLayerWidth;
    int nearLayerWidth;
    int unusedCounter;
    /**
     * Flip animation position; the frame drawn is slot 34 + crashFrame / 256.
     */
    int crashFrame;
    /**
     * Stage count from 1 up to the finish at 6; stageNumber 6 always selects stage id 16.
     */
    int stageNumber;
    int menuIndex;
    int score;
    /**
     * Route-tree id of the current stage, which selects its graphics and bonus.
     */
    int stageId;
    GameCanvas canvas;
    boolean demoMode;
    int idleCounter;
    boolean skyReady;
    int bounceVelocity;
    int unusedIndex;
    /**
     * 1 once the course is completed; it switches the end text and stops the clock.
     */
    int finished;
    /**
     * Frames left to show the stage bonus; set to 12 when a bonus is added.
     */
    int bonusTimer;
    int prevPitch;
    int prevCurve;
    boolean quit;
    int barStep;
    boolean menuIntro;
    boolean blink;
    int blinkCounter;
    int recoverTime;
    boolean lastSlice;
    boolean newSegment;
    boolean accelLatch;
    boolean brakeLatch;
    /**
     * 0 while racing; once non-zero it counts HUD frames, forces braking and sets quit after 100.
     */
    int gameOverTimer;
    /**
     * 0 for screens wider than 150 pixels, 1 otherwise; it halves the projection scale and the
     * generated road image size.
     */
    int scaleShift;
    /**
     * True once the half-segment onSegment call of the current segment has run.
     */
    boolean halfSegment;
    int roadImageHeight;
    /**
     * Ring of ten visible segments, index 0 at the horizon and 9 nearest the player;
     * advanceSegment shifts it one place per segment.
     */
    int[] segmentHill;
    /**
     * Per-step track data from the track file, 130 entries.
     */
    int[] trackHill;
    int targetHill;
    /**
     * Vertical road offset, starting each frame from the newest segment's negated hill and walked
     * toward 0 row by row while drawing.
     */
    int pitch;
    String speedText;
    /**
     * Frames since the last name-entry key press; at 0 the key stops cycling letters.
     */
    int keyTimer;
    int[] segmentLeft;
    int[] trackLeft;
    int leftScenery;
    /**
     * Half-width of the drivable road in lateralPos units: 2200 normally, wider during a fork.
     */
    int roadLimit;
    /**
     * Steering lock; steerLeft and steerRight keep it within -16 to 16.
     */
    int steer;
    int steerDirection;
    /**
     * Race clock in frames; the HUD shows it divided by 8.
     */
    int timeLeft;
    int lateralVelocity;
    int speed;
    int lateralPos;
    int unusedSpeed;
    /**
     * Distance travelled into the current segment, consumed in 2000-unit steps by advanceSegment.
     */
    int segmentDistance;
    int unusedLimit;
    /**
     * Number of traffic car images and the length of the per-car arrays.
     */
    int carSlots;
    int nameLength;
    int menuCount;
    int scoreCount;
    int unusedValue;
    int rightClipWidth;
    String[] menuItems;
    boolean[] menuEnabled;
    int unusedState;
    /**
     * Screen column where the fork's left and right branch drawings meet.
     */
    int splitX;
    String[] scoreNames;
    /**
     * Digit key last pressed during name entry, or -1 when no letter is being cycled.
     */
    int lastKey;
    /**
     * lateralPos / 32 in pixels; the road and scenery are drawn shifted left by it.
     */
    int roadShift;
    /**
     * Road image slot being drawn, 62 or 63.
     */
    int roadImage;
    int roadX;
    int roadBaseY;
    int[] segmentRight;
    boolean skyDone;
    /**
     * 0 no crash, 1 airborne, 4 and above stopped and counting up to recovery after 10; crashType
     * 1 is a flip, 2 a dead stop.
     */
    int crashState;
    int[] trackRight;
    int rightScenery;
    int lateralSign;
    int speedSign;
    int lateralPosSign;
    int distanceSign;
    /**
     * Stage id reached at each stage number, read by drawRouteMap.
     */
    int[] route;
    int[] scoreValues;
    String scoreText;
    /**
     * Vertical offsets of the four stacked player sprites, derived from their image heights in
     * playGame.
     */
    int frameOffset0;
    int frameOffset1;
    int frameOffset2;
    int frameOffset3;
    int unusedTimer;
    /**
     * Frames of forced steering left after hitting a car, signed by the side the car was on.
     */
    int knockback;
    int skidJitter;
    int skidTime;
    int scrollDelta;
    boolean compactLayout;
    /**
     * 1 at the start, 9 once the start sequence releases the car, 10 after the first full segment;
     * 8 forces braking for the finish.
     */
    int racePhase;
    int savedLateral;
    boolean braking;
    /**
     * Segments left before the next track step.
     */
    int trackStepDelay;
    /**
     * Frames since the race start, counting up to 40.
     */
    int startTimer;
    int[] segmentCurve;
    int[] trackCurve;
    int targetCurve;
    int curveOffset;
    int crashType;
    int unusedOffset;
    boolean skidToggle;
    int softKeyColor;
    /**
     * Track steps taken in the current stage: 1-18 read the file, 19-20 are straight, 21-23 build
     * the fork or finish.
     */
    int stageSegment;
    /**
     * Current step index into the track arrays.
     */
    int trackIndex;
    String sceneryName1;
    String sceneryName2;
    String sceneryName3;
    String unusedName;
    String barName;
    Display display;
    /**
     * Menu logo zoom factor, grown each frame by runMenu.
     */
    int zoom;
    int sliceTop;
    int segmentX;
    int unusedX;
    int sliceLimit;
    int unusedSlice;
    String leftFillName;
    String rightFillName;
    String farLayerName;
    String nearLayerName;
    /**
     * Segment being drawn, counted from the horizon.
     */
    int segmentIndex;
    int roadPhase;
    int carIndex;
    /**
     * Length of one segment in world z units; segmentDistance, segmentZ and car distances share
     * these units.
     */
    int segmentLength;
    /**
     * Next loadStage step; 16 means fully loaded, and values of 0 and below count up as a delay
     * before loading starts.
     */
    int loadStep;
    int groundStyle;
    int skyStyle;
    String soundExt = "";
    String soundMime = "";
    Thread thread;
    int unusedLeft;
    int unusedWidth;
    int farScroll;
    int nearScroll;
    int barLeftX;
    int unusedLevel;
    int barRightX;
    int unusedTop;
    int unusedHeight;
    int farLayerY;
    int barLeftY;
    int sliceY;
    int barY;
    int crashHeight;
    int sliceIndex;
    int segmentZ;

    /**
     * Sets the fields to their starting values, then creates the canvas and display and starts the
     * thread. The thread object is made earlier but started only after canvas exists, because
     * run() goes straight into startup(), which uses canvas.
     */
    public MainPRG() {
        resumed = false;
        demoMode = false;
        skyDone = true;
        quit = false;
        autoDrive = false;
        skyReady = false;
        newSegment = true;
        throttle = 0;
        stickyControls = 0;
        accelLatch = true;
        brakeLatch = true;
        menuIntro = true;
        zoom = 1;
        keyTimer = 0;
        lastKey = 0;
        nameLength = 3;
        roadBaseOffset = 0;
        softKeyColor = 0;
        softKeyShadow = 0;
        idleCounter = 0;
        carIndex = 1;
        skyTop = 0;
        steerHalf = 0;
        steerQuarter = 0;
        steerEighth = 0;
        loadStep = 1;
        farLayerY = 0;
        farScroll = 0;
        nearScroll = 0;
        segmentZ = 0;
        roadShift = 0;
        roadPhase = 0;
        unusedLevel = 0;
        sliceY = 0;
        roadX = 0;
        roadBaseY = 0;
        roadImage = 0;
        hillLimit = 0;
        roadImageHeight = 0;
        sliceIndex = 0;
        sliceHeight = 0;
        segmentIndex = 0;
        curveOffset = 0;
        prevCurve = 0;
        pitch = 0;
        prevPitch = 0;
        sliceTop = 0;
        savedLateral = 0;
        unusedOffset = 0;
        roadLimit = 0;
        splitX = 0;
        rightClipWidth = 0;
        farLayerWidth = 0;
        nearLayerWidth = 0;
        lastSlice = false;
        speedText = "";
        scoreCount = 6;
        score = 0;
        route = new int[7];
        scoreValues = new int[scoreCount + 1];
        scoreNames = new String[scoreCount + 1];
        forkRoad = true;
        forkDirection = 0;
        forkRight = 0;
        forkLeft = 0;
        horizonOffset = 0;
        groundTop = 0;
        carPaletteFlags = new int[4];
        unusedIndex = 0;
        unusedCounter = 0;
        barStep = 0;
        groundStyle = 0;
        skyStyle = 0;
        sceneryName1 = "";
        sceneryName2 = "";
        sceneryName3 = "";
        unusedName = "";
        farLayerName = "";
        nearLayerName = "";
        barName = "";
        leftFillName = "";
        rightFillName = "";
        carSlots = 4;
        scaleShift = 0;
        unusedSpeed = 0;
        crashFrame = 0;
        bounceVelocity = 0;
        crashHeight = 0;
        crashState = 0;
        crashType = 0;
        trackStepDelay = 0;
        timeLeft = 0;
        gameOverTimer = 0;
        finished = 0;
        bonusTimer = 0;
        recoverTime = 0;
        skyColor = 0;
        skyRed = 0;
        skyGreen = 0;
        skyBlue = 0;
        currentSkyColor = 0;
        currentRed = 0;
        currentGreen = 0;
        currentBlue = 0;
        hairToggle = true;
        thread = new Thread(this);
        compactLayout = false;
        showHint = false;
        halfSegment = false;
        braking = false;
        hairCounter = 0;
        unusedTimer = 0;
        knockback = 0;
        shakeY = 0;
        shakeTime = 0;
        skidJitter = 0;
        skidTime = 0;
        scrollDelta = 0;
        skidToggle = false;
        segmentLength = 2000;
        stripePhase = 1;
        stageSegment = 0;
        trackIndex = 0;
        lateralVelocity = 0;
        lateralSign = 0;
        lateralSpeedAbs = 0;
        speed = 0;
        speedSign = 0;
        speedAbs = 0;
        lateralPos = 0;
        lateralPosSign = 0;
        lateralPosAbs = 0;
        segmentDistance = 0;
        distanceSign = 0;
        distanceAbs = 0;
        cameraX = 0;
        steer = 0;
        steerDirection = 0;
        unusedLimit = 5;
        unusedState = 0;
        carScreenX = new int[carSlots];
        carLane = new int[carSlots];
        carHeight = new int[carSlots];
        carDistance = new int[carSlots];
        carSpeed = new int[carSlots];
        carImage = new int[carSlots];
        carDrawn = new boolean[carSlots];
        unusedLeft = 0;
        unusedTop = 0;
        unusedWidth = 0;
        unusedHeight = 0;
        segmentX = 0;
        sliceLimit = 0;
        unusedX = 0;
        unusedSlice = 0;
        trackCurve = new int[130];
        trackHill = new int[130];
        trackLeft = new int[130];
        trackRight = new int[130];
        segmentLeft = new int[10];
        segmentRight = new int[10];
        segmentHill = new int[10];
        segmentCurve = new int[10];
        targetHill = 0;
        targetCurve = 0;
        leftScenery = 0;
        rightScenery = 0;
        frameOffset0 = 0;
        frameOffset1 = 0;
        frameOffset2 = 0;
        frameOffset3 = 0;
        brakeLightY = 0;
        brakeLightX = 0;
        hairX = 0;
        hairY = 0;
        menuItems = new String[10];
        menuEnabled = new boolean[10];
        menuCount = 2;
        menuIndex = 1;
        unusedValue = 0;
        blinkCounter = 0;
        blink = false;
        startTimer = 0;
        racePhase = 0;
        if (canvas == null) {
            canvas = new GameCanvas();
            display = Display.getDisplay(this);
            thread.start();
        }
    }

    /**
     * While no crash is in progress and shakeTime is positive, each frame picks a fresh vertical
     * jitter of canvas.random(3) - 1; drawPlayer adds shakeY to the car's y.
     */
    void updateShake() {
        if (crashState == 0 && shakeTime > 0) {
            shakeTime--;
            shakeY = canvas.random(3) - 1;
        }
    }

    // Phone-keypad text entry: repeated presses of a digit key cycle through its letters
    public String editName(String name) {
        // The name is split into all-but-last and last character: a repeated press of the same key
        // replaces the last character, while a different key appends a new one.
        String head = "";
        String last = "";
        // A key stays current for keyDelay frames; when keyTimer reaches 0, lastKey becomes -1, so
        // the next press of the same digit appends instead of cycling.
        int keyDelay = 10;
        canvas.keyReleaseEnabled = false;
        int length = name.length();
        if (length > 0) {
            head = name.substring(0, length - 1);
            last = name.substring(length - 1, length);
        }
        // keyTimer keeps counting down to -10 and stops there, so the reset at 0 happens once per
        // press.
        if (keyTimer > -10) {
            keyTimer--;
            if (keyTimer == 0) {
                lastKey = -1;
            }
        }
        // 48 is the MIDP key code for keypad '0'. A fresh press appends a space; a repeat toggles
        // the last character between space and '0'.
        if (canvas.isKeyDown(48)) {
            canvas.clearKey(48);
            keyTimer = keyDelay;
            if (lastKey != 0) {
                lastKey = 0;
                return head + last + " ";
            }
            if (last.compareTo(" ") == 0) {
                return head + "0";
            }
            return head + " ";
        }
        // Keypad '1' cycles the last character through '.', '1' and space, back to '.'.
        if (canvas.isKeyDown(49)) {
            canvas.clearKey(49);
            keyTimer = keyDelay;
            if (lastKey != 1) {
                lastKey = 1;
                return head + last + ".";
            }
            if (last.compareTo(".") == 0) {
                return head + "1";
            }
            if (last.compareTo("1") == 0) {
                return head + " ";
            }
            return head + ".";
        }
        // Keypad '2' cycles A, B, C, 2, Ç, back to A. Example: for name "AB", a press with lastKey
        // 2 returns "AC", but with lastKey 3 it returns "ABA".
        if (canvas.isKeyDown(50)) {
            canvas.clearKey(50);
            keyTimer = keyDelay;
            if (lastKey != 2) {
                lastKey = 2;
                return head + last + "A";
            }
            if (last.compareTo("A") == 0) {
                return head + "B";
            }
            if (last.compareTo("B") == 0) {
                return head + "C";
            }
            if (last.compareTo("C") == 0) {
                return head + "2";
            }
            if (last.compareTo("2") == 0) {
                return head + "\u00c7";
            }
            return head + "A";
        }
        if (canvas.isKeyDown(51)) {
            canvas.clearKey(51);
            keyTimer = keyDelay;
            if (lastKey != 3) {
                lastKey = 3;
                return head + last + "D";
            }
            if (last.compareTo("D") == 0) {
                return head + "E";
            }
            if (last.compareTo("E") == 0) {
                return head + "F";
            }
            if (last.compareTo("F") == 0) {
                return head + "3";
            }
            return head + "D";
        }
        if (canvas.isKeyDown(52)) {
            canvas.clearKey(52);
            keyTimer = keyDelay;
            if (lastKey != 4) {
                lastKey = 4;
                return head + last + "G";
            }
            if (last.compareTo("G") == 0) {
                return head + "H";
            }
            if (last.compareTo("H") == 0) {
                return head + "I";
            }
            if (last.compareTo("I") == 0) {
                return head + "4";
            }
            return head + "G";
        }
        if (canvas.isKeyDown(53)) {
            canvas.clearKey(53);
            keyTimer = keyDelay;
            if (lastKey != 5) {
                lastKey = 5;
                return head + last + "J";
            }
            if (last.compareTo("J") == 0) {
                return head + "K";
            }
            if (last.compareTo("K") == 0) {
                return head + "L";
            }
            if (last.compareTo("L") == 0) {
                return head + "5";
            }
            return head + "J";
        }
        // Keypad '6' also cycles through Ñ after its digit, like '2' does with Ç.
        if (canvas.isKeyDown(54)) {
            canvas.clearKey(54);
            keyTimer = keyDelay;
            if (lastKey != 6) {
                lastKey = 6;
                return head + last + "M";
            }
            if (last.compareTo("M") == 0) {
                return head + "N";
            }
            if (last.compareTo("N") == 0) {
                return head + "O";
            }
            if (last.compareTo("O") == 0) {
                return head + "6";
            }
            if (last.compareTo("6") == 0) {
                return head + "\u00d1";
            }
            return head + "M";
        }
        // Keypad '7' and '9' carry four letters each before their digit.
        if (canvas.isKeyDown(55)) {
            canvas.clearKey(55);
            keyTimer = keyDelay;
            if (lastKey != 7) {
                lastKey = 7;
                return head + last + "P";
            }
            if (last.compareTo("P") == 0) {
                return head + "Q";
            }
            if (last.compareTo("Q") == 0) {
                return head + "R";
            }
            if (last.compareTo("R") == 0) {
                return head + "S";
            }
            if (last.compareTo("S") == 0) {
                return head + "7";
            }
            return head + "P";
        }
        if (canvas.isKeyDown(56)) {
            canvas.clearKey(56);
            keyTimer = keyDelay;
            if (lastKey != 8) {
                lastKey = 8;
                return head + last + "T";
            }
            if (last.compareTo("T") == 0) {
                return head + "U";
            }
            if (last.compareTo("U") == 0) {
                return head + "V";
            }
            if (last.compareTo("V") == 0) {
                return head + "8";
            }
            return head + "T";
        }
        if (canvas.isKeyDown(57)) {
            canvas.clearKey(57);
            keyTimer = keyDelay;
            if (lastKey != 9) {
                lastKey = 9;
                return head + last + "W";
            }
            if (last.compareTo("W") == 0) {
                return head + "X";
            }
            if (last.compareTo("X") == 0) {
                return head + "Y";
            }
            if (last.compareTo("Y") == 0) {
                return head + "Z";
            }
            if (last.compareTo("Z") == 0) {
                return head + "9";
            }
            return head + "W";
        }
        // Left deletes the last character; a name of one character or none becomes empty.
        if (canvas.isLeft()) {
            canvas.clearLeft();
            lastKey = -1;
            if (length > 1) {
                return name.substring(0, length - 1);
            }
            return "";
        }
        // Right appends a space to move the cursor on, but only while the name is shorter than
        // nameLength; the padded literal is cut to length + 1 characters.
        if (canvas.isRight()) {
            canvas.clearRight();
            lastKey = -1;
            if (length < nameLength) {
                return (name + "                          ").substring(0, length + 1);
            }
        }
        // When no handled key is down, the name comes back unchanged.
        return name;
    }

    /**
     * A traffic car counts as hit when it is between 500 and 1500 units ahead and its last drawn
     * screen x is within 32 pixels of the player's. The car is then placed at 1500 with the
     * player's speed, and the player's speed halves, e.g. 1000 to 500. knockback becomes ±4 toward
     * the car's side, which makes applyKnockback steer away. A skid starts if the speed stays
     * above 10.
     */
    void checkCollision(int car) {
        if (carDistance[car] > 500 && carDistance[car] < 1500 && carImage[car] != 0
                && canvas.abs(carScreenX[car] - carScreenX[0]) < 32) {
            carDistance[car] = 1500;
            carSpeed[car] = speed;
            speed >>= 1;
            knockback = canvas.sign(carScreenX[car] - carScreenX[0]) << 2;
            shakeTime = 5;
            if (speed > 10) {
                skidTime = 5;
            }
        }
    }

    /**
     * Before step 117, speed closes a quarter of its gap to 1200 each frame (400 gains 200). At
     * step 117 the target is 900, with a skid. From step 118, while in the first half of a segment
     * and not yet finished, the car stops and the game-over countdown starts. Steering keeps
     * lateralPos within ±500 and otherwise lets steer fall to 0.
     */
    void driveAutomatically() {
        if (trackIndex < 117) {
            speed += 1200 - speed >> 2;
        } else if (trackIndex < 118) {
            speed += 900 - speed >> 2;
            skidTime = 2;
        } else if (trackIndex >= 118 & !halfSegment & finished == 0) {
            speed = 0;
            lateralPos = 0;
            scrollDelta = 0;
            gameOverTimer = 1;
            finished = 1;
        }
        if (lateralPos > 500) {
            steerLeft();
        } else if (lateralPos < -500) {
            steerRight();
        } else {
            steer = 0;
        }
    }

    /**
     * Removes 45 speed units per frame, against the 25 accelerate adds; the braking flag lights
     * the brake lamps and the main loop clears it before input each frame.
     */
    void brake() {
        speed -= 45;
        if (speed > 10) {
            skidTime = 2;
        }
        braking = true;
    }

    /**
     * Reads the keypad for steering and throttle. Without sticky controls, a key acts only while
     * held; with sticky controls, each new press toggles accelerate or brake.
     */
    void handleInput() {
        // Reset each frame; steerLeft or steerRight set it, so 0 below means no steering key and
        // the wheel recentres.
        steerDirection = 0;
        // Steering only works while moving: Right or keypad 6 steers right, Left or keypad 5
        // steers left.
        if (speed > 1) {
            if (canvas.isRight() | canvas.isKeyDown(54)) {
                steerRight();
            } else if (canvas.isLeft() | canvas.isKeyDown(53)) {
                steerLeft();
            }
        }
        if (steerDirection == 0) {
            // Recentres steer by 4 per frame while its size exceeds 4, then by 2.
            if (canvas.abs(steer) > 4) {
                steer -= canvas.sign(steer) << 2;
            } else {
                steer -= canvas.sign(steer) << 1;
            }
        }
        // Throttle input is ignored during a crash, so throttle keeps its value until recovery
        // resets it.
        if (crashState == 0) {
            // In held mode throttle is cleared each frame before the keys are read, so releasing a
            // key stops accelerating.
            if (stickyControls != 1) {
                throttle = 0;
            }
            // Accelerating needs racePhase past 8 (start sequence done) and no game-over
            // countdown; Up, keypad 2 and keypad 4 accelerate.
            if (gameOverTimer == 0 & racePhase > 8) {
                if (stickyControls != 1) {
                    if (canvas.isUp() | canvas.isKeyDown(50) | canvas.isKeyDown(52)) {
                        throttle = 1;
                    }
                } else {
                    if (canvas.isUp() | canvas.isKeyDown(50) | canvas.isKeyDown(52)) {
                        // accelLatch lets one press toggle only once; it re-arms when no
                        // accelerate key is down.
                        if (accelLatch) {
                            if (throttle != 1) {
                                throttle = 1;
                            } else {
                                throttle = 0;
                            }
                            accelLatch = false;
                        }
                    } else {
                        accelLatch = true;
                    }
                }
            }
            // Braking input is skipped during a collision knockback. A running game-over countdown
            // or racePhase 8 brakes as if the key were held; Down and keypad 1 brake.
            if (knockback == 0) {
                if (stickyControls != 1) {
                    if (gameOverTimer != 0 | canvas.isDown() | canvas.isKeyDown(49) | racePhase == 8) {
                        throttle = -1;
                    }
                } else {
                    if (gameOverTimer != 0 | canvas.isDown() | canvas.isKeyDown(49) | racePhase == 8) {
                        if (brakeLatch) {
                            if (throttle != -1) {
                                throttle = -1;
                            } else {
                                throttle = 0;
                            }
                            brakeLatch = false;
                        }
                    } else {
                        brakeLatch = true;
                    }
                }
            }
            // When accelerate and brake are both requested in one frame, the brake block above has
            // already overwritten throttle with -1, so braking wins.
            if (throttle == 1) {
                accelerate();
            }
            if (throttle == -1) {
                brake();
            }
        }
    }

    void accelerate() {
        speed += 25;
    }

    /**
     * Adds 8 units of left lock per call and pins at -16: from 0, two frames reach -16.
     */
    void steerLeft() {
        if (steer > -16) {
            steer -= 8;
        } else {
            steer = -16;
        }
        steerDirection = -1;
    }

    void steerRight() {
        if (steer < 16) {
            steer += 8;
        } else {
            steer = 16;
        }
        steerDirection = 1;
    }

    /**
     * Tiles barrier sprite 18 inward from the two edge x values that drawScenery stored, one
     * sprite width (barStep, set at load step 12) per step from each side, until the ends meet;
     * the clip keeps it below skyTop.
     */
    void drawBarrier() {
        canvas.graphics.setClip(0, skyTop, canvas.canvasWidth, canvas.canvasHeight - skyTop);
        while (barLeftX < barRightX) {
            canvas.drawSpriteAt(18, barRightX, barY, canvas.anchorMidRight);
            canvas.drawSpriteAt(18, barLeftX, barY, canvas.anchorMidLeft);
            barLeftX += barStep;
            barRightX -= barStep;
        }
    }

    /**
     * Draws the player car as four sprites (slots 30 to 33) around canvas.projX from the
     * projection done just before in drawPlayer. The first is shifted right by shift and the last
     * two left by shift and rearShift, so steering skews the body. Each sprite uses its frame
     * offset, and the centre x is kept in carScreenX[0] for checkCollision.
     */
    void drawCar(int shift, int rearShift, int y) {
        canvas.drawSpriteAt(30, canvas.projX + shift, y + frameOffset0, canvas.anchorCenter);
        canvas.drawSpriteAt(31, canvas.projX, y + frameOffset1, canvas.anchorCenter);
        canvas.drawSpriteAt(32, canvas.projX - shift, y + frameOffset2, canvas.anchorCenter);
        canvas.drawSpriteAt(33, canvas.projX - rearShift, y + frameOffset3, canvas.anchorCenter);
        carScreenX[0] = canvas.projX;
    }

    // Draws the road while it splits into two branches
    void drawForkRoad() {
        // Before a branch is chosen, the horizon drops by half the fork width and the split stays
        // at the road centre. Once chosen, the drop is 3/4 of that side's width and the split
        // moves with it: with forkDirection > 0 and forkLeft 40, splitX sits 10 pixels right of
        // the centre (centerX0 - roadShift - (40 - 50)).
        if (forkDirection == 0) {
            horizonOffset = forkRight >> 1;
            splitX = canvas.centerX0 - roadShift;
        } else if (forkDirection > 0) {
            horizonOffset = (forkLeft >> 1) + (forkLeft >> 2);
            splitX = canvas.centerX0 - roadShift - (forkLeft - 50);
        } else if (forkDirection < 0) {
            horizonOffset = (forkRight >> 1) + (forkRight >> 2);
            splitX = canvas.centerX0 - roadShift + (forkRight - 50);
        }
        // Width of the right-hand clip, so the two branch draws together cover the whole screen
        // width.
        rightClipWidth = canvas.canvasWidth - splitX;
        // Walks the road image row by row like drawRoad, but draws each strip twice, once per
        // branch.
        sliceTop = sliceY + sliceIndex;
        lastSlice = false;
        while (!lastSlice) {
            sliceIndex++;
            lastSlice = sliceIndex >= roadImageHeight | sliceIndex + sliceY >= canvas.canvasHeight;
            if (sliceIndex >= sliceLimit | lastSlice) {
                newSegment = true;
                segmentZ -= segmentLength;
                canvas.project(0, 0, segmentZ);
                roadPhase = 1 - roadPhase;
                roadImage = 62 + roadPhase;
                segmentX = canvas.projX;
                sliceLimit = canvas.projY - canvas.horizonY - roadBaseOffset;
                segmentIndex++;
            }
            sliceY = roadBaseY - pitch;
            prevCurve = curveOffset;
            // Curve and pitch are each stepped twice per row here, so the branches straighten and
            // level about twice as fast per row as the plain road; this first curve step
            // approximates 7/8 with three shifts.
            curveOffset = (curveOffset >> 3) + (curveOffset >> 2) + (curveOffset >> 1) - canvas.sign(curveOffset);
            prevPitch = pitch;
            if (canvas.abs(pitch) <= canvas.abs(hillLimit)) {
                hillLimit = pitch >> 1;
            } else {
                pitch -= canvas.sign(pitch);
            }
            sliceY = roadBaseY - pitch;
            prevCurve = curveOffset;
            curveOffset = (7 * curveOffset >> 3) - canvas.sign(curveOffset);
            prevPitch = pitch;
            if (canvas.abs(pitch) <= canvas.abs(hillLimit)) {
                hillLimit = pitch >> 1;
            } else {
                pitch -= canvas.sign(pitch);
            }
            if (prevCurve != curveOffset | prevPitch != pitch | lastSlice) {
                sliceHeight = sliceIndex + sliceY - sliceTop;
                // The same road image is drawn on each side of splitX: the left copy is shifted by
                // -forkLeft and bent by +curveOffset, the right copy is shifted by +forkRight with
                // the curve mirrored.
                canvas.graphics.setClip(0, sliceTop, splitX, sliceHeight);
                canvas.drawSpriteAt(roadImage, roadX + curveOffset - forkLeft, sliceY, canvas.anchorBottomCenter);
                canvas.graphics.setClip(splitX, sliceTop, rightClipWidth, sliceHeight);
                canvas.drawSpriteAt(roadImage, roadX - curveOffset + forkRight, sliceY, canvas.anchorBottomCenter);
                carIndex = 1;
                while (carIndex <= 2) {
                    if (carImage[carIndex] != 0 && !carDrawn[carIndex]
                            && carDistance[carIndex] > segmentZ + segmentLength | lastSlice) {
                        carDrawn[carIndex] = true;
                        canvas.graphics.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
                        // Cars in negative lanes go on the left branch and the rest on the right,
                        // using that branch's curve and shift.
                        if (carLane[carIndex] < 0) {
                            drawScaledSprite(carImage[carIndex], prevCurve - roadShift - forkLeft, -prevPitch,
                                    carLane[carIndex], carHeight[carIndex], carDistance[carIndex], 3);
                        } else {
                            drawScaledSprite(carImage[carIndex], -prevCurve - roadShift + forkRight, -prevPitch,
                                    carLane[carIndex], carHeight[carIndex], carDistance[carIndex], 3);
                        }
                        carScreenX[carIndex] = topX + bottomX >> 1;
                    }
                    carIndex++;
                }
                if (newSegment && segmentIndex < 9 && !forkRoad) {
                    drawScenery(segmentZ + segmentLength);
                }
                newSegment = false;
                sliceTop = sliceY + sliceIndex;
            }
        }
    }

    /**
     * Draws the road from the horizon down by walking the road image one row (sliceIndex) at a
     * time. When sliceIndex passes sliceLimit, the next segment boundary is projected 2000 units
     * nearer, giving a new sliceLimit and swapping between road images 62 and 63 for alternating
     * stripes. Rows are batched: a clipped strip is drawn only when curve, pitch or segment
     * changes, and that segment's traffic and scenery are drawn with it, so nearer strips overdraw
     * farther objects.
     */
    void drawRoad() {
        // sliceTop is the first screen row not yet covered by a drawn strip.
        sliceTop = sliceY + sliceIndex;
        lastSlice = false;
        while (!lastSlice) {
            sliceIndex++;
            // Stops at the last row of the road image or the bottom of the screen, whichever comes
            // first.
            lastSlice = sliceIndex >= roadImageHeight | sliceIndex + sliceY >= canvas.canvasHeight;
            // sliceLimit starts at 0 each frame, so the first row immediately sets up the first
            // segment.
            if (sliceIndex >= sliceLimit | lastSlice) {
                newSegment = true;
                segmentZ -= segmentLength;
                canvas.project(0, 0, segmentZ);
                roadPhase = 1 - roadPhase;
                roadImage = 62 + roadPhase;
                segmentX = canvas.projX;
                // The segment ends at the row, counted from the road base, where its near boundary
                // projects.
                sliceLimit = canvas.projY - canvas.horizonY - roadBaseOffset;
                segmentIndex++;
            }
            sliceY = roadBaseY - pitch;
            prevCurve = curveOffset;
            // Example: curveOffset 64 becomes 55, then 47, so bends flatten toward the bottom of
            // the screen and the nearest road is almost straight.
            curveOffset = (7 * curveOffset >> 3) - canvas.sign(curveOffset);
            prevPitch = pitch;
            // pitch drops one per row toward 0; each time it reaches hillLimit, that row keeps it
            // and hillLimit halves. From pitch 8 with hillLimit 4 the rows give 7, 6, 5, 4, then 4
            // again with hillLimit 2.
            if (canvas.abs(pitch) <= canvas.abs(hillLimit)) {
                hillLimit = pitch >> 1;
            } else {
                pitch -= canvas.sign(pitch);
            }
            if (prevCurve != curveOffset | prevPitch != pitch | newSegment) {
                // The clip covers rows from sliceTop to the current row, so the road image drawn
                // at sliceY shows only this band.
                canvas.graphics.setClip(0, sliceTop, canvas.canvasWidth, sliceY + sliceIndex - sliceTop);
                canvas.drawSpriteAt(roadImage, roadX + curveOffset, sliceY, canvas.anchorBottomCenter);
                carIndex = 1;
                while (carIndex <= 2) {
                    // Because | binds tighter than &&, a car with an image that is not yet drawn
                    // is drawn once its distance lies beyond this segment's far edge (segmentZ +
                    // segmentLength), or at the last slice; carDrawn keeps it to once per frame.
                    if (carImage[carIndex] != 0 && !carDrawn[carIndex]
                            && carDistance[carIndex] > segmentZ + segmentLength | lastSlice) {
                        carDrawn[carIndex] = true;
                        canvas.graphics.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
                        drawScaledSprite(carImage[carIndex], prevCurve - roadShift, -prevPitch, carLane[carIndex],
                                carHeight[carIndex], carDistance[carIndex], 3);
                        // Midpoint of the car's projected sprite, kept for checkCollision.
                        carScreenX[carIndex] = topX + bottomX >> 1;
                    }
                    carIndex++;
                }
                // Scenery for the first nine segments is drawn where each new segment begins, at
                // that segment's far edge.
                if (newSegment && segmentIndex < 9) {
                    drawScenery(segmentZ + segmentLength);
                }
                newSegment = false;
                sliceTop = sliceY + sliceIndex;
            }
        }
    }

    /**
     * Same tiling as drawBarrier, but each inward pair is one pixel lower than the last, so the
     * barrier slopes down toward the middle.
     */
    void drawBarrierSloped() {
        canvas.graphics.setClip(0, skyTop, canvas.canvasWidth, canvas.canvasHeight - skyTop);
        while (barLeftX < barRightX) {
            canvas.drawSpriteAt(18, barRightX, barY, canvas.anchorMidRight);
            canvas.drawSpriteAt(18, barLeftX, barY, canvas.anchorMidLeft);
            barLeftX += barStep;
            barRightX -= barStep;
            barY++;
        }
    }

    /**
     * Pads to six digits: 42 gives "000000042", whose last six characters are "000042". Negative
     * values show as zeros, and values above 999999 keep only their last six digits.
     */
    String formatScore(int value) {
        if (value < 0) {
            value = 0;
        }
        String padded = "000000" + value;
        return padded.substring(padded.length() - 6, padded.length());
    }

    void updateCar(int car) {
        // Beyond 20000 units ahead a car is clamped there and hidden.
        if (carDistance[car] >= 20001) {
            carDistance[car] = 20001;
            carImage[car] = 0;
        } else if (carDistance[car] < 1000) {
            carImage[car] = 0;
            if (canvas.random(16 - stageId << 2) == 0 & stageNumber < 6) {
                // New speed is 250 plus 8 times canvas.random(10).
                carSpeed[car] = 250 + (canvas.random(10) << 3);
                // It respawns 20000 units ahead only when the player is faster, so the player
                // closes on it from behind.
                if (speed > carSpeed[car]) {
                    carDistance[car] = 20000;
                    if (autoDrive) {
                        // In automatic driving, cars take only the outer lanes at ±2100, clear of
                        // the ±500 band driveAutomatically holds; otherwise the lane is 2100 times
                        // (canvas.random(3) - 1).
                        carLane[car] = 2100 * canvas.sign((canvas.random(2) << 1) - 1);
                    } else {
                        carLane[car] = 2100 * (canvas.random(3) - 1);
                    }
                    carHeight[car] = 200;
                    // The image is slot 20 plus canvas.random(carSlots); those slots hold the
                    // car_02 to car_05 images.
                    carImage[car] = 20 + canvas.random(carSlots);
                }
            }
        }
        // Speeds over 500 lose half the excess each frame: 700 becomes 600.
        if (carSpeed[car] > 500) {
            carSpeed[car] -= carSpeed[car] - 500 >> 1;
        }
        // During a crash, cars slower than 500 gain 10 per frame.
        if (crashState > 0 && carSpeed[car] < 500) {
            carSpeed[car] += 10;
        }
        // Distance changes by the speed difference, so a car slower than the player comes nearer.
        carDistance[car] += carSpeed[car] - speed;
        checkCollision(car);
    }

    /**
     * blink is true for 3 frames out of every 6; the counter wraps after 1000.
     */
    void updateBlink() {
        blinkCounter++;
        blink = blinkCounter % 6 < 3;
        if (blinkCounter > 1000) {
            blinkCounter = 0;
        }
    }

    void drawHud() {
        canvas.pushClip();
        canvas.graphics.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
        canvas.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // The route map sits right of the stage label drawn below it.
        drawRouteMap(5 + canvas.stringWidth(canvas.texts[11] + ":"), 5 + canvas.fontHeight);
        canvas.graphics.setColor(255, 255, 255);
        // Time is drawn while positive and blinks once it runs out; it shows timeLeft / 8, so 965
        // shows 120.
        if (timeLeft < 1 & blink | timeLeft > 0) {
            canvas.drawText(0, canvas.canvasWidth - 2, 5 + canvas.fontHeight,
                    canvas.texts[30] + ":" + (timeLeft >> 3) + " ", -1);
        }
        canvas.drawText(0, 5, 5 + canvas.fontHeight, canvas.texts[11] + ":", 1);
        canvas.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        canvas.drawText(0, canvas.centerX, canvas.canvasHeight >> 2, canvas.texts[31] + ": " + scoreText, 0);
        // Running out of time or a set gameOverTimer starts the end countdown, and after 100 HUD
        // frames quit ends the race loop. finished == 1 means the course was completed and shows
        // texts[19] blinking; otherwise texts[4] shows.
        if (timeLeft < 1 | gameOverTimer != 0) {
            gameOverTimer++;
            if (gameOverTimer > 100) {
                quit = true;
            }
            canvas.graphics.setColor(255, 255, 255);
            if (finished == 1) {
                if (blink) {
                    canvas.drawText(0, canvas.centerX, canvas.centerY, canvas.texts[19], 0);
                }
            } else {
                canvas.drawText(0, canvas.centerX, canvas.centerY, canvas.texts[4], 0);
            }
        }
        canvas.graphics.setColor(255, 50, 0);
        // A stage load is in progress while loadStep is below 16.
        if (loadStep < 16) {
            canvas.drawText(0, canvas.centerX, canvas.centerY - canvas.fontAscent, canvas.texts[8], 0);
        }
        // loadStage sets bonusTimer to 12 when it adds the stage bonus, so the bonus of stageId ×
        // 256 shows for 12 frames; stageId 3 shows "+768".
        if (bonusTimer-- > 0) {
            canvas.drawText(0, canvas.centerX, canvas.centerY + canvas.fontHeight, "+" + (stageId << 8), 0);
        }
        canvas.setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Speed units divided by 5 give the km/h shown: speed 1200 shows 240.
        speedText = "Km/h:" + speed / 5;
        canvas.drawText(1, 2, canvas.canvasHeight - canvas.fontAscent - 2, speedText, 1);
        // In demo mode the HUD also counts frames: after 350 it shows the splash sprite, and after
        // 450 it ends the demo.
        if (demoMode) {
            idleCounter++;
            if (idleCounter > 350) {
                canvas.drawSpriteAt(3, canvas.centerX, canvas.centerY, canvas.anchorCenter);
            } else {
                canvas.drawText(0, canvas.centerX, canvas.centerY, "Demo Mode", 0);
            }
            if (idleCounter > 450) {
                quit = true;
            }
        }
        canvas.popClip();
    }

    /**
     * Draws the roadside objects of the segment at segmentIndex at world depth z. A positive side
     * value selects image slot 10 + value, drawn at x ±4700, and the projected edges become
     * barrier end points. -1 on both sides marks the start gate: images 11 to 13, a flag that
     * switches from slot 16 to 17 at startTimer 30, and a sloped barrier. After racePhase 9, only
     * the plain barrier is drawn, for segments past index 2 whose sides are both 1.
     */
    void drawScenery(int z) {
        canvas.graphics.setClip(0, skyTop, canvas.canvasWidth, canvas.canvasHeight - skyTop);
        // Slots that the current stage leaves unloaded are null and skipped.
        if (canvas.images[10 + segmentLeft[segmentIndex]] != null && segmentLeft[segmentIndex] > 0) {
            drawScaledSprite(10 + segmentLeft[segmentIndex], curveOffset - roadShift, -pitch, -4700, 100, z, 4);
            barLeftX = topX;
            barLeftY = topY;
        }
        if (canvas.images[10 + segmentRight[segmentIndex]] != null && segmentRight[segmentIndex] > 0) {
            drawScaledSprite(10 + segmentRight[segmentIndex], curveOffset - roadShift, -pitch, 4700, 100, z, 4);
            barRightX = bottomX;
            barY = topY;
        }
        if (racePhase > 9) {
            if (segmentIndex > 2 && canvas.images[18] != null && segmentLeft[segmentIndex] == 1
                    && segmentRight[segmentIndex] == 1) {
                drawBarrier();
            }
        } else if (canvas.images[18] != null && segmentLeft[segmentIndex] == -1 && segmentRight[segmentIndex] == -1) {
            drawScaledSprite(11, curveOffset - roadShift, -pitch, -3700, 100, z + 1000, 4);
            barLeftX = topX;
            barLeftY = topY;
            drawScaledSprite(12, curveOffset - roadShift, -pitch, -2700, 100, z + 500, 4);
            drawScaledSprite(11, curveOffset - roadShift, -pitch, 3700, 100, z + 1000, 4);
            barRightX = bottomX;
            barY = topY;
            drawScaledSprite(13, curveOffset - roadShift, -pitch, 2700, 100, z + 500, 4);
            if (startTimer < 30) {
                drawScaledSprite(16, curveOffset - roadShift, -pitch, -1300, 100, z, 4);
            } else {
                drawScaledSprite(17, curveOffset - roadShift, -pitch, -1300, 100, z, 4);
            }
            drawBarrierSloped();
        }
    }

    void advanceSegment() {
        // onSegment runs twice per segment: once when segmentDistance passes half the length and
        // again when it passes the full length, with halfSegment recording which half has fired.
        if (segmentDistance > segmentLength >> 1 && !halfSegment) {
            onSegment();
            halfSegment = true;
        }
        if (segmentDistance > segmentLength) {
            onSegment();
            halfSegment = false;
            // The first full segment after the start sequence moves to phase 10 and frees the
            // barrier image, which stops drawScenery drawing the gate and barrier until load step
            // 12 loads it again.
            if (racePhase == 9) {
                racePhase = 10;
                canvas.images[18] = null;
            }
            // stripePhase flips so each segment keeps its stripe colour after the ring shifts by
            // one.
            stripePhase = 1 - stripePhase;
            // The overshoot is kept so no distance is lost: 2150 becomes 150.
            segmentDistance -= segmentLength;
            // Shifts the ring toward the player; each shift halves the curve, so bends weaken as
            // they approach.
            for (int i = 9; i > 0; i--) {
                segmentLeft[i] = segmentLeft[i - 1];
                segmentRight[i] = segmentRight[i - 1];
                segmentHill[i] = segmentHill[i - 1];
                segmentCurve[i] = segmentCurve[i - 1] >> 1;
            }
            // New horizon segments alternate between the current scenery value and 0, so side
            // objects appear on every other segment.
            if (segmentLeft[0] == 0) {
                segmentLeft[0] = leftScenery;
            } else {
                segmentLeft[0] = 0;
            }
            if (segmentRight[0] == 0) {
                segmentRight[0] = rightScenery;
            } else {
                segmentRight[0] = 0;
            }
            // A track step is taken every 12 segments: trackStepDelay restarts at 10 and is
            // counted down past 0 to -1.
            if (trackStepDelay < 0) {
                stageSegment++;
                trackIndex++;
                // Past step 116 the car drives itself to the finish.
                if (trackIndex > 116) {
                    autoDrive = true;
                }
                // After step 23, the fork resolves into the chosen branch and a new stage begins.
                if (stageSegment > 23) {
                    if (stageNumber < 6) {
                        // forkDirection < 0: curve history and target are mirrored, and cars in
                        // negative lanes are moved behind the player (-1000) so updateCar can
                        // respawn them. The other direction clears the non-negative lanes instead.
                        if (forkDirection < 0) {
                            targetCurve = -targetCurve;
                            for (int i = 0; i <= 9; i++) {
                                segmentCurve[i] = -segmentCurve[i];
                            }
                            carIndex = 1;
                            while (carIndex <= 2) {
                                if (carLane[carIndex] < 0) {
                                    carDistance[carIndex] = -1000;
                                }
                                carIndex++;
                            }
                        } else {
                            carIndex = 1;
                            while (carIndex <= 2) {
                                if (carLane[carIndex] >= 0) {
                                    carDistance[carIndex] = -1000;
                                }
                                carIndex++;
                            }
                        }
                        stageSegment = 0;
                        leftScenery = 0;
                        rightScenery = 0;
                    }
                    targetCurve = 0;
                    targetHill = 0;
                    forkRoad = false;
                    forkLeft = 0;
                    forkRight = 0;
                    forkDirection = 0;
                } else if (stageSegment > 20) {
                    leftScenery = 0;
                    rightScenery = 0;
                    targetCurve = -16;
                    targetHill = 0;
                    // Before stage 5 the fork is built: fill names are cleared and the road images
                    // are rebuilt without side fills, light at step 21 and dark afterwards. From
                    // stage 5 on the finish is set up instead: racePhase 8 forces braking,
                    // disables accelerating and stops the clock, a load is queued, and the next
                    // segment gets gate markers.
                    if (stageNumber < 5) {
                        forkRoad = true;
                        leftFillName = "";
                        rightFillName = "";
                        if (stageSegment == 21) {
                            buildRoadLight();
                        } else {
                            buildRoadDark();
                        }
                    } else {
                        racePhase = 8;
                        if (gameOverTimer == 0) {
                            // loadStep -3 delays the load: onSegment counts it up one step per
                            // half segment to 1, and only then runs steps 1 to 13 together.
                            loadStep = -3;
                        }
                        stageSegment = 23;
                        segmentLeft[0] = -1;
                        segmentRight[0] = -1;
                    }
                } else if (stageSegment > 18) {
                    leftScenery = 0;
                    rightScenery = 0;
                    targetCurve = 0;
                    targetHill = 0;
                } else {
                    // Track bytes are centred on 5: a curve byte of 7 gives targetCurve (7 - 5) <<
                    // 5 = 64, and a hill byte of 3 gives targetHill -16.
                    targetCurve = trackCurve[trackIndex] - 5 << 5;
                    targetHill = trackHill[trackIndex] - 5 << 3;
                    leftScenery = trackLeft[trackIndex];
                    rightScenery = trackRight[trackIndex];
                }
                trackStepDelay = 10;
            } else {
                trackStepDelay--;
            }
            // The newest segment eases toward the target by 1/32 of the gap plus one: from 0
            // toward 64 it gains 2 + 1 = 3.
            segmentCurve[0] += (targetCurve - segmentCurve[0] >> 5) + canvas.sign(targetCurve - segmentCurve[0]);
            segmentHill[0] += (targetHill - segmentHill[0] >> 5) + canvas.sign(targetHill - segmentHill[0]);
        }
    }

    /**
     * Shows the high-score table over a scenery backdrop and lets the player type a name for a
     * score that qualifies, then saves the table.
     */
    void showHighScores() {
        int newIndex = -1;
        int idleTicks = 0;
        String cursor = "";
        loadStep = 1;
        stageId = 17;
        stageNumber = 0;
        forkDirection = 0;
        // Horizon at 1.5 × centerY, with the same projection scale as a race.
        canvas.horizonY = canvas.centerY + (canvas.centerY >> 1);
        canvas.projScaleX = 1000 >> scaleShift;
        canvas.projScaleY = 1000 >> scaleShift;
        canvas.baseZ = -1000;
        canvas.usePalette = true;
        canvas.loadPalette("/pics/fondo_01/black.pal");
        // Runs only the steps for the sky, the two layers and the scenery of stage id 17;
        // forkDirection 0 keeps the id unchanged in step 1.
        loadStep = 1;
        loadStage();
        loadStep = 2;
        loadStage();
        loadStep = 3;
        loadStage();
        loadStep = 6;
        loadStage();
        loadStep = 8;
        loadStage();
        loadStep = 9;
        loadStage();
        loadStep = 14;
        loadStage();
        canvas.loadImage(11, "/pics/fondo_01/alb_01");
        canvas.usePalette = false;
        int done = 0;
        int editing = 0;
        canvas.clearKeys();
        farScroll = canvas.centerX;
        nearScroll = canvas.canvasWidth - (canvas.centerX >> 1);
        groundTop = canvas.horizonY;
        farLayerY = groundTop - canvas.imageHeight(61);
        syncHighScores(false);
        // Finds the first row whose value is below the score, shifts it and the rows below down
        // one place (the last drops off) and opens it for a name. A tie does not place, and once
        // editing is set no further row is considered.
        for (int slot = 0; slot < scoreCount; slot++) {
            if (score > scoreValues[slot] & editing == 0) {
                newIndex = slot;
                for (int row = scoreCount - 1; row > newIndex; row--) {
                    scoreNames[row] = scoreNames[row - 1];
                    scoreValues[row] = scoreValues[row - 1];
                }
                scoreNames[newIndex] = "";
                scoreValues[newIndex] = score;
                editing = 1;
            }
        }
        canvas.stopSound(1);
        canvas.loadSound(1, "/sound/hotrod_02" + soundExt, soundMime);
        canvas.playSound(1, 0, canvas.volume, 100);
        canvas.tickCounter = 0;
        while (done == 0) {
            skyTop = 0;
            canvas.graphics.setColor(0, 0, 0);
            canvas.graphics.setClip(0, groundTop, canvas.canvasWidth, canvas.canvasHeight - groundTop);
            canvas.graphics.fillRect(0, groundTop, canvas.canvasWidth, canvas.canvasHeight - groundTop);
            canvas.graphics.setColor(currentSkyColor);
            canvas.graphics.setClip(0, 0, canvas.canvasWidth, groundTop);
            canvas.graphics.fillRect(0, 0, canvas.canvasWidth, groundTop);
            skyTop = groundTop - canvas.imageHeight(60);
            canvas.graphics.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
            canvas.drawSpriteAt(60, 0, skyTop, canvas.anchorTopLeft);
            canvas.drawSpriteAt(61, farScroll, farLayerY, canvas.anchorTopRight);
            canvas.drawSpriteAt(61, farScroll, farLayerY, canvas.anchorTopLeft);
            // Five copies of scenery image 11 at receding depths form the backdrop.
            drawScaledSprite(11, 0, -(canvas.centerY >> 2), -5000, -800, 6000, 4);
            drawScaledSprite(11, 0, -(canvas.centerY >> 2), -3000, -600, 5000, 4);
            drawScaledSprite(11, 0, -(canvas.centerY >> 2), -1000, -400, 4000, 4);
            drawScaledSprite(11, 0, -(canvas.centerY >> 2), 1000, -200, 3000, 4);
            drawScaledSprite(11, 0, -(canvas.centerY >> 2), 2500, 0, 2000, 4);
            canvas.graphics.setColor(200, 200, 100);
            canvas.drawRoundPrimitive(3, 5, 5, canvas.canvasWidth - 10, canvas.canvasHeight - 10, 8, 8);
            canvas.graphics.setColor(255, 255, 255);
            canvas.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            canvas.drawText(1, canvas.centerX, (canvas.centerY >> 2) - canvas.fontAscent, canvas.texts[7], 0);
            // While blink is on, the footer text shows and the cursor hides. Otherwise the edited
            // row gets a '_' cursor when no letter is being cycled (lastKey -1) or the name is
            // empty.
            if (blink) {
                canvas.drawText(0, canvas.centerX, -(canvas.centerY >> 2) + canvas.canvasHeight, canvas.texts[4], 0);
                cursor = "";
            } else if (editing != 0 && (lastKey == -1 | scoreNames[newIndex].length() == 0)) {
                cursor = "_";
            }
            canvas.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            // Row spacing is centerY / 8 + 2, but never smaller than the font height.
            int lineGap = (canvas.centerY >> 3) + 2;
            if (lineGap < canvas.fontHeight) {
                lineGap = canvas.fontHeight;
            }
            int headerY = (canvas.centerY >> 2) + canvas.fontHeight;
            canvas.drawText(1, canvas.centerX >> 2, headerY, canvas.texts[32], 1);
            canvas.drawText(1, (canvas.centerX >> 1) + canvas.centerX, headerY, "" + canvas.texts[31], 0);
            int rowY = headerY + lineGap;
            for (int row = 0; row < scoreCount; row++) {
                // Only the row being edited is drawn bright and shows the cursor.
                if (((row == newIndex ? 1 : 0) & editing) != 0) {
                    canvas.graphics.setColor(255, 255, 255);
                    canvas.drawText(1, canvas.centerX >> 2, rowY, scoreNames[row] + cursor, 1);
                } else {
                    canvas.graphics.setColor(200, 200, 200);
                    canvas.drawText(1, canvas.centerX >> 2, rowY, scoreNames[row], 1);
                }
                canvas.drawText(1, (canvas.centerX >> 1) + canvas.centerX, rowY, formatScore(scoreValues[row]), 0);
                rowY += lineGap;
            }
            if (editing != 0) {
                scoreNames[newIndex] = editName(scoreNames[newIndex]);
                // editName can return one character more when it appends, so the name is cut back
                // to nameLength.
                if (scoreNames[newIndex].length() > nameLength) {
                    scoreNames[newIndex] = scoreNames[newIndex].substring(0, nameLength);
                }
                if (canvas.isFire()) {
                    // An empty name is saved as "HOT".
                    if (scoreNames[newIndex].compareTo("") == 0) {
                        scoreNames[newIndex] = "HOT";
                    }
                    canvas.clearFire();
                    editing = 0;
                }
            } else {
                idleTicks++;
                // After editing, fire, '#' or 250 idle frames leave the table.
                if (canvas.isFire() | canvas.isKeyDown(35) | idleTicks > 250) {
                    done = 1;
                }
            }
            updateBlink();
            canvas.drawSoftKey(canvas.texts[21], -1, softKeyColor, softKeyShadow);
            checkPause();
            canvas.frameWait(canvas.frameDelay);
        }
        // Turns key release handling back on after editName turned it off, then writes the table
        // to storage.
        canvas.keyReleaseEnabled = true;
        canvas.resetTimer();
        syncHighScores(true);
        canvas.clearScreen(canvas.fontIndex, 0, 0, 0, "");
    }

    // Track file: four signed bytes per step (curve, hill, left scenery, right scenery)
    void loadTrack(String path) {
        // The method returns leaving the track arrays as they were if the resource is empty,
        // missing or unreadable.
        int size = canvas.getResourceSize(path.toLowerCase());
        if (size == 0) {
            return;
        }
        canvas.inputStream = null;
        System.gc();
        canvas.buffer = new byte[size];
        canvas.inputStream = canvas.getClass().getResourceAsStream(path.toLowerCase());
        if (canvas.inputStream == null) {
            return;
        }
        int i;
        try {
            new DataInputStream(canvas.inputStream).readFully(canvas.buffer);
            canvas.inputStream.close();
            i = 0;
        } catch (IOException e) {
            canvas.inputStream = null;
            return;
        }
        // Entry i uses bytes 4i to 4i+3, so 130 entries read 520 bytes; bytes are signed, so
        // values above 127 come out negative.
        for (; i < 130; i++) {
            int offset = i << 2;
            trackCurve[i] = canvas.buffer[offset + 0];
            trackHill[i] = canvas.buffer[offset + 1];
            trackLeft[i] = canvas.buffer[offset + 2];
            trackRight[i] = canvas.buffer[offset + 3];
        }
        System.gc();
    }

    /**
     * Keeps three settings in record store "OptionDB": record 1 volume, 2 language index, 3 sticky
     * controls. A record that reads as the string "null" is created from the current value. Saving
     * writes all three; loading parses them in order, and a value that fails to parse leaves it
     * and the later ones unchanged.
     */
    public int syncOptions(boolean save) {
        canvas.openStore("OptionDB");
        if (canvas.getRecord(1).compareTo("null") == 0) {
            canvas.addRecord(Integer.toString(canvas.volume));
        }
        if (canvas.getRecord(2).compareTo("null") == 0) {
            canvas.addRecord(Integer.toString(canvas.languageIndex));
        }
        if (canvas.getRecord(3).compareTo("null") == 0) {
            canvas.addRecord(Integer.toString(stickyControls));
        }
        if (save) {
            canvas.setRecord(Integer.toString(canvas.volume), 1);
            canvas.setRecord(Integer.toString(canvas.languageIndex), 2);
            canvas.setRecord(Integer.toString(stickyControls), 3);
        } else {
            try {
                canvas.volume = Integer.parseInt(canvas.getRecord(1));
                canvas.languageIndex = Integer.parseInt(canvas.getRecord(2));
                stickyControls = Integer.parseInt(canvas.getRecord(3));
            } catch (NumberFormatException e) {}
        }
        canvas.closeStore();
        // Loaded or not, the language is clamped to 1..languageCount and sticky controls to 0 or
        // 1; the result is always 0.
        if (canvas.languageIndex > canvas.languageCount) {
            canvas.languageIndex = canvas.languageCount;
        }
        if (canvas.languageIndex < 1) {
            canvas.languageIndex = 1;
        }
        if (stickyControls > 1) {
            stickyControls = 1;
        }
        if (stickyControls < 0) {
            stickyControls = 0;
        }
        return 0;
    }

    // Runs one step of the stage loading sequence selected by loadStep
    void loadStage() {
        // Step 1 moves to the next stage and copies the previous sky into the current colour, so
        // onSegment can fade from it to the sky built at step 6. The id follows the route tree:
        // forkDirection 1 adds stageNumber - 1 and -1 adds stageNumber. From id 0, stage 1 gets id
        // 1, stage 2 gets 2 or 3, stage 3 gets 4 to 6, and stage 5 gets 11 to 15; stage 6 is
        // always 16.
        if (loadStep == 1) {
            stageNumber++;
            currentSkyColor = skyColor;
            currentRed = skyRed;
            currentGreen = skyGreen;
            currentBlue = skyBlue;
            if (stageNumber == 6) {
                stageId = 16;
            } else {
                if (forkDirection == 1) {
                    stageId += stageNumber - 1;
                }
                if (forkDirection == -1) {
                    stageId += stageNumber;
                }
                route[stageNumber] = stageId;
            }
            // Each stage id above 1 adds id × 256 to the score.
            if (stageId > 1) {
                score += stageId << 8;
                bonusTimer = 12;
            }
            // The finish (16) keeps the previous stage's layer and fill names and replaces only
            // the scenery and barrier names.
            if (stageId != 16) {
                sceneryName1 = "";
                sceneryName2 = "";
                sceneryName3 = "";
                unusedName = "";
                farLayerName = "";
                nearLayerName = "";
                barName = "";
                leftFillName = "";
                rightFillName = "";
            }
            // Each id's names select resource files for the later steps; an empty name leaves that
            // image slot null.
            if (stageId == 1) {
                groundStyle = 1;
                skyStyle = 1;
                sceneryName1 = "1";
                sceneryName2 = "9";
                sceneryName3 = "a";
                farLayerName = "1";
                nearLayerName = "1b";
                barName = "1";
                leftFillName = "fill_01";
            }
            if (stageId == 2) {
                groundStyle = 2;
                skyStyle = 2;
                sceneryName1 = "2";
                farLayerName = "2";
                nearLayerName = "2b";
                barName = "2";
                leftFillName = "fill_02";
                rightFillName = "fill_02";
            }
            if (stageId == 3) {
                groundStyle = 2;
                skyStyle = 3;
                sceneryName1 = "3";
                farLayerName = "3";
                nearLayerName = "3b";
                barName = "";
                leftFillName = "fill_02";
                rightFillName = "fill_02";
            }
            if (stageId == 4) {
                groundStyle = 4;
                skyStyle = 6;
                sceneryName1 = "";
                farLayerName = "5";
                nearLayerName = "3b";
                barName = "";
                leftFillName = "fondo_05";
                rightFillName = "fondo_05";
            }
            if (stageId == 5) {
                groundStyle = 5;
                skyStyle = 9;
                sceneryName1 = "6";
                farLayerName = "3b";
                nearLayerName = "1b";
                barName = "";
                leftFillName = "fill_03";
                rightFillName = "fill_02";
            }
            if (stageId == 6) {
                groundStyle = 8;
                skyStyle = 6;
                sceneryName1 = "4";
                farLayerName = "3";
                nearLayerName = "4b";
                barName = "";
                leftFillName = "fondo_03";
                rightFillName = "fondo_03";
            }
            if (stageId == 7) {
                groundStyle = 6;
                skyStyle = 8;
                sceneryName1 = "4";
                farLayerName = "3";
                nearLayerName = "4b";
                barName = "";
                leftFillName = "fondo_02";
                rightFillName = "fondo_02";
            }
            if (stageId == 8) {
                groundStyle = 3;
                skyStyle = 5;
                sceneryName1 = "4";
                farLayerName = "4";
                nearLayerName = "4b";
                barName = "";
            }
            if (stageId == 9) {
                groundStyle = 6;
                skyStyle = 6;
                sceneryName1 = "5";
                farLayerName = "2";
                nearLayerName = "4b";
                barName = "";
                leftFillName = "fill_03";
                rightFillName = "fill_03";
            }
            if (stageId == 10) {
                groundStyle = 4;
                skyStyle = 4;
                sceneryName1 = "3";
                farLayerName = "1";
                nearLayerName = "4b";
                barName = "";
                leftFillName = "fondo_05";
                rightFillName = "fill_01";
            }
            if (stageId == 11) {
                groundStyle = 2;
                skyStyle = 7;
                sceneryName1 = "1";
                farLayerName = "2";
                nearLayerName = "1b";
                barName = "";
                leftFillName = "fill_02";
                rightFillName = "fill_02";
            }
            if (stageId == 12) {
                groundStyle = 4;
                skyStyle = 8;
                sceneryName1 = "2";
                farLayerName = "3";
                nearLayerName = "1b";
                barName = "";
                leftFillName = "fondo_02";
                rightFillName = "fondo_02";
            }
            if (stageId == 13) {
                groundStyle = 1;
                skyStyle = 4;
                sceneryName1 = "3";
                farLayerName = "3";
                nearLayerName = "3b";
                barName = "";
                leftFillName = "fondo_05";
                rightFillName = "fondo_05";
            }
            if (stageId == 14) {
                groundStyle = 3;
                skyStyle = 5;
                sceneryName1 = "6";
                farLayerName = "2";
                nearLayerName = "3";
                barName = "";
                leftFillName = "fondo_03";
                rightFillName = "fondo_03";
            }
            if (stageId == 15) {
                groundStyle = 6;
                skyStyle = 3;
                sceneryName1 = "5";
                farLayerName = "2";
                nearLayerName = "4b";
                barName = "";
                leftFillName = "fill_02";
                rightFillName = "fill_02";
            }
            if (stageId == 16) {
                sceneryName1 = "1";
                sceneryName2 = "9";
                sceneryName3 = "a";
                barName = "1";
            }
            if (stageId == 17) {
                groundStyle = 1;
                skyStyle = 10;
                sceneryName1 = "1";
                sceneryName2 = "9";
                sceneryName3 = "a";
                farLayerName = "1";
                nearLayerName = "1b";
                barName = "1";
                leftFillName = "fill_01";
            }
        }
        // Step 2 loads the layer drawn at the horizon into slot 61; step 3 loads the layer drawn
        // on the ground line into slot 64.
        if (loadStep == 2) {
            canvas.loadImage(61, "/pics/fondo_01/fondo_0" + farLayerName);
        }
        if (loadStep == 3) {
            canvas.loadImage(64, "/pics/fondo_01/fondo_0" + nearLayerName);
        }
        // Step 4 measures the two layers for scroll wrapping (slot 64's wrap width adds one screen
        // width) and loads the left fill into slot 1 for the road images.
        if (loadStep == 4) {
            farLayerWidth = canvas.getSpriteWidth(61);
            nearLayerWidth = canvas.getSpriteWidth(64) + canvas.canvasWidth;
            if (leftFillName.compareTo("") != 0) {
                canvas.loadImage(1, "/pics/fondo_01/" + leftFillName);
            } else {
                canvas.images[1] = null;
            }
        }
        if (loadStep == 5) {
            if (rightFillName.compareTo("") != 0) {
                canvas.loadImage(2, "/pics/fondo_01/" + rightFillName);
            } else {
                canvas.images[2] = null;
            }
        }
        // Step 6 builds the sky in slot 60 from the style's top and horizon colours. skyReady is
        // cleared, so the main loop paints a flat sky until onSegment sets it again.
        if (loadStep == 6) {
            skyReady = false;
            if (skyStyle == 1) {
                createSky(60, 125, 125, 255, 255, 255, 255);
            }
            if (skyStyle == 2) {
                createSky(60, 0, 198, 198, 246, 198, 198);
            }
            if (skyStyle == 3) {
                createSky(60, 246, 168, 60, 255, 255, 200);
            }
            if (skyStyle == 4) {
                createSky(60, 117, 93, 238, 238, 226, 238);
            }
            if (skyStyle == 5) {
                createSky(60, 77, 22, 238, 238, 150, 121);
            }
            if (skyStyle == 6) {
                createSky(60, 120, 100, 255, 255, 255, 255);
            }
            if (skyStyle == 7) {
                createSky(60, 125, 125, 255, 255, 255, 155);
            }
            if (skyStyle == 8) {
                createSky(60, 0, 0, 255, 200, 200, 255);
            }
            if (skyStyle == 9) {
                createSky(60, 0, 0, 255, 100, 100, 255);
            }
            if (skyStyle == 10) {
                createSky(60, 255, 0, 0, 255, 255, 0);
            }
        }
        // Steps 7 and 10 build the two road images after steps 4 and 5, because createRoadImage
        // stamps the fills from slots 1 and 2 beside the road; step 11 then frees the fills.
        if (loadStep == 7) {
            buildRoadLight();
        }
        if (loadStep == 8) {
            if (sceneryName1.compareTo("") != 0) {
                canvas.loadImage(11, "/pics/fondo_01/alb_0" + sceneryName1);
            } else {
                canvas.images[11] = null;
            }
        }
        if (loadStep == 9) {
            if (sceneryName2.compareTo("") != 0) {
                canvas.loadImage(12, "/pics/fondo_01/alb_0" + sceneryName2);
            } else {
                canvas.images[12] = null;
            }
        }
        if (loadStep == 10) {
            buildRoadDark();
        }
        if (loadStep == 11) {
            canvas.images[1] = null;
            canvas.images[2] = null;
            System.gc();
            if (sceneryName3.compareTo("") != 0) {
                canvas.loadImage(13, "/pics/fondo_01/alb_0" + sceneryName3);
            } else {
                canvas.images[13] = null;
            }
        }
        if (loadStep == 12) {
            if (barName.compareTo("") != 0) {
                canvas.loadImage(18, "/pics/fondo_01/bar_0" + barName);
                if (canvas.images[18] != null) {
                    barStep = canvas.getSpriteWidth(18);
                }
            } else {
                canvas.images[18] = null;
            }
        }
        // Step 13 reloads at most one car image, picked at random. It toggles that car's palette
        // flag, loading the _01 palette first when the flag was 0; setting i to 4 ends the loop
        // after the first pick.
        if (loadStep == 13) {
            for (int i = 0; i < 4; i++) {
                if (canvas.random(2) == 0) {
                    int car = i;
                    if (carPaletteFlags[car] == 0) {
                        canvas.usePalette = true;
                        canvas.loadPalette("/pics/cars/car_0" + (2 + car) + "_01.pal");
                    }
                    canvas.loadImage(20 + car, "/pics/cars/car_0" + (2 + car));
                    carPaletteFlags[car] = 1 - carPaletteFlags[car];
                    canvas.usePalette = false;
                    i = 4;
                }
            }
        }
        // Step 14 adds the stage's time: 610 at stage 1 and 60 less for each later stage, e.g. 430
        // at stage 4. No time is added during the end countdown.
        if (loadStep == 14) {
            if (gameOverTimer == 0) {
                timeLeft += 610 - (stageNumber - 1) * 60;
            }
            trackStepDelay = 0;
            if (stageNumber == 1) {
                currentSkyColor = skyColor;
                currentRed = skyRed;
                currentGreen = skyGreen;
                currentBlue = skyBlue;
            }
            System.gc();
        }
        // Every call moves to the next step, including the negative delay values and 15, which do
        // nothing else.
        loadStep++;
    }

    /**
     * Loads the race sprites and the first stage, then runs race frames until quit. It finishes
     * with the high-score screen and always returns -1.
     */
    int playGame() {
        canvas.loadImage(3, "/pics/acc/splash");
        System.gc();
        canvas.progressMax = 15;
        canvas.progress = 0;
        canvas.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        canvas.showLoading = true;
        canvas.loadImage(14, "/pics/fondo_01/alb_08");
        canvas.loadImage(15, "/pics/fondo_01/alb_07");
        canvas.loadImage(16, "/pics/fondo_01/flag_01");
        canvas.loadImage(17, "/pics/fondo_01/flag_02");
        canvas.loadImage(30, "/pics/car_01/framebase00");
        canvas.loadImage(31, "/pics/car_01/framebase01");
        canvas.loadImage(32, "/pics/car_01/framebase02");
        canvas.loadImage(33, "/pics/car_01/framebase03");
        canvas.loadImage(34, "/pics/car_01/framebase04");
        canvas.loadImage(35, "/pics/car_01/framebase05");
        canvas.loadImage(36, "/pics/car_01/framebase06");
        canvas.loadImage(37, "/pics/car_01/framebase07");
        // Vertical offsets that stack body sprites 30 to 32 on base sprite 33, from their image
        // heights.
        frameOffset0 = -canvas.imageHeight(33) + (canvas.imageHeight(30) >> 1);
        frameOffset1 = -canvas.imageHeight(33) + canvas.imageHeight(30) + (canvas.imageHeight(30) >> 3);
        frameOffset2 = 0;
        frameOffset3 = -1;
        brakeLightY = canvas.imageHeight(31) + 1;
        brakeLightX = (canvas.getSpriteWidth(30) >> 1) - 1;
        hairX = canvas.imageHeight(30) - 1;
        hairY = canvas.getSpriteWidth(32) / 3 - 1;
        canvas.loadImage(40, "/pics/car_01/stop");
        canvas.loadImage(41, "/pics/car_01/skid");
        canvas.loadImage(42, "/pics/car_01/bionda");
        canvas.showLoading = false;
        targetHill = 0;
        targetCurve = 0;
        leftScenery = 1;
        rightScenery = 1;
        if (!demoMode) {
            stageId = 0;
        } else {
            // The demo starts from a random stage id instead of 0.
            stageId = canvas.random(6);
        }
        stageNumber = 0;
        trackIndex = 0;
        stageSegment = 0;
        timeLeft = 0;
        gameOverTimer = 0;
        finished = 0;
        bonusTimer = 0;
        racePhase = 1;
        startTimer = 0;
        forkRoad = false;
        forkRight = 0;
        forkLeft = 0;
        groundTop = 0;
        horizonOffset = 0;
        canvas.loadImage(4, "/pics/acc/stage");
        loadTrack("/tracks/track_01.trk");
        // forkDirection -1 makes step 1 add the stage number, so a normal game's id 0 becomes
        // stage id 1.
        forkDirection = -1;
        // 355 plus the 610 added at step 14 gives 965 frames, shown as 120.
        timeLeft = 355;
        throttle = 0;
        loadStep = 1;
        while (loadStep < 16) {
            loadStage();
        }
        // Each of the four car images is loaded once, its palette loaded first at random while its
        // flag is 0.
        for (int car = 0; car < 4; car++) {
            if (carPaletteFlags[car] == 0 & canvas.random(2) == 0) {
                canvas.usePalette = true;
                canvas.loadPalette("/pics/cars/car_0" + (2 + car) + "_01.pal");
            }
            canvas.loadImage(20 + car, "/pics/cars/car_0" + (2 + car));
            carPaletteFlags[car] = 1 - carPaletteFlags[car];
            canvas.usePalette = false;
        }
        forkDirection = 0;
        roadBaseOffset = 10;
        canvas.horizonY = canvas.canvasHeight - canvas.imageHeight(62) - roadBaseOffset;
        canvas.projScaleX = 1000 >> scaleShift;
        canvas.projScaleY = 1000 >> scaleShift;
        canvas.baseZ = -1000;
        stripePhase = 1;
        farLayerY = 0;
        farScroll = 0;
        nearScroll = 0;
        trackStepDelay = 20;
        // Initial ring: level and straight, scenery on alternate segments, and the start gate (-1)
        // at index 8 just in front of the player.
        for (int i = 0; i <= 8; i++) {
            segmentCurve[i] = 0;
            segmentHill[i] = 0;
        }
        segmentRight[0] = 0;
        segmentLeft[0] = 0;
        segmentRight[1] = 1;
        segmentLeft[1] = 1;
        segmentRight[2] = 0;
        segmentLeft[2] = 0;
        segmentRight[3] = 1;
        segmentLeft[3] = 1;
        segmentRight[4] = 3;
        segmentLeft[4] = 2;
        segmentRight[5] = 1;
        segmentLeft[5] = 1;
        segmentRight[6] = 3;
        segmentLeft[6] = 2;
        segmentRight[7] = 0;
        segmentLeft[7] = 0;
        segmentRight[8] = -1;
        segmentLeft[8] = -1;
        // Track entry 120's sides are set to -1, the gate marker drawScenery recognises.
        trackLeft[120] = -1;
        trackRight[120] = -1;
        gameOverTimer = 0;
        // The car starts 1500 units right of centre; the start sequence steers it back.
        lateralPos = 1500;
        lateralPosSign = 0;
        lateralPosAbs = 0;
        // Starts 1750 units into a 2000-unit segment, so the first full segment arrives 250 units
        // on.
        segmentDistance = (segmentLength >> 1) + (segmentLength >> 2) + (segmentLength >> 3);
        distanceSign = 0;
        distanceAbs = 0;
        segmentZ = 0;
        roadShift = 0;
        roadPhase = 0;
        unusedLevel = 0;
        sliceY = 0;
        roadX = 0;
        roadBaseY = 0;
        roadImage = 0;
        hillLimit = 0;
        roadImageHeight = canvas.imageHeight(62);
        sliceIndex = 0;
        segmentIndex = 0;
        curveOffset = 0;
        prevCurve = 0;
        pitch = 0;
        sliceTop = 0;
        savedLateral = 0;
        unusedOffset = 0;
        roadLimit = 0;
        splitX = 0;
        rightClipWidth = 0;
        lateralVelocity = 0;
        speed = 0;
        scrollDelta = 0;
        canvas.graphics.setColor(currentSkyColor);
        canvas.graphics.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
        canvas.graphics.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
        skyReady = true;
        if (demoMode) {
            score = 0;
        } else {
            score = -1;
        }
        scoreText = formatScore(0);
        while (!quit) {
            // Race music restarts whenever it stops, unless the end countdown runs.
            if (gameOverTimer == 0 && !canvas.isSoundPlaying()) {
                canvas.playSound(1, 100, canvas.volume, 100);
            }
            // The road shifts by 1/32 of the lateral position in pixels: lateralPos 1500 moves it
            // 46 pixels.
            roadShift = lateralPos >> 5;
            roadPhase = stripePhase;
            // World z of the farthest boundary drawn; drawRoad steps it nearer by segmentLength
            // per segment, and it shrinks as segmentDistance grows.
            segmentZ = 18000 - segmentDistance;
            updateCar(1);
            updateCar(2);
            // Parallax: slot 61 scrolls by scrollDelta / 16 and slot 64 by / 32, each wrapped into
            // 0..width.
            farScroll -= scrollDelta >> 4;
            if (farScroll < 0) {
                farScroll += farLayerWidth;
            }
            if (farScroll > farLayerWidth) {
                farScroll -= farLayerWidth;
            }
            nearScroll -= scrollDelta >> 5;
            if (nearScroll < 0) {
                nearScroll += nearLayerWidth;
            }
            if (nearScroll > nearLayerWidth) {
                nearScroll -= nearLayerWidth;
            }
            // A fork bends three times the base curve and the plain road 1.5 times:
            // segmentCurve[0] of 20 gives 60 or 30.
            if (forkRoad) {
                curveOffset = (segmentCurve[0] << 1) + segmentCurve[0];
            } else {
                curveOffset = segmentCurve[0] + (segmentCurve[0] >> 1);
            }
            pitch = -segmentHill[0];
            roadBaseY = canvas.horizonY + roadBaseOffset;
            sliceY = roadBaseY - pitch;
            // While canvas.drawEnabled is false, drawing is skipped but the physics below still
            // run.
            if (canvas.drawEnabled) {
                roadX = canvas.centerX0 - roadShift;
                // Per-frame reset of the row-walking state used by drawRoad and drawForkRoad.
                hillLimit = pitch >> 1;
                segmentIndex = 0;
                sliceLimit = 0;
                unusedSlice = 0;
                sliceIndex = 0;
                unusedOffset = 0;
                savedLateral = lateralPosAbs;
                // The ground line lies horizonOffset below the road base, which moves the horizon
                // during forks until onSegment drains it.
                groundTop = sliceY + horizonOffset;
                farLayerY = groundTop - canvas.imageHeight(61);
                canvas.pushClip();
                // After a pause, or before the sky image is ready, the sky is filled flat down to
                // the ground line instead of drawing the sky sprite.
                if (skyReady & !resumed) {
                    skyTop = groundTop - canvas.imageHeight(60);
                    canvas.graphics.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
                    canvas.graphics.setColor(currentSkyColor);
                    canvas.graphics.fillRect(0, 0, canvas.canvasWidth, skyTop);
                    canvas.drawSpriteAt(60, 0, skyTop, canvas.anchorTopLeft);
                } else {
                    resumed = false;
                    skyTop = 0;
                    canvas.graphics.setColor(currentSkyColor);
                    canvas.graphics.fillRect(0, 0, canvas.canvasWidth, groundTop);
                }
                canvas.drawSpriteAt(64, nearScroll, groundTop, canvas.anchorBottomRight);
                canvas.drawSpriteAt(61, farScroll, farLayerY, canvas.anchorTopRight);
                canvas.drawSpriteAt(61, farScroll, farLayerY, canvas.anchorTopLeft);
                if (forkRoad) {
                    // A fork widens the road: widths 50 and 50 give 2100 + (100 << 6) = 8500.
                    // scrollDelta, the sideways drift from the curve at ring index 3, is also
                    // mirrored by the side the car is on.
                    roadLimit = 2100 + (forkRight + forkLeft << 6);
                    scrollDelta = -(segmentCurve[3] * speed >> 5) * lateralPosSign;
                    // Both traffic cars become drawable again for this frame.
                    carDrawn[1] = false;
                    carDrawn[2] = false;
                    drawForkRoad();
                } else {
                    roadLimit = 2200;
                    scrollDelta = segmentCurve[3] * speed >> 5;
                    carDrawn[1] = false;
                    carDrawn[2] = false;
                    drawRoad();
                }
                canvas.popClip();
            }
            applyKnockback();
            // Steering adds 16 times the lock to the sideways velocity. The velocity then loses
            // half its value, one unit by its previous sign, and the curve drift, so a steady lock
            // of 16 with no drift settles near 254.
            lateralVelocity += steer << 4;
            lateralVelocity -= (lateralVelocity >> 1) + lateralSign + scrollDelta;
            lateralSign = canvas.sign(lateralVelocity);
            lateralSpeedAbs = canvas.abs(lateralVelocity);
            // A skid starts when the car slides faster than 40 against the steering direction.
            if (lateralSpeedAbs > 40 & lateralSign != canvas.sign(steerDirection) & steerDirection != 0) {
                skidTime = 3;
            }
            lateralPos += lateralVelocity;
            lateralPosSign = canvas.sign(lateralPos);
            lateralPosAbs = canvas.abs(lateralPos);
            // Past the road edge the car loses 1/32 of its speed per frame with skid and shake;
            // 300 units further out it is held at that limit.
            if (lateralPosAbs > roadLimit) {
                if (speed > 0) {
                    skidTime = 2;
                    shakeTime = 2;
                    speed -= speed >> 5;
                }
                if (lateralPosAbs > roadLimit + 300) {
                    lateralPos = (roadLimit + 300) * lateralPosSign;
                    // Reaching the outer limit above speed 50, where the nearest segment (index 9)
                    // has scenery on that side, crashes the car. Above 800 it flips (type 1):
                    // bounce is -(speed/128 + speed/64), capped at -15 (1000 gives -22, capped),
                    // and the car is pushed back toward the road. From 11 to 800 it stops dead
                    // (type 2) with bounce capped at -5 and a 30-frame recovery.
                    if (speed > 50 && crashState == 0
                            && (lateralPos > 0 & segmentRight[9] != 0 | lateralPos < 0 & segmentLeft[9] != 0)) {
                        if (speed > 800) {
                            crashState = 1;
                            crashType = 1;
                            crashFrame = 0;
                            bounceVelocity = -(speed >> 7) - (speed >> 6);
                            if (bounceVelocity < -15) {
                                bounceVelocity = -15;
                            }
                            lateralVelocity = -(lateralPos >> 2);
                        } else if (speed > 10) {
                            crashState = 1;
                            crashType = 2;
                            crashFrame = 0;
                            bounceVelocity = -(speed >> 7) - (speed >> 6);
                            if (bounceVelocity < -5) {
                                bounceVelocity = -5;
                            }
                            lateralVelocity = 0;
                            speed = 0;
                            skidTime = 1;
                            shakeTime = 1;
                            recoverTime = 30;
                        }
                    }
                }
            }
            // braking is cleared before input, so brake lights show only on frames where brake()
            // runs.
            braking = false;
            if (autoDrive) {
                driveAutomatically();
            } else {
                handleInput();
            }
            if (speed < 0) {
                scrollDelta = 0;
                speed = 0;
            }
            // Friction removes 1/64 of the speed plus one unit; with accelerate's 25 per frame
            // this balances at speed 1536 (24 + 1), shown as 307.
            speed -= (speed >> 6) + speedSign;
            speedSign = canvas.sign(speed);
            speedAbs = canvas.abs(speed);
            // Distance into the segment grows by the speed; advanceSegment consumes it.
            segmentDistance += speed;
            distanceSign = canvas.sign(segmentDistance);
            distanceAbs = canvas.abs(segmentDistance);
            drawPlayer();
            if (recoverTime > 0) {
                recoverTime--;
            }
            if (timeLeft > 0 & finished == 0 & racePhase > 8) {
                timeLeft--;
            }
            // Start sequence. For the first 19 frames the car is steered back by lateralPos / 32
            // and its sideways velocity is cleared after each move. Frames 20 to 39 hold steer at
            // 0. On the frame startTimer reaches 40, racePhase becomes 9 if lateralPos is above
            // -100, which enables throttle and the clock.
            if (startTimer < 40) {
                startTimer++;
                if (startTimer < 20) {
                    steer = -(lateralPos >> 5);
                    if (startTimer > 20) {
                        skidTime = 2;
                    } else {
                        lateralVelocity = 0;
                    }
                } else {
                    steer = 0;
                }
                if (startTimer >= 40 & lateralPos > -100) {
                    racePhase = 9;
                }
            }
            updateSkid();
            updateShake();
            // 42 is the MIDP code for keypad '*': it requests the pause menu, which checkPause
            // opens at the end of the frame.
            if (canvas.isKeyDown(42)) {
                canvas.pauseRequested = true;
                canvas.clearKey(42);
            }
            // '#' quits the race; in demo mode fire quits too, since & binds tighter than |.
            if (canvas.isKeyDown(35) | canvas.isFire() & demoMode) {
                quit = true;
                canvas.drawEnabled = true;
            }
            if (canvas.drawEnabled) {
                drawHud();
            }
            updateBlink();
            // Segment advance runs after physics, so it sees this frame's distance.
            advanceSegment();
            if (demoMode) {
                canvas.drawSoftKey(canvas.texts[21], -1, softKeyColor, softKeyShadow);
            }
            checkPause();
            canvas.frameWait(canvas.frameDelay);
        }
        // The high-score screen follows every race, and quit is cleared so the main menu keeps
        // running.
        canvas.clearScreen(canvas.fontIndex, 0, 0, 0, "");
        showHighScores();
        quit = false;
        return -1;
    }

    /**
     * Runs on the game thread. It configures the canvas for a 176×208 layout, loads options,
     * texts, splash images and menu music, runs the main menu until Exit, then saves options and
     * stops sound.
     */
    void startup() {
        canvas.setGameCode("030");
        canvas.setupScreen(176, 208);
        softKeyColor = canvas.rgb(255, 255, 200);
        softKeyShadow = canvas.rgb(0, 0, 0);
        soundExt = ".mid";
        soundMime = "audio/midi";
        // Screens wider than 150 pixels use full-size projection and road images; narrower ones
        // use half (scaleShift 1).
        if (canvas.canvasWidth > 150) {
            scaleShift = 0;
        } else {
            scaleShift = 1;
        }
        canvas.fontIndex = 1;
        // With fontIndex 1 the frame delay passed to frameWait is 160 - 50 = 110.
        canvas.frameDelay = 160 - 50 * canvas.fontIndex;
        compactLayout = canvas.fontIndex == 1;
        canvas.initSineTables();
        canvas.initItemSizes();
        canvas.resetTimer();
        syncOptions(false);
        canvas.loadTexts(canvas.languageIndex);
        canvas.pauseHint = "Pause";
        canvas.clearScreen(canvas.fontIndex, 0, 0, 0, "");
        canvas.usePalette = true;
        canvas.loadImage(3, "/pics/acc/splash");
        canvas.loadImage(6, "/pics/acc/microforum");
        canvas.usePalette = false;
        canvas.showLoading = false;
        canvas.loadImage(3, "/pics/acc/splash");
        canvas.loadImage(6, "/pics/acc/microforum");
        canvas.progressMax = 9;
        canvas.progress = 0;
        canvas.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        canvas.showLoading = true;
        canvas.stopSound(1);
        canvas.loadSound(1, "/sound/hotrod_01" + soundExt, soundMime);
        canvas.showLoading = false;
        boolean checkUnlock = false;
        // With checkUnlock false the game counts as unlocked; the non-short-circuit operators
        // still evaluate canvas.checkUnlocked().
        canvas.unlocked = !checkUnlock | checkUnlock & canvas.checkUnlocked();
        if (!canvas.unlocked) {
            canvas.showLockedNotice();
        }
        canvas.clearScreen(canvas.fontIndex, 0, 0, 0, "");
        canvas.clearKeys();
        canvas.pauseHint = canvas.texts[13];
        mainMenu();
        syncOptions(true);
        canvas.clearScreen(canvas.fontIndex, 255, 255, 255, "");
        canvas.stopSound(1);
        iMidlet.fxEnd();
    }

    /**
     * Shows the main menu until Exit (item 6) is chosen, rebuilding the item labels each pass so
     * volume and control changes show at once.
     */
    void mainMenu() {
        canvas.clearScreen(canvas.fontIndex, 0, 0, 0, "");
        int done = 0;
        menuIndex = 1;
        canvas.stopSound(1);
        canvas.playSound(1, 0, canvas.volume, 100);
        canvas.drawEnabled = true;
        canvas.graphics.setColor(255, 255, 255);
        canvas.tickCounter = 0;
        menuIntro = true;
        while (done == 0) {
            // The route map is cleared on each menu pass, so a new game starts with an empty map.
            for (int i = 1; i <= 5; i++) {
                route[i] = 0;
            }
            if (canvas.unlocked) {
                menuItems[1] = canvas.texts[5];
            } else {
                menuItems[1] = canvas.texts[73];
            }
            menuItems[2] = canvas.texts[9];
            menuItems[3] = canvas.texts[15];
            menuItems[4] = canvas.texts[14] + " ";
            // The volume label shows one '>' per 16 units, or 'X' when muted: volume 96 shows six.
            if (canvas.volume > 0) {
                for (int i = 0; i < canvas.volume >> 4; i++) {
                    menuItems[4] = menuItems[4] + ">";
                }
            } else {
                menuItems[4] = menuItems[4] + "X";
            }
            if (stickyControls == 1) {
                menuItems[5] = canvas.texts[20] + "(*)";
            } else {
                menuItems[5] = canvas.texts[20] + "( )";
            }
            menuItems[6] = canvas.texts[10] + "";
            menuEnabled[1] = true;
            menuEnabled[2] = true;
            menuEnabled[3] = true;
            menuEnabled[4] = true;
            menuEnabled[5] = true;
            menuEnabled[6] = true;
            menuCount = 6;
            int choice = runMenu("");
            // Choice 7 is the idle demo from runMenu; it plays even when locked, without music
            // selection and with autoDrive on. Choice 1 plays normally when unlocked; otherwise it
            // requests an unlock and checks again.
            if (choice == 1 | choice == 7) {
                if (canvas.unlocked | choice == 7) {
                    canvas.stopSound(1);
                    autoDrive = choice == 7;
                    canvas.clearScreen(canvas.fontIndex, 0, 0, 0, "");
                    if (choice == 1) {
                        idleCounter = 0;
                        selectMusic();
                    }
                    playGame();
                    canvas.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    canvas.stopSound(1);
                    // After a race the menu music is loaded again.
                    canvas.loadSound(1, "/sound/hotrod_01" + soundExt, soundMime);
                    menuIndex = 1;
                    menuIntro = true;
                } else {
                    canvas.requestUnlock();
                    canvas.unlocked = canvas.checkUnlocked();
                    canvas.resetTimer();
                    canvas.clearKeys();
                    canvas.drawEnabled = true;
                }
            }
            if (choice == 2) {
                showText("/help0" + canvas.languageIndex + ".txt", 1);
            }
            if (choice == 3) {
                showText("/about0" + canvas.languageIndex + ".txt", 0);
            }
            // Volume steps by 16 and wraps to 0 after passing 100: 96 + 16 = 112 becomes 0.
            if (choice == 4) {
                canvas.volume += 16;
                if (canvas.volume > 100) {
                    canvas.volume = 0;
                }
                if (canvas.volume == 0) {
                    canvas.stopSound(1);
                } else {
                    canvas.playSound(1, 1, canvas.volume, 100);
                }
            }
            if (choice == 5) {
                if (stickyControls == 1) {
                    stickyControls = 0;
                } else {
                    stickyControls = 1;
                }
            }
            if (choice == 6) {
                done = 1;
            }
        }
    }

    // Builds the sky image: flat colour fading to the horizon colour over its lowest rows
    void createSky(int imageId, int red, int green, int blue, int horizonRed, int horizonGreen, int horizonBlue) {
        this.skyRed = red;
        this.skyGreen = green;
        this.skyBlue = blue;
        skyColor = canvas.rgb(red, green, blue);
        canvas.images[imageId] = null;
        // The height is 3/4 of centerY: centerY 104 gives 52 + 26 = 78 rows.
        canvas.images[imageId] = Image.createImage(canvas.canvasWidth, (canvas.centerY >> 1) + (canvas.centerY >> 2));
        Graphics graphics = canvas.images[imageId].getGraphics();
        // The blend covers 15 rows, from 20 rows above the bottom to 5 above it; blend row k
        // weights the horizon colour k/15 and the top colour (15 - k)/15.
        int fadeStart = canvas.imageHeight(imageId) - 20;
        int fadeEnd = canvas.imageHeight(imageId) - 5;
        graphics.setColor(skyColor);
        graphics.fillRect(0, 0, canvas.canvasWidth, fadeStart);
        int done = 0;
        int remaining = fadeEnd - fadeStart;
        int span = fadeEnd - fadeStart;
        for (int row = fadeStart; row < fadeEnd; row++) {
            int rowRed = (horizonRed * done + red * remaining) / span;
            int rowGreen = (horizonGreen * done + green * remaining) / span;
            int rowBlue = (horizonBlue * done + blue * remaining) / span;
            graphics.setColor(canvas.rgb(rowRed, rowGreen, rowBlue));
            graphics.drawLine(0, row, canvas.canvasWidth, row);
            done++;
            remaining--;
        }
        // The last 5 rows use the graphics colour still set from the last blend row, 14/15 of the
        // way to the horizon colour.
        graphics.fillRect(0, fadeEnd, canvas.canvasWidth, canvas.imageHeight(imageId) - fadeEnd);
    }

    // Builds a road image (62 + variant) with speckled ground, lane and side lines
    void createRoadImage(int variant, int groundRed, int groundGreen, int groundBlue, int laneRed, int laneGreen,
            int laneBlue, int lineRed, int lineGreen, int lineBlue) {
        int imageId = variant + 62;
        int nextFillRow = 1;
        canvas.images[imageId] = null;
        // The image is 300×50, or 150×25 at scaleShift 1.
        canvas.images[imageId] = Image.createImage(300 >> scaleShift, 50 >> scaleShift);
        Graphics graphics = canvas.images[imageId].getGraphics();
        // Shift binds after subtraction: 10 << (3 - scaleShift) gives 80, or 40 at half scale; it
        // grows by 18 per row.
        int roadWidth = 10 << 3 - scaleShift;
        int groundColor = canvas.rgb(groundRed, groundGreen, groundBlue);
        int groundSpeckle = canvas.rgb(groundRed + 10, groundGreen + 10, groundBlue + 10);
        int laneColor = canvas.rgb(laneRed, laneGreen, laneBlue);
        int laneSpeckle = canvas.rgb(laneRed + 5, laneGreen + 5, laneBlue + 5);
        int lineColor = canvas.rgb(lineRed, lineGreen, lineBlue);
        short height = canvas.imageHeight(imageId);
        short width = canvas.getSpriteWidth(imageId);
        for (int row = 0; row < height; row++) {
            // Half-width of the lane band for this row: row 0 at full scale is 80/8 + 5 = 15
            // pixels, row 1 is 98/8 + 5 = 17.
            int halfWidth = (roadWidth >> 3) + (5 >> scaleShift);
            graphics.setColor(groundColor);
            graphics.drawLine(0, row, width, row);
            graphics.setColor(groundSpeckle);
            int start = 0;
            int draw = 1;
            // Speckle: spans of random length along the row, every other span drawn in the lighter
            // ground colour.
            for (int x = 0; x <= width; x += canvas.random(halfWidth)) {
                if (draw == 1) {
                    graphics.drawLine(start, row, x, row);
                }
                start = x;
                draw = 1 - draw;
            }
            graphics.setColor(laneColor);
            graphics.drawLine((width >> 1) - halfWidth, row, (width >> 1) + halfWidth, row);
            roadWidth += 18;
            graphics.setColor(laneSpeckle);
            int laneStart = (width >> 1) - halfWidth;
            int laneDraw = 1;
            int left = (width >> 1) - halfWidth;
            int right = (width >> 1) + halfWidth;
            for (int x = left; x <= right; x += canvas.random(halfWidth)) {
                if (laneDraw == 1) {
                    graphics.drawLine(laneStart, row, x, row);
                }
                laneStart = x;
                laneDraw = 1 - laneDraw;
            }
            // Fill sprites are stamped at growing row intervals; each step adds a quarter of the
            // previous mark plus the fill height shifted by variant + 2.
            if (row > nextFillRow) {
                nextFillRow = row + (nextFillRow >> 2) + (canvas.imageHeight(1) >> variant + 2);
                if (leftFillName.compareTo("") != 0 & canvas.images[1] != null) {
                    graphics.drawImage(canvas.images[1], left - (halfWidth >> 1) + variant, row - canvas.imageHeight(1),
                            Graphics.TOP | Graphics.RIGHT);
                    graphics.drawImage(canvas.images[1], left - halfWidth + variant, row - canvas.imageHeight(1),
                            Graphics.TOP | Graphics.RIGHT);
                }
                if (this.rightFillName.compareTo("") != 0 & canvas.images[2] != null) {
                    graphics.drawImage(canvas.images[2], right + (halfWidth >> 1) + variant,
                            row - canvas.imageHeight(2), Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(canvas.images[2], right + halfWidth + variant, row - canvas.imageHeight(2),
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        graphics.setColor(lineColor);
        // Side lines: 7 lines (3 at half scale) fan from 14 pixels either side of the top centre
        // to roadWidth / 8 at the bottom. At full scale the final roadWidth is 80 + 50 × 18 = 980,
        // so they end about 122 pixels out.
        for (int line = 0; line < 7 >> scaleShift; line++) {
            graphics.drawLine((width >> 1) - (14 >> scaleShift), 0, (width >> 1) - (roadWidth >> 3) - line, height);
            graphics.drawLine((width >> 1) + (14 >> scaleShift), 0, (width >> 1) + (roadWidth >> 3) + line, height);
        }
        // Centre lines use a third of that width (326 / 8 = 40 pixels), starting 3 pixels either
        // side of the top centre.
        int centerWidth = roadWidth / 3;
        for (int line = 0; line < 7 >> scaleShift; line++) {
            graphics.drawLine((width >> 1) - 3, 0, (width >> 1) - (centerWidth >> 3) - line, height);
            graphics.drawLine((width >> 1) + 3, 0, (width >> 1) + (centerWidth >> 3) + line, height);
        }
    }

    /**
     * Builds road image 62 (variant 0) in the colours of groundStyle; a style with no match leaves
     * slot 62 as it was.
     */
    void buildRoadLight() {
        if (groundStyle == 1) {
            createRoadImage(0, 233, 217, 200, 135, 140, 120, 160, 160, 160);
        }
        if (groundStyle == 2) {
            createRoadImage(0, 178, 195, 130, 135, 140, 120, 160, 160, 160);
        }
        if (groundStyle == 3) {
            createRoadImage(0, 62, 34, 22, 82, 67, 67, 100, 100, 100);
        }
        if (groundStyle == 4) {
            createRoadImage(0, 185, 155, 105, 135, 140, 120, 160, 160, 160);
        }
        if (groundStyle == 5) {
            createRoadImage(0, 120, 130, 55, 135, 140, 120, 160, 160, 160);
        }
        if (groundStyle == 6) {
            createRoadImage(0, 100, 120, 75, 135, 140, 120, 160, 160, 160);
        }
        if (groundStyle == 7) {
            createRoadImage(0, 185, 155, 105, 138, 118, 107, 230, 230, 230);
        }
        if (groundStyle == 8) {
            createRoadImage(0, 160, 90, 65, 135, 140, 120, 160, 160, 160);
        }
        if (groundStyle == 9) {
            createRoadImage(0, 150, 165, 75, 135, 140, 120, 160, 160, 160);
        }
    }

    /**
     * Builds road image 63 (variant 1), the alternating stripe, with darker lanes and light lines.
     */
    void buildRoadDark() {
        if (groundStyle == 1) {
            createRoadImage(1, 212, 196, 181, 95, 100, 87, 230, 230, 230);
        }
        if (groundStyle == 2) {
            createRoadImage(1, 133, 150, 85, 95, 100, 87, 230, 230, 230);
        }
        if (groundStyle == 3) {
            createRoadImage(1, 82, 54, 44, 62, 57, 47, 230, 230, 230);
        }
        if (groundStyle == 4) {
            createRoadImage(1, 150, 140, 95, 95, 100, 87, 230, 230, 230);
        }
        if (groundStyle == 5) {
            createRoadImage(1, 150, 165, 75, 95, 100, 87, 230, 230, 230);
        }
        if (groundStyle == 6) {
            createRoadImage(1, 120, 140, 55, 95, 100, 87, 230, 230, 230);
        }
        if (groundStyle == 7) {
            createRoadImage(1, 150, 140, 95, 168, 148, 117, 198, 178, 157);
        }
        if (groundStyle == 8) {
            createRoadImage(1, 130, 60, 35, 95, 100, 87, 230, 230, 230);
        }
        if (groundStyle == 8) {
            createRoadImage(1, 130, 60, 35, 95, 100, 87, 230, 230, 230);
        }
        if (groundStyle == 9) {
            createRoadImage(1, 120, 130, 55, 95, 100, 87, 230, 230, 230);
        }
    }

    /**
     * Blocking pause menu: resume, volume (same 16-step cycle as the main menu), or quit, which
     * sets quit so the race loop ends. resumed is set on the way out so the screen underneath
     * knows a pause happened.
     */
    void pauseMenu() {
        canvas.clearScreen(canvas.fontIndex, 0, 0, 0, "");
        int done = 0;
        menuIndex = 1;
        canvas.drawEnabled = true;
        canvas.graphics.setColor(255, 255, 255);
        canvas.tickCounter = 0;
        menuIntro = true;
        while (done == 0) {
            menuItems[1] = canvas.texts[21];
            menuItems[2] = canvas.texts[14] + " ";
            if (canvas.volume > 0) {
                for (int i = 0; i < canvas.volume >> 4; i++) {
                    menuItems[2] = menuItems[2] + ">";
                }
            } else {
                menuItems[2] = menuItems[2] + "X";
            }
            menuItems[3] = canvas.texts[38];
            menuEnabled[1] = true;
            menuEnabled[2] = true;
            menuEnabled[3] = true;
            menuCount = 3;
            int choice = runMenu(canvas.texts[13]);
            if (choice == 1) {
                done = 1;
            }
            if (choice == 2) {
                canvas.volume += 16;
                if (canvas.volume > 100) {
                    canvas.volume = 0;
                }
                if (canvas.volume == 0) {
                    canvas.stopSound(1);
                } else {
                    canvas.playSound(1, 1, canvas.volume, 100);
                }
            }
            if (choice == 3) {
                done = 1;
                quit = true;
            }
        }
        resumed = true;
    }

    void drawPlayer() {
        // During recovery the car flickers with blink; otherwise it is drawn every frame.
        boolean visible = recoverTime > 0 & blink | recoverTime == 0;
        steerHalf = steer >> 1;
        steerQuarter = steerHalf >> 1;
        steerEighth = steerQuarter >> 1;
        // The camera normally follows half the lateral position; during a flip it moves by speed /
        // 8 against the side the car is on.
        if (crashState == 0 | crashType == 2) {
            cameraX = lateralPos >> 1;
        } else {
            cameraX += -(lateralPosSign * speed >> 3);
        }
        canvas.project(cameraX, 425, 2000);
        int carY = shakeY + canvas.projY + crashHeight;
        if (crashState > 0) {
            if (crashState == 1) {
                // Flip animation: crashFrame advances by speed / 8 + 100 and restarts past 1000 or
                // below speed 100, so frame 34 + crashFrame / 256 runs over slots 34 to 37.
                crashFrame += (speed >> 3) + 100;
                if (crashFrame > 1000 | speed < 100) {
                    crashFrame = 0;
                }
            }
            // Once stopped (crashState 4 and up) the state counts up. Past 10 the car recovers:
            // lateral position halves each frame, effects stop, and the crash ends once the car is
            // within 100 of the centre.
            if (crashState > 2) {
                crashState++;
                if (crashState > 10) {
                    crashType = 2;
                    lateralPos >>= 1;
                    lateralVelocity = 0;
                    knockback = 0;
                    shakeTime = 0;
                    skidTime = 0;
                    recoverTime = 30;
                    bounceVelocity = 0;
                    if (lateralPosAbs < 100) {
                        crashState = 0;
                        throttle = 0;
                    }
                }
            } else {
                // While airborne, height follows bounceVelocity, which gains 3 per frame below;
                // negative height is above the road, so a positive value means it has come down.
                crashHeight += bounceVelocity;
            }
            if (crashState >= 1) {
                int landed = 0;
                // On landing the bounce reverses at 3/4 strength and speed becomes 16 times it.
                // Landing at 12 gives bounce -9 and speed 144; a later landing at 9 gives -6 and
                // speed 96, which stops the car and sets crashState 4.
                if (crashHeight > 0 & (crashState == 1 | crashState == 3)) {
                    landed = 1;
                    crashHeight = 0;
                    bounceVelocity = -(bounceVelocity >> 1) - (bounceVelocity >> 2);
                    speed = -(bounceVelocity << 4);
                    if (speed < 200) {
                        crashFrame = 0;
                        if (speed < 100) {
                            speed = 0;
                            crashState = 4;
                        }
                    }
                }
                if (canvas.drawEnabled) {
                    if (crashType == 2) {
                        drawCar(steerEighth, steerQuarter, carY);
                        if (landed != 0) {
                            canvas.drawSpriteAt(41, canvas.projX + steerEighth, carY - frameOffset1, canvas.anchorCenter);
                        }
                    } else if (crashType == 1) {
                        // The flip sprite is drawn unscaled at the projected mid point, raised by
                        // the crash height and offset by lateralPos / 128.
                        int frame = 34 + (crashFrame >> 8);
                        drawProjectedSprite(frame, -(lateralPos >> 7), canvas.imageHeight(frame) >> 1, cameraX,
                                -(crashHeight << 5) + 750, 1000, 4);
                        if (landed != 0) {
                            canvas.drawSpriteAt(41, canvas.projX - (lateralPos >> 7), canvas.projY + 5,
                                    canvas.anchorCenter);
                        }
                    }
                }
            }
            bounceVelocity += 3;
        } else if (visible) {
            if (canvas.drawEnabled) {
                drawCar(steerEighth, steerQuarter, carY);
            }
            // The hair sprite toggles after every 500 speed units travelled.
            hairCounter += speed;
            if (hairCounter > 500) {
                if (canvas.drawEnabled) {
                    hairToggle = !hairToggle;
                }
                hairCounter = 0;
            }
            if (canvas.drawEnabled) {
                if (hairToggle) {
                    canvas.drawSpriteAt(42, canvas.projX + steerEighth + hairX, carY - hairY, canvas.anchorCenter);
                }
                if (braking) {
                    canvas.drawSpriteAt(40, canvas.projX - steerQuarter - brakeLightX, carY - brakeLightY,
                            canvas.anchorCenter);
                    canvas.drawSpriteAt(40, canvas.projX - steerQuarter + brakeLightX, carY - brakeLightY,
                            canvas.anchorCenter);
                }
                // Skid marks show on alternate frames while skidTime runs, with a few pixels of
                // random jitter.
                if (skidTime > 0 & skidToggle) {
                    canvas.drawSpriteAt(41, canvas.projX - steerQuarter + (canvas.random(6) - 3),
                            canvas.projY + hairX + skidJitter, canvas.anchorCenter);
                    skidToggle = false;
                } else {
                    skidToggle = true;
                }
            }
        }
    }

    /**
     * Projects the base point (x, y, z) and a top point raised by the image height times
     * 2^heightShift + 24, offsets both by (dx, dy) and stores them in topX/topY and
     * bottomX/bottomY. It then draws the image stretched between them at their mid x. With
     * heightShift 4 the top is 40 image heights up; with 3 it is 32.
     */
    void drawScaledSprite(int image, int dx, int dy, int x, int y, int z, int heightShift) {
        canvas.project(x, y + (canvas.imageHeight(image) << heightShift) + (canvas.imageHeight(image) << 4)
                + (canvas.imageHeight(image) << 3), z);
        topX = canvas.projX + dx;
        topY = canvas.projY + dy;
        canvas.project(x, y, z);
        bottomX = canvas.projX + dx;
        bottomY = canvas.projY + dy;
        canvas.drawStretched(image, topX + bottomX >> 1, topY, bottomY);
    }

    /**
     * Same projection as drawScaledSprite, but the image is drawn at natural size, centred between
     * the two projected points.
     */
    void drawProjectedSprite(int image, int dx, int dy, int x, int y, int z, int heightShift) {
        canvas.project(x, y + (canvas.imageHeight(image) << heightShift) + (canvas.imageHeight(image) << 4)
                + (canvas.imageHeight(image) << 3), z);
        topX = canvas.projX + dx;
        topY = canvas.projY + dy;
        canvas.project(x, y, z);
        bottomX = canvas.projX + dx;
        bottomY = canvas.projY + dy;
        canvas.drawSpriteAt(image, topX + bottomX >> 1, topY + bottomY >> 1, canvas.anchorCenter);
    }

    // Marks each stage reached so far on the route map
    void drawRouteMap(int x, int y) {
        // Columns follow the route tree: id 1 at x+1, ids 2-3 at x+3, 4-6 at x+5, 7-10 at x+7,
        // 11-15 at x+9. Within a column the ids sit 2 pixels apart, centred on y; id 8 sits at
        // (x+7, y-1).
        int dotX = 0;
        int dotY = 0;
        canvas.drawSpriteAt(4, x, y + 1, canvas.anchorMidLeft);
        canvas.graphics.setColor(255, 0, 0);
        for (int stage = 1; stage <= stageNumber; stage++) {
            if (route[stage] == 1) {
                dotX = x + 1;
            }
            if (route[stage] == 2 | route[stage] == 3) {
                dotX = x + 3;
            }
            if (route[stage] == 4 | route[stage] == 5 | route[stage] == 6) {
                dotX = x + 5;
            }
            if (route[stage] == 7 | route[stage] == 8 | route[stage] == 9 | route[stage] == 10) {
                dotX = x + 7;
            }
            if (route[stage] == 11 | route[stage] == 12 | route[stage] == 13 | route[stage] == 14
                    | route[stage] == 15) {
                dotX = x + 9;
            }
            if (route[stage] == 1 | route[stage] == 5 | route[stage] == 13) {
                dotY = y + 0;
            }
            if (route[stage] == 2 | route[stage] == 8) {
                dotY = y - 1;
            }
            if (route[stage] == 3 | route[stage] == 9) {
                dotY = y + 1;
            }
            if (route[stage] == 4 | route[stage] == 12) {
                dotY = y - 2;
            }
            if (route[stage] == 6 | route[stage] == 14) {
                dotY = y + 2;
            }
            if (route[stage] == 7) {
                dotY = y - 3;
            }
            if (route[stage] == 10) {
                dotY = y + 3;
            }
            if (route[stage] == 11) {
                dotY = y - 4;
            }
            if (route[stage] == 15) {
                dotY = y + 4;
            }
            canvas.drawPrimitive(2, dotX, dotY, 2, 1);
        }
    }

    /**
     * Music selection screen before a normal race. It builds a backdrop from stage id 1's sky,
     * layers and scenery (forkDirection -1 turns id 0 into 1 in step 1). Any direction key cycles
     * tracks 1 to 3 and restarts playback; fire continues.
     */
    void selectMusic() {
        canvas.loadImage(3, "/pics/acc/dash");
        loadStep = 1;
        stageId = 0;
        stageNumber = 0;
        forkDirection = -1;
        canvas.horizonY = canvas.centerY + (canvas.centerY >> 1);
        canvas.projScaleX = 1000 >> scaleShift;
        canvas.projScaleY = 1000 >> scaleShift;
        canvas.baseZ = -1000;
        loadStep = 1;
        loadStage();
        loadStep = 2;
        loadStage();
        loadStep = 3;
        loadStage();
        loadStep = 6;
        loadStage();
        loadStep = 8;
        loadStage();
        loadStep = 9;
        loadStage();
        loadStep = 14;
        loadStage();
        int done = 0;
        int track = 1;
        canvas.stopSound(1);
        canvas.loadSound(1, "/sound/hotrod_0" + track + soundExt, soundMime);
        farScroll = canvas.centerX;
        nearScroll = canvas.canvasWidth - (canvas.centerX >> 1);
        groundTop = canvas.horizonY;
        farLayerY = groundTop - canvas.imageHeight(61);
        canvas.tickCounter = 0;
        canvas.clearKeys();
        while (done == 0) {
            if (!canvas.isSoundPlaying()) {
                canvas.playSound(1, 100, canvas.volume, 100);
            }
            skyTop = 0;
            canvas.graphics.setColor(170, 140, 91);
            canvas.graphics.setClip(0, groundTop, canvas.canvasWidth, canvas.canvasHeight - groundTop);
            canvas.graphics.fillRect(0, groundTop, canvas.canvasWidth, canvas.canvasHeight - groundTop);
            canvas.graphics.setColor(currentSkyColor);
            canvas.graphics.setClip(0, 0, canvas.canvasWidth, groundTop);
            canvas.graphics.fillRect(0, 0, canvas.canvasWidth, groundTop);
            skyTop = groundTop - canvas.imageHeight(60);
            canvas.graphics.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
            canvas.drawSpriteAt(60, 0, skyTop, canvas.anchorTopLeft);
            canvas.drawSpriteAt(64, nearScroll, groundTop, canvas.anchorBottomRight);
            canvas.drawSpriteAt(61, farScroll, farLayerY, canvas.anchorTopRight);
            canvas.drawSpriteAt(61, farScroll, farLayerY, canvas.anchorTopLeft);
            drawScaledSprite(11, 0, -(canvas.centerY >> 2), -5000, -800, 6000, 4);
            drawScaledSprite(11, 0, -(canvas.centerY >> 2), -3000, -600, 5000, 4);
            drawScaledSprite(11, 0, -(canvas.centerY >> 2), -1000, -400, 4000, 4);
            drawScaledSprite(11, 0, -(canvas.centerY >> 2), 1000, -200, 3000, 4);
            drawScaledSprite(11, 0, -(canvas.centerY >> 2), 2500, 0, 2000, 4);
            if (canvas.isLeft() | canvas.isRight() | canvas.isUp() | canvas.isDown()) {
                canvas.clearLeft();
                canvas.clearRight();
                canvas.clearUp();
                canvas.clearDown();
                if (++track > 3) {
                    track = 1;
                }
                canvas.stopSound(1);
                canvas.loadSound(1, "/sound/hotrod_0" + track + soundExt, soundMime);
                canvas.playSound(1, 100, canvas.volume, 100);
                canvas.clearKeys();
            }
            if (canvas.isFire()) {
                done = 1;
            }
            if (blink) {
                canvas.graphics.setColor(255, 255, 255);
                canvas.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                canvas.drawText(1, canvas.centerX, (canvas.centerY >> 1) - canvas.fontAscent, canvas.texts[6], 0);
            }
            canvas.graphics.setColor(255, 255, 0);
            canvas.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            canvas.drawText(1, canvas.centerX, (canvas.centerY >> 1) + canvas.fontHeight, canvas.texts[15 + track],
                    0);
            // After a pause, the dashboard in slot 3 is loaded again, because the pause menu's
            // runMenu loads the splash into that slot.
            if (!canvas.pauseRequested & resumed) {
                canvas.loadImage(3, "/pics/acc/dash");
                resumed = false;
            }
            canvas.drawSpriteAt(3, canvas.centerX, canvas.canvasHeight, canvas.anchorBottomCenter);
            updateBlink();
            canvas.drawSoftKey(canvas.texts[21], -1, softKeyColor, softKeyShadow);
            checkPause();
            canvas.frameWait(canvas.frameDelay);
        }
        canvas.clearScreen(canvas.fontIndex, 0, 0, 0, "");
    }

    /**
     * Each frame moves knockback one step toward 0 and forces full lock away from the hit car:
     * knockback 4 gives steer -16 for three frames, then 0 on the frame it reaches 0.
     */
    void applyKnockback() {
        if (crashState == 0 && knockback != 0) {
            knockback -= canvas.sign(knockback);
            steer = -(canvas.sign(knockback) << 4);
            steerDirection = -canvas.sign(knockback);
        }
    }

    /**
     * skidJitter is canvas.random(lateralVelocity / 32) minus lateralVelocity / 64 while a skid
     * runs, and 0 on other frames.
     */
    void updateSkid() {
        skidJitter = 0;
        if (crashState == 0 && skidTime > 0) {
            skidTime--;
            skidJitter = canvas.random(lateralVelocity >> 5) - (lateralVelocity >> 6);
        }
    }

    // Returns the chosen item, 7 when idle long enough to start the demo, 8 when left through the pause key
    int runMenu(String title) {
        int cancelled = 0;
        // menuIndex wraps into 1..menuCount before the first draw.
        if (menuIndex < 1) {
            menuIndex = menuCount;
        }
        if (menuIndex > menuCount) {
            menuIndex = 1;
        }
        // The intro zoom and splash load happen only on the first call after menuIntro is set.
        if (menuIntro) {
            menuIntro = false;
            zoom = 1;
            canvas.loadImage(3, "/pics/acc/splash");
        }
        idleCounter = 0;
        canvas.clearKeys();
        canvas.drawEnabled = true;
        do {
            if (cancelled != 0) {
                return 0;
            }
            canvas.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            if (!canvas.isSoundPlaying()) {
                canvas.playSound(1, 100, canvas.volume, 100);
            }
            this.showHint = canvas.canvasHeight - 15 > canvas.imageHeight(3) & compactLayout;
            canvas.graphics.setColor(250, 250, 250);
            canvas.drawPrimitive(2, 0, 0, canvas.canvasWidth, canvas.canvasHeight);
            canvas.bgColor = canvas.rgb(230, 230, 230);
            canvas.fgColor = canvas.rgb(210, 210, 210);
            canvas.drawPanel((canvas.centerX >> 1) - (zoom >> 4), (canvas.centerY >> 1) + (zoom >> 4),
                    canvas.centerX + (zoom >> 3), canvas.centerY - (zoom >> 3), 8, 8);
            // The logo spirals in: the sine and cosine offsets are divided by a zoom that becomes
            // 2 × zoom + 1 each frame (1, 3, 7, 15, …) until zoom / 8 reaches half the logo width,
            // then it stays at that value times 8.
            int logoX = canvas.centerX + ((canvas.cosLookup(zoom) << 1) - 128 << 3) / zoom;
            int logoY = canvas.centerY + ((canvas.sinLookup(zoom) << 1) - 128 << 3) / zoom;
            canvas.drawStretched(3, logoX, logoY - (zoom >> 3), logoY + (zoom >> 3));
            canvas.drawSpriteAt(6, canvas.centerX + ((canvas.getSpriteWidth(3) >> 1) - (zoom >> 3) << 1),
                    canvas.centerY + (canvas.centerY >> 1), canvas.anchorBottomCenter);
            if (zoom >> 3 < canvas.getSpriteWidth(3) >> 1) {
                zoom += zoom + 1;
            } else {
                zoom = canvas.getSpriteWidth(3) >> 1 << 3;
            }
            canvas.graphics.setColor(250, 50, 50);
            canvas.drawText(canvas.fontIndex, canvas.centerX, canvas.fontAscent + 1, title, 0);
            canvas.bgColor = canvas.rgb(50, 50, 50);
            canvas.fgColor = canvas.rgb(250, 250, 250);
            canvas.drawPanel(5, canvas.gameHeight - 5 - canvas.fontHeight, canvas.canvasWidth - 10, canvas.fontHeight + 3, 8,
                    8);
            canvas.graphics.setColor(255, 255, 255);
            if (blink) {
                canvas.drawText(canvas.fontIndex, canvas.centerX, canvas.gameHeight - 3 - canvas.fontAscent,
                        menuItems[menuIndex], 0);
            }
            if (canvas.isUp() | canvas.isLeft() | canvas.isKeyDown(50) | canvas.isKeyDown(52)) {
                idleCounter = 0;
                canvas.drawEnabled = true;
                canvas.clearUp();
                canvas.clearLeft();
                canvas.clearKey(50);
                canvas.clearKey(52);
                menuIndex--;
                if (menuIndex < 1) {
                    menuIndex = menuCount;
                }
                // Disabled items are skipped, wrapping at both ends; at least one enabled item is
                // needed for this loop to stop.
                while (!menuEnabled[menuIndex]) {
                    menuIndex--;
                    if (menuIndex < 1) {
                        menuIndex = menuCount;
                    }
                }
            }
            if (canvas.isDown() | canvas.isRight() | canvas.isKeyDown(54) | canvas.isKeyDown(56)) {
                idleCounter = 0;
                canvas.drawEnabled = true;
                canvas.clearDown();
                canvas.clearRight();
                canvas.clearKey(54);
                canvas.clearKey(56);
                menuIndex++;
                if (menuIndex > menuCount) {
                    menuIndex = 1;
                }
                while (!menuEnabled[menuIndex]) {
                    menuIndex++;
                    if (menuIndex > menuCount) {
                        menuIndex = 1;
                    }
                }
            }
            // More than 200 frames without a navigation key starts the demo by returning 7.
            demoMode = idleCounter > 200;
            if (demoMode) {
                return 7;
            }
            idleCounter++;
            // Fire or keypad 5 selects the highlighted item.
            if (canvas.isFire() | canvas.isKeyDown(53)) {
                idleCounter = 0;
                canvas.drawEnabled = true;
                canvas.clearFire();
                canvas.clearKey(53);
                return menuIndex;
            }
            updateBlink();
            canvas.drawSoftKey(canvas.texts[21], -1, softKeyColor, softKeyShadow);
            checkPause();
            canvas.frameWait(canvas.frameDelay);
        } while (!(!canvas.pauseRequested & resumed));
        System.out.println("return");
        resumed = false;
        return 8;
    }

    // Called at every half segment: scoring, fork widening, sky fading and deferred loading
    void onSegment() {
        if (!demoMode) {
            // Outside the demo, each half segment scores speed / 64 + 1: at speed 1280 that is 21.
            score += (speed >> 6) + 1;
        }
        scoreText = formatScore(score);
        if (forkRoad) {
            // The fork widens by 1 + width / 64 each half segment up to 50. Then the branch is
            // chosen from the side the car is on (lateralPos >= 0 gives -1), and the next stage is
            // queued to load.
            if (forkDirection == 0) {
                if (forkRight < 50) {
                    forkRight += 1 + (forkRight >> 6);
                    forkLeft += 1 + (forkLeft >> 6);
                } else {
                    if (lateralPos >= 0) {
                        forkDirection = -1;
                    } else {
                        forkDirection = 1;
                    }
                    if (gameOverTimer == 0) {
                        loadStep = -3;
                    }
                }
            } else if (forkDirection > 0) {
                forkLeft -= 1 + (forkRight >> 5);
                forkRight += 1 + (forkRight >> 5);
            } else if (forkDirection < 0) {
                forkRight -= 1 + (forkLeft >> 5);
                forkLeft += 1 + (forkLeft >> 5);
            }
        } else if (skyColor != currentSkyColor) {
            // Sky fade: each channel moves 1/8 of the way plus one unit toward the new sky, so red
            // 0 toward 125 becomes 16.
            currentRed += skyRed - currentRed >> 3;
            currentGreen += skyGreen - currentGreen >> 3;
            currentBlue += skyBlue - currentBlue >> 3;
            currentRed += canvas.sign(skyRed - currentRed);
            currentGreen += canvas.sign(skyGreen - currentGreen);
            currentBlue += canvas.sign(skyBlue - currentBlue);
            currentSkyColor = canvas.rgb(currentRed, currentGreen, currentBlue);
        } else {
            skyDone = true;
            // Once the fade is done, horizonOffset drains by a quarter plus one per half segment
            // (30, 22, 16, …) and is clamped at 0.
            if (horizonOffset > 0) {
                skyReady = true;
                horizonOffset -= (horizonOffset >> 2) + 1;
                if (horizonOffset < 0) {
                    horizonOffset = 0;
                }
            }
        }
        // Loading is spread over half segments. From loadStep 1, steps 1 to 13 run together, then
        // one step per call; 0 and negative values just count up, so -3 delays the load by four
        // calls.
        while (loadStep > 0 & loadStep < 14) {
            loadStage();
        }
        if (loadStep < 16) {
            loadStage();
        }
    }

    // Each record entry is a 4-character name followed by a 6-digit score
    void syncHighScores(boolean save) {
        canvas.openStore("HotRunHS");
        String stored = canvas.getRecord(1);
        System.out.println(stored);
        // On first run, default names CPU0 to CPU5 are stored with scores 69000 down to 11500 in
        // steps of 11500.
        if (stored.compareTo("null") == 0) {
            String defaults = "";
            for (int i = 0; i < scoreCount; i++) {
                scoreNames[i] = "CPU" + i;
                scoreValues[i] = (scoreCount - i) * 11500;
                defaults = defaults + (scoreNames[i] + "    ").substring(0, 4) + formatScore(scoreValues[i]);
            }
            System.out.println(defaults);
            canvas.addRecord(defaults);
        }
        String record = canvas.getRecord(1);
        if (!save) {
            for (int i = 0; i < scoreCount; i++) {
                // Each entry is 10 characters, so entry i spans characters 10i to 10i+9; names
                // keep their space padding, and a score that fails to parse keeps its previous
                // value.
                scoreNames[i] = record.substring(i * 10 + 0, i * 10 + 4);
                try {
                    scoreValues[i] = Integer.parseInt(record.substring(i * 10 + 4, i * 10 + 10));
                } catch (NumberFormatException e) {}
                System.out.println(i + ")" + scoreNames[i] + ":" + scoreValues[i]);
            }
        }
        // The record is always rewritten from the arrays, on load as well as save, with each name
        // padded or cut to 4 characters.
        String updated = "";
        for (int i = 0; i < scoreCount; i++) {
            System.out.println(i + ")" + scoreNames[i] + ":" + scoreValues[i]);
            updated = updated + (scoreNames[i] + "    ").substring(0, 4) + formatScore(scoreValues[i]);
        }
        System.out.println(updated);
        canvas.setRecord(updated, 1);
        canvas.closeStore();
    }

    /**
     * Ends every frame of each screen loop: opens the pause menu if a pause was requested, clears
     * the flag and keys afterwards, then flushes the frame.
     */
    void checkPause() {
        if (canvas.pauseRequested) {
            pauseMenu();
            canvas.pauseRequested = false;
            canvas.clearKeys();
        }
        canvas.flushFrame();
    }

    // Scrolling text screen; align 1 draws lines left-aligned, otherwise centred
    void showText(String path, int align) {
        int done = 0;
        // At most 100 wrapped lines are kept, each wrapped to the screen width minus 12.
        String[] lines = new String[100];
        canvas.clearScreen(canvas.fontIndex, 0, 0, 0, "");
        canvas.resetTimer();
        canvas.clearKeys();
        canvas.wrapTextLines(path, -1, -1, lines, 0, canvas.canvasWidth - 12);
        // Starting 5 lines before the text leaves empty rows at the top, so the text scrolls up
        // into view.
        int firstLine = -5;
        int scrollOffset = 0;
        canvas.tickCounter = 0;
        while (done == 0) {
            // Lines fitting the window at 13 pixels each, at least 3: a 208-pixel screen fits 12.
            int visibleLines = (canvas.canvasHeight - 40) / 13;
            showHint = visibleLines > 2 & compactLayout;
            if (visibleLines < 3) {
                visibleLines = 3;
            }
            canvas.bgColor = canvas.rgb(50, 50, 50);
            canvas.fgColor = canvas.rgb(250, 250, 250);
            if (showHint) {
                canvas.drawPanel(0, 0, canvas.canvasWidth, canvas.canvasHeight, 8, 8);
            } else {
                canvas.drawPanel(0, 0, canvas.canvasWidth, canvas.canvasHeight, 8, 8);
            }
            canvas.graphics.setColor(255, 255, 255);
            canvas.pushClip();
            if (showHint) {
                canvas.graphics.setClip(5, 22, canvas.canvasWidth - 10, canvas.canvasHeight - 38);
            } else {
                canvas.graphics.setClip(5, 22, canvas.canvasWidth - 10, canvas.canvasHeight - 28);
            }
            int lineY = 10;
            for (int line = firstLine; line < firstLine + visibleLines + 2; line++) {
                if (line >= 0 & line < canvas.lineCount) {
                    if (align == 1) {
                        canvas.drawText(canvas.fontIndex, 8, lineY - scrollOffset, lines[line], 1);
                    } else {
                        canvas.drawText(canvas.fontIndex, canvas.centerX, lineY - scrollOffset, lines[line], 0);
                    }
                }
                lineY += canvas.fontHeight + 2;
            }
            // Scrolls one pixel per frame; after 14 frames the next line moves to the top, and the
            // screen closes by itself once the last lines have scrolled up.
            if (++scrollOffset > 13) {
                scrollOffset = 0;
                firstLine++;
                if (firstLine >= canvas.lineCount - visibleLines + 2) {
                    done = 1;
                }
            }
            canvas.popClip();
            // Down jumps ahead one line while more remain; Up jumps back one line.
            if (canvas.isDown()) {
                scrollOffset = 13;
                canvas.clearDown();
                if (firstLine < canvas.lineCount - visibleLines) {
                    firstLine++;
                }
            }
            if (canvas.isUp()) {
                scrollOffset = 0;
                canvas.clearUp();
                if (firstLine > 0) {
                    firstLine--;
                }
            }
            if (showHint) {
                canvas.drawText(canvas.fontIndex, canvas.canvasWidth - 5, canvas.canvasHeight - 13, canvas.texts[33], -1);
            }
            // '#', keypad 5 or fire closes the screen.
            if (canvas.isKeyDown(35) | canvas.isKeyDown(53) | canvas.isFire()) {
                done = 1;
                canvas.resetTimer();
            }
            checkPause();
            canvas.frameWait(canvas.frameDelay);
        }
        canvas.resetTimer();
        canvas.clearScreen(canvas.fontIndex, 0, 0, 0, "");
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        iMidlet.fxEnd();
    }

    void endEffects() {
        iMidlet.fxEnd();
    }

    public void startApp() {
        showCanvas();
    }

    /**
     * Hides the canvas while paused; startApp shows it again.
     */
    public void pauseApp() {
        display.setCurrent(null);
    }

    /**
     * The whole game runs inside startup on this thread.
     */
    public void run() {
        startup();
    }

    /**
     * Plays a 1 ms tone through the MMAPI Manager, ignoring any exception, then makes the game
     * canvas the current screen.
     */
    public void showCanvas() {
        try {
            Manager.playTone(1, 1, 1);
        } catch (Exception e) {}
        display.setCurrent(canvas);
    }
}
