/*
 * Checks that a gauge definition draws a PNG at the set image size and refuses GIF with a fixed
 * message. A Gauge tag starting past the first hundred characters is not taken as a gauge, so GIF
 * export then succeeds.
 */
package oracle.xdo.template.mobile.dms.dvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class GraphWrapperTest {

    @Test
    public void gaugeXmlDrawsAPngOfTheSetSizeAndRefusesGif() throws Exception {
        String xml = "<?xml version=\"1.0\"?><Gauge gaugeType=\"DIAL\"/>";
        GraphWrapper w = new GraphWrapper(xml);
        assertTrue(w.isGauge());
        w.setXML(xml, 1);
        w.setImageSize(new Dimension(200, 120));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        w.exportToPNG(out);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(200, img.getWidth());
        assertEquals(120, img.getHeight());
        try {
            w.exportToGIF(new ByteArrayOutputStream());
            // Reached only if the GIF export did not throw.
            throw new AssertionError("gauge GIF export must fail");
        } catch (RuntimeException expected) {
            assertEquals("Gauge chart does not support GIF output.", expected.getMessage());
        }
    }

    @Test
    public void gaugeTagOnlyCountsWithinFirstHundredChars() throws Exception {
        // A comment opener padded to 100 characters; with the closing "-->", the Gauge tag starts
        // at index 103.
        StringBuilder pad = new StringBuilder("<!--");
        while (pad.length() < 100)
            pad.append('-');
        String xml = pad + "--><Gauge gaugeType=\"DIAL\"/>";
        GraphWrapper w = new GraphWrapper(xml);
        assertFalse(w.isGauge());
        w.setXML(xml, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        w.exportToGIF(out);
        assertTrue(out.size() > 0);
    }
}
