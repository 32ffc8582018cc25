/*
 * Holds the shared palette arrays, the six mutable UI colors, a cached small system font with
 * sizes derived from it, and a fixed set of tip strings. applyTheme reads themeIndex and
 * overwrites all six color fields. It then reloads ResourceLoader.buttonImage from a path built
 * from that index, so themeIndex must be set before the call. UiDrawer reads the color fields on
 * every draw, so a theme change shows on the next paint. The static initializer runs once when the
 * class loads, so the font metrics stay fixed after that.
 */
import javax.microedition.lcdui.Font;

public final class GameConfig {
    // ---- 基础调色板 ----
    public static final int[] paletteColors = {
        10957058, 14643968, 1265626, 2792441, 170341, 1829708
    };

    // 渐变色序列
    public static final int[][] gradientColors = {
        {6237440, 9525505, 11898626, 14273536, 16777065},
        {6291713, 9175811, 12587278, 16470856, 16679040},
        {405073, 1138583, 4958414, 7721703, 11599870}
    };

    // ---- UI 主题 ----
    public static int themeIndex = 0; // 当前主题索引 0..3

    // 四套 UI 主题的填充色
    public static final int[] accentColors = {
        10672166,
        9756396,
        16624834,
        12566224
    };

    // ---- UI 颜色（可被主题覆盖）----
    public static int borderColor = 1253632;
    /**
     * These initial values repeat applyTheme's default branch, so the colors match theme 0 before
     * applyTheme is first called.
     */
    public static int bgColor     = 13494186;
    public static int frameColor  = 3894528;
    public static int fillColor   = 10672166;
    public static int shadeColor  = 8895249;
    public static int edgeColor   = 2310400;

    // ---- 字体缓存 ----
    public static final Font defaultFont;
    /**
     * Each metric is cast to byte, so any value above 127 would wrap around.
     */
    public static final byte fontHeight;
    /**
     * Measured on a CJK character, so it gives the width of one full-width glyph.
     */
    public static final byte charWidth;       // 中文字符宽度
    public static final byte halfFontHeight;
    public static final byte paddedFontHeight;

    static {
        Font.getDefaultFont();
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight  = (byte) defaultFont.getHeight();
        charWidth   = (byte) defaultFont.charWidth('我');
        // Integer halving, for example height 15 gives 7.
        halfFontHeight   = (byte) (fontHeight >> 1);
        // Height plus 4, for example 15 gives 19.
        paddedFontHeight = (byte) (fontHeight + 4);
    }

    /**
     * 根据 themeIndex 更新全部 UI 颜色并重新加载对应的按钮图片。
     */
    public static void applyTheme() {
        switch (themeIndex) {
            case 1:
                borderColor = 48;
                bgColor     = 12380656;
                frameColor  = 1654360;
                fillColor   = 9756396;
                shadeColor  = 6664396;
                edgeColor   = 48;
                break;
            case 2:
                borderColor = 3735838;
                bgColor     = 16045019;
                frameColor  = 6893133;
                fillColor   = 16624834;
                shadeColor  = 16085918;
                edgeColor   = 6893133;
                break;
            case 3:
                borderColor = 3481146;
                bgColor     = 14803445;
                frameColor  = 5913183;
                fillColor   = 12566224;
                shadeColor  = 9737386;
                edgeColor   = 3481146;
                break;
            // Reached for 0 and for every out-of-range index, negatives included, so no index
            // leaves the colors unchanged.
            default:
                borderColor = 1253632;
                bgColor     = 13494186;
                frameColor  = 3894528;
                fillColor   = 10672166;
                shadeColor  = 8895249;
                edgeColor   = 2310400;
                break;
        }
        // 选择对应主题按钮图片
        ResourceLoader.buttonImage = ResourceLoader.loadImage("/u/b_" + themeIndex);
    }

