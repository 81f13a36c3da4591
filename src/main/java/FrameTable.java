public final class FrameTable {
  /**
   * Ten groups of four; each group's first value rises by six, from 0 to 54.
   */
  public static final int[] frameOffsets = { 0, 0, 5, 8, 6, 0, 2, 8, 12, 0, 5, 8, 18, 0, 5, 8, 24, 0, 5, 8, 30, 0, 5, 8, 36, 0, 5, 8, 42, 0, 5, 8, 48, 0, 5, 8, 54, 0, 5, 8 };
}
