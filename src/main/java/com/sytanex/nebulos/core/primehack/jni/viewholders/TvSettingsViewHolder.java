/*
 * Holds a settings card view on a TV item list and tags the view with this holder, so the holder
 * can be read back from the view.
 */
package com.sytanex.nebulos.core.primehack.jni.viewholders;

import android.view.View;

import unnamed.GameCardView;
import unnamed.ItemViewHolder;

public final class TvSettingsViewHolder extends ItemViewHolder
{
  public GameCardView cardParent;
  /**
   * Left at 0 until a caller assigns it.
   */
  public int itemId;


  public TvSettingsViewHolder(View itemView)
  {
    super(itemView);
    itemView.setTag(this);
    cardParent = (GameCardView) itemView;
  }
}
