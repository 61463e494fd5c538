/*
 * A SAX filter that separates XSL code from plain result content before it reaches the downstream
 * handler. Some elements go straight through: xsl: elements, anything under an
 * xml:space="preserve" element below the root, FO structure elements, content inside xsl:variable,
 * and elements with dynamic attributes. Runs of other elements, text and processing instructions
 * are buffered in _currentOpt instead. When a buffered run meets forwarded content,
 * sendOptStartElement stores the run as a new section in _opts and forwards a "_N" placeholder
 * element in its place. _optStack remembers each placeholder's section index and level so that
 * sendOptEndElement can close it at the right depth, and XSLTMerger later expands the
 * placeholders.
 */
package oracle.xdo.common.xml;

import java.util.Stack;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xml.parser.v2.SAXAttrList;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

/**
 * XSLTOptimizer Class
 * XSLT code optimization class to allow XML merge into XSLT
 * <br>Optimization is archived by coping the original XSL code into a 
 * a internal buffer and sending special semantics tag which can be handled
 * by the next phase (Merger).  The merge operation is quite straight feward
 * and can be done by XML toolkits.
 * @see XSLTMerger
 */
public class XSLTOptimizer extends XSLTHandler
{
  /**
   * True when the last element event was forwarded directly; text, whitespace and processing
   * instructions follow the same route.
   */
  protected boolean             _isXSL = true;
  /**
   * Level of the element carrying xml:space="preserve", or -1 when there is none.
   */
  protected int                 _preserveSpace = -1;

  protected Vector              _currentOpt  = new Vector(50);
  protected int                 _lastOptLevel = -1;
  protected int                 _currentLevel = 0;
  protected AttributeList       EMPTY_ATTRIBUTE_LIST = new SAXAttrList(0);
  /**
   * The level is pushed after the index, so it is on top and is popped first.
   */
  protected Stack               _optStack = new Stack(); // Stack of (section index, level) pairs
  protected boolean             _inRoot = false;

  /**
   * Holds "name,level" keys of elements forwarded for their dynamic attributes, so that their end
   * tags are forwarded too.
   */
  protected Vector              _dynAttrElements = new Vector(10);

  /**
   * Nesting depth of xsl:variable; inside one, nothing is buffered.
   */
  protected int                 _variableDepth = 0;


  protected final static String XSL_VARIABLE = "xsl:variable";
  protected final static String XSL_TEXT = "xsl:text";
  protected final static String ATTR_DISABLE_ESC = "disable-output-escaping";


  public XSLTOptimizer( DocumentHandler handler )
  {
    this(handler, new XSLTSectionCollection());
  }
  /**
   * Create XSLTOptimizer
   */
  public XSLTOptimizer( DocumentHandler handler, XSLTSectionCollection opts )
  {
    super( handler, opts );
  } 

  // FO structure elements that are kept out of the data merge process
  private final static String FO_ROOT = "fo:root";
  private final static String FO_LAYOUT_MASTER_SET = "fo:layout-master-set";
  private final static String FO_PAGE_SEQUENCE = "fo:page-sequence";
  private final static String FO_SIMPLE_PAGE_MASTER = "fo:simple-page-master";
  private final static String FO_PAGE_SEQUENCE_MASTER = "fo:page-sequence-master";
  private final static String FO_CONDITIONAL_PAGE_MASTER_REFERENCE = "fo:conditional-page-master-reference";
  
  // needKeep() - return true, if keep out of data merge process
  //
  private final static boolean needKeep(String tagName)
  {
    if( FO_ROOT.equals(tagName) ) return true;
    if( FO_LAYOUT_MASTER_SET.equals(tagName) ) return true;
    if( FO_PAGE_SEQUENCE.equals(tagName) ) return true;
    if( FO_SIMPLE_PAGE_MASTER.equals(tagName) ) return true;
    if( FO_PAGE_SEQUENCE_MASTER.equals(tagName) ) return true;
    if( FO_CONDITIONAL_PAGE_MASTER_REFERENCE.equals(tagName) ) return true;
    
    return false;
  }

