/*
 * Lays out repeating groups of PDF form fields filled from XML data: it measures each value, gives
 * it a vertical position and an output page, writes the text into PDF content streams, clones the
 * template page once per extra stream and attaches each stream to its page. The constructor
 * prepares shared tables in a fixed order: font sizes and TrueType names, filled flags, group rows
 * and template pages, gaps between groups, labels, then optional keep-order reordering.
 * composePages then runs coordinate lookup, layout, content building, font resources, page
 * duplication and content attachment in that order. Layout fills extraInfoStorage,
 * pageNumberStorage and mNeedDefaultTTFStorage index by index alongside mXMLDataTable, and
 * createContents consumes all four together through removeCurrentData.
 */
package oracle.xdo.template.pdf;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import oracle.xdo.common.lang.LocaleUtil;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.pdf.PDFString;
import oracle.xdo.template.pdf.duplicate.PageDuplicate;
import oracle.xdo.template.pdf.exception.FatalException;
import oracle.xdo.template.pdf.font.FontController;
import oracle.xdo.template.pdf.object.Contents;
import oracle.xdo.template.pdf.object.Page;
import oracle.xdo.template.pdf.util.FPUtil;
import oracle.xdo.template.pdf.util.FormUtil;
import oracle.xdo.template.pdf.util.PDFObjectDictionary;
import oracle.xdo.template.pdf.util.VersionUtil;
import oracle.xdo.template.pdf.util.XDOTable;

/**
 * RepeatEngine is created to create the repeating block in PDF template.
 */
public class RepeatEngine 
{
  public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/template/pdf/RepeatEngine.java /main/8 2014/08/25 16:42:47 devuser Exp $";

  /**
   * Parser whose object storage, object numbering and form collector feed every later step.
   */
  private PDFParser pdfParser = null;
  /**
   * Maps PDF object keys (Integer) to serialized object text; composePages reads page objects from
   * it and writes them back after adding a contents reference.
   */
  private Hashtable objectStorage = null;
  /**
   * Object numbers, read together with reuseNumbers at the same index: getFontInfoUsed finds a
   * font key here and uses the reuseNumbers entry as the generation in its reference, and
   * composePages takes the last entry plus one for a new contents object.
   */
  private Vector objectNumbers = null;
  private Vector reuseNumbers = null;
  /**
   * Dictionary built on the parser, through which new content objects, font resources and page
   * deletions are applied.
   */
  private PDFObjectDictionary pdfObjectDictionary = null;
  /**
   * Template layout table: keys are group names such as T1_G1 or the reserved BODY_START and
   * BODY_END, values are field names, and a group key repeats once for each field of the group.
   */
  private XDOTable repeatableInfo = null;
  /**
   * Filled flags keyed by each field of a T1_G group: "true" once the field has been placed in the
   * current row, all reset to "false" when needNewRow starts a row.
   */
  private XDOTable repeatableGroupInfo = null;
  /**
   * Data entries in output order, field name to value; after layout a value may be a Vector of
   * wrapped lines instead of a String, and createContents removes entries as it draws them.
   */
  private XDOTable mXMLDataTable = null;
  /**
   * Values of the moveable fields, read by position in the same order as moveableFieldInfo keys.
   */
  private XDOTable moveableDataTable = null;
  /**
   * Moveable field name to Float gap below the repeated block; with moveableDataTable it must be
   * non-null for addMoveableData to draw anything.
   */
  private XDOTable moveableFieldInfo = null;
  /**
   * Field name to Float distance from the bottom of the preceding row, or from the body start for
   * the first row, down to the field's top edge.
   */
  private XDOTable fieldHeightGapInfo = null;
  /**
   * Index-aligned with mXMLDataTable: each key is the output page index of an entry and each value
   * the number of pages its text spans.
   */
  private XDOTable pageNumberStorage = null;
  /**
   * Group name to Integer row number; groups standing side by side share one row number.
   */
  private XDOTable groupRowTable = null;
  /**
   * Index-aligned with mXMLDataTable: the Float y position from which each entry is drawn.
   */
  private Vector extraInfoStorage = null;
  /**
   * One Contents per output page, index 0 being the duplicated template page and each later index
   * the next copy.
   */
  private Vector contentStorage = null;
  /**
   * Supplies font metrics, glyph ids, TrueType keys and the locale.
   */
  private FontController mFontCtr = null;
  // key: fieldName, val: fieldTable
  private Hashtable fieldTable = null;
  /**
   * Coordinates of the BODY_START widget; its index 1 (lower y) is the top of the body area used
   * for layout.
   */
  private String[] topBCoordInfo = null;
  /**
   * Coordinates of the BODY_END widget; its index 3 (upper y) is the bottom of the body area.
   */
  private String[] bottomBCoordInfo = null;
  // key: groupName ( ex. T1_G2 ), val: (key: fieldName, val: value )
  private Hashtable groupLabelCache = null;
  /**
   * Template page keys in the order groups first appear on them; index 0 holds the page of the
   * first group, which is the one duplicated.
   */
  private Vector mTemplatePageKeys = null;
  /**
   * Field names after which layout forces the next row onto a new page; may be null.
   */
  private Vector mPageBreakFields = null;

  // variable related to include default ttf font
  private Hashtable mDefaultTTFTable = null;
  // flag to detect whether default ttf needs to be used or not..
  private Vector mNeedDefaultTTFStorage = null;
  /**
   * Becomes true once any entry needs the default TrueType font, which makes getFontInfoUsed add
   * that font to the page resources.
   */
  private boolean m_IsDefaultTTFUsed = false;
  /**
   * Locale for formatting values; null makes getHeightValue fall back to Locale.getDefault().
   */
  private Locale mLocale = null;
  /**
   * Time zone for formatting values; null makes getHeightValue fall back to TimeZone.getDefault().
   */
  private TimeZone mTimeZone = null;

  /**
   * Constructs a RepeatEngine object.
   *
   * @param pdfParser PDF file parser
   * @param xmlDataTable XMLDataTable information from .xml file
   */
  public RepeatEngine(PDFParser pdfParser, XDOTable xmlDataTable )
    throws Exception
  {
    this( pdfParser, null, xmlDataTable, null, null, (TimeZone)null );
  }

  /**
   * Constructs a RepeatEngine object.
   *
   * @param pdfParser PDF file parser
   * @param repeatObject RepeatObject from .inf file
   * @param moveableDataTable fields having name pattern "T1_..."
   * @param moveableFieldInfo fields having name pattern "T1_..."
   * @param fontCtr Font controller
   */
  public RepeatEngine( PDFParser pdfParser,
                       RepeatObject repeatObject, XDOTable moveableDataTable,
                       XDOTable moveableFieldInfo, FontController fontCtr )
    throws Exception
  {
    // Takes the layout table, the data and the page-break fields from repeatObject and delegates
    // to the full constructor without a time zone.
    this( pdfParser,
          repeatObject.getRepeatableFieldInfo(),
          repeatObject.getRepeatableFieldData(),
          repeatObject.getPageBreakFields(),
          moveableDataTable,
          moveableFieldInfo,
          fontCtr,
          null);
  }

  /**
   * Constructs a RepeatEngine object.
   *
   * @param pdfParser PDF file parser
   * @param repeatObject RepeatObject from .inf file
   * @param moveableDataTable fields having name pattern "T1_..."
   * @param moveableFieldInfo fields having name pattern "T1_..."
   * @param fontCtr Font controller
   * @param timeZone TimeZone for XML data
   */
  public RepeatEngine( PDFParser pdfParser,
                       RepeatObject repeatObject, XDOTable moveableDataTable,
                       XDOTable moveableFieldInfo, FontController fontCtr , TimeZone timeZone)
    throws Exception
  {
    // Same as the constructor above but keeps the given time zone for value formatting.
    this( pdfParser,
          repeatObject.getRepeatableFieldInfo(),
          repeatObject.getRepeatableFieldData(),
          repeatObject.getPageBreakFields(),
          moveableDataTable,
          moveableFieldInfo,
          fontCtr,
          timeZone);
  }

  /**
   * Constructs a RepeatEngine object.
   *
   * @param pdfParser PDF file parser
   * @param repeatInfo repeatable information(XDOTable) from .inf file
   * @param xmlDataTable XMLDataTable information from .xml file
   * @param moveableDataTable fields having name pattern "T1_..."
   * @param moveableFieldInfo fields having name pattern "T1_..."
   * @param fontCtr Font controller
   */
  public RepeatEngine( PDFParser pdfParser,
                       XDOTable repeatInfo, XDOTable xmlDataTable,
                       XDOTable moveableDataTable, XDOTable moveableFieldInfo,
                       FontController fontCtr )
    throws Exception

  {
    // Same as the full constructor with no page-break fields and no time zone.
    this( pdfParser, 
          repeatInfo, 
          xmlDataTable, 
          null, 
          moveableDataTable, 
          moveableFieldInfo,
          fontCtr,
          null);
  }

  /**
   * Constructs a RepeatEngine object.
   *
   * @param pdfParser PDF file parser
   * @param repeatInfo repeatable information(XDOTable) from .inf file
   * @param xmlDataTable XMLDataTable information from .xml file
   * @param pageBreakFields fields after which a page break is forced
   * @param moveableDataTable fields having name pattern "T1_..."
   * @param moveableFieldInfo fields having name pattern "T1_..."
   * @param fontCtr Font controller
   * @param timeZone TimeZone for XML data
   */
  public RepeatEngine( PDFParser pdfParser,
                       XDOTable repeatInfo, XDOTable xmlDataTable,
                       Vector pageBreakFields, XDOTable moveableDataTable, 
                       XDOTable moveableFieldInfo,
                       FontController fontCtr, TimeZone timeZone)
    throws Exception
  {
    // Every other constructor except the first ends here; the statements below run in a required
    // order.
    this.pdfParser       = pdfParser;
    this.mXMLDataTable       = xmlDataTable;
    this.moveableDataTable = moveableDataTable;
    this.moveableFieldInfo = moveableFieldInfo;
    this.mPageBreakFields = pageBreakFields;
    this.mTimeZone          = timeZone;
    this.objectStorage   = pdfParser.getObjectStorage();
    this.objectNumbers   = pdfParser.getObjectNumbers();
    this.reuseNumbers    = pdfParser.getReuseNumbers();
    this.pdfObjectDictionary = new PDFObjectDictionary( pdfParser );
    this.fieldTable      = pdfParser.getFormCollector().getFieldInfo();
    this.repeatableInfo  = repeatInfo;
    // Runs on the raw field table before applyTTFDef, so repeat fields with an unusable font size
    // already carry a real FontSize.
    adjustAutoFontSize( fieldTable, repeatableInfo );
    this.extraInfoStorage = new Vector();
    this.contentStorage = new Vector();
    this.pageNumberStorage = new XDOTable(); // <pageNumber, Pages>
    // A FontController is created when none is passed, so mFontCtr is never null after
    // construction.
    if( fontCtr != null )
    {
      this.mFontCtr = fontCtr;
    }
    else
    {
      this.mFontCtr = new FontController();
    }

    // Converts the controller's locale setting through LocaleUtil; stays null when the controller
    // has none.
    mLocale = mFontCtr.getLocale() == null ? null : LocaleUtil.getLocale(mFontCtr.getLocale());
    fieldTable = applyTTFDef( fieldTable, mFontCtr );

    // Order matters here: getGroupRowTable fills mTemplatePageKeys, which getGapBetweenGroups
    // reads to choose the starting baseline.
    this.repeatableGroupInfo
      = getRepeatableGroupInfo();
    this.groupRowTable  = getGroupRowTable();
    this.fieldHeightGapInfo = getGapBetweenGroups();
    // Here, Contains logic related to Labels and Values
    this.groupLabelCache = getLabelFields();
   
    // Labels are merged only when some repeat field has a preset template value.
    if( this.groupLabelCache != null && groupLabelCache.size() > 0 )
    {
      addLabels();
    }

    // reArrangeData( KeepOrder option )
    if( isKeepOrder() )
    {
      // Reordering needs at least two groups to interleave; it runs after addLabels so added label
      // entries are reordered too.
      if( groupRowTable.size() > 1 ) // 1 < n( row number )
      {
        reArrangeData();
      }
    }
  }

