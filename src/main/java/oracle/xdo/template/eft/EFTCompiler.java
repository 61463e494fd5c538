package oracle.xdo.template.eft;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import oracle.xdo.template.eft.def.EFTDefinition;
import oracle.xdo.template.eft.def.EFTSeqDefinition;
import oracle.xdo.template.eft.func.ParseException;
import oracle.xdo.template.eft.func.SqlExpComponent;
import oracle.xdo.template.eft.func.SqlExpParser;
import oracle.xdo.template.eft.func.XSLFunction;
import oracle.xdo.template.rtf.FOTemplate;
import oracle.xdo.template.rtf.util.ContextPool;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Compiles the tables of an eText template into the EFT stylesheet (EFTTemplate):
 * <ul>
 * <li>setting rows (&lt;TEMPLATE TYPE&gt;, &lt;NEW RECORD CHARACTER&gt;, &lt;CASE CONVERSION&gt;,
 * ...) go into the settings table (context 7);</li>
 * <li>&lt;LEVEL&gt; name opens a loop over the data elements of that name (sorted by the
 * &lt;SORT ...&gt; rows after it), &lt;END LEVEL&gt; closes it;</li>
 * <li>the column header row (&lt;POSITION&gt; &lt;LENGTH&gt; &lt;FORMAT&gt; &lt;PAD&gt; &lt;DATA&gt;
 * for fixed position, &lt;MAXIMUM LENGTH&gt; &lt;FORMAT&gt; &lt;DATA&gt; for delimited templates)
 * names the columns of the field rows that follow;</li>
 * <li>&lt;NEW RECORD&gt; starts a record: its field rows are formatted, padded (fixed position)
 * or cut (delimited) and written as one record, under the &lt;DISPLAY CONDITION&gt; if one is
 * given;</li>
 * <li>&lt;DEFINE LEVEL&gt; name with &lt;BASE LEVEL&gt; and &lt;GROUPING CRITERIA&gt; rows defines a
 * level that groups the elements of its base level; &lt;DEFINE CONCATENATION&gt; name with
 * &lt;BASE LEVEL&gt;, &lt;ELEMENT&gt; and &lt;DELIMITER&gt; rows defines a name that stands, in the
 * DATA column, for the texts of those elements joined by the delimiter;</li>
 * <li>&lt;DEFINE SEQUENCE&gt; ... &lt;END DEFINE SEQUENCE&gt; declares a sequence that
 * SEQUENCE_NUMBER(name) counts (START AT, MAXIMUM, RESET AT LEVEL, INCREMENT BASIS).</li>
 * <li>&lt;DEFINE VARIABLE&gt; name with &lt;VALUE&gt; and &lt;RESET AT LEVEL&gt; rows defines a
 * context variable; &lt;BEGIN FILLER BLOCK&gt; (FILLER CHARACTER, BLOCK SIZE) ... &lt;END FILLER
 * BLOCK&gt; fills up the records of the block to a multiple of its size; the rows of
 * &lt;REPLACE CHARACTERS&gt; ... &lt;END REPLACE CHARACTERS&gt; replace texts in the output.</li>
 * </ul>
 */
public class EFTCompiler implements EFTTextTokenTypes
{
  /**
   * These keywords are stored with the second cell as value; a later row replaces an earlier one.
   */
  private static final String[] SETTINGS = { EFT_TEMPLATE_TYPE, EFT_OUTPUT_CHARACTER_SET, EFT_NEW_RECORD_CHARACTER,
      EFT_CASE_CONVERSION, EFT_INVALID_CHARACTERS, EFT_LENGTH_MODE, EFT_THOUSANDS_SEPARATOR,
      EFT_DECIMAL_SEPARATOR };

