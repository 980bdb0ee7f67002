/*
 * Compose function that renders a list of spans, creating or reusing one UI node per list item.
 * Each node gets a state holder, recompose scope, key hash and remembered modifier, then the
 * item's SpanContent renders its slice of the text data. Change flags decide whether the group
 * runs or is skipped. At the end the restart scope gets a SpanGroupUpdater so the call can be
 * replayed with the same arguments. defaultPair holds ExAnimData.EMPTY twice.
 */
package unnamed;

import java.util.List;

import kotlin.Pair;

public abstract class PairedContent {
    public static final Pair defaultPair;

    static {
        ExAnimData exAnimData = ExAnimData.EMPTY;
        defaultPair = new Pair(exAnimData, exAnimData);
    }

    public static final void renderSpans(MapEntryData mapEntryData, List list, Cancellable cancellable, int i) {
        Composer composerStartRestartGroup = (Composer) cancellable;
        composerStartRestartGroup.startRestartGroup(-1794596951);
        int changed;
        // The 6 mask covers mapEntryData's flags; when they are unset, the composer is asked and 4
        // (changed) or 2 (same) is merged in.
        if ((i & 6) == 0) {
            changed = (composerStartRestartGroup.changed(mapEntryData) ? 4 : 2) | i;
        } else {
            changed = i;
        }
        // The 48 mask does the same for list using instance identity, with 32 meaning changed and
        // 16 meaning same.
        if ((i & 48) == 0) {
            changed |= composerStartRestartGroup.changedInstance(list) ? 32 : 16;
        }
        // Masked with 19, the value 18 means both inputs are unchanged and bit 1 is clear, which
        // allows skipping. For example, 18 may skip, while 34 (list changed) gives 2 and runs.
        if (composerStartRestartGroup.shouldExecute(changed & 1, (changed & 19) != 18)) {
            int size = list.size();
            for (int index = 0; index < size; index++) {
                ListItem listItem = (ListItem) list.get(index);
                SpanContent spanContent = (SpanContent) listItem.content;
                int i2 = listItem.start;
                int i3 = listItem.end;
                // The remembered slot is empty only on first composition; it is then filled with
                // StateFactory.INITIAL and reused afterwards.
                Object objRememberedValue = composerStartRestartGroup.rememberedValue();
                if (objRememberedValue == EmptyMarker.INSTANCE) {
                    objRememberedValue = StateFactory.INITIAL;
                    composerStartRestartGroup.updateRememberedValue(objRememberedValue);
                }
                MutableStateHolder mutableStateHolder = (MutableStateHolder) objRememberedValue;
                int keyHash = Long.hashCode(composerStartRestartGroup.key);
                Scope currentRecomposeScope = composerStartRestartGroup.currentRecomposeScope();
                Modifier modifierRememberModifier = ArrayUtils.rememberModifier(composerStartRestartGroup, ModifierDefaults.DEFAULT);
                SingletonClassPathResolver.instance.getClass();
                BinaryGuard binaryGuard = ComposeUiNode.constructor;
                composerStartRestartGroup.startReusableNode();
                // A new node is created only while inserting; on recomposition the existing node
                // is reused.
                if (composerStartRestartGroup.inserting) {
                    composerStartRestartGroup.createNode(binaryGuard);
                } else {
                    composerStartRestartGroup.useNode();
                }
                Updater.set(composerStartRestartGroup, ComposeUiNode.setStateHolder, mutableStateHolder);
                Updater.set(composerStartRestartGroup, ComposeUiNode.setScope, currentRecomposeScope);
                Integer numHashCode = keyHash;
                Updater.set(composerStartRestartGroup, ComposeUiNode.setKey, numHashCode);
                Updater.apply(composerStartRestartGroup, ComposeUiNode.setNoValue);
                Updater.set(composerStartRestartGroup, ComposeUiNode.setModifier, modifierRememberModifier);
                // Each item renders only the slice of mapEntryData from its start to its end.
                spanContent.render(mapEntryData.subSequence(i2, i3).value, composerStartRestartGroup, 0);
                composerStartRestartGroup.endGroup(true);
            }
        } else {
            composerStartRestartGroup.skipCurrentGroup();
        }
        RecomposeScope recomposeScopeEndRestartGroup = composerStartRestartGroup.endRestartGroup();
        if (recomposeScopeEndRestartGroup != null) {
            // Stores a block that reruns this function with the original i, so recomposition can
            // restart just this group.
            recomposeScopeEndRestartGroup.block = new SpanGroupUpdater(i, 0, mapEntryData, list);
        }
    }
}
