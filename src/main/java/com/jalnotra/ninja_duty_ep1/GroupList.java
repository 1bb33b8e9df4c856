/*
 * Holds a stage's groups; StageRunner.addGroup appends and grows items by growStep (1).
 */
package com.jalnotra.ninja_duty_ep1;

public final class GroupList
{
  
  int growStep= 10;
  
  Snapshot[] items= null;
  int count= 0;
  
  public GroupList()
  {
    items= new Snapshot[5];
    growStep= 1;
    count= 0;
  }
  
}