  private final EFTTemplate mTemplate = new EFTTemplate();
  private final XMLDocument mDoc = mTemplate.getDocument();
  private final Hashtable mSettings = new Hashtable();
  /**
   * The stack of elements that output goes into. The root template at the bottom is never popped,
   * so mLevelNames is always one shorter.
   */
  private final Stack mLevels = new Stack();
  private final Stack mLevelNames = new Stack();
  /**
   * Null until a column header row; field rows before it are dropped. It stays in force across
   * records and tables.
   */
  private Hashtable mColumns = null;
  private String mRecord = null;
  private Vector mFields = new Vector();
  private String mCondition = null;
  private EFTSeqDefinition mSequence = null;
  private Hashtable mDefinition = null;
  private final Hashtable mLevelDefs = new Hashtable();
  private final Hashtable mConcatDefs = new Hashtable();
  /**
   * Level name to every loop opened for it, since a level may be opened more than once. RESET AT
   * LEVEL needs all of them.
   */
  private final Hashtable mLoops = new Hashtable();
  private final Hashtable mVariableDefs = new Hashtable();
  private Hashtable mBlock = null;
  private int mBlockCount = 0;
  private int mBlockLength = 0;
  private Vector mReplace = null;
  private final Vector mReplacements = new Vector();
  private final Vector mLevelBasis = new Vector();
  private int mRecordCount = 0;
  private int mFieldCount = 0;
  private boolean mBigDecimalMode = false;

  public EFTCompiler()
  {
    ContextPool.addContext(mDoc, GLOBAL_SETTINGS, mSettings);
    ContextPool.addContext(mDoc, ADDITIONAL_NAMESPACES, new Hashtable());
    ContextPool.addContext(mDoc, SEQ_DEFS, new Hashtable());
    ContextPool.addContext(mDoc, SEQ_REFS, new Vector());
    ContextPool.addContext(mDoc, LEVEL_STACK, mLevelNames);
    ContextPool.addContext(mDoc, LEVEL_DEFS, mLevelDefs);
    ContextPool.addContext(mDoc, CONCAT_DEFS, mConcatDefs);
    ContextPool.addContext(mDoc, VARIABLE_DEFINITIONS, mVariableDefs);
    // records and record breaks are collected in the MESSAGE variable and written at the end
    mSettings.put("MESSAGE", Boolean.TRUE);
    // the locale TO_CHECK_NUMBER writes the amount in
    mTemplate.getRootElement().insertBefore(FOTemplate.createXSLParamElement(mDoc, "_XDOLOCALE", "en-US"),
                                            mTemplate.getRootTemplate());
    // Stack bottom: records outside any level go into the root template.
    mLevels.push(mTemplate.getRootTemplate());
  }

  /**
   * Arithmetic of the template in big decimals (the xdoxslt big decimal functions).
   */
  public void setBigDecimalMode(boolean mode)
  {
    mBigDecimalMode = mode;
  }

  /**
   * Reads the eText RTF template and writes the compiled stylesheet.
   */
  public static void compile(InputStream rtf, OutputStream xsl) throws IOException, ParseException
  {
    EFTCompiler c = new EFTCompiler();
    c.compile(EFTTableReader.readTables(rtf));
    PrintWriter pw = new PrintWriter(new OutputStreamWriter(xsl, "UTF-8"));
    c.getTemplate().getDocument().print(pw);
    pw.flush();
  }

  public EFTTemplate getTemplate()
  {
    return mTemplate;
  }

  /**
   * Compiles the tables (Vectors of rows, each a Vector of cell texts) and finishes the template.
   */
  public void compile(Vector tables) throws ParseException
  {
    for (int t = 0; t < tables.size(); t++)
    {
      Vector rows = (Vector) tables.elementAt(t);
      for (int r = 0; r < rows.size(); r++)
        row((Vector) rows.elementAt(r));
      // An open record ends with its table; field rows never carry over to the next table.
      endRecord();
    }
    if (mLevels.size() > 1)
      throw new ParseException("<END LEVEL> missing for " + mLevelNames.peek());
    finish();
  }