  public void startElement( String qName, AttributeList attributelist )
    throws SAXException
  {
    final String name = qName.intern();
    // The check against -1 records only the outermost preserve element.
    if( (_preserveSpace < 0) && "preserve".equals(attributelist.getValue("xml:space")) )
    {
      _preserveSpace = _currentLevel;
    }

    // The > 0 test ignores a preserve on the root itself; a preserve on an element at level 2
    // makes every descendant count as XSL until that element ends.
    boolean isXSL = name.startsWith("xsl:") || _preserveSpace > 0;
    // Send optimized section if signature xsl: is changed (optimized->
    //
    if( isXSL ) 
    {
      // When switching from buffered content to XSL, the placeholder is left open; endElement
      // closes it once the level drops below the level pushed with it.
      if( !_isXSL ) sendOptStartElement( false );

      if( XSL_VARIABLE.equals( name) ) _variableDepth++; 
      if( XSL_TEXT.equals( name )  )
      {
        for( int i=0; i < attributelist.getLength(); i++ )
        {
          if( ATTR_DISABLE_ESC.equals( attributelist.getName(i) ) &&
              "yes".equalsIgnoreCase(attributelist.getValue(i) ) )
          {
            // Any xsl:text with disable-output-escaping equal to "yes", in any letter case, aborts
            // the parse.
            throw new SAXException( "Invalid XSL: xsl:text with character escaping dsiabled" );
          }      
        }
      }
      _handler.startElement( name, attributelist ); 
    }
    else if( needKeep(name) )
    {
      // The buffer is flushed and closed first, so FO structure is never inside a placeholder.
      sendOptStartElement( true );
      _handler.startElement( name, attributelist ); 
      _inRoot = name.equals(FO_ROOT);
      isXSL = true;
    }
    else
    {
      // Send as is inside variable (do not optimize for variable)
      //
      if( _variableDepth > 0 ) 
      {
        _handler.startElement( name, attributelist ); 
        isXSL = true;
      }
      // Has dynamic attributes{} or xsl
      else if( hasDynAttributes( attributelist ) ) 
      { 
        sendOptStartElement( true );
        _handler.startElement( name, attributelist ); 
        // The key uses the level before the increment, e.g. "fo:block,3"; endElement decrements
        // first, so it builds the same key.
        _dynAttrElements.addElement( name+","+_currentLevel );
        isXSL = true;
      }
      else // XML data
      {
        _currentOpt.addElement(new XSLTHandler.SEEntry(name, attributelist));
      }
    }

    _isXSL = isXSL;

    _currentLevel++;
  }

  public void endElement(String qName) throws SAXException
  {
    final String name = qName.intern();
    boolean isXSL = name.startsWith("xsl:") || _preserveSpace > 0;
    _currentLevel--;

    if( _preserveSpace == _currentLevel ) _preserveSpace = -1;

    // Closes every placeholder opened deeper than the level just reached, but not while inside a
    // variable.
    if( _optStack.size() > 0 && _variableDepth == 0 && _currentLevel < ((Integer)_optStack.peek()).intValue() )
    {
      sendOptEndElement( true );
    }

    if( isXSL ) // XSL code
    {
      // An XSL end tag that follows buffered content flushes that content and closes its
      // placeholder at once.
      if( !_isXSL ) sendOptStartElement( true );
      if( _variableDepth > 0 && XSL_VARIABLE.equals( name ) ) _variableDepth--; 

      _handler.endElement(name);
    }
    else if( needKeep(name) )
    {
      sendOptStartElement( true );
      _handler.endElement( name ); 
      _inRoot = !name.equals(FO_ROOT);
      isXSL = true;
    }
    else
    {
      if( _variableDepth > 0 )
      {
        _handler.endElement(name);
        isXSL = true;
      }
      else
      {
        String key = name+","+_currentLevel;

        if( _dynAttrElements.contains(key)  )
        {
          sendOptStartElement( true );
          _handler.endElement( name );
          _dynAttrElements.removeElement( key );
        }
        else
          _currentOpt.addElement( new XSLTHandler.EEEntry( name ) );
      }
    }

    if( _currentLevel == 1 ) _inRoot = true;

    _isXSL = isXSL;
  }

