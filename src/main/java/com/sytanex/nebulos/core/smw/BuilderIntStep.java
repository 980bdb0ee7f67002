/*
 * Adapts one SmwAssets.Builder read routine to the Transform interface. The step chosen at
 * construction picks the routine, and invoke passes the bound builder and an Integer index to it
 * and returns the result unchanged.
 */
package com.sytanex.nebulos.core.smw;

import unnamed.Transform;

public final class BuilderIntStep implements Transform {
   public final int step;
   public final SmwAssets.Builder builder;

   public BuilderIntStep(SmwAssets.Builder builder, int step) {
      this.step = step;
      this.builder = builder;
   }

   @Override
   public final Object invoke(Object value) {
      int step = this.step;
      SmwAssets.Builder builder = this.builder;
      // The value must be an Integer: any other type throws ClassCastException, and null fails on
      // unboxing.
      int index = (Integer)value;
      switch (step) {
         case 0:
            return SmwAssets.Builder.readLevelPointerAlt(builder, index);
         case 1:
            return SmwAssets.Builder.readLevelPointer(builder, index);
         case 2:
            return SmwAssets.Builder.readLevelWordBank60(builder, index);
         case 3:
            return SmwAssets.Builder.readLevelWordBankC0(builder, index);
         case 4:
            return SmwAssets.Builder.readLevelPointerC(builder, index);
         case 5:
            return SmwAssets.Builder.readLevelPointerB(builder, index);
         case 6:
            return SmwAssets.Builder.readLevelWordBankFF(builder, index);
         case 7:
            return SmwAssets.Builder.readLevel12Word(builder, index);
         // Any step outside 0 to 7, such as 8 or -1, lands here.
         default:
            return SmwAssets.Builder.readWordBankFF(builder, index);
      }
   }
}
