/*
 * Plays scripted stages: a TimedEntry stage holds an ordered list of Snapshot groups, and each
 * group holds events that start together and finish one by one. addStage, findStage and startStage
 * all set currentStage, which addGroup, getGroup, advance and finishEvent then work on. startStage
 * resets the clocks and switches the renderer's listener to startState. advance, called each
 * frame, starts the current group once its delay has passed and polls its events on later calls.
 * Events close through finishEvent, from polling or from the eventFinisher callback an actor
 * triggers, and the group index moves on once every event of the group is waiting; after the last
 * group advance hands the renderer back to endState.
 */
package com.jalnotra.ninja_duty_ep1;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

public final class StageRunner
{
  
  /**
   * Set by startStage; cleared once advance moves past the last group.
   */
  public boolean active= false;
  
  /**
   * Time since startStage, compared against the stage's start time.
   */
  private float elapsed= 0.0f;
  /**
   * Never reset between groups, so each group's delay counts from the stage's start time rather
   * than from the previous group's end. Example: stage time 1 with delays 2 and 5 lets the groups
   * start 3 and 6 seconds after startStage at the earliest.
   */
  private float stageTimer= 0.0f;
  
  /**
   * Index of the group whose events were already started; -1 after startStage, so the first group
   * is started before anything is polled.
   */
  private int startedIndex= -1;
  /**
   * Current group, moved on only by finishEvent.
   */
  private int stageIndex= 0;
  
  private TimedEntry currentStage= null;
  
  /**
   * Set when a camera move starts; cleared at stage end and when finishEvent closes a kind 1 move.
   */
  boolean cameraBlocked= false;
  
  /**
   * Searched by findSprite on actorId.
   */
  public GameObjectList sprites= new GameObjectList(10, 5);
  
  private TimedEntryList stages= new TimedEntryList();
  
  /**
   * endState goes to renderer.listener when the stage ends, startState when it starts.
   */
  private Updatable endState= null;
  private Updatable startState= null;
  
  SceneRenderer renderer= null;
  private CanvasTexture textPanel= null;
  private Paint paint= null;
  boolean textDrawn= false;
  private DisplayMetrics metrics= null;
  
  private CanvasTexture titleBar= null;
  private CanvasTexture leftPanel= null;
  private CanvasTexture rightPanel= null;
  private CanvasTexture topPanel= null;
  private CanvasTexture bottomPanel= null;
  
  /**
   * When true, the four edge panels lose flag 2 while text is shown and get it back when the text
   * closes.
   */
  private boolean overlayEnabled= true;
  private Typeface typeface= Typeface.create("Arial", Typeface.NORMAL);
  
  /**
   * renderer.playerObject as it was when a camera move began; finishEvent and the stage end put it
   * back.
   */
  private Mesh savedTransform= null;
  
  int touchPointerId= -1;
  
  /**
   * Free Mesh placed at the look point of a kind 0 move and given to the renderer as player object
   * while that move runs.
   */
  private Mesh transform= new Mesh();
  
  // Called by an actor when it has finished the action it was given by an event
  public final EventHandler eventFinisher= new EventHandler()
  {
    @Override
    public final void onEvent(final Object act, final Event event)
    {
      switch(event.type)
      {
        // Bone event end: removes the listener and data set when advance started the event, clears
        // flag 262144 again, then closes the event.
        case 2:
        {
          final GameObject sprite= (GameObject) act;
          
          sprite.setEndListener(null);
          sprite.endData= null;
          sprite.clearFlags(262144);
          
          finishEvent(event);
          
          break;
        }
        case 3:
        {
          // act must be the NinjaPlayer and event the Player record that advance attached as
          // endData.
          final NinjaPlayer ninja= (NinjaPlayer) act;
          final Player ninjaEvent= (Player) event;
          
          // Not finished yet while the tracked z distance to the target (or to the fixed
          // targetZ value when there is no target) is still above reachDistance; the animation
          // replays and the event stays open.
          if(ninjaEvent.untilReached && !ninjaEvent.turnToTarget && (ninjaEvent.target != null ? Math.abs(ninja.stage.selectedBone.worldMatrix.values[14] - ninjaEvent.target.stage.selectedBone.worldMatrix.values[14]) : Math.abs(ninja.stage.selectedBone.worldMatrix.values[14] - ninjaEvent.targetZ)) > ninjaEvent.reachDistance)
          {
            // Entering kind again replays the action; the listener stays attached, so the next end
            // returns here.
            ninja.enterState(ninjaEvent.kind);
            
            break;
          }
          
          ninja.setEndListener(null);
          ninja.endData= null;
          ninja.clearFlags(262144);
          if(ninjaEvent.target != null)
          {
            ninjaEvent.target.clearFlags(262144);
          }
          
          finishEvent(event);
          
          break;
        }
      }
    }
  };
  
