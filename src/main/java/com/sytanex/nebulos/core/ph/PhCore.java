/*
 * Describes the Phantom Hourglass recompilation core to the core registry. A single instance
 * claims NDS files with the nds extension, matches game titles and builds the launch intent for
 * PhActivity. register() adds it to CoreRegistry. Sub-cores and file sniffing use the
 * CoreDescriptor defaults.
 */
package com.sytanex.nebulos.core.ph;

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

public final class PhCore implements CoreDescriptor {
   public static final PhCore INSTANCE = new PhCore();
   public static final String GAME_TITLE = "Phantom Hourglass";
   public static final String EXTRA_ROM_PATH = "nebulos.ph.path";
   private static final String id = "ph";
   private static final String displayName = "PH Recomp (Phantom Hourglass)";
   private static final Set<com.sytanex.nebulos.api.System> systems = SetsKt.setOf(com.sytanex.nebulos.api.System.NDS);
   private static final Set<String> extensions = SetsKt.setOf("nds");
   /**
    * The match ignores case, and any run of non-word characters, or none, may separate the words.
    * "Phantom Hourglass", "PHANTOM-HOURGLASS" and "phantomhourglass" all match.
    * "Phantom_Hourglass" does not, because the underscore is a word character.
    */
   private static final Regex TITLE = new Regex("phantom\\W*hourglass", RegexOption.IGNORE_CASE);

   private PhCore() {
   }

   @Override
   public String getId() {
      return id;
   }

   @Override
   public String getDisplayName() {
      return displayName;
   }

   @Override
   public Set<com.sytanex.nebulos.api.System> getSystems() {
      return systems;
   }

   @Override
   public Set<String> getExtensions() {
      return extensions;
   }

   @Override
   public List<SubCore> getSubCores() {
      return CoreDescriptor.super.getSubCores();
   }

   @Override
   public String getVersion() {
      return "phantom-hourglass-recomp f5be10a (nebulos patches)";
   }

   public final boolean isPhantomHourglassTitle(String title) {
      // The pattern may match anywhere in the title, so a prefix such as a series name still
      // matches.
      return TITLE.containsMatchIn(title);
   }

   @Override
   public Intent launchIntent(Context context, LaunchRequest request) {
      Intent intent = CommonUtils.createLaunchIntent(context, request, context, PhActivity.class);
      CommonUtils.putLaunchExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
      // Needed when the context passed in is not an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      return intent;
   }

   public final void register() {
      CoreRegistry.INSTANCE.register(this);
   }

   @Override
   public com.sytanex.nebulos.api.System sniff(String fileName, byte[] bytes) {
      return CoreDescriptor.super.sniff(fileName, bytes);
   }
}
