package com.sytanex.nebulos.api.crash;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrashStoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startsANewLaunchAndAbortsOneRecreatedInAnotherProcessOrAlreadyDone() throws Exception {
        CrashStore store = new CrashStore(tmp.newFolder("nebulos_running"));
        String proc = "com.sytanex.nebulos:wwhd";
        assertEquals(LaunchDecision.START, store.decide(proc, "launch-1", 100));
        store.writeMarker(new RunMarker(proc, "launch-1", 100, "wwhd", "Wind Waker", 1L));
        // The same launch in the same process (the activity re-created in place) may go on.
        assertEquals(LaunchDecision.START, store.decide(proc, "launch-1", 100));
        // The process died and the system re-created the activity in a new one.
        assertEquals(LaunchDecision.ABORT_RELAUNCH, store.decide(proc, "launch-1", 200));
        // A new launch in that process starts.
        assertEquals(LaunchDecision.START, store.decide(proc, "launch-2", 200));
        store.finishClean(proc, "launch-1");
        assertEquals(LaunchDecision.ABORT_RELAUNCH, store.decide(proc, "launch-1", 100));
    }
}