  /**
   * Only stores references; addStage or findStage must select a stage before addGroup or getGroup,
   * and startStage must select one before advance.
   */
  StageRunner(final Paint paint, final DisplayMetrics metrics, final SceneRenderer renderer, final Updatable endState, final Updatable startState, final CanvasTexture textPanel, final CanvasTexture titleBar, final CanvasTexture leftPanel, final CanvasTexture rightPanel, final CanvasTexture topPanel, final CanvasTexture bottomPanel, final boolean overlayEnabled)
  {
    this.renderer= renderer;
    this.endState= endState;
    this.startState= startState;
    this.textPanel= textPanel;
    this.paint= paint;
    this.metrics= metrics;
    this.titleBar= titleBar;
    this.leftPanel= leftPanel;
    this.rightPanel= rightPanel;
    this.topPanel= topPanel;
    this.bottomPanel= bottomPanel;
    this.overlayEnabled= overlayEnabled;
  }
  
  /**
   * Expects the group to hold at least one event; count is not checked.
   */
  public static Event firstEventOf(final Snapshot group)
  {
    return group.events.items[0];
  }
  
  /**
   * The new id is one above the highest existing id, so ids stay unique even when they were added
   * out of order. Example: ids 1, 4, 2 give 5; an empty list gives 1. The new stage also becomes
   * currentStage, so addGroup fills it next.
   */
  public final TimedEntry addStage()
  {
    currentStage= new TimedEntry();
    
    currentStage.id= 0;
    
    for(int i= 0; i < stages.count; i+= 1)
    {
      if(currentStage.id <= stages.entries[i].id)
      {
        currentStage.id= (stages.entries[i].id);
      }
    }
    
    currentStage.id+= 1;
    
    stages.add(currentStage);
    
    return(currentStage);
  }
  
