/*
 * Passes the arguments straight to StegEmbedder; the key must parse as a long, or Long.parseLong
 * throws NumberFormatException.
 */
import java.io.File;

// Hides standard input in the image IN, in the pixel order that KEY draws, and writes OUT:
// java -cp target/classes examples/Embed.java IN KEY OUT < MESSAGE
public class Embed {

    public static void main(final String[] args) throws Exception {
        new StegEmbedder(new File(args[0]), Long.parseLong(args[1]), new File(args[2]), System.in).embedMessage();
    }
}
