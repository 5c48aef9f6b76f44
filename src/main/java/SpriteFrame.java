/*
 * Holds one sprite sheet's layout read from a binary stream and draws its frames from one image in
 * BattleScene.images. A frame is a list of 4-byte tile entries, each naming a source rectangle in
 * regions plus a signed x, y offset. The second byte of an animation entry picks the frame that
 * drawFrameRef, computeBounds and drawAligned use. computeBounds combines the tile rectangles into
 * a frame's box, and drawAligned uses that box with alignRect to place a frame inside a given
 * rectangle. The static buffers are shared by every instance, so each call overwrites what the
 * previous call on any instance left in them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame {
    // 主图片资源索引
    int imageIndex;

    // 帧表数组,存储每个帧的数据
    byte[][] frames;

    // 子图像数组,存储每个图像区域的数据
    short[] regions;

    // 帧锚列表
    byte[] anchorTable;

    // 帧数量
    int frameCount;

    // 帧索引列表
    byte[][] animations;

    // 帧偏移表,存储每个帧的位置偏移
    short[] offsets;

    // 帧索引数量
    int animationCount;

    // 处理后的边界矩形缓冲区
    protected static int[] boundsBuffer = new int[32];

    protected static int[] resultBounds = new int[4];

    protected static int[] layoutBuffer = new int[6];

    protected static int[] regionBuffer = new int[4];

    protected static int[] tmpRect = new int[4];

    /**
     * Fields must come in the stream's order: image index, regions, frames, anchor table,
     * animations, offset table. Length bytes are read unsigned and scaled, so a length of 200 is
     * not taken as negative.
     */
    public void read(DataInputStream in) throws IOException {
        // 读取主图片索引
        imageIndex = in.readShort();

        // 读取子图像信息
        short blockCount = in.readShort();
        // Four shorts per region: x, y, width, height in the image.
        regions = new short[blockCount << 2];
        for (int i = 0; i < blockCount; i++) {
            regions[i * 4] = in.readShort();
            regions[i * 4 + 1] = in.readShort();
            regions[i * 4 + 2] = in.readShort();
            regions[i * 4 + 3] = in.readShort();
        }


        // 读取帧表
        frameCount = in.readShort();
        frames = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            // Two header bytes plus 4 bytes per tile. For example, a length byte of 3 gives 14
            // bytes.
            int frameDataLen = ((in.readByte() & 0xff) << 2) + 2;
            frames[i] = new byte[frameDataLen];
            in.readFully(frames[i]);
        }

        // 读取帧锚点列表
        anchorTable = new byte[(in.readByte() & 0xff) << 2];
        in.readFully(anchorTable);

        // 读取帧索引列表
        animationCount = in.readShort();
        animations = new byte[animationCount][];
        for (int i = 0; i < animationCount; i++) {
            // One leading byte plus 2 bytes per count. For example, a length byte of 2 gives 5
            // bytes.
            int refDataLen = ((in.readByte() & 0xff) << 1) + 1;
            animations[i] = new byte[refDataLen];
            in.readFully(animations[i]);
        }

        // 读取帧偏移表
        offsets = new short[(in.readByte() & 0xff) << 2];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = in.readShort();
        }
    }

    /**
     * 绘制指定索引的帧动画
     */
    public void drawFrame(Graphics g, int frameIndex, int x, int y, boolean flip) {
        Image image = BattleScene.images[imageIndex];
        byte[] data = frames[frameIndex];
        // 遍历帧数据中的每个图块信息(每4字节一组)
        for (int i = 2, len = data.length; i < len; i += 4) {
            // 读取2字节的子图像索引值
            int blockIndex = (data[i] & 0xff) | ((data[i + 1] & 0xff) << 8);
            // 解析变换标志位
            // bit 15: 水平翻转标志
            // bit 14: 垂直翻转标志
            int transform = 0;
            // These values are the MIDP Sprite transforms: bit 15 alone gives 2 (mirror), bit 14
            // alone gives 1 (mirror with 180-degree rotation, a vertical flip), and both give 3
            // (180-degree rotation).
            if ((blockIndex & 32768) != 0) {
                transform |= 2;
            }
            if ((blockIndex & 16384) != 0) {
                transform |= 1;
            }
            // 获取子图像索引值（低14位）
            blockIndex &= 16383;
            // 获取子图像信息
            // (左上角xy坐标,宽度,高度)
            int blockOffset = blockIndex << 2;
            short blockX = regions[blockOffset];
            short blockY = regions[blockOffset + 1];
            short blockWidth = regions[blockOffset + 2];
            short blockHeight = regions[blockOffset + 3];
            // 获取偏移位置
            int offsetX = data[i + 2];
            // Offsets are signed bytes, so a tile can sit from -128 to 127 pixels from the draw
            // point.
            byte offsetY = data[i + 3];
            // 如果是水平翻转绘制,则调整x坐标
            if (flip) {
                transform ^= 2;
                // Mirrors the whole frame around x. For example, a tile at offset 4 with width 10
                // moves to -14, so it spans -14 to -4.
                offsetX = -offsetX - blockWidth;
            }
            // Anchor 20 is TOP | LEFT.
            g.drawRegion(image, blockX, blockY, blockWidth, blockHeight, transform, offsetX + x, offsetY + y, 20);
        }
    }

    /**
     * 绘制指定索引的帧动画(带锚点系统)
     */
    public void drawFrameRef(Graphics g, int frameIndex, int x, int y, boolean flip) {
        // Byte 1 of the animation entry, read unsigned, picks the frame. The other bytes are not
        // read here.
        int frameArrIndex = animations[frameIndex][1] & 0xff;
        // 获取指定索引的帧动画
        drawFrame(g, frameArrIndex, x, y, flip);
    }

    protected void computeBounds(int[] result, int frameIndex) {
        if (frameIndex == -1) {
            result[0] = 0;
            result[1] = 0;
            result[2] = 0;
            result[3] = 0;
        } else {
            result[0] = 0;
            result[2] = -1;
            // 获取帧数据
            byte[] frameData = frames[animations[frameIndex][1] & 0xff];
            // 遍历帧数据中的每个图像块信息(每4字节一组)
            for (int j = 2, len = frameData.length; j < len; j += 4) {
                // 读取2字节的子图像索引值(小端序)
                /*
                0bXYCCCCCC_CCCCCCCC
                X- 水平翻转位
                Y- 垂直翻转位
                C- 子图像区域索引 低14位
                 */
                int blockIndex = (frameData[j] & 0xff) | ((frameData[j + 1] & 0xff) << 8);
                // 子图像索引值逻辑与运算后左移2位操作得到图像块信息
                int blockOffset = (blockIndex & 16383) << 2;
                // 获取第三,四字节的偏移量信息
                tmpRect[0] = frameData[j + 2];
                tmpRect[1] = frameData[j + 3];
                // 获取子图像信息(宽度,高度)
                tmpRect[2] = regions[blockOffset + 2] + tmpRect[0];
                tmpRect[3] = regions[blockOffset + 3] + tmpRect[1];
                BoundsUtil.mergeBounds(result, tmpRect);
            }
            result[2] -= result[0];
            result[3] -= result[1];
        }
    }


    /**
     * bounds needs 6 entries. Writing the frame's size into bounds[4] and bounds[5] makes
     * alignRect place a box of that size inside bounds[0..3]. Subtracting the box's left and top
     * then moves the frame origin so the drawn pixels, not the origin, land at the aligned spot.
     * If result is not null it receives the aligned x, y, width, height.
     */
    public void drawAligned(Graphics g, int frameIndex, int[] bounds, int alignment, int[] result) {
        // 计算帧边界
        computeBounds(boundsBuffer, frameIndex);
        bounds[4] = boundsBuffer[2];
        bounds[5] = boundsBuffer[3];
        // 计算对齐位置
        alignRect(bounds, resultBounds, alignment);
        resultBounds[0] -= boundsBuffer[0];
        resultBounds[1] -= boundsBuffer[1];
        drawFrameRef(g, frameIndex, resultBounds[0], resultBounds[1], false);
        if (result != null) {
            System.arraycopy(resultBounds, 0, result, 0, 4);
        }
    }

    /**
     * src holds x, y, width, height and an optional inner width and height. Flag 1 centres
     * horizontally and 8 aligns right, otherwise left; flag 2 centres vertically and 32 aligns
     * bottom, otherwise top. For example, x 10, width 100, inner width 40 and flag 1 give dest x =
     * 10 + 30 = 40.
     */
    public static void alignRect(int[] src, int[] dest, int alignment) {
        // 复制源位置到目标位置
        System.arraycopy(src, 0, dest, 0, 4);
        // 如果有指定宽度,覆盖原宽度
        if (src[4] > 0) {
            dest[2] = src[4];
        }
        // 如果有指定高度,覆盖原高度
        if (src[5] > 0) {
            dest[3] = src[5];
        }
        // 处理X轴对齐
        if ((alignment & 1) != 0) {
            // 水平居中
            dest[0] += (src[2] - dest[2]) >> 1;
        } else if ((alignment & 8) != 0) {
            // 右对齐
            dest[0] += src[2] - dest[2];
        }
        // 处理Y轴对齐
        if ((alignment & 2) != 0) {
            // 垂直居中
            dest[1] += (src[3] - dest[3]) >> 1;
        } else if ((alignment & 32) != 0) {
            // 底部对齐
            dest[1] += src[3] - dest[3];
        }
    }

}
