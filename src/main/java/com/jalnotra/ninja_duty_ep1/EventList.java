/*
 * Growable event array that starts with 50 slots. add writes at count; when the array is full it
 * first copies it into one with growStep (5) more slots.
 */
package com.jalnotra.ninja_duty_ep1;

public final class EventList
{
  
  private int growStep= 10;
  
  Event[] items= null;
  int count= 0;
  
  public EventList()
  {
    items= new Event[50];
    growStep= 5;
    count= 0;
  }
  
  public final void add(final Event entry)
  {
    if(items.length > count)
    {
      items[count]= entry;
      
      count+= 1;
    }
    else
    {
      final Event[] newItems= new Event[items.length + growStep];
      
      System.arraycopy(items, 0, newItems, 0, items.length);
      
      items= newItems;
      
      items[count]= entry;
      
      count+= 1;
    }
  }
  
}
