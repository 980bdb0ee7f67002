/*
 * Wraps a game card view for a TV item list: the constructor stores the holder as the view's tag,
 * then caches the card and its main image view so callers need not look them up again.
 */
package com.sytanex.nebulos.core.primehack.jni.viewholders;

import android.view.View;
import android.widget.ImageView;

import com.sytanex.nebulos.core.primehack.jni.model.GameFile;

import unnamed.GameCardView;
import unnamed.ItemViewHolder;

public final class TvGameViewHolder extends ItemViewHolder
{
  private GameCardView cardParent;
  private ImageView imageScreenshot;
  /**
   * Not set by the constructor, so it stays null until a caller assigns it.
   */
  public GameFile gameFile;

  public TvGameViewHolder(View itemView)
  {
    super(itemView);
    itemView.setTag(this);
    // The item view must be a GameCardView, or this cast throws ClassCastException.
    cardParent = (GameCardView) itemView;
    imageScreenshot = cardParent.getMainImageView();
  }

  public GameCardView getCardParent()
  {
    return this.cardParent;
  }

  public ImageView getImageScreenshot()
  {
    return this.imageScreenshot;
  }

  public void setCardParent(GameCardView cardParent)
  {
    this.cardParent = cardParent;
  }

  public void setImageScreenshot(ImageView imageScreenshot)
  {
    this.imageScreenshot = imageScreenshot;
  }
}
