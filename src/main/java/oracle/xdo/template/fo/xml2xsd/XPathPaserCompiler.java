package oracle.xdo.template.fo.xml2xsd;

import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.Vector;

import oracle.xdo.template.rtf.xpath.XPathParser;
import oracle.xdo.template.rtf.xpath2.ParseException;
import oracle.xdo.template.rtf.xpath2.Token;

/**
 * Compiles an XPath expression of a stylesheet against the data model: a descendant search
 * ".//NAME" or "//NAME" whose name the model places under exactly one path is replaced by that
 * path (relative to the context item, or absolute), so the expression selects the same nodes of
 * the data without searching. The result also holds the items a plain path reaches, which become
 * the context of the constructs inside a for-each.
 */
public class XPathPaserCompiler
{
    private DataModel       mModel;
    private PrintWriter     mLog;
    private TreeSet<String> mMissing = new TreeSet<String>();

    public XPathPaserCompiler(DataModel model){
        mModel = model;
    }

    public void setLog(PrintWriter log){
        mLog = log;
    }

    /**
     * The names of descendant searches that could not be placed under a single path.
     */
    public String[] getMissingItems(){
        return mMissing.toArray(new String[mMissing.size()]);
    }

    /**
     * Returns null for an empty expression (an attribute that is not there).
     */
    public CompilerObj parse(String xpath, XSLContext context) throws ParseException {
        if(xpath==null || xpath.trim().length()==0)
            return null;
        Token[] tokens = tokenize(xpath);
        ItemData    root    = mModel.getRootItem();
        ItemData[]  ctxItems = context.getCurrentItems();
        // With several context items there is no single "." to search from, so ".//NAME" is left
        // as written.
        ItemData    curr    = (ctxItems.length==1) ? ctxItems[0] : null;

        CompilerObj result = new CompilerObj(xpath);
        StringBuilder sb = new StringBuilder(xpath.length());
        int copied = 0;
        int depth  = 0;
        for(int i=0; i<tokens.length; i++){
            Token t = tokens[i];
            // Every token is recorded, whether or not its search is replaced.
            result.addObj(t);
            // depth counts the predicate brackets the current token is inside.
            if(t.kind==kind(XPathParser.LBRACKET))
                depth++;
            else if(t.kind==kind(XPathParser.RBRACKET))
                depth--;
            if(t.kind!=Token.SLASH_SLASH || i+1>=tokens.length || tokens[i+1].kind!=kind(XPathParser.NAME))
                continue;
            String name = tokens[i+1].image;
            int    from;
            String newPath;
            if(i>0 && tokens[i-1].kind==kind(XPathParser.DOT) && startsPath(tokens, i-1)){
                // ".//NAME": only where "." is the context item, not inside a predicate
                if(depth>0 || curr==null)
                    continue;
                from = i-1;
                AxisInfo axis = new AxisInfo(root, curr, Token.SLASH_SLASH, name, tokens[i-1].kind);
                // Only a path below the context counts: it starts with "./", or with "/" when the
                // context is the root.
                newPath = single(axis.process(), curr.isRoot() ? "/" : "./");
            }else if(startsPath(tokens, i)){
                from = i;
                AxisInfo axis = new AxisInfo(root, root, Token.SLASH_SLASH, name, Token.SLASH);
                newPath = single(axis.process(), "/");
            }else{
                continue;
            }
            if(newPath!=null){
                // beginColumn is 1-based, so minus one is the string index of the search.
                // endColumn, taken as an exclusive index, falls just after the name. For example,
                // ".//B" replaced by "./A/B" copies nothing before the search, and copied becomes
                // 4.
                sb.append(xpath, copied, tokens[from].beginColumn-1).append(newPath);
                copied = tokens[i+1].endColumn;
            }else{
                // A TreeSet keeps each name once, sorted.
                mMissing.add(name);
                if(mLog!=null)
                    mLog.println("  can't place '"+name+"' in '"+xpath+"' Ctx "+context);
            }
        }
        // copied stays 0 only when nothing was replaced; the text is then kept as given.
        if(copied>0){
            sb.append(xpath.substring(copied));
            result.setText(sb.toString());
        }
        // Tokenized again so the items follow the replaced paths.
        result.setItemData(reach(tokenize(result.toString()), ctxItems));
        return result;
    }

