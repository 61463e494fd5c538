package oracle.xdo.template.online.model.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.xdo.template.online.common.XDOModelException;
import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.util.DMSDataUtil;

/**
 * Path arithmetic on the absolute data xpaths of a layout ("/A/B/C"), compared step by step,
 * and small helpers of the XSL model builders.
 */
public class XDOUtil {

    private XDOUtil() {
    }

    /**
     * The layout document of a zipped XPT: the first entry named *.xpt, or else the first file
     * entry of the archive.
     */
    public static InputStream unzipXPT(InputStream zipped) throws XDOModelException {
        try {
            ZipInputStream zin = new ZipInputStream(zipped);
            byte[] found = null;
            // Entries are read in order. The first file entry is kept until an .xpt entry turns
            // up, which replaces it and ends the search. Later non-xpt entries are skipped unread.
            for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
                if (e.isDirectory())
                    continue;
                boolean isXpt = e.getName().toLowerCase().endsWith(".xpt");
                if (found == null || isXpt) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The chosen entry is held whole in memory.
                    byte[] buf = new byte[8192];
                    for (int n; (n = zin.read(buf)) > 0; )
                        out.write(buf, 0, n);
                    found = out.toByteArray();
                    if (isXpt)
                        break;
                }
            }
            // Closing the zip stream closes the stream passed in as well.
            zin.close();
            // An archive with no file entries at all is refused.
            if (found == null)
                throw new XDOModelException("No layout in the XPT archive", null);
            return new ByteArrayInputStream(found);
        } catch (IOException e) {
            throw new XDOModelException("Unzipping the XPT failed", e);
        }
    }

    /**
     * The xsl:sort data-type of a field type (an xsd type name, with or without prefix): "number"
     * for numbers, else "text" (xsd dates sort as text).
     */
    public static String getMappedDataType(String xsdType) {
        IData.TYPE type = IData.XSL2TYPE.get(xsdType);
        // A type not in the table gives null and thus "text".
        if (type == IData.TYPE.DOUBLE || type == IData.TYPE.LONG || type == IData.TYPE.INTEGER)
            return "number";
        return "text";
    }

    /**
     * The field types of a data model (xpath to xsd type) as the model builders name them; an
     * absent map gives an empty one.
     */
    public static Map<String, String> tranformTypes(Map<String, String> xsdTypes) {
        Map<String, String> types = new HashMap<String, String>();
        if (xsdTypes != null) {
            for (Map.Entry<String, String> ent : xsdTypes.entrySet())
                types.put(ent.getKey(), getMappedDataType(ent.getValue()));
        }
        return types;
    }

    private static List<String> steps(String path) {
        List<String> li = new ArrayList<String>();
        if (path != null) {
            // Empty segments are dropped, so "/A//B/" and "A/B" give the same steps; null gives
            // none.
            for (String s : path.split("/")) {
                if (s.length() > 0)
                    li.add(s);
            }
        }
        return li;
    }

    private static String join(List<String> steps, int from, int to, boolean lead) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            // With lead every step gets a slash in front ("/A/B"); without it only the steps after
            // the first do ("A/B"). An empty range gives "".
            if (lead || i > from)
                sb.append('/');
            sb.append(steps.get(i));
        }
        return sb.toString();
    }

    private static int commonSteps(List<String> s1, List<String> s2) {
        int n = 0;
        // Steps compare exactly, case included.
        while (n < s1.size() && n < s2.size() && s1.get(n).equals(s2.get(n)))
            n++;
        return n;
    }

    /**
     * Whether path2 lies strictly below path1 (path1 is a proper step prefix of path2).
     */
    public static boolean isMonotoneIncreasing(String path1, String path2) {
        if (path1 == null || path2 == null)
            return false;
        List<String> s1 = steps(path1), s2 = steps(path2);
        // Equal paths give false.
        return s2.size() > s1.size() && commonSteps(s1, s2) == s1.size();
    }

    /**
     * {common path, rest of path1 (relative), rest of path2 (starting with "/")}; for "/A/B/C"
     * and "/A/B/D/E": {"/A/B", "C", "/D/E"}.
     */
    public static String[] pathDifferenceOffsets(String path1, String path2) {
        List<String> s1 = steps(path1), s2 = steps(path2);
        int n = commonSteps(s1, s2);
        // With no common step the first part is "".
        return new String[] { join(s1, 0, n, true), join(s1, n, s1.size(), false),
                              join(s2, n, s2.size(), true) };
    }

    /**
     * The rest of path below base ("/C" for "/A/B/C" minus "/A/B"; "" when equal); path itself
     * when it does not lie at or below base.
     */
    public static String pathMinus(String path, String base) {
        if (path == null || base == null)
            return path;
        List<String> s1 = steps(path), s2 = steps(base);
        // A base of "/" or "" has no steps, so every path lies below it and comes back rebuilt
        // with a leading slash.
        if (s2.size() > s1.size() || commonSteps(s1, s2) < s2.size())
            return path;
        return join(s1, s2.size(), s1.size(), true);
    }

    /**
     * The xpath that reaches path from a node at ctxPath: "F" for "/A/B" and "/A/B/F",
     * "../C/F" for "/A/B" and "/A/C/F", "." for the node itself. Relative paths stay as given.
     */
    public static String getContextualBinding(String ctxPath, String path) {
        // An empty context leaves an absolute path as it is.
        if (path == null || !path.startsWith("/") || ctxPath == null || ctxPath.length() == 0)
            return path;
        List<String> s1 = steps(ctxPath), s2 = steps(path);
        int n = commonSteps(s1, s2);
        StringBuilder sb = new StringBuilder();
        // One ".." for each context step below the common part: from "/A/B/C" to "/A/D" gives
        // "../../D".
        for (int i = n; i < s1.size(); i++)
            sb.append(sb.length() > 0 ? "/.." : "..");
        String rest = join(s2, n, s2.size(), false);
        if (rest.length() > 0)
            sb.append(sb.length() > 0 ? "/" : "").append(rest);
        return sb.length() == 0 ? "." : sb.toString();
    }

    /**
     * The group-by expression of a field, for groups made at ctxPath.
     */
    public static String getGroupBy(String ctxPath, String fieldPath) {
        return getContextualBinding(ctxPath, fieldPath);
    }

    private static String commonPath(List<String> paths, boolean parents) {
        List<String> common = null;
        for (String p : paths) {
            // Null and empty paths are skipped, and when all are, the result is null. Paths
            // sharing no step give "" rather than null.
            if (p == null || p.length() == 0)
                continue;
            List<String> s = steps(p);
            // For context paths the field's own last step is dropped, so "/A/B/F" counts as
            // "/A/B".
            if (parents && !s.isEmpty())
                s.remove(s.size() - 1);
            if (common == null)
                common = s;
            else
                common = common.subList(0, commonSteps(common, s));
        }
        return common == null ? null : join(common, 0, common.size(), true);
    }

    /**
     * The longest common path of the paths (null for none).
     */
    public static String extractMaximalPath(List<String> paths) {
        return commonPath(paths, false);
    }

    /**
     * The longest common context (parent) path of the field paths (null for none).
     */
    public static String deriveMaximalCommonContextPath(List<String> fieldPaths) {
        return commonPath(fieldPaths, true);
    }

    /**
     * The deepest of the context paths when they lie on one chain, else their common path.
     */
    public static String deriveMaximalClosureContextPath(List<String> ctxPaths) {
        String deepest = null;
        for (String p : ctxPaths) {
            // "/A", "/A/B/C", "/A/B" gives "/A/B/C"; "/A/B", "/A/C" gives their common path "/A".
            if (deepest == null || isMonotoneIncreasing(deepest, p))
                deepest = p;
            else if (!deepest.equals(p) && !isMonotoneIncreasing(p, deepest))
                return extractMaximalPath(ctxPaths);
        }
        return deepest;
    }

    /**
     * The context (parent) path of the field path with the most steps (null for none).
     */
    public static String deriveLongestContextPath(List<String> fieldPaths) {
        // An empty or absent list gives null without reaching DMSDataUtil.
        if (fieldPaths == null || fieldPaths.isEmpty())
            return null;
        return DMSDataUtil.findLongestContextPath(fieldPaths);
    }
}
