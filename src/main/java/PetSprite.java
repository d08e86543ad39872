/*
 * Loads animated sprite data from a packed binary resource, turns its embedded PNG images into
 * lcdui Images, and shares loaded sprites through a reference-counted cache. acquire looks for a
 * cached sprite with the same key and variant, or else calls loadSprite. loadSprite parses the
 * part headers, then the frame records, then three box tables in sequence with little-endian
 * readers, and finally builds each part's image, with its PNG palette replaced by buildImage when
 * a palette resource is given. release undoes one acquire and drops the entry once every acquire
 * has been matched. The cache is a static Vector shared by all callers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PetSprite {

    /**
     * Holds each loaded sprite until its refCount falls to zero; lookups are linear scans.
     */
    private static Vector cache = new Vector();
    
    public SpriteSheet[] parts;
    public int partCount;
    
    /**
     * Number of acquire calls on this entry not yet matched by release.
     */
    private int refCount;
    /**
     * Resource id the sprite was loaded from; together with variant it forms the cache key.
     */
    private int key;
    /**
     * Palette resource id passed to loadSprite; 0 or less means no palette.
     */
    private int variant;


    /**
     * Always returns a sprite object; when the resource is missing, parts stays null and partCount
     * 0. Reading goes through one running offset, so the sections must be parsed in exactly this
     * order.
     */
    private static final PetSprite loadSprite(int id, int paletteId, short flags) {
        PetSprite sprite = new PetSprite();
        byte[] data = null, palette = null;
        int offset = 0;

        if ((data = PetsApp.readResource(id)) != null) {

            // Skips a 12-byte header that comes before the part count.
            offset += 12;
            int partCount = readInt(data, offset);
            sprite.partCount = partCount;
            offset += 4;
            sprite.parts = new SpriteSheet[partCount];
            int[] imageSize = new int[partCount];
            // Each part header takes 52 bytes, of which ten fields are read and the rest skipped;
            // imageSize is kept in a local array because only the image step needs it.
            for (int i = 0; i < partCount; i++) {
                imageSize[i] = readInt(data, offset);
                offset += 4;
                SpriteSheet part = new SpriteSheet();
                offset += 2;
                part.cellWidth = readShort(data, offset);
                offset += 2;
                part.cellHeight = readShort(data, offset);
                offset += 2;
                part.originX = readShort(data, offset);
                offset += 2;
                part.originY = readShort(data, offset);
                offset += 2;
                part.spacingX = readShort(data, offset);
                offset += 2;
                offset += 2;
                part.spacingY = readShort(data, offset);
                offset += 2;
                offset += 4;
                // totalFrames is used later as the byte offset of this part's PNG inside data, and
                // as the value compared when parts share an image.
                part.totalFrames = readInt(data, offset);
                offset += 4;
                offset += 4;
                part.loopStart = readInt(data, offset);
                offset += 4;
                part.loopEnd = readInt(data, offset);
                offset += 4;
                offset += 12;
                // loopStart sizes the per-frame arrays and loopEnd the three box arrays; both
                // counts come straight from the resource.
                part.frameDurations = new int[part.loopStart];
                part.frameIndices = new int[part.loopStart];
                part.frameRects = new int[part.loopStart][];
                part.frameOffsets = new int[part.loopStart][];
                part.frameFlips = new int[part.loopStart][];
                part.hitboxes = new int[part.loopEnd][];
                part.attackBoxes = new int[part.loopEnd][];
                part.collisionBoxes = new int[part.loopEnd][];
                sprite.parts[i] = part;
            }

            // Frame records for all parts follow all headers. Each record is 12 bytes plus 4 per
            // spacingY entry, e.g. spacingY = 2 gives 20 bytes.
            for (int i = 0; i < partCount; i++) {
                SpriteSheet part = sprite.parts[i];
                for (int j = 0; j < part.loopStart; j++) {
                    part.frameDurations[j] = readInt(data, offset);
                    offset += 4;
                    part.frameIndices[j] = readInt(data, offset);
                    offset += 4;
                    // Only the first two of the three slots are read; the third stays 0.
                    part.frameRects[j] = new int[3];
                    part.frameRects[j][0] = readShort(data, offset);
                    offset += 2;
                    part.frameRects[j][1] = readShort(data, offset);
                    offset += 2;
                    part.frameOffsets[j] = new int[part.spacingY];
                    part.frameFlips[j] = new int[part.spacingY];
                    for (int k = 0; k < part.spacingY; k++) {
                        part.frameOffsets[j][k] = readShort(data, offset);
                        offset += 2;
                        part.frameFlips[j][k] = readShort(data, offset);
                        offset += 2;
                    }
                }
            }

            // The three box tables follow part by part in the order hitboxes, attackBoxes,
            // collisionBoxes, 4 bytes per entry; as with frameRects only two of the three ints are
            // filled.
            for (int i = 0; i < partCount; i++) {
                SpriteSheet part = sprite.parts[i];
                for (int j = 0; j < part.loopEnd; j++) {
                    part.hitboxes[j] = new int[3];
                    part.hitboxes[j][0] = readShort(data, offset);
                    offset += 2;
                    part.hitboxes[j][1] = readShort(data, offset);
                    offset += 2;
                }
            }

            for (int i = 0; i < partCount; i++) {
                SpriteSheet part = sprite.parts[i];
                for (int j = 0; j < part.loopEnd; j++) {
                    part.attackBoxes[j] = new int[3];
                    part.attackBoxes[j][0] = readShort(data, offset);
                    offset += 2;
                    part.attackBoxes[j][1] = readShort(data, offset);
                    offset += 2;
                }
            }

            for (int i = 0; i < partCount; i++) {
                SpriteSheet part = sprite.parts[i];
                for (int j = 0; j < part.loopEnd; j++) {
                    part.collisionBoxes[j] = new int[3];
                    part.collisionBoxes[j][0] = readShort(data, offset);
                    offset += 2;
                    part.collisionBoxes[j][1] = readShort(data, offset);
                    offset += 2;
                }
            }

            // A palette is read only for a positive id, and is applied to each part that builds
            // its own image.
            if (paletteId > 0) {
                palette = PetsApp.readResource(paletteId);
            }
            // A part whose image offset matches an earlier part's reuses that part's Image instead
            // of decoding it again; the copied reference is null if the earlier part was skipped
            // by the flag test below.
            for (int i = 0; i < partCount; i++) {
                int j;
                for (j = 0; j < i; j++) {
                    if (sprite.parts[j].totalFrames == sprite.parts[i].totalFrames) {
                        break;
                    }
                }
                if (j < i) {
                    sprite.parts[i].image = sprite.parts[j].image;
                } else {
                    SpriteSheet part = sprite.parts[i];
                    // A part with spacingX 0 always gets an image; otherwise spacingX must share a
                    // bit with flags, e.g. spacingX 4 loads for flags 6 (4 & 6 = 4) but not for
                    // flags 2, and then its image stays null.
                    if ((sprite.parts[i].spacingX == 0) || ((flags & sprite.parts[i].spacingX) != 0)) {
                        if (palette == null) {
                            try {
                                // Decode failures are printed and leave the image null rather than
                                // stopping the load.
                                part.image = Image.createImage(data, part.totalFrames, imageSize[i]);
                            } catch (Exception e) {
                                e.printStackTrace();
                                part.image = null;
                            }
                        } else {
                            part.image = buildImage(imageSize[i],
                                                    part.totalFrames,
                                                    data,
                                                    palette);
                        }
                    }
                }
            }
        }
        return sprite;
    }

    // Copies the embedded PNG and overwrites its PLTE chunk with the given palette.
    private static final Image buildImage(int imageSize, int dataOffset, byte[] data, byte[] palette) {
        // Returns null if data or palette is null, imageSize is not positive, or the copy or
        // decode throws; data itself is not changed, only the copy.
        Image image = null;
        byte[] imageData = null;
        if (data != null && palette != null && imageSize > 0) {
            try {
                imageData = new byte[imageSize];
                System.arraycopy(data, dataOffset, imageData, 0, imageSize);

                // Starts past the 8-byte PNG signature and walks the chunks, each a 4-byte
                // big-endian length, a 4-byte type, the data and a 4-byte CRC.
                int offset  = 8;
                while (offset < imageData.length) {
                    int size = (imageData[offset] & 0xff) << 24 | (imageData[offset + 1] & 0xff) << 16 | (imageData[offset + 2] & 0xff) << 8 | (imageData[offset + 3] & 0xff);
                    int type = (imageData[offset + 4] & 0xff) << 24 | (imageData[offset + 5] & 0xff) << 16 | (imageData[offset + 6] & 0xff) << 8 | (imageData[offset + 7] & 0xff);
                    offset += 8;
                    if (type == 0x504c5445) {
                        int p = 0;
                        // The palette resource holds 4 bytes per colour, of which the first three
                        // become one 3-byte PLTE entry; copying stops at the chunk size or before
                        // the last 4 palette bytes. E.g. size 48 with a 68-byte palette copies 16
                        // colours.
                        for (int i = 0; p < size && i < palette.length - 4; i += 4, p += 3) {
                            imageData[offset + p] = palette[i];
                            imageData[offset + p + 1] = palette[i + 1];
                            imageData[offset + p + 2] = palette[i + 2];
                        }
                        // The last four palette bytes replace the CRC that follows the chunk data.
                        imageData[offset + size] = palette[palette.length - 4];
                        imageData[offset + size + 1] = palette[palette.length - 3];
                        imageData[offset + size + 2] = palette[palette.length - 2];
                        imageData[offset + size + 3] = palette[palette.length - 1];
                    }
                    // Skips the chunk data and CRC to reach the next chunk's length field.
                    offset += size + 4;
                }
                image = Image.createImage(imageData, 0, imageData.length);
            } catch (Exception e) {
                image = null;
            }
        }
        return image;
    }

    /**
     * Matches on key and variant, and the cached entry leaves the cache when its count reaches 0.
     */
    public static final void release(PetSprite sprite) {
        // Only the first matching entry is changed; when none matches, the call does nothing.
        PetSprite t = null;
        for (int i = 0; i < cache.size(); i++) {
            t = (PetSprite) cache.elementAt(i);
            if (t.key == sprite.key && t.variant == sprite.variant) {
                t.refCount--;
                if (t.refCount == 0) {
                    cache.removeElementAt(i);
                }
                return;
            }
        }
    }

    /**
     * Flags are not part of the cache key, so a later call with different flags gets the sprite
     * loaded with the first caller's flags. A hit adds one reference; a miss loads the sprite,
     * stores it and starts its count at 1.
     */
    public static final PetSprite acquire(int key, int variant, boolean _unused, short flags) {
        PetSprite t = null;
        if (cache != null) {
            for (int i = 0; i < cache.size(); i++) {
                t = (PetSprite) cache.elementAt(i);
                if (key == t.key && variant == t.variant) {
                    t.refCount++;
                    return t;
                }
            }
        }

        t = loadSprite(key, variant, flags);
        if (t != null) {
            cache.addElement(t);
            t.key = key;
            t.variant = variant;
            t.refCount++;
        }
        return t;
    }

    /**
     * Little-endian 32-bit read, e.g. bytes 0x10 0x00 0x00 0x00 give 16.
     */
    private static final int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    /**
     * Little-endian signed 16-bit read, e.g. 0x34 0x12 give 0x1234 and 0xFF 0xFF give -1.
     */
    private static final short readShort(byte[] data, int offset) {
        return (short) ((short) (data[offset] & 0xff) | (short) ((data[offset + 1] & 0xff) << 8));
    }
}
