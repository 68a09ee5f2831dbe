/*
 * Loads one sprite set from a stream in read, then draws any of its frames in draw; read must run
 * first, since draw indexes the arrays it builds. Each frame names a contiguous run of four-byte
 * parts, and each part picks a piece size from pairData, a screen offset and a mirror transform.
 * draw places every part relative to the given point, clips it to a 240 by 320 area and hands it
 * to renderer, or to drawImageRegion when no renderer is set.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite data: a piece table, frames made of four-byte parts, two optional boxes per frame,
 * animation sequences and four-short motion entries.
 */
public final class Actor2 {
    public int id;
    /**
     * read always sets this true, so pairData holds width and height per piece; the four-short
     * layout with a source position is used only when false.
     */
    private boolean compact;
    private short[] pairData;
    public short[] boxes;
    private short[] partCounts;
    private short[] partStarts;
    /**
     * Four bytes per part: low eight bits of the piece index, six high index bits under a two-bit
     * transform, then signed x and y offsets.
     */
    private byte[] partData;
    public short[] sequenceLengths;
    public byte[][] sequences;
    public short[] motionIndexes;
    public short[] motions;
    public Screen2 renderer;
    public static int[] entryIds;
    public static long[] levelMasks;

    public final void read(DataInputStream in) {
        this.id = GameCanvas.readInt(in);
        GameCanvas.readUnsignedShort(in);
        int pairCount = GameCanvas.readUnsignedShort(in);
        this.pairData = new short[pairCount << 1];
        this.compact = true;
        int stride = this.compact ? 2 : 4;

        for (int pair = 0; pair < pairCount; ++pair) {
            for (int component = 0; component < stride; ++component) {
                this.pairData[pair * stride + component] = GameCanvas.readShort(in);
            }
        }

        int frameCount = GameCanvas.readUnsignedShort(in);
        this.boxes = new short[frameCount << 3];
        this.partCounts = new short[frameCount];
        this.partStarts = new short[frameCount];
        short partStart = 0;
        // The total part count for all frames comes first, so the per-frame counts that follow
        // must not add up to more.
        this.partData = new byte[GameCanvas.readUnsignedShort(in) << 2];

        for (int frame = 0; frame < frameCount; ++frame) {
            int flags = GameCanvas.readUnsignedByte(in);
            int partCount = GameCanvas.readUnsignedByte(in);
            this.partCounts[frame] = (short) partCount;
            this.partStarts[frame] = partStart;

            // Frame 0 with 3 parts leaves partStart at 3, so frame 1's parts begin at byte 12.
            int partIndex = partStart << 2;
            partStart = (short) (partStart + partCount);
            // each part takes four bytes
            int remaining = partCount << 2;
            while (--remaining >= 0) {
                this.partData[partIndex++] = GameCanvas.readByte(in);
            }

            // Bit 7 of flags brings the first box and bit 6 the second; each value is a signed
            // byte widened to short.
            if ((flags & 128) != 0) {
                this.boxes[frame << 3] = GameCanvas.readByte(in);
                this.boxes[(frame << 3) + 1] = GameCanvas.readByte(in);
                this.boxes[(frame << 3) + 2] = GameCanvas.readByte(in);
                this.boxes[(frame << 3) + 3] = GameCanvas.readByte(in);
            }

            if ((flags & 64) != 0) {
                this.boxes[(frame << 3) + 4] = GameCanvas.readByte(in);
                this.boxes[(frame << 3) + 5] = GameCanvas.readByte(in);
                this.boxes[(frame << 3) + 6] = GameCanvas.readByte(in);
                this.boxes[(frame << 3) + 7] = GameCanvas.readByte(in);
            }
        }

        int sequenceCount = GameCanvas.readUnsignedShort(in);
        this.sequenceLengths = new short[sequenceCount];
        this.sequences = new byte[sequenceCount][];
        this.motionIndexes = new short[sequenceCount];

        for (int sequence = 0; sequence < sequenceCount; ++sequence) {
            int length = GameCanvas.readUnsignedByte(in);
            this.sequenceLengths[sequence] = (short) length;
            // Each sequence holds length entries of two bytes each.
            this.sequences[sequence] = new byte[length << 1];

            // A failed read leaves this sequence zero-filled with motion index 0, and reading carries on from
            // wherever the stream stopped.
            try {
                GameCanvas.readBytes(in, this.sequences[sequence], 0, length << 1);
                this.motionIndexes[sequence] = (short) GameCanvas.readUnsignedByte(in);
            } catch (Exception e) {
            }
        }

        // The stored count is one less than the entry count: 0 gives one entry and 255 gives 256.
        int motionCount = GameCanvas.readUnsignedByte(in);
        ++motionCount;
        this.motions = new short[motionCount << 2];

        for (int entry = 0; entry < motionCount; ++entry) {
            this.motions[entry << 2] = GameCanvas.readShort(in);
            this.motions[(entry << 2) + 1] = GameCanvas.readShort(in);
            this.motions[(entry << 2) + 2] = GameCanvas.readShort(in);
            this.motions[(entry << 2) + 3] = GameCanvas.readShort(in);
        }

    }

