/*
 * Checks StegEmbedder end to end: each test writes a seeded random-pixel image, embeds a short
 * message with key 5, reads the output back and compares its low bits with the message's bits.
 * lowBits rebuilds the pixel visiting order by drawing from a fresh Random(KEY) over a shrinking
 * list of pixel indices, so it matches only if StegEmbedder draws the same way. The expected bit
 * strings end in a zero byte, and each pixel carries one bit per channel, alpha first when
 * present. The last test expects an IllegalStateException and no output file.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StegEmbedderTest {

    /**
     * Shared by embed and lowBits, so both always use the same pixel order.
     */
    private static final long KEY = 5;

    @TempDir
    File dir;

    /** Writes a random-pixel image as dir/name, embeds the message with KEY and returns the output file. */
    private File embed(final String name, final int type, final int width, final int height,
            final String message) throws Exception {
        final BufferedImage image = new BufferedImage(width, height, type);
        // Seed 1 gives the same pixels on every run, and full random ints also set a random alpha
        // for image types that keep it.
        final Random fill = new Random(1);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, fill.nextInt());
        final File in = new File(this.dir, name);
        // The last three characters name the writer format, so in.png gives png and in.bmp gives
        // bmp.
        assertTrue(ImageIO.write(image, name.substring(name.length() - 3), in));
        final File out = new File(this.dir, "out");
        new StegEmbedder(in, KEY, out, new ByteArrayInputStream(message.getBytes())).embedMessage();
        return out;
    }

    /** The bits of the text's bytes, most significant first. */
    private static String bits(final String text) {
        final StringBuilder bits = new StringBuilder();
        for (final byte b : text.getBytes())
            for (int i = 7; i >= 0; i--)
                bits.append((b >> i) & 1);
        return bits.toString();
    }

    /** Replays new Random(KEY) over the pixels as StegEmbedder does; returns each pixel's bit at each shift. */
    private static String lowBits(final BufferedImage image, final int... shifts) {
        final boolean raw = image.getType() == BufferedImage.TYPE_USHORT_565_RGB;
        final Random random = new Random(KEY);
        final List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < image.getWidth() * image.getHeight(); i++)
            indices.add(i);
        final StringBuilder bits = new StringBuilder();
        while (!indices.isEmpty()) {
            // Drawing an index in [0, size) and removing it visits each pixel exactly once; with 4
            // pixels, the first draw picks among 4 and the next among 3.
            final int p = indices.remove(random.nextInt(indices.size()));
            final int x = p % image.getWidth();
            final int y = p / image.getWidth();
            // For 565 the raw short is read because getRGB returns scaled 8-bit channels; shifts
            // 11, 5 and 0 pick the low bit of red, green and blue.
            final int pixel = raw ? ((short[]) image.getRaster().getDataElements(x, y, null))[0] : image.getRGB(x, y);
            for (final int shift : shifts)
                bits.append((pixel >> shift) & 1);
        }
        return bits.toString();
    }

    @Test
    void rgbPngHoldsMessageThenZeroInRedGreenBlue() throws Exception {
        final File out = this.embed("in.png", BufferedImage.TYPE_3BYTE_BGR, 8, 8, "Hi there");
        // A PNG file starts with one byte followed by the letters PNG.
        assertEquals("PNG", new String(Files.readAllBytes(out.toPath()), 1, 3));
        assertTrue(lowBits(ImageIO.read(out), 16, 8, 0).startsWith(bits("Hi there\0")));
    }

    @Test
    void alphaPngHoldsMessageAlphaBitFirst() throws Exception {
        final BufferedImage image = ImageIO.read(this.embed("in.png", BufferedImage.TYPE_4BYTE_ABGR, 8, 8, "Hi there"));
        assertEquals(BufferedImage.TYPE_4BYTE_ABGR, image.getType());
        assertTrue(lowBits(image, 24, 16, 8, 0).startsWith(bits("Hi there\0")));
    }

    @Test
    void imageTooSmallKeepsTheBitsThatFit() throws Exception {
        final File out = this.embed("in.png", BufferedImage.TYPE_3BYTE_BGR, 2, 1, "Hi");
        // 2 pixels times 3 channels gives 6 bits, so only the first 6 bits of H fit, and the zero
        // terminator is not written.
        assertEquals(bits("H").substring(0, 6), lowBits(ImageIO.read(out), 16, 8, 0));
    }

    @Test
    void bmp565HoldsMessageInRawChannelLowBits() throws Exception {
        final File out = this.embed("in.bmp", BufferedImage.TYPE_USHORT_565_RGB, 7, 7, "Hi there");
        assertEquals("BM", new String(Files.readAllBytes(out.toPath()), 0, 2));
        final BufferedImage image = ImageIO.read(out);
        assertEquals(BufferedImage.TYPE_USHORT_565_RGB, image.getType());
        assertTrue(lowBits(image, 11, 5, 0).startsWith(bits("Hi there\0")));
    }

    @Test
    void greyImageOrAlphaImageToBmpThrowsAndWritesNothing() throws Exception {
        // A greyscale input must fail before the output file is created.
        assertThrows(IllegalStateException.class, () -> this.embed("in.png", BufferedImage.TYPE_BYTE_GRAY, 4, 4, "Hi"));
        assertFalse(new File(this.dir, "out").exists());
        // An image with alpha read from a file named *bmp: the BMP writer refuses it.
        final File in = new File(this.dir, "alpha.bmp");
        assertTrue(ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", in));
        final StegEmbedder embedder = new StegEmbedder(in, KEY, new File(this.dir, "out"), new ByteArrayInputStream(new byte[1]));
        assertThrows(IllegalStateException.class, embedder::embedMessage);
    }
}
