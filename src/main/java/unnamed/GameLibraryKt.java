/*
 * Compose screens for a game and app library, with the sorting and device helpers they use.
 * LibraryScreen reads the LibraryViewModel flows, decides which shelf is selected, draws the shelf
 * tab bar and any crash notice, and fills its content box with the overlay panel, AppDrawer or
 * GameListContent. GameListContent filters the games down to the selected shelf, groups and sorts
 * them, and keeps per-shelf focus and "opened" state that its back handling and focus effects
 * share. LoadingOverlay covers the screen while a load is in progress, and LibraryRoot sets up
 * three result launchers, a lifecycle observer and the surface colors. The static tables at the
 * bottom feed seriesSortIndex and the colored button letters in the loading hint.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.compose.ui.input.pointer.PointerInputEventHandler;

import com.sytanex.nebulos.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.Pair;

/**
 * Static tables filled once by the class initializer: titleAliases and systemOrder drive
 * seriesSortIndex, sortComparator is used when GameListContent sorts, and buttonColors colors the
 * hint letters in LoadingOverlay.
 */
public abstract class GameLibraryKt {
    /**
     * Chains the four x41 comparators built in the static block; GameListContent passes it to jy
     * together with a qp0 comparator when it sorts the visible games.
     */
    public static final iy sortComparator;
    /**
     * Ranking list for seriesSortIndex: a series' position here is its sort key, and any series
     * not listed gets the list size, 5, so it sorts after all five known entries.
     */
    public static final List systemOrder;
    /**
     * Ordered (lower-case key, series name) pairs; seriesName returns the series of the first pair
     * whose key matches, so the order of the entries decides ties between overlapping keys.
     */
    public static final List titleAliases;
    /**
     * Built from a pattern anchored at the start of the text that needs "metroid", then "other",
     * then "m" as a whole word, with any run of non-word characters allowed between them.
     */
    public static final nf2 metroidOtherPattern;
    /**
     * Maps each of the controller letters A, B, X and Y to a color; LoadingOverlay looks up every
     * matched hint letter here and leaves letters without an entry uncolored.
     */
    public static final Map buttonColors;

    /**
     * Draws the entries of list as a full-width row with 10-unit spacing and 4-unit padding; the
     * row content comes from mw, built from the list, a shape made by ti2.a(10.0F) and onSelect.
     */
    public static final void PlatformChips(List list, vt0 onSelect, m00 composer, int changed) {
        xv0 impl = (xv0) composer;
        impl.X(-1146693743);
        // Each argument gets two bits in dirty: list adds 4 or 2 and onSelect adds 32 or 16. The
        // skip test below compares dirty & 0x13 with 18, so with list at 2 and onSelect at 16 (2 +
        // 16 = 18) the body may be skipped, and either argument reporting a change forces it to
        // run.
        int dirty = (impl.f(list) ? 4 : 2) | changed | (impl.h(onSelect) ? 32 : 16);
        nd2 updateScope;
        if (impl.O(dirty & 1, (dirty & 0x13) != 18)) {
            // An empty list draws nothing and only registers a restart lambda (variant 0), so a
            // later non-empty list can recompose this function.
            if (list.isEmpty()) {
                updateScope = impl.r();
                if (updateScope != null) {
                    updateScope.d = new fv1(list, onSelect, changed, 0);
                    return;
                }
                return;
            }
            si2 shape = ti2.a(10.0F);
            yq1 modifier = j7.s(vq1.a, 1.0F);
            eh arrangement = new eh(10.0F, new f(3));
            k22 padding = ub3.c(4.0F, 1);
            // The row content is rebuilt when list's bits are 4, when the shape differs, or when
            // onSelect's bits are 32; otherwise the stored mw instance is reused.
            boolean invalid = ((dirty & 0xe) == 4) | impl.f(shape) | ((dirty & 0x70) == 32);
            Object content = impl.L();
            if (invalid || content == l00.a) {
                content = new mw(list, shape, onSelect, 8);
                impl.g0(content);
            }
            j7.g(modifier, null, padding, arrangement, null, null, false, null, (vt0) content, impl, 24966);
        } else {
            com.sytanex.nebulos.R();
        }
        updateScope = impl.r();
        if (updateScope == null) {
            return;
        }
        // The restart lambda captures the caller's changed value, not dirty, so the comparisons
        // are redone when this function reruns on its own.
        updateScope.d = new fv1(list, onSelect, changed, 1);
    }