  public void ignorableWhitespace(char ac[], int i, int j) throws SAXException
  { 
    // Ignorable whitespace is dropped rather than buffered while a run is buffering.
    if( _isXSL )
      _handler.ignorableWhitespace(ac, i, j); 
  }

  public void processingInstruction(String target, String data) 
    throws SAXException
  {
    if( _isXSL || _variableDepth > 0  )
    { 
      _handler.processingInstruction(target,data);
    }
    else
    {
      _currentOpt.addElement( new XSLTHandler.PIEntry(target, data));
    }
  }

  public void characters(char ac[], int i, int j) throws SAXException
  {
    if( _isXSL || _variableDepth > 0 )
      _handler.characters(ac, i, j);
    else
      _currentOpt.addElement( new XSLTHandler.CHEntry(ac,i,j) );
  }


  /**
   * Does nothing when the buffer is empty. The id is "_" plus the section count before adding, and
   * the index pushed is getStartSize()-1 after adding, so both name the new section.
   */
  private void sendOptStartElement(boolean close ) throws SAXException
  {
    // Store to section collection and send to handler
    //
    if( _currentOpt.size() > 0 )
    {
      String id = "_"+itos( _opts.getStartSize() );
      _opts.addStartSection( _currentOpt );
      _currentOpt = new Vector(50);
      _handler.startElement( id, EMPTY_ATTRIBUTE_LIST );      
      _optStack.push( new Integer(_opts.getStartSize()-1) /* Reference _opts */ ); 
      _optStack.push( new Integer(_currentLevel) );
      if( close ) sendOptEndElement( false );
    }
  }

  /**
   * Pops the level and then the index for each placeholder, and ends "_"+itos(index). With
   * closeup, it keeps going while the next level on the stack exceeds the current level. For
   * example, a stack of (0,1),(1,3) at level 2 closes only "_1".
   */
  private void sendOptEndElement( boolean closeup ) throws SAXException
  {
    int opt, lastOpt;

    do
    {
      // Each entry is a level pushed on top of its section index
      ((Integer) _optStack.pop()).intValue();
      opt = ((Integer) _optStack.pop()).intValue();
      lastOpt = -1;
      if( _optStack.size() > 0 ) lastOpt = ((Integer) _optStack.peek()).intValue();
      _handler.endElement( "_"+itos(opt) );
    }
    while( lastOpt > _currentLevel && _optStack.size() != 0 && closeup );
  }

  private final static boolean hasDynAttributes( AttributeList attrs )
  {
    int count = attrs.getLength();
    for( int i=0; i < count; i++ )
    {
      String attr = attrs.getValue(i);

      // If it has valid {XPATH}
      // The we have dynamic attribute because it has the
      // {FUNCTION()} around the attribute.
      if( attr.indexOf("{") < attr.indexOf("}") ) 
        return true;
      attr = attrs.getName(i);
      if( attr.startsWith("xsl:") )
        return true;
    }
    return false;
  }

  //
  // OUTPUT XPATH STATEMENT
  //
  private final static void outputXPath( AttributeList alist )
  {
    String select = alist.getValue( "select" );
    String test = alist.getValue( "test" );
    String groupBy = alist.getValue( "group-by" );

    if( select != null ) Logger.log( "select: " + select, Logger.ERROR );
    if( test != null ) Logger.log( "test: " + test, Logger.ERROR );
    if( groupBy !=null ) Logger.log( "group-by: " + groupBy, Logger.ERROR );
  }

  public static final void main( String arg[] )
    throws Exception
  {
  }
  
  
}