  /**
   * Called once per frame with the frame time; each call either waits, ends the stage, polls the
   * started group or starts the next one.
   */
  public final void advance(final float elapsedTime)
  {
    elapsed+= elapsedTime;
    
    // Waits until the stage's start time is reached; stageTimer only counts from that point, so
    // group delays are measured after it.
    if(elapsed < currentStage.time)
    {
      return;
    }
    
    stageTimer+= elapsedTime;
    
    // All groups are done: control returns to endState and the player object saved by a move event
    // is restored; later calls take this path again.
    if(currentStage.groups.count <= stageIndex)
    {
      renderer.listener= endState;
      active= false;
      
      cameraBlocked= false;
      
      if(savedTransform != null)
      {
        renderer.playerObject= savedTransform;
      }
      
      return;
    }
    
    // startedIndex equal to stageIndex means this group was already started, so only running events
    // are polled here.
    if(startedIndex == stageIndex)
    {
      int i;
      // Events with waiting set have finished and are skipped. Each finishEvent is followed by
      // return, because stageIndex may have moved to another group.
      for(i= 0; i < currentStage.groups.items[stageIndex].events.count; i+= 1)
      {
        if(!currentStage.groups.items[stageIndex].events.items[i].waiting)
        {
          switch(currentStage.groups.items[stageIndex].events.items[i].type)
          {
            case 4:
            {
              // Text closed: reverses the flag changes made when it was drawn. The title bar used
              // by locked labels is left as it is.
              if(!textDrawn)
              {
                textPanel.removeFlags(2);
                
                if(overlayEnabled)
                {
                  leftPanel.addFlags(2);
                  rightPanel.addFlags(2);
                  topPanel.addFlags(2);
                  bottomPanel.addFlags(2);
                }
                
                // A text event finishes once a touch (NinjaGLView.onTouchEvent) has cleared
                // textDrawn.
                finishEvent(currentStage.groups.items[stageIndex].events.items[i]);
                return;
              }
              
              break;
            }
            case 5:
            {
              if(stageTimer < currentStage.groups.items[stageIndex].delay)
              {
                return;
              }
              
              final MoveEvent move= (MoveEvent) currentStage.groups.items[stageIndex].events.items[i];
              
              // kind 0 pans from start to end over duration, and kind 2 follows target for
              // duration.
              switch(move.kind)
              {
                case 0:
                {
                  move.elapsed+= elapsedTime;
                  
                  // Checked before the position is computed, so a duration of 0 finishes on the
                  // first poll without dividing by it.
                  if(move.elapsed >= move.duration)
                  {
                    finishEvent(currentStage.groups.items[stageIndex].events.items[i]);
                    return;
                  }
                  
                  // Linear move. Example: startX 0, endX 10, duration 2 and elapsed 0.5 give 2.5
                  // plus offsetX; the look target follows the same path with lookOffset added.
                  renderer.cameraX= move.startX + ((move.endX - move.startX) / move.duration) * move.elapsed + move.offsetX;
                  renderer.cameraY= move.startY + ((move.endY - move.startY) / move.duration) * move.elapsed + move.offsetY;
                  renderer.cameraZ= move.startZ + ((move.endZ - move.startZ) / move.duration) * move.elapsed + move.offsetZ;
                  
                  renderer.targetX= move.startX + ((move.endX - move.startX) / move.duration) * move.elapsed + move.lookOffsetX;
                  renderer.targetY= move.startY + ((move.endY - move.startY) / move.duration) * move.elapsed + move.lookOffsetY;
                  renderer.targetZ= move.startZ + ((move.endZ - move.startZ) / move.duration) * move.elapsed + move.lookOffsetZ;
                  
                  // transform is the renderer's player object during this move, so it is kept on
                  // the look point.
                  transform.worldMatrix.setTranslation(renderer.targetX, renderer.targetY, renderer.targetZ);
                  renderer.applyViewMatrix();
                  
                  break;
                }
                // Follows target with no end of its own; a kind 1 move is closed only by
                // finishEvent when another event of its group finishes.
                case 1:
                {
                  if(move.target == null)
                  {
                    break;
                  }
                  
                  renderer.cameraX= move.target.stage.selectedBone.worldMatrix.values[12] + move.offsetX;
                  renderer.cameraY= move.target.stage.selectedBone.worldMatrix.values[13] + move.offsetY;
                  renderer.cameraZ= move.target.stage.selectedBone.worldMatrix.values[14] + move.offsetZ;
                  
                  renderer.targetX= move.target.stage.selectedBone.worldMatrix.values[12] + move.targetLookOffsetX;
                  renderer.targetY= move.target.stage.selectedBone.worldMatrix.values[13] + move.targetLookOffsetY;
                  renderer.targetZ= move.target.stage.selectedBone.worldMatrix.values[14] + move.targetLookOffsetZ;
                  
                  renderer.applyViewMatrix();
                  
                  break;
                }
                case 2:
                {
                  move.elapsed+= elapsedTime;
                  
                  if(move.elapsed >= move.duration)
                  {
                    finishEvent(currentStage.groups.items[stageIndex].events.items[i]);
                    return;
                  }
                  
                  // Without a target the time still runs, so the move ends after duration anyway.
                  if(move.target == null)
                  {
                    break;
                  }
                  
                  renderer.cameraX= move.target.stage.selectedBone.worldMatrix.values[12] + move.offsetX;
                  renderer.cameraY= move.target.stage.selectedBone.worldMatrix.values[13] + move.offsetY;
                  renderer.cameraZ= move.target.stage.selectedBone.worldMatrix.values[14] + move.offsetZ;
                  
                  renderer.targetX= move.target.stage.selectedBone.worldMatrix.values[12] + move.targetLookOffsetX;
                  renderer.targetY= move.target.stage.selectedBone.worldMatrix.values[13] + move.targetLookOffsetY;
                  renderer.targetZ= move.target.stage.selectedBone.worldMatrix.values[14] + move.targetLookOffsetZ;
                  
                  renderer.applyViewMatrix();
                  
                  break;
                }
              }
              
              break;
            }
            case 3:
            {
              final Player ninjaEvent= (Player) currentStage.groups.items[stageIndex].events.items[i];
              
              if(ninjaEvent.timed)
              {
                ninjaEvent.timer+= elapsedTime;
                
                // A timed event also ends once its timer reaches timeLimit, whatever the distance.
                if(ninjaEvent.timer >= ninjaEvent.timeLimit)
                {
                  ninjaEvent.actor.setEndListener(null);
                  ninjaEvent.actor.endData= null;
                  ninjaEvent.actor.clearFlags(262144);
                  if(ninjaEvent.target != null)
                  {
                    ninjaEvent.target.clearFlags(262144);
                  }
                  
                  finishEvent(currentStage.groups.items[stageIndex].events.items[i]);
                  return;
                }
              }
              
              // Ends the event once the actor comes within reachDistance on z of the target, or of
              // the targetZ value when there is no target.
              if(ninjaEvent.untilReached && (ninjaEvent.target != null ? Math.abs(ninjaEvent.actor.stage.selectedBone.worldMatrix.values[14] - ninjaEvent.target.stage.selectedBone.worldMatrix.values[14]) : Math.abs(ninjaEvent.actor.stage.selectedBone.worldMatrix.values[14] - ninjaEvent.targetZ)) <= ninjaEvent.reachDistance)
              {
                ninjaEvent.actor.setEndListener(null);
                ninjaEvent.actor.endData= null;
                ninjaEvent.actor.clearFlags(262144);
                if(ninjaEvent.target != null)
                {
                  ninjaEvent.target.clearFlags(262144);
                }
                
                finishEvent(currentStage.groups.items[stageIndex].events.items[i]);
                return;
              }
              
              break;
            }
          }
        }
      }
      
      return;
    }
    
    // A group does not start until stageTimer reaches its delay.
    if(stageTimer < currentStage.groups.items[stageIndex].delay)
    {
      return;
    }
    
    // Starts every event of the group in one pass; startedIndex is set at the end so the next call
    // polls instead.
    for(int i= 0; i < currentStage.groups.items[stageIndex].events.count; i+= 1)
    {
      switch(currentStage.groups.items[stageIndex].events.items[i].type)
      {
        case 4:
        {
          final PaintedEntity label= ((PaintedEntity) currentStage.groups.items[stageIndex].events.items[i]);
          
          // Cleared on start; finishEvent sets it again when the event ends, and the group waits
          // on it.
          label.waiting= false;
          
          // Unlocked labels go to textPanel; locked ones go to the title bar and also add
          // label.group as a state on label.target.
          if(!label.locked)
          {
            // paint comes from outside and is reused, so every property the text relies on is set
            // each time.
            textPanel.renderFrame(paint);
            
            paint.setTypeface(typeface);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(24);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            
            paint.setShadowLayer(0, 0, 0, 0);
            paint.setStrokeWidth(1);
            
            paint.setShader(null);
            
            paint.setColor(label.color);
            
            textPanel.drawText(label.name, paint);
            
            textPanel.addFlags(2);
            
            if(overlayEnabled)
            {
              leftPanel.removeFlags(2);
              rightPanel.removeFlags(2);
              topPanel.removeFlags(2);
              bottomPanel.removeFlags(2);
            }
          }
          else
          {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(24);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            
            paint.setColor(label.color);
            
            // Centered at half the width and a quarter of the height. Example: a 256 by 64 bar
            // draws at 128, 16.
            titleBar.drawText(label.name, titleBar.width / 2, titleBar.height / 2 - titleBar.height / 4, paint);
            
            label.target.addState(label.group);
            
            titleBar.addFlags(2);
          }
          
          // Keeps this text event open in the poll loop until a touch clears the flag.
          textDrawn= true;
          
          break;
        }
        case 5:
        {
          if(stageTimer < currentStage.groups.items[stageIndex].delay)
          {
            return;
          }
          
          // Set for every move kind, even when the move has no target.
          cameraBlocked= true;
          
          final MoveEvent move= (MoveEvent) currentStage.groups.items[stageIndex].events.items[i];
          
          move.waiting= false;
          
          // Saved before the switch below replaces playerObject.
          savedTransform= renderer.playerObject;
          
          switch(move.kind)
          {
            case 0:
            {
              // The camera starts offset from the start point and looks straight at it.
              move.elapsed= 0.0f;
              
              renderer.cameraX= move.startX + move.offsetX;
              renderer.cameraY= move.startY + move.offsetY;
              renderer.cameraZ= move.startZ + move.offsetZ;
              
              renderer.targetX= move.startX;
              renderer.targetY= move.startY;
              renderer.targetZ= move.startZ;
              
              transform.worldMatrix.setTranslation(renderer.targetX, renderer.targetY, renderer.targetZ);
              
              // The renderer follows transform, which polling moves along the path.
              renderer.playerObject= transform;
              
              renderer.applyViewMatrix();
              
              break;
            }
            case 1:
            {
              // Without a target nothing moves; the event still waits for polling or finishEvent
              // like any other.
              if(move.target != null)
              {
                move.elapsed= 0.0f;
                
                renderer.cameraX= move.target.stage.selectedBone.worldMatrix.values[12] + move.offsetX;
                renderer.cameraY= move.target.stage.selectedBone.worldMatrix.values[13] + move.offsetY;
                renderer.cameraZ= move.target.stage.selectedBone.worldMatrix.values[14] + move.offsetZ;
                
                renderer.targetX= move.target.stage.selectedBone.worldMatrix.values[12] + move.targetLookOffsetX;
                renderer.targetY= move.target.stage.selectedBone.worldMatrix.values[13] + move.targetLookOffsetY;
                renderer.targetZ= move.target.stage.selectedBone.worldMatrix.values[14] + move.targetLookOffsetZ;
                
                renderer.playerObject= move.target.stage.selectedBone;
                
                renderer.applyViewMatrix();
              }
              
              break;
            }
            case 2:
            {
              if(move.target != null)
              {
                move.elapsed= 0.0f;
                
                renderer.cameraX= move.target.stage.selectedBone.worldMatrix.values[12] + move.offsetX;
                renderer.cameraY= move.target.stage.selectedBone.worldMatrix.values[13] + move.offsetY;
                renderer.cameraZ= move.target.stage.selectedBone.worldMatrix.values[14] + move.offsetZ;
                
                renderer.targetX= move.target.stage.selectedBone.worldMatrix.values[12] + move.targetLookOffsetX;
                renderer.targetY= move.target.stage.selectedBone.worldMatrix.values[13] + move.targetLookOffsetY;
                renderer.targetZ= move.target.stage.selectedBone.worldMatrix.values[14] + move.targetLookOffsetZ;
                
                renderer.playerObject= move.target.stage.selectedBone;
                
                renderer.applyViewMatrix();
              }
              
              break;
            }
          }
          
          break;
        }
        case 2:
        {
          final BoneEvent boneEvent= (BoneEvent) currentStage.groups.items[stageIndex].events.items[i];
          
          boneEvent.waiting= false;
          
          // eventFinisher receives the event back through endData when the target ends its action.
          boneEvent.target.setEndListener(eventFinisher);
          boneEvent.target.endData= boneEvent;
          boneEvent.target.setFlags(262144);
          
          // An already active target keeps its current segment; only the listener and flag are
          // added.
          if(!boneEvent.target.active)
          {
            boneEvent.target.clearState(256);
            boneEvent.target.setSegment(boneEvent.index);
          }
          
          break;
        }
        case 3:
        {
          final Player ninjaEvent= (Player) currentStage.groups.items[stageIndex].events.items[i];
          
          ninjaEvent.waiting= false;
          // timer starts from 0 for the timeLimit check in polling.
          ninjaEvent.timer= 0.0f;
          
          ninjaEvent.actor.setEndListener(eventFinisher);
          ninjaEvent.actor.endData= ninjaEvent;
          ninjaEvent.actor.setFlags(262144);
          ninjaEvent.actor.setGliding(false);
          
          // untilReached waits for distance; turnToTarget turns the actor toward the target or the
          // targetZ point and walks it there.
          if(ninjaEvent.untilReached || ninjaEvent.turnToTarget)
          {
            if(ninjaEvent.target != null)
            {
              ninjaEvent.target.setFlags(262144);
            }
            
            // Signed z difference, actor minus target (or targetZ). Example: actor at 2 and target
            // at 5 give -3, so an actor facing right is toggled; one not facing right takes the
            // else branch and finishes at once, as does a difference of 0.
            final float distance= (ninjaEvent.target != null ? ninjaEvent.actor.stage.selectedBone.worldMatrix.values[14] - ninjaEvent.target.stage.selectedBone.worldMatrix.values[14] : ninjaEvent.actor.stage.selectedBone.worldMatrix.values[14] - ninjaEvent.targetZ);
            
            if(ninjaEvent.turnToTarget)
            {
              if(distance < 0 && ninjaEvent.actor.isFacingRight())
              {
                ninjaEvent.actor.toggleFacing();
              }
              else if(distance > 0 && !ninjaEvent.actor.isFacingRight())
              {
                ninjaEvent.actor.toggleFacing();
              }
              else
              {
                ninjaEvent.actor.setEndListener(null);
                ninjaEvent.actor.endData= null;
                ninjaEvent.actor.clearFlags(262144);
                if(ninjaEvent.target != null)
                {
                  ninjaEvent.target.clearFlags(262144);
                }
                // startedIndex is set before returning so that, if the group did not advance, the
                // next call polls it rather than starting it again.
                startedIndex= stageIndex;
                finishEvent(currentStage.groups.items[stageIndex].events.items[i]);
                return;
              }
            }
            else
            {
              ninjaEvent.actor.enterState(ninjaEvent.kind);
            }
            
            // Skips the plain enterState below; a turn only toggles facing, and untilReached
            // entered kind above.
            continue;
          }
          
          // Without untilReached or turnToTarget the event ends only through eventFinisher when
          // the action ends.
          ninjaEvent.actor.enterState(ninjaEvent.kind);
          
          break;
        }
      }
    }
    
    startedIndex= stageIndex;
  }
  