    /**
     * Shows the library for one shelf, or every game when selectedSystemId is null. It filters and
     * groups games, draws an empty-state message or a group chip row plus the list content, and
     * keeps the focused, opened, pending, return and busy states that its effects and back handler
     * share.
     */
    public static final void GameListContent(LibraryViewModel viewModel, Long selectedSystemId, m00 composer, int changed) {
        an0 fillMax = j7.o;
        xv0 impl = (xv0) composer;
        impl.X(-1534931185);
        // selectedSystemId is compared only when the caller left its bits (0x30) clear.
        // LibraryScreen passes 0x38 for the all-games case, so the comparison is skipped and
        // idBits becomes 0x30 (48), which is neither 32 nor a reset trigger.
        int dirty = changed | (impl.h(viewModel) ? 4 : 2);
        if ((changed & 0x30) == 0) {
            dirty |= impl.f(selectedSystemId) ? 32 : 16;
        }
        if (impl.O(dirty & 1, (dirty & 0x13) != 18)) {
            // Each view model flow is read as state here, so a new value from any of them
            // recomposes this function.
            ot1 focusRequestState = b61.s(viewModel.focusRequest, impl);
            Context context = (Context) impl.j(l7.b);
            ot1 gamesState = b61.s(viewModel.games, impl);
            ot1 shelfGameIdsState = b61.s(viewModel.shelfGameIds, impl);
            tx2 shelvesState = b61.s(viewModel.shelves, impl);
            ot1 revisionState = b61.s(viewModel.libraryRevision, impl);
            tx2 scanningState = b61.s(viewModel.isScanning, impl);
            ot1 launchState = b61.s(viewModel.launchState, impl);
            int idBits = dirty & 0x70;
            // The per-shelf states below are recreated, starting from null or false, whenever
            // idBits is 32, which is the value this mask takes when the shelf argument was found
            // changed. Switching shelves therefore clears focus, the opened game and the pending
            // and return states of the old shelf.
            Object focusedIdObj = impl.L();
            pq empty = l00.a;
            if (idBits == 32 || focusedIdObj == empty) {
                focusedIdObj = jf1.v(null);
                impl.g0(focusedIdObj);
            }
            ot1 focusedId = (ot1) focusedIdObj;
            Object focusedRequesterObj = impl.L();
            if (focusedRequesterObj == empty) {
                focusedRequesterObj = new jp0();
                impl.g0(focusedRequesterObj);
            }
            jp0 focusedRequester = (jp0) focusedRequesterObj;
            Long focusedValue = (Long) focusedId.getValue();
            // The xw focus effect (variant 1) is keyed on the focused id value, so it runs again
            // each time a different game gains focus. It is rebuilt only when the focusedId state
            // object itself is replaced.
            boolean focusedChanged = impl.f(focusedId);
            Object focusEffect = impl.L();
            if (focusedChanged || focusEffect == empty) {
                focusEffect = new xw(focusedId, focusedRequester, null, 1);
                impl.g0(focusEffect);
            }
            bo.g(impl, (ju0) focusEffect, focusedValue);
            Object pendingObj = impl.L();
            if (idBits == 32 || pendingObj == empty) {
                pendingObj = jf1.v(null);
                impl.g0(pendingObj);
            }
            ot1 pendingState = (ot1) pendingObj;
            Object returnObj = impl.L();
            if (idBits == 32 || returnObj == empty) {
                returnObj = jf1.v(null);
                impl.g0(returnObj);
            }
            ot1 returnState = (ot1) returnObj;
            Object openedIdObj = impl.L();
            if (idBits == 32 || openedIdObj == empty) {
                openedIdObj = jf1.v(null);
                impl.g0(openedIdObj);
            }
            ot1 openedId = (ot1) openedIdObj;
            // busyState starts false and, like the states above it, is reset when the shelf
            // changes.
            Object busyObj = impl.L();
            if (idBits == 32 || busyObj == empty) {
                busyObj = jf1.v(Boolean.FALSE);
                impl.g0(busyObj);
            }
            ot1 busyState = (ot1) busyObj;
            // The opened view gets its own focus requester, separate from focusedRequester, and
            // both live for as long as this function stays composed.
            Object openedRequesterObj = impl.L();
            if (openedRequesterObj == empty) {
                openedRequesterObj = new jp0();
                impl.g0(openedRequesterObj);
            }
            jp0 openedRequester = (jp0) openedRequesterObj;
            Long openedValue = (Long) openedId.getValue();
            boolean openedChanged = impl.f(openedId);
            Object openedEffect = impl.L();
            if (openedChanged || openedEffect == empty) {
                // Variant 2 of xw is keyed on the opened id value, so it reruns whenever a game is
                // opened or closed.
                openedEffect = new xw(openedId, openedRequester, null, 2);
                impl.g0(openedEffect);
            }
            bo.g(impl, (ju0) openedEffect, openedValue);
            // Back press is only handled while a game is opened or focused.
            boolean backEnabled = (Long) openedId.getValue() != null || (Long) focusedId.getValue() != null;
            // The back callback captures four states, so it is rebuilt whenever any of those state
            // objects is replaced; a captured stale state would make back act on the previous
            // shelf's values.
            boolean backChanged = impl.f(openedId) | impl.f(focusedId) | impl.f(pendingState) | impl.f(returnState);
            Object onBack = impl.L();
            if (backChanged || onBack == empty) {
                onBack = new p31(openedId, focusedId, pendingState, returnState, 1);
                impl.g0(onBack);
            }
            bo.a(backEnabled, (tt0) onBack, impl, 0, 0);
            List visibleGames;
            // With no shelf selected every game is shown. Otherwise only games whose id is in that
            // shelf's id set are kept: for example, shelf 7 mapped to {3, 5} over games 1 to 5
            // keeps games 3 and 5 in their original order.
            if (selectedSystemId == null) {
                visibleGames = (List) gamesState.getValue();
            } else {
                Iterable allGames = (List) gamesState.getValue();
                Set gameIds = (Set) ((Map) shelfGameIdsState.getValue()).get(selectedSystemId);
                // A shelf with no entry in the map falls back to ei0.e instead of failing on null.
                if (gameIds == null) {
                    gameIds = ei0.e;
                }
                ArrayList matching = new ArrayList<>();
                for (Object game : allGames) {
                    if (gameIds.contains(((GameRecord) game).id)) {
                        matching.add(game);
                    }
                }
                visibleGames = matching;
            }
            List shelves = (List) shelvesState.getValue();
            ai0 emptyList = ai0.e;
            // shelves is null until the view model has loaded them; ai0.e stands in so later code
            // never handles null.
            if (shelves == null) {
                shelves = emptyList;
            }
            int revision = ((Number) revisionState.getValue()).intValue();
            int totalGames = ((List) gamesState.getValue()).size();
            boolean gamesChanged = impl.f(visibleGames);
            // The groups are rebuilt when the library revision, the filtered list or the full
            // library size changes, so adding a game that falls outside the current shelf still
            // counts as a change.
            boolean groupsInvalid = impl.d(revision) | gamesChanged | impl.d(totalGames);
            Object groupsObj = impl.L();
            if (groupsInvalid || groupsObj == empty) {
                qp0 primaryOrder = new qp0(15);
                iy comparator = GameLibraryKt.sortComparator;
                // Sorted with jy, which combines the qp0 order with sortComparator, and then
                // wrapped in om1 before the entries are read out.
                List sorted = zw.y0(visibleGames, new jy(primaryOrder, comparator));
                om1 reversed = new om1(sorted);
                ArrayList entries = new ArrayList<>(ax.W(reversed, 10));
                Iterator iterator = reversed.iterator();
                while (true) {
                    // Walks the backing list iterator with hasPrevious and previous and wraps each
                    // game in a GameEntry; an empty filtered list leaves entries empty, and that
                    // still produces a group.
                    ListIterator backing = (ListIterator) ((lh2) iterator).f;
                    if (!backing.hasPrevious()) {
                        break;
                    }
                    GameRecord game = (GameRecord) backing.previous();
                    entries.add(new GameEntry(game));
                }
                // All entries go into a single GameGroup, and the stored result is reused until
                // one of the keys above changes.
                groupsObj = q70.D(new GameGroup(entries));
                impl.g0(groupsObj);
            }
            List groups = (List) groupsObj;
            Object labelObj = impl.L();
            if (idBits == 32 || labelObj == empty) {
                labelObj = jf1.v(null);
                impl.g0(labelObj);
            }
            // The selected group label is remembered per shelf and is cleared along with the other
            // per-shelf states.
            ot1 selectedGroupLabel = (ot1) labelObj;
            Iterator groupIterator = groups.iterator();
            Object match;
            do {
                if (!groupIterator.hasNext()) {
                    match = null;
                    break;
                }
                match = groupIterator.next();
            } while (!"All Games".equals((String) selectedGroupLabel.getValue()));
            // When the search finds nothing, the first element from zw.n0 is used; if groups were
            // empty, currentGroup stays null and shownItems falls back to the empty ai0.e list.
            GameGroup currentGroup = (GameGroup) match;
            if (currentGroup == null) {
                currentGroup = (GameGroup) zw.n0(groups);
            }
            ArrayList groupItems;
            if (currentGroup != null) {
                groupItems = currentGroup.items;
            } else {
                groupItems = null;
            }
            List shownItems = groupItems == null ? emptyList : groupItems;
            Object lastIndexObj = impl.L();
            if (lastIndexObj == empty) {
                // A one-element int array created once from the second component of the current
                // focus request. Being a plain array rather than state, it can hold a value across
                // reruns of the gv1 effect without itself causing recomposition.
                lastIndexObj = new int[]{((Number) ((Pair) focusRequestState.getValue()).getSecond()).intValue()};
                impl.g0(lastIndexObj);
            }
            int[] lastIndex = (int[]) lastIndexObj;
            Pair focusRequest = (Pair) focusRequestState.getValue();
            // The request effect captures nine values, and a change to any of them replaces it so
            // that it never works on an old groups list or old state objects.
            boolean requestChanged = impl.f(focusRequestState) | impl.h(lastIndex) | impl.h(groups) | impl.h(currentGroup)
                    | impl.f(openedId) | impl.f(focusedId) | impl.f(pendingState) | impl.f(returnState)
                    | impl.f(selectedGroupLabel);
            Object requestEffect = impl.L();
            if (requestChanged || requestEffect == empty) {
                requestEffect = new gv1(lastIndex, groups, focusRequestState, currentGroup, openedId, focusedId, pendingState,
                        returnState, selectedGroupLabel, null);
                impl.g0(requestEffect);
            }
            // The effect is keyed on the focus request pair, so every new request pair from the
            // view model runs it again even when nothing else changed.
            bo.g(impl, (ju0) requestEffect, focusRequest);
            // The empty-state message appears only when no shelf is selected and the whole library
            // is empty; a selected shelf with no games falls through to the normal layout below.
            if (selectedSystemId == null && visibleGames.isEmpty()) {
                impl.W(1384564621);
                mo1 boxPolicy = jo.d(pg0.j, false);
                int keyHash = Long.hashCode(impl.T);
                t42 locals = impl.l();
                yq1 materialized = q70.G(impl, fillMax);
                b10 factory = e00.b;
                impl.Z();
                if (impl.S) {
                    impl.k(factory);
                } else {
                    impl.j0();
                }
                wn1.x(impl, e00.e, boxPolicy);
                wn1.x(impl, e00.d, locals);
                Integer hash = keyHash;
                wn1.x(impl, e00.f, hash);
                wn1.v(impl, e00.g);
                wn1.x(impl, e00.c, materialized);
                // While a scan is running the message reports scanning; otherwise it tells the
                // user that no games exist yet.
                String message = ((Boolean) scanningState.getValue()).booleanValue() ? "SCANNING..."
                        : "NO GAMES YET\nRun the Nebulos Mac builder to add games.";
                e73 style = ((gc3) impl.j(hc3.a)).j;
                j63.b(message, null, ((mx) impl.j(nx.a)).s, 0L, 0L, new h33(3), 0L, 0, false, 0, 0, style, impl, 0, 0, 130042);
                impl.p(true);
                impl.p(false);
                nd2 updateScope = impl.r();
                if (updateScope != null) {
                    // The empty branch registers its own restart lambda (variant 0) and returns,
                    // so none of the column, chips or list below are emitted.
                    updateScope.d = new zu1(viewModel, selectedSystemId, changed, 0);
                    return;
                }
                return;
            }
            impl.W(1384908659);
            impl.p(false);
            wx column = ux.a(ub3.b, pg0.q, impl, 0);
            int keyHash = Long.hashCode(impl.T);
            t42 locals = impl.l();
            yq1 materialized = q70.G(impl, fillMax);
            b10 factory = e00.b;
            impl.Z();
            if (impl.S) {
                impl.k(factory);
            } else {
                impl.j0();
            }
            kc setMeasurePolicy = e00.e;
            wn1.x(impl, setMeasurePolicy, column);
            kc setLocalMap = e00.d;
            wn1.x(impl, setLocalMap, locals);
            Integer hash = keyHash;
            kc setCompositeKeyHash = e00.f;
            wn1.x(impl, setCompositeKeyHash, hash);
            o6 reusingHandler = e00.g;
            wn1.v(impl, reusingHandler);
            kc setModifier = e00.c;
            wn1.x(impl, setModifier, materialized);
            // The group chip row is drawn only when there is more than one group; with a single
            // group the column holds only the list content.
            if (groups.size() > 1) {
                impl.W(-710987539);
                vq1 base = vq1.a;
                yq1 rowModifier = ub3.L(t61.y0(j7.s(base, 1.0F), t61.s0(impl), false), 16.0F, 6.0F);
                fj2 row = ej2.a(new eh(8.0F, new f(3)), pg0.o, impl, 6);
                int rowHash = Long.hashCode(impl.T);
                t42 rowLocals = impl.l();
                yq1 rowMaterialized = q70.G(impl, rowModifier);
                impl.Z();
                if (impl.S) {
                    impl.k(factory);
                } else {
                    impl.j0();
                }
                wn1.x(impl, setMeasurePolicy, row);
                wn1.x(impl, setLocalMap, rowLocals);
                wn1.x(impl, setCompositeKeyHash, rowHash);
                wn1.v(impl, reusingHandler);
                wn1.x(impl, setModifier, rowMaterialized);
                impl.W(1960952531);
                for (GameGroup group : (List<GameGroup>) groups) {
                    String label = sy2.l0(sy2.l0("All Games", "The Legend of "), "Super ");
                    // The selected chip is found by identity with currentGroup, not by label.
                    boolean selected = group == currentGroup;
                    yq1 chipModifier = j7.Q(base, 70.0F, 220.0F);
                    // Each chip's click handler is rebuilt when its group or any of the five
                    // shared states it captures is replaced.
                    boolean clickChanged = impl.f(openedId) | impl.f(focusedId) | impl.f(pendingState) | impl.f(returnState)
                            | impl.f(selectedGroupLabel) | impl.h(group);
                    Object onClick = impl.L();
                    if (clickChanged || onClick == empty) {
                        onClick = new qw(group, openedId, focusedId, pendingState, returnState, selectedGroupLabel);
                        impl.g0(onClick);
                    }
                    LibraryUiKt.SelectableChip(label, selected, chipModifier, null, (tt0) onClick, impl, 384, 24);
                }
                impl.p(false);
                impl.p(true);
                impl.p(false);
            } else {
                impl.W(-565358231);
                impl.p(false);
            }
            // The scanning flag and a callback built from the view model go to ah1.b, which also
            // receives the list content.
            boolean scanning = (Boolean) scanningState.getValue();
            boolean viewModelChanged = (dirty & 0xe) == 4 || impl.h(viewModel);
            Object onRefresh = impl.L();
            if (viewModelChanged || onRefresh == empty) {
                onRefresh = new ow(viewModel, 5);
                impl.g0(onRefresh);
            }
            // av1 receives almost every state and object created above, plus the context and both
            // focus requesters; any new state the list content needs must be added to this
            // constructor call.
            ah1.b(scanning, (tt0) onRefresh, j7.s(new yb1(1.0F, true), 1.0F), null, null, null,
                    ki2.K(875122495,
                    new av1(launchState, selectedSystemId, visibleGames, viewModel, shownItems, revisionState, gamesState,
                    pendingState, returnState, openedId, focusedId, context, busyState, shelves, shelfGameIdsState,
                    openedRequester, focusedRequester), impl), impl, 1572864);
            impl.p(true);
        } else {
            com.sytanex.nebulos.R();
        }
        nd2 updateScope = impl.r();
        if (updateScope != null) {
            // The normal path registers variant 1 of zu1; the empty-state path registered variant
            // 0.
            updateScope.d = new zu1(viewModel, selectedSystemId, changed, 1);
        }
    }

