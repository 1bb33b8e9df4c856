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
	public void onKnockback(GameObject impulseGiver, GameObject impulseReceiver) 
	{
		// Pickups with state 2048 have already been collected
		if (!impulseGiver.hasState(2048))
		{
			// An enemy takes stamina and mana pickups
			if (impulseReceiver.hasState(16))
			{
				Character character = (Character)impulseReceiver;
				if (impulseGiver.stage.modelPath.contains("models/stamina.M3D"))
				{
					// An enemy clamps to its maximum and discards any excess, yet the pickup is
					// consumed even at full value.
					if (character.stamina < character.maxStamina)
					{
						character.stamina += impulseGiver.velocity.values[0];
						if (character.stamina > character.maxStamina)
						{
							character.stamina = character.maxStamina;
						}
					}
					impulseGiver.stage.setMode(2);
					impulseGiver.addState(2048);
					view.soundPlayer.play(28);
				}
				else if (impulseGiver.stage.modelPath.contains("models/mana.M3D"))
				{
					if (character.mana < character.maxMana)
					{
						character.mana += impulseGiver.velocity.values[0];
						if (character.mana > character.maxMana)
						{
							character.mana = character.maxMana;
						}
					}
					impulseGiver.stage.setMode(2);
					impulseGiver.addState(2048);
					view.soundPlayer.play(28);
				}
			}
			else if (impulseReceiver == view.player)
			{
				Player player = view.player;
				if (impulseGiver.stage.modelPath.contains("models/stamina.M3D"))
				{
					// At full stamina the pickup is stored in the inventory
					if (!(player.stamina < player.maxStamina))
					{
						boolean success = false;
						for (int j = 0; j < player.inventory.size; j++)
						{
							// At full stamina the amount is added to the first item of type 2, not
							// type 1 as when overflowing.
							if (player.inventory.items[j].pickupType == 2)
							{
								player.inventory.items[j].velocity.setValue(player.inventory.items[j].velocity.values[0] + impulseGiver.velocity.values[0]);
								success = true;
								break;
							}
						}
						if (!success)
						{
							player.inventory.add(impulseGiver);
						}
					}
					else
					{
						boolean success = false;
						// The part above the maximum is stored in the inventory
						if (player.stamina + impulseGiver.velocity.values[0] > player.maxStamina)
						{
							for (int j = 0; j < player.inventory.size; j++)
							{
								if (player.inventory.items[j].pickupType == 1)
								{
									// The ternary binds around the whole sum, so the stored value
									// becomes the overflow alone, or 0, and the existing amount is
									// replaced rather than added to.
									player.inventory.items[j].velocity.setValue(
										(int)(player.inventory.items[j].velocity.values[0] 
										+ (impulseGiver.velocity.values[0] - (player.maxStamina - player.stamina)) > 0 ? impulseGiver.velocity.values[0] - (player.maxStamina - player.stamina) : 0)
									);
									success = true;
									break;
								}
							}
							if (!success)
							{
								// The pickup itself keeps only the overflow, e.g. value 30 with 80
								// of 100 stamina stores 10; nothing is stored when there is no
								// overflow.
								impulseGiver.velocity.setValue((int)(impulseGiver.velocity.values[0] - (player.maxStamina - player.stamina) > 0 ? impulseGiver.velocity.values[0] - (player.maxStamina - player.stamina) : 0));
								if (impulseGiver.velocity.values[0] > 0)
								{
									player.inventory.add(impulseGiver);
								}
							}
							player.stamina = player.maxStamina;
						}
						else
						{
							player.stamina += impulseGiver.velocity.values[0];
						}
					}
					impulseGiver.stage.setMode(2);
					impulseGiver.addState(2048);
					view.soundPlayer.play(28);
				}
				else if (impulseGiver.stage.modelPath.contains("models/mana.M3D"))
				{
					// At full mana the pickup is stored in the inventory
					if (!(player.mana < player.maxMana))
					{
						boolean success = false;
						for (int j = 0; j < player.inventory.size; j++)
						{
							if (player.inventory.items[j].pickupType == 2)
							{
								player.inventory.items[j].velocity.setValue(player.inventory.items[j].velocity.values[0] + impulseGiver.velocity.values[0]);
								success = true;
								break;
							}
						}
						if (!success)
						{
							player.inventory.add(impulseGiver);
						}
					}
					else
					{
						boolean success = false;
						// The part above the maximum is stored in the inventory
						if (player.mana + impulseGiver.velocity.values[0] > player.maxMana)
						{
							for (int j = 0; j < player.inventory.size; j++)
							{
								if (player.inventory.items[j].pickupType == 2)
								{
									// Same precedence as the stamina case: the existing type 2
									// amount is replaced by the overflow or by 0; the missing mana
									// is truncated to int first.
									player.inventory.items[j].velocity.setValue(player.inventory.items[j].velocity.values[0]
										+ (impulseGiver.velocity.values[0] - (int)(player.maxMana - player.mana)) > 0 ? impulseGiver.velocity.values[0] - (int)(player.maxMana - player.mana) : 0);
									success = true;
									break;
								}
							}
							if (!success)
							{
								impulseGiver.velocity.setValue((int)(impulseGiver.velocity.values[0] - ((int)(player.maxMana - player.mana)) > 0 ? impulseGiver.velocity.values[0] - ((int)(player.maxMana - player.mana)) : 0));
								if (impulseGiver.velocity.values[0] > 0)
									player.inventory.add(impulseGiver);
							}
							player.mana = player.maxMana;
						}
						else
						{
							player.mana += impulseGiver.velocity.values[0];
						}
					}
					impulseGiver.stage.setMode(2);
					impulseGiver.addState(2048);
					view.soundPlayer.play(28);
				}
				else if (impulseGiver.stage.modelPath.contains("models/key.M3D"))
				{
					player.inventory.add(impulseGiver);
					impulseGiver.stage.setMode(2);
					impulseGiver.addState(2048);
					view.soundPlayer.play(28);
				}
				else if (impulseGiver.stage.modelPath.contains("models/supply.M3D"))
				{
					// Supplies add fixed amounts to slots 0, 1 and 2 and copy each new total into
					// the matching button's value.
					player.supplies.items[0].amount += 50;
					view.playerLeft.velocity.setValue(player.supplies.items[0].amount);
					player.supplies.items[1].amount += 10;
					view.playerRight.velocity.setValue(player.supplies.items[1].amount);
					player.supplies.items[2].amount += 5;
					view.playerBack.velocity.setValue(player.supplies.items[2].amount);
					impulseGiver.stage.setMode(2);
					impulseGiver.addState(2048);
					view.soundPlayer.play(28);
				}
				// Power-ups raise a maximum by 5 percent
				else if (impulseGiver.stage.modelPath.contains("models/powerup_man.M3D"))
				{
					player.money += impulseGiver.money;
					// Raising the maximum by 5 percent compounds: 100 becomes 105, then 110.25.
					player.maxMana += player.maxMana/100f*5f;
					player.mana = player.maxMana;
					view.textPaint.setColor(0xFFFEFE00);
					view.updateGameOverScreen(40f, Paint.Align.CENTER);
					view.gameInfo.drawText("" + view.getResources().getString(R.string.powerup), view.gameInfo.width/2, view.gameInfo.height/2 - view.gameInfo.height/4, view.textPaint);
					view.gameInfo.show();
					impulseGiver.stage.setMode(2);
					impulseGiver.addState(2048);
					view.soundPlayer.play(28);
				}
				else if (impulseGiver.stage.modelPath.contains("models/powerup_sta.M3D"))
				{
					player.money += impulseGiver.money;
					player.maxStamina += player.maxStamina/100f*5f;
					player.stamina = player.maxStamina;
					view.textPaint.setColor(0xFFFEFE00);
					view.updateGameOverScreen(40f, Paint.Align.CENTER);
					view.gameInfo.drawText("" + view.getResources().getString(R.string.powerup), view.gameInfo.width/2, view.gameInfo.height/2 - view.gameInfo.height/4, view.textPaint);
					view.gameInfo.show();
					impulseGiver.stage.setMode(2);
					impulseGiver.addState(2048);
					view.soundPlayer.play(28);
				}
				else if (impulseGiver.stage.modelPath.contains("models/powerup_for.M3D"))
				{
					player.money += impulseGiver.money;
					player.force += player.force/100f*5f;
					view.textPaint.setColor(0xFFFEFE00);
					view.updateGameOverScreen(40f, Paint.Align.CENTER);
					view.gameInfo.drawText("" + view.getResources().getString(R.string.powerup), view.gameInfo.width/2, view.gameInfo.height/2 - view.gameInfo.height/4, view.textPaint);
					view.gameInfo.show();
					impulseGiver.stage.setMode(2);
					impulseGiver.addState(2048);
					view.soundPlayer.play(28);
				}
				else if (impulseGiver.stage.modelPath.contains("models/powerup_speed.M3D"))
				{
					player.money += impulseGiver.money;
					player.speed += player.speed/100f*5f;
					view.textPaint.setColor(0xFFFEFE00);
					view.updateGameOverScreen(40f, Paint.Align.CENTER);
					view.gameInfo.drawText("" + view.getResources().getString(R.string.powerup), view.gameInfo.width/2, view.gameInfo.height/2 - view.gameInfo.height/4, view.textPaint);
					view.gameInfo.show();
					impulseGiver.stage.setMode(2);
					impulseGiver.addState(2048);
					view.soundPlayer.play(28);
				}
				
				// A chest opens when the player carries the matching key
				else if (impulseGiver.stage.modelPath.contains("models/forziere.M3D"))
				{
					// Search the player's inventory for the matching key
					for (int j = 0; j < player.inventory.size; j++)
					{
						// The first inventory item with the chest's first value opens it and is
						// used up; without one the chest stays closed and is not marked collected.
						if (player.inventory.items[j].velocity.values[0] == impulseGiver.velocity.values[0])
						{
							impulseGiver.start();
							view.soundPlayer.play(impulseGiver.routeId, impulseGiver.stage.mesh.transform);
							player.inventory.removeAt(j);
							impulseGiver.addState(2048);
							view.soundPlayer.play(28);
							// Items spawn half a unit above the chest's position.
							view.spawnItems(impulseGiver.parent.label, -1, impulseGiver.stage.mesh.transform.elements[12],
									(float)(impulseGiver.stage.mesh.transform.elements[13] +0.5f), impulseGiver.stage.mesh.transform.elements[14], true);
							break;
						}
					}
				}
			}
			// Icons and status refresh after every collision with an uncollected pickup, even when
			// nothing was taken.
			view.drawMenuButtonIcons();
			view.statusHud.refresh(view.textPaint);
		}
	}
}
