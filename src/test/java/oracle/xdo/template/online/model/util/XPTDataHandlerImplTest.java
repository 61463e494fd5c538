/*
 * Checks that XPTDataHandlerImpl collects the data field paths a layout uses, read from a file
 * path, from a stream and from a zip archive holding the layout, and that broken input or an
 * unknown formula raises XDOModelException.
 */
package oracle.xdo.template.online.model.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.xdo.template.online.common.XDOModelException;
import oracle.xdo.template.online.model.api.XPTDataHandler;

import org.junit.Test;

public class XPTDataHandlerImplTest {

    /**
     * Paths appear in a repeatSection select, table columns, a filter, a chart binding and a field
     * value; SALARY is used three times, and the literal value is not a path.
     */
    private static final String XPT =
        "<Report><Page>"
        + "<repeatSection select=\"/DATA/DEPT\" group=\"true\">"
        + "<DataTable><Columns>"
        + "<DataTableField>/DATA/DEPT/EMP/NAME</DataTableField>"
        + "<DataTableField>/DATA/DEPT/EMP/SALARY</DataTableField>"
        + "</Columns>"
        + "<filters><filter field=\"/DATA/DEPT/EMP/SALARY\" operator=\"greater\">"
        + "<value type=\"literal\">100</value></filter></filters>"
        + "<property key=\"formula\" value=\"sum\"/>"
        + "</DataTable></repeatSection>"
        + "<Chart><binding select=\"/DATA/DEPT/DNAME\"/>"
        + "<value type=\"field\">/DATA/DEPT/EMP/SALARY</value>"
        + "<value type=\"literal\">ignored</value></Chart>"
        + "</Page></Report>";

    private static InputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The four distinct paths the layout uses; comparing Sets ignores order and repeats.
     */
    private static final Set<String> EXPECTED = new TreeSet<String>(Arrays.asList(
        "/DATA/DEPT", "/DATA/DEPT/DNAME", "/DATA/DEPT/EMP/NAME", "/DATA/DEPT/EMP/SALARY"));

    @Test
    public void listsTheSortedDataFieldsOfALayoutFileAndOfAZippedLayout() throws Exception {
        XPTDataHandler handler = XPTDataHandlerImpl.instance();
        // The layout is written to a temp file so the path-based overload can read it.
        File xpt = File.createTempFile("layout", ".xpt");
        xpt.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(xpt)) {
            out.write(XPT.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(EXPECTED, handler.getUsedDataFields(xpt.getPath()));

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // The archive holds a properties entry before layout.xpt; with the flag true the stream is
        // read as a zip and the same paths still come back.
        try (ZipOutputStream zout = new ZipOutputStream(zipped)) {
            zout.putNextEntry(new ZipEntry("_xdo.properties"));
            zout.write("title=x".getBytes(StandardCharsets.UTF_8));
            zout.putNextEntry(new ZipEntry("layout.xpt"));
            zout.write(XPT.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(EXPECTED, handler.getUsedDataFields(new ByteArrayInputStream(zipped.toByteArray()), true));
    }

    @Test
    public void unknownFormulasFailTheLayoutAndBrokenInputIsReported() {
        try {
            // A formula property whose value is not a known function fails the whole layout.
            XPTDataHandlerImpl.instance().getUsedDataFields(
                stream("<Report><property key=\"formula\" value=\"median\"/></Report>"));
            fail("a formula that is no known function must be rejected");
        } catch (XDOModelException e) {
            // expected
        }
        try {
            // An unclosed root makes parsing fail with the message checked below.
            XPTDataHandlerImpl.instance().getUsedDataFields(stream("<Report>"));
            fail("a truncated layout must be rejected");
        } catch (XDOModelException e) {
            assertEquals("Event Parse failed!", e.getMessage());
        }
        try {
            // Bytes that are not a zip, read with the zip flag, hold no layout and are rejected.
            XPTDataHandlerImpl.instance().getUsedDataFields(stream("not a zip"), true);
            fail("an archive without a layout must be rejected");
        } catch (XDOModelException e) {
            // expected
        }
    }
}