  /**
   * Resets timing and group indices and points the renderer at startState. An unknown id leaves
   * currentStage as it was, and the stage still starts.
   */
  public final void startStage(final int id)
  {
    elapsed= 0.0f;
    stageTimer= 0.0f;
    
    active= true;
    
    stageIndex= 0;
    
    startedIndex= -1;
    
    int i;
    for(i= 0; i < stages.count; i+= 1)
    {
      if(stages.entries[i].id == id)
      {
        currentStage= stages.entries[i];
        break;
      }
    }
    
    renderer.listener= startState;
  }
  
  /**
   * Marks finishedEvent as waiting. Kind 1 moves in the same group are closed with it and unblock
   * the camera; the group advances only when every other event is waiting. Example: a group with a
   * kind 1 follow and one walk event moves on as soon as the walk finishes.
   */
  public final void finishEvent(final Event finishedEvent)
  {
    // playerObject is restored on every finish, not just at the end of a camera move.
    if(savedTransform != null)
    {
      renderer.playerObject= savedTransform;
    }
    
    boolean checkGroup= true;
    
    int i;
    for(i= 0; i < currentStage.groups.items[stageIndex].events.count; i+= 1)
    {
      if(currentStage.groups.items[stageIndex].events.items[i] == finishedEvent)
      {
        currentStage.groups.items[stageIndex].events.items[i].waiting= true;
      }
      else if(currentStage.groups.items[stageIndex].events.items[i].type == 5)
      {
        if(((MoveEvent) currentStage.groups.items[stageIndex].events.items[i]).kind == 1)
        {
          cameraBlocked= false;
          
          currentStage.groups.items[stageIndex].events.items[i].waiting= true;
        }
        else
        {
          if(!currentStage.groups.items[stageIndex].events.items[i].waiting)
          {
            checkGroup= false;
          }
        }
      }
      else
      {
        if(!currentStage.groups.items[stageIndex].events.items[i].waiting)
        {
          checkGroup= false;
        }
      }
    }
    
    if(checkGroup)
    {
      // startedIndex still names the old group, so the next advance waits for the new group's
      // delay and then starts it.
      stageIndex+= 1;
    }
  }
  
