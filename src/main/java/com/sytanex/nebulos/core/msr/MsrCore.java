/*
 * Describes the native Samus Returns core to the registry: a fixed id, name and version, the N3DS
 * system and the cci, 3ds and cxi extensions, with sniffing and sub-cores left to the interface
 * defaults. launchIntent aims at MsrActivity, which reads the ROM path back from EXTRA_ROM_PATH
 * and hands it to MsrFiles.prepare. register adds the single INSTANCE.
 */
package com.sytanex.nebulos.core.msr;

import android.content.Context;
import android.content.Intent;

import com.sytanex.nebulos.api.CoreDescriptor;
import com.sytanex.nebulos.api.CoreRegistry;
import com.sytanex.nebulos.api.LaunchRequest;
import com.sytanex.nebulos.api.SubCore;
import com.sytanex.nebulos.api.System;

import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;

import unnamed.CommonUtils;

/** Core descriptor of the native Samus Returns port. */
public final class MsrCore implements CoreDescriptor {

  private static final String id = "msr", displayName = "Samus Returns (native port)";

  /**
   * MsrActivity reads the ROM path under EXTRA_ROM_PATH; GAME_TITLE also titles its error dialog
   * and labels crash-guard stamps on relaunch.
   */
  public static final String EXTRA_ROM_PATH = "nebulos.msr.path", GAME_TITLE = "Metroid: Samus Returns";

  public static final MsrCore INSTANCE = new MsrCore();

  private MsrCore() {}

  @Override public String getId() { return id; }
  @Override public String getDisplayName() { return displayName; }

  @Override public String getVersion() { return "msr2ds 2.3.0 (7efa466, nebulos patches)"; }
  private static final Set<System> systems = SetsKt.setOf(System.N3DS);

  @Override public Set<System> getSystems() { return systems; }
  private static final Set<String> extensions = ArraysKt.toSet(new String[]{"cci", "3ds", "cxi"});

  @Override public Set<String> getExtensions() { return extensions; }

  @Override public System sniff(String rom, byte[] prefix) {
    return CoreDescriptor.super.sniff(rom, prefix);
  }

  @Override public List<SubCore> getSubCores() {
    return CoreDescriptor.super.getSubCores();
  }

  @Override public Intent launchIntent(
      Context context,
      LaunchRequest request) {
    Intent intent = CommonUtils.createLaunchIntent(context, request, context, MsrActivity.class);
    CommonUtils.putRomExtras(request, intent, EXTRA_ROM_PATH, "nebulos.title", GAME_TITLE);
    // Android needs this flag to start an activity from a context that is not itself an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  public final void register() {
    CoreRegistry.INSTANCE.register(this);
  }
}