    /**
     * Covers the whole screen while viewModel.loading holds a LoadingProgress. It draws a blocking
     * background, a LOADING label, the upper-cased title, a bar, a percent text, the detail line,
     * one line per finished step and a colored button hint.
     */
    public static final void LoadingOverlay(LibraryViewModel viewModel, m00 composer, int changed) {
        xv0 impl = (xv0) composer;
        impl.X(-1098959335);
        int dirty = (impl.h(viewModel) ? 4 : 2) | changed;
        if (impl.O(dirty & 1, (dirty & 3) != 2)) {
            // A null progress means no load is running: nothing is emitted, and only the restart
            // lambda (variant 3) is registered so the overlay can appear later.
            LoadingProgress progress = (LoadingProgress) b61.s(viewModel.loading, impl).getValue();
            if (progress == null) {
                nd2 updateScope = impl.r();
                if (updateScope != null) {
                    updateScope.d = new fw(viewModel, changed, 3);
                    return;
                }
                return;
            }
            // The callback is rebuilt when the view model argument's bits read 4 or the view model
            // instance differs.
            boolean viewModelChanged = (dirty & 0xe) == 4 || impl.h(viewModel);
            Object onBack = impl.L();
            pq empty = l00.a;
            if (viewModelChanged || onBack == empty) {
                onBack = new ow(viewModel, 4);
                impl.g0(onBack);
            }
            bo.a(false, (tt0) onBack, impl, 0, 1);
            an0 fillMax = j7.o;
            fy2 colors = nx.a;
            // The background uses the theme color n and fills the whole area, so whatever lies
            // behind the overlay is hidden as well as blocked.
            long background = ((mx) impl.j(colors)).n;
            nz0 rectangle = fl3.d;
            yq1 backgroundModifier = fl3.f(fillMax, background, rectangle);
            Object handlerObj = impl.L();
            // The pointer handler rv1.b is stored once and reused, so the blocking modifier keeps
            // the same handler across recompositions.
            if (handlerObj == empty) {
                handlerObj = rv1.b;
                impl.g0(handlerObj);
            }
            PointerInputEventHandler handler = (PointerInputEventHandler) handlerObj;
            // Consumes pointer input so nothing behind the overlay reacts.
            yq1 blockingModifier = r03.a(backgroundModifier, jd3.a, handler);
            mo1 boxPolicy = jo.d(pg0.j, false);
            int keyHash = Long.hashCode(impl.T);
            t42 locals = impl.l();
            yq1 materialized = q70.G(impl, blockingModifier);
            b10 factory = e00.b;
            impl.Z();
            if (impl.S) {
                impl.k(factory);
            } else {
                impl.j0();
            }
            kc setMeasurePolicy = e00.e;
            wn1.x(impl, setMeasurePolicy, boxPolicy);
            kc setLocalMap = e00.d;
            wn1.x(impl, setLocalMap, locals);
            Integer hash = keyHash;
            kc setCompositeKeyHash = e00.f;
            wn1.x(impl, setCompositeKeyHash, hash);
            o6 reusingHandler = e00.g;
            wn1.v(impl, reusingHandler);
            kc setModifier = e00.c;
            wn1.x(impl, setModifier, materialized);
            vq1 base = vq1.a;
            // The content column takes 0.8 of the available width and centers its children.
            yq1 columnModifier = j7.s(base, 0.8F);
            jm centered = pg0.r;
            wx column = ux.a(ub3.b, centered, impl, 48);
            int columnHash = Long.hashCode(impl.T);
            t42 columnLocals = impl.l();
            yq1 columnMaterialized = q70.G(impl, columnModifier);
            impl.Z();
            if (impl.S) {
                impl.k(factory);
            } else {
                impl.j0();
            }
            wn1.x(impl, setMeasurePolicy, column);
            wn1.x(impl, setLocalMap, columnLocals);
            wn1.x(impl, setCompositeKeyHash, columnHash);
            wn1.v(impl, reusingHandler);
            wn1.x(impl, setModifier, columnMaterialized);
            fy2 typography = hc3.a;
            e73 labelStyle = ((gc3) impl.j(typography)).n;
            j63.b("LOADING", null, ((mx) impl.j(colors)).a, 0L, 0L, null, 0L, 0, false, 0, 0, labelStyle, impl, 6, 0, 131066);
            // Locale.ROOT keeps the upper-casing independent of the device language, for example a
            // Turkish locale would otherwise turn "i" into a dotted capital.
            String title = progress.title.toUpperCase(Locale.ROOT);
            yq1 titleModifier = ub3.O(base, 0.0F, 6.0F, 24.0F, 5);
            e73 titleStyle = ((gc3) impl.j(typography)).h;
            j63.b(title, titleModifier, ((mx) impl.j(colors)).o, 0L, 0L, new h33(3), 0L, 0, false, 2, 0, titleStyle, impl, 48, 24576, 113656);
            yq1 barModifier = j7.B(j7.s(base, 1.0F), 22.0F);
            // Border color for the bar frame, drawn 2 units wide with 3 units of inner padding.
            long borderColor = b61.f(4280953393L);
            yq1 barFrame = ub3.K(ki2.o(barModifier, 2.0F, new cw2(borderColor), rectangle), 3.0F);
            mo1 barPolicy = jo.d(pg0.f, false);
            int barHash = Long.hashCode(impl.T);
            t42 barLocals = impl.l();
            yq1 barMaterialized = q70.G(impl, barFrame);
            impl.Z();
            if (impl.S) {
                impl.k(factory);
            } else {
                impl.j0();
            }
            wn1.x(impl, setMeasurePolicy, barPolicy);
            wn1.x(impl, setLocalMap, barLocals);
            wn1.x(impl, setCompositeKeyHash, barHash);
            wn1.v(impl, reusingHandler);
            wn1.x(impl, setModifier, barMaterialized);
            jo.a(fl3.f(j7.s(j7.n, ch1.k(1.0F, 0.0F, 1.0F)), b61.f(4294929226L), rectangle), impl, 0);
            impl.p(true);
            String percent = ch1.l(100, 0, 100) + "%";
            yq1 percentModifier = ub3.O(base, 0.0F, 6.0F, 0.0F, 13);
            e73 percentStyle = ((gc3) impl.j(typography)).o;
            j63.b(percent, percentModifier, ((mx) impl.j(colors)).s, 0L, 0L, null, 0L, 0, false, 0, 0, percentStyle, impl, 48, 0, 131064);
            // The detail text is shown as given, without upper-casing, unlike the title.
            String detail = progress.detail;
            yq1 detailModifier = ub3.O(base, 0.0F, 20.0F, 0.0F, 13);
            e73 detailStyle = ((gc3) impl.j(typography)).i;
            j63.b(detail, detailModifier, ((mx) impl.j(colors)).o, 0L, 0L, new h33(3), 0L, 0, false, 2, 0, detailStyle, impl, 48, 24576, 113656);
            yq1 stepsModifier = j7.s(ub3.O(base, 0.0F, 18.0F, 0.0F, 13), 1.0F);
            wx stepsColumn = ux.a(new eh(4.0F, new f(3)), pg0.q, impl, 6);
            int stepsHash = Long.hashCode(impl.T);
            t42 stepsLocals = impl.l();
            yq1 stepsMaterialized = q70.G(impl, stepsModifier);
            impl.Z();
            if (impl.S) {
                impl.k(factory);
            } else {
                impl.j0();
            }
            wn1.x(impl, setMeasurePolicy, stepsColumn);
            wn1.x(impl, setLocalMap, stepsLocals);
            wn1.x(impl, setCompositeKeyHash, stepsHash);
            wn1.v(impl, reusingHandler);
            wn1.x(impl, setModifier, stepsMaterialized);
            impl.W(1493944533);
            // Each entry from zw.k0 of progress.steps becomes one text line combined with the "OK"
            // marker by dw2.h.
            Iterator steps = zw.k0(progress.steps).iterator();
            while (steps.hasNext()) {
                String line = dw2.h("OK  ", (String) steps.next());
                e73 stepStyle = ((gc3) impl.j(hc3.a)).o;
                j63.b(line, null, ((mx) impl.j(nx.a)).s, 0L, 0L, null, 0L, 0, false, 1, 0, stepStyle, impl, 0, 24576, 114682);
            }
            impl.p(false);
            impl.p(true);
            // The hint text is the fixed string "B CANCEL"; the spans below only color parts of
            // it.
            StringBuilder builder = new StringBuilder(16);
            new ArrayList<>();
            ArrayList spans = new ArrayList<>();
            new ArrayList<>();
            builder.append("B CANCEL");
            // Colors each standalone controller button letter in the hint.
            nf2 buttonPattern = new nf2("(?<![A-Z])[ABXY](?![A-Z])");
            // For "B CANCEL" the pattern accepts only the leading B: it is followed by a space,
            // while every letter in "CANCEL" sits next to another capital (A, for example, is
            // preceded by C), so the lookarounds reject it.
            ga firstMatch = new ga(27, buttonPattern);
            mf2 nextMatch = mf2.e;
            dn0 matchSequence = new dn0(firstMatch, nextMatch, 1);
            gw0 matches = new gw0(matchSequence);
            while (matches.hasNext()) {
                pm1 matchResult = (pm1) matches.next();
                String letter = matchResult.a.group();
                Character key = letter.charAt(0);
                // A matched letter gets a span only when buttonColors has an entry for it; the
                // static block fills all four letters the pattern can match.
                gx color = (gx) GameLibraryKt.buttonColors.get(key);
                if (color != null) {
                    long colorValue = color.a;
                    nw2 span = new nw2(colorValue, 0L, null, null, null, null, null, 0L, null, null, null, 0L, null, null, 65534);
                    int start = matchResult.b().e;
                    // The end is f_2 plus one; if the leading B's match ends inclusively at index
                    // 0, its span runs from 0 up to 1 and colors exactly that letter.
                    int end = matchResult.b().f_2 + 1;
                    spans.add(new dd(start, end, span, ""));
                }
            }
            String text = builder.toString();
            ArrayList ranges = new ArrayList<>(spans.size());
            int count = spans.size();
            // Each span is converted with the full text length, 8 for "B CANCEL", before it is put
            // into the annotated string.
            for (int index = 0; index < count; index++) {
                ranges.add(((dd) spans.get(index)).a(builder.length()));
            }
            gd annotated = new gd(text, ranges);
            yq1 hintModifier = ub3.O(base, 0.0F, 26.0F, 0.0F, 13);
            e73 hintStyle = ((gc3) impl.j(hc3.a)).o;
            j63.c(annotated, hintModifier, ((mx) impl.j(nx.a)).s, 0L, 0L, 0L, 0, false, 0, 0, null, null, hintStyle, impl, 48);
            impl.p(true);
            impl.p(true);
        } else {
            com.sytanex.nebulos.R();
        }
        nd2 updateScope = impl.r();
        if (updateScope != null) {
            // The normal path registers variant 4 of fw; the no-progress path used variant 3.
            updateScope.d = new fw(viewModel, changed, 4);
        }
    }

