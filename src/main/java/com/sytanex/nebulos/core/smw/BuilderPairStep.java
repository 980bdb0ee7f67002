/*
 * Transform that projects a kotlin Pair: step 0 takes the second element through pairSecond, and
 * any other step takes the first through pairFirst.
 */
package com.sytanex.nebulos.core.smw;

import kotlin.Pair;

import unnamed.Transform;

public final class BuilderPairStep implements Transform {
   public final int step;

   public BuilderPairStep(int step) {
      this.step = step;
   }

   @Override
   public final Object invoke(Object value) {
      Pair pair = (Pair)value;
      switch (this.step) {
         case 0:
            return SmwAssets.Builder.pairSecond(pair);
         default:
            return SmwAssets.Builder.pairFirst(pair);
      }
   }
}