  /**
   * For each field whose base font the controller reports as TrueType, stores the controller's
   * font key and alias name in that field's own table, which getFontInfoUsed and getFontRef read
   * later; other fields keep their values. The same table object is returned.
   */
  private Hashtable applyTTFDef( Hashtable fieldInfo, FontController fontCtr )
  {
    Enumeration fieldNames = fieldInfo.keys();

    while( fieldNames.hasMoreElements() )
    {
      String fieldName = (String)fieldNames.nextElement();
      Hashtable eachFieldTable = (Hashtable)fieldInfo.get( fieldName );
      String baseFontName = (String)eachFieldTable.get( "BaseFontName" );
      // check if basefontName is TTF
      boolean useTTF = fontCtr.isTTFUsed( baseFontName );
      if( useTTF )
      {
        eachFieldTable.put( "FontKey",
                            fontCtr.getTTFKey( baseFontName ) );
        // change fontName to user definition
        eachFieldTable.put( "FontName",
                            fontCtr.getTTFAliasName( baseFontName ) );
      }
    }
    return fieldInfo;
  }

  private void reArrangeData()
  {
    // Replaces mXMLDataTable with a copy whose entries follow template field order within each
    // batch; see KeepOrderStorage.reArrangeData.
    KeepOrderStorage keepOrderStorage
      = new KeepOrderStorage( this.repeatableInfo,
                              this.repeatableGroupInfo, this.groupRowTable );
    mXMLDataTable = keepOrderStorage.reArrangeData( mXMLDataTable );
    keepOrderStorage = null; //GC  
  }

  private boolean isKeepOrder()
  {
    boolean keepOrder = false;
    try
    {
      // Reads the keep_order attribute from the FieldShortDesc of the BODY_START field; "yes" in
      // any case turns reordering on, and any lookup failure is logged and leaves it off.
      String bodyStart_fieldName = repeatableInfo.getValue( "BODY_START" );
      Hashtable attrTable = (Hashtable)((Hashtable)fieldTable.get( bodyStart_fieldName ))
                                       .get( "FieldShortDesc" );
      String keepOrderValue = (String)attrTable.get( "keep_order" );
      if( keepOrderValue != null && "yes".equalsIgnoreCase( keepOrderValue ) )
      {
        keepOrder = true;
      }
    }
    catch( Exception exc )
    {
      Logger.log( exc );
    }
    return keepOrder;
  }
  /**
   * addLabels method
   * Rebuilds the data table so that each group instance also carries
   * the label fields of its group which are not present in the data.
   */
  private void addLabels()
  {
    // Builds the new table entry by entry; label values are appended after each group instance, so
    // the data order is otherwise kept.
    XDOTable newDataTable = new XDOTable();
    Vector fieldNames = mXMLDataTable.getKeys();
    int dataNumbers = fieldNames.size();
    String groupName = null;
    Vector currentGroupFields   = new Vector( 10 );

    try
    {
      String fieldName = null; 
      String currentGroupName = null;

      // An instance ends when the group name changes or a field already seen in the current
      // instance comes back. Example: data A1, B1, A2, B2 in group T1_G1 whose label L is not in
      // the data becomes A1, B1, L, A2, B2, L.
      for( int i = 0; i < dataNumbers; i++ )
      {
        fieldName = (String)fieldNames.elementAt( i );
        currentGroupName = getGroupName( fieldName ); 

        // fields without a group are skipped
        if( currentGroupName == null || "".equals( currentGroupName )  )
        {
          continue;
        }

        if( groupName != null ) {
      
          // Group is different
          if( !groupName.equals( currentGroupName ) ) {

            // 'T1_G1' label-field added.
            insertLabels( groupName, currentGroupFields, newDataTable );
          
            currentGroupFields = new Vector();
            groupName      = currentGroupName;   // 'T1_G2'

          } 
          else 
          {
            // A field repeating inside the same group starts a new instance, so the finished
            // instance receives its labels first.
            if ( currentGroupFields.indexOf( fieldName ) != -1 )
            {  
              // 'T1_G1' label-field added.
              insertLabels( groupName, currentGroupFields, newDataTable );
              currentGroupFields = new Vector(); // initialize
            }
          }
        }
        else
        {
          // initialize
          groupName      = currentGroupName;  //'T1_G1'
        }
 
        // Every grouped entry is copied with its value before being recorded in the current
        // instance.
        newDataTable.addFieldInfo( fieldName, mXMLDataTable.getValue(i) );

        currentGroupFields.addElement( fieldName ); 
      
      } //end for-loop

    } // try end
    catch( Exception exc )
    {
      Logger.log( exc );
    }
    finally
    { 
      // labels of the last group are added
      if( groupName != null )
      {
        // Runs even after an exception, so whatever was copied so far still ends with the labels
        // of its last group and still replaces the data table below.
        insertLabels( groupName, currentGroupFields, newDataTable );
      }

      groupName = null;         //GC    
      currentGroupFields   = null;  //GC
    }

    // transfer the existing XLDataTable
    mXMLDataTable = null;
    mXMLDataTable = newDataTable;
  }

  /**
   * insertLabels method
   * @param groupName "T1_G1"
   * @param currentGroupFields      "T1_G1_LBL_FLD","T1_G1_FLD..."
   * @param newDataTable 
   */
  private void insertLabels( String groupName, Vector currentGroupFields, XDOTable newDataTable )
  {
    // Appends, after the instance's own entries, each label field of the group that the instance
    // does not already contain, with the label's preset value; a group without labels adds
    // nothing. Hashtable enumeration gives the labels of one group in no fixed order.
    Hashtable eachGroupLabelFields = (Hashtable)groupLabelCache.get( groupName );
    
    // parameter "groupName" is 'T1_G1'
    if( eachGroupLabelFields == null )
    {
      return;
    }
    Enumeration labelFieldNames = eachGroupLabelFields.keys();

    while( labelFieldNames.hasMoreElements() )
    {
      String labelFieldName = (String)labelFieldNames.nextElement();
      int labelIndex = currentGroupFields.indexOf( labelFieldName );
      
      if ( labelIndex == -1 ) 
      {
        //if not exist then added...
        newDataTable.addFieldInfo( labelFieldName,
               (String)eachGroupLabelFields.get( labelFieldName ) );
      }
    }
  }

  /**
   * getLabelFields method
   * @return key: group name, val: (key: label field name, val: field value)
   */
  private Hashtable getLabelFields()
  { 
    // Collects, per group name, every field listed in repeatableInfo whose template FieldValue is
    // non-empty; those preset values act as labels that addLabels repeats in each group instance.
    Hashtable groupLabelCache = new Hashtable( 10 , 1.f );

    XDOTable newDataTable = new XDOTable();
    Vector fieldNames = repeatableInfo.getValues();
    int length = fieldNames.size();
    
    for( int i = 0; i < length; i++ ) 
    {   
      String fieldName = (String)fieldNames.elementAt(i);

      // get field
      String fieldValue = (String)((Hashtable)fieldTable.get( fieldName ))
                              .get( "FieldValue" );
 
      // only if there's a value, needs to treat as label fiels
      if( fieldValue != null && !"".equals( fieldValue ) )  
      {
        String groupName = getGroupName( fieldName );
       
        // serching fields related to the groupName  
        Hashtable eachGroupLabels = (Hashtable)groupLabelCache.get( groupName );

        if( eachGroupLabels != null )
        {
          eachGroupLabels.put( fieldName, fieldValue );

        }
        else
        {  //first time to access...
          Hashtable newGroupLabels = new Hashtable( 5 , 1.f );
          newGroupLabels.put( fieldName, fieldValue );
          groupLabelCache.put( groupName, newGroupLabels );
        }
      } // end of outer if
    }// end for

    return groupLabelCache;
  }
  /**
   * getGroupName method
   * @param fieldName
   * @return
   */
  private String getGroupName( String fieldName )
  {
    // Keys and values of repeatableInfo are parallel, so the key at the field's first position
    // among the values is its group.
    Vector groupNames = repeatableInfo.getKeys();
    Vector fieldNames = repeatableInfo.getValues();
    int valueIdx = fieldNames.indexOf( fieldName );
    return (String)groupNames.elementAt( valueIdx );
  } // method end

  private void adjustAutoFontSize( Hashtable fieldTable, XDOTable repeatableInfo )
  {
    try
    {
      // Every repeat field whose FontSize is 2 or less, 0 for example, gets 10, so line heights
      // and wrapping later work with a real size.
      Vector repeatFieldNames = repeatableInfo.getValues();
      int    length           = repeatFieldNames.size();
      Integer autoFontSize    = new Integer( 10 ); // default 10
      for( int i = 0; i < length; i++ )
      {
        String fieldName        = (String)repeatFieldNames.elementAt( i );
        Hashtable eachFieldTable= (Hashtable)fieldTable.get( fieldName );
        Integer fontSize        = (Integer)eachFieldTable.get( "FontSize" );
        int fontSizeInt = fontSize.intValue();
        if( fontSizeInt <= 2 )
        {
          eachFieldTable.put( "FontSize", autoFontSize );
        }

      }
    }
    catch( Exception exc )
    {
      // An exception on any field stops the loop, leaving later fields unchanged, and is only
      // logged.
      Logger.log( "RepeatEngine.adjustAutoFontSize "+
        "caused exception", Logger.STATEMENT );
    }
  }

  /**
   * Prints Field Height Gap Information.
   *
   * @param fieldHeightGapInfo Field Height Gap information
   */
  private void printFieldHeightGapInfo( XDOTable fieldHeightGapInfo )
  {
    // Debug output at STATEMENT level listing each field with its gap from fieldHeightGapInfo.
    Logger.log( "<---------------- START : Field Height Gap Info -------------------->" , Logger.STATEMENT);
    Vector fieldNames = fieldHeightGapInfo.getKeys();
    for( int i = 0 ; i < fieldNames.size() ; i++ )
    {
      String fieldName = (String)fieldNames.elementAt(i);
      Logger.log( "FieldName -> " + fieldName + " , Gap -> " +
                    fieldHeightGapInfo.getObject( i ).toString() , Logger.STATEMENT);
    }
    Logger.log( "<---------------- END : Field Height Gap Info -------------------->" , Logger.STATEMENT);
  }