  private void row(Vector cells) throws ParseException
  {
    if (cells.isEmpty())
      return;
    String first = ((String) cells.elementAt(0)).trim();
    String key = keyword(first);
    // A row with one cell has an empty value.
    String value = cells.size() > 1 ? ((String) cells.elementAt(1)).trim() : "";
    // Inside a replace block every row is a pair until the END row, keyword rows included. Texts
    // already in single quotes are kept as written.
    if (mReplace != null)
    {
      // a row of a REPLACE CHARACTERS block: the text in its first cell becomes the second's
      if (EFT_END_DEFINE_REPLACE_CHARS.equals(key))
        mReplace = null;
      else if (first.length() > 0)
        mReplace.addElement(new String[] { literal(first).getComponent(), literal(value).getComponent() });
      return;
    }
    if (key == null)
    {
      // Plain rows are fields only while a record is open and columns are known; rows whose first
      // two cells are empty are skipped.
      if (mRecord != null && mColumns != null && first.length() + value.length() > 0)
        mFields.addElement(cells);
      return;
    }
    // Until its END row, a sequence or definition block takes every keyword row, a LEVEL row
    // included.
    if (mSequence != null)
    {
      sequenceItem(key, value);
      return;
    }
    if (mDefinition != null)
    {
      definitionItem(key, value);
      return;
    }
    for (int i = 0; i < SETTINGS.length; i++)
    {
      if (SETTINGS[i].equals(key))
      {
        mSettings.put(key, value);
        return;
      }
    }
    if (EFT_LEVEL.equals(key))
    {
      // The open record is closed first so that it goes into the enclosing level, not the new
      // loop.
      endRecord();
      // Called before the push, so level() sees the enclosing level as the top name.
      Element loop = level(value);
      if (mLoops.get(value) == null)
        mLoops.put(value, new Vector());
      ((Vector) mLoops.get(value)).addElement(loop);
      mLevels.push(loop);
      mLevelNames.push(value);
    }
    else if (EFT_END_LEVEL.equals(key))
    {
      endRecord();
      if (mLevels.size() <= 1)
        throw new ParseException("<END LEVEL> " + value + " without <LEVEL>");
      mLevels.pop();
      mLevelNames.pop();
    }
    else if (key.startsWith("SORT ASCENDING") || key.startsWith("SORT DESCENDING"))
    {
      Element sort = XSLFunction.appendElement(mDoc, null, "sort", "select", value);
      Node after = current().getFirstChild();
      while (after != null && "xsl:sort".equals(after.getNodeName()))
        after = after.getNextSibling();
      // Sorts go after earlier sorts but before any other content, since XSLT requires xsl:sort
      // first in a for-each. Row order is sort-key order.
      current().insertBefore(sort, after);
      if (key.startsWith("SORT DESCENDING"))
        sort.setAttribute("order", "descending");
      // For example "SORT ASCENDING NUMBER" sorts numerically.
      if (key.endsWith("NUMBER"))
        sort.setAttribute("data-type", "number");
    }
    else if (EFT_NEW_RECORD.equals(key))
    {
      endRecord();
      mRecord = value;
      // Records are numbered from 1; the number names their variables and deferred templates.
      mRecordCount++;
    }
    else if (EFT_DISPLAY_CONDITION.equals(key))
    {
      // Applies to the open record. With no record open, endRecord leaves it set, so it passes to
      // the next record.
      mCondition = value;
    }
    else if (EFT_DEFINE_SEQUENCE.equals(key))
    {
      endRecord();
      mSequence = new EFTSeqDefinition(value);
      ((Hashtable) ContextPool.getContext(mDoc, SEQ_DEFS)).put(value + String.valueOf(12), mSequence);
    }
    else if (EFT_DEFINE_LEVEL.equals(key) || EFT_DEFINE_CONCATENATION.equals(key) || EFT_DEFINE_VARIABLE.equals(key))
    {
      endRecord();
      // The two list keys are created up front because rows append to them; other keys hold one
      // value, and the last one wins.
      mDefinition = new Hashtable();
      mDefinition.put(EFT_ELEMENT, new Vector());
      mDefinition.put(EFT_GROUPING_CRITERIA, new Vector());
      (EFT_DEFINE_LEVEL.equals(key) ? mLevelDefs : EFT_DEFINE_VARIABLE.equals(key) ? mVariableDefs : mConcatDefs)
        .put(value, mDefinition);
    }
    else if (EFT_DEFINE_REPLACE_CHARS.equals(key))
    {
      endRecord();
      // Aliases mReplacements, so all replace blocks add to one list, which finish() applies in
      // row order.
      mReplace = mReplacements;
    }
    else if (EFT_DEFINE_BLOCK.equals(key))
    {
      // the records of a filler block are counted; at its end filler records of the block's record
      // length make their number a multiple of the block size
      endRecord();
      mBlock = new Hashtable();
      mBlockLength = 0;
      // Each block's counter starts at 0.
      XSLFunction.appendValueOf(mDoc, current(), EFTDefinition.getSVString(blockCounter(), "0"));
    }
    else if ((EFT_BLOCK_FILLER_CHARACTER.equals(key) || EFT_BLOCK_SIZE.equals(key)) && mBlock != null)
    {
      // Outside a block these rows match no branch and are ignored.
      mBlock.put(key, value);
    }
    else if (EFT_END_BLOCK.equals(key) && mBlock != null)
    {
      endRecord();
      Element call = XSLFunction.appendCall(mDoc, current(), "_BLOCK_FILLER");
      XSLFunction.appendWithParam(mDoc, call, "BLOCK_SPAN", "number('" + mBlock.get(EFT_BLOCK_SIZE) + "')");
      String fill = (String) mBlock.get(EFT_BLOCK_FILLER_CHARACTER);
      // The default filler is a space.
      XSLFunction.appendWithParam(mDoc, call, "BLOCK_FILL_CHAR", literal(fill == null ? " " : fill).getComponent());
      // The largest record end position seen in the block (from endRecord).
      XSLFunction.appendWithParam(mDoc, call, "BLOCK_RECORD_LENGTH", String.valueOf(mBlockLength));
      XSLFunction.appendWithParam(mDoc, call, "BLOCK_RECORD_COUNTER", EFTDefinition.getGVString(blockCounter()));
      mBlock = null;
      // The next block gets its own counter name.
      mBlockCount++;
    }
    else if (EFT_POSITION.equals(key) || EFT_MAXIMUM_LENGTH.equals(key) || EFT_LENGTH.equals(key)
             || EFT_FORMAT.equals(key) || EFT_DATA.equals(key))
    {
      // A header row replaces the previous columns; each keyword cell maps to its index.
      mColumns = new Hashtable();
      for (int i = 0; i < cells.size(); i++)
      {
        String name = keyword(((String) cells.elementAt(i)).trim());
        if (name != null)
          mColumns.put(name, Integer.valueOf(i));
      }
    }
  }

