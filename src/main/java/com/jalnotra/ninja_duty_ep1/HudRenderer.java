/*
 * Paints the heads-up display onto a canvas texture: a centred title, the player's health and
 * energy bars with score, level and throwing icon, and, when an enemy is focused, that enemy's
 * bars, name, level and item icons. The view's shared healthBarBounds and energyBarBounds
 * rectangles are rewritten several times per call. They are set at full width, then scaled to
 * current values for the fill, then restored to full width for the outline, then moved to the
 * right third for the enemy. After draw returns they keep whichever state was set last, which is
 * the enemy's full-width bars when an enemy is present.
 */
package com.jalnotra.ninja_duty_ep1;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

// CanvasRenderer implementation: Renders the menu title and the player and enemy status panels
// on the heads-up display.
final class HudRenderer
implements CanvasRenderer
{
	final NinjaGLView view;		// reference to the parent view
	
	HudRenderer(NinjaGLView v)
	{
		view = v;
	}

	@Override
	public void draw(CanvasTexture texture, Canvas c, Paint p, float width, float height) 
	{
		// Compute panels position and dimension
		view.healthBarBounds.left = 10;
		view.healthBarBounds.top = 5;
		// Each bar spans a third of the width, with health on top and energy ending just above
		// mid-height; for height 120, health runs from y 5 to 30 and energy from 35 to 45.
		view.healthBarBounds.right = view.healthBarBounds.left + width/3f;
		view.healthBarBounds.bottom = height/3f - 10;
		view.energyBarBounds.left = 10;
		view.energyBarBounds.top = height/3f - 5;
		view.energyBarBounds.right = view.energyBarBounds.left + width/3f;
		view.energyBarBounds.bottom = height/2f - 15;
		
		
		// Draw the menu title, filled and then outlined
		p.setAntiAlias(true);
		p.setTypeface(view.boldTypeface);
		p.setTextAlign(Paint.Align.CENTER);
		p.setStyle(Paint.Style.FILL);
		p.setTextSize(36f);
		p.setColor(0xFFAFAF00);
		// The baseline at y 36 matches the 36-point text size, so the title sits against the top
		// edge, centred by Align.CENTER.
		c.drawText("MENU", (int)(0.5f*width), 36, p);
		// The same text is drawn a second time as a thin dark stroke to outline the filled
		// letters.
		p.setStyle(Paint.Style.STROKE);
		p.setColor(0xFF050505);
		p.setStrokeWidth(2);
		c.drawText("MENU", (int)(0.5f*width), 36, p);
		
		// Draw the status hud where applicable
		if (view.player != null)
		{
			// Player's panel: bar lengths follow the current values against their maximum
			p.setColor(0xFFCC3333);
			// Fill length is a third of the width scaled by current/maximum; for width 600,
			// maxHealth 100 and health 25, that gives 200/100*25 = 50 px. Without a player these
			// lines are skipped and the fills keep the full-width bounds set above.
			view.healthBarBounds.right = view.healthBarBounds.left + width/3f/view.player.maxHealth*view.player.health;
			view.energyBarBounds.right = view.energyBarBounds.left + width/3f/view.player.maxEnergy*view.player.energy;
			p.setTextSize(38f);
			p.setStrokeWidth(2);
			p.setColor(Color.YELLOW);
			p.setStyle(Paint.Style.FILL);
			// The icon's width is height - 5 - (height/2 - 5) = height/2, placed at x 0; for
			// height 120 the rectangle is (0, 50, 60, 115).
			view.moneySmallIcon.setBounds(0, (int)(height/2f - 10), (int)(height - 5 - (height/2f - 5)), (int)(height - 5));
			view.moneySmallIcon.draw(c);
			float moneyIconWidth = (height - 5 - (height/2f - 5));
			// The score starts after the icon plus 10 px, on a baseline equal to energy top +
			// energy bottom - 5; for height 120 that is (80, 75). It is drawn yellow filled, then
			// again as a dark stroke.
			InventoryHud.drawNumber(view.player.score, view.healthBarBounds.left + moneyIconWidth + 10, view.energyBarBounds.top + view.energyBarBounds.bottom - 5, c, p);
			p.setColor(0xFF050505);
			p.setStyle(Paint.Style.STROKE);
			InventoryHud.drawNumber(view.player.score, view.healthBarBounds.left + moneyIconWidth + 10, view.energyBarBounds.top + view.energyBarBounds.bottom - 5, c, p);
			
			// Draw the throwing icon to the right of the money amount
			view.throwingIcon.setBounds((int)(view.healthBarBounds.left + moneyIconWidth +  10) + 128, (int)(height/2f - 10), (int)(view.healthBarBounds.left + moneyIconWidth + 10) + 128 + (int)(height - 5 - (height/2f - 10)), (int)(height - 5));
			// The icon was placed 128 px right of the score's start and is height/2 + 5 wide,
			// sharing the money icon's vertical band.
			view.throwingIcon.draw(c);
		}
		
		// Draw the filled part of the status bars
		p.setColor(0xFFCC3333);
		p.setStyle(Paint.Style.FILL);
		// The shadow applies to both fills and the following outlines; it is cleared after the
		// outlines so the labels are drawn without it.
		p.setShadowLayer(5, 1, 1, 0xFF000000);
		p.setShader(view.playerHealthGradient);
		c.drawRoundRect(view.healthBarBounds, 5, 5, p);
		p.setColor(0xFF003399);
		p.setShader(view.playerEnergyGradient);
		c.drawRoundRect(view.energyBarBounds, 5, 5, p);
		// The shader is removed so the outline stroke uses the plain yellow color; otherwise the
		// gradient would paint it.
		p.setShader(null);
		
		// Draw the outline of the status bars at full length
		p.setStrokeWidth(2);
		p.setColor(0xFFFFFF00);
		p.setStyle(Paint.Style.STROKE);
		// Rights are restored to the full third so the outline marks each bar's maximum around the
		// partial fill.
		view.healthBarBounds.right = view.healthBarBounds.left + width/3f;
		view.energyBarBounds.right = view.energyBarBounds.left + width/3f;
		c.drawRoundRect(view.healthBarBounds, 5, 5, p);
		c.drawRoundRect(view.energyBarBounds, 5, 5, p);
		p.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
		
		// Draw the player's label and level
		p.setTypeface(view.normalTypeface);
		p.setTextAlign(Paint.Align.LEFT);
		p.setTextSize(24f);
		p.setColor(0xFFFEFEFE);
		if (view.player != null)
		{
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			// The label, the level word and the number run left to right, each x advanced by the
			// measured width of the previous text plus 10; measurements use the 24-point typeface
			// set just above, so these settings must come first.
			c.drawText(view.getContext().getResources().getString(R.string.player), view.healthBarBounds.left + 2, view.healthBarBounds.bottom - 5, p);
			c.drawText(view.getContext().getResources().getString(R.string.level), view.healthBarBounds.left + 2 + p.measureText(view.getContext().getResources().getString(R.string.player)) + 10, view.healthBarBounds.bottom - 5, p);
			InventoryHud.drawNumber((int)view.player.level, view.healthBarBounds.left + 2 + p.measureText(view.getContext().getResources().getString(R.string.player)) + 10 + p.measureText(view.getContext().getResources().getString(R.string.level)) + 10, view.healthBarBounds.bottom - 5, c, p);
		}
		
		// Draw the currently focused enemy's status
		if (view.enemy != null)
		{
			// Compute the new dimensions of the panels
			view.healthBarBounds.left = width/3f*2 - 10;
			view.healthBarBounds.right = view.healthBarBounds.left + width/3f/view.enemy.maxHealth*view.enemy.health;
			view.energyBarBounds.left = width/3f*2 - 10;
			view.energyBarBounds.right = view.energyBarBounds.left + width/3f/view.enemy.maxEnergy*view.enemy.energy;
			
			// Draw the filled part of the status bars
			p.setColor(0xFFCC3333);
			p.setStyle(Paint.Style.FILL);
			p.setShader(view.enemyHealthGradient);
			c.drawRoundRect(view.healthBarBounds, 5, 5, p);
			p.setColor(0xFF003399);
			p.setShader(view.enemyEnergyGradient);
			c.drawRoundRect(view.energyBarBounds, 5, 5, p);
			p.setShader(null);
			
			// Draw the outline of the status bars at full length
			p.setColor(0xFFFFFF00);
			p.setStyle(Paint.Style.STROKE);
			view.healthBarBounds.right = view.healthBarBounds.left + width/3f;
			view.energyBarBounds.right = view.energyBarBounds.left + width/3f;
			// The shadow is set only after the enemy fills, so here it falls on the outlines
			// alone.
			p.setShadowLayer(5, 1, 1, 0xFF000000);
			c.drawRoundRect(view.healthBarBounds, 5, 5, p);
			c.drawRoundRect(view.energyBarBounds, 5, 5, p);
			p.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
			
			// Draw the enemy's name and level
			p.setTextAlign(Paint.Align.LEFT);
			p.setTextSize(24f);
			p.setColor(0xFFFEFEFE);
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			// Text uses FILL_AND_STROKE with the stroke width of 2 still set from earlier.
			c.drawText(view.enemy.name, view.healthBarBounds.left + 2, view.healthBarBounds.bottom - 5, p);
			c.drawText(view.getContext().getResources().getString(R.string.level), view.healthBarBounds.left + 2 + p.measureText(view.enemy.name) + 10, view.healthBarBounds.bottom - 5, p);
			InventoryHud.drawNumber((int)view.enemy.level, view.healthBarBounds.left + 2 + p.measureText(view.enemy.name) + 10 + p.measureText(view.getContext().getResources().getString(R.string.level)) + 10, view.healthBarBounds.bottom - 5, c, p);
			// Draws keys and powers icons if exists
			if (view.enemy.parent.label.contains("ky"))
			{
				// Icons line up below the enemy bars at offsets 0, 128 and 256 from the energy
				// bar's left edge, each height/2 wide. The label tests are plain substring
				// matches.
				view.keyIcon.setBounds((int)view.energyBarBounds.left, (int)(height/2f - 10), (int)(view.energyBarBounds.left) + (int)(height - 5 - (height/2f - 5)), (int)(height - 5));
				view.keyIcon.draw(c);
			}
			if (view.enemy.parent.label.contains("sta"))
			{
				view.staminaIcon.setBounds((int)view.energyBarBounds.left + 128, (int)(height/2f - 10), (int)(view.energyBarBounds.left) + 128 + (int)(height - 5 - (height/2f - 5)), (int)(height - 5));
				view.staminaIcon.draw(c);
			}
			if (view.enemy.parent.label.contains("man"))
			{
				view.manaIcon.setBounds((int)view.energyBarBounds.left + 256, (int)(height/2f - 10), (int)(view.energyBarBounds.left) + 256 + (int)(height - 5 - (height/2f - 5)), (int)(height - 5));
				view.manaIcon.draw(c);
			}
		}
	}
}