  private XDOTable getPageWidgetKeys()
  throws Exception
  {
    XDOTable pageWidgetKeys = null;
    try
    {
      // get BODY_START field's field key
      String bodyStartFieldName =
        this.repeatableInfo.getValue( "BODY_START" );
      // Pairs, by position, the page keys that FormUtil.getSubPageKeys returns for the BODY_START
      // field with that field's widget keys, giving a page key to widget key lookup for
      // getGapBetweenGroups.
      Integer bodyStartFieldKey = (Integer)((Hashtable)this.fieldTable.get( bodyStartFieldName ))
                                           .get( "FieldKey" );
      Vector widgetKeys = (Vector)((Hashtable)this.fieldTable.get( bodyStartFieldName ))
                                       .get( "WidgetKeys" );
      // Key : PageKey, Val : WidgetKey
      Vector pageKeys = FormUtil.getSubPageKeys( bodyStartFieldKey, this.objectStorage );
      pageWidgetKeys = new XDOTable( pageKeys, widgetKeys);
      return pageWidgetKeys;
    }
    catch( Exception exc )
    {
      throw exc;
    }
  }

  /**
   * Get Gap Between Groups.
   * After finishing the process the getRepeatableGroupInfo method.
   * This method must be called AFTER once the getGroupRowTable
   * method had been called.
   * Note: getGroupRowTable method needs the returned value of
   *       getRepeatableGroupInfo method.
   *
   * @return XDOTable
   */
  private XDOTable getGapBetweenGroups()
  {
    XDOTable fieldHeightGapInfo = new XDOTable();
    XDOTable pageWidgetKeys = null;
    try
    {
      pageWidgetKeys = getPageWidgetKeys();
      String bodyStart_fieldName = repeatableInfo.getValue( "BODY_START" );
      String[] bodyStartCoord
                      = null;
      // With one template page the BODY_START field's own coordinate is used; otherwise the
      // BODY_START widget on the first template page gives the starting baseline.
      if( this.mTemplatePageKeys.size() == 1 )
      {
        bodyStartCoord
                        = (String[])((Hashtable)this.fieldTable.get( bodyStart_fieldName ))
                                    .get( "FieldCoordinate" );
      }
      else
      {
        Integer firstPageKey = (Integer)mTemplatePageKeys.elementAt( 0 );
        Integer firstPageWidgetKey
                              = (Integer)pageWidgetKeys.getObject
                                         ( pageWidgetKeys.getKeys().indexOf( firstPageKey ) );
        bodyStartCoord = FormUtil.getCoords( firstPageWidgetKey, this.objectStorage );
      }
      Integer currentPageKey = null;
      // beforeGrpLowestHeight is the line gaps are measured from: the body start's lower y at
      // first, then the bottom of the last row; beforeBeforeGrpLowestHeight keeps the line of the
      // row before, so groups sharing a row all measure from the same line.
      float beforeGrpLowestHeight = VersionUtil.parseFloat( bodyStartCoord[1] );
      float beforeBeforeGrpLowestHeight = 10000f;
      int beforeGrpRow = 0;

      Vector eachGroupNames = this.groupRowTable.getKeys();
      Vector groupNames = this.repeatableInfo.getKeys();
      int eachGroupNamesLength = eachGroupNames.size();


      // Example: body start lower y 700; a T1_G1 field (row 1) with upper y 690 and lower 670 gets
      // gap 10; T1_G2 in row 1 measures from 700 again, so upper 695, lower 675 gives gap 5 and
      // leaves the line at min(700, 675) = 675; a row-2 field with upper y 650 then gets gap 25.
      for( int i = 0; i < eachGroupNamesLength; i++ )
      {
        String groupName = (String)eachGroupNames.elementAt( i );
        float upperHeightCoord = 0f;
        float lowestHeightCoord = 10000f;
        int groupRow = 0;

        // Visits every field keyed by groupName: Vector.indexOf from j finds the next one, and the
        // j++ at the end keeps it from finding the same entry again.
        for( int j = 0; ;)
        {
          try
          {
            j = groupNames.indexOf( groupName, j );
          }
          catch( Exception exc )
          { //means that there are no group having the target groupName...
            j = -1;
          }

          if( j == -1 )
          {
            break; //the end of getting all fields...
          }

          String fieldName
                  = repeatableInfo.getValue( j );
          // compute the bottom of same pages
          if( groupRow == 0 )
          {
            // groupRow is still 0 only on a group's first field, so the page and row checks run
            // once per group.
            Integer currentFieldKey = (Integer)((Hashtable)this.fieldTable.get( fieldName )).get( "FieldKey" );
            Integer currentFieldPageKey = FormUtil.getPageKey( currentFieldKey, this.objectStorage );
            if( currentPageKey == null )
            {
              currentPageKey = currentFieldPageKey;
            }
            else if( !currentPageKey.equals( currentFieldPageKey ) )
            {
              // is different
              Integer widgetKey = (Integer)pageWidgetKeys
                                         .getObject( pageWidgetKeys
                                                     .getKeys()
                                                     .indexOf( currentFieldPageKey ) );
              // A group on another template page restarts from that page's BODY_START widget, and
              // the saved row line is cleared.
              String[] nextBodyStartCoord = FormUtil.getCoords( widgetKey, this.objectStorage );

              beforeGrpLowestHeight = VersionUtil.parseFloat( nextBodyStartCoord[1] );
              beforeBeforeGrpLowestHeight = 10000f;
              currentPageKey = currentFieldPageKey;
            }
            groupRow = ((Integer)groupRowTable.getObject( groupName )).intValue();
            // A group in the same row as the previous group measures from the line above that row,
            // not from the previous group's bottom.
            if( beforeGrpRow == groupRow )
            {
              beforeGrpLowestHeight = beforeBeforeGrpLowestHeight;
            }
          }

          String[] fieldCoord
                                 = (String[])((Hashtable)this.fieldTable.get( fieldName )).get( "FieldCoordinate" );
          float coordLLY = VersionUtil.parseFloat( fieldCoord[1] );
          float coordURY = VersionUtil.parseFloat( fieldCoord[3] );
          // gap between current position and a field
          fieldHeightGapInfo.addFieldInfo( fieldName,
                                           new Float( beforeGrpLowestHeight - coordURY ) );
          // get the real bottom and height of a group
          upperHeightCoord = upperHeightCoord > coordURY ? upperHeightCoord : coordURY;
          // Keeps the group's highest top and lowest bottom across all its fields.
          lowestHeightCoord = lowestHeightCoord > coordLLY ? coordLLY : lowestHeightCoord;
          j++;
        }
        // The 10000 sentinel means no field was found for the group, and then the saved lines stay
        // unchanged.
        if( lowestHeightCoord != 10000f )
        {
          beforeBeforeGrpLowestHeight = beforeGrpLowestHeight;
          if( beforeGrpRow == groupRow )
          {
            // Within one row the line becomes the lower of the row's starting line and this
            // group's bottom.
            beforeGrpLowestHeight = beforeGrpLowestHeight > lowestHeightCoord
              ? lowestHeightCoord : beforeGrpLowestHeight;
          }
          else
          {
            beforeGrpLowestHeight = lowestHeightCoord;
          }
          beforeGrpRow = groupRow;
        }
      }
      pageWidgetKeys = null;
    }
    catch( Exception exc )
    {
      Logger.log( exc );
    } // end of try~catch
    return fieldHeightGapInfo;
  }

  /**
   * Get Repeatable Group Information.
   * The preparing process for getting the gap between group to group.
   * Note:  getGroupRowTable method needs the returned value of this method.
   *
   * @return XDOTable
   */
  private XDOTable getRepeatableGroupInfo()
  {
    // Every field whose key starts with T1_G gets a "false" flag; the BODY_START and BODY_END
    // entries are left out.
    XDOTable repeatableGroupInfo = new XDOTable();
    Vector reservedKeys = repeatableInfo.getKeys();
    for( int i = 0 ; i < reservedKeys.size() ; i++ )
    {
      String reservedKey = (String)reservedKeys.elementAt( i );
      if( reservedKey != null && reservedKey.startsWith( "T1_G" ) )
      {
        repeatableGroupInfo.addFieldInfo( repeatableInfo.getValue( i ), "false" );
      }
    }
    return repeatableGroupInfo;
  }

  /**
   * Prints Group Row information for debug.
   */
  private void printGroupRowTable()
  {
    // Debug output at STATEMENT level listing each group with its row number.
    Vector groupNames = groupRowTable.getKeys();
    for( int i = 0 ; i < groupNames.size() ; i++ )
    {
      String groupName = (String)groupNames.elementAt( i );
      Logger.log("GroupName -> " + groupName + " , row -> " +
                   groupRowTable.getObject( i ) , Logger.STATEMENT);
    }
  }

  /**
   * Gets Group Row Table.
   * <p> The key is <i>groupName</i> and the value is <i>row</i>
   * Note: This method must be called AFTER once the method
   * getRepeatableGroupInfo had been called.
   *
   * @return XDOTable
   */
  private XDOTable getGroupRowTable()
  {
    XDOTable rowTable = new XDOTable();
    try
    {
      // Filled here as a side effect; getGapBetweenGroups, getProperCoordInfo, composePages and
      // deleteExtraPages all read it afterwards.
      mTemplatePageKeys = new Vector();
      Vector groupNames = repeatableInfo.getKeys();
      // Two fewer than the keys of repeatableInfo, leaving out BODY_START and BODY_END; the loop
      // runs until that many group fields have been counted.
      int groupNamesLength = groupNames.size()-2;
      // get last fieldHeight (LLY, URY) and initHeight (LLY, URY)
      float[] formerGroupPos = { 10000f, 10000f, 0f, 0f };
      Integer currentPageKey = null;
      int i = 1;
      int count = 0;
      int row = 0;
      while( count < groupNamesLength )
      {
        float llx = 10000f;
        float lly = 10000f;
        float urx = 0f;
        float ury = 0f;
        boolean isGroup = false;
        // Groups are probed as T1_G1, T1_G2 and so on in numeric order, which fixes the key order
        // of the returned table.
        String groupName = "T1_G" + Integer.toString(i);
        for( int j = 0; ;)
        {
          try
          {
            j = groupNames.indexOf( groupName, j );
          }
          catch( Exception exc )
          { //means that there are no group having the target groupName...
            j = -1;
          }

          if( j == -1 )
          {
            break; //the end of getting all fields...
          }

          String fieldName = repeatableInfo.getValue( j );
          if( !isGroup )
          {
            isGroup = true;
            // The first field of each group decides the group's page; a page different from the
            // previous group's page is appended to mTemplatePageKeys.
            Integer currentFieldKey
              = (Integer)((Hashtable)this.fieldTable.get( fieldName )).get( "FieldKey" );
            Integer currentFieldPageKey
              = FormUtil.getPageKey( currentFieldKey, this.objectStorage );
            if( currentPageKey == null )
            {
              currentPageKey = currentFieldPageKey;
              mTemplatePageKeys.addElement( currentPageKey );
            }
            else if( !currentPageKey.equals( currentFieldPageKey ) )
            {
              // is different
              currentPageKey = currentFieldPageKey;
              mTemplatePageKeys.addElement( currentPageKey);
              formerGroupPos[0] = 10000f;
              formerGroupPos[1] = 10000f;
              formerGroupPos[2] = 0f;
              formerGroupPos[3] = 0f;
            }
          }
          String[] fieldCoord
                      = (String[])((Hashtable)this.fieldTable.get( fieldName )).get( "FieldCoordinate" );
          float coordLLX = VersionUtil.parseFloat( fieldCoord[0] );
          float coordLLY = VersionUtil.parseFloat( fieldCoord[1] );
          float coordURX = VersionUtil.parseFloat( fieldCoord[2] );
          float coordURY = VersionUtil.parseFloat( fieldCoord[3] );

          // Grows the group's bounding box to cover every field of the group.
          llx = llx > coordLLX ? coordLLX : llx;
          lly = lly > coordLLY ? coordLLY : lly;
          urx = urx > coordURX ? urx : coordURX;
          ury = ury > coordURY ? ury : coordURY;
          count++;
          j++;
        }
        if( isGroup )
        {
          boolean isDiffRow = true;
          // Same row when the previous box's bottom is below this box's top and its right edge is
          // left of this box's left edge. Example: previous box 50..200 wide, bottom 600; this box
          // starts at x 250 with top 625, so it keeps row 1; a box at x 50 with top 580 gets row
          // 2.
          if( formerGroupPos[1] < ury && formerGroupPos[2] < llx )
          {
            isDiffRow = false;
          }
          if( isDiffRow )
          {
            rowTable.addFieldInfo( groupName, new Integer( ++row ) );
          }
          else
          {
            rowTable.addFieldInfo( groupName, new Integer( row ) );
          }

          formerGroupPos[0] = llx;
          formerGroupPos[1] = lly;
          formerGroupPos[2] = urx;
          formerGroupPos[3] = ury;
        }
        i++;
      }
    }
    catch( Exception exc )
    {
      Logger.log( exc );
    } // end of try~catch
    return rowTable;
  }