  private void sequenceItem(String key, String value)
  {
    if (EFT_END_DEFINE_SEQUENCE.equals(key))
      mSequence = null;
    else if (EFT_START_AT.equals(key) || EFT_MAXIMUM.equals(key) || EFT_INCREMENT_BASIS.equals(key))
    {
      // read by the runtime's sequence_number: the start value when the sequence has no value, the
      // maximum after which it starts again, the basis (LEVEL: one number per instance of its level)
      String prefix = EFT_START_AT.equals(key) ? SEQUENCE_DEF_TEMPLATE_PREFIX
        : EFT_MAXIMUM.equals(key) ? "SEQ_MAX_" : "SEQ_BASIS_";
      if (EFT_INCREMENT_BASIS.equals(key))
      {
        // The basis is upper-cased and quoted. START AT and MAXIMUM values are used as written.
        value = literal(value.toUpperCase()).getComponent();
        if (value.equals("'LEVEL'"))
          mLevelBasis.addElement(mSequence);
      }
      Element root = mTemplate.getRootTemplate();
      Element set = XSLFunction.appendValueOf(mDoc, null,
        "xdoxslt:set_variable($_XDOCTX, '" + prefix + mSequence.getName() + "', " + value + ")");
      // Inserted first in the root template, so the value is set before anything runs. Each insert
      // goes in front, so later rows end up before earlier ones.
      root.insertBefore(set, root.getFirstChild());
    }
    else if (EFT_RESET_AT_LEVEL.equals(key))
      mSequence.setIncreLevelName(value);
  }

  /**
   * A row of a DEFINE LEVEL or DEFINE CONCATENATION block.
   */
  private void definitionItem(String key, String value)
  {
    if (EFT_END_DEFINE_LEVEL.equals(key) || EFT_END_DEFINE_CONCATENATION.equals(key)
        || EFT_END_DEFINE_VARIABLE.equals(key))
      mDefinition = null;
    else if (EFT_ELEMENT.equals(key) || EFT_GROUPING_CRITERIA.equals(key))
      ((Vector) mDefinition.get(key)).addElement(value);
    else
      mDefinition.put(key, value);
  }

  /**
   * The loop of a level: over the data elements of that name; over the groups of its base level's
   * elements for a defined level (one loop turn per group, its elements in current-group()); over
   * the elements of the current group when the enclosing defined level has this level as base.
   */
  private Element level(String name)
  {
    Hashtable def = (Hashtable) mLevelDefs.get(name);
    if (def != null)
    {
      Vector criteria = (Vector) def.get(EFT_GROUPING_CRITERIA);
      // Several criteria form one group key joined by '|': A and B give concat(A, '|', B).
      String key = criteria.size() == 1 ? (String) criteria.elementAt(0) : "concat(" + join(criteria, ", '|', ") + ")";
      String base = (String) def.get(EFT_BASE_LEVEL);
      return XSLFunction.appendForEachGroup(mDoc, current(), XSLFunction.createColumnName(base, true), key);
    }
    if (!mLevelNames.isEmpty())
    {
      Hashtable outer = (Hashtable) mLevelDefs.get(mLevelNames.peek());
      // The base level of the enclosing defined level iterates over the current group, not over
      // all its elements.
      if (outer != null && name.equals(outer.get(EFT_BASE_LEVEL)))
        return XSLFunction.appendForEach(mDoc, current(), "current-group()");
    }
    return XSLFunction.appendForEach(mDoc, current(), XSLFunction.createColumnName(name, true));
  }

