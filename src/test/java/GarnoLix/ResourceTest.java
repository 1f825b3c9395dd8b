package GarnoLix;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's readers of texts and palette images, on a canvas of their own. */
public class ResourceTest {
    /**
     * One canvas serves every test of the class; each test opens what it reads itself.
     */
    static GameCanvas reader;

    @BeforeClass
    public static void start() throws Exception {
        // A canvas needs the phone's device, which starting the game sets up.
        new Phone();
        reader = new GameCanvas();
    }

    @Test
    public void aStreamThatGivesShortReadsYieldsTheSameLines() throws Exception {
        // openStreamFor sets inputStream, which is wrapped here before the first readLine.
        reader.openStreamFor("/help01.txt");
        // A jar's compressed entry may give fewer bytes than asked for, before its end.
        reader.inputStream = new FilterInputStream(reader.inputStream) {
            public int read(byte[] bytes, int offset, int length) throws IOException {
                // Each read gives at most 100 bytes, so the file arrives in several short reads.
                return super.read(bytes, offset, Math.min(length, 100));
            }
        };
        // The expected lines, read by the JDK from the same resource as US-ASCII.
        BufferedReader expected = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/help01.txt"), "US-ASCII"));
        for (String line = expected.readLine(); line != null; line = expected.readLine()) {
            assertEquals(line, reader.readLine());
        }
    }

    @Test
    public void aPaletteIsAppliedWhenThePngHeaderHoldsSeveralBytes0x50() {
        // 80 by 80 pixels, 1 bit, interlaced: width, height and the header's checksum each hold 0x50.
        reader.loadPalette("/pics/cars/car_02_01.pal");
        // The palette is applied only with usePalette set.
        reader.usePalette = true;
        reader.loadImage(0, "/interlaced80");
        int[] pixel = new int[1];
        // Reads the ARGB of the single pixel at x 7, y 7; the alpha byte is masked off below.
        reader.images[0].getRGB(pixel, 0, 1, 7, 7, 1, 1);
        // The palette file's first colour, 20 120 80.
        assertEquals(0x147850, pixel[0] & 0xffffff);
    }
}
