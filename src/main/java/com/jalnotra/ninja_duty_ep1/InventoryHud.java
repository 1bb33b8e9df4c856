/*
 * Renders the inventory screen onto a canvas-backed sprite and turns touches into clicks, page
 * turns and item use. The constructor obtains the sprite from the Skeleton and loads its images.
 * draw paints nothing until bindState supplies a player, which the up handling of onTouchEvent
 * also reads. Touches are mapped from screen pixels into a 1024x512 HUD space whose hit boxes
 * match the rectangles draw paints. A down records what was pressed, a move drops what the finger
 * left, and the up of the same pointer acts on it. Both draw and onTouchEvent lock the instance,
 * so they never interleave.
 */
package com.jalnotra.ninja_duty_ep1;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

public final class InventoryHud {
    /**
     * Indexed by digit value, so numbers are drawn without building strings.
     */
    private static final String[] DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    private Drawable leftButton = null;
    private Drawable rightButton = null;
    private Drawable leftButtonDown = null;
    private Drawable rightButtonDown = null;
    /**
     * 1 while a down that began on the left arrow has not left it; picks the down image in draw
     * and arms the page turn on release. rightPressed does the same for the right arrow.
     */
    private int leftPressed = 0;
    private int rightPressed = 0;
    private Drawable slotSelectDrawable = null;
    private Drawable slotTouchDrawable = null;
    /**
     * Per page-relative slot 0 to 11: slotTouched marks the slot a down landed in until the
     * tracked up, and slotSelected marks the equipped weapon's slot.
     */
    private boolean[] slotTouched = new boolean[12];
    private boolean[] slotSelected = new boolean[12];
    /**
     * Pointer id of the finger whose down is being tracked, or -1 when none; moves follow this id
     * and ups from other pointers are ignored.
     */
    private int activePointer = -1;
    CanvasTexture view = null;
    private float screenWidth = 0.0f;
    private float screenHeight = 0.0f;
    Paint paint = null;
    private SoundPlayer sound = null;
    private DisplayMetrics metrics = new DisplayMetrics();
    private Context context = null;
    /**
     * Screen origin and size of the HUD rectangle used to map touches into HUD space; a zero scale
     * maps every touch to an infinite or NaN coordinate.
     */
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    private float scaleX = 0.0f;
    private float scaleY = 0.0f;
    private ButtonList buttons = new ButtonList();
    private PlayerCharacter player = null;
    /**
     * Light emboss for buttons in states 0 and 1, dark emboss for 2 and 3; the inner blur is used
     * for states 0 and 3 and the outer blur for 1 and 2.
     */
    private EmbossMaskFilter embossLight = new EmbossMaskFilter(new float[]{0.4f, 0.4f, 0.8f}, 0.2f, 0.7f, 8.0f);
    private EmbossMaskFilter embossDark = new EmbossMaskFilter(new float[]{-0.4f, -0.4f, -0.8f}, 0.2f, 0.7f, 8.0f);
    private BlurMaskFilter blurInner = new BlurMaskFilter(8.0f, BlurMaskFilter.Blur.INNER);
    private BlurMaskFilter blurOuter = new BlurMaskFilter(8.0f, BlurMaskFilter.Blur.OUTER);
    /**
     * Zero-based page of 12 slots; pageCount is recomputed from the inventory size in draw and
     * before a right-arrow turn.
     */
    private int page = 0;
    private int pageCount = 0;

    // Maps a screen x coordinate into the 1024-wide HUD space.
    private static float normalizeX(float x, float offsetX, float scaleX) {
        // Example: offsetX 100 and scaleX 2048 map screen x 1124 to (1124 - 100) * 0.5 = 512, the
        // HUD's horizontal middle.
        return (x - offsetX) * (1024.0f / scaleX);
    }

    // Maps a screen y coordinate into the 512-high HUD space.
    private static float normalizeY(float y, float offsetY, float scaleY) {
        // Example: offsetY 0 and scaleY 1024 map screen y 300 to 300 * 0.5 = 150.
        return (y - offsetY) * (512.0f / scaleY);
    }

