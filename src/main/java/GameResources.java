/*
 * Holds static game constants with no logic: a shared font, image paths for story screens and
 * sprites, per-stage layout rows and nested animation frame tables. The array references are final
 * but their elements are not, so any code can overwrite entries.
 */
import javax.microedition.lcdui.Font;

public final class GameResources {

    /**
     * Created once when the class loads and shared by every reader of GameResources.font.
     */
    public static final Font font =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    

    public static final String[] storyImagePaths =
    { "/bin/com/011.png","/bin/com/02.png","/bin/com/022.png",
        "/bin/com/03.png","/bin/com/033.png",
        "/bin/com/05.png","/bin/com/07.png",
        "/bin/com/099.png", "/bin/com/010.png"
    };
    
    /**
     * Nine rows, as many as storyImagePaths has entries; each row has an odd length, one leading
     * value followed by pairs, and the last row's only pair is -1, -1.
     */
    public static final int[][] stageLayouts =
    { { 0, 13, 1 },
      { 0, 11, 8, 12, 8, 12, 9 },
      { 0, 7, 23, 6, 23 },
      { 0, 10, 33, 10, 34 },
      { 1, 11, 3, 11, 2 },
      { 2, 47, 23, 47, 24 },
      { 4, 13, 59, 13, 60 },
      { 6, 29, 2, 30, 2 },
      { 7, -1, -1 }
    };
    
    public static final String[] spritePaths =
    { "/bin/game/zhujiao.png","/bin/game/1.png", "/bin/game/4.png",
        "/bin/game/5.png", "/bin/game/boss.png", "/bin/game/dianfh.png",
        "/bin/game/xiqi.png", "/bin/game/changjing2.png","/bin/game/changjing2-1.png",
        "/bin/game/boss-2.png","/bin/game/dihuo.png","/bin/game/changjing3-2.png",
        "/bin/game/changjing4-2.png","/bin/game/changjing4.png","/bin/game/changjing3.png",
        "/bin/game/kulou.png","/bin/game/munaiyi.png","/bin/game/shitouren.png",
        "/bin/game/wwwww.png","/bin/game/dddd.png","/bin/game/ffff.png",
        "/bin/game/rrr.png","/bin/game/js.png",
        "/bin/game/wqwqw.png", "/bin/game/b02.png","/bin/game/zhu.png",
        "/bin/game/xiang.png","/bin/game/BOSS502.png","/bin/game/BOOSS503.png",
        "/bin/game/changjing5.png","/bin/game/zs-1.png","/bin/game/di.png",
        "/bin/game/pai.png","/bin/game/fire.png","/bin/game/zs-2.png",
        "/bin/game/ou.png","/bin/game/sd.png","/bin/game/zs-5.png",
        "/bin/game/yling.png","/bin/game/jqr.png","/bin/game/xin.png"
    };   

    /**
     * Seventeen animations of one or more frames; each frame's length is a multiple of three, the
     * same triple layout Actor.render walks in tileAnim: part index, x offset, y offset. The last
     * animation has eleven frames.
     */
    public static final short[][][] animationFrames =
    { { {  20, 0, 0, 21, 0, 0 } },
      { {  22, 30, -32 } },
      { {  23, 8, 32 } },
      { {  24, 8, 16 } },
      { {  25, 0, 0, },
        {  25, 4, -10, 25, 1, -4, },
        {  26, 1, -11, 25, -3, -17, 25, -3, -6, },
        {  25, 1, -20, 25, -3, -14, },
        {  25, -3, -24, }
      },
      { {  27, 0, 0, 28, -9, -4, },
        {  29, 0, 0, 28, -5, -10, },
        {  30, -1, 1, 31, -4, -11, },
        {  29, 0, 0, }
      },
      { {  32, 0, -1 } ,
        {  33, 0, -1 } ,
        {  34, 0, -1 } ,
        {  33, 0, -1 }
      },
    { {35, 112, -3} , {36, 112, -3}, {37, 112, -3} },
      { {38, 0, -1} ,{39, -4, -1} , {38, 0, -1}, {40, -3, 2} },
      { {41, 2, -39, 42, -1, -5} },
      { {43, 0, -13} },
      { {44, 4, -21} },
      { {45, -2, -15} },
      { { 46, 1,  2}, { 47,  0,  4 } },
      { { 48, 0, -32,  } },
      { { 49, 0, -24,  } },

      { { 50,-1,-7}, {51,-1,-5}, {52,-1,-1},{53,-1,5}, {54,0,7 , 51,-1,-5},{54,0,-4},{54,0,-4},{55,-1,1},{56,0,0},{57, -1, -1}, {58,-8, 1,  58,  11, -6}}

    };
}
