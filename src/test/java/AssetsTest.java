import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * GameAssets' PNG recolouring and CRC, and SmsSender's text wrapping.
 */
public class AssetsTest
{
    static byte[] resource(String path) throws Exception
    {
        InputStream in = AssetsTest.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;)
            out.write(b);
        return out.toByteArray();
    }

    @Test
    public void tintsRecolourACopyAndRewriteThePaletteCrc() throws Exception
    {
        Emu.boot();
        byte[] png = resource("/Ball.png");
        byte[] copy = png.clone();
        for (byte[] tinted : new byte[][] {GameAssets.tintLight(png), GameAssets.tintDark(png)})
        {
            // PLTE follows the 13-byte IHDR: its length at 33, type at 37, data at 41.
            int length = (tinted[33] & 255) << 24 | (tinted[34] & 255) << 16 | (tinted[35] & 255) << 8 | tinted[36] & 255;
            CRC32 crc = new CRC32();
            crc.update(tinted, 37, length + 4);
            int at = 41 + length;
            long stored = (tinted[at] & 255L) << 24 | (tinted[at + 1] & 255) << 16 | (tinted[at + 2] & 255) << 8 | tinted[at + 3] & 255;
            assertEquals(crc.getValue(), stored);
        }
        assertArrayEquals(copy, png);
    }

    @Test
    public void crcMatchesCrc32()
    {
        byte[] data = "IEND zoo \u0000\u00ff".getBytes();
        CRC32 crc = new CRC32();
        crc.update(data);
        GameAssets.resetCrc();
        GameAssets.updateCrcRange(data, 0, data.length);
        assertEquals((int) crc.getValue(), GameAssets.getCrc());
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlinesWithinTheWidth()
    {
        Emu.boot();
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int w = f.stringWidth("aaaa bbbb");
        assertArrayEquals(new String[] {"aaaa bbbb ", "cccc", "dd"}, SmsSender.wrapText("aaaa bbbb cccc\ndd", f, w));
        String[] word = SmsSender.wrapText("abcdefghijklmnopqrstuvwxyz", f, f.stringWidth("abcdefgh"));
        assertEquals("abcdefgh", word[0]);
        assertEquals(0, SmsSender.wrapText("", f, w).length);
        assertNull(SmsSender.wrapText(null, f, w));
    }
}