    // Keeps the RGB channels and sets the alpha to 0x7f.
    private static int withHalfAlpha(int color) {
        // Each channel is isolated by shifting its byte to the top and back down, and the source
        // alpha is dropped. Example: 0xFFFF0000 becomes 0x7FFF0000.
        return (int) ((color << 8 >>> 24) / 255.0f * 255.0f) << 16 | 0x7f000000
                | (int) ((color << 16 >>> 24) / 255.0f * 255.0f) << 8 | (int) ((color << 24 >>> 24) / 255.0f * 255.0f);
    }

    /**
     * Draws value left to right from the billions place and returns the x just past the last
     * digit, which callers use to append "/" or "%". Places above the value are skipped, so no
     * leading zeros are drawn.
     */
    public static float drawNumber(int value, float startX, float y, Canvas canvas, Paint paint) {
        float x = startX;
        int cursor = value;
        int place = 1000000000;
        while (place > 0) {
            // Tests the whole value rather than the remainder, so inner zeros still draw: 305
            // yields 3, then 0 with cursor 5, then 5.
            if (value >= place) {
                int digit = cursor / place;
                cursor -= place * digit;
                float digitWidth = paint.measureText(DIGITS[digit]);
                canvas.drawText(DIGITS[digit], x, y, paint);
                x += 0.0f + digitWidth;
            }
            place /= 10;
        }
        return x;
    }

    /**
     * Spans the sprite from world over the HUD rectangle with an identity world matrix and gives
     * it the shader, background texture and canvasRenderer; flag 2 starts cleared until
     * bindState(true) sets it. Also fills metrics for the default display and loads the four arrow
     * images and the two slot overlays.
     */
    public InventoryHud(Context context, AssetManager assetManager, Paint paint, SoundPlayer sound, Skeleton world, ShaderProgram shader, float offsetX, float offsetY, float scaleX, float scaleY, float screenWidth, float screenHeight, CanvasRenderer canvasRenderer) {
        this.view = world.addSprite("InventoryHud");
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.paint = paint;
        this.sound = sound;
        this.context = context;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.view.drawQuad(offsetX, offsetY, scaleX, scaleY, screenWidth, screenHeight);
        this.view.worldMatrix.setIdentity();
        this.view.removeFlags(2);
        this.view.addExtraFlags(1024);
        this.view.material = shader;
        this.view.loadImage(assetManager, "textures/menu.png");
        this.view.renderer = canvasRenderer;
        ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(this.metrics);
        this.leftButton = context.getResources().getDrawable(R.drawable.left_b);
        this.rightButton = context.getResources().getDrawable(R.drawable.right_b);
        this.leftButtonDown = context.getResources().getDrawable(R.drawable.left_b_down);
        this.rightButtonDown = context.getResources().getDrawable(R.drawable.right_b_down);
        this.slotSelectDrawable = context.getResources().getDrawable(R.drawable.slot_select);
        this.slotTouchDrawable = context.getResources().getDrawable(R.drawable.slot_touch);
    }

