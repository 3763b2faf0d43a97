package carousel;

/** Keyline information of a carousel item. */
public interface ItemInfo {
}
