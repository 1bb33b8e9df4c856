/*
 * Applies a pickup's effect when something touches it, then retires the pickup with state 2048 so
 * later contacts skip it. A collector in state 16 only refills health or energy from stamina and
 * mana pickups, capped at its maximum. For the player, the pickup's model name picks the effect:
 * refills whose excess goes into an inventory stack, stored keys, ammo supplies, 5 percent
 * power-ups, or chests opened by an item with a matching value. Any uncollected pickup then
 * triggers a level-up check and a redraw of the status HUD, even when no name matched.
 */
package com.jalnotra.ninja_duty_ep1;

import android.graphics.Paint;

final class PickupCollisionHandler
implements KnockbackListener
{
	final NinjaGLView view;
	PickupCollisionHandler(NinjaGLView v)
	{
		view = v;
	}
	
	@Override
	public void onKnockback(GameObject pickup, GameObject collector) 
	{
		// Pickups with state 2048 have already been collected
		if (!pickup.hasState(2048))
		{
			// An enemy takes stamina and mana pickups
			if (collector.hasState(16))
			{
				// State 16 is taken to mark a Character; any other type would make this cast
				// throw.
				Character character = (Character)collector;
				if (pickup.stage.name.contains("models/stamina.M3D"))
				{
					// The value is clamped at the maximum and the rest is lost; health 90, max 100
					// and pickup 30 give 100.
					if (character.health < character.maxHealth)
					{
						character.health += pickup.values.values[0];
						if (character.health > character.maxHealth)
						{
							character.health = character.maxHealth;
						}
					}
					// Clearing stage flag 2 and adding state 2048 together retire the pickup; the
					// 2048 check at the top skips it afterwards.
					pickup.stage.clearAllFlags(2);
					pickup.addState(2048);
					view.soundPlayer.playSound(28);
				}
				else if (pickup.stage.name.contains("models/mana.M3D"))
				{
					if (character.energy < character.maxEnergy)
					{
						character.energy += pickup.values.values[0];
						if (character.energy > character.maxEnergy)
						{
							character.energy = character.maxEnergy;
						}
					}
					pickup.stage.clearAllFlags(2);
					pickup.addState(2048);
					view.soundPlayer.playSound(28);
				}
			}
			else if (collector == view.player)
			{
				PlayerCharacter player = view.player;
				if (pickup.stage.name.contains("models/stamina.M3D"))
				{
					// At full stamina the pickup is stored in the inventory
					if (!(player.health < player.maxHealth))
					{
						// At full health, the value is merged into the first inventory item of
						// type 1; if there is none, the pickup object itself joins the inventory.
						boolean success = false;
						for (int j = 0; j < player.inventory.count; j++)
						{
							if (player.inventory.items[j].itemType == 1)
							{
								player.inventory.items[j].values.setFirst(player.inventory.items[j].values.values[0] + pickup.values.values[0]);
								success = true;
								break;
							}
						}
						if (!success)
						{
							player.inventory.add(pickup);
						}
					}
					else
					{
						boolean success = false;
						// The part above the maximum is stored in the inventory
						if (player.health + pickup.values.values[0] > player.maxHealth)
						{
							// Overflow is the value minus the missing health; health 80, max 100
							// and pickup 30 put 20 into the stack. The conditional clamps a
							// negative overflow to 0.
							for (int j = 0; j < player.inventory.count; j++)
							{
								if (player.inventory.items[j].itemType == 1)
								{
									player.inventory.items[j].values.setFirst(
										(int)(player.inventory.items[j].values.values[0] 
										+ ((pickup.values.values[0] - (player.maxHealth - player.health)) > 0 ? pickup.values.values[0] - (player.maxHealth - player.health) : 0))
									);
									success = true;
									break;
								}
							}
							if (!success)
							{
								// Without a stack, the pickup's own value is shrunk to the
								// overflow before it is stored, so in the example the stored item
								// carries 20.
								pickup.values.setFirst((int)(pickup.values.values[0] - (player.maxHealth - player.health) > 0 ? pickup.values.values[0] - (player.maxHealth - player.health) : 0));
								if (pickup.values.values[0] > 0)
								{
									player.inventory.add(pickup);
								}
							}
							// Health is capped only after the overflow is computed, because those
							// formulas read the current health.
							player.health = player.maxHealth;
						}
						else
						{
							// The whole value fits below the maximum, so nothing is stored.
							player.health += pickup.values.values[0];
						}
					}
					pickup.stage.clearAllFlags(2);
					pickup.addState(2048);
					view.soundPlayer.playSound(28);
				}
				else if (pickup.stage.name.contains("models/mana.M3D"))
				{
					// At full mana the pickup is stored in the inventory
					if (!(player.energy < player.maxEnergy))
					{
						// Mana follows the stamina rules, using item type 2 for its stack.
						boolean success = false;
						for (int j = 0; j < player.inventory.count; j++)
						{
							if (player.inventory.items[j].itemType == 2)
							{
								player.inventory.items[j].values.setFirst(player.inventory.items[j].values.values[0] + pickup.values.values[0]);
								success = true;
								break;
							}
						}
						if (!success)
						{
							player.inventory.add(pickup);
						}
					}
					else
					{
						boolean success = false;
						// The part above the maximum is stored in the inventory
						if (player.energy + pickup.values.values[0] > player.maxEnergy)
						{
							for (int j = 0; j < player.inventory.count; j++)
							{
								if (player.inventory.items[j].itemType == 2)
								{
									// The missing mana is truncated to int first.
									player.inventory.items[j].values.setFirst(player.inventory.items[j].values.values[0]
										+ ((pickup.values.values[0] - (int)(player.maxEnergy - player.energy)) > 0 ? pickup.values.values[0] - (int)(player.maxEnergy - player.energy) : 0));
									success = true;
									break;
								}
							}
							if (!success)
							{
								// The overflow is computed with the same truncated missing mana,
								// and the pickup is stored only if something is left.
								pickup.values.setFirst((int)(pickup.values.values[0] - ((int)(player.maxEnergy - player.energy)) > 0 ? pickup.values.values[0] - ((int)(player.maxEnergy - player.energy)) : 0));
								if (pickup.values.values[0] > 0)
									player.inventory.add(pickup);
							}
							player.energy = player.maxEnergy;
						}
						else
						{
							player.energy += pickup.values.values[0];
						}
					}
					pickup.stage.clearAllFlags(2);
					pickup.addState(2048);
					view.soundPlayer.playSound(28);
				}
				else if (pickup.stage.name.contains("models/key.M3D"))
				{
					// The key is stored whole; its first value is what chests compare against.
					player.inventory.add(pickup);
					pickup.stage.clearAllFlags(2);
					pickup.addState(2048);
					view.soundPlayer.playSound(28);
				}
				else if (pickup.stage.name.contains("models/supply.M3D"))
				{
					// Fixed ammo is added to the three slots and copied into the view's matching
					// items; for example, slot 0 goes from 20 to 70.
					player.slots.slots[0].count += 50;
					view.shurikenItem.values.setFirst(player.slots.slots[0].count);
					player.slots.slots[1].count += 10;
					view.kunaiItem.values.setFirst(player.slots.slots[1].count);
					player.slots.slots[2].count += 5;
					view.bombItem.values.setFirst(player.slots.slots[2].count);
					pickup.stage.clearAllFlags(2);
					pickup.addState(2048);
					view.soundPlayer.playSound(28);
				}
				// Power-ups raise a maximum by 5 percent
				else if (pickup.stage.name.contains("models/powerup_man.M3D"))
				{
					player.score += pickup.score;
					// The maximum grows by 5 percent of its current value, compounding (100, 105,
					// 110.25), and energy is refilled to the new maximum.
					player.maxEnergy += player.maxEnergy/100f*5f;
					player.energy = player.maxEnergy;
					view.paint.setColor(0xFFFEFE00);
					view.setTextStyle(40f, Paint.Align.CENTER);
					// The message is centred horizontally, a quarter of the box height above its
					// middle, using the color and text style set just before.
					view.dialogueBox.drawText("" + view.getResources().getString(R.string.powerup), view.dialogueBox.width/2, view.dialogueBox.height/2 - view.dialogueBox.height/4, view.paint);
					view.dialogueBox.reset();
					pickup.stage.clearAllFlags(2);
					pickup.addState(2048);
					view.soundPlayer.playSound(28);
				}
				else if (pickup.stage.name.contains("models/powerup_sta.M3D"))
				{
					player.score += pickup.score;
					player.maxHealth += player.maxHealth/100f*5f;
					player.health = player.maxHealth;
					view.paint.setColor(0xFFFEFE00);
					view.setTextStyle(40f, Paint.Align.CENTER);
					view.dialogueBox.drawText("" + view.getResources().getString(R.string.powerup), view.dialogueBox.width/2, view.dialogueBox.height/2 - view.dialogueBox.height/4, view.paint);
					view.dialogueBox.reset();
					pickup.stage.clearAllFlags(2);
					pickup.addState(2048);
					view.soundPlayer.playSound(28);
				}
				else if (pickup.stage.name.contains("models/powerup_for.M3D"))
				{
					player.score += pickup.score;
					// Damage and speed power-ups compound the same way but refill nothing.
					player.damageScale += player.damageScale/100f*5f;
					view.paint.setColor(0xFFFEFE00);
					view.setTextStyle(40f, Paint.Align.CENTER);
					view.dialogueBox.drawText("" + view.getResources().getString(R.string.powerup), view.dialogueBox.width/2, view.dialogueBox.height/2 - view.dialogueBox.height/4, view.paint);
					view.dialogueBox.reset();
					pickup.stage.clearAllFlags(2);
					pickup.addState(2048);
					view.soundPlayer.playSound(28);
				}
				else if (pickup.stage.name.contains("models/powerup_speed.M3D"))
				{
					player.score += pickup.score;
					player.speedScaleBase += player.speedScaleBase/100f*5f;
					view.paint.setColor(0xFFFEFE00);
					view.setTextStyle(40f, Paint.Align.CENTER);
					view.dialogueBox.drawText("" + view.getResources().getString(R.string.powerup), view.dialogueBox.width/2, view.dialogueBox.height/2 - view.dialogueBox.height/4, view.paint);
					view.dialogueBox.reset();
					pickup.stage.clearAllFlags(2);
					pickup.addState(2048);
					view.soundPlayer.playSound(28);
				}
				
				// A chest opens when the player carries the matching key
				else if (pickup.stage.name.contains("models/forziere.M3D"))
				{
					// Search the player's inventory for the matching key
					for (int j = 0; j < player.inventory.count; j++)
					{
						// Any inventory item whose first value equals the chest's counts as its
						// key; the item type is not checked.
						if (player.inventory.items[j].values.values[0] == pickup.values.values[0])
						{
							pickup.start();
							view.soundPlayer.playAt(pickup.routeId, pickup.stage.selectedBone.worldMatrix);
							// break ensures only one matching item is consumed. Without a match
							// the chest is left unchanged, so a later contact tries again.
							player.inventory.removeAt(j);
							pickup.addState(2048);
							view.soundPlayer.playSound(28);
							// The contents are spawned from the chest's label at its world
							// translation (matrix elements 12 to 14), raised 0.5 on y.
							view.spawnPickup(pickup.parent.label, -1, pickup.stage.selectedBone.worldMatrix.values[12],
									pickup.stage.selectedBone.worldMatrix.values[13] +0.5f, pickup.stage.selectedBone.worldMatrix.values[14], true);
							break;
						}
					}
				}
			}
			// This also runs for unmatched model names and for collectors that are neither the
			// player nor in state 16.
			view.checkLevelUp();
			view.statusHud.renderFrame(view.paint);
		}
	}
}
