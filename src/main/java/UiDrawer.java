/*
 * Static drawing helpers for a 240x320 screen, built on MIDP Graphics and Nokia DirectGraphics.
 * renderWorld paints the sprites and HUD held in ResourceLoader. The panel, button, gauge and bar
 * helpers are composed from fillFrame and take their colors from GameConfig, so applyTheme changes
 * what they draw. drawNumber and drawImageRegion leave a small clip rectangle on the Graphics,
 * which is why most widget helpers call resetClip first; plain g calls made after them must reset
 * the clip themselves. Digits are cut from ResourceLoader.numberImages strips, sized by
 * digitSizes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiDrawer {

    /**
     * Later paints cover earlier ones. When worldVisible is set, slots 0..lastSlot and the cursor
     * go over the drawOrder sprites, and an index found in both lists is painted twice. hud and
     * statusBar come last in both branches, so they are always on top.
     */
    public static void renderWorld(Graphics g) {
        int i;
        if (GameCanvas.worldVisible) {
            // 先按 drawOrder 顺序绘制
            for (i = 0; i < ResourceLoader.drawOrderCount; i++) {
                int idx = ResourceLoader.drawOrder[i];
                ResourceLoader.partySprites[idx].paint(g);
            }
            // 再依次绘制 0..lastSlot
            for (i = 0; i <= BattleParty.lastSlot; i++) {
                ResourceLoader.partySprites[i].paint(g);
            }
            ResourceLoader.cursor.paint(g);
        } else {
            // 只绘制 drawOrder 中的对象
            for (i = 0; i < ResourceLoader.drawOrderCount; i++) {
                int idx = ResourceLoader.drawOrder[i];
                ResourceLoader.partySprites[idx].paint(g);
            }
        }
        ResourceLoader.hud.paint(g);
        ResourceLoader.statusBar.paint(g);
    }

    /** 绘制条形指示：黑边 + 背景色 + 填色。 */
    private static void drawGauge(Graphics g, int x, int y, int back, int fill, int filledW, int totalW) {
        // The black frame is totalW+2 wide and 11 tall. The background frame is only filledW wide,
        // and the 7-tall fill strip inside it leaves one background row above and below. Example:
        // filledW 40 and totalW 100 give a 102-wide frame with 40 colored pixels.
        resetClip(g);
        fillFrame(g, x, y, totalW + 2, 11, 0);
        fillFrame(g, x + 1, y + 1, filledW, 9, back);
        g.setColor(fill);
        g.fillRect(x + 1, y + 2, filledW, 7);
    }

    /** 绘制指定高度的条形指示：黑边 + 背景色 + 填色。 */
    public static void drawSizedGauge(Graphics g, int x, int y, int h, int dark, int mid, int filledW, int totalW) {
        // Same layout as drawGauge with a chosen height: background h-2 and fill h-4. With h=11 it
        // matches drawGauge exactly.
        resetClip(g);
        fillFrame(g, x, y, totalW + 2, h, 0);
        fillFrame(g, x + 1, y + 1, filledW, h - 2, dark);
        g.setColor(mid);
        g.fillRect(x + 1, y + 2, filledW, h - 4);
    }

    /** 经验条：当前/总量数字 + 进度条。 */
    public static void drawLevelBar(Graphics g, int x, int y, int actorSlot) {
        int needed;
        int cur;
        // A negative slot is treated as slot 0.
        if (actorSlot < 0) {
            actorSlot = 0;
        }
        cur = BattleParty.getExperience(actorSlot);
        needed = BattleParty.experienceForLevel(BattleParty.getLevel(actorSlot));
        resetClip(g);
        // Percentage of the level requirement, used directly as pixels out of 100. Example: cur 45
        // and needed 180 give 25. It is clamped only below 0, and needed must be nonzero or the
        // division throws ArithmeticException.
        int ratio = cur * 100 / needed;
        if (ratio < 0) {
            ratio = 0;
        }
        drawGauge(g, x, y, 14130025, 16776960, ratio, 100);
        // 当前经验 / 升级所需经验
        drawImageRegion(g, ResourceLoader.numberImages[2], 60, 0, 5, 7, 0, x + 2 + 50, y + 2);
        drawNumber(g, cur, x + 2 + 50, y + 2, 2, 24);
        drawNumber(g, needed, x + 2 + 50 + 5, y + 2, 2, 20);
    }

    /** 通用 UI 框：style 决定画哪些角。 */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
        // Four frames nested 1 px apart (border, fill, frame, border) give a layered rim, and the
        // last border color fills the interior.
        resetClip(g);
        fillFrame(g, x, y, w, h, GameConfig.borderColor);
        fillFrame(g, x + 1, y + 1, w - 2, h - 2, GameConfig.fillColor);
        fillFrame(g, x + 2, y + 2, w - 4, h - 4, GameConfig.frameColor);
        fillFrame(g, x + 3, y + 3, w - 6, h - 6, GameConfig.borderColor);

        // Styles 1..5 pick which corners get a piece of buttonImage. One image serves every corner
        // through flips 0x2000/0x4000/0x6000 (see getFlipFlags), anchored toward the inside of the
        // panel. Other styles draw no corners.
        switch (style) {
            case 1:
                drawImageWithTransform(g, ResourceLoader.buttonImage, 0, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
                drawImageWithTransform(g, ResourceLoader.buttonImage, DirectGraphics.FLIP_HORIZONTAL, x + w - 1, y + 1, Graphics.RIGHT | Graphics.TOP);
                drawImageWithTransform(g, ResourceLoader.buttonImage, DirectGraphics.FLIP_VERTICAL, x + 1, y + h - 1, Graphics.BOTTOM | Graphics.LEFT);
                drawImageWithTransform(g, ResourceLoader.buttonImage, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, x + w - 1, y + h - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 2:
                drawImageWithTransform(g, ResourceLoader.buttonImage, 0, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
                drawImageWithTransform(g, ResourceLoader.buttonImage, DirectGraphics.FLIP_HORIZONTAL, x + w - 1, y + 1, Graphics.RIGHT | Graphics.TOP);
                break;
            case 3:
                drawImageWithTransform(g, ResourceLoader.buttonImage, DirectGraphics.FLIP_VERTICAL, x + 1, y + h - 1, Graphics.BOTTOM | Graphics.LEFT);
                drawImageWithTransform(g, ResourceLoader.buttonImage, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, x + w - 1, y + h - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 4:
                drawImageWithTransform(g, ResourceLoader.buttonImage, 0, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
                drawImageWithTransform(g, ResourceLoader.buttonImage, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, x + w - 1, y + h - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 5:
                drawImageWithTransform(g, ResourceLoader.buttonImage, DirectGraphics.FLIP_HORIZONTAL, x + w - 1, y + 1, Graphics.RIGHT | Graphics.TOP);
                drawImageWithTransform(g, ResourceLoader.buttonImage, DirectGraphics.FLIP_VERTICAL, x + 1, y + h - 1, Graphics.BOTTOM | Graphics.LEFT);
                break;
        }
    }

    /** 按钮控件：style 决定配色与是否画内框。 */
    public static void drawButton(Graphics g, int x, int y, int w, int h, int style) {
        // Styles 1 and 3 use a fixed warm palette and style 4 a fixed grey one; every other style
        // uses the current theme colors.
        resetClip(g);
        int border = GameConfig.frameColor;
        int fill = GameConfig.fillColor;
        int shade = GameConfig.shadeColor;
        int edge = GameConfig.edgeColor;

        switch (style) {
            case 1:
            case 3:
                border = 7164416;
                fill = 15122709;
                shade = 11963924;
                edge = 4268032;
                break;
            case 4:
                border = 3881787;
                fill = 9473935;
                shade = 6710886;
                edge = 3881787;
                break;
        }

        fillFrame(g, x, y, w, h, border);
        g.setColor(fill);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(shade);
        // Shades the lower half. Example: h=20 starts at y+9 and covers 10 rows through y+18,
        // leaving the bottom border row.
        g.fillRect(x + 1, y + h - (h >> 1) - 1, w - 2, h >> 1);

        // Only styles 0 and 1 add the inset: an edge-colored block inset 3/2, then a
        // border-colored core inset 4/3, which leaves a thin edge-colored ring.
        switch (style) {
            case 0:
            case 1:
                g.setColor(edge);
                g.fillRect(x + 3, y + 2, w - 6, h - 4);
                g.setColor(border);
                g.fillRect(x + 4, y + 3, w - 8, h - 6);
                break;
        }
    }

    /** 填充四角各缺一像素的矩形。 */
    public static void fillFrame(Graphics g, int x, int y, int w, int h, int color) {
        // Two overlapping rectangles, one a row shorter at top and bottom and one a column
        // narrower at each side, leave the four corner pixels unpainted. Example: w=h=3 paints a
        // plus shape.
        g.setColor(color);
        g.fillRect(x, y + 1, w, h - 2);
        g.fillRect(x + 1, y, w - 2, h);
    }

    /** 滚动指示：按钮框 + 滑块 + 数字。 */
    public static void drawScrollBar(Graphics g, int x, int y, int w, int h, int maxVal, int curVal) {
        // A negative position draws nothing at all, not even the frame.
        if (curVal < 0) {
            return;
        }
        drawButton(g, x, y, w, h, 0);
        // Thumb offset is (h-6)*curVal/maxVal. Example: h=46, maxVal 10, curVal 3 give
        // 40*30000/10/10000 = 12, and barOffset is 40/10+1 = 5, so the thumb is 7 tall. maxVal
        // must be nonzero.
        int barH = (h - 6) * 10000 * curVal / maxVal / 10000;
        int barOffset = (h - 6) / maxVal + 1;
        drawButton(g, x + 1, y + 2 + barH, w - 2, barOffset + 2, 1);
        // 当前位置 / 总量
        drawNumber(g, curVal + 1, x + (w >> 1) - 3, y + h + 2, 2, 24);
        drawImageRegion(g, ResourceLoader.numberImages[2], 60, 0, 5, 7, 0, x + (w >> 1) - 3, y + h + 2);
        drawNumber(g, maxVal, x + (w >> 1) + 2, y + h + 2, 2, 20);
    }

    /** 状态条：头像 + 两条数值条。 */
    public static void drawStatBars(Graphics g, Image face, int x, int y, int actor, int barW) {
        // Draws stat columns 2 and 3 of the actor as two rows 12 px apart, starting 13 px right of
        // the face. Example: cur 30, max 120, barW 40 fill 10 px. A max of 0 would throw.
        if (actor < 0) {
            actor = 0;
        }
        resetClip(g);
        g.drawImage(face, x, y + 1, 0);

        for (int i = 0; i < 2; i++) {
            int cur = BattleParty.currentStats[actor][2 + i];
            int max = BattleParty.maxStats[actor][2 + i];
            drawGauge(g, x + 13, y + 12 * i,
                    GameConfig.paletteColors[i << 1],
                    GameConfig.paletteColors[(i << 1) + 1],
                    cur * barW / max, barW);
            // 当前 / 总量
            drawImageRegion(g, ResourceLoader.numberImages[2], 60, 0, 5, 7, 0, x + 13 + ((barW >> 1) - 2), y + 2 + 12 * i);
            drawNumber(g, BattleParty.currentStats[actor][2 + i], x + 13 + ((barW >> 1) - 2), y + 2 + 12 * i, 2, 24);
            drawNumber(g, BattleParty.maxStats[actor][2 + i], x + 13 + ((barW >> 1) - 2) + 5, y + 2 + 12 * i, 2, 20);
        }
    }

    /** 竖向槽：按比例画出填充部分，满格时按帧闪烁。 */
    public static void drawVerticalGauge(Graphics g, Image sprite, int x, int y, int actor, int frame) {
        // Scales stat 4 to 0..25 rows. The empty gauge comes from sprite x 22; the filled art from
        // x 0 is clipped to its bottom ratio rows. Example: 60 of 120 gives 12, drawn from y+13.
        // When full, frame%8<4 shows it four frames out of eight, so it blinks.
        int ratio = BattleParty.currentStats[actor][4] * 25 / BattleParty.maxStats[actor][4];
        drawImageRegion(g, sprite, 22, 0, 22, 26, 0, x, y);
        if (ratio < 25 || frame % 8 < 4) {
            drawImageRegion(g, sprite, 0, 25 - ratio, 22, 26, 0, x, y + 25 - ratio);
        }
    }

    /** 数字尺寸表：{单个数字宽, 高, 步进}。 */
    public static final byte[][] digitSizes = {
        {17, 18, 15},
        {9, 15, 8},
        {6, 7, 5},
    };

    /**
     * 数字绘制：用数字图集从右往左逐位绘制。align 与 Graphics 的锚点常量同义。
     */
    public static void drawNumber(Graphics g, int number, int startX, int startY, int fontType, int align) {
        int left;
        int top;
        left = startX;
        top = startY;
        // After this switch, left is the right edge of the last digit and top is its top edge.
        // Unlisted values, for example 24 (TOP|RIGHT), shift nothing. Example: 305 with fontType 2
        // and align 20 sets left to startX+15, then draws at startX+10, +5 and +0.
        switch (align) {
            case 0:
            case 20: {
                // 上 + 左
                int tmp = number;
                do {
                    left += digitSizes[fontType][2];
                } while ((tmp /= 10) != 0);
                break;
            }
            // Shifts half the advance per digit to center the run. Because the half is taken with
            // >>1 on each digit, 3 small digits shift 6 px instead of 7.5.
            case 3: {
                // 垂直居中 + 水平居中
                int tmp = number;
                do {
                    left += digitSizes[fontType][2] >> 1;
                } while ((tmp /= 10) != 0);
                top -= digitSizes[fontType][1] >> 1;
                break;
            }
            case 6: {
                // 垂直居中 + 左
                int tmp = number;
                do {
                    left += digitSizes[fontType][2];
                } while ((tmp /= 10) != 0);
                top -= digitSizes[fontType][1] >> 1;
                break;
            }
            // Right-aligned modes need no horizontal shift, because the drawing loop already moves
            // left from startX.
            case 10: {
                // 垂直居中 + 右
                top -= digitSizes[fontType][1] >> 1;
                break;
            }
            case 17: {
                // 上 + 水平居中
                int tmp = number;
                do {
                    left += digitSizes[fontType][2] >> 1;
                } while ((tmp /= 10) != 0);
                break;
            }
            case 33: {
                // 下 + 水平居中
                int tmp = number;
                do {
                    left += digitSizes[fontType][2] >> 1;
                } while ((tmp /= 10) != 0);
                top -= digitSizes[fontType][1];
                break;
            }
            case 36: {
                // 下 + 左
                int tmp = number;
                do {
                    left += digitSizes[fontType][2];
                } while ((tmp /= 10) != 0);
                top -= digitSizes[fontType][1];
                break;
            }
            case 40: {
                // 下 + 右
                top -= digitSizes[fontType][1];
                break;
            }
        }
        // Each pass takes the lowest digit, steps left by the advance and clips to one cell. It
        // then offsets the strip so that cell lands on the clip. The do-while draws a single digit
        // for 0.
        do {
            left -= digitSizes[fontType][2];
            g.setClip(left, top, digitSizes[fontType][0], digitSizes[fontType][1]);
            g.drawImage(ResourceLoader.numberImages[fontType],
                    left - number % 10 * digitSizes[fontType][0], top, Graphics.TOP | Graphics.LEFT);
        } while ((number /= 10) != 0);
    }

    /**
     * 返回翻转标志：水平翻转 0x2000，垂直翻转 0x4000，两者都有 0x6000。
     */
    public static int getFlipFlags(boolean mirrorH, boolean mirrorV) {
        if (mirrorH && mirrorV) {
            return DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
        }
        if (mirrorH) {
            return DirectGraphics.FLIP_HORIZONTAL;
        }
        return mirrorV ? DirectGraphics.FLIP_VERTICAL : 0;
    }

    public static void resetClip(Graphics g) {
        // The screen size is fixed at 240x320 here and in clampClipRect, fillScreen and
        // drawSoftKeys.
        g.setClip(0, 0, 240, 320);
    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * 带边界裁剪的版本（与 {@link #setClipRect} 区别：超出屏幕边界的部分会被丢弃）。
     */
    private static void clampClipRect(Graphics g, int x, int y, int w, int h) {
        // Trims the rectangle to the screen: top before bottom, then left before right. Example:
        // x=-10 and w=30 become x 0 and w 20; y 310 and h 20 give h 10.
        if (y < 0) { h += y; y = 0; }
        if (y + h > 320) { h = 320 - y; }
        if (x < 0) { w += x; x = 0; }
        if (x + w > 240) { w = 240 - x; }
        setClipRect(g, x, y, w, h);
    }

    public static void fillScreen(Graphics g, int color) {
        resetClip(g);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        resetClip(g);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setFont(GameConfig.defaultFont);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** 阴影字：先画偏移的阴影色，再画主色。 */
    public static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int color, int shadow) {
        // The shadow is drawn first, 1 px down and right, so the main color covers it.
        g.setFont(GameConfig.defaultFont);
        g.setColor(shadow);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** 底部左右两个软键位文字。 */
    public static void drawSoftKeys(Graphics g, String left, String right, int color) {
        // Both labels sit 2 px from the screen sides and 2 px above the bottom edge.
        drawText(g, left, 2, 318, Graphics.LEFT | Graphics.BOTTOM, color);
        drawText(g, right, 240 - 2, 318, Graphics.RIGHT | Graphics.BOTTOM, color);
    }

    /** 通过 DirectUtils 画图，可指定 transform（旋转/镜像）。tr=0 退化为 g.drawImage。 */
    public static void drawImageWithTransform(Graphics g, Image img, int tr, int x, int y, int anchor) {
        if (tr == 0) {
            g.drawImage(img, x, y, anchor);
            return;
        }
        DirectUtils.getDirectGraphics(g).drawImage(img, x, y, anchor, tr);
    }

    /**
     * 绘制图片的一块区域。
     * 步骤：先设 clip 矩形，再用 DirectUtils 调用带 transform 的 drawImage。
     */
    public static void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int w, int h,
                                       int tr, int dstX, int dstY) {
        // Clips to the destination, then offsets the whole image so the source point lands on
        // dstX,dstY. A flip mirrors the image within its own bounds, so the source box is mirrored
        // too. Example: width 44, srcX 0, w 22 with 0x2000 gives srcX 22.
        setClipRect(g, dstX, dstY, w, h);
        if (tr == 0) {
            g.drawImage(img, dstX - srcX, dstY - srcY, 0);
            return;
        }
        if ((tr & 0x2000) != 0) {
            srcX = img.getWidth() - srcX - w;
        }
        if ((tr & 0x4000) != 0) {
            srcY = img.getHeight() - srcY - h;
        }
        DirectUtils.getDirectGraphics(g).drawImage(img, dstX - srcX, dstY - srcY, 0, tr);
    }

    /** 同 drawImageRegion，但会自动把目标矩形裁剪到屏幕内。 */
    public static void drawImageRegionClamped(Graphics g, Image img, int srcX, int srcY, int w, int h,
                                              int tr, int dstX, int dstY) {
        // Only the clip is clamped. The image offset still uses the unclamped destination, so the
        // content stays aligned when the region is partly off screen.
        clampClipRect(g, dstX, dstY, w, h);
        if (tr == 0) {
            g.drawImage(img, dstX - srcX, dstY - srcY, 0);
            return;
        }
        if ((tr & 0x2000) != 0) {
            srcX = img.getWidth() - srcX - w;
        }
        if ((tr & 0x4000) != 0) {
            srcY = img.getHeight() - srcY - h;
        }
        DirectUtils.getDirectGraphics(g).drawImage(img, dstX - srcX, dstY - srcY, 0, tr);
    }
}