    /** 根据 tipIndex 返回提示文字 */
    public static String getTip(int tipIndex) {
        // Indexes 0 to 18 each return their own fixed string. Every other int, including
        // negatives, returns the default string, so no index throws.
        switch (tipIndex) {
            case 0:  return "\u5173\u95ed\u97f3\u4e50\u53ef\u4ee5\u4f7f\u6e38\u620f\u66f4\u52a0\u6d41\u7545";
            case 1:  return "\u7a7f\u7740\u597d\u88c5\u5907\uff0c\u6253\u602a\u66f4\u8f7b\u677e";
            case 2:  return "\u6e38\u620f\u4e2d0\u952e\u53ef\u4ee5\u5feb\u901f\u67e5\u770b\u4efb\u52a1";
            case 3:  return "\u6e38\u620f\u4e2d9\u952e\u4f7f\u7528\u7b4b\u6597\u4e91\uff0c\u6a2a\u51b2\u76f4\u95ef\u4e0d\u89e6\u654c";
            case 4:  return "\u5730\u56fe\u4e2d\u62ff\u53c9\u5b50\u7684\u5c0f\u602a\u6bd4\u666e\u901a\u5c0f\u602a\u8981\u96be\u6253\u4e9b";
            case 5:  return "\u5728\u571f\u5730\u516c\u516c\u9762\u524d\u6309\u786e\u8ba4\u952e\u53ef\u4ee5\u4fdd\u5b58\u6e38\u620f";
            case 6:  return "\u5728\u5408\u6210\u83dc\u5355\u9009\u62e9\u8981\u5408\u6210\u7684\u7269\u54c1\uff0c\u6750\u6599\u8db3\u591f\u5373\u53ef\u5408\u6210\u3002\u5408\u6210\u540e\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58";
            case 7:  return "\u5408\u6210\u6709\u4e00\u5b9a\u7684\u6210\u529f\u7387\uff0c\u5408\u6210\u5931\u8d25\u540e\u6750\u6599\u6d88\u5931";
            case 8:  return "\u6e38\u620f\u6d41\u7a0b\u8f7b\u677e\u7b80\u5355\uff0c\u4e0d\u4f1a\u8ff7\u8def\u3002\u53ea\u8981\u4e00\u76f4\u5f80\u524d\u8d70\uff0c\u5c31\u80fd\u5b8c\u6210\u6e38\u620f\u5267\u60c5";
            case 9:  return "\u5982\u679c\u4f4e\u4e8e\u63a8\u8350\u7b49\u7ea7\uff0c\u53ef\u4ee5\u5728\u9002\u5408\u5730\u70b9\u6253\u602a\u7ec3\u7ea7";
            case 10: return "\u4e0e\u8d22\u795e\u7237\u8bf4\u8bdd\uff0c\u53ef\u4ee5\u73a9\u5e78\u8fd0\u5927\u62bd\u5956\u3002\u62bd\u5956\u540e\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58";
            case 11: return "\u8d2d\u4e70\u5373\u65f6\u4fdd\u5b58\uff0c\u5373\u53ef\u5728\u5c4f\u5e55\u4e0a\u65b9\u70b9\u4eae\u571f\u5730\u516c\u5c0a\u8d35\u6807\u5fd7";
            case 12: return "\u8d2d\u4e70\u6c38\u4e45\u5f00\u5b9d\u7bb1\uff0c\u5373\u53ef\u5728\u5c4f\u5e55\u4e0a\u65b9\u70b9\u4eae\u5de8\u7075\u795e\u5c0a\u8d35\u6807\u5fd7";
            case 13: return "\u8d2d\u4e70\u7b4b\u6597\u4e91\uff0c\u5373\u53ef\u5728\u5c4f\u5e55\u4e0a\u65b9\u70b9\u4eae\u7b4b\u6597\u4e91\u5c0a\u8d35\u6807\u5fd7";
            case 14: return "\u8d2d\u4e702\u500d\u7ecf\u9a8c\uff0c\u5373\u53ef\u5728\u5c4f\u5e55\u4e0a\u65b9\u70b9\u4eae\u5bff\u661f\u8001\u5c0a\u8d35\u6807\u5fd7";
            case 15: return "\u8d2d\u4e70\u7edd\u5bf9\u6389\u5b9d\uff0c\u5373\u53ef\u5728\u5c4f\u5e55\u4e0a\u65b9\u70b9\u4eae\u5927\u798f\u795e\u5c0a\u8d35\u6807\u5fd7";
            case 16: return "\u8d2d\u4e70\u8fde\u53473\u7ea7\uff0c\u5373\u53ef\u5728\u5c4f\u5e55\u4e0a\u65b9\u70b9\u4eae\u4e8c\u90ce\u795e\u5c0a\u8d35\u6807\u5fd7";
            case 17: return "\u8d2d\u4e70\u65e0\u654c\u5957\u88c5\uff0c\u8ba9\u5f92\u5f1f\u4eec\u91cd\u8fd4\u5929\u795e\u672c\u8272\uff0c\u82f1\u52c7\u65e0\u654c";
            case 18: return "\u8d2d\u4e708\u500d\u91d1\u94b1\uff0c\u5373\u53ef\u5728\u5c4f\u5e55\u4e0a\u65b9\u70b9\u4eae\u8d22\u795e\u7237\u5c0a\u8d35\u6807\u5fd7";
            default: return "\u6e38\u620f\u4e2d#\u952e\u53ef\u4ee5\u5207\u6362\u9886\u961f\uff0c\u8c01\u6392\u7b2c\u4e00\u7531\u4f60\u5b9a";
        }
    }
}
