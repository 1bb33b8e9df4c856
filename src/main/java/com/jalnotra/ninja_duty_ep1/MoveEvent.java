package com.jalnotra.ninja_duty_ep1;

/**
 * A camera event (type 5): kind 0 moves along a path, 1 follows the target, 2 follows it for duration.
 */
public class MoveEvent extends Event
{
  
  public int kind= 0;
  
  /**
   * Path ends used by kind 0; kinds 1 and 2 follow target instead.
   */
  public float startX= 0;
  public float startY= 0;
  public float startZ= 0;
  
  public float endX= 0;
  public float endY= 0;
  public float endZ= 0;
  
  public float offsetX= 0;
  public float offsetY= 0;
  public float offsetZ= 0;
  
  public float lookOffsetX= 0;
  public float lookOffsetY= 0;
  public float lookOffsetZ= 0;
  
  public float targetLookOffsetX= 0;
  public float targetLookOffsetY= 0;
  public float targetLookOffsetZ= 0;
  
  public float duration= 0;
  public float elapsed= 0;
  
  public GameObject target= null;
  
  public MoveEvent()
  {
    // The type number tells this event apart from the text event, which is type 4.
    type= 5;
  }
  
}
