package oracle.xdo.common.lang;

/**
 * Character with arbitrary information or state 
 *
 * <PRE>Example:
 * Source:
 * <body><p>Hello World</p></body>
 * 
 * Pseudo Char Sequence: 
 * [start body][start p][H][e][l][l][o]...[o]...[l][d][end p][end body]
 *
 *
 * </PRE>
 * 
 */
public class XDOChar 
{
    public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/common/lang/XDOChar.java /main/5 2008/09/26 14:01:33 user1 Exp $";

    /**
     * Multi-byte char
     */
    public char ch;
    /**
     * State/Info
     */
    public Object info;
    
    /**
     * Constructor
     * @param ch character
     * @param info
     */
    public XDOChar(char ch, Object info)
    {
        this.ch = ch;
        this.info = info;
    }

    /**
     * Compare char and info
     */
    public boolean equals( XDOChar obj )
    {
        // Overloads rather than overrides equals(Object), so hash-based collections and calls
        // through an Object reference do not use it. Throws if obj or this.info is null.
        return this.ch == obj.ch && this.info.equals(obj.info) ;
    }
}
