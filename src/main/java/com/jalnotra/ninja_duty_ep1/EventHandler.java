/*
 * Callback taking an acting object and an event; StageRunner's eventFinisher implements it to
 * close events.
 */
package com.jalnotra.ninja_duty_ep1;

public interface EventHandler
{
  public abstract void onEvent(final Object act, final Event event);
}