    /**
     * Draws the launcher foreground drawable from the app's resources; since it takes no arguments
     * besides changed, its restart lambda dy needs only that value.
     */
    public static final void AppLogo(int changed, m00 composer) {
        xv0 impl = (xv0) composer;
        impl.X(-76462871);
        if (impl.O(changed & 1, (changed & 3) != 2)) {
            j7.c(ch1.I(R.drawable.ic_launcher_foreground, impl), null, j7.I(vq1.a, 72.0F), null, null, 0.0F, impl, 56, 120);
        } else {
            com.sytanex.nebulos.R();
        }
        nd2 updateScope = impl.r();
        if (updateScope != null) {
            updateScope.d = new dy(changed);
        }
    }

    /**
     * Top-level library layout. It collects the shelf, selection, app-drawer, overlay and scan
     * flows, resolves which shelf is selected, runs focus-restoring effects as the drawer and
     * overlay open and close, and draws an optional crash notice, the content box, any shelf menu
     * and the shelf tab bar with a scan status.
     */
    public static final void LibraryScreen(LibraryViewModel viewModel, tt0 onNavigate, m00 composer, int changed) {
        bh spaceBetween = ub3.a;
        xv0 impl = (xv0) composer;
        impl.X(-324789452);
        int dirty = changed | (impl.h(viewModel) ? 4 : 2) | (impl.h(onNavigate) ? 32 : 16);
        if (impl.O(dirty & 1, (dirty & 0x13) != 18)) {
            ot1 shelvesState = b61.s(viewModel.shelves, impl);
            tx2 selectedShelfState = b61.s(viewModel.selectedShelfId, impl);
            ot1 showAppsState = b61.s(viewModel.showApps, impl);
            ot1 overlayState = b61.s(viewModel.overlay, impl);
            tx2 scanningState = b61.s(viewModel.isScanning, impl);
            tx2 scanCountState = b61.s(viewModel.scanCount, impl);
            List shelves = (List) shelvesState.getValue();
            if (shelves == null) {
                shelves = ai0.e;
            }
            // The games flow is collected here without using its value.
            b61.s(viewModel.games, impl);
            // Falls back to 0 when the selected shelf no longer exists.
            long selectedId;
            // Examples: with shelves [1, 2] and a selected id of 5, no shelf matches and the id
            // becomes 0; with an empty shelf list a non-zero id also becomes 0; while shelves is
            // still null, 5 is kept because nothing is loaded yet to check against.
            resolve: {
                if ((List) shelvesState.getValue() == null) {
                    selectedId = ((Number) selectedShelfState.getValue()).longValue();
                } else {
                    selectedId = ((Number) selectedShelfState.getValue()).longValue();
                    if (selectedId != 0L) {
                        missing: {
                            if (!shelves.isEmpty()) {
                                Iterator iterator = shelves.iterator();
                                do {
                                    if (!iterator.hasNext()) {
                                        break missing;
                                    }
                                } while (((Shelf) iterator.next()).id != selectedId);
                                break resolve;
                            }
                        }
                        selectedId = 0L;
                    }
                }
            }
            // These states and the requester map are stored without keys, so they last for as long
            // as the screen stays composed and are shared by the effects, the tab bar and the
            // shelf menu.
            Object shelfMenuObj = impl.L();
            pq empty = l00.a;
            if (shelfMenuObj == empty) {
                shelfMenuObj = jf1.v(null);
                impl.g0(shelfMenuObj);
            }
            ot1 shelfMenu = (ot1) shelfMenuObj;
            Object barFocusedObj = impl.L();
            if (barFocusedObj == empty) {
                barFocusedObj = jf1.v(Boolean.FALSE);
                impl.g0(barFocusedObj);
            }
            ot1 barFocused = (ot1) barFocusedObj;
            Object requestersObj = impl.L();
            if (requestersObj == empty) {
                requestersObj = new HashMap<>();
                impl.g0(requestersObj);
            }
            // Per-shelf focus requesters, filled lazily by requesterFor and passed to the focus
            // effects so that they can move focus to a specific tab.
            HashMap requesters = (HashMap) requestersObj;
            Object screenFocusedObj = impl.L();
            if (screenFocusedObj == empty) {
                screenFocusedObj = jf1.v(Boolean.FALSE);
                impl.g0(screenFocusedObj);
            }
            ot1 screenFocused = (ot1) screenFocusedObj;
            boolean inputMode = ((ie1) (pi3) impl.j(d10.u)).a();
            Boolean inputModeKey = inputMode;
            Boolean loadedKey = (List) shelvesState.getValue() != null;
            // The sv1 effect is keyed on the input mode and on whether shelves are loaded, so it
            // runs again when the input mode flips or when shelves go from null to loaded, not on
            // every change to the shelf list.
            boolean initialChanged = impl.g(inputMode) | impl.f(shelvesState) | impl.h(requesters) | impl.e(selectedId);
            Object initialFocus = impl.L();
            if (initialChanged || initialFocus == empty) {
                initialFocus = new sv1(inputMode, screenFocused, shelvesState, selectedId, requesters, null);
                impl.g0(initialFocus);
            }
            bo.h(inputModeKey, loadedKey, (ju0) initialFocus, impl);
            Object contentRequesterObj = impl.L();
            if (contentRequesterObj == empty) {
                contentRequesterObj = new jp0();
                impl.g0(contentRequesterObj);
            }
            jp0 contentRequester = (jp0) contentRequesterObj;
            Object appsClosedObj = impl.L();
            if (appsClosedObj == empty) {
                appsClosedObj = jf1.v(Boolean.FALSE);
                impl.g0(appsClosedObj);
            }
            ot1 appsClosed = (ot1) appsClosedObj;
            Object overlayClosedObj = impl.L();
            if (overlayClosedObj == empty) {
                overlayClosedObj = jf1.v(Boolean.FALSE);
                impl.g0(overlayClosedObj);
            }
            ot1 overlayClosed = (ot1) overlayClosedObj;
            Object appsWereShownObj = impl.L();
            if (appsWereShownObj == empty) {
                appsWereShownObj = jf1.v(Boolean.FALSE);
                impl.g0(appsWereShownObj);
            }
            ot1 appsWereShown = (ot1) appsWereShownObj;
            Object overlayWasShownObj = impl.L();
            if (overlayWasShownObj == empty) {
                overlayWasShownObj = jf1.v(Boolean.FALSE);
                impl.g0(overlayWasShownObj);
            }
            ot1 overlayWasShown = (ot1) overlayWasShownObj;
            // Both tv1 effects are keyed on a flag value (drawer shown, overlay present), so each
            // open or close transition runs them once with the matching "was shown" and "closed"
            // states.
            Boolean showApps = (Boolean) showAppsState.getValue();
            boolean showAppsChanged = impl.f(showAppsState);
            Object appsEffect = impl.L();
            if (showAppsChanged || appsEffect == empty) {
                appsEffect = new tv1(showAppsState, appsWereShown, appsClosed, null, 0);
                impl.g0(appsEffect);
            }
            bo.g(impl, (ju0) appsEffect, showApps);
            Boolean hasOverlay = (OverlayRequest) overlayState.getValue() != null;
            boolean overlayChanged = impl.f(overlayState);
            Object overlayEffect = impl.L();
            if (overlayChanged || overlayEffect == empty) {
                overlayEffect = new tv1(overlayState, overlayWasShown, overlayClosed, null, 1);
                impl.g0(overlayEffect);
            }
            bo.g(impl, (ju0) overlayEffect, hasOverlay);
            Boolean appsClosedValue = (Boolean) appsClosed.getValue();
            // The drawer-restore effect is keyed on the appsClosed value and is rebuilt when the
            // selected id or the requester map changes.
            boolean appsRestoreChanged = impl.h(requesters) | impl.e(selectedId);
            Object appsRestore = impl.L();
            if (appsRestoreChanged || appsRestore == empty) {
                appsRestore = new uv1(appsClosed, selectedId, requesters, null);
                impl.g0(appsRestore);
            }
            bo.g(impl, (ju0) appsRestore, appsClosedValue);
            Boolean overlayClosedValue = (Boolean) overlayClosed.getValue();
            Long selectedKey = selectedId;
            // The overlay-restore effect is keyed on the overlayClosed value, the selected id and
            // the shelf list, and it also gets the content requester.
            boolean overlayRestoreChanged = impl.e(selectedId) | impl.h(requesters);
            Object overlayRestore = impl.L();
            if (overlayRestoreChanged || overlayRestore == empty) {
                m30 restore = new m30(selectedId, overlayClosed, requesters, contentRequester, null);
                impl.g0(restore);
                overlayRestore = restore;
            }
            bo.i(overlayClosedValue, selectedKey, shelves, (ju0) overlayRestore, impl);
            Object lastMenuObj = impl.L();
            if (lastMenuObj == empty) {
                lastMenuObj = jf1.v(null);
                impl.g0(lastMenuObj);
            }
            ot1 lastMenu = (ot1) lastMenuObj;
            ShelfMenuRequest menuValue = (ShelfMenuRequest) shelfMenu.getValue();
            // The ap effect is keyed on the current shelf menu request, with lastMenu remembering
            // the previous one across runs.
            boolean menuEffectChanged = impl.f(overlayState) | impl.h(requesters);
            Object menuEffect = impl.L();
            if (menuEffectChanged || menuEffect == empty) {
                menuEffect = new ap(shelfMenu, lastMenu, overlayState, requesters, null, 1);
                impl.g0(menuEffect);
            }
            bo.g(impl, (ju0) menuEffect, menuValue);
            OverlayRequest overlay = (OverlayRequest) overlayState.getValue();
            Boolean showAppsNow = (Boolean) showAppsState.getValue();
            boolean shelvesEffectChanged = impl.f(overlayState) | impl.h(shelves);
            Object shelvesEffect = impl.L();
            if (shelvesEffectChanged || shelvesEffect == empty) {
                shelvesEffect = new yw(shelves, shelfMenu, overlayState, null);
                impl.g0(shelvesEffect);
            }
            // yw runs again whenever the shelf list, the overlay request or the drawer flag
            // changes, and it receives the shelfMenu and overlay states.
            bo.i(shelves, overlay, showAppsNow, (ju0) shelvesEffect, impl);
            boolean overlayStateChanged = impl.f(overlayState);
            int viewModelBits = dirty & 0xe;
            // The back callback is rebuilt when the overlay state object or the view model
            // changes; it captures the overlay and shelf menu states.
            boolean backChanged = overlayStateChanged | (viewModelBits == 4 || impl.h(viewModel));
            Object onBack = impl.L();
            if (backChanged || onBack == empty) {
                onBack = new vi(viewModel, overlayState, shelfMenu, 6);
                impl.g0(onBack);
            }
            bo.a(false, (tt0) onBack, impl, 0, 1);
            an0 fillMax = j7.o;
            Object keyHandler = impl.L();
            if (keyHandler == empty) {
                // The root column carries an ip key handler that shares screenFocused with the
                // initial-focus effect above.
                keyHandler = new ip(2, screenFocused);
                impl.g0(keyHandler);
            }
            yq1 rootModifier = t61.l0(fillMax, (vt0) keyHandler);
            ch top = ub3.b;
            jm start = pg0.q;
            wx rootColumn = ux.a(top, start, impl, 0);
            int keyHash = Long.hashCode(impl.T);
            t42 locals = impl.l();
            yq1 materialized = q70.G(impl, rootModifier);
            b10 factory = e00.b;
            impl.Z();
            if (impl.S) {
                impl.k(factory);
            } else {
                impl.j0();
            }
            kc setMeasurePolicy = e00.e;
            wn1.x(impl, setMeasurePolicy, rootColumn);
            kc setLocalMap = e00.d;
            wn1.x(impl, setLocalMap, locals);
            Integer hash = keyHash;
            kc setCompositeKeyHash = e00.f;
            wn1.x(impl, setCompositeKeyHash, hash);
            o6 reusingHandler = e00.g;
            wn1.v(impl, reusingHandler);
            kc setModifier = e00.c;
            wn1.x(impl, setModifier, materialized);
            // A non-null crash notice is a (title, body) pair; its dismiss action is bound to the
            // view model method named dismissCrashNotice.
            Pair crashNotice = (Pair) b61.s(viewModel.crashNotice, impl).getValue();
            vq1 base = vq1.a;
            Iterable shelfList;
            if (crashNotice == null) {
                impl.W(564828299);
                impl.p(false);
                // shelfList gets the same list in both branches; the tab loop and the menu lookup
                // below read it.
                shelfList = shelves;
            } else {
                impl.W(564828300);
                String noticeTitle = (String) crashNotice.component1();
                String noticeBody = (String) crashNotice.component2();
                wx noticeColumn = ux.a(top, start, impl, 0);
                int noticeHash = Long.hashCode(impl.T);
                t42 noticeLocals = impl.l();
                yq1 noticeMaterialized = q70.G(impl, base);
                impl.Z();
                shelfList = shelves;
                if (impl.S) {
                    impl.k(factory);
                } else {
                    impl.j0();
                }
                wn1.x(impl, setMeasurePolicy, noticeColumn);
                wn1.x(impl, setLocalMap, noticeLocals);
                wn1.x(impl, setCompositeKeyHash, noticeHash);
                wn1.v(impl, reusingHandler);
                wn1.x(impl, setModifier, noticeMaterialized);
                boolean dismissChanged = viewModelBits == 4 || impl.h(viewModel);
                Object onDismiss = impl.L();
                if (dismissChanged || onDismiss == empty) {
                    j6 dismiss = new j6(0, viewModel, LibraryViewModel.class, "dismissCrashNotice", "dismissCrashNotice()V", 0, 4);
                    impl.g0(dismiss);
                    onDismiss = dismiss;
                }
                h91 dismissFunction = (h91) onDismiss;
                fy2 typography = hc3.a;
                ki2.f(noticeTitle, null, null, 0.0F, false, false, false, ((gc3) impl.j(typography)).i, null, (tt0) dismissFunction, impl, 0, 0, 766);
                yq1 bodyModifier = ub3.O(base, 16.0F, 0.0F, 6.0F, 2);
                e73 bodyStyle = ((gc3) impl.j(typography)).o;
                j63.b(noticeBody, bodyModifier, ((mx) impl.j(nx.a)).s, 0L, 0L, null, 0L, 0, false, 0, 0, bodyStyle, impl, 48, 0, 131064);
                impl.p(true);
                impl.p(false);
            }
            yq1 contentModifier = j7.s(new yb1(1.0F, true), 1.0F);
            fj2 contentRow = ej2.a(spaceBetween, pg0.o, impl, 0);
            int contentHash = Long.hashCode(impl.T);
            t42 contentLocals = impl.l();
            yq1 contentMaterialized = q70.G(impl, contentModifier);
            impl.Z();
            if (impl.S) {
                impl.k(factory);
            } else {
                impl.j0();
            }
            wn1.x(impl, setMeasurePolicy, contentRow);
            wn1.x(impl, setLocalMap, contentLocals);
            wn1.x(impl, setCompositeKeyHash, contentHash);
            wn1.v(impl, reusingHandler);
            wn1.x(impl, setModifier, contentMaterialized);
            yq1 boxModifier = new yb1(1.0F, true).c(j7.n);
            mo1 boxPolicy = jo.d(pg0.f, false);
            int boxHash = Long.hashCode(impl.T);
            t42 boxLocals = impl.l();
            yq1 boxMaterialized = q70.G(impl, boxModifier);
            impl.Z();
            if (impl.S) {
                impl.k(factory);
            } else {
                impl.j0();
            }
            wn1.x(impl, setMeasurePolicy, boxPolicy);
            wn1.x(impl, setLocalMap, boxLocals);
            wn1.x(impl, setCompositeKeyHash, boxHash);
            wn1.v(impl, reusingHandler);
            wn1.x(impl, setModifier, boxMaterialized);
            // The content box shows exactly one child, in this priority: overlay panel, app
            // drawer, all games (selected id 0), one shelf. For example, with an overlay present
            // and showApps true, the overlay panel wins.
            if ((OverlayRequest) overlayState.getValue() != null) {
                impl.W(-1162854002);
                LibraryOverlaysKt.OverlayPanel(viewModel, impl, 8 | viewModelBits);
                impl.p(false);
            } else if ((Boolean) showAppsState.getValue()) {
                impl.W(-1162851987);
                AppDrawer(viewModel, onNavigate, impl, 8 | viewModelBits | dirty & 0x70);
                impl.p(false);
            } else if (selectedId == 0L) {
                impl.W(-1162849370);
                // 0x38 sets the second argument's bits, so GameListContent skips comparing the
                // null shelf id; the shelf-specific call below passes 8 and lets it compare the
                // id.
                GameListContent(viewModel, null, impl, 0x38 | viewModelBits);
                impl.p(false);
            } else {
                impl.W(-1162847867);
                GameListContent(viewModel, selectedId, impl, 8 | viewModelBits);
                impl.p(false);
            }
            impl.p(true);
            impl.p(true);
            // A menu request whose shelf is no longer in shelfList draws nothing, but the request
            // stays set in shelfMenu.
            ShelfMenuRequest menu = (ShelfMenuRequest) shelfMenu.getValue();
            if (menu != null) {
                impl.W(565615173);
                Iterator iterator = shelfList.iterator();
                Object found;
                do {
                    if (!iterator.hasNext()) {
                        found = null;
                        break;
                    }
                    found = iterator.next();
                } while (((Shelf) found).id != menu.shelfId);
                Shelf menuShelf = (Shelf) found;
                if (menuShelf == null) {
                    impl.W(1542992260);
                    impl.p(false);
                } else {
                    impl.W(1542992261);
                    ShelfMenuMode mode = menu.mode;
                    boolean menuChanged = impl.h(menu);
                    Object onAction = impl.L();
                    if (menuChanged || onAction == empty) {
                        // Both callbacks receive the shelfMenu state; the close callback is stored
                        // once because its only input is stored as well.
                        onAction = new q(27, menu, shelfMenu);
                        impl.g0(onAction);
                    }
                    vt0 action = (vt0) onAction;
                    Object onClose = impl.L();
                    if (onClose == empty) {
                        onClose = new db(shelfMenu, 8);
                        impl.g0(onClose);
                    }
                    LibraryOverlaysKt.ShelfMenu(viewModel, menuShelf, mode, action, (tt0) onClose, impl, 0x6008 | viewModelBits);
                    impl.p(false);
                }
                impl.p(false);
            } else {
                impl.W(565615172);
                impl.p(false);
            }
            // An overlay request without a target clears the tab selection; with no overlay this
            // flag is false.
            boolean overlayWithoutTarget;
            if ((OverlayRequest) overlayState.getValue() != null) {
                OverlayRequest current = (OverlayRequest) overlayState.getValue();
                overlayWithoutTarget = (current != null ? current.target : null) == null;
            } else {
                overlayWithoutTarget = false;
            }
            // Tabs can show as selected only when the app drawer is hidden and no target-less
            // overlay is open. For example, with the drawer open, no tab is marked even though
            // selectedId still matches one.
            boolean barSelectable = !((Boolean) showAppsState.getValue()).booleanValue() && !overlayWithoutTarget;
            yq1 barModifier = ub3.L(j7.s(base, 1.0F), 16.0F, 6.0F);
            Object onBarFocus = impl.L();
            if (onBarFocus == empty) {
                onBarFocus = new fb(barFocused, 4);
                impl.g0(onBarFocus);
            }
            // The bar's focus callback writes to barFocused through fb.
            yq1 barFocusModifier = t61.j0(barModifier, (vt0) onBarFocus);
            km centerVertically = pg0.p;
            fj2 barRow = ej2.a(spaceBetween, centerVertically, impl, 48);
            int barHash = Long.hashCode(impl.T);
            t42 barLocals = impl.l();
            yq1 barMaterialized = q70.G(impl, barFocusModifier);
            b10 barFactory = e00.b;
            impl.Z();
            if (impl.S) {
                impl.k(barFactory);
            } else {
                impl.j0();
            }
            wn1.x(impl, e00.e, barRow);
            wn1.x(impl, e00.d, barLocals);
            Integer barHashValue = barHash;
            wn1.x(impl, e00.f, barHashValue);
            wn1.v(impl, e00.g);
            wn1.x(impl, e00.c, barMaterialized);
            yq1 tabsModifier = jj2.a();
            fj2 tabsRow = ej2.a(new eh(8.0F, new f(3)), centerVertically, impl, 54);
            int tabsHash = Long.hashCode(impl.T);
            t42 tabsLocals = impl.l();
            yq1 tabsMaterialized = q70.G(impl, tabsModifier);
            impl.Z();
            if (impl.S) {
                impl.k(barFactory);
            } else {
                impl.j0();
            }
            wn1.x(impl, e00.e, tabsRow);
            wn1.x(impl, e00.d, tabsLocals);
            wn1.x(impl, e00.f, tabsHash);
            wn1.v(impl, e00.g);
            wn1.x(impl, e00.c, tabsMaterialized);
            yq1 scrollModifier = t61.y0(new yb1(1.0F, false), t61.s0(impl), false);
            fj2 scrollRow = ej2.a(new eh(8.0F, new f(3)), centerVertically, impl, 54);
            int scrollHash = Long.hashCode(impl.T);
            t42 scrollLocals = impl.l();
            yq1 scrollMaterialized = q70.G(impl, scrollModifier);
            impl.Z();
            if (impl.S) {
                impl.k(barFactory);
            } else {
                impl.j0();
            }
            wn1.x(impl, e00.e, scrollRow);
            wn1.x(impl, e00.d, scrollLocals);
            wn1.x(impl, e00.f, scrollHash);
            wn1.v(impl, e00.g);
            wn1.x(impl, e00.c, scrollMaterialized);
            impl.W(-1773838072);
            for (Shelf shelf : (Iterable<Shelf>) shelfList) {
                String name = shelf.name;
                long id = shelf.id;
                // Runs of whitespace are collapsed to one space before the label is cut, so
                // "Retro\t\tClassics" becomes "RETRO CLASSICS" rather than keeping the tabs in its
                // 24 characters.
                Pattern pattern = Pattern.compile("\\s+");
                String collapsed = pattern.matcher(name).replaceAll(" ");
                // Tab labels are trimmed, cut to 24 characters and upper-cased.
                String label = sy2.v0(sy2.u0(24, sy2.v0(collapsed).toString())).toString().toUpperCase(Locale.ROOT);
                boolean selected = barSelectable && selectedId == id;
                // Each tab's requester comes from the shared map, so the focus effects that look
                // up the same shelf id move focus to this tab.
                yq1 tabModifier = j7.Q(LibraryOverlaysKt.withFocusRequester(base, requesterFor(requesters, id)), 90.0F, 200.0F);
                boolean shelfChanged = impl.h(shelf);
                Object onLongPress = impl.L();
                if (shelfChanged || onLongPress == empty) {
                    // The long-press handler opens the menu state for this shelf and is rebuilt
                    // only when the shelf object changes.
                    onLongPress = new va(13, shelf, shelfMenu);
                    impl.g0(onLongPress);
                }
                tt0 openMenu = (tt0) onLongPress;
                // The click handler (vi variant 7) captures the view model, the shelf and the menu
                // state, and is rebuilt when either the view model or the shelf changes.
                boolean clickChanged = (viewModelBits == 4 || impl.h(viewModel)) | impl.h(shelf);
                Object onClick = impl.L();
                if (clickChanged || onClick == empty) {
                    onClick = new vi(viewModel, shelf, shelfMenu, 7);
                    impl.g0(onClick);
                }
                LibraryUiKt.SelectableChip(label, selected, tabModifier, openMenu, (tt0) onClick, impl, 0, 8);
            }
            impl.p(false);
            impl.p(true);
            impl.p(true);
            if ((Boolean) scanningState.getValue()) {
                impl.W(1726072560);
                // The scan status combines the current scan count with the "SCANNING" prefix and
                // is shown only while a scan runs.
                String status = fo2.e(((Number) scanCountState.getValue()).intValue(), "SCANNING ");
                yq1 statusModifier = ub3.O(base, 18.0F, 0.0F, 0.0F, 14);
                e73 statusStyle = ((gc3) impl.j(hc3.a)).n;
                j63.b(status, statusModifier, ((mx) impl.j(nx.a)).a, 0L, 0L, null, 0L, 0, false, 1, 0, statusStyle, impl, 48, 27648, 106488);
            } else {
                impl.W(1726238813);
            }
            impl.p(false);
            impl.p(true);
            impl.p(true);
        } else {
            com.sytanex.nebulos.R();
        }
        nd2 updateScope = impl.r();
        if (updateScope != null) {
            // LibraryScreen registers xu1 variant 0; AppDrawer registers variant 1 of the same
            // class.
            updateScope.d = new xu1(viewModel, onNavigate, changed, 0);
        }
    }