  /**
   * Appends to currentStage's group list, which grows by growStep slots when full. Example: with 5
   * slots full and growStep 1, a sixth group gets a 6-slot array.
   */
  public final Snapshot addGroup()
  {
    final Snapshot group= new Snapshot();
    
    final GroupList list= currentStage.groups;
    
    if(list.items.length > list.count)
    {
      list.items[list.count]= group;
      
      list.count+= 1;
    }
    else
    {
      final Snapshot[] newGroups= new Snapshot[list.items.length + list.growStep];
      
      System.arraycopy(list.items, 0, newGroups, 0, list.items.length);
      
      list.items= newGroups;
      
      list.items[list.count]= group;
      
      list.count+= 1;
    }
    
    return(group);
  }
  
  /**
   * Also makes the found stage current, so addGroup and getGroup then work on it; an unknown id
   * returns null and leaves currentStage unchanged.
   */
  public final TimedEntry findStage(final int id)
  {
    int i;
    for(i= 0; i < stages.count; i+= 1)
    {
      if(stages.entries[i].id == id)
      {
        currentStage= stages.entries[i];
        return(currentStage);
      }
    }
    
    return(null);
  }
  
  /**
   * index must lie within the current stage's group array.
   */
  public final Snapshot getGroup(final int index)
  {
    return(currentStage.groups.items[index]);
  }
  
  /**
   * Returns the first sprite with the given actorId, or null.
   */
  public final GameObject findSprite(final int id)
  {
    int i;
    for(i= 0; i < sprites.count; i+= 1)
    {
      if(sprites.items[i].actorId == id)
      {
        return(sprites.items[i]);
      }
    }
    
    return(null);
  }
  
}
