/*
 * Hosts the game's OpenGL ES 2 surface and ties together setup, input and pausing. The constructor
 * sets up the GL context, reads the saved options file and turns screen density and touch
 * sensitivity into drag thresholds. loadLevel then builds the HUD and loads every model. It turns
 * the tagged nodes of the level model into enemies, traps, pickups, doors and torches, scripts the
 * cutscene sequences, and finally hands the frame loop to setupUpdater. Touches are split by
 * screen half: the left half steers the player through steerPlayer, the right half aims through
 * aimCamera and releaseAim, and a release inside the pause area calls pause. pause and resume swap
 * the renderer's updater between pausedUpdater and playUpdater, toggle the knob sprites and queue
 * hudRedrawTask on the GL thread. Many fields stay null until loadLevel or buildHud has run, which
 * is why pause, resume and onTouchEvent check them before use.
 */
package com.jalnotra.ninja_duty_ep1;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * State here is reached from two threads. Android delivers onTouchEvent, pause and resume on the
 * UI thread, while GLSurfaceView runs the renderer on its own thread. The only work this class
 * explicitly moves to the GL thread is hudRedrawTask, sent through queueEvent.
 */
public final class NinjaGLView extends GLSurfaceView {

    /**
     * Points the player needs to reach each level
     */
    static final int[] LEVEL_THRESHOLDS = { 100, 200, 400, 800, 1600, 3200,
            6400, 12800, 25600, 51200 };

    /**
     * OpenGL ES 2 renderer
     */
    public SceneRenderer renderer = null;

    /**
     * Created inside loadLevel just before the level nodes are scanned, so it is null until then.
     * onTouchEvent checks it for null before asking whether a sequence is active. showDialog and
     * setupDoorCamera use it without a check, so they may only be called after loadLevel.
     */
    public StageRunner stageRunner = null;

    /**
     * Pause flag
     */
    public boolean paused = false;

    /**
     * Sound manager
     */
    SoundPlayer soundPlayer = null;

    CombatAi combatAi = null;

    // DISPLAY METRIC

    /**
     * Screen density derived from the device DPI
     */
    private float density = 160.0f;

    /**
     * Physical device display metrics
     */
    private final DisplayMetrics displayMetrics = new DisplayMetrics();

    // INVENTORY ITEMS

    Drawable staminaIcon = null;
    /**
     * Like staminaIcon, loaded once in the constructor. loadLevel and spawnPickup assign this same
     * Drawable instance to every stamina or mana pickup they create, rather than loading a new one
     * each time.
     */
    Drawable manaIcon = null;
    private Drawable kunaiIcon = null;
    private Drawable shurikenIcon = null;
    Drawable keyIcon = null;
    private Drawable moneyIcon = null;
    Drawable moneySmallIcon = null;
    private Drawable bombIcon = null;
    Drawable throwingIcon = null;

    // HUD

    /**
     * Screen area that pauses the game when released over
     */
    private final RectF pauseButtonBounds = new RectF();

    // THROWING ITEMS

    public GameObject shurikenItem = null;
    /**
     * Created in loadLevel and added to player.inventory right after shurikenItem, with bombItem
     * following; all three are null before loadLevel runs.
     */
    public GameObject kunaiItem = null;
    public GameObject bombItem = null;

    public boolean restoreSavedGame = false;
    public boolean restorePauseSave = false;

    /**
     * Particle emitters
     */
    final Skeleton emitters = new Skeleton();

    // OPTIONS

    public Vibrator vibrator = null;

    /**
     * Touch sensitivity, the stored percentage divided by 100
     */
    private float touchSensitivity = 0.6f;

    /**
     * Vibration setting
     */
    boolean vibrationEnabled = false;

    /**
     * Texture quality level
     */
    private int textureQuality = 1;

    /**
     * Maximum frame rate (fps)
     */
    private int frameRateLimit = 60;

    /**
     * Control knob setting
     */
    boolean controlKnob = true;

    long[] vibrateShort = { 10, 20 };

    long[] vibrateMedium = { 10, 30 };

    long[] vibrateLong = { 10, 20, 30 };

    long[] vibratePattern = { 10, 40, 20 };

    long[] vibrateHit = { 30, 5, 30 };

    /**
     * Application assets manager
     */
    AssetManager assets = null;

    /**
     * Context
     */
    Context context = null;

    // TOUCH THRESHOLDS
    // density * 0.8 * touchSensitivity (heavy)
    // density * 0.4 * touchSensitivity (attack)
    // density * 0.2 * touchSensitivity (swipe)

    private float swipeThresholdX = 5.0f;
    /**
     * steerPlayer compares drag deltas in pixels against these values. The constructor overwrites
     * all six from density and touchSensitivity, and each X value always equals its Y counterpart
     * because both use the same factor.
     */
    private float attackThresholdX = 15.0f;
    private float heavyThresholdX = 25.0f;
    private float swipeThresholdY = 5.0f;
    private float attackThresholdY = 15.0f;
    private float heavyThresholdY = 25.0f;

    // OBJECTS

    NinjaGLView self = null;

    /**
     * Level model
     */
    private Skeleton levelSkeleton = null;

    /**
     * Player reference
     */
    public PlayerCharacter player = null;

    /**
     * Enemies actor list
     */
    public final CharacterList enemies = new CharacterList();

    /**
     * Traps, pickups and doors
     */
    public final GameObjectList trapList = new GameObjectList(150, 10);

    /**
     * aimCamera reads this actor's facingAngle and passes it to player.handleInput. While it is
     * null, 0 is passed instead.
     */
    public Character enemy = null;

    // HUD GRAPHICS

    CanvasTexture hudModel = null;
    /**
     * statusHud, dialogueBox and the four knob sprites are all created in buildHud, so they stay
     * null until loadLevel has called it. pause and resume check the knob sprites for null before
     * changing their flags.
     */
    public CanvasTexture statusHud = null;
    public CanvasTexture dialogueBox = null;
    public CanvasTexture leftKnob = null;
    public CanvasTexture rightKnob = null;

    /**
     * Left joystick background
     */
    public CanvasTexture leftKnobBack = null;

    /**
     * Right joystick background
     */
    public CanvasTexture rightKnobBack = null;

    /**
     * Pause menu
     */
    InventoryHud pauseMenu = null;

    /**
     * Loading screen
     */
    Skeleton loadScreen = null;

    /**
     * One Paint is shared by all HUD text drawing. setTextStyle and checkLevelUp change it in
     * place, so any later drawing inherits the style, size, alignment and shadow last set, unless
     * it sets its own.
     */
    public final Paint paint = new Paint();
    CollisionSweeper collisionSweeper = null;

    /**
     * Installed with renderer.setListener as the very last step of loadLevel, after buildDialogs,
     * so the first updater to run sees a fully built level.
     */
    public final Updatable setupUpdater = new GameUpdater(this);

    /**
     * Set as the listener of the single TagParser that loads every model in loadModels, so it
     * receives callbacks for the player, the level and every other model file.
     */
    private final ProgressListener levelListener = new ModelLoadListener(
            this);

    final Runnable loadPauseSaveTask = new StartTask(this);

    final Runnable loadCheckpointTask = new StopTask(this);

    final Runnable loadGameTask = new PauseTask(this);

    final Runnable saveGameTask = new ResumeTask(this);

    final Runnable loadLevelTask = new ResetTask(this);

    /**
     * Handed to the renderer as readyRenderable in the constructor, before setRenderer gives the
     * renderer to GLSurfaceView.
     */
    private final Renderable renderListener = new GameStarter(this);

    final RectF healthBarBounds = new RectF();
    final RectF energyBarBounds = new RectF();
    final RectF panelBounds = new RectF();

    /**
     * Pause menu graphics callback
     */
    private final CanvasRenderer overlayDrawer = new OverlayDrawer(this);

    Typeface boldTypeface = Typeface.create("Arial", Typeface.BOLD);
    Typeface normalTypeface = Typeface.create("Arial", Typeface.NORMAL);

    LinearGradient playerHealthGradient = null;
    LinearGradient playerEnergyGradient = null;
    LinearGradient enemyHealthGradient = null;
    LinearGradient enemyEnergyGradient = null;

    /**
     * Status overlay graphics callback
     */
    private final CanvasRenderer statusRenderer = new HudRenderer(this);

    /**
     * HUD model graphics callback
     */
    private final CanvasRenderer backgroundDrawer = new BackgroundDrawer(this);

    public int lastCheckpointId = -1;

    final ComboListener comboListener = new SpriteCollisionHandler(this);

    final KnockbackListener knockbackListener = new PickupCollisionHandler(
            this);

    final AttackListener attackListener = new AttackHandler(this);

    /**
     * Listener set on thrown weapon models
     */
    private final CameraListener hitListener = new WeaponCameraHandler(this);

    /**
     * Pause menu buttons listener
     */
    private final ButtonListener buttonListener = new PauseButtonHandler(this);

    /**
     * Queued on the GL thread when pausing or resuming
     */
    Runnable hudRedrawTask = new HudVisibilityTask(this);

    final Holder holder = new Holder();

    /**
     * Update callback used while paused
     */
    private final Updatable pausedUpdater = new PausedUpdater(this);

    /**
     * aimCamera only turns a vertical drag into a camera height change while this value is 0 or
     * below. Above 0, the drag goes to the player's input handling instead.
     */
    float dodgeCooldown = 0.0F;

    // FRAME UPDATERS

    public final Updatable playUpdater = new TouchDownUpdater(this);

    /**
     * Both this and playUpdater are passed to the StageRunner built in loadLevel. resume also puts
     * playUpdater back as the renderer listener after a pause.
     */
    public final Updatable cutsceneUpdater = new TouchUpUpdater(this);

    /**
     * doorCameraStage and dialogStage both start at 0 and receive real stage ids only when
     * buildDialogs runs. setupDoorCamera and showDialog look their sequences up by these ids, so
     * they work only after loadLevel.
     */
    int doorCameraStage = 0;

    int dialogStage = 0;

    boolean rightStepNext = true;

    final Vec3 tmpVector = new Vec3();

    /**
     * Sound ids played in turn by playVoice
     */
    int[] voiceIds = { 7, 6, 25, 25, 7, 5, 3, 7, 25, 6 };

    /**
     * Next entry of voiceIds
     */
    int voiceIndex = 0;

    /**
     * Registered as the frame event listener on the player, on every enemy and on most traps,
     * doors and pickups built by loadLevel and spawnPickup. Checkpoints, fixed arrow traps and
     * torches do not get it.
     */
    final FrameEventListener actorCallback = new ActorEventHandler(this);

    /**
     * Set when a pointer lands on the right half and cleared by releaseAim. Between those points
     * aimCamera forwards its current value to player.handleInput.
     */
    boolean aiming = false;
    /**
     * Set by startDodge on every left-half press and cleared when a release is seen on the left
     * half of the screen.
     */
    boolean dodging = false;
    /**
     * Reused by aimCamera on each vertical drag. It is overwritten with the player's position
     * before each height change, so no value carries over from one drag to the next.
     */
    private final Vec3 cameraTarget = new Vec3();
    /**
     * Ids of the first and second tracked pointers, or -1 when none is tracked.
     * MotionEvent.findPointerIndex returns a negative index for an id that is not in the event, so
     * a -1 id is skipped by the move handling.
     */
    private int firstPointerId = -1, secondPointerId = -1;
    /**
     * Press positions of the current left-half and right-half touches. Every drag delta is start
     * minus current: a positive X means the finger moved left, and a positive Y means it moved up,
     * because screen Y grows downward.
     */
    private float leftStartX = 0.0F;
    private float leftStartY = 0.0F;
    private float rightStartX = 0.f;
    private float rightStartY = 0.0F;
    private long touchStartTime = 0L;

