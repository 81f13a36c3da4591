/**
 * Holds menu constants: menuOrder lists four values from 1 to 7, each a valid index into the nine
 * image paths under /bin/menu/.
 */
public final class MenuResources {
  public static final int[] menuOrder = { 1, 5, 6, 7 };

  public static final String[] menuImagePaths = { "/bin/menu/Text.png", "/bin/menu/9.png", "/bin/menu/Dang1.png", "/bin/menu/Dang2.png",
                                                  "/bin/menu/Ditu.png", "/bin/menu/Select.png", "/bin/menu/Sound.png",
                                                  "/bin/menu/YesNo.png", "/bin/menu/jian.png" };
}