    // Returns the focus requester for a shelf id, creating it on first use.
    public static final jp0 requesterFor(HashMap map, long id) {
        // The id is boxed as a Long key, and HashMap compares Long keys by value, so two separate
        // lookups for id 5 return the same requester object; the entry is kept until the map
        // itself is dropped.
        Long key = id;
        Object requester = map.get(key);
        if (requester == null) {
            requester = new jp0();
            map.put(key, requester);
        }
        return (jp0) requester;
    }

    /**
     * Builds the result launchers and lifecycle observer for the library, then wraps the content
     * in a surface with the theme's background and content colors. The tu1 content receives the
     * view model, all three launchers and both folder states.
     */
    public static final void LibraryRoot(LibraryViewModel viewModel, m00 composer, int changed) {
        xv0 impl = (xv0) composer;
        impl.X(-1549832199);
        int dirty = (impl.h(viewModel) ? 4 : 2) | changed;
        if (impl.O(dirty & 1, (dirty & 3) != 2)) {
            ot1 libraryFolderState = b61.s(viewModel.libraryFolder, impl);
            ot1 saveFolderState = b61.s(viewModel.saveDataFolder, impl);
            // Three launchers are created with the same contract type; they differ only in their
            // callbacks, pw variants 2, 3 and 4, each bound to the view model and rebuilt when the
            // view model changes.
            y3 firstContract = new y3(2);
            int viewModelBits = dirty & 0xe;
            boolean firstChanged = viewModelBits == 4 || impl.h(viewModel);
            Object firstCallback = impl.L();
            pq empty = l00.a;
            if (firstChanged || firstCallback == empty) {
                firstCallback = new pw(viewModel, 2);
                impl.g0(firstCallback);
            }
            cm1 firstLauncher = fl3.I(firstContract, (vt0) firstCallback, impl);
            y3 secondContract = new y3(2);
            boolean secondChanged = viewModelBits == 4 || impl.h(viewModel);
            Object secondCallback = impl.L();
            if (secondChanged || secondCallback == empty) {
                secondCallback = new pw(viewModel, 3);
                impl.g0(secondCallback);
            }
            cm1 secondLauncher = fl3.I(secondContract, (vt0) secondCallback, impl);
            y3 thirdContract = new y3(2);
            boolean thirdChanged = viewModelBits == 4 || impl.h(viewModel);
            Object thirdCallback = impl.L();
            if (thirdChanged || thirdCallback == empty) {
                thirdCallback = new pw(viewModel, 4);
                impl.g0(thirdCallback);
            }
            cm1 thirdLauncher = fl3.I(thirdContract, (vt0) thirdCallback, impl);
            // The observer is rebuilt when either the lifecycle owner or the view model changes,
            // and bo.d receives the owner and that observer.
            if1 owner = (if1) impl.j(fi1.a);
            boolean viewModelChanged = viewModelBits == 4 || impl.h(viewModel);
            boolean ownerChanged = impl.h(owner) | viewModelChanged;
            Object observer = impl.L();
            if (ownerChanged || observer == empty) {
                observer = new q(28, owner, viewModel);
                impl.g0(observer);
            }
            bo.d(owner, (vt0) observer, impl);
            an0 fillMax = j7.o;
            fe[] provided = new fe[2];
            fy2 colors = nx.a;
            long background = ((mx) impl.j(colors)).n;
            long contentColor = ((mx) impl.j(colors)).o;
            kz content = ki2.K(-136647554, new tu1(viewModel, firstLauncher, secondLauncher, thirdLauncher, saveFolderState, libraryFolderState), impl);
            nz0 rectangle = fl3.d;
            e10 elevationLocal = k03.a;
            // The new elevation is the current value of k03.a plus 0, so this surface passes on
            // the surrounding elevation unchanged.
            float elevation = ((dd0) impl.j(elevationLocal)).e + 0.0F;
            provided[0] = h30.a.a(new gx(contentColor));
            provided[1] = elevationLocal.a(new dd0(elevation));
            // Two values are provided to the content: the theme's content color and the unchanged
            // elevation.
            c61.d(provided, ki2.K(421772006, new j03(fillMax, rectangle, background, elevation, content), impl), impl, 56);
        } else {
            com.sytanex.nebulos.R();
        }
        nd2 updateScope = impl.r();
        if (updateScope != null) {
            updateScope.d = new fw(viewModel, changed, 2);
        }
    }

