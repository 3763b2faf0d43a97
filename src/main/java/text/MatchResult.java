package text;

/** kotlin.text.MatchResult under the decompiled name; {@code groups()} gives its group values. */
public final class MatchResult {
    public final kotlin.text.MatchResult match;

    public MatchResult(kotlin.text.MatchResult match) { this.match = match; }

    public Object groups() { return new GroupList(match.getGroupValues()); }
}