  /**
   * Composes the pages including all pages using XML data and .INF.
   *
   * @exception FatalException FatalException
   * @exception Exception Exception
   */
  public boolean composePages()
    throws FatalException, Exception
  {
    // Read before layout because getHeightValue passes it to FormUtil.checkTextAndObtainFontInfo.
    mDefaultTTFTable = mFontCtr.getDefaultTTFTable();

    // Body top and bottom must be known before calculateCoord4EachData and drawText read them.
    getProperCoordInfo();
    // getHeightValue adds one flag per data entry, keeping this vector aligned with mXMLDataTable.
    this.mNeedDefaultTTFStorage = new Vector( mXMLDataTable.size() );

    // Assigns every entry its y, page and span, and may replace values with wrapped lines.
    calculateCoord4EachData();
    Logger.log( "<--- before calling createContents() --->" , Logger.STATEMENT);
    // Consumes mXMLDataTable and its aligned storages and fills contentStorage with one Contents
    // per output page.
    createContents();

    Logger.log( "<--- before calling addFontInfoToResources() --->" , Logger.STATEMENT);
    // The page holding the first group is both the page that receives the fonts and the one
    // duplicated.
    Integer dupPageKey = getDupPageKey();
    addFontInfoToResources( dupPageKey );

    // Duplication
    if( duplicate( dupPageKey ) )
    {
      Logger.log("Duplicate is done.", Logger.STATEMENT);
    }

    // getting the index of the duplicated page key.
    Vector pageKeyStorage = FormUtil.getPageKeys( pdfParser.getRootKey(), this.objectStorage );
    int pageKeyStorageSize  = pageKeyStorage.size();

    int startIdx = pageKeyStorage.indexOf( dupPageKey );
    if( startIdx == -1 )
    {
      Logger.log("Page Index isn't be found to add Contents" , Logger.STATEMENT);
      // Without the duplicated page in the list nothing is attached and false is returned.
      return false;
    }

    // add new content to dup + repeat objects
    int j = 0; // contentStorage

    for( int i = startIdx; i < pageKeyStorage.size(); i++, j++ )
    {
      Contents content = null;
      try
      {
        // Stops when contentStorage runs out; any later pages are left untouched.
        content = (Contents)contentStorage.elementAt( j );
      }
      catch( ArrayIndexOutOfBoundsException aie )
      {
        break;
      }
      Integer pageKey
                          = (Integer)pageKeyStorage.elementAt( i );
      // get each dup page -> old page
      String pageString = (String)this.objectStorage.get( pageKey );
      Page page = (Page)Page.createInstance( pageString , objectStorage );
      FormUtil.reInitToPage( page, pdfParser.get_q_ref(), pdfParser.get_Q_ref() );
      // The reference for the new content object is the last object number plus one, read just
      // before FormUtil.addNewObject adds that object.
      Integer newKey = new Integer(((Integer)this.objectNumbers
                                   .elementAt( this.objectNumbers.size() - 1 )).intValue() + 1);
      FormUtil.addNewObject( content.toString() , this.pdfObjectDictionary );
      page.addContent( newKey.toString() + " 0 R" );
      // The page is stored back as text under the same key, now listing the extra contents.
      objectStorage.put( pageKey, page.toString() );
      page = null;
    }//for-2-loop end

    // With more than one template page, fields of the later pages were laid out on copies of the
    // first page, so those pages are removed from the page tree.
    if( this.mTemplatePageKeys.size() > 1 )
    {
      deleteExtraPages();
    }
    return true;
  }

  private boolean deleteExtraPages()
  {
    // Logs and returns false if any removal throws; pages removed before that stay removed.
    try
    {
      // int i = 0 is for a dup page, so, the rest pages should start from index 1
      for( int i = 1 ; i < this.mTemplatePageKeys.size(); i++ )
      {
        // extra page fields has been already moved...
        // so, delete the page and contents
        FormUtil.deleteKidFromPages( (Integer)this.mTemplatePageKeys.elementAt( i ), pdfObjectDictionary );
      }
    }
    catch( Exception exc )
    {
      Logger.log( exc );
      return false;
    }
    return true;
  }

  private float getHeightValue( String fieldName )
  {
    String[] coordInfo
                 = (String[])( (Hashtable)this.fieldTable.get( fieldName ) ).get( "FieldCoordinate" );
    // Height is upper y minus lower y of the field's coordinates.
    return ( VersionUtil.parseFloat(coordInfo[3]) - VersionUtil.parseFloat(coordInfo[1]) );
  }

  private float getALineHeightValue( String fieldName, Hashtable eachFieldTable )
  {
    // Line height for the field's font and size; 0 if the lookup throws.
    float oneLineHeight = 0f;
    try
    {
      String baseFontName = (String)eachFieldTable.get( "BaseFontName" );
      int fontSize = ( (Integer)eachFieldTable.get( "FontSize" ) ).intValue();
      oneLineHeight = this.mFontCtr.getLineHeight( baseFontName, fontSize );
    }
    catch( Exception exc )
    {
      Logger.log( exc );
    }
    return oneLineHeight;
  }

  private boolean isGlyphExist( String baseFontName, String text )
  {
      // Delegates to the font controller for whether the font covers the text.
      return this.mFontCtr.glyphExists( baseFontName, text );
  }

  private float getHeightValue( String fieldName, Hashtable eachFieldTable,
                                XDOTable xmlDataTable, int dataIdx )
    throws Exception
  {
    // Measures one data entry and normalizes its value: formats it, picks its font, wraps it to
    // the field width and writes the result back into the data table at dataIdx.
    String[] coordInfo = (String[])eachFieldTable.get( "FieldCoordinate" );
    float fieldHeight = VersionUtil.parseFloat(coordInfo[3]) - VersionUtil.parseFloat(coordInfo[1]);
    String baseFontName = (String)eachFieldTable.get( "BaseFontName" );
    int fontSize = ( (Integer)eachFieldTable.get( "FontSize" ) ).intValue();

    String fieldValue =  xmlDataTable.getValue( dataIdx );
    // format text
    try
    {
      // Formatting uses the field's first widget with mLocale and mTimeZone, or the JVM defaults
      // when they are null; any Throwable falls back to the raw value.
      Vector widgetKeys =  (Vector) ((Hashtable)this.fieldTable.get(fieldName)).get("WidgetKeys");
      // try to format if possible.
      fieldValue = FormUtil.applyFormat( (Integer)widgetKeys.elementAt(0), fieldValue, objectStorage , 
                                         mLocale==null?Locale.getDefault():mLocale, 
                                         mTimeZone==null?TimeZone.getDefault():mTimeZone );
    }
    catch( Throwable t )
    {
      fieldValue = xmlDataTable.getValue( dataIdx );
    }

    // check if the default ttf is needed to render the text
    Hashtable newFieldTable = FormUtil.checkTextAndObtainFontInfo( eachFieldTable, 
                                                                   mDefaultTTFTable,
                                                                   mFontCtr,
                                                                   fieldValue );
    // A changed font table means the text needs the default TrueType font; each call that reaches
    // this point adds one flag, so calls must come once per entry in data order.
    if( !newFieldTable.equals( eachFieldTable ) )
    {
      this.mNeedDefaultTTFStorage.addElement( new Boolean(true) );
      //update eachFieldTable and use default ttf to render text
      if( !this.m_IsDefaultTTFUsed )
      {
        this.m_IsDefaultTTFUsed = true;
      }
      eachFieldTable = newFieldTable;
    }
    else
    {
      this.mNeedDefaultTTFStorage.addElement( new Boolean(false) );
    }
    
    // update baseFontName, fontSize and fieldHeight...
    coordInfo = (String[])eachFieldTable.get( "FieldCoordinate" );
    fieldHeight = VersionUtil.parseFloat(coordInfo[3]) - VersionUtil.parseFloat(coordInfo[1]);
    baseFontName = (String)eachFieldTable.get( "BaseFontName" );
    fontSize = ( (Integer)eachFieldTable.get( "FontSize" ) ).intValue();

    Vector sepLines = null;
    float fieldLength = VersionUtil.parseFloat(coordInfo[2]) - VersionUtil.parseFloat(coordInfo[0]);
    Integer fieldKey = (Integer)eachFieldTable.get( "FieldKey" );

    int alignment = FormUtil.getAlignment( fieldKey, objectStorage );
    // Wraps the value to the field width with the field's alignment.
    sepLines = FormUtil.wrapAndSeparateLines( fieldValue, fontSize, baseFontName,
                                            (int)fieldLength, -1, mFontCtr, alignment );

    float valueHeightSize = 0f;
    int sepLinesSize = sepLines.size();
    // More than one line: the entry becomes a Vector of lines and its height is line height times
    // line count, so 3 lines at 11 points give 33. Exactly one line: that wrapped line replaces
    // the value. No lines leaves it unchanged.
    if( sepLinesSize >= 1 )
    {
      Vector xmlValues = xmlDataTable.getValues();
      if( sepLinesSize > 1 )
      {
        xmlValues.setElementAt( sepLines, dataIdx );

        valueHeightSize
              = this.mFontCtr.getLineHeight( baseFontName, fontSize ) * sepLines.size();
      }
      else if( sepLinesSize == 1 )
      {
        // has been wrapped and become one line of text
        xmlValues.setElementAt( sepLines.elementAt( 0 ), dataIdx );
      }
    }

    // Never less than the field's own box height, so a short value still takes the full box.
    return valueHeightSize > fieldHeight ? valueHeightSize : fieldHeight;
  }

