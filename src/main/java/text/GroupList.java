package text;

import java.util.List;

/** A match's group values (kotlin.text.MatchResult.groupValues) under the decompiled name. */
public final class GroupList {
    public final List<String> values;

    public GroupList(List<String> values) { this.values = values; }

    public Object get(int index) { return values.get(index); }
}