  /**
   * The components the defined concatenations stand for: the texts of the elements of the base
   * level joined by the delimiter.
   */
  private Hashtable concatenations()
  {
    Hashtable h = new Hashtable();
    java.util.Enumeration e = mConcatDefs.keys();
    while (e.hasMoreElements())
    {
      String name = (String) e.nextElement();
      Hashtable def = (Hashtable) mConcatDefs.get(name);
      Vector elements = (Vector) def.get(EFT_ELEMENT);
      String base = (String) def.get(EFT_BASE_LEVEL);
      String delimiter = (String) def.get(EFT_DELIMITER);
      StringBuffer sb = new StringBuffer("xsl:string-join(");
      sb.append(XSLFunction.createColumnName(base, true)).append("/");
      // Several elements are concatenated per base element with no separator. The delimiter goes
      // between base elements; without one it is ''.
      sb.append(elements.size() == 1 ? (String) elements.elementAt(0) : "concat(" + join(elements, ", ") + ")");
      sb.append(", ").append(delimiter == null ? "''" : literal(delimiter).getComponent()).append(")");
      // Built when a field is compiled, so only definitions read before the record's end are
      // known.
      h.put(name, new SqlExpComponent(sb.toString(), 2000));
    }
    e = mVariableDefs.keys();
    while (e.hasMoreElements())
    {
      String name = (String) e.nextElement();
      // Variables are entered too, so that their names resolve in DATA.
      h.put(name, new SqlExpComponent("xsl:" + EFTDefinition.getGVString(name), 2000));
    }
    return h;
  }