    public final void draw(int paletteIndex, int frame, int x, int y, boolean flipX, boolean flipY) {
        byte[] parts = this.partData;
        int start = this.partStarts[frame] << 2;
        int end = start + (this.partCounts[frame] << 2);

        for (int offset = start; offset < end; offset += 4) {
            // The top two bits of the part's second byte: bit 1 is a horizontal mirror and bit 0 a
            // vertical one, as used below.
            int transform = (parts[offset + 1] & 255) >> 6;
            short srcX = 0;
            short srcY = 0;
            short width;
            short height;
            int pieceIndex;
            if (this.compact) {
                // Bytes 5 and 65 give transform 1 and piece 5 + (1 << 8) = 261, so width and
                // height come from pairData[522] and [523].
                pieceIndex = ((parts[offset] & 255) + ((parts[offset + 1] & 63) << 8)) << 1;
                width = this.pairData[pieceIndex];
                height = this.pairData[pieceIndex + 1];
            } else {
                pieceIndex = (parts[offset] & 255) << 2;
                srcX = this.pairData[pieceIndex];
                srcY = this.pairData[pieceIndex + 1];
                width = this.pairData[pieceIndex + 2];
                height = this.pairData[pieceIndex + 3];
            }

            int drawX;
            // Flipping mirrors the offset about x and toggles the horizontal bit, so the part
            // lands on the opposite side.
            if (flipX) {
                drawX = x - parts[offset + 2];
                transform ^= 2;
            } else {
                drawX = x + parts[offset + 2];
            }

            int drawY;
            if (flipY) {
                drawY = y - parts[offset + 3];
                transform ^= 1;
            } else {
                drawY = y + parts[offset + 3];
            }

            // A set horizontal bit moves the anchor left by the width: x 100, offset 10 and flipX
            // give 90 - width.
            if ((transform & 2) != 0) {
                drawX -= width;
            }

            if ((transform & 1) != 0) {
                drawY -= height;
            }

            int clipLeft = drawX;
            int clipTop = drawY;
            int clipRight = drawX + width;
            int clipBottom = drawY + height;
            // Right and bottom edges are clamped to 240 by 320; parts wholly left of or above that
            // area, or with nothing visible, are skipped.
            if (clipRight > 240) {
                clipRight = 240;
            }

            if (clipBottom > 320) {
                clipBottom = 320;
            }

            if (clipRight > 0 && clipBottom > 0) {
                if (clipRight - clipLeft <= 0 || clipBottom - clipTop <= 0) {
                    continue;
                }

                GameCanvas.graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                if (this.renderer != null) {
                    this.renderer.setPalette(paletteIndex);
                    if (this.compact) {
                        this.renderer.drawPiece(GameCanvas.graphics, pieceIndex >> 1, drawX, drawY, transform);
                    } else {
                        this.renderer.drawPiece(GameCanvas.graphics, pieceIndex >> 2, drawX, drawY, transform);
                    }
                } else {
                    try {
                        // In the two-short layout srcX and srcY stay 0; any exception is
                        // swallowed, so the part is simply not drawn.
                        GameCanvas.drawImageRegion(null, srcX, srcY, width, height, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    } catch (Exception e) {
                    }
                }

                // Restores the full-area clip so the next part and later drawing are not cut to
                // this part's box.
                GameCanvas.graphics.setClip(0, 0, 240, 320);
            }
        }

    }

}
