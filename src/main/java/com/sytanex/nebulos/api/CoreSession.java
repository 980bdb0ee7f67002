/*
 * The controls for a running core: pausing, numbered save-state slots, pad input and closing.
 */
package com.sytanex.nebulos.api;

public interface CoreSession {
   void pause();

   void resume();

   boolean saveState(int slot) throws InterruptedException;

   boolean loadState(int slot) throws InterruptedException;

   void injectButton(Pad pad, boolean pressed);

   void injectAxis(Pad pad, float value);

   void close();
}