    /**
     * Draws text as a caption indented by LocalIndent plus 16 units, with 2 units of top padding,
     * 16 at the end and 6 at the bottom.
     */
    public static final void IndentedCaption(String text, m00 composer, int changed) {
        xv0 impl = (xv0) composer;
        impl.X(1372542493);
        int dirty = changed | (impl.f(text) ? 4 : 2);
        if (impl.O(dirty & 1, (dirty & 3) != 2)) {
            // Inside an expanded SaveDataFolderRow, LocalIndent is provided with 28, so a caption
            // there starts 44 units in; outside it the indent is the surrounding LocalIndent value
            // plus 16.
            float startPadding = ((dd0) impl.j(LibraryUiKt.LocalIndent)).e + 16.0F;
            yq1 modifier = ub3.N(vq1.a, startPadding, 2.0F, 16.0F, 6.0F);
            e73 style = ((gc3) impl.j(hc3.a)).o;
            j63.b(text, modifier, ((mx) impl.j(nx.a)).s, 0L, 0L, null, 0L, 0, false, 0, 0, style, impl, dirty & 0xe, 0, 131064);
        } else {
            com.sytanex.nebulos.R();
        }
        nd2 updateScope = impl.r();
        if (updateScope != null) {
            updateScope.d = new e9(changed, 9, text);
        }
    }