    private static Token[] tokenize(String xpath) throws ParseException {
        XPathParser parser = new XPathParser(new StringReader(xpath));
        try{
            parser.parse();
        }catch(oracle.xdo.template.rtf.xpath.ParseException e){
            throw new ParseException(e.getMessage(), e.currentToken);
        }
        Vector grammar = parser.getGrammar();
        Token[] tokens = new Token[grammar.size()];
        for(int i=0; i<tokens.length; i++)
            tokens[i] = new Token((oracle.xdo.template.rtf.xpath.Token)grammar.elementAt(i));
        return tokens;
    }

    private static int kind(int parserKind){
        return Token.toKind(parserKind);
    }

    /**
     * Whether the token at idx begins a path of its own, i.e. continues no step or filter
     * before it.
     */
    private static boolean startsPath(Token[] tokens, int idx){
        if(idx==0)
            return true;
        int k = tokens[idx-1].kind - Token.OFFSET;
        switch(k){
        // These tokens end an operand, so a following "/" or "//" continues it, as in "a//b",
        // "$v//b" or "f()//b".
        case XPathParser.RPAREN: case XPathParser.RBRACKET: case XPathParser.NAME: case XPathParser.DOT:
        case XPathParser.DOUBLE_DOT: case XPathParser.WILDCARD: case XPathParser.VARIABLE:
        case XPathParser.AT: case XPathParser.DOUBLE_COLON: case XPathParser.LITERAL: case XPathParser.NUMBER:
            return false;
        default:
            // After an operator, "(" or "," a new path starts, unless the previous token is a
            // slash itself.
            return tokens[idx-1].kind!=Token.SLASH && tokens[idx-1].kind!=Token.SLASH_SLASH;
        }
    }

    /**
     * The one path found that starts with prefix (the others are not below the context);
     * null when there is none or more than one.
     */
    private static String single(String[] paths, String prefix){
        String found = null;
        for(int i=0; paths!=null && i<paths.length; i++){
            // Paths that do not start with prefix are not below the context and are ignored.
            if(paths[i].startsWith(prefix)){
                if(found!=null)
                    return null;
                found = paths[i];
            }
        }
        return found;
    }

    /**
     * The items a plain path (names, ".", "..", "/" and predicates) reaches from the context
     * items; null for any other expression.
     */
    private ItemData[] reach(Token[] tokens, ItemData[] ctxItems){
        ArrayList<ItemData> items = new ArrayList<ItemData>();
        int i = 0;
        // A leading "/" starts from the root instead of the context items.
        if(tokens.length>0 && tokens[0].kind==Token.SLASH){
            items.add(mModel.getRootItem());
        }else{
            // "current-group()" is skipped: the context items already stand for the group, so
            // reaching starts at token 3.
            if(tokens.length>2 && "current-group".equals(tokens[0].image) && tokens[2].kind==kind(XPathParser.RPAREN))
                i = 3;
            for(int c=0; c<ctxItems.length; c++)
                items.add(ctxItems[c]);
        }
        int depth = 0;
        for(; i<tokens.length; i++){
            int k = tokens[i].kind;
            if(k==kind(XPathParser.LBRACKET)){
                depth++;
            }else if(k==kind(XPathParser.RBRACKET)){
                depth--;
            }else if(depth>0 || k==Token.SLASH || k==kind(XPathParser.DOT)){
                continue;
            }else if(k==kind(XPathParser.NAME) || k==kind(XPathParser.DOUBLE_DOT)){
                ArrayList<ItemData> next = new ArrayList<ItemData>();
                for(int n=0; n<items.size(); n++){
                    ItemData item = (k==kind(XPathParser.NAME)) ? items.get(n).getChild(tokens[i].image)
                                                                : items.get(n).getParent();
                    // Several context items can share a child or parent, so duplicates are
                    // dropped.
                    if(item!=null && !next.contains(item))
                        next.add(item);
                }
                items = next;
            }else{
                // Functions, "//", "@", operators and literals make the reached items unknown.
                return null;
            }
        }
        // May be empty when a name is under none of the items.
        return items.toArray(new ItemData[items.size()]);
    }
}