    /**
     * Copies the background bitmap onto the sprite's own canvas, then paints buttons, the stats
     * column, the page label, arrows and the current page of slots onto target. basePaint is left
     * changed: left-aligned, anti-aliasing off and the last value color set.
     */
    public final synchronized void draw(Canvas target, Paint basePaint) {
        if (this.player != null) {
            CanvasTexture canvasTexture = this.view;
            if (canvasTexture.image != null) {
                canvasTexture.canvas.drawBitmap(canvasTexture.image, 0.0f, 0.0f, null);
            }
            basePaint.setAntiAlias(true);
            basePaint.setStyle(Paint.Style.FILL);
            basePaint.setAlpha(255);
            basePaint.setTextSize(24.0f);
            // Each button is painted in four passes: solid fill with an emboss, the diagonal fill
            // gradient with a blur, the highlight gradient on innerBounds without a filter, then
            // the centered label with a shadow.
            for (int i = 0; i < this.buttons.count; i++) {
                HudButton button = this.buttons.buttons[i];
                basePaint.setColor(button.fillColor);
                if (button.buttonState != 3 && button.buttonState != 2) {
                    basePaint.setMaskFilter(this.embossLight);
                } else {
                    basePaint.setMaskFilter(this.embossDark);
                }
                target.drawRoundRect(button.bounds, button.cornerRadius, button.cornerRadius, basePaint);
                basePaint.setShader(button.fillShader);
                if (button.buttonState != 1 && button.buttonState != 2) {
                    basePaint.setMaskFilter(this.blurInner);
                } else {
                    basePaint.setMaskFilter(this.blurOuter);
                }
                target.drawRoundRect(button.bounds, button.cornerRadius, button.cornerRadius, basePaint);
                // Filter and shader are reset so the highlight pass and the text are drawn without
                // the blur or fill gradient.
                basePaint.setMaskFilter(null);
                basePaint.setShader(null);
                basePaint.setShader(button.highlightShader);
                target.drawRoundRect(button.innerBounds, button.cornerRadius, button.cornerRadius, basePaint);
                basePaint.setMaskFilter(null);
                basePaint.setShader(null);
                basePaint.setColor(button.textColor);
                basePaint.setTextAlign(Paint.Align.CENTER);
                // -16777216 is opaque black (0xFF000000); the shadow is cleared after the label so
                // later text has none.
                basePaint.setShadowLayer(4.0f, 1.0f, 1.0f, -16777216);
                target.drawText(button.label, button.textX, button.textY, basePaint);
                basePaint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
            }
            basePaint.setTextAlign(Paint.Align.LEFT);
            // Labels are drawn in -256 (0xFFFFFF00, yellow) and values in -65794 (0xFFFEFEFE) in a
            // column at x 46, each label 27 units above its value.
            basePaint.setColor(-256);
            target.drawText(this.context.getResources().getString(R.string.level), 46.0f, 67.0f, basePaint);
            basePaint.setColor(-65794);
            // digitCount counts the integer digits of level, the places from a billion down that
            // level reaches; 12.5 gives 2.
            float valueToDraw = this.player.level;
            int digitCount = 0;
            int place = 1000000000;
            while (true) {
                if (place <= 0) {
                    break;
                }
                if (valueToDraw >= place) {
                    digitCount++;
                }
                place /= 10;
            }
            // the value is drawn with two decimals
            int cursor = (int) (valueToDraw * Math.pow(10.0d, 2.0d));
            int digitIndex = 0;
            // Example: level 12.5 gives cursor 1250; places 1000, 100, 10 and 1 draw 1, 2, 5, 0
            // with the point after the second digit, so "12.50". The int cast truncates any third
            // decimal.
            int scaledPlace = 1000000000;
            float xPos = 46.0f;
            while (true) {
                if (scaledPlace <= 0) {
                    break;
                } else if (valueToDraw * Math.pow(10.0d, 2.0d) >= scaledPlace) {
                    int digit = cursor / scaledPlace;
                    cursor -= scaledPlace * digit;
                    float digitWidth = basePaint.measureText(DIGITS[digit]);
                    target.drawText(DIGITS[digit], xPos, 94.0f, basePaint);
                    xPos = digitWidth + 0.0f + xPos;
                    // The point follows the digitCount-th digit, which ends the integer part.
                    if (digitIndex + 1 == digitCount) {
                        target.drawText(".", xPos, 94.0f, basePaint);
                        xPos += basePaint.measureText(".") + 0.0f;
                    }
                    digitIndex++;
                }
                scaledPlace /= 10;
            }
            basePaint.setColor(-256);
            target.drawText(this.context.getResources().getString(R.string.health), 46.0f, 121.0f, basePaint);
            basePaint.setColor(-65794);
            float healthEnd;
            // Health is truncated to int; a negative value is passed as 0.
            if (this.player.health >= 0.0f) {
                healthEnd = drawNumber((int) this.player.health, 46.0f, 148.0f, target, basePaint);
            } else {
                healthEnd = drawNumber(0, 46.0f, 148.0f, target, basePaint);
            }
            // Each pair is drawn as value, "/", maximum, with the maximum starting after the
            // slash's measured width.
            target.drawText("/", healthEnd, 148.0f, basePaint);
            float maxHealthX = healthEnd + basePaint.measureText("/");
            drawNumber((int) this.player.maxHealth, maxHealthX, 148.0f, target, basePaint);
            basePaint.setColor(-256);
            target.drawText(this.context.getResources().getString(R.string.mana), 46.0f, 175.0f, basePaint);
            basePaint.setColor(-65794);
            float manaEnd = drawNumber((int) this.player.energy, 46.0f, 202.0f, target, basePaint);
            target.drawText("/", manaEnd, 202.0f, basePaint);
            float maxManaX = manaEnd + basePaint.measureText("/");
            drawNumber((int) this.player.maxEnergy, maxManaX, 202.0f, target, basePaint);
            basePaint.setColor(-256);
            target.drawText(this.context.getResources().getString(R.string.force), 46.0f, 229.0f, basePaint);
            basePaint.setColor(-65794);
            // damageScale and speedScaleBase are shown as truncated percentages: 1.25 becomes 125
            // followed by "%".
            target.drawText("%", drawNumber((int) (this.player.damageScale * 100.0f), 46.0f, 256.0f, target, basePaint), 256.0f, basePaint);
            basePaint.setColor(-256);
            target.drawText(this.context.getResources().getString(R.string.velocity), 46.0f, 283.0f, basePaint);
            basePaint.setColor(-65794);
            target.drawText("%", drawNumber((int) (this.player.speedScaleBase * 100.0f), 46.0f, 310.0f, target, basePaint), 310.0f, basePaint);
            basePaint.setColor(-256);
            target.drawText(this.context.getResources().getString(R.string.score), 46.0f, 337.0f, basePaint);
            basePaint.setColor(-65794);
            // The yellow glow set here stays on for the score and the page label and is cleared
            // once both are drawn.
            basePaint.setShadowLayer(5.0f, 0.3f, 0.3f, -256);
            drawNumber(this.player.score, 46.0f, 364.0f, target, basePaint);
            // The label shows pageCount pages, at least 1: 12 items give "1/1", 13 give "1/2".
            this.pageCount = Math.max(1, (this.player.inventory.count + 11) / 12);
            // The page label at the top right reads page + 1 over pageCount, for example "2/3".
            float pageEnd = drawNumber(this.page + 1, 725.0f, 45.0f, target, basePaint);
            target.drawText("/", pageEnd, 45.0f, basePaint);
            float pageCountX = pageEnd + basePaint.measureText("/");
            drawNumber(this.pageCount, pageCountX, 45.0f, target, basePaint);
            basePaint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
            // The arrow rectangles 475-539 and 958-1022 by 187-251 are the same ones onTouchEvent
            // hit-tests, so both must change together.
            if (this.leftPressed == 0) {
                this.leftButton.setBounds(475, 187, 539, 251);
                this.leftButton.draw(target);
            } else {
                this.leftButtonDown.setBounds(475, 187, 539, 251);
                this.leftButtonDown.draw(target);
            }
            if (this.rightPressed == 0) {
                this.rightButton.setBounds(958, 187, 1022, 251);
                this.rightButton.draw(target);
            } else {
                this.rightButtonDown.setBounds(958, 187, 1022, 251);
                this.rightButtonDown.draw(target);
            }
            // Slot s sits at column s % 4 and row s / 4 of a 4x3 grid of 96-unit squares with
            // origin (533 + 108 * col, 60 + 112 * row); slot 5 covers (641, 172) to (737, 268).
            // The loop stops at the first slot past the inventory's end, so a last page can be
            // partly filled.
            int slot = 0;
            while (true) {
                if (slot >= 12) {
                    break;
                }
                int col = slot % 4;
                int row = slot / 4;
                int slotIndex = (this.page * 12) + slot;
                if (slotIndex >= this.player.inventory.count) {
                    break;
                }
                if (this.player.inventory.items[slotIndex].icon != null) {
                    int slotX = 533 + (col * 108);
                    int slotY = 60 + (row * 112);
                    this.player.inventory.items[slotIndex].icon.setBounds(slotX, slotY, slotX + 96, slotY + 96);
                    this.player.inventory.items[slotIndex].icon.draw(target);
                }
                // values[0] is printed left-aligned from the slot's horizontal middle, 30 units
                // below its top.
                drawNumber(this.player.inventory.items[slotIndex].values.values[0], (533 + (col * 108)) + 48, (60 + (row * 112)) + 30, target, basePaint);
                if (this.slotTouched[slot]) {
                    int slotX = 533 + (col * 108);
                    int slotY = 60 + (row * 112);
                    this.slotTouchDrawable.setBounds(slotX, slotY, slotX + 96, slotY + 96);
                    this.slotTouchDrawable.draw(target);
                }
                // The select overlay needs both the page-relative flag and an absolute index equal
                // to itemIndex.
                if (this.slotSelected[slot] && slotIndex == this.player.itemIndex) {
                    int slotX = 533 + (col * 108);
                    int slotY = 60 + (row * 112);
                    this.slotSelectDrawable.setBounds(slotX, slotY, slotX + 96, slotY + 96);
                    this.slotSelectDrawable.draw(target);
                }
                slot++;
            }
            basePaint.setAntiAlias(false);
        }
    }

