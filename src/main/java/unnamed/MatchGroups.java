package unnamed;

import java.util.ArrayList;
import java.util.Collection;

/** A match's group values (Kotlin's MatchResult.groupValues), under the name the code imports. */
public final class MatchGroups extends ArrayList<String> {
    public MatchGroups(Collection<String> values) { super(values); }
}
