package com.jalnotra.ninja_duty_ep1;

import android.graphics.Paint;

final class SpriteCollisionHandler
implements ComboListener
{
	final NinjaGLView view;
	SpriteCollisionHandler(NinjaGLView v)
	{
		view = v;
	}
	
	@Override
	public void onCombo(GameObject touched, GameObject toucher) 
	{
		// Only objects touched by the player are handled
		if (toucher == view.player)
		{
			// Objects with state 16384 are switched on and off
			if (touched.hasState(16384))
			{
				// A non-empty value list means the object needs an inventory item whose first
				// value equals its own first value.
				if (touched.values.size != 0)
				{
					// A matching inventory item is needed to switch the object and is used up
					for (int j = 0; j < view.player.inventory.count; j++)
					{
						if (view.player.inventory.items[j].values.values[0] == touched.values.values[0])
						{
							// Segment 1 is shown when state 4096 is being cleared and segment 0
							// when it is being set, so the segment tracks the new state.
							touched.setSegment(touched.hasState(4096) ? 1 : 0);
							view.soundPlayer.playAt(touched.routeId, touched.stage.selectedBone.worldMatrix);
							if (touched.hasState(4096))
							{
								touched.clearState(4096);
							}
							else
								touched.addState(4096);
							view.player.inventory.removeAt(j);
							return;
						}
					}
					// Without a matching item nothing changes, and the branch for objects that
					// need no item is not reached.
					return;
				}
				// Objects without a required item switch unless disabled or active
				if (!touched.hasState(256) && !touched.active)
				{
					touched.setSegment(touched.hasState(4096) ? 1 : 0);
					view.soundPlayer.playAt(touched.routeId, touched.stage.selectedBone.worldMatrix);
					if (touched.hasState(4096))
						touched.clearState(4096);
					else
						touched.addState(4096);
					// A label with a sequence tag triggers that sequence once state 4096 is cleared
					if (touched.parent.label.contains("seq") && !touched.hasState(4096))
					{
						// Throws NumberFormatException if the text after the tag is not an
						// integer.
						int seqNum = Integer.parseInt(TagParser.getValue("seq", touched.parent.label));
						view.stageRunner.startStage(seqNum);
					}
				}
			}
			// Objects with state 8192 are buttons, used while the player is in state 16
			else if (touched.hasState(8192))
			{
				if (view.player.actionState == 16)
				{
					// Align the player with the button on the z axis
					view.player.stage.selectedBone.worldMatrix.values[14] = touched.stage.selectedBone.worldMatrix.values[14];
					if (touched.hasState(4096))
					{
						touched.setSegment(1);
						touched.clearState(4096);
						view.player.enterState(116);
						view.soundPlayer.playSound(40);
					}
					else
					{
						touched.setSegment(0);
						touched.addState(4096);
						view.player.enterState(115);
						view.soundPlayer.playSound(40);
					}
					
					// If the button opens a trapdoor
					if (touched.parent.label.contains("Bt"))
					{
						// Check all traps on the current map
						for (int j = 0; j < view.trapList.count; j++)
						{
							// Find a trapdoor
							if (view.trapList.items[j].stage.name.contains("models/trap_botola.M3D"))
							{
								// A trap is linked when its first value matches one of the button's values
								for (int i = 0; i < touched.values.size; i++)
								{
									// Each linked trap toggles once for every button value that
									// matches it, so a duplicate value toggles it back.
									if (view.trapList.items[j].values.values[0] == touched.values.values[i])
									{
										if (view.trapList.items[j].hasState(4096))
										{
											view.soundPlayer.playAt(41, view.trapList.items[j].stage.selectedBone.worldMatrix);
											view.trapList.items[j].setSegment(1);
											view.trapList.items[j].clearState(4096);
										}
										else
										{
											view.soundPlayer.playAt(42, view.trapList.items[j].stage.selectedBone.worldMatrix);
											view.trapList.items[j].setSegment(0);
											view.trapList.items[j].addState(4096);
										}
									}
								}
							}
						}
					}
					
					// If the button opens a gate
					else if (touched.parent.label.contains("Can"))
					{
						// Check all traps on the current map
						for (int j = 0; j < view.trapList.count; j++)
						{
							// Find a gate
							if (view.trapList.items[j].stage.name.contains("models/cancello.M3D"))
							{
								// A trap is linked when its first value matches one of the button's values
								for (int i = 0; i < touched.values.size; i++)
								{
									if (view.trapList.items[j].values.values[0] == touched.values.values[i])
									{
										if (view.trapList.items[j].hasState(4096))
										{
											view.trapList.items[j].setSegment(1);
											view.trapList.items[j].clearState(4096);
										}
										else
										{
											view.trapList.items[j].setSegment(0);
											view.trapList.items[j].addState(4096);
										}
									}
								}
							}
						}
					}
					
					// If the button opens a vertical door
					else if (touched.parent.label.contains("Vd"))
					{
						// Check all traps on the current map
						for (int j = 0; j < view.trapList.count; j++)
						{
							// Find a vertical door
							if (view.trapList.items[j].stage.name.contains("models/trap_verticaldoor.M3D"))
							{
								// A trap is linked when its first value matches one of the button's values
								for (int i = 0; i < touched.values.size; i++)
								{
									if (view.trapList.items[j].values.values[0] == touched.values.values[i])
									{
										if (view.trapList.items[j].hasState(4096))
										{
											view.soundPlayer.playAt(43, view.trapList.items[j].stage.selectedBone.worldMatrix);
											view.trapList.items[j].setSegment(1);
											view.trapList.items[j].clearState(4096);
											// The door camera is set up on both opening and
											// closing the door.
											view.setupDoorCamera(touched);
										}
										else
										{
											view.soundPlayer.playAt(43, view.trapList.items[j].stage.selectedBone.worldMatrix);
											view.trapList.items[j].setSegment(0);
											view.trapList.items[j].addState(4096);
											view.setupDoorCamera(touched);
										}
									}
								}
							}
						}
					}
				}
			}
			// The object is a checkpoint
			else if (touched.hasState(262144))
			{
				// Reaching the same checkpoint again does nothing
				if (view.lastCheckpointId == touched.values.values[0])
					return;
				
				new SaveGame();
				// The id is stored before saving so that the saved game records this checkpoint.
				view.lastCheckpointId = touched.values.values[0];
				SaveGame.saveGame("Checkpoint", view.self);
				view.paint.setColor(0xFFFEFE00);
				view.setTextStyle(60f, Paint.Align.CENTER);
				view.dialogueBox.drawText("" + view.getResources().getString(R.string.checkpoint), view.dialogueBox.width/2, view.dialogueBox.height/2 - view.dialogueBox.height/4, view.paint);
				view.dialogueBox.reset();
				view.showDialog(touched.values.values[0]);
			}
		}
	}
}