    /**
     * Appends a 210 by 50 button with its top-left at (x, 426), a fixed corner radius and label
     * color, and the given fill color, id and listener. enabled stays false from HudButton, which
     * decides how onTouchEvent treats a release.
     */
    public final void addButton(String label, int id, int color, float x, ButtonListener listener) {
        HudButton button = new HudButton();
        button.label = label;
        button.fillColor = color;
        button.textColor = -328966;
        button.buttonState = 0;
        button.bounds.left = x;
        button.bounds.top = 426.0f;
        button.bounds.right = 210.0f + x;
        button.bounds.bottom = 476.0f;
        button.cornerRadius = 9.375006f;
        button.id = id;
        button.listener = listener;
        // opaque color at half the brightness of the fill color
        int baseColor = (int) ((color << 8 >>> 24) * 0.5f) << 16 | 0xff000000 | (int) ((color << 16 >>> 24) * 0.5f) << 8
                | (int) ((color << 24 >>> 24) * 0.5f);
        // fillShader runs diagonally across bounds from the fill color to the darkened one; for
        // 0xFFFF0000 the red channel is 255 * 0.5 = 127.5, truncated to give 0xFF7F0000.
        button.fillShader = new LinearGradient(button.bounds.left, button.bounds.top, button.bounds.right, button.bounds.bottom, button.fillColor, baseColor, Shader.TileMode.CLAMP);
        button.innerBounds.top = button.bounds.top;
        button.innerBounds.left = button.bounds.left;
        button.innerBounds.right = button.bounds.right;
        // innerBounds is the top 70% of the button: 476 - 50 * 0.3 = 461.
        button.innerBounds.bottom = button.bounds.bottom - ((button.bounds.bottom - button.bounds.top) * 0.3f);
        // Unlike fillShader, highlightShader runs vertically, from the top of innerBounds to its
        // bottom at a fixed x.
        int fillHighlight = withHalfAlpha(color);
        // The gradient runs from the darkened color to the fill color with each channel doubled
        // and capped at 255. The alpha stays at 0x7f, as set by withHalfAlpha.
        button.highlightShader = new LinearGradient(button.innerBounds.left, button.innerBounds.top, button.innerBounds.left, button.innerBounds.bottom, withHalfAlpha(baseColor), (((int) (((fillHighlight >>> 24) / 255.0f) * 255.0f)) << 24) | (((int) (Math.min(((fillHighlight << 8 >>> 24) / 255.0f) * 2.0f, 1.0f) * 255.0f)) << 16) | (((int) (Math.min(((fillHighlight << 16 >>> 24) / 255.0f) * 2.0f, 1.0f) * 255.0f)) << 8) | ((int) (Math.min(((fillHighlight << 24 >>> 24) / 255.0f) * 2.0f, 1.0f) * 255.0f)), Shader.TileMode.CLAMP);
        // The label center is 105, half the width, from the left edge, and the baseline 451 sits
        // midway between 426 and 476.
        button.textX = 105.0f + x;
        button.textY = 451.0f;
        ButtonList buttonList = this.buttons;
        // When the array is full it grows by growSize, which ButtonList sets to 1, so each add
        // past 36 buttons copies the whole array.
        if (buttonList.buttons.length > buttonList.count) {
            buttonList.buttons[buttonList.count] = button;
            buttonList.count++;
            return;
        }
        HudButton[] grown = new HudButton[(buttonList.buttons.length + buttonList.growSize)];
        System.arraycopy(buttonList.buttons, 0, grown, 0, buttonList.buttons.length);
        buttonList.buttons = grown;
        buttonList.buttons[buttonList.count] = button;
        buttonList.count++;
    }