    /**
     * Draws a section title using the theme color a and typography style n, padded 16 at the start
     * and 14 at the top.
     */
    public static final void SectionHeader(String text, m00 composer, int changed) {
        xv0 impl = (xv0) composer;
        impl.X(1969460276);
        int dirty;
        // The text is compared only when the caller left its bits (6) clear; a caller that sets
        // them uses changed as it is.
        if ((changed & 6) == 0) {
            dirty = changed | (impl.f(text) ? 4 : 2);
        } else {
            dirty = changed;
        }
        if (impl.O(dirty & 1, (dirty & 3) != 2)) {
            yq1 modifier = ub3.O(vq1.a, 16.0F, 14.0F, 2.0F, 4);
            e73 style = ((gc3) impl.j(hc3.a)).n;
            j63.b(text, modifier, ((mx) impl.j(nx.a)).a, 0L, 0L, null, 0L, 0, false, 0, 0, style, impl, dirty & 0xe | 0x30, 0, 131064);
        } else {
            com.sytanex.nebulos.R();
        }
        nd2 updateScope = impl.r();
        if (updateScope != null) {
            updateScope.d = new md1(changed, 2, text);
        }
    }

    /**
     * Draws a labeled "SAVE DATA FOLDER" row showing folderPath. When expanded, it composes
     * content with LocalIndent set to 28 so that nested IndentedCaption lines shift right.
     */
    public static final void SaveDataFolderRow(String folderPath, boolean expanded, tt0 onClick, yq1 modifier, kz content, m00 composer, int changed) {
        xv0 impl = (xv0) composer;
        impl.X(2126773332);
        // 0x36000 sets the bits of the modifier and content arguments outright, so only folderPath
        // and expanded are compared, and only those two can force the body to run.
        int dirty = changed | (impl.f(folderPath) ? 32 : 16) | (impl.g(expanded) ? 256 : 128) | 0x36000;
        yq1 usedModifier;
        if (impl.O(dirty & 1, (0x92493 & dirty) != 599186)) {
            vq1 base = vq1.a;
            ki2.f("SAVE DATA FOLDER", base, folderPath, 0.0F, expanded, false, false, null, onClick, onClick, impl,
                    dirty << 6 & 0xe000 | (dirty << 3 & 0x380 | 0x36) | 0x30030000, 6, 456);
            // When collapsed, content is never composed.
            if (expanded) {
                impl.W(-575250906);
                c61.c(LibraryUiKt.LocalIndent.a(new dd0(28.0F)), ki2.K(1386115225, new y2(content), impl), impl, 56);
            } else {
                impl.W(-652830098);
            }
            impl.p(false);
            usedModifier = base;
        } else {
            com.sytanex.nebulos.R();
            usedModifier = modifier;
        }
        nd2 updateScope = impl.r();
        if (updateScope != null) {
            updateScope.d = new ev1(folderPath, expanded, onClick, usedModifier, content, changed);
        }
    }

