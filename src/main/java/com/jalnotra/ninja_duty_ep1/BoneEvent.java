package com.jalnotra.ninja_duty_ep1;

/**
 * An event (type 2) that plays segment index of the target.
 */
public class BoneEvent extends Event
{
  
  public GameObject target= null;
  public int index= 0;
  
  public BoneEvent()
  {
    // The constructor sets the type, so every BoneEvent reports type 2.
    type= 2;
  }
  
}