  private static String join(Vector v, String separator)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < v.size(); i++)
      sb.append(i > 0 ? separator : "").append(v.elementAt(i));
    return sb.toString();
  }

  /**
   * One field row of the current record.
   */
  private String blockCounter()
  {
    // For example, the first block's counter is "_BLOCK0" followed by BLOCK_COUNTER_SUFFIX.
    return "_BLOCK" + mBlockCount + BLOCK_COUNTER_SUFFIX;
  }

  /**
   * Gives each defined variable its VALUE at the start of the run and, with RESET AT LEVEL, at the
   * start of each instance of that level (after the loop's sorts). Records change it with
   * SETVAR/ADDTOVAR/RESETVAR('name', ...) and read it by its name.
   */
  private void initVariables() throws ParseException
  {
    java.util.Enumeration e = mVariableDefs.keys();
    // n keeps helper names apart between variables. Hashtable order is unspecified.
    for (int n = 0; e.hasMoreElements(); n++)
    {
      String name = (String) e.nextElement();
      Hashtable def = (Hashtable) mVariableDefs.get(name);
      Vector starts = new Vector();
      starts.addElement(mTemplate.getRootTemplate());
      // A reset level that was never opened by LEVEL gives only the initial value.
      if (def.get(EFT_RESET_AT_LEVEL) != null && mLoops.get(def.get(EFT_RESET_AT_LEVEL)) != null)
        starts.addAll((Vector) mLoops.get(def.get(EFT_RESET_AT_LEVEL)));
      for (int i = 0; i < starts.size(); i++)
      {
        Element start = (Element) starts.elementAt(i);
        Node first = start.getFirstChild();
        // Placed after the sorts, since xsl:sort must come first.
        while (first != null && "xsl:sort".equals(first.getNodeName()))
          first = first.getNextSibling();
        // The value's expression is built inside this element.
        Element init = (Element) start.insertBefore(XSLFunction.appendIf(mDoc, null, "true()"), first);
        String value = (String) def.get(EFT_VALUE);
        String v = "''";
        // Without a VALUE the variable starts as the empty string.
        if (value != null && value.length() > 0)
          v = SqlExpParser.value(new SqlExpParser(mDoc, init, "V" + n + "I" + i).parse(value));
        XSLFunction.appendValueOf(mDoc, init, EFTDefinition.getSVString(name, v));
      }
    }
  }

  private String field(Element parent, Vector cells) throws ParseException
  {
    String data = cell(cells, EFT_DATA);
    // A row with an empty DATA cell adds nothing to the record.
    if (data.length() == 0)
      return null;
    // Unique per field across the whole template, since mFieldCount is never reset: record 3,
    // field 7 gives "R3F7".
    String base = "R" + mRecordCount + "F" + (++mFieldCount);
    SqlExpParser p = new SqlExpParser(mDoc, parent, base);
    p.setBigDecimalMode(mBigDecimalMode);
    p.setDefinitions(concatenations());
    SqlExpComponent c = p.parse(data);

    String format = cell(cells, EFT_FORMAT);
    String mask = null;
    // For example, FORMAT "Number, 999.99" gives type NUMBER and mask "999.99".
    int comma = format.indexOf(',');
    if (comma >= 0)
    {
      mask = format.substring(comma + 1).trim();
      format = format.substring(0, comma).trim();
    }
    format = format.toUpperCase();
    boolean number = FORMAT_NUMBER.equals(format) || FORMAT_INTEGER.equals(format)
      || FORMAT_DECIMAL.equals(format);
    // Order of steps: format, then case conversion, then padding or cutting. Each step gets its
    // own suffix, so names stay distinct.
    if (mask != null && mask.length() > 0 && number)
      c = apply(parent, base + "n", "FORMAT_NUMBER", c, literal(mask), literal(EFT_GLOBAL_DECIMAL_FORMAT));
    else if (mask != null && mask.length() > 0 && FORMAT_DATE.equals(format))
      c = apply(parent, base + "d", "FORMAT_DATE", c, literal(mask));
    else if (FORMAT_INTEGER.equals(format))
      c = apply(parent, base + "i", "INTEGER_PART", c);

    String conversion = (String) mSettings.get(EFT_CASE_CONVERSION);
    if (EFT_CASE_CONVERSION_UPPER.equalsIgnoreCase(conversion))
      c = apply(parent, base + "u", "UPPER", c);
    else if (EFT_CASE_CONVERSION_LOWER.equalsIgnoreCase(conversion))
      c = apply(parent, base + "l", "LOWER", c);

    String length = cell(cells, EFT_LENGTH);
    String max = cell(cells, EFT_MAXIMUM_LENGTH);
    // LENGTH takes precedence over MAXIMUM LENGTH when both are given.
    if (length.length() > 0)
    {
      // PAD is "L, '0'" or "R, ' '"; numbers are zero-filled on the left, other fields
      // space-filled on the right by default
      String pad = cell(cells, EFT_PAD);
      boolean left = number;
      String ch = number ? "'0'" : "' '";
      if (pad.length() > 0)
      {
        // The first letter L pads left; anything else pads right. The character after the comma is
        // used as written.
        left = pad.toUpperCase().startsWith("L");
        int i = pad.indexOf(',');
        if (i >= 0)
          ch = pad.substring(i + 1).trim();
      }
      String mode = (String) mSettings.get(EFT_LENGTH_MODE);
      String charset = (String) mSettings.get(EFT_OUTPUT_CHARACTER_SET);
      // In BYTE length mode the B functions are given the output character set, utf-8 when none is
      // set.
      if (mode != null && mode.toUpperCase().startsWith("BYTE"))
        c = apply(parent, base + "p", left ? "LPADB" : "RPADB", c, new SqlExpComponent(length, 23),
                  new SqlExpComponent(ch, 34), literal(charset == null || charset.length() == 0 ? "utf-8" : charset));
      else
        c = apply(parent, base + "p", left ? "LPAD" : "RPAD", c, new SqlExpComponent(length, 23), new SqlExpComponent(ch, 34));
    }
    else if (max.length() > 0)
    {
      // Keeps the first max characters: MAXIMUM LENGTH 10 keeps characters 1 to 10.
      c = apply(parent, base + "m", "SUBSTR", c, new SqlExpComponent("1", 23), new SqlExpComponent(max, 23));
    }
    return SqlExpParser.value(c);
  }

  private SqlExpComponent apply(Element parent, String name, String function, SqlExpComponent... args) throws ParseException
  {
    Vector v = new Vector();
    for (int i = 0; i < args.length; i++)
      v.addElement(args[i]);
    XSLFunction f = XSLFunction.getFunction(function);
    f.create(mDoc, parent, v, name);
    // The next step refers to this result by its name.
    return new SqlExpComponent(name, 6000);
  }

  private static SqlExpComponent literal(String s)
  {
    // A lone "'" is too short to count as quoted and is quoted itself. Otherwise inner quotes are
    // doubled: it's gives 'it''s'.
    if (s.length() > 1 && s.startsWith("'") && s.endsWith("'"))
      return new SqlExpComponent(s, 34);
    return new SqlExpComponent("'" + s.replace("'", "''") + "'", 34);
  }

  /**
   * Writes the fields of the open record into the message, followed by a record break. A record
   * that takes the length of the whole message (MESSAGE_LENGTH) is built in a template of its own:
   * the message holds a placeholder for it, which is replaced once the length is known (the
   * template is called by callDefferedTemplates).
   */
  private void endRecord() throws ParseException
  {
    if (mRecord == null)
      return;
    Element parent = current();
    Element record = parent;
    String deferred = null;
    boolean recordLength = false;
    int length = 0;
    for (int i = 0; i < mFields.size(); i++)
    {
      Vector cells = (Vector) mFields.elementAt(i);
      String data = cell(cells, EFT_DATA).toUpperCase();
      // Any field mentioning MESSAGE_LENGTH defers the whole record.
      if (data.indexOf("MESSAGE_LENGTH") >= 0)
        deferred = "_RECORD" + mRecordCount;
      recordLength |= data.indexOf("RECORD_LENGTH") >= 0;
      if (cell(cells, EFT_POSITION).matches("\\d+") && cell(cells, EFT_LENGTH).matches("\\d+"))
        length = Math.max(length, Integer.parseInt(cell(cells, EFT_POSITION)) + Integer.parseInt(cell(cells, EFT_LENGTH)) - 1);
    }
    // a record that takes its own length (RECORD_LENGTH) is built in a template called with it
    if (deferred != null || recordLength)
      record = XSLFunction.appendTemplate(mDoc, (Element) mTemplate.getRootTemplate().getParentNode(),
                                          "_RECORD" + mRecordCount);
    if (mCondition != null)
    {
      SqlExpParser p = new SqlExpParser(mDoc, parent, "R" + mRecordCount + "C");
      SqlExpComponent c = p.parse(mCondition);
      // The condition goes into the level. When the record has its own template, it wraps only the
      // lines that write or call the record.
      Element cond = XSLFunction.appendIf(mDoc, parent, SqlExpParser.value(c));
      if (record == parent)
        record = cond;
      parent = cond;
    }
    Vector values = new Vector();
    for (int i = 0; i < mFields.size(); i++)
    {
      String v = field(record, (Vector) mFields.elementAt(i));
      if (v != null)
        values.addElement(v);
    }
    if (!values.isEmpty())
    {
      StringBuffer sb = new StringBuffer();
      // One value gives string(v); several give concat(...).
      sb.append(values.size() > 1 ? "concat(" : "string(");
      for (int i = 0; i < values.size(); i++)
        sb.append(i > 0 ? ", " : "").append(values.elementAt(i));
      sb.append(")");
      if (deferred == null)
        XSLFunction.appendValueOf(mDoc, recordLength ? record : parent, "xdoxslt:append_to($_XDOCTX, 'MESSAGE', " + sb + ")");
      else
      {
        XSLFunction.appendValueOf(mDoc, record, "xdoxslt:set_variable($_XDOCTX, '" + deferred + "', " + sb + ")");
        // The message holds the placeholder "$_RECORDn$" until the deferred template fills it in.
        XSLFunction.appendValueOf(mDoc, parent, "xdoxslt:append_to($_XDOCTX, 'MESSAGE', '$" + deferred + "$')");
        XSLFunction.appendValueOf(mDoc, parent,
                                  "xdoxslt:append_to($_XDOCTX, 'MESSAGETEMPLATES', '$" + deferred + "$,')");
      }
    }
    if (deferred == null && recordLength)
    {
      Element call = XSLFunction.appendCall(mDoc, parent, record.getAttribute("name"));
      XSLFunction.appendWithParam(mDoc, call, record.getAttribute("paramName"), String.valueOf(length));
      // Removed so that finish() does not list this template as one taking the message length.
      record.removeAttribute("paramName");
    }
    // The break is written even when no field yielded a value; under a false condition it is not.
    XSLFunction.appendCall(mDoc, parent, RECORD_BREAK_TEMPLATE_NAME);
    if (mBlock != null)
    {
      // The block counter counts only records that are written.
      XSLFunction.appendValueOf(mDoc, parent, EFTDefinition.getSVString(blockCounter(),
                                  "xdoxslt:add(" + EFTDefinition.getGVString(blockCounter()) + ", 1)"));
      mBlockLength = Math.max(mBlockLength, length);
    }
    mRecord = null;
    mCondition = null;
    // Columns stay, so the next record reuses the header row.
    mFields = new Vector();
  }

  /**
   * Runs the finishing sequence of the template. Templates that take the message length
   * (paramName, laid down by MESSAGE_LENGTH) are called with it once the whole message is known
   * (templateNames of the root template); those of RECORD_LENGTH are called by their record.
   */
  private void finish() throws ParseException
  {
    Element root = mTemplate.getRootTemplate();
    StringBuffer names = new StringBuffer();
    NodeList templates = mDoc.getElementsByTagName("xsl:template");
    for (int i = 0; i < templates.getLength(); i++)
    {
      Element t = (Element) templates.item(i);
      // Templates without paramName are skipped; the attribute is removed from every template that
      // has one.
      String param = t.getAttribute("paramName");
      if (param.length() == 0)
        continue;
      t.removeAttribute("paramName");
      if (param.startsWith("MESSAGE,"))
        param = param.substring("MESSAGE,".length());
      if (t != root && t.getAttribute("name").length() > 0)
        names.append(names.length() > 0 ? "," : "").append(t.getAttribute("name")).append('$').append(param);
    }
    if (names.length() > 0)
      root.setAttribute("templateNames", names.toString());
    // Run after all rows are read, when mLoops holds every level loop.
    initVariables();
    // a sequence counted once per instance of its level takes a new number in the next instance
    for (int i = 0; i < mLevelBasis.size(); i++)
    {
      EFTSeqDefinition seq = (EFTSeqDefinition) mLevelBasis.elementAt(i);
      Vector loops = seq.getIncreLevelName() == null ? null : (Vector) mLoops.get(seq.getIncreLevelName());
      for (int j = 0; loops != null && j < loops.size(); j++)
        XSLFunction.appendValueOf(mDoc, (Element) loops.elementAt(j),
                                  "xdoxslt:set_variable($_XDOCTX, 'SEQ_HOLD_" + seq.getName() + "', '')");
    }
    String invalid = (String) mSettings.get(EFT_INVALID_CHARACTERS);
    if (invalid != null && invalid.length() > 0)
      mTemplate.getRootElement().setAttribute(EFTGenerator.ATTR_INVALID_CHARACTERS, invalid);
    String charset = (String) mSettings.get(EFT_OUTPUT_CHARACTER_SET);
    if (charset != null && charset.length() > 0)
      mTemplate.getOutputElement().setAttribute("encoding", charset);
    mTemplate.finalizeTemplate();
    mTemplate.computeMessageLength();
    mTemplate.callDefferedTemplates();
    mTemplate.removeMessageLengthCalls();
    // Replacements run in row order on MESSAGE after the deferred templates are called and before
    // the final output.
    for (int i = 0; i < mReplacements.size(); i++)
    {
      String[] r = (String[]) mReplacements.elementAt(i);
      XSLFunction.appendValueOf(mDoc, root, EFTDefinition.getSVString("MESSAGE", "xdoxslt:replace(string("
        + EFTDefinition.getGVString("MESSAGE") + "), " + r[0] + ", " + r[1] + ")"));
    }
    mTemplate.outputFinalMessage();
  }

  private Element current()
  {
    return (Element) mLevels.peek();
  }

  private String cell(Vector cells, String column)
  {
    Integer i = (Integer) mColumns.get(column);
    // A missing column or a short row gives "".
    if (i == null || i.intValue() >= cells.size())
      return "";
    return ((String) cells.elementAt(i.intValue())).trim();
  }

  /**
   * The upper-case keyword of a "&lt;KEYWORD&gt;" cell, else null.
   */
  private static String keyword(String cell)
  {
    if (cell.length() > 2 && cell.startsWith("<") && cell.endsWith(">"))
      return cell.substring(1, cell.length() - 1).trim().replaceAll("\\s+", " ").toUpperCase();
    return null;
  }
}
