/*
 * Bundles zero-argument actions, selected by kind, over five stored objects. The default kind
 * passes the five objects as files to NsmbuFiles.collectFiles. Kind 1 resets four state holders to
 * null and the remaining one to "All Games". Kind 0 validates a new collection name and launches a
 * background rename when it passes. It then stores any error and calls the completion action only
 * when the error state is empty.
 */
package unnamed;

import com.sytanex.nebulos.core.nsmbu.NsmbuFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.Pair;

public final class SearchTitleAction implements Thunk {
    public final int kind;
    public final Object fourth;
    public final Object fifth;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Always builds the kind-1 reset; the holders go into the fourth, fifth, first, second and
     * third slots in argument order.
     */
    public SearchTitleAction(final FilterPanel panel, final MutableStateHolder fourth, final MutableStateHolder fifth, final MutableStateHolder first, final MutableStateHolder second, final MutableStateHolder third) {
        this.kind = 1;
        this.fourth = fourth;
        this.fifth = fifth;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            default: {
                return NsmbuFiles.collectFiles((File)this.first, (File)this.second, (File)this.third, (File)this.fourth, (File)this.fifth);
            }
            case 1: {
                ((MutableStateHolder)this.fourth).setValue(null);
                ((MutableStateHolder)this.fifth).setValue(null);
                ((MutableStateHolder)this.first).setValue(null);
                ((MutableStateHolder)this.second).setValue(null);
                ((MutableStateHolder)this.third).setValue("All Games");
                return UnitResult.INSTANCE;
            }
            case 0: {
                final LibraryViewModel viewModel = (LibraryViewModel)this.first;
                final CollectionRecord record = (CollectionRecord)this.second;
                final Thunk onDone = (Thunk)this.third;
                final ReadableState nameState = (MutableStateHolder)this.fourth;
                final MutableStateHolder errorState = (MutableStateHolder)this.fifth;
                final long id = record.id;
                final String s = (String)nameState.getValue();
                viewModel.getClass();
                s.getClass();
                // A collections state with no value yet is treated as an empty list.
                Iterable collections = (List)viewModel.collectionsState.state.getValue();
                if (collections == null) {
                    collections = EmptyListHolder.INSTANCE;
                }
                final ArrayList list = new ArrayList<>(CollectionSizes.sizeOrDefault(collections, 10));
                for (final CollectionRecord next : (Iterable<CollectionRecord>)collections) {
                    final Long otherId = next.id;
                    final String otherName = next.name;
                    list.add(new Pair(otherId, otherName));
                }
                // Each existing collection is passed as an id/name pair together with this
                // record's id; a non-null result carries the error to store.
                final NameCheck check = CommonFunctions.checkName(s, list, id);
                String error = null;
                if (check != null) {
                    error = check.error;
                }
                else {
                    // collapse whitespace and limit the name to 24 characters
                    final Pattern compile = Pattern.compile("\\s+");
                    compile.getClass();
                    final String replaceAll = compile.matcher(s).replaceAll(" ");
                    replaceAll.getClass();
                    // Example: "  My   Games " becomes "My Games". The second trim drops a space
                    // left at the end when the 24-character cut lands just after one.
                    final String trimmed = StringHelpers.trim(StringHelpers.take(24, StringHelpers.trim(replaceAll).toString())).toString();
                    final ScopeRef scope = ViewModelScopes.of(viewModel);
                    final DispatcherRef dispatcher = DispatcherHolder.DEFAULT;
                    Coroutines.launch(scope, CoroutineContexts.BACKGROUND, new RenameCollectionJob(viewModel, id, trimmed, null), 2);
                }
                errorState.setValue(error);
                // The error is read back from the state holder, so the completion action runs only
                // when no error was stored.
                if ((String)errorState.getValue() == null) {
                    onDone.invoke();
                }
                return UnitResult.INSTANCE;
            }
        }
    }

    /**
     * Stores the five objects under the given kind; what each slot holds depends on that kind's
     * branch in invoke.
     */
    public SearchTitleAction(final Object first, final Object second, final Object third, final Object fourth, final Object fifth, final int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }
}
