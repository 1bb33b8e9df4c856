/*
 * Base event record: type selects how StageRunner runs it, and waiting is cleared when the event
 * starts and set when it finishes.
 */
package com.jalnotra.ninja_duty_ep1;

public class Event
{
  
  public int type= 0;
  public float timeOffset= 0;
  
  public boolean waiting= false;
  
}
