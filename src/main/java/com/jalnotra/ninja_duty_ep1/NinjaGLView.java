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

    public StageRunner touchController = null;

    /**
     * Pause flag
     */
    public boolean paused = false;

    /**
     * Sound manager
     */
    SoundPlayer soundPlayer = null;

    CombatAi menu = null;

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
    private final RectF hudBounds = new RectF();

    // THROWING ITEMS

    public GameObject shurikenItem = null;
    public GameObject kunaiItem = null;
    public GameObject bombItem = null;

    public boolean paused2 = false;
    public boolean hasVibrator = false;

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
    public final ActorList2 trapList = new ActorList2(150, 10);

    public Character enemy = null;

    // HUD GRAPHICS

    CanvasTexture hudModel = null;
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

    public final Paint paint = new Paint();
    CollisionSweeper collisionSweeper = null;

    public final Updatable updatable = new GameUpdater(this);

    private final ProgressListener levelListener = new ModelLoadListener(
            this);

    final Runnable startRunnable = new StartTask(this);

    final Runnable stopRunnable = new StopTask(this);

    final Runnable pauseRunnable = new PauseTask(this);

    final Runnable resumeRunnable = new ResumeTask(this);

    final Runnable resetRunnable = new ResetTask(this);

    private final Renderable renderListener = new GameStarter(this);

    final RectF boundsA = new RectF();
    final RectF boundsB = new RectF();
    final RectF boundsC = new RectF();

    /**
     * Pause menu graphics callback
     */
    private final CanvasRenderer overlayDrawer = new OverlayDrawer(this);

    Typeface boldTypeface = Typeface.create("Arial", Typeface.BOLD);
    Typeface normalTypeface = Typeface.create("Arial", Typeface.NORMAL);

    LinearGradient gradientLeft = null;
    LinearGradient gradientRight = null;
    LinearGradient gradientMid = null;
    LinearGradient gradientEnd = null;

    /**
     * Status overlay graphics callback
     */
    private final CanvasRenderer statusRenderer = new HudRenderer(this);

    /**
     * HUD model graphics callback
     */
    private final CanvasRenderer backgroundDrawer = new BackgroundDrawer(this);

    public int cameraMode = -1;

    final ComboListener comboListener = new SpriteCollisionHandler(this);

    final KnockbackListener knockbackListener = new PickupCollisionHandler(
            this);

    final AttackListener attackListener = new AttackHandler(this);

    /**
     * Listener set on thrown weapon models
     */
    private final CameraListener cameraListener = new WeaponCameraHandler(this);

    /**
     * Pause menu buttons listener
     */
    private final ButtonListener buttonListener = new PauseButtonHandler(this);

    /**
     * Queued on the GL thread when pausing or resuming
     */
    Runnable postRunnable = new HudVisibilityTask(this);

    final Holder holder = new Holder();

    /**
     * Update callback used while paused
     */
    private final Updatable updatableB = new PausedUpdater(this);

    float dodgeCooldown = 0.0F;

    // TOUCH LISTENERS

    public final Updatable onTouchDown = new TouchDownUpdater(this);

    public final Updatable onTouchUp = new TouchUpUpdater(this);

    int introStage = 0;

    int endStage = 0;

    boolean touchEnabled = true;

    final Vec3 tmpVector = new Vec3();

    /**
     * Sound ids played in turn by playVoice
     */
    int[] dialogIds = { 7, 6, 25, 25, 7, 5, 3, 7, 25, 6 };

    /**
     * Next entry of dialogIds
     */
    int dialogIndex = 0;

    final FrameEventListener actorCallback = new ActorEventHandler(this);

    boolean aiming = false;
    boolean dodging = false;
    private final Vec3 cameraTarget = new Vec3();
    private int leftPointerId = -1, rightPointerId = -1;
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
        super(context);
        setSystemUiVisibility(SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Init OpenGL ES 2
        renderer = new SceneRenderer();
        soundPlayer = new SoundPlayer(context);

        // Retrieve assets
        this.context = context;
        assets = context.getAssets();
        renderer.context = context;
        renderer.assets = assets;
        renderer.surfaceListener = renderListener;

        // OpenGL ES 2 settings
        setEGLContextClientVersion(2);
        // Keeps the GL context, and so the uploaded textures and shaders, when the view pauses, so
        // they do not have to be reloaded on resume.
        setPreserveEGLContextOnPause(true);
        // Requests RGBA 8-8-8-8 with a 24-bit depth buffer and an 8-bit stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 24, 8);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);

        // Initialize display metrics
        ((WindowManager) getContext().getSystemService("window"))
                .getDefaultDisplay().getMetrics(displayMetrics);

        // Calculate density level
        density = displayMetrics.densityDpi * 0.390625F;

        // Read options
        try {
            final FileInputStream keypair = context
                    .openFileInput("D3GNinjaOption");
            final Properties stringProperties = new Properties();

            if (keypair != null) {
                boolean loaded = true;

                try {
                    stringProperties.load(keypair);
                } catch (final IOException e) {
                    loaded = false;
                }

                if (loaded) {
                    try {
                        keypair.close();
                    } catch (IOException ioe) {
                        // Silence is golden
                    }

                    // All settings are parsed in one try block. A missing or non-numeric
                    // TouchSensibility makes Integer.parseInt throw, so every setting after it
                    // keeps its field default. The earlier fields are already assigned at that
                    // point.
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

                        if (vibrationEnabled) {
                            vibrator = (Vibrator) context
                                    .getSystemService("vibrator");
                        }

                        try {
                            // Version number
                            Integer.parseInt(stringProperties
                                    .getProperty("Version"));
                        } catch (final NumberFormatException e) {
                            // Version is optional
                        }
                    } catch (final NumberFormatException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs even after a parse failure. Vibration stays enabled only if a
                        // Vibrator service was actually obtained, so the rest of the code may use
                        // vibrator whenever vibrationEnabled is true.
                        if (vibrator == null) {
                            vibrationEnabled = false;
                        }
                    }
                }
            }

        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        }

        // Set limits FPS rate
        renderer.frameRateLimit = frameRateLimit;

        // Set intermediate limit for touch controller regards screen size
        swipeThresholdX = density * 0.2f * touchSensitivity;
        attackThresholdX = density * 0.4f * touchSensitivity;
        heavyThresholdX = density * 0.8f * touchSensitivity;
        swipeThresholdY = density * 0.2f * touchSensitivity;
        attackThresholdY = density * 0.4f * touchSensitivity;
        heavyThresholdY = density * 0.8f * touchSensitivity;

        // Retrieve resources
        final Resources resources = getContext().getResources();

        // Set HUD boundaries regarding device display size
        hudBounds.left = displayMetrics.widthPixels * 0.5f - 40.0f;
        hudBounds.top = 0.0f;
        hudBounds.right = (int) (displayMetrics.widthPixels * 0.5f) + 60;
        hudBounds.bottom = 100.0f;

        // Prepare inventory icons
        self = this;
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
        // Raises the level by at most one step per call. It picks the lowest index whose threshold
        // is reached and whose level is above the current one. For example, with 450 points at
        // level 1, index 0 is skipped because level 1 is not below 1, and index 1 (200 points)
        // sets level 2. Reaching level 3 takes another call.
        int i = 0;
        while (i < 10) {
            // Skips thresholds the player has not reached yet and levels the player already has.
            // If nothing qualifies, all 10 entries are passed and nothing is drawn.
            if (LEVEL_THRESHOLDS[i] > player.points || !(player.level < i + 1)) {
                i++;
                continue;
            }
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(-65794);
            setTextStyle(60.0F, Paint.Align.CENTER);
            dialogueBox.drawText(getContext().getString(R.string.levelup),
                    dialogueBox.width / 2, dialogueBox.height / 2
                            - dialogueBox.height / 4, paint);
            dialogueBox.commit();
            player.setLevel(i + 1);
            break;
        }
    }

    /**
     * Locate an specific actor within actor list
     * 
     * @param skeletonList
     *            Actor set
     * @param string
     *            Actor name
     * @return Null if not actor found otherwise the located actor
     */
    private static Skeleton findActorByName(final SkeletonList skeletonList,
            final String string) {
        // Matches by substring, not by equality, and returns the first match in list order. A name
        // that is contained in another loaded name can therefore resolve to the wrong skeleton.
        // Returns null when nothing matches, and the callers in loadLevel dereference the result
        // directly.
        for (int i = 0; i < skeletonList.count; i++) {
            if (skeletonList.skeletons[i].name != null
                    && skeletonList.skeletons[i].name.contains(string)) {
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
        hudObject.name = "HudObj";

        // Create HUD model
        hudModel = hudObject.addSprite("HudModel");

        // On screens at least 1024 px wide, the 1024x256 panel is centred 10 px above the bottom
        // edge. On narrower screens it is scaled to the width minus a 10 px margin on each side.
        // For example, a width of 800 gives a scale of 0.78125 and a panel height of 200.
        if (1024.0f <= width) {
            hudModel.setBounds((width - 1024.0f) / 2.0f, height - 266.0f,
                    1024.0f, 256.0f, width, height);
        } else {
            final float scale = width / 1024.0f;
            hudModel.setBounds(10.0f, height - (256.0f * scale + 10.0f),
                    width - 20.0f, scale * 256.0f, width, height);
        }

        hudModel.transform.setIdentity();
        hudModel.setFlag(2);
        hudModel.setMode(1024);
        hudModel.shader = renderer.shaders.programs[2];
        hudModel.canvasRenderer = backgroundDrawer;

        statusHud = hudObject.addSprite("StatusHud");

        // The status bar keeps its 1280x128 size centred at the top. Below 1280 px it shrinks
        // proportionally. For example, a width of 960 gives a height of 96.
        if (1280.0f <= width) {
            statusHud.setBounds((width - 1280.0f) / 2.0f, 0.0f, 1280.0f,
                    128.0f, width, height);
        } else {
            statusHud.setBounds(0.0f, 0.0f, width,
                    128.0f * (width / 1280.0f), width, height);
        }

        // The left gradients span 10 to 436 and the right ones span about 843 to 1270. These are
        // coordinates on the 1280-wide status canvas, not on the screen.
        gradientLeft = new LinearGradient(10.0f, 0.0f, 436.0f, 0.0f,
                -3394765, -13382605, Shader.TileMode.CLAMP);
        gradientRight = new LinearGradient(10.0f, 0.0f, 436.0f, 0.0f,
                -16764007, -16750849, Shader.TileMode.CLAMP);
        gradientMid = new LinearGradient(843.3333f, 0.0f, 1270.0f, 0.0f,
                -3394765, -13382605, Shader.TileMode.CLAMP);
        gradientEnd = new LinearGradient(843.3333f, 0.0f, 1270.0f, 0.0f,
                -16764007, -16750849, Shader.TileMode.CLAMP);

        statusHud.transform.setIdentity();
        statusHud.setFlag(2);
        statusHud.setMode(1024);
        statusHud.shader = renderer.shaders.programs[2];

        dialogueBox = hudObject.addSprite("GameInfo");

        // Wide screens get a centred 512x256 box. Narrower screens use the whole lower half of the
        // screen.
        if (1280.0f <= width) {
            dialogueBox.setBounds((width - 512.0f) / 2.0f,
                    (height - 256.0f) / 2.0f, 512.0f, 256.0f, width, height);
        } else {
            dialogueBox.setBounds(0.0f, height / 2.0f, width, height / 2.0f,
                    width, height);
        }

        dialogueBox.transform.setIdentity();
        dialogueBox.setFlag(2);
        dialogueBox.setMode(1024);
        dialogueBox.shader = renderer.shaders.programs[2];

        // The pause menu is fixed at 1280x720 and centred when it fits. Otherwise it fills the
        // screen.
        if (1280.0f <= width) {
            pauseMenu = new InventoryHud(context, assets, paint, soundPlayer,
                    hudObject, renderer.shaders.programs[2],
                    (width - 1280.0f) / 2.0f, (height - 720.0f) / 2.0f,
                    1280.0f, 720.0f, width, height, overlayDrawer);
        } else {
            pauseMenu = new InventoryHud(context, assets, paint, soundPlayer,
                    hudObject, renderer.shaders.programs[2], 0.0f, 0.0f,
                    width, height, width, height, overlayDrawer);
        }

        // preload pause menu bitmap
        final TextureData menuTexture = pauseMenu.view.textures[0];

        if (menuTexture != null) {
            renderer.textures.add(menuTexture);
        }

        // The last argument is the vertical position of each button. All four buttons share
        // buttonListener and are told apart by ids 1 to 4.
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
        renderer.overlays.add(hudObject);

        // Preload HUD textures
        final TextureData ct = hudModel.createCanvas(1024, 256);
        renderer.textures.add(ct);

        final TextureData th = statusHud.loadTexture(assets,
                "textures/stat_hud.png");

        if (th != null) {
            renderer.textures.add(th);
        }

        final TextureData gt = dialogueBox.loadTexture(assets,
                "textures/game_hud.png");

        if (gt != null) {
            renderer.textures.add(gt);
        }

        // Pre-renders the game over text into the dialogue box so it is ready when needed.
        // checkLevelUp later draws over the same canvas.
        setTextStyle(80.0F, Paint.Align.CENTER);

        dialogueBox.drawText(getContext().getString(R.string.game_over),
                dialogueBox.width / 2, dialogueBox.height / 2
                        - dialogueBox.height / 4, paint);

        leftKnobBack = hudObject.addSprite("ManopolaBackLeft");
        rightKnobBack = hudObject.addSprite("ManopolaBackRight");
        leftKnob = hudObject.addSprite("ManopolaLeft");
        rightKnob = hudObject.addSprite("ManopolaRight");

        // On screens up to 1280 px wide the knobs are 128 px and sit a quarter of the height from
        // the bottom, but at least 148 px up. On wider screens they are 256 px. For example, a
        // height of 720 gives y = 540.
        if (1280.0f >= width) {
            float lr;
            if (height / 4.0f > 128.0f)
                lr = height - height / 4.0f;
            else
                lr = height - 148.0f;
            leftKnob.setBounds(64.0f, lr, 128.0f, 128.0f, width, height);
            rightKnob.setBounds(width - 128.0f - 64.0f, lr, 128.0f, 128.0f,
                    width, height);
            leftKnobBack.setBounds(64.0f, lr, 128.0f, 128.0f, width, height);
            rightKnobBack.setBounds(width - 128.0f - 64.0f, lr, 128.0f,
                    128.0f, width, height);
        } else {
            float la;
            if (height / 4.0f > 256.0f) {
                la = height - height / 4.0f;
            } else {
                la = height - 192.0f;
            }
            leftKnob.setBounds(64.0f, la, 256.0f, 256.0f, width, height);
            rightKnob.setBounds(width - 256.0f - 64.0f, la, 256.0f, 256.0f,
                    width, height);
            leftKnobBack.setBounds(64.0f, la, 256.0f, 256.0f, width, height);
            rightKnobBack.setBounds(width - 256.0f - 64.0f, la, 256.0f,
                    256.0f, width, height);
        }

        leftKnob.loadImage(assets, 0, "textures/manopola.png");
        // The right knobs share the left knobs' texture objects, so each texture is registered
        // with the renderer only once.
        rightKnob.textures[0] = leftKnob.textures[0];
        leftKnobBack.loadImage(assets, 0, "textures/manopola_back.png");
        rightKnobBack.textures[0] = leftKnobBack.textures[0];

        if (leftKnob.textures[0] != null) {
            renderer.textures.add(leftKnob.textures[0]);
        }

        if (leftKnobBack.textures[0] != null) {
            renderer.textures.add(leftKnobBack.textures[0]);
        }

        leftKnob.transform.setIdentity();
        leftKnob.setFlag(2);
        leftKnob.setMode(1024);
        leftKnob.shader = renderer.shaders.programs[11];
        leftKnob.blend = true;
        rightKnob.transform.setIdentity();
        rightKnob.setFlag(2);
        rightKnob.setMode(1024);
        rightKnob.shader = renderer.shaders.programs[11];
        rightKnob.blend = true;
        leftKnobBack.transform.setIdentity();
        leftKnobBack.setFlag(2);
        leftKnobBack.setMode(1024);
        leftKnobBack.shader = renderer.shaders.programs[2];
        rightKnobBack.transform.setIdentity();
        rightKnobBack.setFlag(2);
        rightKnobBack.setMode(1024);
        rightKnobBack.shader = renderer.shaders.programs[2];
        // Set drawing methods
        statusHud.canvasRenderer = statusRenderer;

        // Initialize status text brush
        statusHud.setPaint(paint);
    }

    /**
     * Resets the shared paint to the yellow text style with a shadow. Callers that want another
     * colour must set it after this call.
     */
    void setTextStyle(final float size, final Paint.Align align) {
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(-256);
        paint.setTextSize(size);
        paint.setTextAlign(align);
        // The shadow blur is half the text size. For example, 60 px text gets a 30 px blur offset
        // by 2 px.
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
        // Black clear colour for the loading phase. loadLevel switches it to the scene colour once
        // the level is built.
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        loadScreen = new Skeleton();
        loadScreen.name = "LoadScreen";
        final CanvasTexture frame = loadScreen.addSprite("LoadScreen");
        // The loading frame is drawn once and is not redrawn each frame. Its three textures are
        // loaded into slots 0 to 2 and are presumably cycled elsewhere.
        frame.redraw = false;
        frame.setBounds(width / 2.0F - 256.0F, height / 2.0F - 64.0F,
                512.0F, 128.0F, width, height);
        frame.transform.setIdentity();
        frame.clearFlag(2);
        frame.setMode(1024);
        frame.shader = renderer.shaders.programs[2];
        renderer.overlays.add(loadScreen);
        final TextureData defaultTexture = new TextureData();
        defaultTexture.name = "default.jpg";
        defaultTexture.handle = TextureLoader.load(assets,
                "textures/default.jpg", 2, false);
        renderer.textures.add(defaultTexture);
        frame.loadImage(assets, 0, "textures/loading_screen_frame1.png");
        frame.loadImage(assets, 1, "textures/loading_screen_frame2.png");
        frame.loadImage(assets, 2, "textures/loading_screen_frame3.png");
        loadScreen.setActive(true);
    }

    /**
     * Sets the text of the dialog sequence and plays it
     * 
     * @param id
     *            Dialog number
     */
    void showDialog(final int id) {
        // Uses the single-step dialog sequence built at the end of buildDialogs, whose id is in
        // endStage. Only the text of its first event is replaced. Ids outside 1 to 15 replay the
        // previous text.
        final TimedEntry sequence = touchController.getSequence(endStage);
        final PaintedEntity dialog = (PaintedEntity) StageRunner
                .firstEvent(touchController.getStep(0));
        switch (id) {
        case 1:
            dialog.text = getResources().getString(R.string.dialog01);
            break;
        case 2:
            dialog.text = getResources().getString(R.string.dialog02);
            break;
        case 3:
            dialog.text = getContext().getResources().getString(
                    R.string.dialog03);
            break;
        case 4:
            dialog.text = getResources().getString(R.string.dialog04);
            break;
        case 5:
            dialog.text = getResources().getString(R.string.dialog05);
            break;
        case 6:
            dialog.text = getResources().getString(R.string.dialog06);
            break;
        case 7:
            dialog.text = getResources().getString(R.string.dialog07);
            break;
        case 8:
            dialog.text = getResources().getString(R.string.dialog08);
            break;
        case 9:
            dialog.text = getResources().getString(R.string.dialog09);
            break;
        case 10:
            dialog.text = getResources().getString(R.string.dialog10);
            break;
        case 11:
            dialog.text = getResources().getString(R.string.dialog11);
            break;
        case 12:
            dialog.text = getResources().getString(R.string.dialog12);
            break;
        case 13:
            dialog.text = getResources().getString(R.string.dialog13);
            break;
        case 14:
            dialog.text = getResources().getString(R.string.dialog14);
            break;
        case 15:
            dialog.text = getResources().getString(R.string.dialog15);
            break;
        default:
            break;
        }
        touchController.play(sequence.id);
    }

    /**
     * Plays the next sound of dialogIds at the given position
     * 
     * @param position
     *            Sound position
     */
    void playVoice(final Vec3 position) {
        // Cycles through the 10 entries of dialogIds. After the last one the index wraps to 0.
        soundPlayer.play(dialogIds[dialogIndex], position);
        dialogIndex++;
        if (dialogIndex > 9) {
            dialogIndex = 0;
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
        // Reuses the two-step camera sequence that buildDialogs stored in introStage. Every field
        // is overwritten on each call.
        final TimedEntry sequence = touchController
                .getSequence(introStage);
        final MoveEvent camera = (MoveEvent) StageRunner
                .firstEvent(touchController.getStep(0));
        camera.duration = 1.5F;
        camera.fromX = door.skeleton.root.transform.values[12];
        camera.fromY = door.skeleton.root.transform.values[13];
        camera.fromZ = door.skeleton.root.transform.values[14];
        camera.offsetX = -7.0F;
        camera.offsetY = 2.0F;
        camera.offsetZ = -2.0F;
        camera.toX = 0.0F;
        camera.toY = 0.0F;
        camera.toZ = 0.0F;
        float minZ = Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        int doorCount = 0;
        // Collects every vertical door whose first value equals one of this object's link values.
        // The door itself is excluded. At least one match is needed, because the average below
        // divides by doorCount.
        for (int i = 0; i < door.values.count; i++) {
            final int link = door.values.items[i];
            for (int j = 0; j < trapList.count; j++) {
                final GameObject other = trapList.items[j];
                if (door != other
                        && other.skeleton.name
                                .contains("models/trap_verticaldoor.M3D")
                        && other.values.count > 0
                        && other.values.items[0] == link) {
                    camera.toX += other.skeleton.root.transform.values[12];
                    camera.toY += other.skeleton.root.transform.values[13];
                    camera.toZ += other.skeleton.root.transform.values[14];
                    if (minZ > other.skeleton.root.transform.values[14]) {
                        minZ = other.skeleton.root.transform.values[14];
                    }
                    if (maxZ < other.skeleton.root.transform.values[14]) {
                        maxZ = other.skeleton.root.transform.values[14];
                    }
                    doorCount++;
                }
            }
        }
        camera.toX /= (float) doorCount;
        camera.toY /= (float) doorCount;
        camera.toZ /= (float) doorCount;
        // Pulls the target back along X by the Z spread of the matched doors so that all of them
        // stay in view. For example, doors at Z 10 and 14 shift X by 4.
        camera.toX -= maxZ - minZ;
        // The sequence plays only when the doors are at least 10 units away in Z from the starting
        // object. The second step then holds the camera on the doors.
        if (!(Math.abs(camera.fromZ - camera.toZ) < 10.0F)) {
            final MoveEvent next = (MoveEvent) StageRunner
                    .firstEvent(touchController.getStep(1));
            next.duration = 1.0F;
            next.offsetX = -7.0F;
            next.offsetY = 2.0F;
            next.offsetZ = -2.0F;
            next.fromX = camera.toX;
            next.fromY = camera.toY;
            next.fromZ = camera.toZ;
            next.toX = camera.toX;
            next.toY = camera.toY;
            next.toZ = camera.toZ;
            touchController.play(sequence.id);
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

        // Models and textures are appended to the renderer lists. The level file is loaded second,
        // right after the ninja, and later code assumes renderer.models.first() is the ninja
        // model.
        modelLoader.textureQuality = textureQuality;
        modelLoader.listener = levelListener;
        getContext();
        modelLoader.load(assets, "models/ninja.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, levelName, renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/ninja_red.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/lizard.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/big_man.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/trap_spike.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/trap_blade.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/forziere.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/stamina.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/mana.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/key.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/supply.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/shuriken.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/kunai.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/bomb.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/cancello.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/trap_hblade.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/trap_pspike.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/trap_uparrow.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/trap_slide.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/puzzle_door.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/leva.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/trap_botola.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/torcia.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/ragazza.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/trap_sidearrow.M3D",
                renderer.models, renderer.textures);
        modelLoader.load(assets, "models/trap_breaknut.M3D",
                renderer.models, renderer.textures);
        modelLoader.load(assets, "models/trap_fixedarrow.M3D",
                renderer.models, renderer.textures);
        modelLoader.load(assets, "models/trap_verticaldoor.M3D",
                renderer.models, renderer.textures);
        modelLoader.load(assets, "models/checkpoint.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/powerup_sta.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/powerup_man.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/powerup_speed.M3D",
                renderer.models, renderer.textures);
        modelLoader.load(assets, "models/powerup_for.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/gabbia.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/ranger.M3D", renderer.models,
                renderer.textures);
        modelLoader.load(assets, "models/barrier.M3D", renderer.models,
                renderer.textures);

        // Assign a default shader to every node without one
        for (int i = 0; i < renderer.models.count; ++i) {
            for (int j = 0; j < renderer.models.skeletons[i].nodes.count; ++j) {
                if (renderer.models.skeletons[i].nodes.items[j].shader == null) {
                    if (renderer.models.skeletons[i].nodes.items[j]
                            .hasFlag(128)) {
                        renderer.models.skeletons[i].nodes.items[j].shader = renderer.shaders.programs[1];
                    } else {
                        renderer.models.skeletons[i].nodes.items[j].shader = renderer.shaders.programs[0];
                    }
                }
            }
        }
    }

    private void releaseAim(final float x, final float y) {
        ((Actor) player).throwWeapon(x, y, density, touchSensitivity);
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
        levelSkeleton = findActorByName(renderer.models,
                "models/ninja_level01.M3D");

        // Create player instance
        player = new PlayerCharacter(collisionSweeper);
        player.setListener(actorCallback);

        player.setAttackListener(attackListener);
        player.setSkeleton(findActorByName(renderer.models,
                "models/ninja.M3D"));
        player.walkSpeed = 0.8F;
        player.setLevel(1);
        player.skeleton.root.transform.values[13] = 1.3F;
        soundPlayer.setListenerTransform(player.skeleton.root.transform);
        player.head = player.skeleton.findNode("Bip001 Head");
        player.hand = player.skeleton.findNode("Bip001 R Hand");
        player.body = player.skeleton.findNode("Body");
        player.rightToe = player.skeleton.findNode("Bip001 R Toe0");
        player.leftToe = player.skeleton.findNode("Bip001 L Toe0");
        player.body.material.setSpecular(0.2F);

        // Weapon slots are indexed 0 = shuriken, 1 = kunai, 2 = bomb. Each slot has a cost, damage
        // and power value, and the order must match the inventory items added below.
        player.weapons.add(new InventoryEntry(player.skeleton
                .findNode("shuriken")));
        player.weapons.get(0).model.setFlag(2);
        player.weapons.get(0).model.clearFlag(8);
        player.weapons.get(0).model.kind = 3;
        player.weapons.get(0).model.setCameraListener(cameraListener);
        player.weapons.get(0).cost = 2;
        player.weapons.get(0).damage = 3;
        player.weapons.get(0).power = 1.0F;

        final Skeleton actor = findActorByName(renderer.models,
                "models/kunai.M3D");

        player.weapons.add(new InventoryEntry(actor.findNode("Kunai")));
        player.weapons.get(1).model.setFlag(2);
        player.weapons.get(1).model.clearFlag(8);
        player.weapons.get(1).model.kind = 3;
        player.weapons.get(1).model.setCameraListener(cameraListener);
        player.weapons.get(1).cost = 1;
        player.weapons.get(1).damage = 4;
        player.weapons.get(1).power = 2.0F;

        final Skeleton bombModel = findActorByName(renderer.models,
                "models/bomb.M3D");

        player.weapons.add(new InventoryEntry(bombModel.findNode("Bomb")));
        player.weapons.get(2).model.setFlag(2);
        player.weapons.get(2).model.clearFlag(8);
        player.weapons.get(2).model.kind = 3;
        player.weapons.get(2).model.setCameraListener(cameraListener);
        player.weapons.get(2).cost = 5;
        player.weapons.get(2).damage = 5;
        player.weapons.get(2).power = 10.0F;
        // Relies on the ninja model being the first entry in renderer.models.
        player.sword.attach(renderer.models.first().findNode("spada"));
        player.setFacing(2);
        // Resets the frame clock after the long model load, so the first frame does not see the
        // load time as elapsed time.
        renderer.startTime = SystemClock.uptimeMillis();
        renderer.lastFrameTime = renderer.startTime;
        final Skeleton redNinjaModel = findActorByName(renderer.models,
                "models/ninja_red.M3D");
        redNinjaModel.findNode("Body").material.setSpecular(0.2F);
        // The enemy models are bound to the player skeleton before they are cloned per spawn point
        // below.
        redNinjaModel.bindTo(player.skeleton);
        final Skeleton bigManModel = findActorByName(renderer.models,
                "models/big_man.M3D");
        bigManModel.findNode("Body").material.setSpecular(0.3F);
        bigManModel.bindTo(player.skeleton);
        final Skeleton lizardModel = findActorByName(renderer.models,
                "models/lizard.M3D");
        lizardModel.findNode("Body").material.setSpecular(0.2F);
        lizardModel.bindTo(player.skeleton);
        final Skeleton rangerModel = findActorByName(renderer.models,
                "models/ranger.M3D");
        rangerModel.findNode("Body").material.setSpecular(0.2F);
        rangerModel.bindTo(player.skeleton);
        final Skeleton ragazzaModel = findActorByName(renderer.models,
                "models/ragazza.M3D");
        ragazzaModel.findNode("Body").material.setSpecular(0.1F);
        // These template models are hidden with flag 2. Only the clones made per level node are
        // shown.
        redNinjaModel.setFlag(2);
        bigManModel.setFlag(2);
        lizardModel.setFlag(2);
        ragazzaModel.setFlag(2);
        rangerModel.setFlag(2);

        final Skeleton trapSpikeModel = findActorByName(renderer.models,
                "models/trap_spike.M3D");
        trapSpikeModel.setFlag(2);
        final Skeleton trapBladeModel = findActorByName(renderer.models,
                "models/trap_blade.M3D");
        trapBladeModel.setFlag(2);
        final Skeleton trapHBladeModel = findActorByName(renderer.models,
                "models/trap_hblade.M3D");
        trapHBladeModel.setFlag(2);
        final Skeleton trapPSpikeModel = findActorByName(renderer.models,
                "models/trap_pspike.M3D");
        trapPSpikeModel.setFlag(2);
        final Skeleton trapUpArrowModel = findActorByName(renderer.models,
                "models/trap_uparrow.M3D");
        trapUpArrowModel.setFlag(2);
        final Skeleton trapSlideModel = findActorByName(renderer.models,
                "models/trap_slide.M3D");
        trapSlideModel.setFlag(2);
        final Skeleton trapSideArrowModel = findActorByName(renderer.models,
                "models/trap_sidearrow.M3D");
        trapSideArrowModel.setFlag(2);
        final Skeleton trapBreakNutModel = findActorByName(renderer.models,
                "models/trap_breaknut.M3D");
        trapBreakNutModel.setFlag(2);
        final Skeleton trapFixedArrowModel = findActorByName(
                renderer.models, "models/trap_fixedarrow.M3D");
        trapFixedArrowModel.setFlag(2);

        final Skeleton trapVerticalDoorModel = findActorByName(
                renderer.models, "models/trap_verticaldoor.M3D");
        trapVerticalDoorModel.setFlag(2);
        final Skeleton staminaModel = findActorByName(renderer.models,
                "models/stamina.M3D");
        staminaModel.setFlag(2);
        final Skeleton manaModel = findActorByName(renderer.models,
                "models/mana.M3D");
        manaModel.setFlag(2);
        final Skeleton powerupStaModel = findActorByName(renderer.models,
                "models/powerup_sta.M3D");
        powerupStaModel.setFlag(2);
        final Skeleton powerupManModel = findActorByName(renderer.models,
                "models/powerup_man.M3D");
        powerupManModel.setFlag(2);
        final Skeleton powerupForModel = findActorByName(renderer.models,
                "models/powerup_for.M3D");
        powerupForModel.setFlag(2);
        final Skeleton powerupSpeedModel = findActorByName(renderer.models,
                "models/powerup_speed.M3D");
        powerupSpeedModel.setFlag(2);
        final Skeleton forziereModel = findActorByName(renderer.models,
                "models/forziere.M3D");
        forziereModel.setFlag(2);
        final Skeleton keyModel = findActorByName(renderer.models,
                "models/key.M3D");
        keyModel.findNode("Key");
        keyModel.setFlag(2);
        final Skeleton supplyModel = findActorByName(renderer.models,
                "models/supply.M3D");
        supplyModel.setFlag(2);
        final Skeleton shurikenModel = findActorByName(renderer.models,
                "models/shuriken.M3D");
        shurikenModel.setFlag(2);
        final Skeleton cancelloModel = findActorByName(renderer.models,
                "models/cancello.M3D");
        cancelloModel.setFlag(2);
        final Skeleton puzzleDoorModel = findActorByName(renderer.models,
                "models/puzzle_door.M3D");
        puzzleDoorModel.setFlag(2);
        final Skeleton levaModel = findActorByName(renderer.models,
                "models/leva.M3D");
        levaModel.setFlag(2);
        final Skeleton botolaModel = findActorByName(renderer.models,
                "models/trap_botola.M3D");
        botolaModel.setFlag(2);
        final Skeleton torciaModel = findActorByName(renderer.models,
                "models/torcia.M3D");
        torciaModel.setFlag(2);
        final Skeleton checkpointModel = findActorByName(renderer.models,
                "models/checkpoint.M3D");
        checkpointModel.setFlag(2);
        final Skeleton gabbiaModel = findActorByName(renderer.models,
                "models/gabbia.M3D");
        gabbiaModel.setFlag(2);
        final Skeleton barrierModel = findActorByName(renderer.models,
                "models/barrier.M3D");
        barrierModel.setFlag(2);

        // Init throwing items
        shurikenItem = new GameObject();
        // The three throwing items start with a count of 0 in values[0]. Their itemType values 3
        // to 5 follow the weapon slot order.
        shurikenItem.itemType = 3;
        shurikenItem.setFlag(512);
        shurikenItem.icon = shurikenIcon;
        shurikenItem.values.add(0);
        shurikenItem.points = 0;
        kunaiItem = new GameObject();
        kunaiItem.itemType = 4;
        kunaiItem.setFlag(512);
        kunaiItem.icon = kunaiIcon;
        kunaiItem.values.add(0);
        kunaiItem.points = 0;
        bombItem = new GameObject();
        bombItem.itemType = 5;
        bombItem.setFlag(512);
        bombItem.values.add(0);
        bombItem.icon = bombIcon;
        bombItem.points = 0;

        actor.setFlag(2);
        bombModel.setFlag(2);
        supplyModel.setFlag(2);

        player.inventory.add(shurikenItem);
        player.inventory.add(kunaiItem);
        player.inventory.add(bombItem);

        // Must be created before the node loop, because spawned actors with an Actor id are
        // registered in touchController.actors.
        touchController = new StageRunner(paint, displayMetrics,
                renderer, onTouchDown, onTouchUp, hudModel, dialogueBox,
                leftKnob, rightKnob, leftKnobBack, rightKnobBack,
                controlKnob);

        // Only nodes of kind 7 are spawn markers. The branch is chosen by the first substring
        // found in the node properties, so the order of the tests matters. For example,
        // "powerup_sta" would also contain "sta", but it is caught by the earlier "stamina" test
        // only if it contains the whole word.
        for (int index = 0; index < levelSkeleton.nodes.size(); index++) {
            if (levelSkeleton.nodes.get(index).kind == 7) {
                GameObject trapHurt;

                if (levelSkeleton.nodes.get(index).properties
                        .contains("Red_Ninja")) {
                    final Character enemy1 = new Character(
                            collisionSweeper, 100.0F, 100.0F);

                    enemy1.displayName = "Red Ninja";
                    enemy1.setBehaviour(9);
                    enemy1.moveSpeed = 1.0F;
                    enemy1.setListener(actorCallback);
                    enemy1.sourceNode = levelSkeleton.nodes.get(index);
                    enemy1.setSkeleton(Skeleton.clone(redNinjaModel));

                    enemy1.skeleton.reset();
                    enemy1.skeleton.setFlag(16);
                    enemy1.skeleton
                            .setTransform(levelSkeleton.nodes.get(index).transform);
                    enemy1.homeZ = levelSkeleton.nodes.get(index).transform.values[14];
                    enemy1.body = enemy1.skeleton.findNode("Body");
                    enemy1.head = enemy1.skeleton.findNode("Bip001 Head");
                    enemy1.hand = enemy1.skeleton.findNode("Bip001 R Hand");
                    enemy1.rightToe = enemy1.skeleton
                            .findNode("Bip001 R Toe0");
                    enemy1.leftToe = player.skeleton
                            .findNode("Bip001 L Toe0");
                    final String level = levelSkeleton.nodes.get(index).properties;

                    // Level and Actor come from the node property string. A missing or non-numeric
                    // tag makes parseInt throw and aborts the whole level load.
                    enemy1.setLevel(Integer.parseInt(TagParser.getValue(
                            "Level", level)));
                    // The base points are multiplied by the level. For example, 100 points at
                    // level 3 gives 300.
                    enemy1.points = (int) (enemy1.points * enemy1.level);
                    enemy1.actorId = Integer.parseInt(TagParser.getValue(
                            "Actor", levelSkeleton.nodes.get(index).properties));

                    // Actor -1 means the actor is not addressable by cutscenes. Any other id makes
                    // it reachable through touchController.getActor.
                    if (enemy1.actorId != -1) {
                        touchController.actors.add(enemy1);
                    }

                    // Weaker enemies glow more. Level 1 gives 1.0 and level 10 gives 0.1.
                    enemy1.body.highlight = (10.0F - enemy1.level) * 0.1F + 0.1F;

                    renderer.models.add(enemy1.skeleton);

                    enemies.add(enemy1);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Ranger")) {
                    final Character rangerInstance = new Character(
                            collisionSweeper, 300.0F, 300.0F);

                    rangerInstance.displayName = "Ranger Ninja";
                    rangerInstance.setBehaviour(131);
                    rangerInstance.moveSpeed = 1.1f;
                    rangerInstance.runSpeed = 1.05f;
                    rangerInstance.width = 0.32F;
                    rangerInstance.depth = 0.32F;
                    rangerInstance.sightRange = 100.0f;
                    rangerInstance.setListener(actorCallback);
                    rangerInstance.sourceNode = levelSkeleton.nodes.get(index);
                    rangerInstance.setSkeleton(Skeleton.clone(rangerModel));
                    rangerInstance.skeleton.reset();
                    rangerInstance.skeleton.setFlag(16);
                    rangerInstance.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    rangerInstance.homeZ = levelSkeleton.nodes.get(index).transform.values[14];
                    rangerInstance.body = rangerInstance.skeleton
                            .findNode("Body");
                    rangerInstance.head = rangerInstance.skeleton
                            .findNode("Bip001 Head");
                    rangerInstance.hand = rangerInstance.skeleton
                            .findNode("Bip001 R Hand");
                    rangerInstance.rightToe = rangerInstance.skeleton
                            .findNode("Bip001 R Toe0");
                    rangerInstance.leftToe = player.skeleton
                            .findNode("Bip001 L Toe0");
                    rangerInstance.setLevel(Integer.parseInt(TagParser
                            .getValue("Level",
                                    levelSkeleton.nodes.get(index).properties)));
                    rangerInstance.points = (int) (rangerInstance.points * rangerInstance.level);
                    rangerInstance.actorId = Integer.parseInt(TagParser
                            .getValue("Actor",
                                    levelSkeleton.nodes.get(index).properties));

                    if (rangerInstance.actorId != -1) {
                        touchController.actors.add(rangerInstance);
                    }

                    renderer.models.add(rangerInstance.skeleton);

                    enemies.add(rangerInstance);
                    rangerInstance.weapons.add(new InventoryEntry(actor
                            .findNode("Kunai")));
                    rangerInstance.weapons.get(0).model.setFlag(2);
                    rangerInstance.weapons.get(0).model.clearFlag(8);
                    rangerInstance.weapons.get(0).model.kind = 3;
                    rangerInstance.weapons.get(0).model
                            .setCameraListener(cameraListener);
                    rangerInstance.weapons.get(0).cost = 2;
                    rangerInstance.weapons.get(0).damage = 3;
                    rangerInstance.weapons.get(0).power = 3.0F;
                    rangerInstance.weaponIndex = 0;
                    rangerInstance.body.highlight = (10.0F - rangerInstance.level) * 0.1F + 0.1F;
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Lizard")) {
                    final Character lizardInstance = new Character(
                            collisionSweeper, 200.0F, 100.0F);
                    lizardInstance.displayName = "Lizard Ninja";
                    lizardInstance.sightRange = 90.0f;
                    lizardInstance.setBehaviour(27);
                    lizardInstance.setListener(actorCallback);
                    lizardInstance.sourceNode = levelSkeleton.nodes.get(index);
                    lizardInstance.setSkeleton(Skeleton.clone(lizardModel));
                    lizardInstance.moveSpeed = 1.0f;
                    lizardInstance.width = 0.32F;
                    lizardInstance.depth = 0.32F;
                    lizardInstance.skeleton.reset();
                    lizardInstance.skeleton.setFlag(16);
                    lizardInstance.setLevel(Integer.parseInt(TagParser
                            .getValue("Level",
                                    levelSkeleton.nodes.get(index).properties)));
                    lizardInstance.points = (int) (lizardInstance.points * lizardInstance.level);
                    lizardInstance.actorId = Integer.parseInt(TagParser
                            .getValue("Actor",
                                    levelSkeleton.nodes.get(index).properties));

                    if (lizardInstance.actorId != -1) {
                        touchController.actors.add(lizardInstance);
                    }
                    lizardInstance.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    lizardInstance.homeZ = levelSkeleton.nodes.get(index).transform.values[14];
                    lizardInstance.body = lizardInstance.skeleton
                            .findNode("Body");
                    lizardInstance.head = lizardInstance.skeleton
                            .findNode("Bip001 Head");
                    lizardInstance.hand = lizardInstance.skeleton
                            .findNode("Bip001 R Hand");
                    lizardInstance.rightToe = lizardInstance.skeleton
                            .findNode("Bip001 R Toe0");
                    lizardInstance.leftToe = player.skeleton
                            .findNode("Bip001 L Toe0");

                    renderer.models.add(lizardInstance.skeleton);

                    enemies.add(lizardInstance);
                    lizardInstance.weapons.add(new InventoryEntry(
                            shurikenModel.findNode("shuriken")));
                    lizardInstance.weapons.get(0).model.setFlag(2);
                    lizardInstance.weapons.get(0).model.clearFlag(8);
                    lizardInstance.weapons.get(0).model.kind = 3;
                    lizardInstance.weapons.get(0).model
                            .setCameraListener(cameraListener);
                    lizardInstance.weapons.get(0).cost = 2;
                    lizardInstance.weapons.get(0).damage = 3;
                    lizardInstance.weapons.get(0).power = 1.0F;
                    lizardInstance.weaponIndex = 0;
                    lizardInstance.body.highlight = (10.0F - lizardInstance.level) * 0.1F + 0.1F;
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Ragazza")) {
                    final Character girlInstance = new Character(
                            collisionSweeper, 100.0F, 100.0F);

                    girlInstance.displayName = "Ragazza";
                    girlInstance.setBehaviour(32);
                    girlInstance.setListener(actorCallback);
                    girlInstance.sourceNode = levelSkeleton.nodes.get(index);
                    girlInstance.sightRange = 45.0f;
                    girlInstance.setSkeleton(Skeleton.clone(ragazzaModel));
                    girlInstance.moveSpeed = 0.8F;
                    girlInstance.width = 0.32F;
                    girlInstance.depth = 0.32F;

                    girlInstance.skeleton.reset();
                    girlInstance.skeleton.setFlag(16);
                    girlInstance.setLevel(Integer.parseInt(TagParser
                            .getValue("Level",
                                    levelSkeleton.nodes.get(index).properties)));
                    girlInstance.points = (int) (girlInstance.points * girlInstance.level);
                    girlInstance.actorId = Integer.parseInt(TagParser
                            .getValue("Actor",
                                    levelSkeleton.nodes.get(index).properties));
                    if (girlInstance.actorId != -1) {
                        touchController.actors.add(girlInstance);
                    }
                    girlInstance.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    girlInstance.body = girlInstance.skeleton.findNode("Body");
                    girlInstance.head = girlInstance.skeleton
                            .findNode("Bip001 Head");
                    girlInstance.hand = girlInstance.skeleton
                            .findNode("Bip001 R Hand");
                    girlInstance.rightToe = girlInstance.skeleton
                            .findNode("Bip001 R Toe0");
                    girlInstance.leftToe = player.skeleton
                            .findNode("Bip001 L Toe0");
                    girlInstance.setState(4);

                    renderer.models.add(girlInstance.skeleton);

                    enemies.add(girlInstance);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("BigMan")) {
                    final Character bigManInstance = new Character(
                            collisionSweeper, 800.0F, 200.0F);

                    bigManInstance.displayName = "Big Man";
                    bigManInstance.setBehaviour(132);
                    bigManInstance.setListener(actorCallback);
                    bigManInstance.sourceNode = levelSkeleton.nodes.get(index);
                    bigManInstance.moveSpeed = 1.1f;
                    bigManInstance.sightRange = 200.0f;
                    bigManInstance.width = 0.32F;
                    bigManInstance.depth = 0.32F;
                    // The Big Man points are fixed at 1000 and then scaled by the level parsed
                    // below. For example, level 2 gives 2000.
                    bigManInstance.points = 1000;
                    bigManInstance.setSkeleton(Skeleton.clone(bigManModel));

                    bigManInstance.skeleton.reset();
                    bigManInstance.skeleton.setFlag(16);
                    bigManInstance.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    bigManInstance.homeZ = levelSkeleton.nodes.get(index).transform.values[14];
                    bigManInstance.body = bigManInstance.skeleton
                            .findNode("Body");
                    bigManInstance.head = bigManInstance.skeleton
                            .findNode("Bip001 Head");
                    bigManInstance.hand = bigManInstance.skeleton
                            .findNode("Bip001 R Hand");
                    bigManInstance.rightToe = bigManInstance.skeleton
                            .findNode("Bip001 R Toe0");
                    bigManInstance.leftToe = player.skeleton
                            .findNode("Bip001 L Toe0");
                    bigManInstance.setLevel(Integer.parseInt(TagParser
                            .getValue("Level",
                                    levelSkeleton.nodes.get(index).properties)));
                    bigManInstance.points = (int) (bigManInstance.points * bigManInstance.level);
                    bigManInstance.actorId = Integer.parseInt(TagParser
                            .getValue("Actor",
                                    levelSkeleton.nodes.get(index).properties));

                    if (bigManInstance.actorId != -1) {
                        touchController.actors.add(bigManInstance);
                    }

                    renderer.models.add(bigManInstance.skeleton);

                    enemies.add(bigManInstance);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Trap_spike")) {
                    final GameObject gameObject = new GameObject();

                    gameObject.setFlag(1024);
                    gameObject.addAnimation(0, 60);
                    gameObject.hitStart = 0;
                    gameObject.hitEnd = 60;
                    gameObject.damage = 40.0F;
                    gameObject.setListener(actorCallback);
                    gameObject.soundId = 26;
                    gameObject.setSkeleton(Skeleton.clone(trapSpikeModel));
                    gameObject.skeleton.setMainNode("Trappola");
                    gameObject.skeleton.reset();
                    gameObject.skeleton.setFlag(16);
                    gameObject.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(gameObject.skeleton);

                    trapList.add(gameObject);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Trap_FixedArrow")) {
                    // This object is never added to trapList, so the fixed arrow is only scenery
                    // and takes no part in trap or pickup handling.
                    final GameObject fixedArrowTrap = new GameObject();

                    fixedArrowTrap.setFlag(1024);
                    fixedArrowTrap.damage = 1000.0f;
                    fixedArrowTrap.setSkeleton(Skeleton
                            .clone(trapFixedArrowModel));
                    fixedArrowTrap.skeleton.setMainNode("Base");
                    fixedArrowTrap.skeleton.reset();
                    fixedArrowTrap.skeleton.setFlag(16);
                    fixedArrowTrap.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(fixedArrowTrap.skeleton);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Trap_sidearrow")) {
                    // hitStart and hitEnd set the animation frame window in which the trap deals
                    // damage. For example, the blade only hurts in frames 0 to 10 of its 54-frame
                    // cycle.
                    trapHurt = new GameObject();
                    trapHurt.setFlag(1024);
                    trapHurt.addAnimation(0, 120);
                    trapHurt.animationSpeed = 0.333F;
                    trapHurt.hitStart = 0;
                    trapHurt.hitEnd = 120;
                    trapHurt.damage = 40.0F;
                    trapHurt.setListener(actorCallback);
                    trapHurt.soundId = 27;
                    trapHurt.setSkeleton(Skeleton.clone(trapSideArrowModel));
                    trapHurt.skeleton.setMainNode("Trappola");
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Trap_breaknut")) {
                    trapHurt = new GameObject();
                    trapHurt.setFlag(1024);
                    trapHurt.addAnimation(0, 50);
                    trapHurt.animationSpeed = 0.5F;
                    trapHurt.hitStart = 40;
                    trapHurt.hitEnd = 50;
                    trapHurt.damage = 100.0f;
                    trapHurt.setListener(actorCallback);
                    trapHurt.soundId = 27;
                    trapHurt.setSkeleton(Skeleton.clone(trapBreakNutModel));
                    trapHurt.skeleton.setMainNode("Trappola");
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Trap_Pspike")) {
                    trapHurt = new GameObject();
                    trapHurt.setFlag(1024);
                    trapHurt.addAnimation(0, 100);
                    trapHurt.hitStart = 0;
                    trapHurt.hitEnd = 100;
                    trapHurt.damage = 10.0f;
                    trapHurt.setListener(actorCallback);
                    trapHurt.soundId = 26;
                    trapHurt.setSkeleton(Skeleton.clone(trapPSpikeModel));
                    trapHurt.skeleton.setMainNode("TrapPlane");
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Trap_UpArrow")) {
                    trapHurt = new GameObject();
                    trapHurt.setFlag(1024);
                    trapHurt.addAnimation(0, 50);
                    trapHurt.hitStart = 0;
                    trapHurt.hitEnd = 50;
                    trapHurt.damage = 10.0f;
                    trapHurt.setListener(actorCallback);
                    trapHurt.soundId = 26;
                    trapHurt.setSkeleton(Skeleton.clone(trapUpArrowModel));
                    trapHurt.skeleton.setMainNode("TrapUpArrow");
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Trap_Slide")) {
                    trapHurt = new GameObject();
                    trapHurt.setFlag(1024);
                    trapHurt.addAnimation(0, 100);
                    trapHurt.hitStart = 0;
                    trapHurt.hitEnd = 100;
                    trapHurt.damage = 10.0f;
                    trapHurt.animationSpeed = 0.4F;
                    trapHurt.setListener(actorCallback);
                    trapHurt.soundId = 39;
                    trapHurt.setSkeleton(Skeleton.clone(trapSlideModel));
                    trapHurt.skeleton.setMainNode("TrapSlide");
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Trap_Blade")) {
                    trapHurt = new GameObject();
                    trapHurt.setFlag(1024);
                    trapHurt.addAnimation(0, 54);
                    trapHurt.damage = 50.0F;
                    trapHurt.hitStart = 0;
                    trapHurt.hitEnd = 10;
                    trapHurt.setListener(actorCallback);
                    trapHurt.soundId = 27;
                    trapHurt.setSkeleton(Skeleton.clone(trapBladeModel));
                    trapHurt.skeleton.setMainNode("Trappola_lame");
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Trap_HBlade")) {
                    trapHurt = new GameObject();
                    trapHurt.setFlag(1024);
                    trapHurt.addAnimation(0, 25);
                    trapHurt.animationSpeed = 0.5F;
                    trapHurt.damage = 50.0F;
                    trapHurt.hitStart = 0;
                    trapHurt.hitEnd = 10;
                    trapHurt.setListener(actorCallback);
                    trapHurt.soundId = 27;
                    trapHurt.setSkeleton(Skeleton.clone(trapHBladeModel));
                    trapHurt.skeleton.setMainNode("HorizontalBlade");
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("treasure_chest")) {
                    trapHurt = new GameObject();
                    trapHurt.setFlag(512);
                    trapHurt.itemType = 8;
                    trapHurt.addAnimation(0, 5);
                    trapHurt.addAnimation(5, 10);
                    trapHurt.values.add(Integer.parseInt(TagParser.getValue(
                            "Index", levelSkeleton.nodes.get(index).properties)));
                    trapHurt.sourceNode = levelSkeleton.nodes.get(index);
                    trapHurt.animationSpeed = 0.3F;
                    trapHurt.damage = 0.0f;
                    trapHurt.points = 100;
                    trapHurt.setFlag(8);
                    trapHurt.setMode(8192);
                    trapHurt.setMode(16384);
                    trapHurt.setListener(actorCallback);
                    trapHurt.soundId = 33;
                    trapHurt.setSkeleton(Skeleton.clone(forziereModel));
                    trapHurt.skeleton.setMainNode("Baule");
                    trapHurt.skeleton.setCategory(9);
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("stamina")) {
                    trapHurt = new GameObject();
                    trapHurt.setFlag(512);
                    trapHurt.icon = staminaIcon;
                    trapHurt.itemType = 1;
                    trapHurt.addAnimation(0, 10);
                    trapHurt.addAnimation(10, 20);
                    trapHurt.animationSpeed = 0.3F;
                    trapHurt.damage = 0.0f;
                    trapHurt.values.add(100);
                    trapHurt.points = 100;
                    trapHurt.setListener(actorCallback);
                    trapHurt.soundId = 32;
                    trapHurt.setSkeleton(Skeleton.clone(staminaModel));
                    trapHurt.skeleton.setMainNode("Stamina");
                    trapHurt.skeleton.setCategory(10);
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("mana")) {
                    // Tested after "stamina", so the test order decides any names that contain
                    // both words.
                    trapHurt = new GameObject();
                    trapHurt.setFlag(512);
                    trapHurt.itemType = 2;
                    trapHurt.icon = manaIcon;
                    trapHurt.addAnimation(0, 10);
                    trapHurt.addAnimation(10, 20);
                    trapHurt.animationSpeed = 0.3F;
                    trapHurt.damage = 0.0f;
                    trapHurt.values.add(100);
                    trapHurt.points = 100;
                    trapHurt.setListener(actorCallback);
                    trapHurt.soundId = 32;
                    trapHurt.setSkeleton(Skeleton.clone(manaModel));
                    trapHurt.skeleton.setMainNode("Mana");
                    trapHurt.skeleton.setCategory(10);
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("key")) {
                    // The key carries its Index tag, which a door or chest with the same value
                    // checks.
                    trapHurt = new GameObject();
                    trapHurt.setFlag(512);
                    trapHurt.itemType = 7;
                    trapHurt.icon = keyIcon;
                    trapHurt.addAnimation(0, 10);
                    trapHurt.addAnimation(15, 25);
                    trapHurt.values.add(Integer.parseInt(TagParser.getValue(
                            "Index", levelSkeleton.nodes.get(index).properties)));
                    trapHurt.animationSpeed = 0.3F;
                    trapHurt.damage = 0.0f;
                    trapHurt.spin = 0.0f;
                    trapHurt.points = 100;
                    trapHurt.setListener(actorCallback);
                    trapHurt.soundId = 32;
                    trapHurt.setSkeleton(Skeleton.clone(keyModel));
                    trapHurt.skeleton.setMainNode("Key");
                    trapHurt.skeleton.setCategory(11);
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Supply")) {
                    trapHurt = new GameObject();
                    trapHurt.setFlag(512);
                    trapHurt.itemType = 6;
                    trapHurt.addAnimation(0, 10);
                    trapHurt.addAnimation(10, 20);
                    trapHurt.animationSpeed = 0.3F;
                    trapHurt.damage = 0.0f;
                    trapHurt.setListener(actorCallback);
                    trapHurt.soundId = 32;
                    trapHurt.setSkeleton(Skeleton.clone(supplyModel));
                    trapHurt.skeleton.setMainNode("Supply");
                    trapHurt.skeleton.setCategory(10);
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("powerup_sta")) {
                    trapHurt = new GameObject();
                    trapHurt.setFlag(512);
                    trapHurt.itemType = 11;
                    trapHurt.addAnimation(0, 10);
                    trapHurt.addAnimation(10, 20);
                    trapHurt.animationSpeed = 0.3F;
                    trapHurt.damage = 0.0f;
                    trapHurt.values.add(100);
                    trapHurt.points = 100;
                    trapHurt.setListener(actorCallback);
                    trapHurt.soundId = 32;
                    trapHurt.setSkeleton(Skeleton.clone(powerupStaModel));
                    trapHurt.skeleton.setMainNode("Stamina");
                    trapHurt.skeleton.setCategory(10);
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("powerup_man")) {
                    trapHurt = new GameObject();
                    trapHurt.setFlag(512);
                    trapHurt.itemType = 10;
                    trapHurt.addAnimation(0, 10);
                    trapHurt.addAnimation(10, 20);
                    trapHurt.animationSpeed = 0.3F;
                    trapHurt.damage = 0.0f;
                    trapHurt.values.add(100);
                    trapHurt.points = 100;
                    trapHurt.setListener(actorCallback);
                    trapHurt.soundId = 32;
                    trapHurt.setSkeleton(Skeleton.clone(powerupManModel));
                    trapHurt.skeleton.setMainNode("Mana");
                    trapHurt.skeleton.setCategory(10);
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("powerup_for")) {
                    trapHurt = new GameObject();
                    trapHurt.setFlag(512);
                    trapHurt.itemType = 9;
                    trapHurt.addAnimation(0, 10);
                    trapHurt.addAnimation(10, 20);
                    trapHurt.animationSpeed = 0.3F;
                    trapHurt.damage = 0.0f;
                    trapHurt.values.add(100);
                    trapHurt.points = 200;
                    trapHurt.setListener(actorCallback);
                    trapHurt.soundId = 32;
                    trapHurt.setSkeleton(Skeleton.clone(powerupForModel));
                    trapHurt.skeleton.setMainNode("Force");
                    trapHurt.skeleton.setCategory(10);
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("powerup_speed")) {
                    trapHurt = new GameObject();
                    trapHurt.setFlag(512);
                    trapHurt.itemType = 12;
                    trapHurt.addAnimation(0, 10);
                    trapHurt.addAnimation(10, 20);
                    trapHurt.animationSpeed = 0.3F;
                    trapHurt.damage = 0.0f;
                    trapHurt.values.add(100);
                    trapHurt.points = 200;
                    trapHurt.setListener(actorCallback);
                    trapHurt.soundId = 32;
                    trapHurt.setSkeleton(Skeleton.clone(powerupSpeedModel));
                    trapHurt.skeleton.setMainNode("Speed");
                    trapHurt.skeleton.setCategory(10);
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Checkpoint")) {
                    // The checkpoint is added to the models but not to trapList. Its Index value
                    // identifies it.
                    trapHurt = new GameObject();
                    trapHurt.setFlag(262144);
                    trapHurt.itemType = 0;
                    trapHurt.damage = 0.0f;
                    trapHurt.values.add(Integer.parseInt(TagParser.getValue(
                            "Index", levelSkeleton.nodes.get(index).properties)));
                    trapHurt.points = 300;
                    trapHurt.setSkeleton(Skeleton.clone(checkpointModel));
                    trapHurt.skeleton.setMainNode("Sand");
                    trapHurt.skeleton.setCategory(19);
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Cancello")) {
                    trapHurt = new GameObject();
                    trapHurt.setFlag(16384);
                    trapHurt.setMode(8192);
                    trapHurt.setMode(16384);
                    trapHurt.addAnimation(0, 54);
                    trapHurt.addAnimation(54, 70);
                    trapHurt.setListener(actorCallback);
                    trapHurt.values.add(Integer.parseInt(TagParser.getValue(
                            "Cancello",
                            levelSkeleton.nodes.get(index).properties)));
                    trapHurt.soundId = 36;
                    trapHurt.setSkeleton(Skeleton.clone(cancelloModel));
                    trapHurt.skeleton.setMainNode("Switch");
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Barrier")) {
                    trapHurt = new GameObject();
                    trapHurt.setFlag(16384);
                    trapHurt.setMode(8192);
                    trapHurt.setMode(16384);
                    trapHurt.setFlag(4096);
                    trapHurt.addAnimation(10, 20);
                    trapHurt.addAnimation(0, 10);
                    trapHurt.setListener(actorCallback);
                    trapHurt.soundId = 36;
                    trapHurt.animationSpeed = 0.5F;
                    trapHurt.setSkeleton(Skeleton.clone(barrierModel));
                    trapHurt.sourceNode = levelSkeleton.nodes.get(index);
                    trapHurt.skeleton.setMainNode("Base");
                    trapHurt.actorId = Integer.parseInt(TagParser.getValue(
                            "Actor", levelSkeleton.nodes.get(index).properties));

                    if (trapHurt.actorId != -1) {
                        touchController.actors.add(trapHurt);
                    }
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Trap_VerticalDoor")) {
                    trapHurt = new GameObject();
                    trapHurt.setMode(8192);
                    trapHurt.addAnimation(0, 10);
                    trapHurt.addAnimation(10, 20);
                    trapHurt.setListener(actorCallback);
                    trapHurt.values.add(Integer.parseInt(TagParser.getValue(
                            "Index", levelSkeleton.nodes.get(index).properties)));
                    trapHurt.soundId = 43;
                    trapHurt.setSkeleton(Skeleton.clone(trapVerticalDoorModel));
                    trapHurt.skeleton.setMainNode("Base");
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    // Doors tagged "open" start with flag 4096 set and with the animation parked
                    // at frame 10, the end of the opening clip.
                    if (levelSkeleton.nodes.get(index).properties
                            .contains("open")) {
                        trapHurt.setFlag(4096);
                        trapHurt.skeleton.setAnimation(0.0F, 0.0F, 10);
                    } else {
                        trapHurt.clearFlag(4096);
                    }

                    trapHurt.animationSpeed = 0.5F;
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("PuzzleDoor")) {
                    // Each of the three wall parts has two 25-frame clips. The settings map stores
                    // each wall's current state, starting at 0, and the Gate id to open.
                    final PathSprite pathObject = new PathSprite();
                    pathObject.setFlag(8);
                    pathObject.setMode(8192);
                    pathObject.setMode(16384);
                    pathObject.setListener(actorCallback);
                    pathObject.soundId = 35;
                    pathObject.setSkeleton(Skeleton.clone(puzzleDoorModel));
                    pathObject.skeleton.setMainNode("Base");
                    pathObject.addPartAnimation(
                            pathObject.skeleton.findNode("Parete_1"), 0, 25);
                    pathObject.addPartAnimation(
                            pathObject.skeleton.findNode("Parete_1"), 25, 50);
                    pathObject.addPartAnimation(
                            pathObject.skeleton.findNode("Parete_2"), 0, 25);
                    pathObject.addPartAnimation(
                            pathObject.skeleton.findNode("Parete_2"), 25, 50);
                    pathObject.addPartAnimation(
                            pathObject.skeleton.findNode("Parete_3"), 0, 25);
                    pathObject.addPartAnimation(
                            pathObject.skeleton.findNode("Parete_3"), 25, 50);
                    pathObject.settings.put("Parete_1", 0);
                    pathObject.settings.put("Parete_2", 0);
                    pathObject.settings.put("Parete_3", 0);
                    pathObject.settings.put("Gate", Integer.parseInt(TagParser
                            .getValue("Gate",
                                    levelSkeleton.nodes.get(index).properties)));
                    pathObject.skeleton.reset();
                    pathObject.skeleton.setFlag(16);
                    pathObject.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(pathObject.skeleton);

                    trapList.add(pathObject);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Botola")) {
                    trapHurt = new GameObject();
                    trapHurt.setMode(8192);
                    trapHurt.setListener(actorCallback);
                    // A trapdoor may carry several Index values, all of which are added.
                    TagParser.addValues(trapHurt.values, "Index",
                            levelSkeleton.nodes.get(index).properties);
                    trapHurt.animationSpeed = 1.0F;
                    trapHurt.soundId = 36;
                    trapHurt.setSkeleton(Skeleton.clone(botolaModel));
                    trapHurt.skeleton.setMainNode("Base");
                    trapHurt.sourceNode = levelSkeleton.nodes.get(index);
                    if (levelSkeleton.nodes.get(index).properties
                            .contains("open")) {
                        trapHurt.setFlag(4096);
                        trapHurt.skeleton.setAnimation(0.0F, 0.0F, 7);
                    } else {
                        trapHurt.clearFlag(4096);
                    }
                    trapHurt.addAnimation(0, 7);
                    trapHurt.addAnimation(7, 30);
                    trapHurt.skeleton.reset();
                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Gabbia")) {
                    trapHurt = new GameObject();
                    trapHurt.setMode(8192);
                    trapHurt.setListener(actorCallback);
                    TagParser.addValues(trapHurt.values, "Index",
                            levelSkeleton.nodes.get(index).properties);
                    trapHurt.actorId = Integer.parseInt(TagParser.getValue(
                            "Actor", levelSkeleton.nodes.get(index).properties));

                    if (trapHurt.actorId != -1) {
                        touchController.actors.add(trapHurt);
                    }
                    trapHurt.animationSpeed = 0.4F;
                    trapHurt.soundId = 37;
                    trapHurt.setSkeleton(Skeleton.clone(gabbiaModel));
                    trapHurt.skeleton.setMainNode("Base");
                    trapHurt.sourceNode = levelSkeleton.nodes.get(index);
                    trapHurt.addAnimation(0, 30);
                    trapHurt.skeleton.reset();

                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Leva")) {
                    trapHurt = new GameObject();
                    trapHurt.setFlag(8192);
                    trapHurt.addAnimation(0, 30);
                    trapHurt.addAnimation(35, 60);
                    TagParser.addValues(trapHurt.values, "Index",
                            levelSkeleton.nodes.get(index).properties);
                    trapHurt.actorId = Integer.parseInt(TagParser.getValue(
                            "Actor", levelSkeleton.nodes.get(index).properties));
                    trapHurt.sourceNode = levelSkeleton.nodes.get(index);
                    trapHurt.animationSpeed = 1.0F;
                    trapHurt.damage = 0.0f;
                    trapHurt.points = 100;
                    trapHurt.setMode(8192);
                    trapHurt.setListener(actorCallback);
                    trapHurt.soundId = 36;
                    trapHurt.setSkeleton(Skeleton.clone(levaModel));
                    trapHurt.skeleton.setMainNode("Base");
                    trapHurt.skeleton.setCategory(18);
                    trapHurt.skeleton.reset();

                    trapHurt.skeleton.setFlag(16);
                    trapHurt.skeleton.setTransform(levelSkeleton.nodes
                            .get(index).transform);
                    renderer.models.add(trapHurt.skeleton);

                    trapList.add(trapHurt);
                } else if (levelSkeleton.nodes.get(index).properties
                        .contains("Torcia")) {
                    TexturedQuad emitter = (TexturedQuad) emitters
                            .findNode("Torcia");

                    // A single fire template is created on the first torch and copied for every
                    // other torch, so the texture is loaded only once.
                    if (emitter == null) {
                        emitter = new TexturedQuad();
                        emitter.name = "Torcia";
                        emitter.init(assets, "textures/fire2.png",
                                renderer.textures, 0.7F, 0.7F,
                                new Vec3(0.0F), renderer.shaders.get(7), 4,
                                0.5F, 16);
                        emitter.setFlag(2);
                        emitter.setMode(8192);
                        emitters.nodes.add(emitter);
                    }

                    final TexturedQuad particle = emitter.copy();
                    final Skeleton actor2 = Skeleton.clone(torciaModel);

                    actor2.setTransform(levelSkeleton.nodes.get(index).transform);
                    // The flame emitter is placed at the torch's Fuoco node after the torch clone
                    // has been moved to the level position.
                    particle.transform.set(actor2.findNode("Fuoco").transform);
                    particle.origin.set(actor2.findNode("Fuoco").transform);
                    particle.anchor = actor2.findNode("Torcia");
                    actor2.reset();
                    actor2.setFlag(16);
                    particle.start();

                    renderer.models.add(actor2);

                    emitters.nodes.add(particle);
                }
            }
        }

        // Clear color
        GLES20.glClearColor(0.5F, 0.6F, 0.4F, 1.0F);
        // Set static background shader
        if (levelSkeleton.findNode("Sfondo") != null) {
            // The Sfondo background node is optional. When present it gets the static background
            // shader, program 9.
            levelSkeleton.findNode("Sfondo").shader = renderer.shaders.get(9);
        }

        // Create bomb explosion emitter
        TexturedQuad emitter = new TexturedQuad();
        emitter.name = "Bomb";
        emitter.init(assets, "textures/explosion.png", renderer.textures,
                1.5F, 1.5F, new Vec3(0.0F), renderer.shaders.get(7), 7, 1.0F,
                16);
        emitter.setFlag(2);
        emitters.name = "EmitterList";
        emitters.nodes.add(emitter);
        renderer.models.add(emitters);

        // Create points emitter
        emitter = new TexturedQuad();
        emitter.name = "PointEmitter";
        emitter.init(assets, "textures/numbers.png", renderer.textures, 0.2F,
                0.2F, new Vec3(0.0F), renderer.shaders.get(10), 8, 1.0F, 1);
        emitter.setFlag(2);
        emitters.nodes.add(emitter);
        // Must run after every actor is registered, because the cutscenes fetch actors 1 to 4
        // through getActor.
        buildDialogs();
        // Starts the game loop with the regular updater. pause and resume later swap this updater.
        renderer.start(updatable);
    }

    /**
     * The deltas are start minus current position, so a positive deltaX means the finger moved
     * left. The branches mirror each other for the two facings, and swipes toward the facing side
     * use the smaller swipe threshold.
     */
    private void steerPlayer(final float deltaX, final float deltaY) {
        if (!player.isFacingLeft()) {
            if (deltaX > swipeThresholdX && deltaY < attackThresholdY
                    && deltaY > -attackThresholdY) {
                // In states 2 or 4 a forward swipe starts move 38 (41 when facing the other way)
                // when idle, and state 73 when busy.
                if (player.state == 2 || player.state == 4) {
                    if (!player.isBusy()) {
                        player.setState(38);
                        return;
                    }

                    player.setState(73);
                    return;
                }

                if (player.state == 30) {
                    player.queueState(38);
                    return;
                }
            }

            // Diagonal up-forward input queues state 7 during states 10 or 26, so the current move
            // finishes first. Otherwise state 7 is set only while isBusy is true.
            if (deltaX > swipeThresholdX && deltaY > attackThresholdY) {
                if (player.state != 7
                        && (player.state == 10 || player.state == 26)) {
                    player.queueState(7);
                } else if (player.isBusy()) {
                    player.setState(7);
                }
            } else if (deltaX < -attackThresholdX
                    && deltaY > attackThresholdY) {
                if (player.state == 1) {
                    player.setState(5);
                } else {
                    player.setState(3);
                }
            } else if (deltaX < -heavyThresholdX) {
                if (player.state != 1) {
                    player.setState(1);
                }
            } else if (deltaY < -heavyThresholdY && player.state != 6) {
                if (player.state == 30) {
                    player.queueState(31);
                } else {
                    player.setState(6);
                }
            }

            return;
        }

        if (deltaX < -swipeThresholdX && deltaY < attackThresholdY
                && deltaY > -attackThresholdY) {
            if (player.state == 2 || player.state == 4) {
                if (!player.isBusy()) {
                    player.setState(41);
                    return;
                }

                player.setState(73);
                return;
            }

            if (player.state == 30) {
                // When facing the other way, the state-30 transitions force facing 1 first and
                // then set the state directly instead of queueing it.
                player.setFacing(1);
                player.setState(41);
                return;
            }
        }

        if (deltaX < -swipeThresholdX && deltaY > attackThresholdY) {
            if (player.state != 7
                    && (player.state == 10 || player.state == 26)) {
                player.queueState(7);
            } else if (player.isBusy()) {
                player.setState(7);
            }
        } else if (deltaX > attackThresholdX && deltaY > attackThresholdY) {
            if (player.state == 1) {
                player.setState(5);
            } else {
                player.setState(3);
            }
        } else if (deltaX > heavyThresholdX) {
            if (player.state != 1) {
                player.setState(1);
            }
        } else if (deltaY < -heavyThresholdY && player.state != 6) {
            if (player.state == 30) {
                player.setFacing(1);
                player.setState(31);
            } else {
                player.setState(6);
            }
        }
    }

    /**
     * Builds four sequences in order: the ending cutscene, a second scripted sequence, the door
     * camera sequence stored in introStage and the dialog sequence stored in endStage. newStep and
     * the events attach to the most recently created sequence.
     */
    private void buildDialogs() {
        touchController.newSequence();

        Snapshot step = touchController.newStep();
        step.pauseTime = 0.0f;

        Player action = new Player();
        action.delay = 0.0f;
        action.actor = (Actor) touchController.getActor(2);
        action.animation = 47;
        action.loop = false;
        action.blocking = false;
        action.lookAt = null;
        step.events.add(action);

        action = new Player();
        action.delay = 0.0f;
        action.actor = player;
        action.animation = 7;
        action.loop = false;
        action.blocking = false;
        action.lookAt = null;
        step.events.add(action);

        MoveEvent camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = 4.0f;
        camera.offsetY = 2.5f;
        camera.offsetZ = -1.0f;
        camera.target = touchController.getActor(2);
        step.events.add(camera);

        step = touchController.newStep();
        step.pauseTime = 1.0f;

        action = new Player();
        action.delay = 0.0f;
        action.actor = player;
        // Animation -1 with blocking set appears to walk the actor to the given x, y, z. For
        // example, the player is moved to z 1557 here.
        action.animation = -1;
        action.loop = true;
        action.blocking = true;
        action.lookAt = null;
        action.x = 0.0f;
        action.y = 0.0f;
        action.z = 1557.0f;
        step.events.add(action);

        step = touchController.newStep();

        action = new Player();
        action.delay = 0.0f;
        action.actor = player;
        action.animation = 2;
        action.blocking = true;
        action.duration = 0.5f;
        action.lookAt = null;
        action.x = 0.0f;
        action.y = 0.0f;
        action.z = 1558.0f;
        step.events.add(action);

        step = touchController.newStep();
        step.pauseTime = 1.0f;
        action = new Player();
        action.delay = 0.0f;
        action.actor = player;
        action.animation = -1;
        action.loop = true;
        action.blocking = true;
        action.lookAt = (Actor) touchController.getActor(1);
        step.events.add(action);

        step = touchController.newStep();
        step.pauseTime = 0.5f;

        BoneEvent boneEvent = new BoneEvent();
        boneEvent.delay = 0.0f;
        boneEvent.target = touchController.getActor(3);
        boneEvent.state = 0;
        step.events.add(boneEvent);

        step = touchController.newStep();
        boneEvent = new BoneEvent();
        boneEvent.delay = 0.0f;
        boneEvent.target = touchController.getActor(4);
        boneEvent.state = 0;
        step.events.add(boneEvent);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 4.5f;
        camera.aimX = 0.0f;
        camera.aimY = 1.5f;
        camera.aimZ = 0.0f;
        camera.target = touchController.getActor(4);
        step.events.add(camera);

        step = touchController.newStep();
        step.pauseTime = 0.0f;

        action = new Player();
        action.delay = 0.0f;
        action.actor = (Actor) touchController.getActor(1);
        action.animation = -1;
        action.loop = true;
        action.blocking = true;
        action.lookAt = player;
        step.events.add(action);

        step = touchController.newStep();

        action = new Player();
        action.delay = 0.0f;
        action.actor = (Actor) touchController.getActor(1);
        action.animation = 120;
        action.blocking = true;
        action.duration = 0.68f;
        action.lookAt = player;
        step.events.add(action);

        step = touchController.newStep();

        action = new Player();
        action.delay = 0.0f;
        action.actor = (Actor) touchController.getActor(1);
        action.animation = 118;
        action.blend = true;
        action.blendTime = 0.5f;
        action.blocking = false;
        action.duration = 0.0f;
        action.lookAt = null;
        step.events.add(action);

        step = touchController.newStep();
        PaintedEntity dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.text = getContext().getString(R.string.dialog16);
        dialog.color = -16404731;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = 0.0f;
        camera.target = touchController.getActor(1);
        step.events.add(camera);

        step = touchController.newStep();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.text = getContext().getString(R.string.dialog17);
        dialog.color = -5307131;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = 0.0f;
        camera.target = player;
        step.events.add(camera);

        step = touchController.newStep();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.text = getContext().getString(R.string.dialog18);
        dialog.color = -16404731;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = 0.0f;
        camera.target = touchController.getActor(1);
        step.events.add(camera);

        step = touchController.newStep();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.text = getContext().getString(R.string.dialog19);
        dialog.color = -5307131;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = 0.0f;
        camera.target = player;
        step.events.add(camera);

        step = touchController.newStep();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.text = getContext().getString(R.string.dialog20);
        dialog.color = -16404731;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -2.5f;
        camera.offsetY = 1.0f;
        camera.offsetZ = -1.0f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = 0.0f;
        camera.target = touchController.getActor(1);
        step.events.add(camera);

        step = touchController.newStep();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.text = getContext().getString(R.string.dialog21);
        dialog.color = -5307131;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = 0.0f;
        camera.target = player;
        step.events.add(camera);

        step = touchController.newStep();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.text = getContext().getString(R.string.dialog22);
        dialog.color = -16404731;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = 0.0f;
        camera.target = touchController.getActor(1);
        step.events.add(camera);

        step = touchController.newStep();

        action = new Player();
        action.delay = 1.0f;
        action.actor = player;
        action.animation = 122;
        action.blocking = false;
        action.duration = 0.0f;
        action.lookAt = null;
        step.events.add(action);

        action = new Player();
        action.delay = 1.0f;
        action.actor = (Actor) touchController.getActor(1);
        action.animation = 121;
        action.blocking = false;
        action.duration = 0.0f;
        action.lookAt = null;
        step.events.add(action);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -5.0f;
        camera.offsetY = 1.5f;
        camera.offsetZ = 0.0f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = -0.5f;
        camera.target = touchController.getActor(1);
        step.events.add(camera);

        step = touchController.newStep();

        action = new Player();
        action.delay = 0.0f;
        action.actor = player;
        action.animation = 4;
        action.blend = true;
        action.blendTime = 0.5f;
        action.blocking = false;
        action.duration = 0.0f;
        action.lookAt = null;
        step.events.add(action);

        action = new Player();
        action.delay = 0.0f;
        action.actor = (Actor) touchController.getActor(1);
        action.animation = 118;
        action.blend = true;
        action.blendTime = 0.5f;
        action.blocking = false;
        action.duration = 0.0f;
        action.lookAt = null;
        step.events.add(action);

        step = touchController.newStep();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.text = getContext().getString(R.string.dialog23);
        dialog.color = -5307131;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = 0.0f;
        camera.target = player;
        step.events.add(camera);

        step = touchController.newStep();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.text = getContext().getString(R.string.end_episode_1);
        // Closing dialog spoken by the player. endAction 4 is taken when the final message is
        // dismissed.
        dialog.closing = true;
        dialog.speaker = player;
        dialog.color = -256;
        dialog.endAction = 4;
        step.events.add(dialog);

        touchController.newSequence();
        step = touchController.newStep();
        step.pauseTime = 1.0f;

        action = new Player();
        action.delay = 0.0f;
        action.actor = player;
        action.animation = -1;
        action.loop = true;
        action.blocking = true;
        action.lookAt = null;
        action.x = 0.0f;
        action.y = 0.0f;
        action.z = 1557.0f;
        step.events.add(action);

        step = touchController.newStep();
        action = new Player();
        action.delay = 0.0f;
        action.actor = player;
        action.animation = 2;
        action.blocking = true;
        action.duration = 1.0f;
        action.lookAt = null;
        action.x = 0.0f;
        action.y = 0.0f;
        action.z = 1557.0f;
        step.events.add(action);

        step = touchController.newStep();
        action = new Player();
        action.delay = 0.0f;
        action.actor = player;
        action.animation = -1;
        action.loop = true;
        action.blocking = true;
        action.lookAt = (Actor) touchController.getActor(2);
        step.events.add(action);

        step = touchController.newStep();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.text = getContext().getString(R.string.dialog24);
        dialog.color = -5307131;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = 0.0f;
        camera.target = player;
        step.events.add(camera);

        step = touchController.newStep();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.text = getContext().getString(R.string.dialog25);
        dialog.color = -5307131;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = 0.0f;
        camera.target = player;
        step.events.add(camera);

        step = touchController.newStep();
        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 1.5f;
        camera.mode = 2;
        camera.offsetX = -3.0f;
        camera.offsetY = 1.5f;
        camera.offsetZ = -3.5f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = 0.0f;
        camera.target = (Actor) touchController.getActor(2);
        step.events.add(camera);

        step = touchController.newStep();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.text = getContext().getString(R.string.dialog26);
        dialog.color = -5307131;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = 0.0f;
        camera.target = player;
        step.events.add(camera);

        step = touchController.newStep();
        step.pauseTime = 0.3f;
        action = new Player();
        action.delay = 0.0f;
        action.actor = (Actor) touchController.getActor(2);
        action.animation = -1;
        action.loop = true;
        action.blocking = true;
        action.lookAt = player;
        step.events.add(action);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -3.0f;
        camera.offsetY = 1.5f;
        camera.offsetZ = -3.5f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = 0.0f;
        camera.target = (Actor) touchController.getActor(2);
        step.events.add(camera);

        step = touchController.newStep();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.text = getContext().getString(R.string.dialog27);
        dialog.color = -16448006;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -3.0f;
        camera.offsetY = 1.5f;
        camera.offsetZ = -3.5f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = 0.0f;
        camera.target = (Actor) touchController.getActor(2);
        step.events.add(camera);

        step = touchController.newStep();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.text = getContext().getString(R.string.dialog28);
        dialog.color = -5307131;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = 0.0f;
        camera.target = player;
        step.events.add(camera);

        step = touchController.newStep();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.text = getContext().getString(R.string.dialog29);
        dialog.color = -16448006;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = -2.5f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = 0.0f;
        camera.target = (Actor) touchController.getActor(2);
        step.events.add(camera);

        step = touchController.newStep();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.text = getContext().getString(R.string.dialog30);
        dialog.color = -5307131;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = 1.5f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = 0.0f;
        camera.target = player;
        step.events.add(camera);

        step = touchController.newStep();
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        dialog.text = getContext().getString(R.string.dialog31);
        dialog.color = -16448006;
        step.events.add(dialog);

        camera = new MoveEvent();
        camera.delay = 0.0f;
        camera.duration = 2.0f;
        camera.mode = 1;
        camera.offsetX = -2.0f;
        camera.offsetY = 1.0f;
        camera.offsetZ = -2.5f;
        camera.aimX = 0.0f;
        camera.aimY = 0.5f;
        camera.aimZ = 0.0f;
        camera.target = (Actor) touchController.getActor(2);
        step.events.add(camera);

        // Camera sequence set up by setupDoorCamera
        TimedEntry sequence = touchController.newSequence();

        step = touchController.newStep();
        camera = new MoveEvent();
        camera.duration = 1.0f;
        camera.offsetX = -7.0f;
        camera.offsetY = 2.0f;
        camera.offsetZ = -2.0f;
        step.events.add(camera);

        step = touchController.newStep();
        camera = new MoveEvent();
        camera.duration = 1.0f;
        camera.offsetX = -7.0f;
        camera.offsetY = 2.0f;
        camera.offsetZ = -2.0f;
        step.events.add(camera);

        introStage = sequence.id;

        // Dialog sequence set up by showDialog
        sequence = touchController.newSequence();

        step = touchController.newStep();

        // The text stays empty here. showDialog sets it before each playback.
        dialog = new PaintedEntity();
        dialog.duration = 1.0f;
        dialog.waitForTouch = true;
        step.events.add(dialog);

        endStage = sequence.id;
    }

    private void aimCamera(final float deltaX, final float deltaY) {
        float bx = 0.0F;

        // A mostly vertical drag while idle and with no dodge cooldown lifts the camera instead of
        // aiming. It adds 0.01 per pixel to the player height, so a 100 px drag raises it by 1.
        if (!player.isBusy() && dodgeCooldown <= 0.0F
                && Math.abs(deltaY) > Math.abs(deltaX)) {
            final Vec3 loc = cameraTarget;
            final Matrix4 jm = player.skeleton.root.transform;
            loc.x = jm.values[12];
            loc.y = jm.values[13];
            loc.z = jm.values[14];
            // The camera target is rebuilt from the player position on every move, so the offset
            // is always relative to the player and does not accumulate.
            cameraTarget.y += 0.01f * deltaY;
            renderer.setCameraHeight(cameraTarget.y);
            return;
        }

        // Aiming takes the current enemy's facing angle into account, or 0 when no enemy is set.
        if (enemy != null) {
            bx = enemy.facingAngle;
        }

        player.aim(deltaX, deltaY, bx, aiming, density, touchSensitivity);
    }

    private void startDodge() {
        player.setState(2);
        dodging = true;
    }

    private void hitTestButton(final float x, final float y) {
        // A release inside hudBounds pauses the game. This applies to either pointer, whichever
        // half of the screen it is on.
        if (x > hudBounds.left && x < hudBounds.right && y > hudBounds.top
                && y < hudBounds.bottom) {
            pause();
        }

    }

    /**
     * Loads the sound effects
     */
    void loadSounds() {
        // The sound ids are the numbers used elsewhere, such as the trap soundId values and
        // dialogIds. 12 to 14 are unassigned.
        soundPlayer.load(1, R.raw.step);
        soundPlayer.load(2, R.raw.step_run);
        soundPlayer.load(3, R.raw.presa);
        soundPlayer.load(4, R.raw.fall);
        soundPlayer.load(5, R.raw.uh);
        soundPlayer.load(6, R.raw.oh);
        soundPlayer.load(7, R.raw.ahh);
        soundPlayer.load(8, R.raw.oph);
        soundPlayer.load(9, R.raw.slip);
        soundPlayer.load(10, R.raw.step_run_r);
        soundPlayer.load(11, R.raw.shuriken);
        soundPlayer.load(16, R.raw.tock);
        soundPlayer.load(15, R.raw.zing);
        soundPlayer.load(17, R.raw.move_wind);
        soundPlayer.load(18, R.raw.weak_punch);
        soundPlayer.load(19, R.raw.weak_parry);
        soundPlayer.load(20, R.raw.medium_punch);
        soundPlayer.load(21, R.raw.medium_parry);
        soundPlayer.load(22, R.raw.strong_punch);
        soundPlayer.load(23, R.raw.strong_parry);
        soundPlayer.load(24, R.raw.strong_wind);
        soundPlayer.load(25, R.raw.mmh);
        soundPlayer.load(26, R.raw.trap_spike);
        soundPlayer.load(27, R.raw.trap_blade);
        soundPlayer.load(28, R.raw.bag);
        soundPlayer.load(29, R.raw.money);
        soundPlayer.load(30, R.raw.key);
        soundPlayer.load(31, R.raw.click_b);
        soundPlayer.load(32, R.raw.boing);
        soundPlayer.load(33, R.raw.forziere);
        soundPlayer.load(34, R.raw.boom);
        soundPlayer.load(35, R.raw.rockslide);
        soundPlayer.load(36, R.raw.cancello);
        soundPlayer.load(37, R.raw.gabbia);
        soundPlayer.load(38, R.raw.grrr);
        soundPlayer.load(39, R.raw.slide);
        soundPlayer.load(40, R.raw.leva);
        soundPlayer.load(41, R.raw.botola);
        soundPlayer.load(42, R.raw.bopen);
        soundPlayer.load(43, R.raw.vdoor);
        soundPlayer.load(44, R.raw.ahhbig);
    }

    /**
     * Mirror of pause. It restores the touch updater, hides the menu and shows the knobs again
     * when knob controls are enabled.
     */
    public final void resume() {
        if (renderer != null) {
            renderer.updater = onTouchDown;
        }

        if (pauseMenu != null) {
            pauseMenu.setShown(false, player);
        }

        paused = false;

        if (controlKnob) {
            if (leftKnob != null) {
                leftKnob.clearFlag(2);
            }

            if (rightKnob != null) {
                rightKnob.clearFlag(2);
            }

            if (leftKnobBack != null) {
                leftKnobBack.clearFlag(2);
            }

            if (rightKnobBack != null) {
                rightKnobBack.clearFlag(2);
            }
        }

        // Queued on the GL thread so HUD visibility changes happen where rendering runs.
        if (postRunnable != null) {
            queueEvent(postRunnable);
        }

    }

    /**
     * The checks are independent ifs, not else-ifs, so one call can spawn several pickups. For
     * example, a file containing "powup_man" matches both "man" and "powup_m". A non-zero type
     * adds its own pickup as well.
     */
    public final void spawnPickup(final String file, final int type,
            final float x, final float y, final float z,
            final boolean bounce) {

        if (file.contains("sta") || type == 1) {
            Skeleton model = findActorByName(renderer.models,
                    "models/stamina.M3D");
            // Hides the template model again. Only the clone below is shown.
            model.setFlag(2);

            GameObject pickup = new GameObject();
            pickup.setFlag(512);
            pickup.icon = staminaIcon;
            pickup.itemType = 1;
            pickup.addAnimation(0, 10);
            pickup.addAnimation(10, 20);
            pickup.animationSpeed = 0.3F;
            pickup.damage = 0.0f;
            pickup.values.add(100);
            pickup.points = 100;
            pickup.setListener(actorCallback);
            pickup.soundId = 32;
            pickup.setSkeleton(Skeleton.clone(model));
            pickup.skeleton.setMainNode("Stamina");
            pickup.skeleton.setCategory(10);
            pickup.skeleton.reset();
            renderer.models.add(pickup.skeleton);

            trapList.add(pickup);

            // A bouncing pickup starts at the given height and plays its second clip. Otherwise it
            // is placed 1 unit higher and stays still.
            if (bounce) {
                pickup.skeleton.setPosition(x, y, z);
                pickup.play(1);
            } else {
                pickup.skeleton.setPosition(x, 1.0F + y, z);
            }

            renderer.spawnedModels.add(pickup.skeleton);
        }

        if (file.contains("man") || type == 2) {
            Skeleton model = findActorByName(renderer.models,
                    "models/mana.M3D");
            model.setFlag(2);

            final GameObject pickup = new GameObject();
            pickup.setFlag(512);
            pickup.itemType = 2;
            pickup.icon = manaIcon;
            pickup.addAnimation(0, 10);
            pickup.addAnimation(10, 20);
            pickup.animationSpeed = 0.3F;
            pickup.damage = 0.0f;
            pickup.values.add(100);
            pickup.points = 100;
            pickup.setListener(actorCallback);
            pickup.soundId = 32;
            pickup.setSkeleton(Skeleton.clone(model));
            pickup.skeleton.setMainNode("Mana");
            pickup.skeleton.setCategory(10);
            pickup.skeleton.reset();
            renderer.models.add(pickup.skeleton);

            trapList.add(pickup);

            if (bounce) {
                pickup.skeleton.setPosition(x, y, z);
                pickup.play(1);
            } else {
                pickup.skeleton.setPosition(x, 1.0F + y, z);
            }

            renderer.spawnedModels.add(pickup.skeleton);
        }

        if (file.contains("ky") || type == 7) {
            Skeleton model = findActorByName(renderer.models,
                    "models/key.M3D");
            model.setFlag(2);

            final GameObject pickup = new GameObject();
            pickup.setFlag(512);
            pickup.itemType = 7;
            pickup.icon = keyIcon;
            pickup.addAnimation(0, 10);
            pickup.addAnimation(15, 25);
            // The key index is parsed from the ky tag in the file string. Without that tag,
            // parseInt throws.
            pickup.values.add(Integer.parseInt(TagParser.getValue("ky", file)));
            pickup.animationSpeed = 0.3F;
            pickup.damage = 0.0f;
            pickup.spin = 0.0f;
            pickup.points = 100;
            pickup.setListener(actorCallback);
            pickup.soundId = 32;
            pickup.setSkeleton(Skeleton.clone(model));
            pickup.skeleton.setMainNode("Key");
            pickup.skeleton.setCategory(11);
            pickup.skeleton.reset();
            renderer.models.add(pickup.skeleton);

            trapList.add(pickup);

            if (bounce) {
                pickup.skeleton.setPosition(x, y, z);
                pickup.play(1);
            } else {
                pickup.skeleton.setPosition(x, 1.0F + y, z);
            }

            renderer.spawnedModels.add(pickup.skeleton);
        }

        if (file.contains("sup") || type == 6) {
            Skeleton model = findActorByName(renderer.models,
                    "models/supply.M3D");
            model.setFlag(2);

            final GameObject pickup = new GameObject();
            pickup.setFlag(512);
            pickup.itemType = 6;
            pickup.addAnimation(0, 10);
            pickup.addAnimation(10, 20);
            pickup.animationSpeed = 0.3F;
            pickup.damage = 0.0f;
            pickup.setListener(actorCallback);
            pickup.soundId = 32;
            pickup.setSkeleton(Skeleton.clone(model));
            pickup.skeleton.setMainNode("Supply");
            pickup.skeleton.setCategory(10);
            pickup.skeleton.reset();
            renderer.models.add(pickup.skeleton);

            trapList.add(pickup);

            if (bounce) {
                pickup.skeleton.setPosition(x, y, z);
                pickup.play(1);
            } else {
                pickup.skeleton.setPosition(x, 1.0F + y, z);
            }

            renderer.spawnedModels.add(pickup.skeleton);
        }

        if (file.contains("for") || type == 9) {
            Skeleton model = findActorByName(renderer.models,
                    "models/powerup_for.M3D");
            model.setFlag(2);

            final GameObject pickup = new GameObject();
            pickup.setFlag(512);
            pickup.itemType = 9;
            pickup.addAnimation(0, 10);
            pickup.addAnimation(10, 20);
            pickup.animationSpeed = 0.3F;
            pickup.damage = 0.0f;
            pickup.setListener(actorCallback);
            pickup.soundId = 32;
            pickup.setSkeleton(Skeleton.clone(model));
            pickup.skeleton.setMainNode("Force");
            pickup.skeleton.setCategory(12);
            pickup.skeleton.reset();
            renderer.models.add(pickup.skeleton);

            trapList.add(pickup);

            if (bounce) {
                pickup.skeleton.setPosition(x, y, z);
                pickup.play(1);
            } else {
                pickup.skeleton.setPosition(x, 1.0F + y, z);
            }

            renderer.spawnedModels.add(pickup.skeleton);
        }

        if (file.contains("speed") || type == 12) {
            Skeleton model = findActorByName(renderer.models,
                    "models/powerup_speed.M3D");
            model.setFlag(2);

            GameObject pickup = new GameObject();
            pickup.setFlag(512);
            pickup.itemType = 12;
            pickup.addAnimation(0, 10);
            pickup.addAnimation(10, 20);
            pickup.animationSpeed = 0.3F;
            pickup.damage = 0.0f;
            pickup.setListener(actorCallback);
            pickup.soundId = 32;
            pickup.setSkeleton(Skeleton.clone(model));
            pickup.skeleton.setMainNode("Speed");
            pickup.skeleton.setCategory(12);
            pickup.skeleton.reset();
            renderer.models.add(pickup.skeleton);

            trapList.add(pickup);

            if (bounce) {
                pickup.skeleton.setPosition(x, y, z);
                pickup.play(1);
            } else {
                pickup.skeleton.setPosition(x, 1.0F + y, z);
            }

            renderer.spawnedModels.add(pickup.skeleton);
        }

        if (file.contains("powup_m") || type == 10) {
            Skeleton model = findActorByName(renderer.models,
                    "models/powerup_man.M3D");
            model.setFlag(2);

            GameObject pickup = new GameObject();
            pickup.setFlag(512);
            pickup.itemType = 10;
            pickup.addAnimation(0, 10);
            pickup.addAnimation(10, 20);
            pickup.animationSpeed = 0.3F;
            pickup.damage = 0.0f;
            pickup.setListener(actorCallback);
            pickup.soundId = 32;
            pickup.setSkeleton(Skeleton.clone(model));
            pickup.skeleton.setMainNode("Mana");
            pickup.skeleton.setCategory(12);
            pickup.skeleton.reset();
            renderer.models.add(pickup.skeleton);

            trapList.add(pickup);

            if (bounce) {
                pickup.skeleton.setPosition(x, y, z);
                pickup.play(1);
            } else {
                pickup.skeleton.setPosition(x, 1.0F + y, z);
            }

            renderer.spawnedModels.add(pickup.skeleton);
        }

        if (file.contains("powup_st") || type == 11) {
            Skeleton model = findActorByName(renderer.models,
                    "models/powerup_sta.M3D");
            model.setFlag(2);

            GameObject pickup = new GameObject();
            pickup.setFlag(512);
            pickup.itemType = 11;
            pickup.addAnimation(0, 10);
            pickup.addAnimation(10, 20);
            pickup.animationSpeed = 0.3F;
            pickup.damage = 0.0f;
            pickup.setListener(actorCallback);
            pickup.soundId = 32;
            pickup.setSkeleton(Skeleton.clone(model));
            pickup.skeleton.setMainNode("Stamina");
            pickup.skeleton.setCategory(12);
            pickup.skeleton.reset();
            renderer.models.add(pickup.skeleton);

            trapList.add(pickup);

            if (bounce) {
                pickup.skeleton.setPosition(x, y, z);
                pickup.play(1);
            } else {
                pickup.skeleton.setPosition(x, 1.0F + y, z);
            }

            renderer.spawnedModels.add(pickup.skeleton);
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
            // Flag 2 hides the knob sprites while the menu is up, and resume clears it again.
            if (leftKnob != null) {
                leftKnob.setFlag(2);
            }

            if (rightKnob != null) {
                rightKnob.setFlag(2);
            }

            if (leftKnobBack != null) {
                leftKnobBack.setFlag(2);
            }

            if (rightKnobBack != null) {
                rightKnobBack.setFlag(2);
            }
        }

        if (postRunnable != null) {
            queueEvent(postRunnable);
        }

        if (pauseMenu != null) {
            pauseMenu.setShown(true, player);
        }

        if (renderer != null) {
            // While paused the renderer runs the paused updater instead of the touch updater.
            renderer.updater = updatableB;
        }

    }

    @Override
    public final boolean onTouchEvent(final MotionEvent motion) {
        boolean handled = false;

        // The base class sees every event first. Only the branches below decide the return value.
        super.onTouchEvent(motion);

        // While a cutscene is active, touches only record the down pointer and clear pressed. The
        // event is reported as unhandled.
        if (touchController != null && touchController.active) {
            motion.getPointerCount();
            final int action = motion.getAction();
            // The masked action gives the event type: 0 is down, 1 is up, 2 is move, 5 is a second
            // pointer going down and 6 is a non-primary pointer going up. Bits 8 to 15 give the
            // index of the pointer that changed. For example, action 0x0105 means pointer index 1
            // went down.
            final int pointerIndex = (action & 65280) >> 8;
            final int pointerID = motion.getPointerId(pointerIndex);

            switch (action & 255) {
            case 0:
                touchController.pointerId = pointerID;
                motion.getX(pointerIndex);
                motion.getY(pointerIndex);
                touchController.pressed = false;
                break;
            case 1:
                if (touchController.pointerId == pointerID) {
                    motion.getX(pointerIndex);
                    motion.getY(pointerIndex);
                }
                break;
            default:
                break;
            }
        } else if (paused && pauseMenu != null) {
            pauseMenu.onTouch(motion);
            handled = true;
        } else if (renderer == null || renderer.updater != null) {
            final int pointerCount = motion.getPointerCount();
            final int action = motion.getAction();
            final int pointerIndex = (action & 65280) >> 8;
            final int pointerID = motion.getPointerId(pointerIndex);
            float x;
            float y;
            int index;

            switch (action & 255) {
            case 0:
                leftPointerId = pointerID;

                x = motion.getX(pointerIndex);
                y = motion.getY(pointerIndex);

                // Each pointer is classified by the half of the screen it lands on. The left half
                // steers and dodges, and the right half aims and throws.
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
                // Only the first pointer is tracked on a full release, and its release is always
                // treated as the end of its gesture.
                if (leftPointerId == pointerID) {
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

                    leftPointerId = -1;
                }
                break;
            case 2:
                // Both tracked pointers are updated in every move event. findPointerIndex returns
                // -1 for ids that are no longer down, and the range check skips those.
                index = motion.findPointerIndex(leftPointerId);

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

                index = motion.findPointerIndex(rightPointerId);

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
                // The second pointer down becomes rightPointerId, regardless of which half of the
                // screen it landed on.
                rightPointerId = pointerID;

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
                // A non-primary pointer going up is matched against both tracked ids. Only the
                // matched one is cleared to -1.
                if (motion.findPointerIndex(leftPointerId) == pointerIndex) {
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

                    leftPointerId = -1;
                } else if (motion.findPointerIndex(rightPointerId) == pointerIndex) {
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

                    rightPointerId = -1;
                }
                break;
            default:
                break;
            }

            handled = true;
        }

        return handled;
    }

}