    /**
     * Lists every launchable app except this one in a grid built by yu1. It reads the pinned,
     * hidden, column and order settings and keeps a menu state for the grid.
     */
    public static final void AppDrawer(LibraryViewModel viewModel, tt0 onNavigate, m00 composer, int changed) {
        xv0 impl = (xv0) composer;
        impl.X(-1198757309);
        int dirty = changed | (impl.h(viewModel) ? 4 : 2) | (impl.h(onNavigate) ? 32 : 16);
        if (impl.O(dirty & 1, (dirty & 0x13) != 18)) {
            Context context = (Context) impl.j(l7.b);
            ot1 pinnedAppsState = b61.s(viewModel.pinnedApps, impl);
            ot1 hiddenAppsState = b61.s(viewModel.hiddenApps, impl);
            ot1 appColumnsState = b61.s(viewModel.appColumns, impl);
            ot1 appOrderState = b61.s(viewModel.appOrder, impl);
            b61.s(viewModel.libraryRevision, impl);
            Object menuObj = impl.L();
            pq empty = l00.a;
            if (menuObj == empty) {
                menuObj = jf1.v(null);
                impl.g0(menuObj);
            }
            ot1 menuState = (ot1) menuObj;
            Object appsObj = impl.L();
            // The app list is computed only when no stored list exists yet, so apps installed or
            // removed while the drawer stays composed do not show up until it leaves composition
            // and is composed again.
            if (appsObj == empty) {
                // Every launcher activity except this app, sorted.
                PackageManager packageManager = context.getPackageManager();
                Intent intent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
                Iterable resolved = packageManager.queryIntentActivities(intent, 0);
                ArrayList others = new ArrayList<>();
                for (Object candidate : resolved) {
                    // Activities whose package equals this app's package name are dropped, so the
                    // launcher never lists itself.
                    if (!c61.k(((ResolveInfo) candidate).activityInfo.packageName, context.getPackageName())) {
                        others.add(candidate);
                    }
                }
                ArrayList entries = new ArrayList<>(ax.W(others, 10));
                int size = others.size();
                int index = 0;
                while (index < size) {
                    Object element = others.get(index);
                    index++;
                    ResolveInfo info = (ResolveInfo) element;
                    ActivityInfo activityInfo;
                    // Each entry keeps the label text, the component to launch and the icon;
                    // Objects.requireNonNull throws a NullPointerException if loadIcon returns
                    // null, which would fail the whole list.
                    entries.add(new LauncherApp(info.loadLabel(packageManager).toString(),
                            new ComponentName((activityInfo = info.activityInfo).packageName, activityInfo.name),
                            Objects.requireNonNull(info.loadIcon(packageManager))));
                }
                // The entries are sorted with the qp0 comparator before being stored.
                appsObj = zw.y0(entries, new qp0(16));
                impl.g0(appsObj);
            }
            List apps = (List) appsObj;
            an0 fillMax = j7.o;
            mo1 boxPolicy = jo.d(pg0.f, false);
            int keyHash = Long.hashCode(impl.T);
            t42 locals = impl.l();
            yq1 materialized = q70.G(impl, fillMax);
            b10 factory = e00.b;
            impl.Z();
            if (impl.S) {
                impl.k(factory);
            } else {
                impl.j0();
            }
            wn1.x(impl, e00.e, boxPolicy);
            wn1.x(impl, e00.d, locals);
            Integer hash = keyHash;
            wn1.x(impl, e00.f, hash);
            wn1.v(impl, e00.g);
            wn1.x(impl, e00.c, materialized);
            k22 padding = ub3.c(8.0F, 1);
            // The grid content is rebuilt when the app list, the context, any collected settings
            // state, the view model or onNavigate (bits 32) changes.
            boolean itemsChanged = impl.h(apps) | impl.h(context) | impl.f(appColumnsState) | impl.f(pinnedAppsState)
                    | ((dirty & 0xe) == 4 || impl.h(viewModel))
                    | ((dirty & 0x70) == 32) | impl.f(hiddenAppsState) | impl.f(appOrderState);
            Object items = impl.L();
            if (itemsChanged || items == empty) {
                yu1 grid = new yu1(apps, context, appColumnsState, pinnedAppsState, menuState, viewModel, onNavigate, hiddenAppsState, appOrderState);
                impl.g0(grid);
                items = grid;
            }
            j7.e(fillMax, null, padding, null, null, null, false, null, (vt0) items, impl, 390, 506);
            impl.p(true);
        } else {
            com.sytanex.nebulos.R();
        }
        nd2 updateScope = impl.r();
        if (updateScope != null) {
            updateScope.d = new xu1(viewModel, onNavigate, changed, 1);
        }
    }

    // PS2 games sort as one group; other games by their series, unknown series last.
    public static final int seriesSortIndex(GameRecord game) {
        // A PS2 game ranks as "PS2", index 4 in systemOrder. Any other game is ranked by its
        // series: a title matched by "the legend of zelda" gives 0. A title with no alias match
        // gives null, which indexOf never finds, so it gets 5.
        String series = !c61.k(game.system, "PS2") ? seriesName(game.title) : "PS2";
        List order = GameLibraryKt.systemOrder;
        int index = order.indexOf(series);
        if (index < 0) {
            return order.size();
        }
        return index;
    }

    /**
     * Reports whether this app's package owns the activity that resolves for the home intent; when
     * nothing resolves, null is passed to the c61.k check.
     */
    public static final boolean isDefaultLauncher(Context context) {
        Intent intent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME");
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 65536);
        ActivityInfo activityInfo;
        String packageName;
        if (info != null && (activityInfo = info.activityInfo) != null) {
            packageName = activityInfo.packageName;
        } else {
            packageName = null;
        }
        return c61.k(packageName, context.getPackageName());
    }

    /**
     * Returns the series name of the first alias whose key passes zy2.T against the title, with
     * the true argument passed as the flag; null when no key matches.
     */
    public static final String seriesName(String title) {
        Iterator iterator = titleAliases.iterator();
        Object match;
        do {
            if (!iterator.hasNext()) {
                match = null;
                break;
            }
            match = iterator.next();
        } while (!zy2.T(title, (String) ((Pair) match).getFirst(), true));
        Pair alias = (Pair) match;
        if (alias != null) {
            return (String) alias.getSecond();
        }
        return null;
    }

    /**
     * Gives each known System constant a fixed display label; the default branch covers values
     * outside the listed cases.
     */
    public static final String systemLabel(com.sytanex.nebulos.api.System system) {
        switch (system) {
            case NES:
                return "NES";
            case SNES:
                return "SNES";
            case N64:
                return "N64";
            case GB:
                return "GameBoy";
            case GBC:
                return "GameBoy Color";
            case GBA:
                return "GBA";
            case NDS:
                return "DS";
            case N3DS:
                return "3DS";
            case GAMECUBE:
                return "GameCube";
            case WII:
                return "Wii";
            case WIIU:
                return "Wii U";
            case SWITCH:
                return "Switch";
            case SWITCH2:
                return "Switch 2";
            case PS1:
                return "PS1";
            case PS2:
                return "PS2";
            case PSP:
                return "PSP";
            case GENESIS:
                return "Genesis";
            case MASTER_SYSTEM:
                return "Master System";
            case PCE:
                return "PC Engine";
            case ATARI:
                return "Atari";
            case ARCADE:
                return "Arcade";
            case OTHER:
                return "Other";
            default:
                f.d();
                return null;
        }
    }

    static {
        // The more specific Metroid keys come before "metroid" so that seriesName returns "Metroid
        // Prime" for titles matching both. The trailing spaces in keys such as "jak " are part of
        // the compared text, and both spellings of Pokemon map to the same series.
        Pair[] aliases = new Pair[]{
                new Pair<>("metroid prime", "Metroid Prime"),
                new Pair<>("metroid - prime", "Metroid Prime"),
                new Pair<>("metroid", "Metroid"),
                new Pair<>("the legend of zelda", "The Legend of Zelda"),
                new Pair<>("super mario", "Super Mario"),
                new Pair<>("sly ", "Sly Cooper"),
                new Pair<>("jak ", "Jak and Daxter"),
                new Pair<>("ratchet ", "Ratchet & Clank"),
                new Pair<>("pokemon", "Pokemon"),
                new Pair<>("pok\u00e9mon", "Pokemon"),
                new Pair<>("dark cloud", "Dark Cloud"),
                new Pair<>("god of war", "God of War")};
        titleAliases = q70.E(aliases);
        metroidOtherPattern = new nf2("^metroid\\W*other\\W*m\\b", 0);
        sortComparator = so1.n(new x41(25), new x41(26), new x41(28), new x41(29));
        // The position in this array is the ranking seriesSortIndex returns, so reordering it
        // reorders the series in the sorted list.
        String[] order = new String[]{"The Legend of Zelda", "Metroid", "Metroid Prime", "Super Mario", "PS2"};
        systemOrder = q70.E(order);
        Pair[] colors = new Pair[]{
                new Pair<>('A', new gx(b61.f(4293219949L))),
                new Pair<>('B', new gx(b61.f(4285304800L))),
                new Pair<>('X', new gx(b61.f(4282370464L))),
                new Pair<>('Y', new gx(b61.f(4292906946L)))};
        // The map holds exactly the four letters the hint pattern in LoadingOverlay can match.
        buttonColors = mm1.p(colors);
    }
}
