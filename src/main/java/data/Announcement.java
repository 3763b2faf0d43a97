package data;

/** A key and value, as Kotlin's {@code Pair} (which is final, so this only carries the two). */
public final class Announcement {
    public final Object first;
    public final Object second;

    public Announcement(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
