package com.jalnotra.ninja_duty_ep1;

/**
 * A text event (type 4); a locked one goes to the title bar and adds group to the target's state.
 */
public class PaintedEntity extends Event
{
  
  public String name= null;
  /**
   * An ARGB colour int; the default is opaque black.
   */
  public int color= 0xFF000000;
  public float duration= 0;
  public boolean waitForTouch= false;
  
  public boolean locked= false;
  public GameObject target= null;
  public int group= 0;
  
  public PaintedEntity()
  {
    type= 4;
  }
  
}
