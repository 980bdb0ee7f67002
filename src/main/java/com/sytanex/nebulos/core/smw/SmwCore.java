/*
 * Describes the Super Mario World port to the launcher as a singleton CoreDescriptor. It reports
 * the id, name, SNES system and sfc/smc extensions, recognises matching titles, and builds the
 * intent that starts SmwActivity with the ROM path. register adds INSTANCE to CoreRegistry, and
 * sub-cores and header sniffing fall back to the interface defaults.
 */
package com.sytanex.nebulos.core.smw;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.SubCore;

import java.util.List;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

import unnamed.CommonUtils;

public final class SmwCore implements CoreDescriptor {
   public static final String ENGINE_ID = "1";
   public static final String EXTRA_ROM_PATH = "nebulos.smw.path";
   public static final String GAME_TITLE = "Super Mario World";
   public static final SmwCore INSTANCE = new SmwCore();
   private static final String id = "smw";
   private static final String displayName = "smw (Super Mario World)";
   private static final Set<com.sytanex.nebulos.api.System> systems = SetsKt.setOf(com.sytanex.nebulos.api.System.SNES);
   private static final Set<String> extensions = SetsKt.setOf(new String[]{"sfc", "smc"});
   // Matches "Super Mario World" titles but not "Super Mario World 2".
   private static final Regex TITLE = new Regex("super\\W*mario\\W*world(?!\\W*2)", RegexOption.IGNORE_CASE);

   private SmwCore() {
   }

   @Override
   public String getDisplayName() {
      return displayName;
   }

   @Override
   public Set<String> getExtensions() {
      return extensions;
   }

   @Override
   public String getId() {
      return id;
   }

   @Override
   public List<SubCore> getSubCores() {
      return CoreDescriptor.super.getSubCores();
   }

   @Override
   public Set<com.sytanex.nebulos.api.System> getSystems() {
      return systems;
   }

   @Override
   public String getVersion() {
      return "smw eae20c6 (nebulos patches)";
   }

   /**
    * Searches anywhere in the title, ignoring case, and allows any run of non-word characters (or
    * none) between the words, so "SUPER-MARIO-WORLD (USA)" and "SuperMarioWorld" both match.
    */
   public final boolean isSuperMarioWorldTitle(String title) {
      return TITLE.containsMatchIn(title);
   }

   @Override
   public Intent launchIntent(Context context, LaunchRequest request) {
      Intent intent = CommonUtils.createLaunchIntent(context, request, context, SmwActivity.class);
      CommonUtils.putLaunchExtras(request, intent, "nebulos.smw.path", "nebulos.title", "Super Mario World");
      // Needed because the given Context need not be an Activity, and Android refuses to start an
      // activity from such a context without a new task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      return intent;
   }

   public final void register() {
      CoreRegistry.INSTANCE.register(this);
   }

   @Override
   public com.sytanex.nebulos.api.System sniff(String name, byte[] header) {
      return CoreDescriptor.super.sniff(name, header);
   }
}
