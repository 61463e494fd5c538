package oracle.xdo.excel.xlsx;

/**
 * A1-style cell references. Column and row numbers are 0-based; a '$' in a reference is skipped.
 */
public class CellRef {

    /**
     * "B3" gives 1.
     */
    public static int colNo(String ref) {
        int col = 0;
        for (int i = 0; i < ref.length(); i++) {
            // Letters are read up to the first other character. "$AB$12" gives (1 * 26 + 2) - 1 =
            // 27.
            char ch = Character.toUpperCase(ref.charAt(i));
            if (ch == '$') {
                continue;
            }
            if (ch < 'A' || ch > 'Z') {
                break;
            }
            col = col * 26 + (ch - 'A' + 1);
        }
        // A reference with no letters gives -1.
        return col - 1;
    }

    /**
     * "B3" gives 2; -1 if the reference has no row.
     */
    public static int rowNo(String ref) {
        int row = 0;
        boolean found = false;
        for (int i = 0; i < ref.length(); i++) {
            char ch = ref.charAt(i);
            if (ch >= '0' && ch <= '9') {
                // Only the first run of digits counts, so "A12B3" gives 11.
                row = row * 10 + (ch - '0');
                found = true;
            } else if (found) {
                break;
            }
        }
        return found ? row - 1 : -1;
    }

    /**
     * 1 gives "B", 26 gives "AA".
     */
    public static String colString(int colNo) {
        StringBuffer buf = new StringBuffer();
        int n = colNo + 1;
        while (n > 0) {
            // There is no letter for zero, so each step takes 1 off before dividing. colNo 26
            // gives n 27, then 'A', then n 1, then 'A', which makes "AA".
            n--;
            buf.insert(0, (char)('A' + n % 26));
            n /= 26;
        }
        return buf.toString();
    }

    /**
     * (1, 2) gives "B3".
     */
    public static String toString(int colNo, int rowNo) {
        return colString(colNo) + (rowNo + 1);
    }
}