    /**
     * Handles only ACTION_DOWN (0), ACTION_UP (1) and ACTION_MOVE (2); pointer down and up of
     * extra fingers fall to default and are ignored.
     */
    public final synchronized void onTouchEvent(MotionEvent ev) {
        int touchCount = ev.getPointerCount();
        int action = ev.getAction();
        // Masking with 0xff00 and shifting by 8 gives the index of the pointer that caused the
        // action, 0 for plain down, up and move.
        int actionIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> 8;
        int pointerId = ev.getPointerId(actionIndex);
        switch (action & 255) {
            // A down starts tracking its pointer and records, in HUD coordinates, which buttons,
            // arrow and slot it landed in; each button hit turns pressed (2) and plays sound 31.
            case 0: {
                this.activePointer = pointerId;
                float rawX = ev.getX(actionIndex);
                float rawY = ev.getY(actionIndex);
                float x = normalizeX(rawX, this.offsetX, this.scaleX);
                float y = normalizeY(rawY, this.offsetY, this.scaleY);
                for (int i = 0; i < this.buttons.count; i++) {
                    HudButton button = this.buttons.buttons[i];
                    if (x > button.bounds.left && x < button.bounds.right && y > button.bounds.top && y < button.bounds.bottom) {
                        button.buttonState = 2;
                        this.sound.playSound(31);
                    }
                }
                if (x > 475.0f && y > 187.0f && x < 539.0f && y < 251.0f) {
                    this.leftPressed = 1;
                } else {
                    this.leftPressed = 0;
                }
                if (x > 958.0f && y > 187.0f && x < 1022.0f && y < 251.0f) {
                    this.rightPressed = 1;
                } else {
                    this.rightPressed = 0;
                }
                // Every slot flag is rewritten, clearing those from an earlier touch; the hit
                // boxes match draw's 96-unit squares, so the 12 and 16 unit gaps hit nothing.
                for (int slot = 0; slot < 12; slot++) {
                    int col = slot % 4;
                    int row = slot / 4;
                    this.slotTouched[slot] = x > (col * 108) + 533 && y > (row * 112) + 60 && x < (col * 108) + 629 && y < (row * 112) + 156;
                }
                return;
            }
            // An up acts only for the tracked pointer: buttons, then arrows, then slots, then
            // tracking ends.
            case 1: {
                if (this.activePointer == pointerId) {
                    float rawX = ev.getX(actionIndex);
                    float rawY = ev.getY(actionIndex);
                    float x = normalizeX(rawX, this.offsetX, this.scaleX);
                    float y = normalizeY(rawY, this.offsetY, this.scaleY);
                    for (int i = 0; i < this.buttons.count; i++) {
                        HudButton button = this.buttons.buttons[i];
                        if (x > button.bounds.left && x < button.bounds.right && y > button.bounds.top && y < button.bounds.bottom) {
                            // A pressed button released over itself fires its listener either way;
                            // enabled only decides whether it stays at 3 or returns to 0. Buttons
                            // outside the touch return to 0.
                            if (button.enabled && button.buttonState == 2) {
                                button.buttonState = 3;
                                if (button.listener != null) {
                                    button.listener.onClick(button);
                                }
                            } else if (button.buttonState == 2) {
                                if (button.listener != null) {
                                    button.listener.onClick(button);
                                }
                                button.buttonState = 0;
                            }
                        } else {
                            button.buttonState = 0;
                        }
                    }
                    // A page turns only when the down began on the same arrow and the finger lifts
                    // inside it. The right arrow recomputes pageCount first: 25 items give (25 +
                    // 11) / 12 = 3, so page stops at 2; the left arrow stops at 0.
                    if (this.leftPressed == 1 && x > 475.0f && y > 187.0f && x < 539.0f && y < 251.0f) {
                        this.sound.playSound(31);
                        if (this.page > 0) {
                            this.page--;
                        }
                    } else if (this.rightPressed == 1 && x > 958.0f && y > 187.0f && x < 1022.0f && y < 251.0f) {
                        this.sound.playSound(31);
                        this.pageCount = Math.max(1, (this.player.inventory.count + 11) / 12);
                        if (this.page + 1 < this.pageCount) {
                            this.page++;
                        }
                    }
                    this.leftPressed = 0;
                    this.rightPressed = 0;
                    // A slot acts only if the down landed in it, the finger lifts inside it and it
                    // holds an item; its touched flag is cleared either way.
                    for (int slot = 0; slot < 12; slot++) {
                        int col = slot % 4;
                        int row = slot / 4;
                        if (this.slotTouched[slot]) {
                            if (x > (col * 108) + 533 && y > (row * 112) + 60 && x < (col * 108) + 629 && y < (row * 112) + 156 && (this.page * 12) + slot < this.player.inventory.count) {
                                // Type 1 refills health and type 2 energy from values[0]; types 3,
                                // 4 and 5 set activeItem to 0, 1 or 2 and select the slot; other
                                // types do nothing.
                                switch (this.player.inventory.items[(this.page * 12) + slot].itemType) {
                                    case 1:
                                        // Refills only below maximum. Example: maxHealth 100 and
                                        // health 72.5 give a lack of ceil(27.5) = 28; an amount of
                                        // 20 is added whole and the item removed, while 40 fills
                                        // health to 100 and leaves 12 in the item.
                                        if (this.player.health < this.player.maxHealth) {
                                            int lackHealth = (int) Math.ceil(this.player.maxHealth - this.player.health);
                                            if (lackHealth >= this.player.inventory.items[(this.page * 12) + slot].values.values[0]) {
                                                this.player.health += this.player.inventory.items[(this.page * 12) + slot].values.values[0];
                                                this.player.inventory.removeAt((this.page * 12) + slot);
                                                break;
                                            } else {
                                                int remains = this.player.inventory.items[(this.page * 12) + slot].values.values[0] - lackHealth;
                                                this.player.inventory.items[(this.page * 12) + slot].values.setFirst(remains);
                                                this.player.health = this.player.maxHealth;
                                                break;
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (this.player.energy < this.player.maxEnergy) {
                                            // Same as health: the item is used up when the lack
                                            // covers its amount, otherwise it keeps the excess and
                                            // energy is set to maximum.
                                            int lackMagic = (int) Math.ceil(this.player.maxEnergy - this.player.energy);
                                            if (lackMagic >= this.player.inventory.items[(this.page * 12) + slot].values.values[0]) {
                                                this.player.energy += this.player.inventory.items[(this.page * 12) + slot].values.values[0];
                                                this.player.inventory.removeAt((this.page * 12) + slot);
                                                break;
                                            } else {
                                                int remains = this.player.inventory.items[(this.page * 12) + slot].values.values[0] - lackMagic;
                                                this.player.inventory.items[(this.page * 12) + slot].values.setFirst(remains);
                                                this.player.energy = this.player.maxEnergy;
                                                break;
                                            }
                                        }
                                        break;
                                    case 3:
                                        // throwIndex is reset and the previous slot's selection
                                        // flag cleared before the new slot is marked.
                                        this.player.activeItem = 0;
                                        this.player.throwIndex = 0;
                                        // itemIndex is the page-relative slot. The weapons are
                                        // the first three items, so it is also their item index,
                                        // and draw marks it on the first page only.
                                        this.slotSelected[this.player.itemIndex] = false;
                                        this.player.itemIndex = slot;
                                        this.slotSelected[slot] = true;
                                        break;
                                    case 4:
                                        this.player.activeItem = 1;
                                        this.player.throwIndex = 0;
                                        this.slotSelected[this.player.itemIndex] = false;
                                        this.player.itemIndex = slot;
                                        this.slotSelected[slot] = true;
                                        break;
                                    case 5:
                                        this.player.activeItem = 2;
                                        this.player.throwIndex = 0;
                                        this.slotSelected[this.player.itemIndex] = false;
                                        this.player.itemIndex = slot;
                                        this.slotSelected[slot] = true;
                                        break;
                                }
                            }
                            this.slotTouched[slot] = false;
                        }
                    }
                    // Ending tracking makes later moves fail the activePointer >= 0 check until
                    // the next down.
                    this.activePointer = -1;
                    return;
                }
                // An up from another pointer leaves all pressed state as it was.
                return;
            }
            case 2: {
                // Moves are handled only while a pointer is tracked and its id is below the
                // current pointer count; findPointerIndex then maps the id to an index.
                if (this.activePointer < touchCount && this.activePointer >= 0) {
                    int pointerIndex;
                    try {
                        pointerIndex = ev.findPointerIndex(this.activePointer);
                    } catch (IllegalArgumentException iae) {
                        return;
                    }
                    // -1 when the tracked finger has already been lifted
                    if (pointerIndex < 0) {
                        return;
                    }
                    float rawX = ev.getX(pointerIndex);
                    float rawY = ev.getY(pointerIndex);
                    float x = normalizeX(rawX, this.offsetX, this.scaleX);
                    float y = normalizeY(rawY, this.offsetY, this.scaleY);
                    for (int i = 0; i < this.buttons.count; i++) {
                        HudButton button = this.buttons.buttons[i];
                        if (x > button.bounds.left && x < button.bounds.right && y > button.bounds.top && y < button.bounds.bottom) {
                            // Entering a button sets 1 unless it is pressed; leaving sets 0 unless
                            // it is at 3. A pressed button dragged off thus drops to 0, and
                            // dragging back only gives 1, so its release no longer fires.
                            if (button.buttonState != 2) {
                                button.buttonState = 1;
                            }
                        } else if (button.buttonState != 3) {
                            button.buttonState = 0;
                        }
                    }
                    // Arrows are disarmed when the finger leaves them and never re-armed by a
                    // move; slot flags are not touched here, since the up re-checks the slot
                    // bounds.
                    if (!(x > 475.0f && y > 187.0f && x < 539.0f && y < 251.0f)) {
                        this.leftPressed = 0;
                    }
                    if (x > 958.0f && y > 187.0f && x < 1022.0f && y < 251.0f) {
                        return;
                    }
                    this.rightPressed = 0;
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Sets flag 2 on the view when active and clears it otherwise, and replaces the player that
     * draw and onTouchEvent read.
     */
    public final void bindState(boolean active, PlayerCharacter player) {
        if (active) {
            this.view.addFlags(2);
        } else {
            this.view.removeFlags(2);
        }
        this.player = player;
    }
}
