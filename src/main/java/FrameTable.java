public final class FrameTable {
  /**
   * Four values a digit, 0 to 9: source x, source y, width and height in num.png.
   */
  public static final int[] digitMetrics = { 0, 0, 5, 8, 6, 0, 2, 8, 12, 0, 5, 8, 18, 0, 5, 8, 24, 0, 5, 8, 30, 0, 5, 8, 36, 0, 5, 8, 42, 0, 5, 8, 48, 0, 5, 8, 54, 0, 5, 8 };
}
