/*
 * A single Transform whose invoke behaves according to the kind fixed at construction, casting arg
 * to the type that kind expects. Its kinds cover several groups: type and character predicates,
 * SQL queries turned into record lists, forwarding to per-core session and activity helpers and to
 * HotkeyStore, and a broadcast to registered listeners. A Throwable from any branch, including a
 * ClassCastException from a wrong argument type, is rethrown unchanged instead of being wrapped.
 */
package unnamed;

import android.content.Context;

import com.sytanex.nebulos.api.Pad;
import com.sytanex.nebulos.api.input.HotkeyConfig;
import com.sytanex.nebulos.api.input.HotkeyStore;
import com.sytanex.nebulos.core.corruption.CorruptionSession;
import com.sytanex.nebulos.core.darkchronicle.DarkChronicleActivity;
import com.sytanex.nebulos.core.darkcloud.DarkCloudActivity;
import com.sytanex.nebulos.core.dread.DreadActivity;
import com.sytanex.nebulos.core.echoes.EchoesSession;
import com.sytanex.nebulos.core.eow.EowActivity;
import com.sytanex.nebulos.core.galaxy.GalaxySession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MultiFunction implements Transform {
    public final int kind;

    public MultiFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object arg) {
        try {
            switch (kind) {
                // True when the node is anything other than a ValueNode.
                case 0: return !(((NodeBase) arg) instanceof ValueNode);
                case 1: {
                    Event event = (Event) arg;
                    int flag = Flags.value;
                    return Unit.INSTANCE;
                }
                // Runs the callback and returns Unit.
                case 2: Callback action = (Callback) arg; action.run(); return Unit.INSTANCE;
                // The Android Context is read from the scope under ContextKeys.CONTEXT.
                case 3: Scope node = (Scope) arg; ContextKey key = ContextKeys.CONTEXT; node.getClass();
                    Context context = (Context) ScopeHelper.getContext(node, key);
                    // Devices declaring the leanback (TV) feature get TrueValues; all other
                    // devices get FalseValues.
                    if (!context.getPackageManager().hasSystemFeature("android.software.leanback")) {
                        ProviderHolder.INSTANCE.getClass();
                        return FalseValues.INSTANCE;
                    }
                    return TrueValues.INSTANCE;
                case 4: SqlDatabase db = (SqlDatabase) arg; db.getClass();
                    // Reads every collection_games row into a GameCollectionLink. No ORDER BY is
                    // given, so the row order is whatever the database returns.
                    SqlStatement sqlite = db.rawQuery("SELECT * FROM collection_games");
                    List result = null;
                    // Column indices are looked up once before the loop; the finally block closes
                    // the statement even when reading a row throws.
                    try { int collectionIdIndex = CursorUtil.getColumnIndex(sqlite, "collectionId"); int gameIdIndex = CursorUtil.getColumnIndex(sqlite, "gameId");
                        result = new ArrayList();
                        while (sqlite.moveToNext()) { long collectionId = sqlite.getLong(collectionIdIndex);
                            long gameId = sqlite.getLong(gameIdIndex);
                            result.add(new GameCollectionLink(collectionId, gameId)); }
                    } finally {
                        sqlite.close();
                    }
                    return result;
                case 5: SqlDatabase db2 = (SqlDatabase) arg;
                    db2.getClass();
                    // Collections are ordered by sortOrder, with id breaking ties; sortOrder is
                    // narrowed from long to int.
                    SqlStatement sqlite2 = db2.rawQuery("SELECT * FROM collections ORDER BY sortOrder, id");
                    List result2 = null;
                    try { int idIndex = CursorUtil.getColumnIndex(sqlite2, "id");
                        int nameIndex = CursorUtil.getColumnIndex(sqlite2, "name");
                        int sortOrderIndex = CursorUtil.getColumnIndex(sqlite2, "sortOrder"); result2 = new ArrayList();
                        while (sqlite2.moveToNext()) { long id = sqlite2.getLong(idIndex);
                            String name = sqlite2.getString(nameIndex); int sortOrder = (int) sqlite2.getLong(sortOrderIndex); result2.add(new CollectionRecord(id, name, sortOrder)); }
                    } finally { sqlite2.close(); }
                    return result2;
                case 6: GameRecord record = (GameRecord) arg;
                    record.getClass();
                    // Returns the record's id.
                    return record.id;
                case 7: ContextElement element = (ContextElement) arg;
                    // Returns the element only when it is a CoroutineElement, otherwise null.
                    return element instanceof CoroutineElement ? (CoroutineElement) element : null;
                // Kinds 8 to 16 forward the argument to per-core helpers; the string cases with
                // filterVersion are version filters of the kind passed to
                // GameDumpLoader.prepareGame.
                case 8: return CorruptionSession.buttonCode((Pad) arg);
                case 9: return CorruptionSession.ignoreNotice((String) arg);
                case 10: return DarkChronicleActivity.isConfigFile((File) arg);
                case 11: return DarkCloudActivity.isSmallConfigFile((File) arg);
                case 12: return DreadActivity.filterVersion((String) arg);
                case 13: return EchoesSession.mapButton((Pad) arg);
                case 14: return EchoesSession.ignoreNotice((String) arg);
                case 15: return EowActivity.filterVersion((String) arg);
                case 16: return GalaxySession.ignoreNotice((String) arg);
                // Favorites come first because favorite is stored as 1 or 0 and sorted DESC;
                // within each group, titles are ordered case-insensitively.
                case 17: SqlDatabase db3 = (SqlDatabase) arg; db3.getClass(); SqlStatement sqlite3 = db3.rawQuery("SELECT * FROM games ORDER BY favorite DESC, title COLLATE NOCASE"); List result3 = null;
                    try { int idIndex2 = CursorUtil.getColumnIndex(sqlite3, "id"); int uriIndex = CursorUtil.getColumnIndex(sqlite3, "uri"); int realPathIndex = CursorUtil.getColumnIndex(sqlite3, "realPath"); int fileNameIndex = CursorUtil.getColumnIndex(sqlite3, "fileName"); int titleIndex = CursorUtil.getColumnIndex(sqlite3, "title"); int systemIndex = CursorUtil.getColumnIndex(sqlite3, "system"); int sizeBytesIndex = CursorUtil.getColumnIndex(sqlite3, "sizeBytes"); int coreOverrideIndex = CursorUtil.getColumnIndex(sqlite3, "coreOverride"); int favoriteIndex = CursorUtil.getColumnIndex(sqlite3, "favorite");
                        int lastPlayedAtIndex = CursorUtil.getColumnIndex(sqlite3, "lastPlayedAt");
                        int playCountIndex = CursorUtil.getColumnIndex(sqlite3, "playCount");
                        int isDirIndex = CursorUtil.getColumnIndex(sqlite3, "isDir");
                        int gameIdIndex2 = CursorUtil.getColumnIndex(sqlite3, "gameId");
                        result3 = new ArrayList();
                        while (sqlite3.moveToNext()) { long id2 = sqlite3.getLong(idIndex2); String uri = sqlite3.getString(uriIndex); String realPath = sqlite3.isNull(realPathIndex) ? null : sqlite3.getString(realPathIndex); String fileName = sqlite3.getString(fileNameIndex); String title = sqlite3.getString(titleIndex);
                            String system = sqlite3.getString(systemIndex); long sizeBytes = sqlite3.getLong(sizeBytesIndex); String coreOverride = sqlite3.isNull(coreOverrideIndex) ? null : sqlite3.getString(coreOverrideIndex); boolean favorite = ((int) sqlite3.getLong(favoriteIndex)) != 0; Long lastPlayedAt = sqlite3.isNull(lastPlayedAtIndex) ? null : sqlite3.getLong(lastPlayedAtIndex); int playCount = (int) sqlite3.getLong(playCountIndex); boolean isDir = ((int) sqlite3.getLong(isDirIndex)) != 0; String gameId = sqlite3.isNull(gameIdIndex2) ? null : sqlite3.getString(gameIdIndex2);
                            result3.add(new GameRecord(id2, uri, realPath, fileName, title, system, sizeBytes, coreOverride, favorite, lastPlayedAt, playCount, isDir, gameId));
                        } } finally { sqlite3.close(); }
                    return result3;
                case 18: SqlDatabase db4 = (SqlDatabase) arg;
                    db4.getClass();
                    // Same row mapping as kind 17, but unsorted, returning all games in database
                    // order.
                    SqlStatement sqlite4 = db4.rawQuery("SELECT * FROM games");
                    List result4 = null;
                    try { int idIndex3 = CursorUtil.getColumnIndex(sqlite4, "id");
                        int uriIndex2 = CursorUtil.getColumnIndex(sqlite4, "uri");
                        int realPathIndex2 = CursorUtil.getColumnIndex(sqlite4, "realPath");
                        int fileNameIndex2 = CursorUtil.getColumnIndex(sqlite4, "fileName");
                        int titleIndex2 = CursorUtil.getColumnIndex(sqlite4, "title");
                        int systemIndex2 = CursorUtil.getColumnIndex(sqlite4, "system");
                        int sizeBytesIndex2 = CursorUtil.getColumnIndex(sqlite4, "sizeBytes");
                        int coreOverrideIndex2 = CursorUtil.getColumnIndex(sqlite4, "coreOverride");
                        int favoriteIndex2 = CursorUtil.getColumnIndex(sqlite4, "favorite");
                        int lastPlayedAtIndex2 = CursorUtil.getColumnIndex(sqlite4, "lastPlayedAt"); int playCountIndex2 = CursorUtil.getColumnIndex(sqlite4, "playCount");
                        int isDirIndex2 = CursorUtil.getColumnIndex(sqlite4, "isDir");
                        int gameIdIndex3 = CursorUtil.getColumnIndex(sqlite4, "gameId");
                        result4 = new ArrayList();
                        while (sqlite4.moveToNext()) { long id3 = sqlite4.getLong(idIndex3);
                            String uri2 = sqlite4.getString(uriIndex2); String realPath2 = sqlite4.isNull(realPathIndex2) ? null : sqlite4.getString(realPathIndex2); String fileName2 = sqlite4.getString(fileNameIndex2);
                            String title2 = sqlite4.getString(titleIndex2); String system2 = sqlite4.getString(systemIndex2);
                            long sizeBytes2 = sqlite4.getLong(sizeBytesIndex2); String coreOverride2 = sqlite4.isNull(coreOverrideIndex2) ? null : sqlite4.getString(coreOverrideIndex2);
                            boolean favorite2 = ((int) sqlite4.getLong(favoriteIndex2)) != 0; Long lastPlayedAt2 = sqlite4.isNull(lastPlayedAtIndex2) ? null : sqlite4.getLong(lastPlayedAtIndex2);
                            int playCount2 = (int) sqlite4.getLong(playCountIndex2);
                            boolean isDir2 = ((int) sqlite4.getLong(isDirIndex2)) != 0;
                            String gameId2 = sqlite4.isNull(gameIdIndex3) ? null : sqlite4.getString(gameIdIndex3);
                            result4.add(new GameRecord(id3, uri2, realPath2, fileName2, title2, system2, sizeBytes2, coreOverride2, favorite2, lastPlayedAt2, playCount2, isDir2, gameId2));
                        } } finally { sqlite4.close(); }
                    return result4;
                // Every registered Transform receives arg while Listeners.LOCK is held, so a slow
                // listener delays any other code waiting on that lock.
                case 19: synchronized (Listeners.LOCK) {
                        List list = Listeners.items; int size = list.size(); int i = 0;
                        while (i < size) { Object item = list.get(i); ((Transform) item).invoke(arg); i++;
                        }
                    }
                    return Unit.INSTANCE;
                case 20: return ((HotkeyConfig.Companion) null).padLabel((Pad) arg);
                // Kinds 21 to 23 build hotkey data from a map entry, a single pad and a set of
                // pads.
                case 21: return HotkeyStore.fromEntry((Map.Entry) arg);
                case 22: return HotkeyStore.fromPad((Pad) arg);
                case 23: return HotkeyStore.fromPads((Set) arg);
                case 24: Event2 event = (Event2) arg; return Unit.INSTANCE;
                // Kinds 25 to 29 and any kind above 28 are character tests: kinds 25 and 26 match
                // '-', kind 27 matches 'T' in either case, and kind 28 and the default match ':'.
                case 25: return ((Character) arg).charValue() == '-';
                case 26: return ((Character) arg).charValue() == '-';
                case 27: char ch = (Character) arg; return ch == 'T' || ch == 't';
                case 28: return ((Character) arg).charValue() == ':';
                default: return ((Character) arg).charValue() == ':';
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The unchecked cast to T lets a checked exception escape without being declared or wrapped;
     * the method never returns normally, and its return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
}
