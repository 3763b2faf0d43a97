package text;

/** kotlin.text.Regex under the decompiled name; holds the real Regex. {@code find(r, s)} = r.find(s, 0). */
public final class Regex {
    public final kotlin.text.Regex regex;

    public Regex(String pattern) { this.regex = new kotlin.text.Regex(pattern); }

    public static MatchResult find(Regex r, CharSequence input) {
        kotlin.text.MatchResult m = r.regex.find(input, 0);
        return m != null ? new MatchResult(m) : null;
    }
}
