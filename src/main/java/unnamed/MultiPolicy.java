/*
 * Bundles many small interface implementations into one class whose instances differ only by an
 * integer id, which the switch-based methods use to pick equality, arrangement and naming
 * behaviour. Static helpers that ignore id sit alongside them. They keep a deadline-ordered
 * watchdog queue, where scheduleTimeout inserts nodes and awaitNextTimeout removes due ones for a
 * daemon thread. They also rewrite core config files once, and link a core's save directory
 * through a symlink after moving any real directory's files over. Two composition-style methods
 * load and draw an icon, remembering the loaded drawable and its paint between runs.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.system.Os;
import android.util.Log;
import android.view.WindowManager;

import com.synelio.icopc.IcoActivity;
import com.sytanex.nebulos.api.save.SaveRoot;
import com.sytanex.recompsdl.SDLActivity;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLSocket;

public final class MultiPolicy implements SpacingProvider, SocketMatcher, SemanticsProvider, ArrangementProvider,
        MeasureProvider, SizeProvider, LifecycleProvider, ViewProvider, WindowProvider, ArrangementHost {
    public static StateHolder lastResult;
    public static final MultiPolicy defaultPolicy = new MultiPolicy(0);
    public static final MultiPolicy arrangementSpaceBetween = new MultiPolicy(1);
    public static final MultiPolicy arrangementCenter = new MultiPolicy(2);
    public static final MultiPolicy ioWatchdogTimeout = new MultiPolicy(4);
    public static final MultiPolicy nullSocketTimeout = new MultiPolicy(5);
    public static final MultiPolicy noopPolicy = new MultiPolicy(6);
    public static final MultiPolicy overlayPolicy = new MultiPolicy(7);
    public static final Unreachable referentialEqualityPolicy = new Unreachable(25);
    public static final Unreachable structuralEqualityPolicy = new Unreachable(26);
    public static final Unreachable centerAlignment = new Unreachable(27);
    public static final Unreachable spaceBetweenAlignment = new Unreachable(28);
    public static final MultiPolicy scheduleWatchdog = new MultiPolicy(9);
    public static final MultiPolicy sharedPolicy = new MultiPolicy(10);
    public static final MultiPolicy linkPolicy = new MultiPolicy(11);
    public static final MultiPolicy linkDefaultPolicy = new MultiPolicy(12);
    public static final MultiPolicy movePolicy = new MultiPolicy(13);
    public static final MultiPolicy noopStub = new MultiPolicy(14);
    public static final Checks identityEqualityPolicy = new Checks(4);
    public static final Checks structuralPolicy = new Checks(5);
    public static final MultiPolicy zeroInsetPolicy = new MultiPolicy(16);
    public static final MultiPolicy unitPolicy = new MultiPolicy(17);
    public static final Checks defaultArrangement = new Checks(14);
    public static final MultiPolicy defaultSizePolicy = new MultiPolicy(19);
    public static final PolicyHolder defaultPolicyHolder = new PolicyHolder();
    /**
     * Fixed at construction and read by every switch here; only ids 4, 10, 26 and 27 have their
     * own cases, so every other id takes the default branches.
     */
    public final int id;

    public MultiPolicy(int i) {
        this.id = i;
    }

    /**
     * Puts watchdog into the shared queue with an absolute nanoTime deadline, creating the
     * sentinel head and starting the daemon thread on first use, when head is still null.
     */
    public static final void scheduleTimeout(final Watchdog watchdog, long timeout, boolean hasDeadline) {
        ReentrantLock reentrantLock = Watchdog.lock;
        if (Watchdog.head == null) {
            Watchdog.head = new Watchdog();
            WatchdogThread watchdogThread = new WatchdogThread("Okio Watchdog");
            watchdogThread.setDaemon(true);
            watchdogThread.start();
        }
        long jNanoTime = System.nanoTime();
        // With both a timeout and a deadline this picks the earlier of now+timeout and
        // remainingNanos(): now=1000, timeout=500, remainingNanos()=1300 gives min(500, 300)+1000
        // = 1300. Having neither is an AssertionError.
        if (timeout != 0 && hasDeadline) {
            watchdog.deadline = Math.min(timeout, watchdog.remainingNanos() - jNanoTime) + jNanoTime;
        } else if (timeout != 0) {
            watchdog.deadline = timeout + jNanoTime;
        } else {
            if (!hasDeadline) {
                throw new AssertionError();
            }
            watchdog.deadline = watchdog.remainingNanos();
        }
        // Distances from now are compared instead of raw nanoTime values, so the order holds even
        // if nanoTime wraps; a node with an equal deadline stays ahead of the new one because the
        // test is strict.
        final long remaining = watchdog.deadline - jNanoTime;
        Watchdog node = Watchdog.head;
        Watchdog next;
        // Keep the queue sorted by deadline: stop before the first node that expires later.
        while (true) {
            next = node.next;
            if (next == null || remaining < next.deadline - jNanoTime) {
                break;
            }
            node = next;
        }
        watchdog.next = next;
        node.next = watchdog;
        // Only a new front node changes how long the waiting thread must sleep, so only then is it
        // woken to recompute its wait.
        if (node == Watchdog.head) {
            Watchdog.condition.signal();
        }
    }

    /**
     * Returns the expired front node after unlinking it and setting state 2, null when the caller
     * should just loop again, or the head sentinel itself when the queue stayed empty for a full
     * idle period. Condition.await requires the caller to hold the condition's lock.
     */
    public static Watchdog awaitNextTimeout() throws InterruptedException {
        Watchdog head = Watchdog.head;
        Watchdog first = head.next;
        if (first == null) {
            long jNanoTime = System.nanoTime();
            Watchdog.condition.await(Watchdog.idleMillis, TimeUnit.MILLISECONDS);
            Watchdog headAfterWait = Watchdog.head;
            // Both checks matter: a node added during the wait, or an early wakeup, yields null
            // rather than the idle signal.
            if (headAfterWait.next == null && System.nanoTime() - jNanoTime >= Watchdog.idleNanos) {
                return Watchdog.head;
            }
            return null;
        }
        long jNanoTime2 = System.nanoTime();
        long waitNanos = first.deadline - jNanoTime2;
        // Not yet due: sleep at most until its deadline and return null so the caller asks again,
        // since the front may have changed meanwhile.
        if (waitNanos > 0) {
            Watchdog.condition.await(waitNanos, TimeUnit.NANOSECONDS);
            return null;
        }
        Watchdog currentHead = Watchdog.head;
        currentHead.next = first.next;
        first.next = null;
        first.state = 2;
        return first;
    }

    // Turns show_fps off in the core configs once; the marker file records that this already ran.
    public static final void resetOverlayFlags(SDLActivity activity, File cores) {
        try {
            File marker = new File(cores, ".overlay-reset");
            if (marker.exists()) {
                return;
            }
            // Each direct child of cores is searched to depth 3, keeping only files accepted by
            // predicate 26, and a file is rewritten only when it contains the enabled setting.
            for (File dir : (List<File>) FileLists.children(cores)) {
                FileWalk walk = FileHelpers.walkTopDown(dir).maxDepth(3);
                FilePredicate predicate = new FilePredicate(26);
                FilteredSequence configs = new FilteredSequence(walk, predicate, 0);
                FilteredIterator it = new FilteredIterator(configs);
                while (it.hasNext()) {
                    File config = (File) it.next();
                    String text = FileHelpers.readText(config);
                    if (StringSearch.contains(text, "show_fps = 1", false)) {
                        FileHelpers.writeText(config, StringEdits.replace(text, "show_fps = 1", "show_fps = 0"));
                    }
                }
            }
            // Written last, so a failure anywhere before it leaves no marker and the whole pass
            // runs again on the next call; the catch swallows every Throwable.
            FileHelpers.writeText(marker, "1");
        } catch (Throwable unused) {
        }
    }

    /**
     * Makes coresDir/linkName a symlink to the core's save directory under SaveRoot and returns
     * that directory, or null when moving an existing directory fails or any step throws, which is
     * logged instead.
     */
    public static File linkSaveDir(Context context, String sdlLibraryName, File coresDir, String core, String linkName) {
        File result = null;
        try {
            File saveDir = SaveRoot.coreSubDir(context, sdlLibraryName, core);
            File link = new File(coresDir, linkName);
            Object target;
            // readlink fails when the path is missing or is not a symlink; both cases become a
            // null currentTarget.
            try {
                target = Os.readlink(link.getAbsolutePath());
            } catch (Throwable e) {
                target = new ResultFailure(e);
            }
            String currentTarget = (String) (target instanceof ResultFailure ? null : target);
            // A link already pointing at saveDir is left alone, so repeated calls do no file work.
            if (!Equality.areEqual(currentTarget, saveDir.getAbsolutePath())) {
                // A link to somewhere else is replaced; a real directory is moved into the save dir first.
                if (currentTarget != null) {
                    link.delete();
                } else if (link.isDirectory() && !moveDirectoryTree(link, saveDir)) {
                    Log.e("RecompSaveData", "could not move " + link.getPath() + " into " + saveDir.getPath() + ": leaving the saves where they are");
                    return null;
                }
                // If the path still exists as a plain file, Os.symlink throws and the catch
                // returns null.
                coresDir.mkdirs();
                Os.symlink(saveDir.getAbsolutePath(), link.getAbsolutePath());
                Log.i("RecompSaveData", link.getPath() + " -> " + saveDir.getPath());
            }
            result = saveDir;
        } catch (Throwable th) {
            LogUtils.logFailure("save link failed: ", th, "RecompSaveData");
        }
        return result;
    }

    /**
     * Bit 8 of mask swaps core for "save", so mask 9 (9 & 8 = 8) uses the "save" subdirectory; the
     * link name is "save" either way.
     */
    public static File linkSaveDirDefault(Context context, String sdlLibraryName, File coresDir, String core, int mask) {
        if ((mask & 8) != 0) {
            core = "save";
        }
        return linkSaveDir(context, sdlLibraryName, coresDir, core, "save");
    }

    /**
     * Copies every file predicate 24 accepts from source into target, keeping relative paths, then
     * checks the files predicate 25 accepts and deletes source only if all of them pass; returns
     * true only when that deletion left nothing behind.
     */
    public static boolean moveDirectoryTree(File source, File target) {
        target.mkdirs();
        WalkDirection direction = WalkDirection.TOP_DOWN;
        FileWalk walk = FileHelpers.walk(source, direction);
        FilePredicate copyFilter = new FilePredicate(24);
        FilteredSequence toCopy = new FilteredSequence(walk, copyFilter, 0);
        FilteredIterator it = new FilteredIterator(toCopy);
        while (it.hasNext()) {
            File from = (File) it.next();
            File relative = FileHelpers.relativeTo(from, source);
            File dest = new File(target, relative.getPath());
            // A destination at least as new as its source is kept, so rerunning after a partial
            // move copies only what is missing or older.
            if (dest.exists() && dest.lastModified() >= from.lastModified()) {
                continue;
            }
            File parentFile = dest.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            FileHelpers.copyTo(from, dest, true, 4);
            // Copying the source timestamp lets the newer-or-equal check above and the verify pass
            // below treat this copy as current.
            dest.setLastModified(from.lastModified());
        }
        FileWalk verifyWalk = FileHelpers.walk(source, direction);
        FilePredicate verifyFilter = new FilePredicate(25);
        FilteredSequence toVerify = new FilteredSequence(verifyWalk, verifyFilter, 0);
        FilteredIterator it2 = new FilteredIterator(toVerify);
        boolean verified;
        while (true) {
            if (!it2.hasNext()) {
                verified = true;
                break;
            }
            File from = (File) it2.next();
            File dest = new File(target, FileHelpers.relativeTo(from, source).getPath());
            // A file fails only when its copy is missing or differs in length and is not newer
            // than the source; a copy of different length with a later timestamp still passes.
            if ((!dest.exists() || dest.length() != from.length()) && dest.lastModified() <= from.lastModified()) {
                verified = false;
                break;
            }
        }
        // The source is only removed once every file has a matching copy.
        if (verified) {
            FileHelpers.deleteRecursively(source);
        }
        // verified alone is not enough: a partial delete leaves source present and yields false.
        return verified && !source.exists();
    }

    @Override
    public float a() {
        // Returns 0 for every id.
        switch (this.id) {
            case 26:
                return 0.0f;
            default:
                return 0.0f;
        }
    }

    @Override
    public void b(MenuModel menu, boolean z) {
    }

    @Override
    public boolean c(SSLSocket sslSocket) {
        // Matches on the runtime class name prefix alone, without loading or checking any type.
        String name = sslSocket.getClass().getName();
        return StringEdits.startsWith(name, "com.google.android.gms.org.conscrypt.", false);
    }

    @Override
    public long d() {
        int i = TimeValue.ticks;
        return TimeValue.timeoutNanos;
    }

    /**
     * id 4 compares by reference; every other id uses Equality.areEqual.
     */
    @Override
    public boolean e(Object a, Object b) {
        switch (this.id) {
            case 4:
                return a == b;
            default:
                return Equality.areEqual(a, b);
        }
    }

    @Override
    public TlsSocketAdapter f(SSLSocket sslSocket) throws NoSuchMethodException {
        // Climbs the superclass chain until a class with simple name OpenSSLSocketImpl appears and
        // wraps that class, not the subclass; running out of superclasses without a match is an
        // AssertionError.
        Class<?> originalSocketClass = sslSocket.getClass();
        Class<?> cursor = originalSocketClass;
        while (true) {
            if (cursor.getSimpleName().equals("OpenSSLSocketImpl")) {
                return new OpenSslSocketAdapter(cursor);
            }
            cursor = cursor.getSuperclass();
            if (cursor == null) {
                break;
            }
        }
        throw new AssertionError("No OpenSSLSocketImpl superclass of socket of type " + originalSocketClass);
    }

    @Override
    public void g(LayoutDensity density, int totalSize, int[] size, ReadingDirection direction, int[] outPosition) {
        // id 26 centers the children and every other id spaces them between; the last flag is true
        // only for directions other than Ltr.
        switch (this.id) {
            case 26:
                if (direction == ReadingDirection.Ltr) {
                    CloseableHelper.placeCentered(totalSize, size, outPosition, false);
                    return;
                } else {
                    CloseableHelper.placeCentered(totalSize, size, outPosition, true);
                    return;
                }
            default:
                if (direction == ReadingDirection.Ltr) {
                    CloseableHelper.placeSpaceBetween(totalSize, size, outPosition, false);
                    return;
                } else {
                    CloseableHelper.placeSpaceBetween(totalSize, size, outPosition, true);
                    return;
                }
        }
    }

    @Override
    public DisposeHandle h(final ViewGroupLike viewGroupLike) {
        // An attached view must already have a lifecycle owner in its tree; without one,
        // checkState and dump run and null is returned.
        if (viewGroupLike.isAttachedToWindow()) {
            LifecycleHolder owner = ViewTreeUtils.findLifecycleOwner(viewGroupLike);
            if (owner != null) {
                return LifecycleFlowHelper.collectLifecycle(viewGroupLike, owner.getLifecycle());
            }
            StateChecks.checkState("View tree for " + viewGroupLike + " has no ViewTreeLifecycleOwner");
            ErrorLog.dump();
            return null;
        }
        // Not attached yet: start collecting once the view is attached.
        final DisposableRef disposableRef = new DisposableRef();
        AttachListener onAttachStateChangeListener = new AttachListener(viewGroupLike, 1, disposableRef);
        viewGroupLike.addOnAttachStateChangeListener(onAttachStateChangeListener);
        // Set after registration; the listener and the returned handle share disposableRef, so
        // both see this value.
        disposableRef.value = new DisposeAction(9, viewGroupLike, onAttachStateChangeListener);
        return new DisposeCall(19, disposableRef);
    }

    @Override
    public Content i() {
        return null;
    }

    @Override
    public float j() {
        return Float.NaN;
    }

    @Override
    public WindowMetricsSnapshot k(Context context, ActivityFloatProvider activityFloatProvider) {
        // Bounds come from the current window metrics and the scale is the display density; l
        // differs by wrapping the bounds in RectWrapper and asking activityFloatProvider for the
        // scale.
        WindowManager windowManager = context.getSystemService(WindowManager.class);
        float density = context.getResources().getDisplayMetrics().density;
        return new WindowMetricsSnapshot(Objects.requireNonNull(windowManager.getCurrentWindowMetrics().getBounds()), density);
    }

    @Override
    public WindowMetricsSnapshot l(IcoActivity context, ActivityFloatProvider activityFloatProvider) {
        return new WindowMetricsSnapshot(new RectWrapper(Objects.requireNonNull(context.getSystemService(WindowManager.class)
                .getCurrentWindowMetrics().getBounds())), activityFloatProvider.getScaleFor(context));
    }

    @Override
    public void m(int totalSize, ArrangeScope arrangeScope, int[] outSize, int[] outPosition) {
        // Same id split as g, but the flag is always false since no direction is given.
        switch (this.id) {
            case 26:
                CloseableHelper.placeCentered(totalSize, outSize, outPosition, false);
                return;
            default:
                CloseableHelper.placeSpaceBetween(totalSize, outSize, outPosition, false);
                return;
        }
    }

    @Override
    public boolean n(MenuModel menu) {
        return false;
    }

    /**
     * Restartable group: dirty gets 4 when the drawable instance changed and 2 otherwise, or-ed
     * with the caller's flags. With an unchanged drawable and flags 0, dirty is 2, dirty & 3
     * equals 2, and the body may be skipped.
     */
    public void drawIconDrawable(final Drawable drawable, Cancellable composition, final int changedFlags) {
        ComposeRecorder composer = (ComposeRecorder) composition;
        composer.startRestartGroup(257732500);
        int dirty = (composer.changedInstance(drawable) ? 4 : 2) | changedFlags;
        if (composer.shouldExecute(dirty & 1, (dirty & 3) != 2)) {
            UiModifier mod = ContentInvoker.sized(ModifierKeys.root, ScopeKeys.defaultScope);
            boolean changed = composer.changedInstance(drawable);
            // The PaintOwner is rebuilt only when the drawable changed or nothing was remembered
            // yet, and reused on later runs.
            Object changedInstance = composer.rememberedValue();
            if (changed || changedInstance == ComposerDefaults.empty) {
                changedInstance = new PaintOwner(13, drawable);
                composer.updateRememberedValue(changedInstance);
            }
            ImageHost.render(StackOwner.drawWith(mod, (Transform) changedInstance), composer, 0);
        } else {
            composer.skipToGroupEnd();
        }
        ScopeHolder scope = composer.endRestartGroup();
        if (scope != null) {
            // The scope block lets a later recomposition rerun this call with the same drawable
            // and flags.
            scope.block = new ContentBinding(changedFlags, 25, this, drawable);
        }
    }

    public void drawIcon(final Icon icon, Cancellable composition, final int changedFlags) {
        ComposeRecorder composer = (ComposeRecorder) composition;
        composer.startRestartGroup(2116504409);
        int dirty = (composer.changedInstance(icon) ? 4 : 2) | changedFlags;
        ScopeHolder scope;
        IconBinding binding;
        // Here the skip test uses mask 0x13: flags 16 with an unchanged icon give dirty 18, and 18
        // & 0x13 = 18, so the body may be skipped.
        if (composer.shouldExecute(dirty & 1, (dirty & 0x13) != 18)) {
            Context context = (Context) composer.consume(ContextKeys.localContext);
            boolean changed = composer.changed(icon) | composer.changed(context);
            Object changedInstance = composer.rememberedValue();
            // The drawable is reloaded only when the icon or the local context changes.
            if (changed || changedInstance == ComposerDefaults.empty) {
                changedInstance = icon.loadDrawable(context);
                composer.updateRememberedValue(changedInstance);
            }
            Drawable drawable = (Drawable) changedInstance;
            // A null drawable draws nothing; the group is closed here with binding mode 0 so a
            // restart still reruns with the icon.
            if (drawable == null) {
                scope = composer.endRestartGroup();
                if (scope != null) {
                    binding = new IconBinding(this, icon, changedFlags, 0);
                    scope.block = binding;
                    return;
                }
                return;
            }
            // Flags 48 have both low bits clear, so the inner skip depends only on whether this
            // drawable instance changed.
            drawIconDrawable(drawable, composer, 48);
        } else {
            composer.skipToGroupEnd();
        }
        scope = composer.endRestartGroup();
        if (scope == null) {
            return;
        }
        binding = new IconBinding(this, icon, changedFlags, 1);
        scope.block = binding;
    }

    @Override
    public String toString() {
        // Only ids 4, 10, 26 and 27 have names; others fall back to Object.toString.
        switch (this.id) {
            case 4:
                return "ReferentialEqualityPolicy";
            case 10:
                return "StructuralEqualityPolicy";
            case 26:
                return "Arrangement#Center";
            case 27:
                return "Arrangement#SpaceBetween";
            default:
                return super.toString();
        }
    }
}