    /**
     * Class constructor
     * 
     * @param context
     *            Context
     */
    public NinjaGLView(final Context context) {
        // super(context) must be the first statement. All the GL settings below then configure
        // this view before setRenderer hands the renderer over.
        super(context);
        // Requests sticky immersive full screen, hiding both the status bar and the navigation
        // bar, so the game surface and its touch halves span the whole display.
        setSystemUiVisibility(SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Init OpenGL ES 2
        renderer = new SceneRenderer();
        // Created empty before any model is loaded. loadSounds fills it later from initScene,
        // which runs on the GL thread.
        soundPlayer = new SoundPlayer(context);

        // Retrieve assets
        this.context = context;
        assets = context.getAssets();
        // The renderer receives the same context, the same asset manager and renderListener as
        // readyRenderable. All of this happens before setRenderer, so the renderer is complete
        // when the GL thread first calls it.
        renderer.context = context;
        renderer.assets = assets;
        renderer.readyRenderable = renderListener;

        // OpenGL ES 2 settings
        setEGLContextClientVersion(2);
        // Asks GLSurfaceView to keep the EGL context when the view pauses, where the device
        // supports it. This avoids losing uploaded textures and compiled shaders across a pause.
        setPreserveEGLContextOnPause(true);
        // Requests 8 bits each for red, green, blue and alpha, a 24-bit depth buffer and an 8-bit
        // stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 24, 8);
        // GLSurfaceView requires setEGLContextClientVersion and setEGLConfigChooser to be called
        // before setRenderer, and setRenderer may only be called once. This order must therefore
        // be kept if settings are added.
        setRenderer(renderer);
        // Frames are requested continuously. The actual rate cap comes from renderer.targetFps,
        // which is assigned from frameRateLimit further down.
        setRenderMode(RENDERMODE_CONTINUOUSLY);

        // Initialize display metrics
        ((WindowManager) getContext().getSystemService("window"))
                .getDefaultDisplay().getMetrics(displayMetrics);

        // Calculate density level
        density = displayMetrics.densityDpi * 0.390625F;

        // Read options
        try {
            // openFileInput throws FileNotFoundException when no options file has been written
            // yet. The outer catch then leaves every option at its field default, and vibration
            // stays off because vibrator is never fetched.
            final FileInputStream optionsFile = context
                    .openFileInput("D3GNinjaOption");
            final Properties stringProperties = new Properties();

            if (optionsFile != null) {
                boolean loaded = true;

                try {
                    // If the file cannot be parsed, loaded stays false and every option read below
                    // is skipped, so all options keep their defaults.
                    stringProperties.load(optionsFile);
                } catch (final IOException e) {
                    loaded = false;
                }

                if (loaded) {
                    try {
                        // The stream is closed only after a successful load. Close errors are
                        // ignored because the properties are already held in memory.
                        optionsFile.close();
                    } catch (IOException ioe) {
                        // Silence is golden
                    }

                    // TouchSensibility is read without a default, so a missing key makes parseInt
                    // throw NumberFormatException. The catch below then leaves this and every
                    // later option at its default. A stored value of 80 gives a sensitivity of
                    // 0.8.
                    try {
                        // Touch sensitivity
                        touchSensitivity = Integer.parseInt(stringProperties
                                .getProperty("TouchSensibility")) / 100.0f;

                        // Vibration setting
                        vibrationEnabled = Boolean.parseBoolean(stringProperties
                                .getProperty("Vibration", "false"));

                        // Texture quality
                        textureQuality = Integer.parseInt(stringProperties
                                .getProperty("TextureQuality", "1"));

                        // Frame rate limitation
                        frameRateLimit = Integer.parseInt(stringProperties
                                .getProperty("FrameRateLimit", "60"));

                        // Control knob
                        controlKnob = Boolean.parseBoolean(stringProperties
                                .getProperty("ControlKnob", "true"));

                        // The Vibrator service is fetched only when the setting is on. Otherwise
                        // vibrator stays null, and the finally block uses that to force
                        // vibrationEnabled off.
                        if (vibrationEnabled) {
                            vibrator = (Vibrator) context
                                    .getSystemService("vibrator");
                        }

                        // The version value is parsed and then discarded. A missing or malformed
                        // value is caught here, so it cannot abort the outer parse and lose the
                        // options already read.
                        try {
                            // Version number
                            Integer.parseInt(stringProperties
                                    .getProperty("Version"));
                        } catch (final NumberFormatException e) {
                            // Version is optional
                        }
                    } catch (final NumberFormatException e) {
                        // A malformed number stops option reading at the point of failure. Options
                        // read before it keep their stored values, the rest keep their defaults,
                        // and the vibrator is not fetched if the failure came before that step.
                        e.printStackTrace();
                    } finally {
                        // Runs after both success and a parse failure, so vibrationEnabled ends
                        // true only when the setting was on and the Vibrator service was actually
                        // obtained.
                        if (vibrator == null) {
                            vibrationEnabled = false;
                        }
                    }
                }
            }

        } catch (final FileNotFoundException e) {
            // A missing options file is only logged. The constructor carries on with default
            // options and still derives the thresholds and pause area below.
            e.printStackTrace();
        }

        // Set limits FPS rate
        renderer.targetFps = frameRateLimit;

        // Set intermediate limit for touch controller regards screen size
        swipeThresholdX = density * 0.2f * touchSensitivity;
        // With densityDpi 160, the density computed above is 160 × 0.390625 = 62.5. At the default
        // sensitivity of 0.6, the swipe, attack and heavy thresholds become 7.5, 15 and 30 pixels.
        // At 480 dpi they become 22.5, 45 and 90.
        attackThresholdX = density * 0.4f * touchSensitivity;
        heavyThresholdX = density * 0.8f * touchSensitivity;
        swipeThresholdY = density * 0.2f * touchSensitivity;
        attackThresholdY = density * 0.4f * touchSensitivity;
        heavyThresholdY = density * 0.8f * touchSensitivity;

        // Retrieve resources
        final Resources resources = getContext().getResources();

        // Set the pause button area regarding device display size
        pauseButtonBounds.left = displayMetrics.widthPixels * 0.5f - 40.0f;
        // The pause area uses the physical display width, not the view width. On a 1080-pixel
        // display it spans x 500 to 600 and y 0 to 100. The right edge is truncated to int first,
        // so a width of 1081 gives a left edge of 500.5 but a right edge of 600.
        pauseButtonBounds.top = 0.0f;
        pauseButtonBounds.right = (int) (displayMetrics.widthPixels * 0.5f) + 60;
        pauseButtonBounds.bottom = 100.0f;

        // Prepare inventory icons
        self = this;
        // Each icon is loaded once here. The pickups and inventory entries built later hold
        // references to these Drawables instead of loading their own copies.
        staminaIcon = resources.getDrawable(R.drawable.potion_stamina);
        manaIcon = resources.getDrawable(R.drawable.potion_mana);
        kunaiIcon = resources.getDrawable(R.drawable.kunay);
        shurikenIcon = resources.getDrawable(R.drawable.shuriken);
        keyIcon = resources.getDrawable(R.drawable.key);
        moneyIcon = resources.getDrawable(R.drawable.money);
        bombIcon = resources.getDrawable(R.drawable.bomb);
        moneySmallIcon = resources.getDrawable(R.drawable.money_small);
        throwingIcon = resources.getDrawable(R.drawable.throwing);
    }

    /**
     * Raises the player to the first level whose threshold is reached and
     * shows the level up text
     */
    void checkLevelUp() {
        // Example: a score of 450 at level 1 skips i = 0 because level 1 is not below 1. At i = 1
        // it finds 200 <= 450 and 1 < 2, so it raises the player to level 2 only. A later call can
        // then raise to level 3, so each call moves at most one level.
        int i = 0;
        while (i < 10) {
            if (LEVEL_THRESHOLDS[i] > player.score || !(player.level < i + 1)) {
                i++;
                continue;
            }
            // The level-up text is drawn onto the dialogue box texture a quarter of the box height
            // from its top, the same spot buildHud uses for the game over text. setTextStyle sets
            // a color that the next line then replaces.
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            setTextStyle(60.0F, Paint.Align.CENTER);
            paint.setColor(-65794);
            dialogueBox.drawText(getContext().getString(R.string.levelup),
                    dialogueBox.width / 2, dialogueBox.height / 2
                            - dialogueBox.height / 4, paint);
            dialogueBox.reset();
            // setDifficulty receives the new level number i + 1, which lies between 1 and 10
            // because i runs over the ten thresholds.
            player.setDifficulty(i + 1);
            // break ends the scan after one level change. When no entry qualifies, the loop simply
            // runs out and nothing is drawn.
            break;
        }
    }

    /**
     * Locate an specific actor within actor list
     * 
     * @param skeletonList
     *            Actor set
     * @param name
     *            Actor name
     * @return Null if not actor found otherwise the located actor
     */
    private static Skeleton findActorByName(final SkeletonList skeletonList,
            final String name) {
        // Matches by substring and returns the first match in list order, so a name that also
        // appears inside a longer name can hit the longer one if it comes first. Skeletons without
        // a name are skipped. The callers in loadLevel and spawnPickup use the result directly, so
        // each requested model must already be in the list.
        for (int i = 0; i < skeletonList.count; i++) {
            if (skeletonList.skeletons[i].name != null
                    && skeletonList.skeletons[i].name.contains(name)) {
                return skeletonList.skeletons[i];
            }
        }

        return null;
    }

    /**
     * Initialize heads-up display
     * 
     * @param width
     *            Screen width
     * @param height
     *            Screen height
     */
    private void buildHud(final float width, final float height) {
        // Create HUD actor
        final Skeleton hudObject = new Skeleton();
        // Every HUD sprite built below is a child of this one skeleton. The skeleton is added to
        // renderer.overlayList once the panel, status bar, dialogue box and pause menu exist.
        hudObject.name = "HudObj";

        // Create HUD model
        hudModel = hudObject.addSprite("HudModel");

        // Screens at least 1024 pixels wide get the 1024x256 panel centred, with its bottom 10
        // pixels above the screen bottom. Narrower screens scale it: a width of 800 gives scale
        // 0.78125, so a 780x200 panel at x 10 whose bottom is again 10 pixels up.
        if (1024.0f <= width) {
            hudModel.drawQuad((width - 1024.0f) / 2.0f, height - 266.0f,
                    1024.0f, 256.0f, width, height);
        } else {
            final float scale = width / 1024.0f;
            hudModel.drawQuad(10.0f, height - (256.0f * scale + 10.0f),
                    width - 20.0f, scale * 256.0f, width, height);
        }

        // Each HUD sprite here gets the same four settings: an identity world matrix, flag 2
        // removed, extra flag 1024 and shader program 2. Only the knob faces later differ, using
        // program 11.
        hudModel.worldMatrix.setIdentity();
        hudModel.removeFlags(2);
        hudModel.addExtraFlags(1024);
        hudModel.material = renderer.shaderLibrary.programs[2];
        // The panel uses backgroundDrawer. statusHud gets statusRenderer only at the end of this
        // method, just before its first renderFrame call.
        hudModel.renderer = backgroundDrawer;

        statusHud = hudObject.addSprite("StatusHud");

        // On screens 1280 or wider the status bar is a 1280x128 strip centred at the top. On
        // narrower screens it spans the full width and keeps the 10:1 ratio, so a width of 960
        // gives a height of 96.
        if (1280.0f <= width) {
            statusHud.drawQuad((width - 1280.0f) / 2.0f, 0.0f, 1280.0f,
                    128.0f, width, height);
        } else {
            statusHud.drawQuad(0.0f, 0.0f, width,
                    128.0f * (width / 1280.0f), width, height);
        }

        // The player's gradients run from x 10 to 436 and the enemy's from 843.33 to 1270, each
        // about 426 units long. The enemy bars therefore sit toward the right end of a 1280-wide
        // strip, mirroring the player's. Health and energy each use their own pair of colors.
        playerHealthGradient = new LinearGradient(10.0f, 0.0f, 436.0f, 0.0f,
                -3394765, -13382605, Shader.TileMode.CLAMP);
        playerEnergyGradient = new LinearGradient(10.0f, 0.0f, 436.0f, 0.0f,
                -16764007, -16750849, Shader.TileMode.CLAMP);
        enemyHealthGradient = new LinearGradient(843.3333f, 0.0f, 1270.0f, 0.0f,
                -3394765, -13382605, Shader.TileMode.CLAMP);
        enemyEnergyGradient = new LinearGradient(843.3333f, 0.0f, 1270.0f, 0.0f,
                -16764007, -16750849, Shader.TileMode.CLAMP);

        statusHud.worldMatrix.setIdentity();
        statusHud.removeFlags(2);
        statusHud.addExtraFlags(1024);
        statusHud.material = renderer.shaderLibrary.programs[2];

        // On screens 1280 or wider the dialogue box is a centred 512x256 quad. Otherwise it fills
        // the lower half of the screen. The switch point here is 1280, not the 1024 used for the
        // HUD panel.
        dialogueBox = hudObject.addSprite("GameInfo");

        if (1280.0f <= width) {
            dialogueBox.drawQuad((width - 512.0f) / 2.0f,
                    (height - 256.0f) / 2.0f, 512.0f, 256.0f, width, height);
        } else {
            dialogueBox.drawQuad(0.0f, height / 2.0f, width, height / 2.0f,
                    width, height);
        }

        dialogueBox.worldMatrix.setIdentity();
        dialogueBox.removeFlags(2);
        dialogueBox.addExtraFlags(1024);
        dialogueBox.material = renderer.shaderLibrary.programs[2];

        // The pause menu is 1280x720 centred on large screens, so a 1920x1080 display places it at
        // (320, 180). Smaller screens get a menu that fills the screen.
        if (1280.0f <= width) {
            pauseMenu = new InventoryHud(context, assets, paint, soundPlayer,
                    hudObject, renderer.shaderLibrary.programs[2],
                    (width - 1280.0f) / 2.0f, (height - 720.0f) / 2.0f,
                    1280.0f, 720.0f, width, height, overlayDrawer);
        } else {
            pauseMenu = new InventoryHud(context, assets, paint, soundPlayer,
                    hudObject, renderer.shaderLibrary.programs[2], 0.0f, 0.0f,
                    width, height, width, height, overlayDrawer);
        }

        // preload pause menu bitmap
        final TextureData menuTexture = pauseMenu.view.textures[0];

        // Only a texture the menu actually created is queued for upload. A null first slot is
        // skipped.
        if (menuTexture != null) {
            renderer.textureList.add(menuTexture);
        }

        // The four buttons are registered with ids 1 to 4 and the same buttonListener. Their float
        // arguments step by 220, from 70 to 730.
        pauseMenu.addButton(
                getResources().getString(R.string.load_checkpoint), 1,
                -807416, 70.0F, buttonListener);
        pauseMenu.addButton(getResources().getString(R.string.save), 2,
                -14782228, 290.0F, buttonListener);
        pauseMenu.addButton(getResources().getString(R.string.load), 3,
                -14782228, 510.0F, buttonListener);
        pauseMenu.addButton(getResources().getString(R.string.continue_game),
                4, -9781947, 730.0F, buttonListener);

        // Register final HUD actor
        renderer.overlayList.add(hudObject);

        // Preload HUD textures
        final TextureData hudTexture = hudModel.createBuffer(1024, 256);
        // The panel texture is a blank 1024x256 buffer from createBuffer, not an image file. Its
        // size matches the 1024x256 panel laid out above.
        renderer.textureList.add(hudTexture);

        // Loaded images are added to the upload list only when non-null, so a missing file leaves
        // that sprite without a queued texture instead of adding a null entry.
        final TextureData statusTexture = statusHud.loadImage(assets,
                "textures/stat_hud.png");

        if (statusTexture != null) {
            renderer.textureList.add(statusTexture);
        }

        final TextureData dialogueTexture = dialogueBox.loadImage(assets,
                "textures/game_hud.png");

        if (dialogueTexture != null) {
            renderer.textureList.add(dialogueTexture);
        }

        // The game over text is drawn into the dialogue box right away, at 80 pixels, a quarter of
        // the box height from its top. checkLevelUp later draws its own 60-pixel text at the same
        // spot.
        setTextStyle(80.0F, Paint.Align.CENTER);

        dialogueBox.drawText(getContext().getString(R.string.game_over),
                dialogueBox.width / 2, dialogueBox.height / 2
                        - dialogueBox.height / 4, paint);

        leftKnobBack = hudObject.addSprite("ManopolaBackLeft");
        rightKnobBack = hudObject.addSprite("ManopolaBackRight");
        leftKnob = hudObject.addSprite("ManopolaLeft");
        rightKnob = hudObject.addSprite("ManopolaRight");

        // On screens up to 1280 px wide the knobs are 128 px and sit a quarter of the height from
        // the bottom, but at least 148 px up. On wider screens they are 256 px and at least 276 px
        // up. For example, a height of 720 gives y = 540.
        if (1280.0f >= width) {
            float knobY;
            if (height / 4.0f > 128.0f)
                knobY = height - height / 4.0f;
            else
                knobY = height - 148.0f;
            leftKnob.drawQuad(64.0f, knobY, 128.0f, 128.0f, width, height);
            // The right knob sits 64 pixels in from the right edge, mirroring the left knob's
            // 64-pixel margin. On a 1280-wide screen its x is 1280 - 128 - 64 = 1088.
            rightKnob.drawQuad(width - 128.0f - 64.0f, knobY, 128.0f, 128.0f,
                    width, height);
            leftKnobBack.drawQuad(64.0f, knobY, 128.0f, 128.0f, width, height);
            rightKnobBack.drawQuad(width - 128.0f - 64.0f, knobY, 128.0f,
                    128.0f, width, height);
        } else {
            float knobY;
            if (height / 4.0f > 256.0f) {
                knobY = height - height / 4.0f;
            } else {
                knobY = height - 276.0f;
            }
            leftKnob.drawQuad(64.0f, knobY, 256.0f, 256.0f, width, height);
            // Wide-screen variant with 256-pixel knobs: on a 1920-wide screen the right knob
            // starts at 1920 - 256 - 64 = 1600.
            rightKnob.drawQuad(width - 256.0f - 64.0f, knobY, 256.0f, 256.0f,
                    width, height);
            leftKnobBack.drawQuad(64.0f, knobY, 256.0f, 256.0f, width, height);
            rightKnobBack.drawQuad(width - 256.0f - 64.0f, knobY, 256.0f,
                    256.0f, width, height);
        }

        leftKnob.loadTextureAt(assets, 0, "textures/manopola.png");
        // The right knob and its back reuse the left sprites' texture objects, so only the two
        // left textures are queued for upload below, and each pair shares one TextureData.
        rightKnob.textures[0] = leftKnob.textures[0];
        leftKnobBack.loadTextureAt(assets, 0, "textures/manopola_back.png");
        rightKnobBack.textures[0] = leftKnobBack.textures[0];

        // A knob texture that failed to load stays out of the upload list. Its right-hand twin
        // shares the same null slot.
        if (leftKnob.textures[0] != null) {
            renderer.textureList.add(leftKnob.textures[0]);
        }

        if (leftKnobBack.textures[0] != null) {
            renderer.textureList.add(leftKnobBack.textures[0]);
        }

        leftKnob.worldMatrix.setIdentity();
        leftKnob.removeFlags(2);
        leftKnob.addExtraFlags(1024);
        // The knob faces use shader program 11, while their backs and every other HUD sprite use
        // program 2. The knob faces are also the only HUD sprites explicitly set enabled here.
        leftKnob.material = renderer.shaderLibrary.programs[11];
        leftKnob.enabled = true;
        rightKnob.worldMatrix.setIdentity();
        rightKnob.removeFlags(2);
        rightKnob.addExtraFlags(1024);
        rightKnob.material = renderer.shaderLibrary.programs[11];
        rightKnob.enabled = true;
        leftKnobBack.worldMatrix.setIdentity();
        leftKnobBack.removeFlags(2);
        leftKnobBack.addExtraFlags(1024);
        leftKnobBack.material = renderer.shaderLibrary.programs[2];
        rightKnobBack.worldMatrix.setIdentity();
        rightKnobBack.removeFlags(2);
        rightKnobBack.addExtraFlags(1024);
        rightKnobBack.material = renderer.shaderLibrary.programs[2];
        // Set drawing methods
        statusHud.renderer = statusRenderer;

        // Initialize status text brush
        statusHud.renderFrame(paint);
    }

    /**
     * Resets paint to a filled and stroked style with a fixed color and the given size and
     * alignment. It adds a drop shadow with a blur radius of half the size, offset 2 pixels right
     * and down, so size 80 gets a radius of 40. Callers that need another color set it afterwards,
     * as checkLevelUp does.
     */
    void setTextStyle(final float size, final Paint.Align align) {
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(-256);
        paint.setTextSize(size);
        paint.setTextAlign(align);
        paint.setShadowLayer(0.5f * size, 2.0f, 2.0f, -16448251);
    }

    /**
     * Builds the loading screen shown while the level is prepared
     * 
     * @param width
     *            Screen width
     * @param height
     *            Screen height
     */
    void buildLoadScreen(final float width, final float height) {
        // Black clear color for the loading phase. loadLevel switches to a different clear color
        // once the level is built.
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        loadScreen = new Skeleton();
        loadScreen.name = "LoadScreen";
        final CanvasTexture frame = loadScreen.addSprite("LoadScreen");
        frame.clearBackground = false;
        // A 512x128 frame centred on the screen. On a 1280x720 surface it spans x 384 to 896 and y
        // 296 to 424.
        frame.drawQuad(width / 2.0F - 256.0F, height / 2.0F - 64.0F,
                512.0F, 128.0F, width, height);
        frame.worldMatrix.setIdentity();
        // Unlike the HUD sprites, which have flag 2 removed, the loading frame has flag 2 added.
        frame.addFlags(2);
        frame.addExtraFlags(1024);
        frame.material = renderer.shaderLibrary.programs[2];
        // Added to overlayList, the same list that later receives the HUD skeleton from buildHud.
        renderer.overlayList.add(loadScreen);
        // A texture named default.jpg is loaded straight into a new TextureData and queued for
        // upload on its own, without being attached to any sprite.
        final TextureData defaultTexture = new TextureData();
        defaultTexture.name = "default.jpg";
        defaultTexture.bitmap = Mesh.loadBitmap(assets,
                "textures/default.jpg", 2, false);
        renderer.textureList.add(defaultTexture);
        // The three frame images go into texture slots 0, 1 and 2 of the same sprite.
        frame.loadTextureAt(assets, 0, "textures/loading_screen_frame1.png");
        frame.loadTextureAt(assets, 1, "textures/loading_screen_frame2.png");
        frame.loadTextureAt(assets, 2, "textures/loading_screen_frame3.png");
        // resetBones runs after all textures are attached. initScene then calls updateBones(true)
        // on this same skeleton.
        loadScreen.resetBones();
    }

    /**
     * Shows the loading screen and loads the sounds. Runs on the GL thread, so the loading frame
     * is uploaded here and can be drawn before the level is ready.
     */
    void initScene() {
        // Uses the view's own width and height, while loadLevel passes the physical display size
        // to buildHud.
        buildLoadScreen(getWidth(), getHeight());
        loadScreen.updateBones(true);
        // loadSounds runs last, after the loading screen skeleton exists and its bones have been
        // updated.
        loadSounds();
    }

    /**
     * Sets the renderer viewport and projection for the given surface size
     * 
     * @param width
     *            Surface width
     * @param height
     *            Surface height
     */
    void updateViewport(final int width, final int height) {
        // Passes null for the GL10 argument, so this path works only as long as the renderer's
        // onSurfaceChanged does not use that argument.
        renderer.onSurfaceChanged(null, width, height);
    }

    /**
     * Sets the text of the dialog sequence and plays it
     * 
     * @param id
     *            Dialog number
     */
    void showDialog(final int id) {
        // Uses the single-step dialog sequence built at the end of buildDialogs, whose id is in
        // dialogStage. Only the text of its first event is replaced. Ids outside 1 to 15 replay the
        // previous text.
        final TimedEntry sequence = stageRunner.findStage(dialogStage);
        // The cast requires the first event of group 0 to be a PaintedEntity. The dialog sequence
        // built at the end of buildDialogs has exactly one such event in its only step.
        final PaintedEntity dialog = (PaintedEntity) StageRunner
                .firstEventOf(stageRunner.getGroup(0));
        switch (id) {
        case 1:
            // The event's name field carries the displayed string, as in buildDialogs, where every
            // dialog's name is set from a string resource.
            dialog.name = getResources().getString(R.string.dialog01);
            break;
        case 2:
            dialog.name = getResources().getString(R.string.dialog02);
            break;
        case 3:
            dialog.name = getContext().getResources().getString(
                    R.string.dialog03);
            break;
        case 4:
            dialog.name = getResources().getString(R.string.dialog04);
            break;
        case 5:
            dialog.name = getResources().getString(R.string.dialog05);
            break;
        case 6:
            dialog.name = getResources().getString(R.string.dialog06);
            break;
        case 7:
            dialog.name = getResources().getString(R.string.dialog07);
            break;
        case 8:
            dialog.name = getResources().getString(R.string.dialog08);
            break;
        case 9:
            dialog.name = getResources().getString(R.string.dialog09);
            break;
        case 10:
            dialog.name = getResources().getString(R.string.dialog10);
            break;
        case 11:
            dialog.name = getResources().getString(R.string.dialog11);
            break;
        case 12:
            dialog.name = getResources().getString(R.string.dialog12);
            break;
        case 13:
            dialog.name = getResources().getString(R.string.dialog13);
            break;
        case 14:
            dialog.name = getResources().getString(R.string.dialog14);
            break;
        case 15:
            dialog.name = getResources().getString(R.string.dialog15);
            break;
        default:
            break;
        }
        // startStage takes the id stored on the looked-up sequence, which is the same value held
        // in dialogStage.
        stageRunner.startStage(sequence.id);
    }

    /**
     * Plays the next sound of voiceIds at the given position
     * 
     * @param position
     *            Sound position
     */
    void playVoice(final Vec3 position) {
        // Cycles through the 10 entries of voiceIds. After the last one the index wraps to 0.
        soundPlayer.playAt(voiceIds[voiceIndex], position);
        // Example: voiceIds[0] is 7, which loadSounds maps to R.raw.ahh. After index 9, whose id 6
        // is R.raw.oh, the next call plays 7 again.
        voiceIndex++;
        if (voiceIndex > 9) {
            voiceIndex = 0;
        }
    }

    /**
     * Points the camera sequence at the vertical doors linked to the given
     * object and plays it when they are far enough from the start
     * 
     * @param door
     *            Object whose linked doors are shown
     */
    void setupDoorCamera(final GameObject door) {
        // Reuses the two-step camera sequence that buildDialogs stored in doorCameraStage. Every field
        // is overwritten on each call.
        final TimedEntry sequence = stageRunner
                .findStage(doorCameraStage);
        // The first step's camera event is rewritten. Its start point is the door's position, read
        // from the translation entries 12, 13 and 14 of the selected bone's world matrix.
        final MoveEvent camera = (MoveEvent) StageRunner
                .firstEventOf(stageRunner.getGroup(0));
        // A duration of 1.5 replaces the 1.0 set when buildDialogs created this event, so the move
        // toward the doors is slower than the hold step.
        camera.duration = 1.5F;
        camera.startX = door.stage.selectedBone.worldMatrix.values[12];
        camera.startY = door.stage.selectedBone.worldMatrix.values[13];
        camera.startZ = door.stage.selectedBone.worldMatrix.values[14];
        camera.offsetX = -7.0F;
        camera.offsetY = 2.0F;
        camera.offsetZ = -2.0F;
        camera.endX = 0.0F;
        camera.endY = 0.0F;
        camera.endZ = 0.0F;
        // minZ and maxZ start at the float extremes, so the first matching door sets both of them.
        float minZ = Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        int doorCount = 0;
        // Each value on the door is a link number. Every vertical door in trapList whose first
        // value equals a link adds its position to the sum, so a door matched by two links is
        // counted twice.
        for (int i = 0; i < door.values.size; i++) {
            final int link = door.values.values[i];
            for (int j = 0; j < trapList.count; j++) {
                final GameObject other = trapList.items[j];
                // door != other keeps the triggering object out of its own average, even if it is
                // itself a vertical door.
                if (door != other
                        && other.stage.name
                                .contains("models/trap_verticaldoor.M3D")
                        && other.values.size > 0
                        && other.values.values[0] == link) {
                    camera.endX += other.stage.selectedBone.worldMatrix.values[12];
                    camera.endY += other.stage.selectedBone.worldMatrix.values[13];
                    camera.endZ += other.stage.selectedBone.worldMatrix.values[14];
                    if (minZ > other.stage.selectedBone.worldMatrix.values[14]) {
                        minZ = other.stage.selectedBone.worldMatrix.values[14];
                    }
                    if (maxZ < other.stage.selectedBone.worldMatrix.values[14]) {
                        maxZ = other.stage.selectedBone.worldMatrix.values[14];
                    }
                    doorCount++;
                }
            }
        }
        // Example: linked doors at (2, 0, 100) and (4, 0, 112) average to (3, 0, 106). Subtracting
        // the Z spread of 12 from X then gives an end point of (-9, 0, 106).
        camera.endX /= doorCount;
        camera.endY /= doorCount;
        camera.endZ /= doorCount;
        camera.endX -= maxZ - minZ;
        // The sequence plays only when start and end are at least 10 apart in Z. A door at Z 90
        // with the end at Z 106 gives a gap of 16 and plays; a gap of 5 leaves the camera alone
        // and nothing starts.
        if (!(Math.abs(camera.startZ - camera.endZ) < 10.0F)) {
            // The second step holds the camera on the end point for one second, with start and end
            // both set to the averaged position and the same offsets as the first step.
            final MoveEvent next = (MoveEvent) StageRunner
                    .firstEventOf(stageRunner.getGroup(1));
            next.duration = 1.0F;
            next.offsetX = -7.0F;
            next.offsetY = 2.0F;
            next.offsetZ = -2.0F;
            next.startX = camera.endX;
            next.startY = camera.endY;
            next.startZ = camera.endZ;
            next.endX = camera.endX;
            next.endY = camera.endY;
            next.endZ = camera.endZ;
            // The sequence starts only after both steps have been rewritten, so it never plays
            // with the positions of an earlier door.
            stageRunner.startStage(sequence.id);
        }
    }

    /**
     * Loads models used during game
     * 
     * @param levelName
     *            Name of current level
     */
    private void loadModels(final String levelName) {
        // Loading models for the player and all others
        final TagParser modelLoader = new TagParser();

        // Texture quality and the listener are set before the first load, so every model file
        // below is read with them.
        modelLoader.textureQuality = textureQuality;
        modelLoader.listener = levelListener;
        // ninja.M3D is loaded before the level and every other model. loadLevel later looks up the
        // 'spada' bone on renderer.spriteList.first().
        modelLoader.load(assets, "models/ninja.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, levelName, renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/ninja_red.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/lizard.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/big_man.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/trap_spike.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/trap_blade.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/forziere.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/stamina.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/mana.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/key.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/supply.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/shuriken.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/kunai.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/bomb.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/cancello.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/trap_hblade.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/trap_pspike.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/trap_uparrow.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/trap_slide.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/puzzle_door.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/leva.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/trap_botola.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/torcia.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/ragazza.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/trap_sidearrow.M3D",
                renderer.spriteList, renderer.textureList);
        modelLoader.load(assets, "models/trap_breaknut.M3D",
                renderer.spriteList, renderer.textureList);
        modelLoader.load(assets, "models/trap_fixedarrow.M3D",
                renderer.spriteList, renderer.textureList);
        modelLoader.load(assets, "models/trap_verticaldoor.M3D",
                renderer.spriteList, renderer.textureList);
        modelLoader.load(assets, "models/checkpoint.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/powerup_sta.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/powerup_man.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/powerup_speed.M3D",
                renderer.spriteList, renderer.textureList);
        modelLoader.load(assets, "models/powerup_for.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/gabbia.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/ranger.M3D", renderer.spriteList,
                renderer.textureList);
        modelLoader.load(assets, "models/barrier.M3D", renderer.spriteList,
                renderer.textureList);

        // Assign a default shader to every node without one
        for (int i = 0; i < renderer.spriteList.count; ++i) {
            for (int j = 0; j < renderer.spriteList.skeletons[i].bones.count; ++j) {
                if (renderer.spriteList.skeletons[i].bones.items[j].material == null) {
                    if (renderer.spriteList.skeletons[i].bones.items[j]
                            .hasFlag(128)) {
                        renderer.spriteList.skeletons[i].bones.items[j].material = renderer.shaderLibrary.programs[1];
                    } else {
                        renderer.spriteList.skeletons[i].bones.items[j].material = renderer.shaderLibrary.programs[0];
                    }
                }
            }
        }
    }

    /**
     * Called on a right-half release with the total drag, start minus end. A press at x 900
     * released at x 700 gives an X delta of 200. The player receives density and sensitivity
     * together with the delta, and aiming is cleared afterwards.
     */
    private void releaseAim(final float x, final float y) {
        player.onSwipe(x, y, density, touchSensitivity);
        aiming = false;
    }

    /**
     * Creates actors and trigger events
     */
    final void loadLevel() {
        // Reload HUD
        buildHud(displayMetrics.widthPixels, displayMetrics.heightPixels);

        // Loading models for the player and all others
        loadModels("models/ninja_level01.M3D");

        // Find level actors
        levelSkeleton = findActorByName(renderer.spriteList,
                "models/ninja_level01.M3D");

        // Create player instance
        player = new PlayerCharacter(collisionSweeper);
        // The player gets actorCallback, like every enemy and most objects, and is additionally
        // given attackListener.
        player.setListener(actorCallback);

        player.setListener(attackListener);
        // ninja.M3D's own skeleton becomes the player's stage directly. Enemy and object
        // templates, by contrast, are cloned for each instance.
        player.attach(findActorByName(renderer.spriteList,
                "models/ninja.M3D"));
        player.defaultSpeed = 0.8F;
        player.setDifficulty(1);
        // Sets the player's height, the Y translation entry 13 of its world matrix, to 1.3 before
        // the first frame.
        player.stage.selectedBone.worldMatrix.values[13] = 1.3F;
        // The sound player receives the player's world matrix object as its listener position.
        soundPlayer.setListener(player.stage.selectedBone.worldMatrix);
        player.head = player.stage.findBone("Bip001 Head");
        player.rightHand = player.stage.findBone("Bip001 R Hand");
        player.body = player.stage.findBone("Body");
        player.rightToe = player.stage.findBone("Bip001 R Toe0");
        player.leftToe = player.stage.findBone("Bip001 L Toe0");
        // Body specular values differ per model: 0.2 for the player, red ninja, lizard and ranger,
        // 0.3 for the big man and 0.1 for the girl.
        player.body.skin.setSpecular(0.2F);

        // Weapon slots are indexed 0 = shuriken, 1 = kunai, 2 = bomb. Each slot has a mana cost,
        // ammo item type and throw power, and the order must match the inventory items added below.
        player.slots.addSlot(new InventoryEntry(player.stage
                .findBone("shuriken")));
        // Every throwable slot item gets the same treatment: flag 2 removed, flag 8 added and
        // hitListener passed to initParticles. The kind is 3 for shuriken and kunai and 5 for the
        // bomb.
        player.slots.getSlot(0).item.removeFlags(2);
        player.slots.getSlot(0).item.addFlags(8);
        player.slots.getSlot(0).item.kind = 3;
        player.slots.getSlot(0).item.initParticles(hitListener);
        // Slot 0 costs 2, uses ammo type 3, which is shurikenItem's itemType, and has power 1. The
        // kunai slot costs 1 with power 2, and the bomb slot costs 5 with power 10.
        player.slots.getSlot(0).manaCost = 2;
        player.slots.getSlot(0).ammoType = 3;
        player.slots.getSlot(0).power = 1.0F;

        final Skeleton kunaiModel = findActorByName(renderer.spriteList,
                "models/kunai.M3D");

        player.slots.addSlot(new InventoryEntry(kunaiModel.findBone("Kunai")));
        player.slots.getSlot(1).item.removeFlags(2);
        player.slots.getSlot(1).item.addFlags(8);
        player.slots.getSlot(1).item.kind = 3;
        player.slots.getSlot(1).item.initParticles(hitListener);
        player.slots.getSlot(1).manaCost = 1;
        player.slots.getSlot(1).ammoType = 4;
        player.slots.getSlot(1).power = 2.0F;

        final Skeleton bombModel = findActorByName(renderer.spriteList,
                "models/bomb.M3D");

        player.slots.addSlot(new InventoryEntry(bombModel.findBone("Bomb")));
        player.slots.getSlot(2).item.removeFlags(2);
        player.slots.getSlot(2).item.addFlags(8);
        player.slots.getSlot(2).item.kind = 5;
        player.slots.getSlot(2).item.initParticles(hitListener);
        player.slots.getSlot(2).manaCost = 5;
        player.slots.getSlot(2).ammoType = 5;
        player.slots.getSlot(2).power = 10.0F;
        // The 'spada' bone of the first skeleton in spriteList joins the player's sprite list.
        player.spriteList.add(renderer.spriteList.first().findBone("spada"));
        player.clearFlags(2);
        // Both renderer timestamps are set to the current elapsed real time, so they start equal
        // once loading is done.
        renderer.currentTimeNanos = SystemClock.elapsedRealtimeNanos();
        renderer.previousTimeNanos = renderer.currentTimeNanos;
        final Skeleton redNinjaModel = findActorByName(renderer.spriteList,
                "models/ninja_red.M3D");
        redNinjaModel.findBone("Body").skin.setSpecular(0.2F);
        // The red ninja, big man, lizard and ranger templates are bound to the player's stage. The
        // girl's template is given a specular value but is not bound.
        redNinjaModel.bindTo(player.stage);
        final Skeleton bigManModel = findActorByName(renderer.spriteList,
                "models/big_man.M3D");
        bigManModel.findBone("Body").skin.setSpecular(0.3F);
        bigManModel.bindTo(player.stage);
        final Skeleton lizardModel = findActorByName(renderer.spriteList,
                "models/lizard.M3D");
        lizardModel.findBone("Body").skin.setSpecular(0.2F);
        lizardModel.bindTo(player.stage);
        final Skeleton rangerModel = findActorByName(renderer.spriteList,
                "models/ranger.M3D");
        rangerModel.findBone("Body").skin.setSpecular(0.2F);
        rangerModel.bindTo(player.stage);
        final Skeleton ragazzaModel = findActorByName(renderer.spriteList,
                "models/ragazza.M3D");
        ragazzaModel.findBone("Body").skin.setSpecular(0.1F);
        // Templates stay in spriteList and are only cloned for each instance. Flag 2 is cleared on
        // every template skeleton, here and in the block below.
        redNinjaModel.clearAllFlags(2);
        bigManModel.clearAllFlags(2);
        lizardModel.clearAllFlags(2);
        ragazzaModel.clearAllFlags(2);
        rangerModel.clearAllFlags(2);

        final Skeleton trapSpikeModel = findActorByName(renderer.spriteList,
                "models/trap_spike.M3D");
        trapSpikeModel.clearAllFlags(2);
        final Skeleton trapBladeModel = findActorByName(renderer.spriteList,
                "models/trap_blade.M3D");
        trapBladeModel.clearAllFlags(2);
        final Skeleton trapHBladeModel = findActorByName(renderer.spriteList,
                "models/trap_hblade.M3D");
        trapHBladeModel.clearAllFlags(2);
        final Skeleton trapPSpikeModel = findActorByName(renderer.spriteList,
                "models/trap_pspike.M3D");
        trapPSpikeModel.clearAllFlags(2);
        final Skeleton trapUpArrowModel = findActorByName(renderer.spriteList,
                "models/trap_uparrow.M3D");
        trapUpArrowModel.clearAllFlags(2);
        final Skeleton trapSlideModel = findActorByName(renderer.spriteList,
                "models/trap_slide.M3D");
        trapSlideModel.clearAllFlags(2);
        final Skeleton trapSideArrowModel = findActorByName(renderer.spriteList,
                "models/trap_sidearrow.M3D");
        trapSideArrowModel.clearAllFlags(2);
        final Skeleton trapBreakNutModel = findActorByName(renderer.spriteList,
                "models/trap_breaknut.M3D");
        trapBreakNutModel.clearAllFlags(2);
        final Skeleton trapFixedArrowModel = findActorByName(
                renderer.spriteList, "models/trap_fixedarrow.M3D");
        trapFixedArrowModel.clearAllFlags(2);

        final Skeleton trapVerticalDoorModel = findActorByName(
                renderer.spriteList, "models/trap_verticaldoor.M3D");
        trapVerticalDoorModel.clearAllFlags(2);
        final Skeleton staminaModel = findActorByName(renderer.spriteList,
                "models/stamina.M3D");
        staminaModel.clearAllFlags(2);
        final Skeleton manaModel = findActorByName(renderer.spriteList,
                "models/mana.M3D");
        manaModel.clearAllFlags(2);
        final Skeleton powerupStaModel = findActorByName(renderer.spriteList,
                "models/powerup_sta.M3D");
        powerupStaModel.clearAllFlags(2);
        final Skeleton powerupManModel = findActorByName(renderer.spriteList,
                "models/powerup_man.M3D");
        powerupManModel.clearAllFlags(2);
        final Skeleton powerupForModel = findActorByName(renderer.spriteList,
                "models/powerup_for.M3D");
        powerupForModel.clearAllFlags(2);
        final Skeleton powerupSpeedModel = findActorByName(renderer.spriteList,
                "models/powerup_speed.M3D");
        powerupSpeedModel.clearAllFlags(2);
        final Skeleton forziereModel = findActorByName(renderer.spriteList,
                "models/forziere.M3D");
        forziereModel.clearAllFlags(2);
        final Skeleton keyModel = findActorByName(renderer.spriteList,
                "models/key.M3D");
        keyModel.findBone("Key");
        keyModel.clearAllFlags(2);
        final Skeleton supplyModel = findActorByName(renderer.spriteList,
                "models/supply.M3D");
        supplyModel.clearAllFlags(2);
        final Skeleton shurikenModel = findActorByName(renderer.spriteList,
                "models/shuriken.M3D");
        shurikenModel.clearAllFlags(2);
        final Skeleton cancelloModel = findActorByName(renderer.spriteList,
                "models/cancello.M3D");
        cancelloModel.clearAllFlags(2);
        final Skeleton puzzleDoorModel = findActorByName(renderer.spriteList,
                "models/puzzle_door.M3D");
        puzzleDoorModel.clearAllFlags(2);
        final Skeleton levaModel = findActorByName(renderer.spriteList,
                "models/leva.M3D");
        levaModel.clearAllFlags(2);
        final Skeleton botolaModel = findActorByName(renderer.spriteList,
                "models/trap_botola.M3D");
        botolaModel.clearAllFlags(2);
        final Skeleton torciaModel = findActorByName(renderer.spriteList,
                "models/torcia.M3D");
        torciaModel.clearAllFlags(2);
        final Skeleton checkpointModel = findActorByName(renderer.spriteList,
                "models/checkpoint.M3D");
        checkpointModel.clearAllFlags(2);
        final Skeleton gabbiaModel = findActorByName(renderer.spriteList,
                "models/gabbia.M3D");
        gabbiaModel.clearAllFlags(2);
        final Skeleton barrierModel = findActorByName(renderer.spriteList,
                "models/barrier.M3D");
        barrierModel.clearAllFlags(2);

        // Init throwing items
        shurikenItem = new GameObject();
        // Each throwable inventory entry is a GameObject with state 512, its icon, a single value
        // of 0 and a score of 0. itemType 3, 4 and 5 equal the ammoType values given to slots 0, 1
        // and 2.
        shurikenItem.itemType = 3;
        shurikenItem.addState(512);
        shurikenItem.icon = shurikenIcon;
        shurikenItem.values.add(0);
        shurikenItem.score = 0;
        kunaiItem = new GameObject();
        kunaiItem.itemType = 4;
        kunaiItem.addState(512);
        kunaiItem.icon = kunaiIcon;
        kunaiItem.values.add(0);
        kunaiItem.score = 0;
        bombItem = new GameObject();
        bombItem.itemType = 5;
        bombItem.addState(512);
        bombItem.values.add(0);
        bombItem.icon = bombIcon;
        bombItem.score = 0;

        kunaiModel.clearAllFlags(2);
        bombModel.clearAllFlags(2);
        supplyModel.clearAllFlags(2);

        player.inventory.add(shurikenItem);
        player.inventory.add(kunaiItem);
        player.inventory.add(bombItem);

        // Must be created before the node loop, because spawned actors with an Actor id are
        // registered in stageRunner.sprites.
        stageRunner = new StageRunner(paint, displayMetrics,
                renderer, playUpdater, cutsceneUpdater, hudModel, dialogueBox,
                leftKnob, rightKnob, leftKnobBack, rightKnobBack,
                controlKnob);

        // Only level bones of kind 7 produce objects. Their label carries the object type as a
        // substring and settings such as Level, Actor, Index, Gate or Cancello as tags read by
        // TagParser. The checks run in order and the first match wins, so a label containing two
        // type names gets the earlier branch.
        for (int index = 0; index < levelSkeleton.bones.size(); index++) {
            if (levelSkeleton.bones.get(index).kind == 7) {
                GameObject levelObject;

                if (levelSkeleton.bones.get(index).label
                        .contains("Red_Ninja")) {
                    // Most enemy branches follow this pattern: clone the template, reset bones,
                    // clear flag 16, move the clone to the marker's world matrix and record homeZ
                    // as the marker's Z. Each then looks up body, head, hand and toe bones and
                    // reads Level and Actor from the label.
                    final Character redNinjaInstance = new Character(
                            collisionSweeper, 100.0F, 100.0F);

                    redNinjaInstance.name = "Red Ninja";
                    redNinjaInstance.addTraits(9);
                    redNinjaInstance.defaultSpeed = 1.0F;
                    redNinjaInstance.setListener(actorCallback);
                    redNinjaInstance.parent = levelSkeleton.bones.get(index);
                    redNinjaInstance.attach(Skeleton.clone(redNinjaModel));

                    redNinjaInstance.stage.resetBones();
                    redNinjaInstance.stage.clearAllFlags(16);
                    redNinjaInstance.stage
                            .translateAllBy(levelSkeleton.bones.get(index).worldMatrix);
                    redNinjaInstance.homeZ = levelSkeleton.bones.get(index).worldMatrix.values[14];
                    redNinjaInstance.body = redNinjaInstance.stage.findBone("Body");
                    redNinjaInstance.head = redNinjaInstance.stage.findBone("Bip001 Head");
                    redNinjaInstance.rightHand = redNinjaInstance.stage.findBone("Bip001 R Hand");
                    redNinjaInstance.rightToe = redNinjaInstance.stage
                            .findBone("Bip001 R Toe0");
                    redNinjaInstance.leftToe = redNinjaInstance.stage
                            .findBone("Bip001 L Toe0");
                    final String properties = levelSkeleton.bones.get(index).label;

                    redNinjaInstance.setDifficulty(Integer.parseInt(TagParser.getValue(
                            "Level", properties)));
                    // The score left after setDifficulty is multiplied by the level and truncated
                    // to int. A score of 50 at level 3 becomes 150.
                    redNinjaInstance.score = (int) (redNinjaInstance.score * redNinjaInstance.level);
                    redNinjaInstance.actorId = Integer.parseInt(TagParser.getValue(
                            "Actor", levelSkeleton.bones.get(index).label));

                    // Actor -1 means the actor is not addressable by cutscenes. Any other id makes
                    // it reachable through stageRunner.findSprite.
                    if (redNinjaInstance.actorId != -1) {
                        stageRunner.sprites.add(redNinjaInstance);
                    }

                    // Body alpha falls as the level rises: level 1 gives 1.0, level 5 gives 0.6
                    // and level 10 gives 0.1. Only the red ninja, ranger and lizard branches set
                    // it.
                    redNinjaInstance.body.alpha = (10.0F - redNinjaInstance.level) * 0.1F + 0.1F;

                    renderer.spriteList.add(redNinjaInstance.stage);

                    enemies.add(redNinjaInstance);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Ranger")) {
                    // Compared with the red ninja, the ranger has traits 131, higher walk and run
                    // speeds, a size of 0.32, a sight range of 100 and a single throwing slot.
                    final Character rangerInstance = new Character(
                            collisionSweeper, 300.0F, 300.0F);

                    rangerInstance.name = "Ranger Ninja";
                    rangerInstance.addTraits(131);
                    rangerInstance.defaultSpeed = 1.1f;
                    rangerInstance.runSpeed = 1.05f;
                    rangerInstance.width = 0.32F;
                    rangerInstance.height = 0.32F;
                    rangerInstance.sightRange = 100.0f;
                    rangerInstance.setListener(actorCallback);
                    rangerInstance.parent = levelSkeleton.bones.get(index);
                    rangerInstance.attach(Skeleton.clone(rangerModel));
                    rangerInstance.stage.resetBones();
                    rangerInstance.stage.clearAllFlags(16);
                    rangerInstance.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    rangerInstance.homeZ = levelSkeleton.bones.get(index).worldMatrix.values[14];
                    rangerInstance.body = rangerInstance.stage
                            .findBone("Body");
                    rangerInstance.head = rangerInstance.stage
                            .findBone("Bip001 Head");
                    rangerInstance.rightHand = rangerInstance.stage
                            .findBone("Bip001 R Hand");
                    rangerInstance.rightToe = rangerInstance.stage
                            .findBone("Bip001 R Toe0");
                    rangerInstance.leftToe = rangerInstance.stage
                            .findBone("Bip001 L Toe0");
                    rangerInstance.setDifficulty(Integer.parseInt(TagParser
                            .getValue("Level",
                                    levelSkeleton.bones.get(index).label)));
                    rangerInstance.score = (int) (rangerInstance.score * rangerInstance.level);
                    rangerInstance.actorId = Integer.parseInt(TagParser
                            .getValue("Actor",
                                    levelSkeleton.bones.get(index).label));

                    if (rangerInstance.actorId != -1) {
                        stageRunner.sprites.add(rangerInstance);
                    }

                    renderer.spriteList.add(rangerInstance.stage);

                    enemies.add(rangerInstance);
                    // The ranger's only slot reuses the kunai bone but with ammoType 3, manaCost 2
                    // and power 3. activeItem 0 selects that slot.
                    rangerInstance.slots.addSlot(new InventoryEntry(kunaiModel
                            .findBone("Kunai")));
                    rangerInstance.slots.getSlot(0).item.removeFlags(2);
                    rangerInstance.slots.getSlot(0).item.addFlags(8);
                    rangerInstance.slots.getSlot(0).item.kind = 3;
                    rangerInstance.slots.getSlot(0).item
                            .initParticles(hitListener);
                    rangerInstance.slots.getSlot(0).manaCost = 2;
                    rangerInstance.slots.getSlot(0).ammoType = 3;
                    rangerInstance.slots.getSlot(0).power = 3.0F;
                    rangerInstance.activeItem = 0;
                    rangerInstance.body.alpha = (10.0F - rangerInstance.level) * 0.1F + 0.1F;
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Lizard")) {
                    final Character lizardInstance = new Character(
                            collisionSweeper, 200.0F, 100.0F);
                    lizardInstance.name = "Lizard Ninja";
                    lizardInstance.sightRange = 90.0f;
                    lizardInstance.addTraits(27);
                    lizardInstance.setListener(actorCallback);
                    lizardInstance.parent = levelSkeleton.bones.get(index);
                    lizardInstance.attach(Skeleton.clone(lizardModel));
                    lizardInstance.defaultSpeed = 1.0f;
                    lizardInstance.width = 0.32F;
                    lizardInstance.height = 0.32F;
                    lizardInstance.stage.resetBones();
                    lizardInstance.stage.clearAllFlags(16);
                    lizardInstance.setDifficulty(Integer.parseInt(TagParser
                            .getValue("Level",
                                    levelSkeleton.bones.get(index).label)));
                    lizardInstance.score = (int) (lizardInstance.score * lizardInstance.level);
                    lizardInstance.actorId = Integer.parseInt(TagParser
                            .getValue("Actor",
                                    levelSkeleton.bones.get(index).label));

                    if (lizardInstance.actorId != -1) {
                        stageRunner.sprites.add(lizardInstance);
                    }
                    lizardInstance.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    lizardInstance.homeZ = levelSkeleton.bones.get(index).worldMatrix.values[14];
                    lizardInstance.body = lizardInstance.stage
                            .findBone("Body");
                    lizardInstance.head = lizardInstance.stage
                            .findBone("Bip001 Head");
                    lizardInstance.rightHand = lizardInstance.stage
                            .findBone("Bip001 R Hand");
                    lizardInstance.rightToe = lizardInstance.stage
                            .findBone("Bip001 R Toe0");
                    lizardInstance.leftToe = lizardInstance.stage
                            .findBone("Bip001 L Toe0");

                    renderer.spriteList.add(lizardInstance.stage);

                    enemies.add(lizardInstance);
                    // The lizard throws with the shuriken bone: ammoType 3, manaCost 2, power 1,
                    // selected through activeItem 0.
                    lizardInstance.slots.addSlot(new InventoryEntry(
                            shurikenModel.findBone("shuriken")));
                    lizardInstance.slots.getSlot(0).item.removeFlags(2);
                    lizardInstance.slots.getSlot(0).item.addFlags(8);
                    lizardInstance.slots.getSlot(0).item.kind = 3;
                    lizardInstance.slots.getSlot(0).item
                            .initParticles(hitListener);
                    lizardInstance.slots.getSlot(0).manaCost = 2;
                    lizardInstance.slots.getSlot(0).ammoType = 3;
                    lizardInstance.slots.getSlot(0).power = 1.0F;
                    lizardInstance.activeItem = 0;
                    lizardInstance.body.alpha = (10.0F - lizardInstance.level) * 0.1F + 0.1F;
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Ragazza")) {
                    // The girl gets traits 32 and a sight range of 45. She has no homeZ, no alpha
                    // change and no throwing slot, and she starts in state 4.
                    final Character girlInstance = new Character(
                            collisionSweeper, 100.0F, 100.0F);

                    girlInstance.name = "Ragazza";
                    girlInstance.addTraits(32);
                    girlInstance.setListener(actorCallback);
                    girlInstance.parent = levelSkeleton.bones.get(index);
                    girlInstance.sightRange = 45.0f;
                    girlInstance.attach(Skeleton.clone(ragazzaModel));
                    girlInstance.defaultSpeed = 0.8F;
                    girlInstance.width = 0.32F;
                    girlInstance.height = 0.32F;

                    girlInstance.stage.resetBones();
                    girlInstance.stage.clearAllFlags(16);
                    girlInstance.setDifficulty(Integer.parseInt(TagParser
                            .getValue("Level",
                                    levelSkeleton.bones.get(index).label)));
                    girlInstance.score = (int) (girlInstance.score * girlInstance.level);
                    girlInstance.actorId = Integer.parseInt(TagParser
                            .getValue("Actor",
                                    levelSkeleton.bones.get(index).label));
                    if (girlInstance.actorId != -1) {
                        stageRunner.sprites.add(girlInstance);
                    }
                    girlInstance.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    girlInstance.body = girlInstance.stage.findBone("Body");
                    girlInstance.head = girlInstance.stage
                            .findBone("Bip001 Head");
                    girlInstance.rightHand = girlInstance.stage
                            .findBone("Bip001 R Hand");
                    girlInstance.rightToe = girlInstance.stage
                            .findBone("Bip001 R Toe0");
                    girlInstance.leftToe = girlInstance.stage
                            .findBone("Bip001 L Toe0");
                    girlInstance.setState(4);

                    renderer.spriteList.add(girlInstance.stage);

                    enemies.add(girlInstance);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("BigMan")) {
                    final Character bigManInstance = new Character(
                            collisionSweeper, 800.0F, 200.0F);

                    bigManInstance.name = "Big Man";
                    bigManInstance.addTraits(132);
                    bigManInstance.setListener(actorCallback);
                    bigManInstance.parent = levelSkeleton.bones.get(index);
                    bigManInstance.defaultSpeed = 1.1f;
                    bigManInstance.sightRange = 200.0f;
                    bigManInstance.width = 0.32F;
                    bigManInstance.height = 0.32F;
                    // The big man's score is preset to 1000 before setDifficulty. The
                    // multiplication below then scales whatever score remains by his level.
                    bigManInstance.score = 1000;
                    bigManInstance.attach(Skeleton.clone(bigManModel));

                    bigManInstance.stage.resetBones();
                    bigManInstance.stage.clearAllFlags(16);
                    bigManInstance.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    bigManInstance.homeZ = levelSkeleton.bones.get(index).worldMatrix.values[14];
                    bigManInstance.body = bigManInstance.stage
                            .findBone("Body");
                    bigManInstance.head = bigManInstance.stage
                            .findBone("Bip001 Head");
                    bigManInstance.rightHand = bigManInstance.stage
                            .findBone("Bip001 R Hand");
                    bigManInstance.rightToe = bigManInstance.stage
                            .findBone("Bip001 R Toe0");
                    bigManInstance.leftToe = bigManInstance.stage
                            .findBone("Bip001 L Toe0");
                    bigManInstance.setDifficulty(Integer.parseInt(TagParser
                            .getValue("Level",
                                    levelSkeleton.bones.get(index).label)));
                    bigManInstance.score = (int) (bigManInstance.score * bigManInstance.level);
                    bigManInstance.actorId = Integer.parseInt(TagParser
                            .getValue("Actor",
                                    levelSkeleton.bones.get(index).label));

                    if (bigManInstance.actorId != -1) {
                        stageRunner.sprites.add(bigManInstance);
                    }

                    renderer.spriteList.add(bigManInstance.stage);

                    enemies.add(bigManInstance);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Trap_spike")) {
                    // Trap pattern: state 1024, a segment, a hit window from hitStart to hitEnd,
                    // an attack power and a routeId. The trap is a clone of its template with one
                    // bone selected, placed at the marker and registered in both spriteList and
                    // trapList.
                    final GameObject gameObject = new GameObject();

                    gameObject.addState(1024);
                    gameObject.addSegment(0, 60);
                    gameObject.hitStart = 0;
                    gameObject.hitEnd = 60;
                    gameObject.attackPower = 40.0F;
                    gameObject.setListener(actorCallback);
                    // routeId 26 is the same number loadSounds gives trap_spike. Other branches
                    // likewise use 27 (trap_blade), 39 (slide), 32 (boing), 33 (forziere), 35
                    // (rockslide), 36 (cancello), 37 (gabbia) and 43 (vdoor).
                    gameObject.routeId = 26;
                    gameObject.attach(Skeleton.clone(trapSpikeModel));
                    gameObject.stage.selectBone("Trappola");
                    gameObject.stage.resetBones();
                    gameObject.stage.clearAllFlags(16);
                    gameObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(gameObject.stage);

                    trapList.add(gameObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Trap_FixedArrow")) {
                    final GameObject fixedArrowTrap = new GameObject();

                    fixedArrowTrap.addState(1024);
                    fixedArrowTrap.attackPower = 1000.0f;
                    fixedArrowTrap.attach(Skeleton
                            .clone(trapFixedArrowModel));
                    fixedArrowTrap.stage.selectBone("Base");
                    fixedArrowTrap.stage.resetBones();
                    fixedArrowTrap.stage.clearAllFlags(16);
                    fixedArrowTrap.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(fixedArrowTrap.stage);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Trap_sidearrow")) {
                    // The side arrow trap runs a 0 to 120 segment at speed 0.333 and hits across
                    // the whole segment.
                    levelObject = new GameObject();
                    levelObject.addState(1024);
                    levelObject.addSegment(0, 120);
                    levelObject.speed = 0.333F;
                    levelObject.hitStart = 0;
                    levelObject.hitEnd = 120;
                    levelObject.attackPower = 40.0F;
                    levelObject.setListener(actorCallback);
                    levelObject.routeId = 27;
                    levelObject.attach(Skeleton.clone(trapSideArrowModel));
                    levelObject.stage.selectBone("Trappola");
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Trap_breaknut")) {
                    levelObject = new GameObject();
                    levelObject.addState(1024);
                    levelObject.addSegment(0, 50);
                    levelObject.speed = 0.5F;
                    // The break-nut trap hits only between 40 and 50 of its 0 to 50 segment, the
                    // last fifth, but with power 100.
                    levelObject.hitStart = 40;
                    levelObject.hitEnd = 50;
                    levelObject.attackPower = 100.0f;
                    levelObject.setListener(actorCallback);
                    levelObject.routeId = 27;
                    levelObject.attach(Skeleton.clone(trapBreakNutModel));
                    levelObject.stage.selectBone("Trappola");
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Trap_Pspike")) {
                    levelObject = new GameObject();
                    levelObject.addState(1024);
                    levelObject.addSegment(0, 100);
                    levelObject.hitStart = 0;
                    levelObject.hitEnd = 100;
                    levelObject.attackPower = 10.0f;
                    levelObject.setListener(actorCallback);
                    levelObject.routeId = 26;
                    levelObject.attach(Skeleton.clone(trapPSpikeModel));
                    levelObject.stage.selectBone("TrapPlane");
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Trap_UpArrow")) {
                    levelObject = new GameObject();
                    levelObject.addState(1024);
                    levelObject.addSegment(0, 50);
                    levelObject.hitStart = 0;
                    levelObject.hitEnd = 50;
                    levelObject.attackPower = 10.0f;
                    levelObject.setListener(actorCallback);
                    levelObject.routeId = 26;
                    levelObject.attach(Skeleton.clone(trapUpArrowModel));
                    levelObject.stage.selectBone("TrapUpArrow");
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Trap_Slide")) {
                    levelObject = new GameObject();
                    levelObject.addState(1024);
                    levelObject.addSegment(0, 100);
                    levelObject.hitStart = 0;
                    levelObject.hitEnd = 100;
                    levelObject.attackPower = 10.0f;
                    levelObject.speed = 0.4F;
                    levelObject.setListener(actorCallback);
                    levelObject.routeId = 39;
                    levelObject.attach(Skeleton.clone(trapSlideModel));
                    levelObject.stage.selectBone("TrapSlide");
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Trap_Blade")) {
                    levelObject = new GameObject();
                    levelObject.addState(1024);
                    levelObject.addSegment(0, 54);
                    levelObject.attackPower = 50.0F;
                    // The blade hits only between 0 and 10, although its segment runs to 54.
                    levelObject.hitStart = 0;
                    levelObject.hitEnd = 10;
                    levelObject.setListener(actorCallback);
                    levelObject.routeId = 27;
                    levelObject.attach(Skeleton.clone(trapBladeModel));
                    levelObject.stage.selectBone("Trappola_lame");
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Trap_HBlade")) {
                    levelObject = new GameObject();
                    levelObject.addState(1024);
                    levelObject.addSegment(0, 25);
                    levelObject.speed = 0.5F;
                    levelObject.attackPower = 50.0F;
                    levelObject.hitStart = 0;
                    levelObject.hitEnd = 10;
                    levelObject.setListener(actorCallback);
                    levelObject.routeId = 27;
                    levelObject.attach(Skeleton.clone(trapHBladeModel));
                    levelObject.stage.selectBone("HorizontalBlade");
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("treasure_chest")) {
                    // The treasure chest has item type 8, two segments (0 to 5 and 5 to 10) and
                    // its Index tag stored as its single value. Its parent is the marker, and it
                    // gets state 8 and flags 8192 and 16384.
                    levelObject = new GameObject();
                    levelObject.addState(512);
                    levelObject.itemType = 8;
                    levelObject.addSegment(0, 5);
                    levelObject.addSegment(5, 10);
                    levelObject.values.add(Integer.parseInt(TagParser.getValue(
                            "Index", levelSkeleton.bones.get(index).label)));
                    levelObject.parent = levelSkeleton.bones.get(index);
                    levelObject.speed = 0.3F;
                    levelObject.attackPower = 0.0f;
                    levelObject.score = 100;
                    levelObject.addState(8);
                    levelObject.setFlags(8192);
                    levelObject.setFlags(16384);
                    levelObject.setListener(actorCallback);
                    levelObject.routeId = 33;
                    levelObject.attach(Skeleton.clone(forziereModel));
                    levelObject.stage.selectBone("Baule");
                    levelObject.stage.setAllLayer(9);
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("stamina")) {
                    levelObject = new GameObject();
                    levelObject.addState(512);
                    levelObject.icon = staminaIcon;
                    levelObject.itemType = 1;
                    levelObject.addSegment(0, 10);
                    levelObject.addSegment(10, 20);
                    levelObject.speed = 0.3F;
                    levelObject.attackPower = 0.0f;
                    // Stamina pickups from markers store 100 as their value and 100 as their
                    // score. spawnPickup builds the same object for the tag sta or type 1.
                    levelObject.values.add(100);
                    levelObject.score = 100;
                    levelObject.setListener(actorCallback);
                    levelObject.routeId = 32;
                    levelObject.attach(Skeleton.clone(staminaModel));
                    levelObject.stage.selectBone("Stamina");
                    levelObject.stage.setAllLayer(10);
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("mana")) {
                    levelObject = new GameObject();
                    levelObject.addState(512);
                    levelObject.itemType = 2;
                    levelObject.icon = manaIcon;
                    levelObject.addSegment(0, 10);
                    levelObject.addSegment(10, 20);
                    levelObject.speed = 0.3F;
                    levelObject.attackPower = 0.0f;
                    levelObject.values.add(100);
                    levelObject.score = 100;
                    levelObject.setListener(actorCallback);
                    levelObject.routeId = 32;
                    levelObject.attach(Skeleton.clone(manaModel));
                    levelObject.stage.selectBone("Mana");
                    levelObject.stage.setAllLayer(10);
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("key")) {
                    levelObject = new GameObject();
                    levelObject.addState(512);
                    levelObject.itemType = 7;
                    levelObject.icon = keyIcon;
                    levelObject.addSegment(0, 10);
                    // The key's second segment runs from 15 to 25, where the other pickups use 10
                    // to 20, and its spin is set to 0.
                    levelObject.addSegment(15, 25);
                    levelObject.values.add(Integer.parseInt(TagParser.getValue(
                            "Index", levelSkeleton.bones.get(index).label)));
                    levelObject.speed = 0.3F;
                    levelObject.attackPower = 0.0f;
                    levelObject.spin = 0.0f;
                    levelObject.score = 100;
                    levelObject.setListener(actorCallback);
                    levelObject.routeId = 32;
                    levelObject.attach(Skeleton.clone(keyModel));
                    levelObject.stage.selectBone("Key");
                    levelObject.stage.setAllLayer(11);
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Supply")) {
                    levelObject = new GameObject();
                    levelObject.addState(512);
                    levelObject.itemType = 6;
                    levelObject.addSegment(0, 10);
                    levelObject.addSegment(10, 20);
                    levelObject.speed = 0.3F;
                    levelObject.attackPower = 0.0f;
                    levelObject.setListener(actorCallback);
                    levelObject.routeId = 32;
                    levelObject.attach(Skeleton.clone(supplyModel));
                    levelObject.stage.selectBone("Supply");
                    levelObject.stage.setAllLayer(10);
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("powerup_sta")) {
                    levelObject = new GameObject();
                    levelObject.addState(512);
                    levelObject.itemType = 11;
                    levelObject.addSegment(0, 10);
                    levelObject.addSegment(10, 20);
                    levelObject.speed = 0.3F;
                    levelObject.attackPower = 0.0f;
                    levelObject.values.add(100);
                    levelObject.score = 100;
                    levelObject.setListener(actorCallback);
                    levelObject.routeId = 32;
                    levelObject.attach(Skeleton.clone(powerupStaModel));
                    levelObject.stage.selectBone("Stamina");
                    levelObject.stage.setAllLayer(10);
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("powerup_man")) {
                    levelObject = new GameObject();
                    levelObject.addState(512);
                    levelObject.itemType = 10;
                    levelObject.addSegment(0, 10);
                    levelObject.addSegment(10, 20);
                    levelObject.speed = 0.3F;
                    levelObject.attackPower = 0.0f;
                    levelObject.values.add(100);
                    levelObject.score = 100;
                    levelObject.setListener(actorCallback);
                    levelObject.routeId = 32;
                    levelObject.attach(Skeleton.clone(powerupManModel));
                    levelObject.stage.selectBone("Mana");
                    levelObject.stage.setAllLayer(10);
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("powerup_for")) {
                    levelObject = new GameObject();
                    levelObject.addState(512);
                    levelObject.itemType = 9;
                    levelObject.addSegment(0, 10);
                    levelObject.addSegment(10, 20);
                    levelObject.speed = 0.3F;
                    levelObject.attackPower = 0.0f;
                    levelObject.values.add(100);
                    // Force and speed powerups score 200, while the stamina and mana powerups
                    // score 100.
                    levelObject.score = 200;
                    levelObject.setListener(actorCallback);
                    levelObject.routeId = 32;
                    levelObject.attach(Skeleton.clone(powerupForModel));
                    levelObject.stage.selectBone("Force");
                    levelObject.stage.setAllLayer(10);
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("powerup_speed")) {
                    levelObject = new GameObject();
                    levelObject.addState(512);
                    levelObject.itemType = 12;
                    levelObject.addSegment(0, 10);
                    levelObject.addSegment(10, 20);
                    levelObject.speed = 0.3F;
                    levelObject.attackPower = 0.0f;
                    levelObject.values.add(100);
                    levelObject.score = 200;
                    levelObject.setListener(actorCallback);
                    levelObject.routeId = 32;
                    levelObject.attach(Skeleton.clone(powerupSpeedModel));
                    levelObject.stage.selectBone("Speed");
                    levelObject.stage.setAllLayer(10);
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Checkpoint")) {
                    levelObject = new GameObject();
                    // Checkpoints use state 262144 and item type 0, score 300 and store their
                    // Index tag. They are rendered but not added to trapList.
                    levelObject.addState(262144);
                    levelObject.itemType = 0;
                    levelObject.attackPower = 0.0f;
                    levelObject.values.add(Integer.parseInt(TagParser.getValue(
                            "Index", levelSkeleton.bones.get(index).label)));
                    levelObject.score = 300;
                    levelObject.attach(Skeleton.clone(checkpointModel));
                    levelObject.stage.selectBone("Sand");
                    levelObject.stage.setAllLayer(19);
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Cancello")) {
                    levelObject = new GameObject();
                    levelObject.addState(16384);
                    levelObject.setFlags(8192);
                    levelObject.setFlags(16384);
                    levelObject.addSegment(0, 54);
                    levelObject.addSegment(54, 70);
                    levelObject.setListener(actorCallback);
                    // The value stored on a gate comes from the Cancello tag itself, not from an
                    // Index tag.
                    levelObject.values.add(Integer.parseInt(TagParser.getValue(
                            "Cancello",
                            levelSkeleton.bones.get(index).label)));
                    levelObject.routeId = 36;
                    levelObject.attach(Skeleton.clone(cancelloModel));
                    levelObject.stage.selectBone("Switch");
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Barrier")) {
                    levelObject = new GameObject();
                    levelObject.addState(16384);
                    levelObject.setFlags(8192);
                    levelObject.setFlags(16384);
                    // A barrier starts with state 4096, and its segments are added in reverse
                    // order, 10 to 20 before 0 to 10. With an Actor id other than -1 it can be
                    // addressed by cutscenes.
                    levelObject.addState(4096);
                    levelObject.addSegment(10, 20);
                    levelObject.addSegment(0, 10);
                    levelObject.setListener(actorCallback);
                    levelObject.routeId = 36;
                    levelObject.speed = 0.5F;
                    levelObject.attach(Skeleton.clone(barrierModel));
                    levelObject.parent = levelSkeleton.bones.get(index);
                    levelObject.stage.selectBone("Base");
                    levelObject.actorId = Integer.parseInt(TagParser.getValue(
                            "Actor", levelSkeleton.bones.get(index).label));

                    if (levelObject.actorId != -1) {
                        stageRunner.sprites.add(levelObject);
                    }
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Trap_VerticalDoor")) {
                    levelObject = new GameObject();
                    levelObject.setFlags(8192);
                    levelObject.addSegment(0, 10);
                    levelObject.addSegment(10, 20);
                    levelObject.setListener(actorCallback);
                    levelObject.values.add(Integer.parseInt(TagParser.getValue(
                            "Index", levelSkeleton.bones.get(index).label)));
                    levelObject.routeId = 43;
                    levelObject.attach(Skeleton.clone(trapVerticalDoorModel));
                    levelObject.stage.selectBone("Base");
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    // Doors marked open start with state 4096 and are posed at frame 10, the end
                    // of their first segment. Closed doors have the state cleared.
                    if (levelSkeleton.bones.get(index).label
                            .contains("open")) {
                        levelObject.addState(4096);
                        levelObject.stage.applyFrame(0.0F, 0.0F, 10);
                    } else {
                        levelObject.clearState(4096);
                    }

                    levelObject.speed = 0.5F;
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("PuzzleDoor")) {
                    // The puzzle door is a PathSprite whose three walls each follow two ranges, 0
                    // to 25 and 25 to 50. pathCache starts each wall at 0 and stores the Gate tag
                    // from the label.
                    final PathSprite pathObject = new PathSprite();
                    pathObject.addState(8);
                    pathObject.setFlags(8192);
                    pathObject.setFlags(16384);
                    pathObject.setListener(actorCallback);
                    pathObject.routeId = 35;
                    pathObject.attach(Skeleton.clone(puzzleDoorModel));
                    pathObject.stage.selectBone("Base");
                    pathObject.addFollower(
                            pathObject.stage.findBone("Parete_1"), 0, 25);
                    pathObject.addFollower(
                            pathObject.stage.findBone("Parete_1"), 25, 50);
                    pathObject.addFollower(
                            pathObject.stage.findBone("Parete_2"), 0, 25);
                    pathObject.addFollower(
                            pathObject.stage.findBone("Parete_2"), 25, 50);
                    pathObject.addFollower(
                            pathObject.stage.findBone("Parete_3"), 0, 25);
                    pathObject.addFollower(
                            pathObject.stage.findBone("Parete_3"), 25, 50);
                    pathObject.pathCache.put("Parete_1", 0);
                    pathObject.pathCache.put("Parete_2", 0);
                    pathObject.pathCache.put("Parete_3", 0);
                    pathObject.pathCache.put("Gate", Integer.parseInt(TagParser
                            .getValue("Gate",
                                    levelSkeleton.bones.get(index).label)));
                    pathObject.stage.resetBones();
                    pathObject.stage.clearAllFlags(16);
                    pathObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(pathObject.stage);

                    trapList.add(pathObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Botola")) {
                    levelObject = new GameObject();
                    levelObject.setFlags(8192);
                    levelObject.setListener(actorCallback);
                    // TagParser.addValues fills values from the Index tag. setupDoorCamera walks
                    // every entry of a door's values list when matching vertical doors.
                    TagParser.addValues(levelObject.values, "Index",
                            levelSkeleton.bones.get(index).label);
                    levelObject.speed = 1.0F;
                    levelObject.routeId = 36;
                    levelObject.attach(Skeleton.clone(botolaModel));
                    levelObject.stage.selectBone("Base");
                    levelObject.parent = levelSkeleton.bones.get(index);
                    // Open trapdoors start with state 4096, posed at frame 7, the end of segment 0
                    // to 7. Here the pose is applied before resetBones and the move to the marker,
                    // while vertical doors apply it afterwards.
                    if (levelSkeleton.bones.get(index).label
                            .contains("open")) {
                        levelObject.addState(4096);
                        levelObject.stage.applyFrame(0.0F, 0.0F, 7);
                    } else {
                        levelObject.clearState(4096);
                    }
                    levelObject.addSegment(0, 7);
                    levelObject.addSegment(7, 30);
                    levelObject.stage.resetBones();
                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Gabbia")) {
                    levelObject = new GameObject();
                    levelObject.setFlags(8192);
                    levelObject.setListener(actorCallback);
                    TagParser.addValues(levelObject.values, "Index",
                            levelSkeleton.bones.get(index).label);
                    levelObject.actorId = Integer.parseInt(TagParser.getValue(
                            "Actor", levelSkeleton.bones.get(index).label));

                    // A cage with an Actor id other than -1 becomes reachable through
                    // stageRunner.findSprite, like the enemies and the barrier.
                    if (levelObject.actorId != -1) {
                        stageRunner.sprites.add(levelObject);
                    }
                    levelObject.speed = 0.4F;
                    levelObject.routeId = 37;
                    levelObject.attach(Skeleton.clone(gabbiaModel));
                    levelObject.stage.selectBone("Base");
                    levelObject.parent = levelSkeleton.bones.get(index);
                    levelObject.addSegment(0, 30);
                    levelObject.stage.resetBones();

                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Leva")) {
                    levelObject = new GameObject();
                    levelObject.addState(8192);
                    levelObject.addSegment(0, 30);
                    levelObject.addSegment(35, 60);
                    TagParser.addValues(levelObject.values, "Index",
                            levelSkeleton.bones.get(index).label);
                    levelObject.actorId = Integer.parseInt(TagParser.getValue(
                            "Actor", levelSkeleton.bones.get(index).label));
                    levelObject.parent = levelSkeleton.bones.get(index);
                    levelObject.speed = 1.0F;
                    levelObject.attackPower = 0.0f;
                    levelObject.score = 100;
                    levelObject.setFlags(8192);
                    levelObject.setListener(actorCallback);
                    levelObject.routeId = 36;
                    levelObject.attach(Skeleton.clone(levaModel));
                    levelObject.stage.selectBone("Base");
                    levelObject.stage.setAllLayer(18);
                    levelObject.stage.resetBones();

                    levelObject.stage.clearAllFlags(16);
                    levelObject.stage.translateAllBy(levelSkeleton.bones
                            .get(index).worldMatrix);
                    renderer.spriteList.add(levelObject.stage);

                    trapList.add(levelObject);
                } else if (levelSkeleton.bones.get(index).label
                        .contains("Torcia")) {
                    // The fire emitter template is created once, on the first torch marker, and
                    // stored in emitters under the name Torcia. Later torches find it there and
                    // reuse it.
                    TexturedQuad emitter = (TexturedQuad) emitters
                            .findBone("Torcia");

                    if (emitter == null) {
                        emitter = new TexturedQuad();
                        emitter.name = "Torcia";
                        emitter.load(assets, "textures/fire2.png",
                                renderer.textureList, 0.7F, 0.7F,
                                new Vec3(0.0F), renderer.shaderLibrary.getProgram(7), 4,
                                0.5F, 16);
                        emitter.removeFlags(2);
                        emitter.addExtraFlags(8192);
                        emitters.bones.add(emitter);
                    }

                    // Each torch gets its own duplicate of the emitter. It is placed at the Fuoco
                    // bone after the torch has been moved to the marker, so the flame starts at
                    // the torch's world position, and its owner is the torch's Torcia bone.
                    final TexturedQuad particle = emitter.duplicate();
                    final Skeleton torch = Skeleton.clone(torciaModel);

                    torch.translateAllBy(levelSkeleton.bones.get(index).worldMatrix);
                    particle.worldMatrix.copyFrom(torch.findBone("Fuoco").worldMatrix);
                    particle.localMatrix.copyFrom(torch.findBone("Fuoco").worldMatrix);
                    particle.owner = torch.findBone("Torcia");
                    torch.resetBones();
                    torch.clearAllFlags(16);
                    particle.reset();

                    // Torch skeletons are rendered but not wrapped in a GameObject or added to
                    // trapList.
                    renderer.spriteList.add(torch);

                    emitters.bones.add(particle);
                }
            }
        }

        // Clear color
        GLES20.glClearColor(0.5F, 0.6F, 0.4F, 1.0F);
        // Set static background shader
        if (levelSkeleton.findBone("Sfondo") != null) {
            levelSkeleton.findBone("Sfondo").material = renderer.shaderLibrary.getProgram(9);
        }

        // Create bomb explosion emitter
        TexturedQuad emitter = new TexturedQuad();
        // The bomb explosion emitter is a 1.5-sized quad from explosion.png drawn with program 7,
        // the same program as the torch fire.
        emitter.name = "Bomb";
        emitter.load(assets, "textures/explosion.png", renderer.textureList,
                1.5F, 1.5F, new Vec3(0.0F), renderer.shaderLibrary.getProgram(7), 7, 1.0F,
                16);
        emitter.removeFlags(2);
        // emitters joins spriteList only here, after every torch particle has been added to it.
        // The point emitter is then added to the same skeleton.
        emitters.name = "EmitterList";
        emitters.bones.add(emitter);
        renderer.spriteList.add(emitters);

        // Create points emitter
        emitter = new TexturedQuad();
        // The point emitter draws from numbers.png at size 0.2 with program 10.
        emitter.name = "PointEmitter";
        emitter.load(assets, "textures/numbers.png", renderer.textureList, 0.2F,
                0.2F, new Vec3(0.0F), renderer.shaderLibrary.getProgram(10), 8, 1.0F, 1);
        emitter.removeFlags(2);
        emitters.bones.add(emitter);
        // Must run after every actor is registered, because the cutscenes fetch actors 1 to 4
        // through findSprite.
        buildDialogs();
        // Starts the game loop with the one-time setup updater, which hands over to playUpdater.
        // pause and resume later swap the updater.
        renderer.setListener(setupUpdater);
    }

    /**
     * Maps a left-half drag to a player state. Deltas are start minus current, so with the player
     * facing left a positive X is a drag in the facing direction. The facing-right half below
     * mirrors every X test.
     */
    private void steerPlayer(final float deltaX, final float deltaY) {
        if (!player.isFacingRight()) {
            // A mostly horizontal forward drag needs X past the swipe threshold and |deltaY| under
            // the attack threshold. It turns states 2 and 4 into 38, or into 73 when boosted, and
            // state 30 into 38. In any other state control falls through to the checks below.
            if (deltaX > swipeThresholdX && deltaY < attackThresholdY
                    && deltaY > -attackThresholdY) {
                if (player.actionState == 2 || player.actionState == 4) {
                    if (!player.isBoosted()) {
                        player.enterState(38);
                        return;
                    }

                    player.enterState(73);
                    return;
                }

                if (player.actionState == 30) {
                    player.changeState(38);
                    return;
                }
            }

            // Forward and up, where a positive deltaY means the finger moved up: states 10 and 26
            // change to 7, and otherwise a boosted player enters 7.
            if (deltaX > swipeThresholdX && deltaY > attackThresholdY) {
                if (player.actionState != 7
                        && (player.actionState == 10 || player.actionState == 26)) {
                    player.changeState(7);
                } else if (player.isBoosted()) {
                    player.enterState(7);
                }
            } else if (deltaX < -attackThresholdX
                    && deltaY > attackThresholdY) {
                // Backward and up past the attack thresholds: state 1 becomes 5, and any other
                // state becomes 3.
                if (player.actionState == 1) {
                    player.enterState(5);
                } else {
                    player.enterState(3);
                }
            } else if (deltaX < -heavyThresholdX) {
                // A long backward drag past the heavy threshold enters state 1 once. Further moves
                // do nothing while the player is in it.
                if (player.actionState != 1) {
                    player.enterState(1);
                }
            } else if (deltaY < -heavyThresholdY && player.actionState != 6) {
                // A long downward drag enters 6, or changes state 30 to 31. It is ignored while
                // the player is already in state 6.
                if (player.actionState == 30) {
                    player.changeState(31);
                } else {
                    player.enterState(6);
                }
            }

            // The facing-left case returns here and never reaches the mirrored checks.
            return;
        }

        // Facing right, forward means a negative deltaX. The checks mirror those above and use
        // state 41 where the left-facing half uses 38.
        if (deltaX < -swipeThresholdX && deltaY < attackThresholdY
                && deltaY > -attackThresholdY) {
            if (player.actionState == 2 || player.actionState == 4) {
                if (!player.isBoosted()) {
                    player.enterState(41);
                    return;
                }

                player.enterState(73);
                return;
            }

            if (player.actionState == 30) {
                // Only in this facing-right half is flag 1 cleared, before entering 41 and before
                // entering 31.
                player.clearFlags(1);
                player.enterState(41);
                return;
            }
        }

        // Example with thresholds 7.5, 15 and 30, facing right: a drag 40 pixels right and 20 up
        // gives deltaX -40 and deltaY 20. The first test fails because |deltaY| is not under 15,
        // and this test passes, so state 10 or 26 changes to 7.
        if (deltaX < -swipeThresholdX && deltaY > attackThresholdY) {
            if (player.actionState != 7
                    && (player.actionState == 10 || player.actionState == 26)) {
                player.changeState(7);
            } else if (player.isBoosted()) {
                player.enterState(7);
            }
        } else if (deltaX > attackThresholdX && deltaY > attackThresholdY) {
            if (player.actionState == 1) {
                player.enterState(5);
            } else {
                player.enterState(3);
            }
        } else if (deltaX > heavyThresholdX) {
            if (player.actionState != 1) {
                player.enterState(1);
            }
        } else if (deltaY < -heavyThresholdY && player.actionState != 6) {
            if (player.actionState == 30) {
                player.clearFlags(1);
                player.enterState(31);
            } else {
                player.enterState(6);
            }
        }
    }

    /**
     * Builds four sequences in order: the ending cutscene, a second scripted sequence, the door
     * camera sequence stored in doorCameraStage and the dialog sequence stored in dialogStage. newStep and
     * the events attach to the most recently created sequence.
     */
    private void buildDialogs() {
        // The ending cutscene opens with actor 2 playing kind 47 while the player plays kind 7,
        // along with a two-second camera move onto actor 2.
        stageRunner.addStage();

        Snapshot step = stageRunner.addGroup();
        step.delay = 0.0f;

        Player action = new Player();
        action.timeOffset = 0.0f;
        // findSprite results for actors 1 and 2 are cast to NinjaPlayer, so the level objects
        // tagged with Actor 1 and 2 must be of that type. Actors 3 and 4 are only used as targets
        // and are not cast.
        action.actor = (NinjaPlayer) stageRunner.findSprite(2);
        action.kind = 47;
        action.turnToTarget = false;
        action.untilReached = false;
        action.target = null;
        step.events.add(action);

        action = new Player();
        action.timeOffset = 0.0f;
        action.actor = player;
        action.kind = 7;
        action.turnToTarget = false;
        action.untilReached = false;
        action.target = null;
        step.events.add(action);

        // All camera events in the first stage use kind 1. The single kind 2 event appears in the
        // second stage.
        MoveEvent camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = 4.0f;
        camera.offsetY = 2.5f;
        camera.offsetZ = -1.0f;
        camera.target = stageRunner.findSprite(2);
        step.events.add(camera);

        step = stageRunner.addGroup();
        step.delay = 1.0f;

        action = new Player();
        action.timeOffset = 0.0f;
        action.actor = player;
        // Kind -1 with turnToTarget and a fixed point turns the player toward Z 1557. The
        // following step moves with kind 2 toward Z 1558 with a reachDistance of 0.5.
        action.kind = -1;
        action.turnToTarget = true;
        action.untilReached = true;
        action.target = null;
        action.targetX = 0.0f;
        action.targetY = 0.0f;
        action.targetZ = 1557.0f;
        step.events.add(action);

        step = stageRunner.addGroup();

        // This step holds only the approach action, so its default delay is left unchanged.
        action = new Player();
        action.timeOffset = 0.0f;
        action.actor = player;
        action.kind = 2;
        action.untilReached = true;
        action.reachDistance = 0.5f;
        action.target = null;
        action.targetX = 0.0f;
        action.targetY = 0.0f;
        action.targetZ = 1558.0f;
        step.events.add(action);

        step = stageRunner.addGroup();
        step.delay = 1.0f;
        action = new Player();
        action.timeOffset = 0.0f;
        action.actor = player;
        action.kind = -1;
        action.turnToTarget = true;
        action.untilReached = true;
        action.target = (NinjaPlayer) stageRunner.findSprite(1);
        step.events.add(action);

        step = stageRunner.addGroup();
        step.delay = 0.5f;

        // BoneEvents with index 0 target actors 3 and 4 in two consecutive steps. The second step
        // also moves the camera onto actor 4.
        BoneEvent boneEvent = new BoneEvent();
        boneEvent.timeOffset = 0.0f;
        boneEvent.target = stageRunner.findSprite(3);
        boneEvent.index = 0;
        step.events.add(boneEvent);

        step = stageRunner.addGroup();
        boneEvent = new BoneEvent();
        boneEvent.timeOffset = 0.0f;
        boneEvent.target = stageRunner.findSprite(4);
        boneEvent.index = 0;
        step.events.add(boneEvent);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 4.5f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 1.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = stageRunner.findSprite(4);
        step.events.add(camera);

        step = stageRunner.addGroup();
        step.delay = 0.0f;

        action = new Player();
        action.timeOffset = 0.0f;
        action.actor = (NinjaPlayer) stageRunner.findSprite(1);
        action.kind = -1;
        action.turnToTarget = true;
        action.untilReached = true;
        action.target = player;
        step.events.add(action);

        step = stageRunner.addGroup();

        action = new Player();
        action.timeOffset = 0.0f;
        action.actor = (NinjaPlayer) stageRunner.findSprite(1);
        action.kind = 120;
        action.untilReached = true;
        action.reachDistance = 0.68f;
        action.target = player;
        step.events.add(action);

        step = stageRunner.addGroup();

        action = new Player();
        action.timeOffset = 0.0f;
        action.actor = (NinjaPlayer) stageRunner.findSprite(1);
        action.kind = 118;
        action.timed = true;
        action.timeLimit = 0.5f;
        action.untilReached = false;
        action.reachDistance = 0.0f;
        action.target = null;
        step.events.add(action);

        step = stageRunner.addGroup();
        // From here each dialog step pairs a text with a camera move. The dialog color follows the
        // camera subject: -16404731 when the camera targets actor 1 and -5307131 when it targets
        // the player.
        PaintedEntity dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.name = getContext().getString(R.string.dialog16);
        dialog.color = -16404731;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = stageRunner.findSprite(1);
        step.events.add(camera);

        step = stageRunner.addGroup();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.name = getContext().getString(R.string.dialog17);
        dialog.color = -5307131;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = player;
        step.events.add(camera);

        step = stageRunner.addGroup();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.name = getContext().getString(R.string.dialog18);
        dialog.color = -16404731;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = stageRunner.findSprite(1);
        step.events.add(camera);

        step = stageRunner.addGroup();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.name = getContext().getString(R.string.dialog19);
        dialog.color = -5307131;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = player;
        step.events.add(camera);

        step = stageRunner.addGroup();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.name = getContext().getString(R.string.dialog20);
        dialog.color = -16404731;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -2.5f;
        camera.offsetY = 1.0f;
        camera.offsetZ = -1.0f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = stageRunner.findSprite(1);
        step.events.add(camera);

        step = stageRunner.addGroup();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.name = getContext().getString(R.string.dialog21);
        dialog.color = -5307131;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = player;
        step.events.add(camera);

        step = stageRunner.addGroup();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.name = getContext().getString(R.string.dialog22);
        dialog.color = -16404731;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = stageRunner.findSprite(1);
        step.events.add(camera);

        step = stageRunner.addGroup();

        action = new Player();
        // Both actions in this step start at timeOffset 1.0, while the camera move in the same
        // step starts at 0.
        action.timeOffset = 1.0f;
        action.actor = player;
        action.kind = 122;
        action.untilReached = false;
        action.reachDistance = 0.0f;
        action.target = null;
        step.events.add(action);

        action = new Player();
        action.timeOffset = 1.0f;
        action.actor = (NinjaPlayer) stageRunner.findSprite(1);
        action.kind = 121;
        action.untilReached = false;
        action.reachDistance = 0.0f;
        action.target = null;
        step.events.add(action);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -5.0f;
        camera.offsetY = 1.5f;
        camera.offsetZ = 0.0f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = -0.5f;
        camera.target = stageRunner.findSprite(1);
        step.events.add(camera);

        step = stageRunner.addGroup();

        action = new Player();
        action.timeOffset = 0.0f;
        action.actor = player;
        action.kind = 4;
        action.timed = true;
        action.timeLimit = 0.5f;
        action.untilReached = false;
        action.reachDistance = 0.0f;
        action.target = null;
        step.events.add(action);

        action = new Player();
        action.timeOffset = 0.0f;
        action.actor = (NinjaPlayer) stageRunner.findSprite(1);
        action.kind = 118;
        action.timed = true;
        action.timeLimit = 0.5f;
        action.untilReached = false;
        action.reachDistance = 0.0f;
        action.target = null;
        step.events.add(action);

        step = stageRunner.addGroup();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.name = getContext().getString(R.string.dialog23);
        dialog.color = -5307131;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = player;
        step.events.add(camera);

        step = stageRunner.addGroup();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.name = getContext().getString(R.string.end_episode_1);
        // The closing text is the only dialog set locked, given the player as target and assigned
        // group 4.
        dialog.locked = true;
        dialog.target = player;
        dialog.color = -256;
        dialog.group = 4;
        step.events.add(dialog);

        // The second stage turns the player toward Z 1557, walks there with a reachDistance of 1.0
        // and faces actor 2, then runs a dialog exchange. Here -16448006 goes with camera shots of
        // actor 2, and -5307131 with shots of the player.
        stageRunner.addStage();
        step = stageRunner.addGroup();
        step.delay = 1.0f;

        action = new Player();
        action.timeOffset = 0.0f;
        action.actor = player;
        action.kind = -1;
        action.turnToTarget = true;
        action.untilReached = true;
        action.target = null;
        action.targetX = 0.0f;
        action.targetY = 0.0f;
        action.targetZ = 1557.0f;
        step.events.add(action);

        step = stageRunner.addGroup();
        action = new Player();
        action.timeOffset = 0.0f;
        action.actor = player;
        action.kind = 2;
        action.untilReached = true;
        action.reachDistance = 1.0f;
        action.target = null;
        action.targetX = 0.0f;
        action.targetY = 0.0f;
        action.targetZ = 1557.0f;
        step.events.add(action);

        step = stageRunner.addGroup();
        action = new Player();
        action.timeOffset = 0.0f;
        action.actor = player;
        action.kind = -1;
        action.turnToTarget = true;
        action.untilReached = true;
        action.target = (NinjaPlayer) stageRunner.findSprite(2);
        step.events.add(action);

        step = stageRunner.addGroup();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.name = getContext().getString(R.string.dialog24);
        dialog.color = -5307131;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = player;
        step.events.add(camera);

        step = stageRunner.addGroup();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.name = getContext().getString(R.string.dialog25);
        dialog.color = -5307131;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = player;
        step.events.add(camera);

        // The only kind 2 camera event, alone in its step with no dialog.
        step = stageRunner.addGroup();
        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 1.5f;
        camera.kind = 2;
        camera.offsetX = -3.0f;
        camera.offsetY = 1.5f;
        camera.offsetZ = -3.5f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = (NinjaPlayer) stageRunner.findSprite(2);
        step.events.add(camera);

        step = stageRunner.addGroup();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.name = getContext().getString(R.string.dialog26);
        dialog.color = -5307131;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = player;
        step.events.add(camera);

        step = stageRunner.addGroup();
        step.delay = 0.3f;
        action = new Player();
        action.timeOffset = 0.0f;
        action.actor = (NinjaPlayer) stageRunner.findSprite(2);
        action.kind = -1;
        action.turnToTarget = true;
        action.untilReached = true;
        action.target = player;
        step.events.add(action);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -3.0f;
        camera.offsetY = 1.5f;
        camera.offsetZ = -3.5f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = (NinjaPlayer) stageRunner.findSprite(2);
        step.events.add(camera);

        step = stageRunner.addGroup();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.name = getContext().getString(R.string.dialog27);
        dialog.color = -16448006;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -3.0f;
        camera.offsetY = 1.5f;
        camera.offsetZ = -3.5f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = (NinjaPlayer) stageRunner.findSprite(2);
        step.events.add(camera);

        step = stageRunner.addGroup();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.name = getContext().getString(R.string.dialog28);
        dialog.color = -5307131;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = player;
        step.events.add(camera);

        step = stageRunner.addGroup();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.name = getContext().getString(R.string.dialog29);
        dialog.color = -16448006;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = -2.5f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = (NinjaPlayer) stageRunner.findSprite(2);
        step.events.add(camera);

        step = stageRunner.addGroup();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.name = getContext().getString(R.string.dialog30);
        dialog.color = -5307131;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = player;
        step.events.add(camera);

        step = stageRunner.addGroup();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.name = getContext().getString(R.string.dialog31);
        dialog.color = -16448006;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.timeOffset = 0.0f;
        camera.duration = 2.0f;
        camera.kind = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = -2.5f;
        camera.targetLookOffsetX = 0.0f;
        camera.targetLookOffsetY = 0.5f;
        camera.targetLookOffsetZ = 0.0f;
        camera.target = (NinjaPlayer) stageRunner.findSprite(2);
        step.events.add(camera);

        // Camera sequence set up by setupDoorCamera
        TimedEntry sequence = stageRunner.addStage();

        // Each of the two steps carries one camera event with duration 1.0 and offsets (-7, 2,
        // -2). setupDoorCamera overwrites their start and end points before every play.
        step = stageRunner.addGroup();
        camera = new MoveEvent();
        camera.duration = 1.0f;
        camera.offsetX = -7.0f;
        camera.offsetY = 2.0f;
        camera.offsetZ = -2.0f;
        step.events.add(camera);

        step = stageRunner.addGroup();
        camera = new MoveEvent();
        camera.duration = 1.0f;
        camera.offsetX = -7.0f;
        camera.offsetY = 2.0f;
        camera.offsetZ = -2.0f;
        step.events.add(camera);

        // The id is taken from the entry returned by addStage. setupDoorCamera finds the sequence
        // again through this value.
        doorCameraStage = sequence.id;

        // Dialog sequence set up by showDialog
        sequence = stageRunner.addStage();

        // One step holding one dialog with waitForTouch set and no text. showDialog writes the
        // text into it before starting the sequence.
        step = stageRunner.addGroup();

        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        step.events.add(dialog);

        dialogStage = sequence.id;
    }

    /**
     * Handles a right-half drag. A mostly vertical drag, while the player is not boosted and the
     * dodge cooldown is 0 or less, changes the camera height. Every other drag goes to
     * player.handleInput with the current enemy's facing angle, or 0 when there is none.
     */
    private void aimCamera(final float deltaX, final float deltaY) {
        float enemyFacing = 0.0F;

        // The vertical test is strict: deltaX 10 with deltaY 40 counts as vertical, but deltaX 40
        // with deltaY 40 does not.
        if (!player.isBoosted() && dodgeCooldown <= 0.0F
                && Math.abs(deltaY) > Math.abs(deltaX)) {
            final Vec3 loc = cameraTarget;
            final Matrix4 playerMatrix = player.stage.selectedBone.worldMatrix;
            // The target restarts from the player's position on every call, so the height depends
            // only on this drag. With the player at Y 1.3, a drag 100 pixels up (deltaY 100) gives
            // 2.3.
            loc.x = playerMatrix.values[12];
            loc.y = playerMatrix.values[13];
            loc.z = playerMatrix.values[14];
            cameraTarget.y += 0.01f * deltaY;
            renderer.updateCameraHeight(cameraTarget.y);
            return;
        }

        if (enemy != null) {
            enemyFacing = enemy.facingAngle;
        }

        player.handleInput(deltaX, deltaY, enemyFacing, aiming, density, touchSensitivity);
    }

    /**
     * Called on every left-half press, before any movement is known. The state is entered
     * immediately, and dodging stays set until a left-half release.
     */
    private void startDodge() {
        player.enterState(2);
        dodging = true;
    }

    /**
     * The comparisons are strict, so the border is excluded. With the area spanning 500 to 600, a
     * release exactly at x 500 does not pause.
     */
    private void hitTestButton(final float x, final float y) {
        // A release inside pauseButtonBounds pauses the game. This applies to either pointer, whichever
        // half of the screen it is on.
        if (x > pauseButtonBounds.left && x < pauseButtonBounds.right && y > pauseButtonBounds.top
                && y < pauseButtonBounds.bottom) {
            pause();
        }

    }

    /**
     * Loads the sound effects
     */
    void loadSounds() {
        // The sound ids are the numbers used elsewhere, such as the trap soundId values and
        // voiceIds. 12 to 14 are unassigned.
        soundPlayer.loadSound(1, R.raw.step);
        soundPlayer.loadSound(2, R.raw.step_run);
        soundPlayer.loadSound(3, R.raw.presa);
        soundPlayer.loadSound(4, R.raw.fall);
        soundPlayer.loadSound(5, R.raw.uh);
        soundPlayer.loadSound(6, R.raw.oh);
        // 7, 6, 25, 5 and 3 are the ids listed in voiceIds, so playVoice only plays the sounds
        // registered on these lines and the one above.
        soundPlayer.loadSound(7, R.raw.ahh);
        soundPlayer.loadSound(8, R.raw.oph);
        soundPlayer.loadSound(9, R.raw.slip);
        soundPlayer.loadSound(10, R.raw.step_run_r);
        soundPlayer.loadSound(11, R.raw.shuriken);
        soundPlayer.loadSound(16, R.raw.tock);
        soundPlayer.loadSound(15, R.raw.zing);
        soundPlayer.loadSound(17, R.raw.move_wind);
        soundPlayer.loadSound(18, R.raw.weak_punch);
        soundPlayer.loadSound(19, R.raw.weak_parry);
        soundPlayer.loadSound(20, R.raw.medium_punch);
        soundPlayer.loadSound(21, R.raw.medium_parry);
        soundPlayer.loadSound(22, R.raw.strong_punch);
        soundPlayer.loadSound(23, R.raw.strong_parry);
        soundPlayer.loadSound(24, R.raw.strong_wind);
        soundPlayer.loadSound(25, R.raw.mmh);
        // 26, 27, 32 to 37, 39 and 43 are the routeId values that loadLevel and spawnPickup assign
        // to traps, pickups and doors.
        soundPlayer.loadSound(26, R.raw.trap_spike);
        soundPlayer.loadSound(27, R.raw.trap_blade);
        soundPlayer.loadSound(28, R.raw.bag);
        soundPlayer.loadSound(29, R.raw.money);
        soundPlayer.loadSound(30, R.raw.key);
        soundPlayer.loadSound(31, R.raw.click_b);
        soundPlayer.loadSound(32, R.raw.boing);
        soundPlayer.loadSound(33, R.raw.forziere);
        soundPlayer.loadSound(34, R.raw.boom);
        soundPlayer.loadSound(35, R.raw.rockslide);
        soundPlayer.loadSound(36, R.raw.cancello);
        soundPlayer.loadSound(37, R.raw.gabbia);
        soundPlayer.loadSound(38, R.raw.grrr);
        soundPlayer.loadSound(39, R.raw.slide);
        soundPlayer.loadSound(40, R.raw.leva);
        soundPlayer.loadSound(41, R.raw.botola);
        soundPlayer.loadSound(42, R.raw.bopen);
        soundPlayer.loadSound(43, R.raw.vdoor);
        soundPlayer.loadSound(44, R.raw.ahhbig);
    }

    /**
     * Mirror of pause. It restores the play updater, hides the menu and shows the knobs again
     * when knob controls are enabled.
     */
    public final void resume() {
        // The renderer's listener is assigned directly here, while loadLevel installs the first
        // updater through setListener.
        if (renderer != null) {
            renderer.listener = playUpdater;
        }

        if (pauseMenu != null) {
            // Passes false where pause passes true, together with the same player reference.
            pauseMenu.bindState(false, player);
        }

        // Cleared before the knobs reappear. onTouchEvent sends touches to the pause menu only
        // while this flag is true.
        paused = false;

        // Knob visibility is restored only when knob controls are enabled. With controlKnob false,
        // pause leaves the knobs untouched as well, so the two stay symmetric.
        if (controlKnob) {
            if (leftKnob != null) {
                leftKnob.addFlags(2);
            }

            if (rightKnob != null) {
                rightKnob.addFlags(2);
            }

            if (leftKnobBack != null) {
                leftKnobBack.addFlags(2);
            }

            if (rightKnobBack != null) {
                rightKnobBack.addFlags(2);
            }
        }

        // Queued on the GL thread so the status HUD is redrawn where rendering runs.
        if (hudRedrawTask != null) {
            queueEvent(hudRedrawTask);
        }

    }

    /**
     * The checks are independent ifs, not else-ifs, so one call can spawn several pickups. For
     * example, tags containing "powup_man" match both "man" and "powup_m". A non-zero type
     * adds its own pickup as well.
     */
    public final void spawnPickup(final String tags, final int type,
            final float x, final float y, final float z,
            final boolean bounce) {

        // Each branch looks up its template, clears its flag 2, builds the pickup like the
        // matching loadLevel branch and places it at (x, y, z). The type argument uses the same
        // numbers as itemType: 1 stamina, 2 mana, 7 key, 6 supply, 9 force, 12 speed, and 10 and
        // 11 for the mana and stamina powerups.
        if (tags.contains("sta") || type == 1) {
            Skeleton model = findActorByName(renderer.spriteList,
                    "models/stamina.M3D");
            model.clearAllFlags(2);

            GameObject pickup = new GameObject();
            pickup.addState(512);
            pickup.icon = staminaIcon;
            pickup.itemType = 1;
            pickup.addSegment(0, 10);
            pickup.addSegment(10, 20);
            pickup.speed = 0.3F;
            pickup.attackPower = 0.0f;
            pickup.values.add(100);
            pickup.score = 100;
            pickup.setListener(actorCallback);
            pickup.routeId = 32;
            pickup.attach(Skeleton.clone(model));
            pickup.stage.selectBone("Stamina");
            pickup.stage.setAllLayer(10);
            pickup.stage.resetBones();
            renderer.spriteList.add(pickup.stage);

            trapList.add(pickup);

            // With bounce, the pickup starts at exactly y and switches to segment 1, the 10 to 20
            // range. Without it, the pickup is raised by 1, so y 0 places it at 1.0.
            if (bounce) {
                pickup.stage.translateAll(x, y, z);
                pickup.setSegment(1);
            } else {
                pickup.stage.translateAll(x, 1.0F + y, z);
            }

            // Spawned pickups are added both to spriteList and through drawQueue.addGroup, while
            // marker pickups built in loadLevel only go into spriteList.
            renderer.drawQueue.addGroup(pickup.stage);
        }

        if (tags.contains("man") || type == 2) {
            Skeleton model = findActorByName(renderer.spriteList,
                    "models/mana.M3D");
            model.clearAllFlags(2);

            final GameObject pickup = new GameObject();
            pickup.addState(512);
            pickup.itemType = 2;
            pickup.icon = manaIcon;
            pickup.addSegment(0, 10);
            pickup.addSegment(10, 20);
            pickup.speed = 0.3F;
            pickup.attackPower = 0.0f;
            pickup.values.add(100);
            pickup.score = 100;
            pickup.setListener(actorCallback);
            pickup.routeId = 32;
            pickup.attach(Skeleton.clone(model));
            pickup.stage.selectBone("Mana");
            pickup.stage.setAllLayer(10);
            pickup.stage.resetBones();
            renderer.spriteList.add(pickup.stage);

            trapList.add(pickup);

            if (bounce) {
                pickup.stage.translateAll(x, y, z);
                pickup.setSegment(1);
            } else {
                pickup.stage.translateAll(x, 1.0F + y, z);
            }

            renderer.drawQueue.addGroup(pickup.stage);
        }

        if (tags.contains("ky") || type == 7) {
            Skeleton model = findActorByName(renderer.spriteList,
                    "models/key.M3D");
            model.clearAllFlags(2);

            final GameObject pickup = new GameObject();
            pickup.addState(512);
            pickup.itemType = 7;
            pickup.icon = keyIcon;
            pickup.addSegment(0, 10);
            pickup.addSegment(15, 25);
            // The key index is parsed from the ky tag in the tags string. Without that tag,
            // parseInt throws.
            pickup.values.add(Integer.parseInt(TagParser.getValue("ky", tags)));
            pickup.speed = 0.3F;
            pickup.attackPower = 0.0f;
            pickup.spin = 0.0f;
            pickup.score = 100;
            pickup.setListener(actorCallback);
            pickup.routeId = 32;
            pickup.attach(Skeleton.clone(model));
            pickup.stage.selectBone("Key");
            pickup.stage.setAllLayer(11);
            pickup.stage.resetBones();
            renderer.spriteList.add(pickup.stage);

            trapList.add(pickup);

            if (bounce) {
                pickup.stage.translateAll(x, y, z);
                pickup.setSegment(1);
            } else {
                pickup.stage.translateAll(x, 1.0F + y, z);
            }

            renderer.drawQueue.addGroup(pickup.stage);
        }

        if (tags.contains("sup") || type == 6) {
            Skeleton model = findActorByName(renderer.spriteList,
                    "models/supply.M3D");
            model.clearAllFlags(2);

            final GameObject pickup = new GameObject();
            pickup.addState(512);
            pickup.itemType = 6;
            pickup.addSegment(0, 10);
            pickup.addSegment(10, 20);
            pickup.speed = 0.3F;
            pickup.attackPower = 0.0f;
            pickup.setListener(actorCallback);
            pickup.routeId = 32;
            pickup.attach(Skeleton.clone(model));
            pickup.stage.selectBone("Supply");
            pickup.stage.setAllLayer(10);
            pickup.stage.resetBones();
            renderer.spriteList.add(pickup.stage);

            trapList.add(pickup);

            if (bounce) {
                pickup.stage.translateAll(x, y, z);
                pickup.setSegment(1);
            } else {
                pickup.stage.translateAll(x, 1.0F + y, z);
            }

            renderer.drawQueue.addGroup(pickup.stage);
        }

        // Spawned force, speed and powerup pickups use layer 12 and carry no value or score. The
        // loadLevel markers for the same items use layer 10, a value of 100 and a score.
        if (tags.contains("for") || type == 9) {
            Skeleton model = findActorByName(renderer.spriteList,
                    "models/powerup_for.M3D");
            model.clearAllFlags(2);

            final GameObject pickup = new GameObject();
            pickup.addState(512);
            pickup.itemType = 9;
            pickup.addSegment(0, 10);
            pickup.addSegment(10, 20);
            pickup.speed = 0.3F;
            pickup.attackPower = 0.0f;
            pickup.setListener(actorCallback);
            pickup.routeId = 32;
            pickup.attach(Skeleton.clone(model));
            pickup.stage.selectBone("Force");
            pickup.stage.setAllLayer(12);
            pickup.stage.resetBones();
            renderer.spriteList.add(pickup.stage);

            trapList.add(pickup);

            if (bounce) {
                pickup.stage.translateAll(x, y, z);
                pickup.setSegment(1);
            } else {
                pickup.stage.translateAll(x, 1.0F + y, z);
            }

            renderer.drawQueue.addGroup(pickup.stage);
        }

        if (tags.contains("speed") || type == 12) {
            Skeleton model = findActorByName(renderer.spriteList,
                    "models/powerup_speed.M3D");
            model.clearAllFlags(2);

            GameObject pickup = new GameObject();
            pickup.addState(512);
            pickup.itemType = 12;
            pickup.addSegment(0, 10);
            pickup.addSegment(10, 20);
            pickup.speed = 0.3F;
            pickup.attackPower = 0.0f;
            pickup.setListener(actorCallback);
            pickup.routeId = 32;
            pickup.attach(Skeleton.clone(model));
            pickup.stage.selectBone("Speed");
            pickup.stage.setAllLayer(12);
            pickup.stage.resetBones();
            renderer.spriteList.add(pickup.stage);

            trapList.add(pickup);

            if (bounce) {
                pickup.stage.translateAll(x, y, z);
                pickup.setSegment(1);
            } else {
                pickup.stage.translateAll(x, 1.0F + y, z);
            }

            renderer.drawQueue.addGroup(pickup.stage);
        }

        if (tags.contains("powup_m") || type == 10) {
            Skeleton model = findActorByName(renderer.spriteList,
                    "models/powerup_man.M3D");
            model.clearAllFlags(2);

            GameObject pickup = new GameObject();
            pickup.addState(512);
            pickup.itemType = 10;
            pickup.addSegment(0, 10);
            pickup.addSegment(10, 20);
            pickup.speed = 0.3F;
            pickup.attackPower = 0.0f;
            pickup.setListener(actorCallback);
            pickup.routeId = 32;
            pickup.attach(Skeleton.clone(model));
            pickup.stage.selectBone("Mana");
            pickup.stage.setAllLayer(12);
            pickup.stage.resetBones();
            renderer.spriteList.add(pickup.stage);

            trapList.add(pickup);

            if (bounce) {
                pickup.stage.translateAll(x, y, z);
                pickup.setSegment(1);
            } else {
                pickup.stage.translateAll(x, 1.0F + y, z);
            }

            renderer.drawQueue.addGroup(pickup.stage);
        }

        // Tags containing powup_sta match both this check and the sta check above, so they spawn a
        // plain stamina pickup and a stamina powerup together.
        if (tags.contains("powup_st") || type == 11) {
            Skeleton model = findActorByName(renderer.spriteList,
                    "models/powerup_sta.M3D");
            model.clearAllFlags(2);

            GameObject pickup = new GameObject();
            pickup.addState(512);
            pickup.itemType = 11;
            pickup.addSegment(0, 10);
            pickup.addSegment(10, 20);
            pickup.speed = 0.3F;
            pickup.attackPower = 0.0f;
            pickup.setListener(actorCallback);
            pickup.routeId = 32;
            pickup.attach(Skeleton.clone(model));
            pickup.stage.selectBone("Stamina");
            pickup.stage.setAllLayer(12);
            pickup.stage.resetBones();
            renderer.spriteList.add(pickup.stage);

            trapList.add(pickup);

            if (bounce) {
                pickup.stage.translateAll(x, y, z);
                pickup.setSegment(1);
            } else {
                pickup.stage.translateAll(x, 1.0F + y, z);
            }

            renderer.drawQueue.addGroup(pickup.stage);
        }

    }

    /**
     * Pauses the game and shows the pause menu
     */
    public final void pause() {
        // Set pause flag
        paused = true;

        // Hide touch controls
        if (controlKnob) {
            // Clearing flag 2 hides the knob sprites while the menu is up, and resume sets it again.
            if (leftKnob != null) {
                leftKnob.removeFlags(2);
            }

            if (rightKnob != null) {
                rightKnob.removeFlags(2);
            }

            if (leftKnobBack != null) {
                leftKnobBack.removeFlags(2);
            }

            if (rightKnobBack != null) {
                rightKnobBack.removeFlags(2);
            }
        }

        // The HUD redraw is queued before the menu binds and the updater changes, and it runs
        // later on the GL thread.
        if (hudRedrawTask != null) {
            queueEvent(hudRedrawTask);
        }

        if (pauseMenu != null) {
            // Passes true along with the player; resume makes the same call with false.
            pauseMenu.bindState(true, player);
        }

        if (renderer != null) {
            // While paused the renderer runs the paused updater instead of the play updater.
            renderer.listener = pausedUpdater;
        }

    }

    @Override
    public final boolean onTouchEvent(final MotionEvent motion) {
        boolean handled = false;

        // GLSurfaceView's own handling runs first, and its result is ignored. The return value
        // comes only from the branches below.
        super.onTouchEvent(motion);

        // Three modes in priority order: an active StageRunner sequence takes every touch, then
        // the pause menu while paused, then the gameplay controls. Only the last two report the
        // event as handled.
        if (stageRunner != null && stageRunner.active) {
            final int action = motion.getAction();
            // Masking with ACTION_POINTER_ID_MASK and shifting right by 8 gives the index of the
            // pointer the event is about. getPointerId turns that index into an id that stays
            // stable across the gesture.
            final int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> 8;
            final int pointerID = motion.getPointerId(pointerIndex);

            switch (action & 255) {
            case 0:
                // Returning false for ACTION_DOWN makes Android stop delivering the rest of that
                // gesture to this view. In this mode, then, mainly fresh presses arrive, each
                // storing its pointer id and resetting textDrawn.
                stageRunner.touchPointerId = pointerID;
                motion.getX(pointerIndex);
                motion.getY(pointerIndex);
                stageRunner.textDrawn = false;
                break;
            case 1:
                if (stageRunner.touchPointerId == pointerID) {
                    motion.getX(pointerIndex);
                    motion.getY(pointerIndex);
                }
                break;
            default:
                break;
            }
        } else if (paused && pauseMenu != null) {
            // While paused, the menu receives the whole MotionEvent, including its pointer
            // bookkeeping, and gameplay pointers are not updated.
            pauseMenu.onTouchEvent(motion);
            handled = true;
        } else if (renderer == null || renderer.listener != null) {
            final int pointerCount = motion.getPointerCount();
            final int action = motion.getAction();
            final int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> 8;
            final int pointerID = motion.getPointerId(pointerIndex);
            float x;
            float y;
            int index;

            switch (action & 255) {
            case 0:
                // The first pointer down is handled by position. The left half starts a dodge and
                // stores the movement origin; the right half starts aiming and stores the aim
                // origin. getWidth() / 2 is integer division, so on a 1081-pixel view the split is
                // at x 540.
                firstPointerId = pointerID;

                x = motion.getX(pointerIndex);
                y = motion.getY(pointerIndex);

                if (x < getWidth() / 2) {
                    touchStartTime = motion.getEventTime();
                    startDodge();
                    leftStartX = x;
                    leftStartY = y;
                } else {
                    aiming = true;
                    rightStartX = x;
                    rightStartY = y;
                }
                break;
            case 1:
                // Only the tracked first pointer is processed. Its release position is also tested
                // against the pause area before the release is handled.
                if (firstPointerId == pointerID) {
                    x = motion.getX(pointerIndex);
                    y = motion.getY(pointerIndex);

                    hitTestButton(x, y);

                    // The half is judged by the release position, not by where the press began. A
                    // press that started on the left and ends on the right is treated as an aim
                    // release using rightStartX and rightStartY.
                    if (x < getWidth() / 2) {
                        dodging = false;
                        leftKnob.setOffset(0, 0, displayMetrics.widthPixels,
                                displayMetrics.heightPixels);
                    } else {
                        // releaseAim receives the whole drag, and the right knob's offset is then
                        // reset to zero.
                        releaseAim(rightStartX - x, rightStartY - y);
                        rightKnob.setOffset(0, 0, displayMetrics.widthPixels,
                                displayMetrics.heightPixels);
                    }

                    firstPointerId = -1;
                }
                break;
            case 2:
                // Both tracked pointers are handled on every move. An id of -1, or one absent from
                // this event, gives a negative index and is skipped.
                index = motion.findPointerIndex(firstPointerId);

                if (index < pointerCount && index >= 0) {
                    x = motion.getX(index);
                    y = motion.getY(index);

                    if (x < getWidth() / 2) {
                        // Example: a start of (200, 600) with the finger now at (150, 600) gives
                        // deltaX 50 and deltaY 0 for steerPlayer. The left knob is offset by the
                        // same values cast to int.
                        steerPlayer(leftStartX - x, leftStartY - y);
                        leftKnob.setOffset((int) (leftStartX - x),
                                (int) (leftStartY - y),
                                displayMetrics.widthPixels,
                                displayMetrics.heightPixels);
                    } else {
                        aimCamera(rightStartX - x, rightStartY - y);
                        rightKnob.setOffset((int) (rightStartX - x),
                                (int) (rightStartY - y),
                                displayMetrics.widthPixels,
                                displayMetrics.heightPixels);
                    }
                }

                index = motion.findPointerIndex(secondPointerId);

                if (index < pointerCount && index >= 0) {
                    x = motion.getX(index);
                    y = motion.getY(index);

                    if (x < getWidth() / 2) {
                        steerPlayer(leftStartX - x, leftStartY - y);
                        leftKnob.setOffset((int) (leftStartX - x),
                                (int) (leftStartY - y),
                                displayMetrics.widthPixels,
                                displayMetrics.heightPixels);
                    } else {
                        aimCamera(rightStartX - x, rightStartY - y);
                        rightKnob.setOffset((int) (rightStartX - x),
                                (int) (rightStartY - y),
                                displayMetrics.widthPixels,
                                displayMetrics.heightPixels);
                    }
                }
                break;
            case 5:
                // The second pointer down becomes secondPointerId, regardless of which half of the
                // screen it landed on.
                secondPointerId = pointerID;

                x = motion.getX(pointerIndex);
                y = motion.getY(pointerIndex);

                if (x < getWidth() / 2) {
                    touchStartTime = motion.getEventTime();
                    startDodge();
                    leftStartX = x;
                    leftStartY = y;
                } else {
                    aiming = true;
                    rightStartX = x;
                    rightStartY = y;
                }
                break;
            case 6:
                // A lifted non-primary pointer is matched by index to whichever tracked id it
                // belongs to. The same release handling as ACTION_UP follows, and then only that
                // id is cleared.
                if (motion.findPointerIndex(firstPointerId) == pointerIndex) {
                    x = motion.getX(pointerIndex);
                    y = motion.getY(pointerIndex);

                    hitTestButton(x, y);

                    if (x < getWidth() / 2) {
                        dodging = false;
                        leftKnob.setOffset(0, 0, displayMetrics.widthPixels,
                                displayMetrics.heightPixels);
                    } else {
                        releaseAim(rightStartX - x, rightStartY - y);
                        rightKnob.setOffset(0, 0, displayMetrics.widthPixels,
                                displayMetrics.heightPixels);
                    }

                    firstPointerId = -1;
                } else if (motion.findPointerIndex(secondPointerId) == pointerIndex) {
                    x = motion.getX(pointerIndex);
                    y = motion.getY(pointerIndex);

                    hitTestButton(x, y);

                    if (x < getWidth() / 2) {
                        dodging = false;
                        leftKnob.setOffset(0, 0, displayMetrics.widthPixels,
                                displayMetrics.heightPixels);
                    } else {
                        releaseAim(rightStartX - x, rightStartY - y);
                        rightKnob.setOffset(0, 0, displayMetrics.widthPixels,
                                displayMetrics.heightPixels);
                    }

                    secondPointerId = -1;
                }
                break;
            default:
                break;
            }

            // Every gameplay event reports handled, including presses, so Android keeps delivering
            // the gesture's later moves and releases to this view.
            handled = true;
        }

        return handled;
    }

}
