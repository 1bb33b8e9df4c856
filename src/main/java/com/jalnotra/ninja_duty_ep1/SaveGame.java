/*
 * Saves and restores a game session as one private binary file, written with DataOutputStream and
 * read back with DataInputStream. saveGame writes a fixed header, then the checkpoint and camera,
 * the player, three inventory counts, every enemy and every pickup, with a count before each list.
 * loadGame reads the same fields in the same order and pushes them into the view, player, enemy
 * list and trap list. The format has no tags, so a field added to one method must be added at the
 * same place in the other. loadGame uses fileExists and, when no file exists yet, calls saveGame
 * first.
 */
package com.jalnotra.ninja_duty_ep1;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Holds only static helpers and keeps no state between calls.
 */
final class SaveGame {
    /**
     * Walks the names returned by context.fileList(), the app's private files, and stops at the
     * first exact, case-sensitive match. It returns false when the list is empty.
     */
    public static boolean fileExists(String szFilename, Context context)
    {
        boolean fileExists = false;
        String fileList[] = context.fileList();
        for (int i = 0; i < fileList.length; ++i)
        {
            if (fileList[i].equals(szFilename)) {
                fileExists = true;
                break;
            }
        }

        return fileExists;
    }

    /**
     * Restores camera, player, actors and pickups from the save. It returns false when the file
     * cannot be opened or ends early. If no file exists, it tries to write one from the current
     * state first.
     */
    public static boolean loadGame(String szFilename, final NinjaGLView view)
    {
        boolean bResult;
        // create a save file first if there is none yet
        if (!fileExists(szFilename, view.getContext()))
        {
            // saveGame can return without writing, for example when the player is in state 2 or 4
            // or health <= 0. Then openFileInput below throws FileNotFoundException and this method
            // returns false.
            saveGame(szFilename, view);
        }
        // Closing ds at the end of the inner block also closes is. Read errors, including
        // EOFException on a short file, go to the inner catch. Errors from opening the file go to
        // the outer ones.
        try (final FileInputStream is = view.getContext().openFileInput(szFilename))
        {
            // Starts as true and is cleared by whichever catch runs. Fields assigned before a
            // failing read keep their new values, so a short file leaves the view partly restored.
            bResult = true;
            try (final DataInputStream ds = new DataInputStream(is))
            {
                // skip the file header
                ds.skipBytes(64);

                // Each read must match the type and position of the matching write in saveGame.
                // One read out of order shifts every later value.
                view.lastCheckpointId = ds.readInt();

                view.renderer.cameraX = ds.readFloat();
                view.renderer.cameraY = ds.readFloat();
                view.renderer.cameraZ = ds.readFloat();
                view.renderer.targetX = ds.readFloat();
                view.renderer.targetY = ds.readFloat();
                view.renderer.targetZ = ds.readFloat();

                // Holds the saved player position here and is reused as scratch space for each
                // enemy below.
                final Vec3 position = new Vec3();
                position.x = ds.readFloat();
                position.y = ds.readFloat();
                position.z = ds.readFloat();

                // place on the x = 0 plane, slightly raised
                position.x = 0.0f;
                // A saved position of (3.0, 2.0, 5.0) becomes (0.0, 2.4, 5.0).
                position.y = position.y + 0.4f;

                // reset sprite flags
                view.player.setFlagsValue(0);

                // set sprite position
                view.player.health = ds.readFloat();
                view.player.energy = ds.readFloat();
                view.player.maxHealth = ds.readFloat();
                view.player.maxEnergy = ds.readFloat();
                view.player.damageScale = ds.readFloat();
                view.player.speedScaleBase = ds.readFloat();
                view.player.level = ds.readFloat();
                view.player.score = ds.readInt();
                // The saved state is set first, and changeState(4) is applied to the player after
                // the inventory is rebuilt.
                view.player.setState(ds.readInt());
                view.player.setFacingRight(ds.readBoolean());
                // rebuild the player's effect list
                view.player.inventory.count = 0;
                // The order shuriken, kunai, bomb fixes indices 0, 1 and 2. It must match the order in
                // which saveGame writes values.values[0] of each effect.
                view.player.inventory.add(view.shurikenItem);
                view.player.inventory.add(view.kunaiItem);
                view.player.inventory.add(view.bombItem);
                // The size is reset before add so each effect holds exactly one count, the one
                // read from the file.
                view.player.inventory.items[0].values.size = 0;
                view.player.inventory.items[0].values.add(ds.readInt());
                view.player.inventory.items[1].values.size = 0;
                view.player.inventory.items[1].values.add(ds.readInt());
                view.player.inventory.items[2].values.size = 0;
                view.player.inventory.items[2].values.add(ds.readInt());
                view.player.changeState(4);
                // The position is applied only after the state change, both to the selected bone's
                // matrix and to lastPosition, so both start at the same point.
                view.player.stage.selectedBone.worldMatrix.setTranslationVector(position);
                view.player.lastPosition.set(position);
                // Progress, speed and air time are zeroed rather than restored, so the player's
                // motion starts from rest.
                view.player.progress = 0.0f;
                view.player.prevProgress = 0.0f;
                view.player.horizontalSpeed = 0.0f;
                view.dialogueBox.removeFlags(2);
                view.player.body.category = 4;
                view.player.airTimer = 0.0f;

                // load actors
                view.enemy = null;
                // Indexes view.enemies.items by the saved count. The list must already hold at
                // least that many actors, in the order they were saved.
                int count = ds.readInt();
                for (int i = 0; i < count; i++)
                {
                    Character s = view.enemies.items[i];
                    position.x = ds.readFloat();
                    position.y = ds.readFloat();
                    position.z = ds.readFloat();

                    // Like the player, each enemy is put on the x = 0 plane, but without the 0.4
                    // lift.
                    position.x = 0.0f;
                    s.health = ds.readFloat();
                    s.energy = ds.readFloat();
                    s.score = ds.readInt();
                    s.speedScaleBase = ds.readFloat();
                    s.damageScale = ds.readFloat();
                    s.setState(ds.readInt());
                    s.setFlagsValue(ds.readInt());
                    // stateTicks, airTimer and horizontalSpeed are not in the file and are always
                    // reset.
                    s.stateTicks = 0;
                    s.actionState = ds.readInt();
                    s.progress = ds.readFloat();
                    s.prevProgress = ds.readFloat();
                    s.setFacingRight(ds.readBoolean());
                    s.startFrame = ds.readInt();
                    s.endFrame = ds.readInt();
                    s.takeOffFrame = ds.readInt();
                    s.body.category = ds.readInt();
                    s.baseReactionDelay = ds.readFloat();
                    s.reactionDelay = ds.readFloat();
                    s.baseRecoveryDelay = ds.readFloat();
                    s.recoveryDelay = ds.readFloat();
                    s.airTimer = 0.0f;
                    s.horizontalSpeed = 0.0f;
                    // An actor with health <= 0 is jumped to its last frame. With startFrame 10 and
                    // endFrame 30, progress becomes 20 and prevProgress 19.
                    if (s.health <= 0.0f)
                    {
                        s.progress = (s.endFrame - s.startFrame);
                        s.prevProgress = s.progress - 1.0f;
                    }
                    // Poses the stage from the restored or forced frame, then refreshes the body
                    // transforms.
                    s.stage.applyFrame(s.progress, s.prevProgress, s.startFrame);
                    s.body.updateTransforms();

                    if (s.isBoosted())
                    {
                        // When several actors are boosted, the last one in list order wins. When
                        // none is boosted, view.enemy stays null.
                        view.enemy = s;
                    }
                    s.resetVelocity();
                    // The translation is written after applyFrame and resetVelocity, so the saved
                    // position is what stays in the matrix.
                    s.stage.selectedBone.worldMatrix.setTranslationVector(position);
                    s.lastPosition.set(position);
                    s.stage.clearAllFlags(16);
                }

                // load pickups
                count = ds.readInt();
                for (int i = 0; i < count; i++)
                {
                    // Each pickup record holds an inventory flag, a kind, x/y/z, state fields, a
                    // value list, a matrix plus flags for each bone, and a path table when state
                    // 524288 is set.
                    final boolean bEffect = ds.readBoolean();
                    final float posX, posY, posZ;
                    final int spriteType = ds.readInt();

                    posX = ds.readFloat();
                    posY = ds.readFloat();
                    posZ = ds.readFloat();

                    // A missing pickup is spawned from its saved kind and position. This relies on
                    // spawnPickup appending to trapList so that items[i] exists on the next line.
                    // A key (kind 7) needs a ky tag; its value is replaced by the saved values below.
                    if (view.trapList.count <= i)
                    {
                        view.spawnPickup(spriteType == 7 ? "ky=0" : "", spriteType, posX, posY, posZ, false);
                    }

                    GameObject pSprite = view.trapList.items[i];

                    if (bEffect) {
                        // Marked pickups are appended after the three fixed items. The inventory
                        // therefore lists them from index 3 on, in trapList order.
                        view.player.inventory.add(pSprite);
                    }

                    pSprite.stage.stateIndex = ds.readInt();
                    pSprite.stage.stepIndex = ds.readInt();
                    pSprite.setState(ds.readInt());
                    pSprite.setFlagsValue(ds.readInt());
                    pSprite.stage.clearAllFlags(16);
                    pSprite.animStep = ds.readInt();
                    pSprite.segment = ds.readInt();
                    pSprite.active = ds.readBoolean();
                    int entryCount = ds.readInt();
                    // The list is cleared and refilled with exactly entryCount ints. A count of
                    // zero leaves it empty.
                    pSprite.values.size = 0;
                    for (int j = 0; j < entryCount; ++j)
                    {
                        pSprite.values.add(ds.readInt());
                    }

                    // The bone count is not stored; it comes from the object as it exists now.
                    // Each pickup must have the same number of bones as when saved, or the stream
                    // goes out of step.
                    for (int j = 0; j < pSprite.stage.bones.count; ++j)
                    {
                        final Matrix4 m = pSprite.stage.bones.items[j].worldMatrix;
                        // The 16 floats are read in index order 0 to 15 and overwrite the world
                        // matrix directly. The x/y/z read earlier is used only for spawning.
                        m.values[0] = ds.readFloat();
                        m.values[1] = ds.readFloat();
                        m.values[2] = ds.readFloat();
                        m.values[3] = ds.readFloat();
                        m.values[4] = ds.readFloat();
                        m.values[5] = ds.readFloat();
                        m.values[6] = ds.readFloat();
                        m.values[7] = ds.readFloat();
                        m.values[8] = ds.readFloat();
                        m.values[9] = ds.readFloat();
                        m.values[10] = ds.readFloat();
                        m.values[11] = ds.readFloat();
                        m.values[12] = ds.readFloat();
                        m.values[13] = ds.readFloat();
                        m.values[14] = ds.readFloat();
                        m.values[15] = ds.readFloat();
                        pSprite.stage.bones.items[j].flags = ds.readInt();
                    }

                    // Tests the state just read, so the path table is read exactly when saveGame
                    // wrote one. The cast requires the object to be a PathSprite.
                    if (pSprite.hasState(524288))
                    {
                        PathSprite p = (PathSprite)pSprite;
                        entryCount = ds.readInt();
                        // The cache is cleared first so only the saved keys remain. If a key
                        // appears twice, its later value wins.
                        p.pathCache.clear();
                        for (int j = 0; j < entryCount; j++)
                        {
                            String key = ds.readUTF();
                            int value = ds.readInt();
                            p.pathCache.put(key, value);
                        }
                    }
                }

                // Runs only after every record was read: the opaque list is emptied, the renderer
                // is reset, and the status HUD is redrawn with the restored values.
                view.renderer.opaqueObjects.count = 0;
                view.renderer.resetState();
                view.statusHud.renderFrame(view.paint);
                view.dialogueBox.removeFlags(2);
            } catch (IOException e) {
                e.printStackTrace();
                bResult = false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bResult = false;
        } catch (IOException e) {
            e.printStackTrace();
            bResult = false;
        }

        return bResult;
    }

    /**
     * Writes the current game state to the private file, replacing any existing file. It returns
     * false without writing while there is no player, or it is in state 2 or 4, or has health <= 0,
     * and false when a write fails.
     */
    public static boolean saveGame(String szFilename, final NinjaGLView view)
    {
        boolean bResult;
        // A missing player, or state 2 or 4, returns before the file is opened, so an existing
        // save stays unchanged.
        if (view.player == null || view.player.hasState(2) || view.player.hasState(4))
        {
            bResult = false;
        } else {
            if (view.player.health <= 0)
                return false;
            // MODE_PRIVATE replaces the previous contents. If a write fails midway, the file is
            // left shorter, and loadGame later returns false when it runs out of data.
            try (final FileOutputStream os = view.getContext().openFileOutput(szFilename, Context.MODE_PRIVATE))
            {
                bResult = true;
                try (final DataOutputStream ds = new DataOutputStream(os))
                {
                    // 64-byte file header
                    ds.writeBytes("Game Save File (c)2016 Jonathan Q Blackwood. All Rights Reserved");
                    // writeBytes keeps only the low byte of each character, so the header takes
                    // one byte per character. loadGame skips exactly 64 bytes, so the text must
                    // stay that length.
                    ds.writeInt(view.lastCheckpointId);
                    ds.writeFloat(view.renderer.cameraX);
                    ds.writeFloat(view.renderer.cameraY);
                    ds.writeFloat(view.renderer.cameraZ);
                    ds.writeFloat(view.renderer.targetX);
                    ds.writeFloat(view.renderer.targetY);
                    ds.writeFloat(view.renderer.targetZ);

                    final Vec3 position = new Vec3();
                    // write sprite position
                    view.player.stage.selectedBone.worldMatrix.getTranslation(position);
                    ds.writeFloat(position.x);
                    ds.writeFloat(position.y);
                    ds.writeFloat(position.z);
                    ds.writeFloat(view.player.health);
                    ds.writeFloat(view.player.energy);
                    ds.writeFloat(view.player.maxHealth);
                    ds.writeFloat(view.player.maxEnergy);
                    ds.writeFloat(view.player.damageScale);
                    ds.writeFloat(view.player.speedScaleBase);
                    ds.writeFloat(view.player.level);
                    ds.writeInt(view.player.score);
                    ds.writeInt(view.player.getState());
                    ds.writeBoolean(view.player.isFacingRight());

                    // write effects
                    ds.writeInt(view.player.inventory.items[0].values.values[0]);
                    ds.writeInt(view.player.inventory.items[1].values.values[0]);
                    ds.writeInt(view.player.inventory.items[2].values.values[0]);

                    // write actors
                    ds.writeInt(view.enemies.count);
                    for (int i = 0; i < view.enemies.count; i++)
                    {
                        Character s =  view.enemies.items[i];
                        s.stage.selectedBone.worldMatrix.getTranslation(position);
                        ds.writeFloat(position.x);
                        ds.writeFloat(position.y);
                        ds.writeFloat(position.z);
                        ds.writeFloat(s.health);
                        ds.writeFloat(s.energy);
                        ds.writeInt(s.score);
                        ds.writeFloat(s.speedScaleBase);
                        ds.writeFloat(s.damageScale);
                        ds.writeInt(s.getState());
                        ds.writeInt(s.getFlags());
                        ds.writeInt(s.actionState);
                        ds.writeFloat(s.progress);
                        ds.writeFloat(s.prevProgress);
                        ds.writeBoolean(s.isFacingRight());
                        ds.writeInt(s.startFrame);
                        ds.writeInt(s.endFrame);
                        ds.writeInt(s.takeOffFrame);
                        ds.writeInt(s.body.category);
                        ds.writeFloat(s.baseReactionDelay);
                        ds.writeFloat(s.reactionDelay);
                        ds.writeFloat(s.baseRecoveryDelay);
                        ds.writeFloat(s.recoveryDelay);
                    }

                    // write pickups
                    ds.writeInt(view.trapList.count);
                    for (int i = 0; i < view.trapList.count; i++)
                    {
                        GameObject pSprite = view.trapList.items[i];

                        // check if the sprite is in effects so we can initiate it on load
                        boolean bEffect = false;
                        // Compares by identity against every inventory entry, so only the same
                        // object counts.
                        for (int j = 0; j < view.player.inventory.count; j++)
                        {
                            if (pSprite == view.player.inventory.items[j])
                            {
                                bEffect = true;
                                break;
                            }
                        }
                        ds.writeBoolean(bEffect);
                        // The kind and the selected bone's translation (matrix entries 12, 13 and
                        // 14) are used at load only to spawn the pickup when it no longer exists.
                        ds.writeInt(pSprite.itemType);
                        ds.writeFloat(pSprite.stage.selectedBone.worldMatrix.values[12]);
                        ds.writeFloat(pSprite.stage.selectedBone.worldMatrix.values[13]);
                        ds.writeFloat(pSprite.stage.selectedBone.worldMatrix.values[14]);
                        ds.writeInt(pSprite.stage.stateIndex);
                        ds.writeInt(pSprite.stage.stepIndex);
                        ds.writeInt(pSprite.getState());
                        ds.writeInt(pSprite.getFlags());
                        ds.writeInt(pSprite.animStep);
                        ds.writeInt(pSprite.segment);
                        ds.writeBoolean(pSprite.active);

                        // The count comes first so load knows how many ints follow. An empty list
                        // writes just the 0.
                        ds.writeInt(pSprite.values.size);
                        for (int j = 0; j < pSprite.values.size; ++j)
                        {
                            ds.writeInt(pSprite.values.values[j]);
                        }

                        // No bone count is written; load uses the bone count of the object it
                        // already has.
                        for (int j = 0; j < pSprite.stage.bones.count; ++j)
                        {
                            final Matrix4 m = pSprite.stage.bones.items[j].worldMatrix;
                            ds.writeFloat(m.values[0]);
                            ds.writeFloat(m.values[1]);
                            ds.writeFloat(m.values[2]);
                            ds.writeFloat(m.values[3]);
                            ds.writeFloat(m.values[4]);
                            ds.writeFloat(m.values[5]);
                            ds.writeFloat(m.values[6]);
                            ds.writeFloat(m.values[7]);
                            ds.writeFloat(m.values[8]);
                            ds.writeFloat(m.values[9]);
                            ds.writeFloat(m.values[10]);
                            ds.writeFloat(m.values[11]);
                            ds.writeFloat(m.values[12]);
                            ds.writeFloat(m.values[13]);
                            ds.writeFloat(m.values[14]);
                            ds.writeFloat(m.values[15]);
                            ds.writeInt(pSprite.stage.bones.items[j].flags);
                        }

                        if (pSprite.hasState(524288))
                        {
                            PathSprite p = (PathSprite)pSprite;
                            // Writes the entry count, then each key and its int value, in entrySet
                            // order.
                            ds.writeInt(p.pathCache.entrySet().size());
                            for (int j = 0; j < p.pathCache.entrySet().size(); j++)
                            {
                                Map.Entry<String, Integer> kv = (Map.Entry<String, Integer>)p.pathCache.entrySet().toArray()[j];
                                // writeUTF throws an IOException for a key longer than 65535
                                // encoded bytes. That ends the save with false and leaves a
                                // partial file.
                                ds.writeUTF(kv.getKey());
                                ds.writeInt(kv.getValue());
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    bResult = false;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                bResult = false;
            } catch (IOException e) {
                e.printStackTrace();
                bResult = false;
            }
        }

        // True only when every write finished and the streams closed without an IOException.
        return bResult;
    }
}
