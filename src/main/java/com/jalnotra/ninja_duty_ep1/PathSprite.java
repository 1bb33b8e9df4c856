/*
 * Moves each registered follower, a bone paired with a frame range, along that bone's clip keys
 * over time, and writes the resulting pose into the bone's world matrix. advance does this only
 * while the stage's selected bone has flags 2 and 16. Each active follower's time grows by speed
 * times elapsedTime, and the keys around both ends of the window covered this frame are
 * interpolated, using the stage's Skeleton fields as scratch space. addFollower registers
 * followers and startFollower switches one on; a follower whose time passes its range is reset and
 * switched off.
 */
package com.jalnotra.ninja_duty_ep1;

import java.util.HashMap;

/**
 * GameObject that moves followers along animation clips by time windows when its stage's bone has
 * flags 2 and 16.
 */
public final class PathSprite extends GameObject
{
  
  public final HashMap pathCache= new HashMap(10);
  /**
   * Follower records; advance only touches entries with active set, and both addFollower and
   * startFollower work in insertion order.
   */
  private final ElementList followers= new ElementList();
  
  PathSprite()
  {
    super.addState(524288);
    
    followers.count= 0;
    pathCache.clear();
  }
  
  /**
   * The first follower that runs past its range returns from the whole call, so followers after it
   * in the list skip this frame.
   */
  @Override
  public final void advance(final double elapsedTime, final double updateFactor)
  {
    if
    (
      (
        stage != null
      ) &&
      (
        (
          stage.selectedBone.hasFlag(2)
        ) &&
        (
          stage.selectedBone.hasFlag(16)
        )
      )
    )
    {
      for(int i= 0; i < followers.count; i+= 1)
      {
        if(followers.items[i].active)
        {
          // previousTime keeps the previous time, so the window covers the time passed during this
          // frame.
          followers.items[i].previousTime= followers.items[i].time;
          
          followers.items[i].time+= speed * elapsedTime;
          
          // A follower stops after reaching endFrame minus startFrame. Example: startFrame 10,
          // endFrame 40 stops when time reaches 30.
          if(followers.items[i].time + followers.items[i].startFrame >= followers.items[i].endFrame)
          {
            followers.items[i].time= 0;
            followers.items[i].previousTime= 0;
            
            followers.items[i].active= false;
            
            if(super.hasFlag(16384))
            {
              super.addState(256);
            }
            
            // Finishing copies the stage bone's local matrix into its world matrix, dropping the
            // motion this follower built up.
            this.stage.selectedBone.worldMatrix.copyFrom(this.stage.selectedBone.localMatrix);
            
            return;
          }
          else
          {
            // rig's fields are shared scratch values, overwritten by every follower update.
            final Skeleton rig= stage;
            final Mesh bone= followers.items[i].bone;
            
            // timeA is the earlier and timeB the later end of the window, both shifted by
            // startFrame as a clip time offset.
            final float timeA= followers.items[i].time < followers.items[i].previousTime ? followers.items[i].time + followers.items[i].startFrame : followers.items[i].previousTime + followers.items[i].startFrame;
            final float timeB= followers.items[i].time < followers.items[i].previousTime ? followers.items[i].previousTime + followers.items[i].startFrame : followers.items[i].time + followers.items[i].startFrame;
            
            final Effect clip= bone.effect;
            
            // frameLookup gives a starting frame for a whole-second time; times past the table
            // start from frame 0. The k-1 reads below need the first later frame to be at index 1
            // or above.
            for(int k= clip.frameIndex.length > Math.floor(timeB) ? clip.frameIndex[(int) Math.floor(timeB)] : 0; k < clip.keys.length; k+= 1)
            {
              // The first key later than timeB closes the segment and key k-1 opens it; the break
              // below means only that one segment is used per follower per frame.
              if(clip.keys[k].time > timeB)
              {
                if(bone.owner == null)
                {
                  // Fraction of the segment reached at timeB. Example: keys at 1.0 and 2.0 with
                  // timeB 1.5 give 0.5.
                  rig.blendFactor= (timeB - clip.keys[k - 1].time) / (clip.keys[k].time - clip.keys[k - 1].time);
                  
                  rig.startRotation.setFrom(clip.keys[k - 1].rotation);
                  rig.endRotation.setFrom(clip.keys[k].rotation);
                  
                  // Rotation is slerped between the two keys, turned into interpMatrix and
                  // combined with the bone's local matrix into rig.localMatrix.
                  rig.blendedRotation.slerp(rig.startRotation, rig.endRotation, rig.blendFactor);
                  
                  rig.blendedRotation.toMatrix(rig.interpMatrix);
                  
                  Matrix4.multiply(rig.localMatrix, bone.localMatrix, rig.interpMatrix);
                  
                  // Walks back from k to the segment holding timeA, stopping at index 1 so
                  // timeAFrame - 1 stays in range. Example: keys at 0, 1, 2, 3 with k 3 and timeA
                  // 1.2: key 2 is later than 1.2 and key 1 is not, so timeAFrame is 2 and timeMix
                  // is 0.2.
                  int timeAFrame= k;
                  
                  while(timeAFrame > 1)
                  {
                    if(clip.keys[timeAFrame - 1].time <= timeA)
                    {
                      break;
                    }
                    
                    timeAFrame-= 1;
                  }
                  
                  final float timeMix= (timeA - clip.keys[timeAFrame - 1].time) / (clip.keys[timeAFrame].time - clip.keys[timeAFrame - 1].time);
                  
                  // Positions at timeA and timeB are interpolated, then subtract combines them
                  // into blendedPosition, which becomes the translation of rig.localMatrix.
                  Vec3.lerp(rig.startPosition, timeMix, clip.keys[timeAFrame - 1].position, clip.keys[timeAFrame].position);
                  
                  Vec3.lerp(rig.blendedPosition, rig.blendFactor, clip.keys[k - 1].position, clip.keys[k].position);
                  
                  rig.blendedPosition.subtract(rig.blendedPosition, rig.startPosition);
                  
                  // Average of the value curve at both window ends, plus animState.y. Example: 0.2
                  // at timeA and 0.6 at timeB give 0.4 plus animState.y.
                  rig.blendedValue= 0.5f * (Vec3.cosineLerp(timeMix, clip.keys[timeAFrame - 1].value, clip.keys[timeAFrame].value) + Vec3.cosineLerp(rig.blendFactor, clip.keys[k - 1].value, clip.keys[k].value)) + bone.animState.y;
                  
                  rig.localMatrix.setTranslationVector(rig.blendedPosition);
                  
                  // Rotations about Z, Y and X alternate between tempMatrix and localMatrix, so
                  // the finished matrix ends in tempMatrix.
                  Matrix4.rotateZ(rig.tempMatrix, rig.localMatrix, rig.angleZ);
                  Matrix4.rotateY(rig.localMatrix, rig.tempMatrix, rig.angleY);
                  Matrix4.rotateX(rig.tempMatrix, rig.localMatrix, rig.angleX);
                  
                  // The bone's current translation is saved before its world matrix is replaced,
                  // and translateBy applies it again on top of the new matrix.
                  bone.worldMatrix.getTranslation(rig.blendedPosition);
                  
                  bone.worldMatrix.copyFrom(rig.tempMatrix);
                  
                  bone.worldMatrix.translateBy(rig.blendedPosition);
                  
                  rig.lastEventId= -1;
                  rig.lastFrame= -1;
                  
                  break;
                }
                else
                {
                  // A bone with an owner takes only the pose at timeB: rotation and position from
                  // the segment, plus animState added as a further translation.
                  rig.blendFactor= (timeB - clip.keys[k - 1].time) / (clip.keys[k].time - clip.keys[k - 1].time);
                  
                  rig.startRotation.setFrom(clip.keys[k - 1].rotation);
                  rig.endRotation.setFrom(clip.keys[k].rotation);
                  
                  rig.blendedRotation.slerp(rig.startRotation, rig.endRotation, rig.blendFactor);
                  
                  rig.blendedRotation.toMatrix(rig.interpMatrix);
                  
                  Matrix4.multiply(rig.localMatrix, bone.localMatrix, rig.interpMatrix);
                  
                  // setIdentity clears what the previous frame left before only the rotation part
                  // is copied in.
                  bone.worldMatrix.setIdentity();
                  bone.worldMatrix.copyRotation(rig.localMatrix);
                  
                  Vec3.lerp(rig.blendedPosition, rig.blendFactor, clip.keys[k - 1].position, clip.keys[k].position);
                  
                  bone.worldMatrix.setTranslationVector(rig.blendedPosition);
                  bone.worldMatrix.translateBy(bone.animState);
                  
                  break;
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * startFrame is the start offset in the clip and endFrame is the end limit.
   */
  public final void addFollower(final Mesh bone, final int startFrame, final int endFrame)
  {
    // Duplicates are accepted; startFollower only ever starts the first one that matches.
    final Actor actor= new Actor();
    
    actor.bone= bone;
    actor.startFrame= startFrame;
    
    actor.endFrame= endFrame;
    
    followers.add(actor);
  }
  
  /**
   * Starts the first follower matching bone, startFrame and endFrame exactly, then tells the listener;
   * with no match nothing happens.
   */
  public final void startFollower(final Mesh bone, final int startFrame, final int endFrame)
  {
    for(int i= 0; i < followers.count; i+= 1)
    {
      if(bone == followers.items[i].bone)
      {
        if(followers.items[i].startFrame == startFrame)
        {
          if(followers.items[i].endFrame == endFrame)
          {
            followers.items[i].active= true;
            
            // The listener is called even if the follower was already active.
            listener.onEvent(this, routeId);
            
            break;
          }
        }
      }
    }
  }
  
}
