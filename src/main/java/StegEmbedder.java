import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import javax.imageio.ImageIO;

public class StegEmbedder {

    /**
     * A negative value, so the pCount > 0 test sends 565 images to embed2Byte565.
     */
    private static final int UNCONVENTIONAL_565 = -1;
    private final Random random;
    private final File outFile;
    private final BufferedImage image;
    private final InputStream msg;
    private final String format;

    public StegEmbedder(final File inFile, final long key, final File outFile, final InputStream msg) throws Exception {
        // The match is case-sensitive; any other name is written as PNG.
        this.format = inFile.getName().endsWith("bmp") ? "bmp" : "png";
        // The key seeds the pixel order, so the same key yields the same sequence of nextInt
        // draws; changing how or when random is called changes which pixels carry the message.
        this.random = new Random(key);
        this.image = ImageIO.read(inFile);
        this.msg = msg;
        this.outFile = outFile;
    }

    public final void embedMessage() throws Exception {

        int pCount = 0;
        switch (this.image.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_3BYTE_BGR: {
                pCount = 3;
                break;
            }
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                pCount = 4;
                break;
            case BufferedImage.TYPE_USHORT_565_RGB: {
                pCount = UNCONVENTIONAL_565;
                break;
            }
            default:
                throw new IllegalStateException();
        }

        if (pCount > 0)
            this.embedConventional(pCount);
        else
            this.embed2Byte565();

        // ImageIO has no BMP writer for images with alpha; it then writes nothing and returns false.
        if (!ImageIO.write(this.image, this.format, this.outFile))
            throw new IllegalStateException();
    }

    private final void embedConventional(final int pCount) throws Exception {
        boolean ended = false;
        final int size = this.image.getWidth() * this.image.getHeight();
        final ArrayList<Integer> indices = new ArrayList<>(size);

        for (int i = 0; i < size; i++)
            indices.add(i);

        int cCount = 0;
        // An image with no pixels makes nextInt(0) throw.
        int rIndex = this.random.nextInt(indices.size());
        int pIndex = indices.get(rIndex);
        // This removes by position because rIndex is an int, so each pixel is used at most once.
        indices.remove(rIndex);
        int x = pIndex % this.image.getWidth();
        int y = pIndex / this.image.getWidth();
        int pixel = this.image.getRGB(x, y);

        int c;
        // After the stream ends, one more pass runs with c set to 0, so an all-zero byte follows
        // the message; the next read returns -1 with ended set and ends the loop.
        while ((c = this.msg.read()) != -1 || !ended) {
            int mask = 128;
            if (c == -1) {
                c = 0;
                ended = true;
            }

            for (int i = 0; i < 8; ++i) {
                // Once every pixel is used, the remaining bits are not stored.
                if (cCount >= pCount) {
                    this.image.setRGB(x, y, pixel);
                    if (indices.size() < 1)
                        break;
                    rIndex = this.random.nextInt(indices.size());
                    pIndex = indices.get(rIndex);
                    indices.remove(rIndex);
                    x = pIndex % this.image.getWidth();
                    y = pIndex / this.image.getWidth();
                    pixel = this.image.getRGB(x, y);
                    cCount = 0;
                }

                // Replace the lowest bit of the current channel with the message bit
                int bit = 0x01;
                // Bits go most significant first into getRGB channels from the top: with 3
                // channels the shifts are 16, 8, 0 (red, green, blue); with 4 they are 24, 16, 8,
                // 0, so alpha comes first.
                bit <<= (8 * (pCount - cCount - 1));
                pixel &= ~bit;
                if ((c & mask) == 0) bit = 0;
                pixel |= bit;
                ++cCount;
                mask >>= 1;
            }

            if (cCount > 0)
                this.image.setRGB(x, y, pixel);
        }
    }

    private final void embed2Byte565() throws Exception {
        boolean ended = false;

        final int size = this.image.getWidth() * this.image.getHeight();
        final ArrayList<Integer> indices = new ArrayList<>(size);

        for (int i = 0; i < size; i++)
            indices.add(i);

        int cCount = 0;
        int rIndex = this.random.nextInt(indices.size());
        int pIndex = indices.get(rIndex);
        indices.remove(rIndex);

        int x = pIndex % this.image.getWidth();
        int y = pIndex / this.image.getWidth();
        int pixel = ((short[]) this.image.getRaster().getDataElements(x, y, null))[0];

        for (int c; ; ) {
            int mask = 128;
            // After end of stream, one all-zero byte is written before the next -1 stops the loop.
            if ((c = this.msg.read()) == -1) {
                if (ended) break;
                c = 0;
                ended = true;
            }

            for (int i = 0; i < 8; i++) {
                if (cCount >= 3) {
                    this.image.getRaster().setDataElements(x, y, new short[] { (short) pixel });
                    if (indices.size() < 1) break;
                    rIndex = this.random.nextInt(indices.size());
                    pIndex = indices.get(rIndex);
                    indices.remove(rIndex);
                    x = pIndex % this.image.getWidth();
                    y = pIndex / this.image.getWidth();
                    pixel = ((short[]) this.image.getRaster().getDataElements(x, y, null))[0];
                    cCount = 0;
                }

                // Bit offsets 11, 5 and 0 are the lowest bits of the 5-6-5 channels
                int bit = 0x01;
                bit <<= (cCount == 0 ? 11 : (cCount == 1 ? 5 : 0));
                pixel &= ~bit;
                if ((c & mask) == 0) bit = 0;
                pixel |= bit;
                ++cCount;
                mask >>= 1;
            }
        }

        if (cCount > 0)
            this.image.getRaster().setDataElements(x, y, new short[] { (short) pixel });
    }
}