  private boolean needNewRow( String fieldName )
  {
    // Finds the first field flagged as placed in the current row; if none is flagged this is the
    // first entry and no new row is needed.
    Vector filledFlags = repeatableGroupInfo.getValues();
    int flagSetIdx = filledFlags.indexOf( "true" );
    if( flagSetIdx == -1 )
    {
      return false; //The other field is new ..
    }
    String fieldNameSet = (String)repeatableGroupInfo.getKeys().elementAt( flagSetIdx );

    // check whether both fieldNames belong to the same group
    Vector keys = repeatableInfo.getKeys();
    Vector values = repeatableInfo.getValues();

    // Groups of the flagged field and of the current field are looked up through the parallel keys
    // and values of repeatableInfo.
    String groupNameSet = (String)keys.elementAt( values.indexOf(fieldNameSet) );
    String currentFieldGroupName = (String)keys.elementAt( values.indexOf(fieldName) );

    // Same group: only a field already placed in this row means the group repeats, which starts a
    // new row and clears the flags.
    if( groupNameSet.equals( currentFieldGroupName ) ) 
    {
      // only when fieldName has "true" flag, a new row is needed
      if( "true".equals( repeatableGroupInfo.getValue( fieldName ) ) ) 
      {  
        resetFilledFlag(); 
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      // Different group: flags are cleared; going back to a lower group number, as from T1_G3 to
      // T1_G1, always starts a row, otherwise a row starts only when the two groups' row numbers
      // differ.
      resetFilledFlag(); // when it's completely different group...
      // Group numbers are parsed from the text after T1_G.
      int previousGrp = Integer.parseInt(groupNameSet.substring("T1_G".length(),groupNameSet.length()));
      int currentGrp  = Integer.parseInt(currentFieldGroupName.substring("T1_G".length(), currentFieldGroupName.length()));
      if( previousGrp > currentGrp )
      {
        return true;
      }

      int formerGroupRowNumber = ((Integer)groupRowTable.getObject(groupNameSet)).intValue();
      int newGroupRowNumber = ((Integer)groupRowTable.getObject(currentFieldGroupName)).intValue();
      if( formerGroupRowNumber == newGroupRowNumber )
      {
        return false;
      }
      else
      { //new Row
        return true;
      }
    }
  }

  private void resetFilledFlag()
  {
    // Sets every filled flag back to "false" through the vector from getValues.
    Vector values = repeatableGroupInfo.getValues();
    for( int i = 0; i < values.size(); i++ )
    {
      values.setElementAt( "false" , i );
    }
  }

  private void setFilledFlag( String fieldName, String flag )
  {
    // Sets the flag at the field's position among the table keys.
    Vector values = repeatableGroupInfo.getValues();
    values.setElementAt( flag, repeatableGroupInfo.getKeys().indexOf( fieldName ) );
  }

  /**
   * Gets the number of pages.
   *
   * @param startPos start position - will be Y coord
   * @param fieldGap gap between fields
   * @param fieldHeight height of a field to be rendered
   * @param topPos top position - will be Y coord
   * @param bottomPos bottom position - will be Y coord
   * @return number of pages
   */
  private int getHowManyPages( float startPos, float fieldGap, float fieldHeight, float topPos,
                               float bottomPos )
  {
    // Example with top 700, bottom 100: start 500, gap 10, height 100 ends at 390, above the
    // bottom, so 1 page; start 150, gap 10, height 100 fits 40 points on the first page and needs
    // one more page for the other 60, so 2. When start minus gap is already below the bottom, one
    // page is counted for moving to the top first.
    int howManyPages = 0;
    try
    {
      // top area
      if( startPos - fieldGap < bottomPos )
      {
        howManyPages++;
        startPos = topPos;         // until the lowest point
      }
      if ( startPos - fieldGap - fieldHeight > bottomPos )
      {
        return ++howManyPages; // a field that needs to be inserted is smaller than the body's height
      }
      fieldHeight = fieldHeight - ( startPos - fieldGap - bottomPos );
      howManyPages++;
      int divValue = (int)( fieldHeight / ( topPos - bottomPos ) );
      int modValue = (int)( fieldHeight % ( topPos - bottomPos ) );
      if( modValue != 0 )
      {
        howManyPages += divValue + 1 ; // for more than one page...
      }
      else
      {
        howManyPages += divValue;
      }
    }
    catch( Exception exc )
    {
      Logger.log( exc );
      // Any exception counts as a single page.
      howManyPages = 1; //just-in-case
    }

    return howManyPages;
  }

  /**
   * Calculates actual coordinates for each data.
   *
   * @exception Exception Exception
   */
  private void calculateCoord4EachData()
    throws Exception
  {
    // Body top is BODY_START's lower y and body bottom is BODY_END's upper y; every y below is
    // measured downward inside that band.
    float topPosition = VersionUtil.parseFloat(topBCoordInfo[1]);
    float bottomPosition = VersionUtil.parseFloat(bottomBCoordInfo[3]);
    float maxHeightSize = 0f;
    float currentHeightPosition = topPosition;  // top position
    float maxFieldGap = 0f;
    float fieldGap = 0f;
    float oneLineHeight = 0f;

    // For each element in an array
    Vector fieldNames = mXMLDataTable.getKeys();
    // Entries are processed strictly in data order because needNewRow, getHeightValue and the
    // aligned storages all depend on it.
    int dataLength = fieldNames.size();

    // maxPages4CurGroup is the most pages any field of the current row spans, count is how many
    // entries the current row has so far, and pageNum is the output page of the current row.
    int maxPages4CurGroup = 0;
    int howManyPages4CurField = 0;
    boolean isLastRow = false;
    boolean pageBreak = false;
    int i = 0; // index in Vector
    int count = 1; // number of data
    int pageNum = 0;

    for( ; i < dataLength; i++ )
    {
      String fieldName = (String)fieldNames.elementAt(i);
      fieldGap = ((Float)fieldHeightGapInfo.getObject( fieldName )).floatValue();
      oneLineHeight = getALineHeightValue( fieldName, (Hashtable)fieldTable.get( fieldName ) );
      // may replace the value with a Vector of wrapped lines
      float fieldHeight = getHeightValue( fieldName, (Hashtable)fieldTable.get( fieldName ),
                                          mXMLDataTable, i );

      // needNewRow must run once per entry before setFilledFlag below, since it reads and clears
      // the flags that setFilledFlag sets.
      if( needNewRow( fieldName ) != true )
      {
        // get the highest heightValue
        // This calculation only can be done when the group is same and
        // the line is also same...
        maxHeightSize = fieldHeight + fieldGap > maxHeightSize ?
                        fieldHeight + fieldGap : maxHeightSize;

        // Same row: the row's height is its tallest field plus gap, and each entry's y is the
        // row's top minus its own gap.
        maxFieldGap = ( maxFieldGap > fieldGap ? maxFieldGap : fieldGap );
        if( fieldGap < 0f )
        {
          extraInfoStorage.addElement( new Float( currentHeightPosition - fieldGap ) );
        }
        else
        {
          extraInfoStorage.addElement( new Float( currentHeightPosition - fieldGap ) );
        }
      }
      else //the other field is new .. this is not same row && group
      {
        // ---------------------------------------------------
        // This calculation only can be done when new row is detected.
        count = 1;
        // The previous row ran past the bottom or ended on a page-break field: work out how many
        // pages it took and where this row starts.
        if ( isLastRow == true )
        { // only when the page size in a filled certain page is not enough
          int maxPageNumbers = 0;
          // restOfHeight is the part of the previous row that did not fit. Example: top 700,
          // bottom 100, row top 130, row height 80 gives 80 - 30 = 50, so one page is added and,
          // as 50 % 600 = 50, this row starts at 700 - 50 = 650.
          float restOfHeight = maxHeightSize - ( currentHeightPosition - bottomPosition );
          // After a page-break field the row starts at the top of a new page, adding one page per
          // full body height of overflow and one more when overflow remains.
          if( pageBreak )
          {
            currentHeightPosition = topPosition;
            maxPageNumbers = 1;
            if( restOfHeight > 0f )
            {
              int divVal = (int)( restOfHeight / ( topPosition - bottomPosition ) );
              maxPageNumbers = maxPageNumbers + divVal + 1;
            }
            pageBreak = false;
          }
          else
          {
            if ( restOfHeight > 0f )
            { // embedded the field into the next page
              maxPageNumbers++;
              int divVal = (int)( restOfHeight / ( topPosition - bottomPosition ) );
              int modVal = (int)( restOfHeight % ( topPosition - bottomPosition ) );
              maxPageNumbers += divVal;
              // A leftover of less than 2 points is treated as none.
              if( modVal < 2 )
              {
                currentHeightPosition = topPosition; // move to the top
              }
              else
              {
                currentHeightPosition = topPosition - modVal; // -modVal : modVal height space remains.
              }
            }
            // restOfHeight <= 0 means that
            // all fields are embedded in a filled certain page
            else
            {
              currentHeightPosition = topPosition;
            }
          }
          maxPages4CurGroup = maxPages4CurGroup > 1 ?
                              maxPages4CurGroup-1 : maxPages4CurGroup;
          // Moves the current page forward by the pages the previous row used.
          pageNum += maxPageNumbers;
          isLastRow = false;
        }
        else
        {
          // Ordinary new row: move down by the previous row's height, so a row top of 700 with a
          // tallest field of 40 plus gap 10 gives 650.
          currentHeightPosition -= maxHeightSize;
        }

        maxPages4CurGroup = 0;

        // The first entry of the new row is placed at the row's top minus its own gap.
        extraInfoStorage.addElement( new Float( currentHeightPosition - fieldGap ) );

        maxHeightSize = fieldHeight + fieldGap;
        maxFieldGap = fieldGap > 0f ? fieldGap : 0f;
        // ---------------------------------------------------
      }

      // Pages this entry spans from the current position.
      howManyPages4CurField = getHowManyPages( currentHeightPosition, fieldGap, fieldHeight, topPosition, bottomPosition );

      // information for maximum value between same row...
      maxPages4CurGroup = maxPages4CurGroup > howManyPages4CurField ?
                          maxPages4CurGroup : howManyPages4CurField;

      // set filled Flag
      setFilledFlag( fieldName, "true" );

      // Stores this entry's page and span at the same index as its y in extraInfoStorage.
      pageNumberStorage.addFieldInfo( new Integer( pageNum ), new Integer( howManyPages4CurField ) );

      // check the height if it's still valid
      if( currentHeightPosition - maxHeightSize < bottomPosition )
      {
        // The row reaches below the bottom; the next new row will carry the overflow onto later
        // pages.
        isLastRow = true;  // the field exceeds the bottom in a page..
        // If not even the gap plus one text line fits, the whole row moves to the top of the next
        // page: pageNum advances by the row's span less one, and the count entries of this row,
        // walking back from i, get the new page, a y from the top and a span one shorter.
        if( currentHeightPosition - ( fieldGap + oneLineHeight ) < bottomPosition )
        {
          isLastRow = false;
          // need to close the previous row..
          maxPages4CurGroup--;
          pageNum += maxPages4CurGroup;
          currentHeightPosition = topPosition;
          int j = i; // Keeps the index of current field.
          for( int numOfProcess = 0; numOfProcess < count; numOfProcess++ )
          {
            // informs of currentHeightPosition to previous fields...
            extraInfoStorage.setElementAt( new Float( currentHeightPosition - fieldGap ), j );
            int pages = ((Integer)pageNumberStorage.getObject( j )).intValue();
            if( pages > 1 )
            {
              pages--;
            }
            pageNumberStorage.set( j, new Integer( pageNum ), new Integer( pages ) );
           j--;
          }
        }
      }

      // A page-break field makes the next new row start on a fresh page.
      if( mPageBreakFields != null &&
        mPageBreakFields.indexOf( fieldName ) != -1 )
      {
        isLastRow = true;
        pageBreak = true;
      }
      // The new-row branch resets count to 1, so after this increment it equals the number of
      // entries the current row will hold once the next one is added.
      count++;
    }// for-loop
  }

  private boolean duplicate( Integer pageKey )
  {
    try
    {
      // With one Contents there is nothing to clone; otherwise one copy of the page is made per
      // extra Contents, so each Contents gets a page.
      if( contentStorage.size() <= 1 )
      {
        return false;
      }
      PageDuplicate pageDuplicate = new PageDuplicate( pdfParser, mFontCtr );
      pageDuplicate.cloneNewPage( pageKey, contentStorage.size() - 1 );
      pageDuplicate = null;
    }
    catch( Exception exc )
    {
      Logger.log( exc );
      // A failed clone is logged and reported as false; composePages continues and attaches
      // contents to whatever pages exist.
      return false;
    }
    return true;
  }

  private Integer getDupPageKey()
    throws FatalException
  {
    try
    {
      // repeatable
      String firstGroupName = (String)groupRowTable.getKey( 0 );
      // ex. T1_G1
      String firstGroupFieldName = repeatableInfo
                                 .getValue( ( repeatableInfo.getKeys() )
                                 .indexOf( firstGroupName ) );
      Integer fieldKey = (Integer)((Hashtable)this.fieldTable.get( firstGroupFieldName ))
                               .get( "FieldKey" );
      return FormUtil.getPageKey( fieldKey, objectStorage );
    }
    catch( Exception exc )
    {
      // Any failure, such as an empty row table, becomes a FatalException that stops composing.
      throw new FatalException( "page Key can't be found to duplicate page......" );
    }
  }

  private void getProperCoordInfo()
  {
    // In case that template has subpages, a proper coord info should be used
    // to calculate where to be placed next.
    // and, In case that the number of widgets where the coord info is necessary is more than 1,
    // a proper coord info which is being on the first page should be chosen
    String topBFieldName
                      = this.repeatableInfo.getValue( "BODY_START" );
    Vector topBWidgetKeys = (Vector)((Hashtable)this.fieldTable.get( topBFieldName ))
                            .get( "WidgetKeys" );
    // With several widgets only the one on the first template page is used; if none is there,
    // topBCoordInfo stays unset.
    if( topBWidgetKeys.size() != 1 )
    {
      int widgetSize = topBWidgetKeys.size();
      for( int i = 0; i < widgetSize; i++ )
      {
        Integer widgetKey = (Integer)topBWidgetKeys.elementAt( i );
        Integer pageKey = FormUtil.getPageKey( widgetKey, objectStorage );
        if( mTemplatePageKeys.indexOf(pageKey) == 0 )
        {
          // when it's on the first page
          topBCoordInfo = FormUtil.getCoords( widgetKey, objectStorage );
          break;
        }
      }
    }
    else
    {
      topBCoordInfo = (String[])((Hashtable)this.fieldTable.get( topBFieldName ))
                            .get( "FieldCoordinate" );
    }

    String bottomBFieldName
                       = repeatableInfo.getValue( "BODY_END" );
    Vector bottomBWidgetKeys = (Vector)((Hashtable)fieldTable.get( bottomBFieldName ))
                               .get( "WidgetKeys" );
    // The same choice is made for BODY_END, whose widget on the first template page gives the body
    // bottom.
    if( bottomBWidgetKeys.size() != 1 )
    {
      int widgetSize = bottomBWidgetKeys.size();
      for( int i = 0; i < widgetSize; i++ )
      {
        Integer widgetKey = (Integer)bottomBWidgetKeys.elementAt( i );
        Integer pageKey = FormUtil.getPageKey( widgetKey, objectStorage );
        if( mTemplatePageKeys.indexOf(pageKey) == 0 )
        {
          // when it's on the first page
          bottomBCoordInfo = FormUtil.getCoords( widgetKey, objectStorage );
          return;
        }
      }
    }
    else
    {
      bottomBCoordInfo = (String[])((Hashtable)fieldTable.get( bottomBFieldName ))
                               .get( "FieldCoordinate" );
    }
  }

  private void createContents()
  {
    // Get all the data from XMLDataTable
    Vector fieldNames = mXMLDataTable.getKeys();
    Vector groupFieldNames = repeatableGroupInfo.getKeys();
    Vector pageNumbers = pageNumberStorage.getKeys();
    Contents newContents = null;
    float lastHeightPos = 0f;

    int pageNum = 0;
    // Each pass builds the contents of output page pageNum; it ends only when fieldNames is empty,
    // so every entry must at some pass match its page number and be removed through
    // removeCurrentData.
    while( fieldNames.size() > 0 )
    {
      try
      {
        // Reuses a Contents already made for this page, for instance by a wrapped value that
        // overflowed from the page before.
        newContents = (Contents)contentStorage.elementAt( pageNum );
      }
      catch( ArrayIndexOutOfBoundsException aiobe )
      {
        newContents = null;
      }

      if( newContents == null )
      {
        newContents = new Contents( "0 0 obj", true );
      }

      lastHeightPos = 0f;
      // get each group
      for( int j = 0 ; j < groupFieldNames.size() ; j++ )
      {
        // Group fields are visited in repeatableGroupInfo order, and each field's entries in data
        // order.
        String curFieldName = (String)groupFieldNames.elementAt(j);
        float currentHeightPos = 0f;
        // get each field in a certain group fieldName
        int k = 0;
        int currIdx = 0;
        while( currIdx != -1 )
        {
          // The search restarts at currIdx without stepping past it because removing the drawn
          // entry shifts the next one into that index.
          currIdx = fieldNames.indexOf( curFieldName, currIdx );
          if( currIdx == -1 )
          {
            break;
          }
          currentHeightPos = ((Float)extraInfoStorage.elementAt( currIdx )).floatValue();
          // An entry for a later page stops this field for now; it and the rest wait for a later
          // pass.
          if( pageNum != ((Integer)pageNumbers.elementAt( currIdx )).intValue() )
          { // need to be measured next page...
            break;
          }
          Object value = mXMLDataTable.getObject( currIdx );
          boolean useDefaultTTF = ((Boolean)
                                   mNeedDefaultTTFStorage.elementAt( currIdx )).booleanValue();
          newContents = drawText( newContents, curFieldName,
                                currentHeightPos, value, useDefaultTTF );
          // Removal keeps mXMLDataTable, the y positions, the page numbers and the font flags
          // aligned.
          removeCurrentData( currIdx );
          k++;
        }
        // Keeps the lowest non-zero y seen in the pass; the value from the last pass decides where
        // moveable fields go.
        if ( lastHeightPos == 0f )
        {
          lastHeightPos = currentHeightPos;
        }
        else if ( currentHeightPos != 0f )
        {
          lastHeightPos = lastHeightPos > currentHeightPos ? currentHeightPos : lastHeightPos;
        }

      }
      pageNum++;
    }
    // Moveable fields are drawn after all repeating entries, below the last position.
    addMoveableData( contentStorage, lastHeightPos );
  }

  private Contents drawText( Contents contents, String fieldName, float currentHeightPos,
                             Object fieldValue )
  {
    // Draws with the field's own font.
    return drawText( contents, fieldName, currentHeightPos, fieldValue , false );
  }

  /**
   * Appends one field's text, enclosed in q and Q, to contents; a Vector value is drawn line by
   * line and continues on following Contents when a line would fall below the body bottom. Returns
   * the Contents at the starting index, so callers keep drawing on the page they started on, or
   * the passed contents after an exception.
   */
  private Contents drawText( Contents contents, String fieldName, float currentHeightPos,
                             Object fieldValue, boolean useDefaultTTF )
  {
    float topPos = VersionUtil.parseFloat(topBCoordInfo[1]);
    float bottomPos = VersionUtil.parseFloat(bottomBCoordInfo[3]);
    StringBuffer contBuffer = null;
    int currentStorageIdx = 0;
    try
    {
      // setting proper fontInfo
      String baseFontName = null;
      boolean useTTF  = false;
      // With the default TrueType font the glyphs come from the controller's "default" font
      // instead of the field's own.
      if( useDefaultTTF )
      {
        baseFontName = "default";

      }
      else
      {
        baseFontName
          = (String)((Hashtable)fieldTable.get( fieldName )).get( "BaseFontName" );
        useTTF = this.mFontCtr.isTTFUsed( baseFontName );
      }

      // put this contents into the position of contentStorage
      int contentStorageIdx = contentStorage.indexOf( contents );
      if( contentStorageIdx == -1 )
      {
        contentStorageIdx = contentStorage.size();
      }
      currentStorageIdx = contentStorageIdx;
      // fill out field's attributes
      contents.addContent( "q" );
      Integer thisFieldKey
        = (Integer)((Hashtable)fieldTable.get( fieldName )).get( "FieldKey" );
      // The field's text color, when the form defines one, is written inside the saved graphics
      // state.
      if( thisFieldKey != null )
      {
        String colorInfo = FormUtil.getTextColor( thisFieldKey, objectStorage );
        if( colorInfo != null )
        {
          contents.addContent( colorInfo );
          colorInfo = null; //gc
        }
        thisFieldKey = null; //gc
      }

      // add contents into content object in order to keep the same position
      contents.beginText();
      // The font selection is written in its own text object before the positioned text.
      String fontRef = getFontRef( fieldName , useDefaultTTF );
      contents.addContent( fontRef );
      contents.endText();
      contBuffer = new StringBuffer();

      // A String value is one line; a Vector holds the lines produced by wrapping in
      // getHeightValue.
      if( fieldValue instanceof String )
      {
        String value = null;
        if( value == null )
        {
          value = (String)fieldValue;
        }
        contBuffer.append( "BT\r" );
        // Positions the text object through getCoordRef before showing the glyphs.
        contBuffer.append( getCoordRef( fieldName, currentHeightPos, value , useDefaultTTF ) + "\r" );

        Hashtable eachFieldTable = (Hashtable)this.fieldTable.get( fieldName );
        Integer fontSize = (Integer)eachFieldTable.get( "FontSize" );

        // if TTF, use gid instead of characters...
        if( useTTF )
        {

          // For TrueType the controller returns either one hex glyph string, shown with Tj, or an
          // array mixing hex strings, Integer[] pairs and other items shown with TJ.
          Object val = this.mFontCtr.getGlyfID( baseFontName, value );
          if( val instanceof String )
          {
            contBuffer.append( "<" );
            contBuffer.append( val );
            contBuffer.append( "> Tj\r" );
          }
          else
          if( val.getClass().isArray() )
          {
            Object[] vals = (Object[])val;
            contBuffer.append( "[" );
            for( Object elem: vals )
            {
              if( elem instanceof String )
              {
                contBuffer.append( "<" );
                contBuffer.append( elem );
                contBuffer.append( ">" );
              }
              else
              if( elem instanceof Integer[] )
              {
                // An Integer[] pair closes the current TJ array and moves the text position by the
                // pair scaled from thousandths of the font size, with y negated, then opens a new
                // array; {500, 200} at size 10 writes 5.0 -2.0 Td.
                contBuffer.append( "] TJ\r" );
                contBuffer.append( ((Integer[])elem)[0].intValue()
                                   /1000.0F
                                   *fontSize.floatValue() + " " );

                contBuffer.append( -((Integer[])elem)[1].intValue()
                                   /1000.0F
                                   *fontSize.floatValue() + " " );
                contBuffer.append( "Td\r" );
                contBuffer.append( "[" );
              }
              else
              {
                contBuffer.append( elem );
              }
            }

            contBuffer.append( "] TJ\r" );
          }
        }
        else
        if( useDefaultTTF )
        {
          // Same glyph output as above, but through the default TrueType font.
          Object val = this.mFontCtr.getGlyfID( "default", value );
          if( val instanceof String )
          {
            contBuffer.append( "<" );
            contBuffer.append( val );
            contBuffer.append( "> Tj\r" );
          }
          else
          if( val.getClass().isArray() )
          {
            Object[] vals = (Object[])val;
            contBuffer.append( "[" );
            for( Object elem: vals )
            {
              if( elem instanceof String )
              {
                contBuffer.append( "<" );
                contBuffer.append( elem );
                contBuffer.append( ">" );
              }
              else
              if( elem instanceof Integer[] )
              {
                contBuffer.append( "] TJ\r" );
                contBuffer.append( ((Integer[])elem)[0].intValue()
                                   /1000.0F
                                   *fontSize.floatValue() + " " );

                contBuffer.append( -((Integer[])elem)[1].intValue()
                                   /1000.0F
                                   *fontSize.floatValue() + " " );
                contBuffer.append( "Td\r" );
                contBuffer.append( "[" );
              }
              else
              {
                contBuffer.append( elem );
              }
            }

            contBuffer.append( "] TJ\r" );
          }
        }
        else
        {
          // Other fonts get a literal string escaped with PDFString.escape.
          contBuffer.append( "(" );
          contBuffer.append( PDFString.escape( value ) );
          contBuffer.append( ") Tj\r" );

        }          

        contBuffer.append( "ET\r" );
      }
      else if( fieldValue instanceof Vector )
      {
        Integer fontSize = (Integer)((Hashtable)fieldTable.get( fieldName )).get( "FontSize" );
        // Line height uses baseFontName, which is "default" when the default TrueType font draws.
        float lineHeight = this.mFontCtr.getLineHeight( baseFontName, fontSize.intValue() );
        int i = 0;
        int currLine = 0;
        while( i < ((Vector)fieldValue).size() )
        {
          // Line currLine would end below the bottom, so the current block is closed and kept, and
          // drawing continues from the top of the next Contents, created if needed. Example: y
          // 130, line height 12, bottom 100: lines end at 118 and 106, and the third line would
          // reach 94, so it moves on.
          if( currentHeightPos - ( lineHeight * ( currLine+1 ) ) < bottomPos )
          { // exceeds page...
            contents.addContent( contBuffer.toString() );
            contents.addContent( "Q" );
            addContentToStorage( currentStorageIdx, contents );
            currentStorageIdx += 1;
            contents = this.getContents( currentStorageIdx );
            contents.addContent( "q" );

            currLine = 0;
            currentHeightPos = topPos;
            contents.beginText();
            contents.addContent( fontRef );
            contents.endText();
            contBuffer = new StringBuffer();
          }

          String eachValue = (String)((Vector)fieldValue).elementAt( i );

          contBuffer.append( "BT\r" );
          // Each line's top sits lineHeight below the line before.
          contBuffer.append( getCoordRef( fieldName, currentHeightPos - ( lineHeight * currLine ),
                                          eachValue , useDefaultTTF ) + "\r" );

          if( useTTF )
          {
            Object val = this.mFontCtr.getGlyfID( baseFontName, eachValue );
            if( val instanceof String )
            {
              contBuffer.append( "<" );
              contBuffer.append( val );
              contBuffer.append( "> Tj\r" );
            }
            else
            if( val.getClass().isArray() )
            {
              Object[] vals = (Object[])val;
              contBuffer.append("[");
              for( Object elem: vals )
              {
                if( elem instanceof String )
                {
                  contBuffer.append( "<" );
                  contBuffer.append( elem );
                  contBuffer.append( ">" );
                }
                else
                {
                  contBuffer.append( elem );
                }
              }

              contBuffer.append( "] TJ\r" );
            }
          }
          else
          if( useDefaultTTF )
          {
            Object val = this.mFontCtr.getGlyfID( "default", eachValue );
            if( val instanceof String )
            {
              contBuffer.append( "<" );
              contBuffer.append( val );
              contBuffer.append( "> Tj\r" );
            }
            else
            if( val.getClass().isArray() )
            {
              Object[] vals = (Object[])val;
              contBuffer.append("[");
              for( Object elem: vals )
              {
                if( elem instanceof String )
                {
                  contBuffer.append( "<" );
                  contBuffer.append( elem );
                  contBuffer.append( ">" );
                }
                else
                {
                  contBuffer.append( elem );
                }
              }

              contBuffer.append( "] TJ\r" );
            }
          }
          else
          {
            contBuffer.append( "(" );
            contBuffer.append( PDFString.escape( eachValue ) );
            contBuffer.append( ") Tj\r" );
          }          
          contBuffer.append( "ET\r" );
          i++;
          currLine++;
        }
      }
      contents.addContent( contBuffer.toString() );
      contents.addContent( "Q" );
      addContentToStorage( currentStorageIdx, contents );
      // Returns the Contents at the starting index, not the last one written to.
      return  (Contents)contentStorage.elementAt( contentStorageIdx );
    }
    catch( Exception exc )
    {
      Logger.log( exc );
      return contents;
    }
  }

  private Contents getContents( int idx )
  {
    Contents newContents = null;
    try
    {
      // Past the end, a new Contents is created and appended, so an index beyond size + 1 still
      // lands at the end.
      newContents = (Contents)contentStorage.elementAt( idx );
    }
    catch( ArrayIndexOutOfBoundsException exc )
    { //Create new page...
      newContents = new Contents( "0 0 obj", true );
      contentStorage.addElement( newContents );
    }
    return newContents;
  }

  private void addContentToStorage( int idx, Contents newContents )
  {
    // when it's newly added contents..
    int storageLength = contentStorage.size();
    // Only appends when idx is exactly the next free slot; any other index leaves the storage
    // unchanged.
    if( storageLength == idx )
    {
      contentStorage.addElement( newContents );
    }
  }

  // currentVerticalPos:actual Y-pos;  value:drawing String
  private String getCoordRef( String fieldName, float currentHeightPos, String value )
  {
    // Positions with the field's own font.
    return getCoordRef( fieldName, currentHeightPos, value, false );
  }

  private String getCoordRef( String fieldName, float currentHeightPos, String value , boolean useDefaultTTF )
  {
    try
    {
      StringBuffer coordRef = new StringBuffer();
      Hashtable eachFieldTable = (Hashtable)fieldTable.get( fieldName );
      String[] coordInfo = (String[])eachFieldTable.get( "FieldCoordinate" );
      float fieldLength = VersionUtil.parseFloat(coordInfo[2])-VersionUtil.parseFloat(coordInfo[0]);

      String originalBaseFontName = null;

      String baseFontName = (String)eachFieldTable.get( "BaseFontName" );
      originalBaseFontName = baseFontName;

      if( useDefaultTTF )
      {
        baseFontName = "default";
      }
       
      Integer fontSize = (Integer)eachFieldTable.get( "FontSize" );
      // baseline: current position minus leading and ascent of the field's own font
      float startPos = currentHeightPos - this.mFontCtr.getLeading( originalBaseFontName, fontSize.intValue() )
                       - this.mFontCtr.getAscent( originalBaseFontName, fontSize.intValue() );
      Integer fieldKey = (Integer)eachFieldTable.get( "FieldKey" );
      int alignment = FormUtil.getAlignment( fieldKey, objectStorage );
    
      float[] pos = new float[2];
      // x is the field's left edge plus the offset FormUtil.getXPosition gives for the text, field
      // width and alignment, measured with the font that draws.
      pos[0] = VersionUtil.parseFloat(coordInfo[0])
               + FormUtil
               .getXPosition( value, fontSize.intValue(), baseFontName, fieldLength, alignment, this.mFontCtr );
      pos[1] = startPos;

      Float pageWidth = (Float)eachFieldTable.get("FieldPageWidth");
      Float pageHeight = (Float)eachFieldTable.get("FieldPageHeight");
      Integer rotate = (Integer)eachFieldTable.get("FieldPageRotate");     

      // set rotate related matrix
      if( rotate!=null && pageWidth!=null && pageHeight != null )
      {
        // Normalizes the rotation, so -90 becomes 270; for 90 and 270 the page width and height
        // swap.
        int ir = (360+rotate.intValue())%360;          
        float pw = 0,ph = 0;
        if( ir==90 || ir==270 )
        {
          pw=pageHeight.floatValue();
          ph=pageWidth.floatValue();
          if( ir==90 )
          {
            // For 90 the matrix turns text 90 degrees counterclockwise, for 270 clockwise.
            coordRef.append( "0 1 -1 0 " );
          }
          else
          {
            coordRef.append( "0 -1 1 0 " );
          }
        }
        else
        {
          pw=pageWidth.floatValue();
          ph=pageHeight.floatValue();
          if( ir==180 )
          {
            coordRef.append( "-1 0 0 -1 " );
          }
          else
          {
            coordRef.append( "1 0 0 1 " );
          }
        }

        // The point is turned by -ir into the page's unrotated space, and Tm sets the full matrix
        // at once.
        pos = FormUtil.rotate( pos[0], pos[1], pw, ph, -ir );
        coordRef.append( pos[0] + " " + pos[1] + " Tm\r" );
      }
      else
      {
        // Without rotation data TD moves to the point; since every line opens its own text object,
        // this is an absolute position.
        coordRef.append( pos[0] );
        coordRef.append( " " );
        coordRef.append( pos[1] );
        coordRef.append( " TD\r" );
      }
      return coordRef.toString();
    }
    catch( Exception exc )
    {
      Logger.log( exc );
    }
    // Returns null after logging any exception.
    return null;
  }

  private void addMoveableData( Vector contentStorage, float lastHeightPos )
  {
    addMoveableData( contentStorage, lastHeightPos, false);
  }

  private void addMoveableData( Vector contentStorage, float lastHeightPos, boolean useDefaultTTF )
  {
    try
    {
      // Nothing is drawn unless both moveable tables are present.
      if( this.moveableDataTable == null || this.moveableFieldInfo == null )
      {
        return;
      }

      Contents newContents = null;
      Vector currentHeightStorage = new Vector();
      Vector moveableFieldNames = this.moveableFieldInfo.getKeys();
      boolean necessaryNewContents = false;
      for( int x = 0; x < moveableFieldNames.size(); x++ )
      {
        Integer fieldHeight =
                (Integer)((Hashtable)fieldTable.get( (String)moveableFieldNames.elementAt( x ) )).get( "FieldHeight" );
        float gap = ((Float)this.moveableFieldInfo.getObject( x )).floatValue();
        // Each moveable field goes below lastHeightPos by its own gap and height, each measured
        // from lastHeightPos itself; lastHeightPos 300, gap 20, height 15 gives 265.
        float actualHeightPos = lastHeightPos - gap - fieldHeight.floatValue();
        // If any of them would fall below the body bottom, all are drawn on a fresh Contents
        // starting at the body top.
        if( VersionUtil.parseFloat(bottomBCoordInfo[3]) > actualHeightPos )
        {
          necessaryNewContents = true;
          break;
        }
        currentHeightStorage.addElement( new Float(actualHeightPos) );
      }

      if( necessaryNewContents )
      {
        newContents = new Contents( "0 0 obj", true );
      }
      else
      {
        // Otherwise they are drawn on the last page's Contents.
        newContents = (Contents)contentStorage.lastElement();
      }

      // write the moveable fields

      for( int x = 0; x < moveableFieldNames.size(); x++ )
      {
        String curFieldName = (String)moveableFieldNames.elementAt(x);
        newContents.beginText();
        newContents.addContent( this.getFontRef( curFieldName , useDefaultTTF ) );
        newContents.endText();
        Vector value = null;
        Hashtable eachFieldTable = (Hashtable)this.fieldTable.get( curFieldName );
        Integer fontSize = (Integer) eachFieldTable.get( "FontSize" );
        String baseFontName = (String) eachFieldTable.get( "BaseFontName" );
        Integer fieldLength = (Integer) eachFieldTable.get( "FieldLength" );
        Integer fieldKey = (Integer)eachFieldTable.get( "FieldKey" );
        int alignment = FormUtil.getAlignment( fieldKey, objectStorage );
        // Values are wrapped to FieldLength, so drawText draws them as a Vector of lines.
        value = FormUtil.wrapAndSeparateLines(
                  moveableDataTable.getValue( x ),
                  fontSize.intValue(),
                  baseFontName,
                  fieldLength.intValue(),
                  -1,
                  this.mFontCtr,
                  alignment );
        if( necessaryNewContents )
        {
          drawText( newContents, curFieldName, VersionUtil.parseFloat(topBCoordInfo[1]), value );
        }
        else
        {
          drawText( newContents, curFieldName,
                    ((Float)currentHeightStorage.elementAt( x )).floatValue(), value );
        }
      }

      if( necessaryNewContents )
      {
        contentStorage.addElement( newContents );
      }
    }
    catch( Exception exc )
    {
      Logger.log( exc );
    }
  }

  private void addFontInfoToResources( Integer dupPageKey )
  {
    try
    {
      // Fonts of group fields, moveable fields and, when used, the default TrueType font are added
      // to the duplicated page's resources before it is cloned.
      Hashtable fontInfoUsed = this.getFontInfoUsed();
      FormUtil.addFontInfoToResources( fontInfoUsed, dupPageKey, this.pdfObjectDictionary );
    }
    catch( Exception exc )
    {
      Logger.log( exc );
    }
  }

  private Hashtable getFontInfoUsed()
  {
    // Maps each used font name to an indirect reference "key generation R"; a name shared by
    // several fields appears once, the last put winning.
    Hashtable usedFontStorage = new Hashtable();
    try
    {
      // only for the repeatable group
      Vector groupFieldNames = repeatableGroupInfo.getKeys();

      for( int j = 0 ; j < groupFieldNames.size() ; j++ )
      {
        String fieldName = (String)groupFieldNames.elementAt(j);
        String fontName
          = (String)((Hashtable)this.fieldTable.get( fieldName )).get( "FontName" );
        Integer fontKey
          = (Integer)((Hashtable)this.fieldTable.get( fieldName )).get( "FontKey" );

        // The generation is the reuseNumbers entry at the font key's position in objectNumbers.
        Integer reuseNumber
          = (Integer)this.reuseNumbers.elementAt( this.objectNumbers.indexOf( fontKey ) );
        usedFontStorage.put(fontName,
                             fontKey.toString() + " " +
                             reuseNumber.toString() + " R");
      }

      if( this.moveableFieldInfo != null )
      {
        Vector moveableFieldNames = this.moveableFieldInfo.getKeys();

        for( int x = 0; x < moveableFieldNames.size(); x++ )
        {
          String fieldName = (String)moveableFieldNames.elementAt(x);
          String fontName
            = (String)((Hashtable)this.fieldTable.get( fieldName )).get( "FontName" );
          Integer fontKey
            = (Integer)((Hashtable)this.fieldTable.get( fieldName )).get( "FontKey" );

          Integer reuseNumber =
            (Integer)this.reuseNumbers.elementAt( this.objectNumbers.indexOf( fontKey ) );
          usedFontStorage.put(fontName,
                              fontKey.toString() + " " +
                              reuseNumber.toString() + " R");
        }
      }

      // check fonts from default ttf font...
      if( this.mDefaultTTFTable != null 
        &&  this.m_IsDefaultTTFUsed )
      {
        // The default TrueType font is added with generation 0, and only when some entry needed
        // it.
        String fontName = (String)mDefaultTTFTable.get( "FontName" );
        Integer fontKey = (Integer)mDefaultTTFTable.get( "FontKey" );
        usedFontStorage.put( fontName, fontKey.toString() + " 0 R" );

      }
    }
    catch( Exception exc )
    {
      Logger.log( exc );
    }
    return usedFontStorage;
  }

  private boolean removeCurrentData( int idx )
  {
    try
    {
      // The four storages are index-aligned and must lose the same index together; if one removal
      // throws, the later ones are skipped and false is returned.
      mXMLDataTable.removeCurrentData( idx );
      extraInfoStorage.removeElementAt( idx );
      pageNumberStorage.removeCurrentData( idx );
      mNeedDefaultTTFStorage.removeElementAt( idx );
    }
    catch( Exception exc )
    {
      Logger.log( exc );
      return false;
    }
    return true;
  }

  private String getFontRef( String fieldName )
  {
    // Uses the field's own font.
    return getFontRef( fieldName , false );
  }

  private String getFontRef( String fieldName , boolean useDefaultTTF )
  {
    String fontRef = null;
    try
    {
      Hashtable eachFieldTable = (Hashtable)this.fieldTable.get( fieldName );
      String fontSize = eachFieldTable.get( "FontSize" ).toString();
      // With the default TrueType font the reference names that font but keeps the field's size.
      if( useDefaultTTF )
      {
        // get font Ref
        fontRef = FormUtil.getFontRef( (String)this.mDefaultTTFTable.get( "FontName" ),
                                     fontSize );
      }
      else
      {
        fontRef = FormUtil.getFontRef( eachFieldTable );
      }
    }

    catch( Exception exc )
    {
      Logger.log( exc );
    }
    return fontRef;
  }

  /**
   * Rebuilds a data table so that entries within each batch follow the template's field order. A
   * batch closes when a field repeats or when the data returns to a group seen earlier in the
   * batch, and copyData then writes the buffered entries in mFieldNames order.
   */
  class KeepOrderStorage
  {
    /**
     * Every group field, grouped by group in row-table order and, within a group, in
     * repeatableInfo order.
     */
    public String[] mFieldNames = null;
    /**
     * mIndexes[k] is the data index buffered for mFieldNames[k] in the current batch.
     */
    public int[] mIndexes = null; // -1 means this field has not been set
    public String[] mGroupNames = null;
    /**
     * mProcessed[g] is true when group mGroupNames[g] has an entry in the current batch.
     */
    public boolean[] mProcessed = null;
    private XDOTable pairGroupField = null;
    private int groupNumbers = 0;
    private int fieldNumbers = 0;

    public KeepOrderStorage( XDOTable pairGroupField,
                             XDOTable pairFieldFlag,
                             XDOTable pairGroupRow )
    { // T1:pairGroupField, T1 or F :pairFieldFlag, Row:pairGroupRow
      this.pairGroupField = pairGroupField;
      // Get groupNames
      Vector groupNames = pairGroupRow.getKeys();
      groupNumbers = groupNames.size();
      mGroupNames = new String[ groupNumbers ];
      for( int i = 0; i < groupNumbers; i++ )
      {
        mGroupNames[i] = (String)groupNames.elementAt( i ); //ALL groupNames
      }
      // fieldNames according to order
      fieldNumbers = pairFieldFlag.size();
      // Sized by the filled-flag table, which holds one entry per group field, matching the fields
      // collected below.
      mFieldNames = new String[ fieldNumbers ];

      int totalRows = pairGroupField.size();
      Vector groupVector = pairGroupField.getKeys();
      int idx = 0;
      for( int i = 0; i < groupNumbers; i++ )
      {
        String currGroupName = mGroupNames[i];
        for( int j = 0; j < totalRows; j++ )
        {
          // Finds the next field of the current group from j; the loop's j++ then steps past it.
          j = groupVector.indexOf( currGroupName, j );
          if( j == -1 )
          {
            break;
          }
          mFieldNames[idx++] = pairGroupField.getValue( j ); //ALL fieldNames
        }
      }
      //
      mIndexes = new int[ fieldNumbers ];
      for( int i = 0; i < fieldNumbers; i++ )
      {
        mIndexes[i] = -1;
      }
      //
      mProcessed = new boolean[ groupNumbers ];
      for( int i = 0; i < groupNumbers; i++ )
      {
        mProcessed[i] = false;
      }
    }

    private void reInit()
    {
      for( int i = 0; i < groupNumbers; i++ )
      {
        mProcessed[i] = false;
      }
    }

    /**
     * Writes buffered entries in template field order and clears the batch; fields without an
     * entry in this batch are skipped.
     */
    private void copyData( XDOTable newDataTable, XDOTable existingDataTable )
    {
      for( int i = 0; i < fieldNumbers; i++ )
      {
        if( mIndexes[i] != -1 )
        {
          newDataTable.addFieldInfo( mFieldNames[i],
                                     existingDataTable.getValue(mIndexes[i]) );
          mIndexes[i] = -1;
        }
      }

      reInit();
    }

    /**
     * Example with template order A (T1_G1) then B (T1_G2) and data B1, A1, B2, A2: B1 and A1 are
     * buffered, B2 repeats B and flushes A1, B1; then B2 and A2 are buffered and the final flush
     * writes A2, B2.
     */
    public XDOTable reArrangeData( XDOTable dataTable )
    {
      int dataLength = dataTable.size(); // trueRowNumbers

      XDOTable newDataTable = new XDOTable( dataLength, 10 );

      String previousProcessingGroupName = null;
      try
      {
        Vector dataFieldNames = dataTable.getKeys();
        Vector groupNames = pairGroupField.getKeys(); // <T1, Group Name>
        Vector fieldNames = pairGroupField.getValues();
        for( int i = 0; i < dataLength; i++ )
        {
          String thisFieldName = (String)dataFieldNames.elementAt( i );
          String thisGroupName = (String) groupNames.elementAt(
                                 fieldNames.indexOf( thisFieldName ) );
          // Positions of the field and its group in the template-ordered arrays.
          int fieldIdx = FPUtil.indexOf( thisFieldName, mFieldNames );
          int groupIdx = FPUtil.indexOf( thisGroupName, mGroupNames );
          // The first entry never flushes, since nothing is buffered yet.
          if( i != 0 )
          {
            boolean isSameGroupAsCurrent = thisGroupName.equals( previousProcessingGroupName );
            boolean isThisGroupProcessed = mProcessed[groupIdx] == true;
            boolean isThisFieldProcessed = ( mIndexes[fieldIdx] != -1 );
            // If same group as previous
            //    (i)   this field has been filled     --> need to process
            //    (ii)  others                         --> do nothing
            // If different group as previous
            //    (i)   this field has processed       --> need to process
            //    (ii)  so as isThisGroupProcessed     --> need to process  eg. 2-1
            //    (iii) others                         --> do nothing
            if( isThisFieldProcessed || ( isThisGroupProcessed && !isSameGroupAsCurrent ) )
            {
              // Flushes the batch before buffering this entry, which then opens the next batch.
              copyData( newDataTable, dataTable );
              previousProcessingGroupName = null;
            }
          }

          previousProcessingGroupName = thisGroupName;
          // The current entry is buffered under its field, and its group is marked as present in
          // the batch.
          mProcessed[groupIdx] = true;
          mIndexes[fieldIdx] = i;
        }
        //end field loop
      }
      catch( Exception exc )
      {
        Logger.log( exc );
      }
      finally
      {
        // Runs even after an exception so the last batch is always written out.
        copyData( newDataTable, dataTable );
      }
      return newDataTable;
    }
  }
}
