/*
 * Wraps one parsed formula tree and the evaluation context that holds its field bindings, so
 * callers can evaluate it per row, over a group or against a given value, filter rows with it, and
 * write it back out as formula XML. A handler either parses a formula element through
 * FormulaExpressionFactory into a new context or adopts an already built Expression and that
 * expression's context. Each per-row call binds the context's field variables at that row before
 * it reads the root's value, so fields and grids must be bound first. Serialization walks the tree
 * recursively and emits function, parameter, literal and field elements, the same element names
 * the factory reads.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.xdo.template.mobile.dms.formula.BaseDataGrid;
import oracle.xdo.template.mobile.dms.formula.DataField;
import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.ExpressionField;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Token;
import oracle.xdo.template.mobile.dms.formula.function.FunctionLibrary;
import org.w3c.dom.Element;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExpressionHandlerImpl implements ExpressionHandler
{
	private String mExpressionID = null;
	private XMLStreamWriter mXmlStreamWriter = null;
	private Expression mExpression = null;
	private ExpressionContext mExpressionContext = null;
	private EvaluationContext mEvalContext = null;
	private Element mExpressionRoot = null;
	List<DataField> mFieldDataList = new ArrayList<DataField>();
	boolean bNullsOrderFirst = false;
	boolean bIsMultivalued = false;
	private ExpressionField mExpressionField = null;
	
	/**
	 * Scans every child node and keeps overwriting the result, so it returns the last element
	 * child, or null when there is none; text and comment nodes are skipped.
	 */
	private Element getFirstChildElement( Element elem )
	{
		Element child = null;
		NodeList nodes = elem.getChildNodes();
		for( int i=0; i<nodes.getLength(); ++i )
		{
			Node node = nodes.item(i);
			if( node instanceof Element )
			{
				child = (Element)node;
			}
		}
		
		return child;
	}
	
	/**
	 * Construct an ExpressionHandlerImpl object given a root XML element which must be
	 * 
	 * <xs:element name="formula">
     * <xs:complexType>
     *		<xs:sequence>
     *			<xs:choice>
     *				<xs:group ref="all-functions"/>
     *				<xs:group ref="all-nonfunctions"/>
     *			</xs:choice>
     *		</xs:sequence>
     *		<xs:attribute name="dataType" type="dataType" use="required"/>
     *		<xs:attribute name="runningTotal" type="xs:boolean" use="required"/>
     *		<xs:attribute name="expressionText" type="xs:string"/>
     * </xs:complexType>
     * </xs:element>
     * 
	 * @param xptFormulaRoot
	 * @throws FormulaException
	 */
	public ExpressionHandlerImpl( Element xptFormulaRoot, ExpressionContext expressionContext ) throws FormulaException
	{
		mExpressionContext = expressionContext;
		// The context is built first because the factory registers each field reference into it
		// while it builds the tree two lines below.
		mEvalContext = new EvaluationContextImpl( xptFormulaRoot, expressionContext );
		// By the helper above, the root expression is the formula element's last element child.
		mExpressionRoot = getFirstChildElement(xptFormulaRoot);
		mExpression = FormulaExpressionFactory.instance().createExpressionNode(mEvalContext, mExpressionRoot);
	}
	
	/**
	 * Reuses the context already attached to the expression, so bindings made through this handler
	 * act on that context; no XML root is kept, so getExpressionRootElement returns null.
	 */
	public ExpressionHandlerImpl( Expression expression, ExpressionContext expressionContext )
	{
		mExpression = expression;
		mEvalContext = expression.getEvaluationContext();
		mExpressionContext = expressionContext;
	}
	
	/* (non-Javadoc)
	 * @see oracle.xdo.template.mobile.dms.formula.ExpressionHandler#getExpressionID()
	 */
	public String getExpressionID() 
	{
		return mExpressionID;
	}
	
	public Element getExpressionRootElement()
	{
		return mExpressionRoot;
	}
	
	public ExpressionContext getExpressionContext()
	{
		return mExpressionContext;
	}
	
	/**
	 * Writes a function element named from the node's token type and one parameter element per
	 * non-null child, recursing into non-terminal children so that XML nesting follows tree depth;
	 * a null child produces no parameter.
	 */
	void writeFunction( Expression expr ) throws XMLStreamException
	{
		Token.TYPE tokenType = expr.getTokenType();
		String funcName = mEvalContext.tokenTypeToFunctorName(tokenType);
		
		mXmlStreamWriter.writeStartElement("function");
		mXmlStreamWriter.writeAttribute("name",funcName);
		
		List<Expression> exprs = expr.getChildExpressions();
		Iterator<Expression> iter = exprs.iterator();
		while(iter.hasNext())
		{
			Expression childExpr = iter.next();
			if( childExpr != null )
			{
				mXmlStreamWriter.writeStartElement("parameter");
				if( childExpr.isTerminal() )
				{
					writeTerminal(childExpr);
				}
				else
				{
					writeFunction(childExpr);
				}
				mXmlStreamWriter.writeEndElement();
			}
		}
		
		//End function element
		mXmlStreamWriter.writeEndElement();
	}
	
	/**
	 * Constants become literal elements with a type attribute and non-constants become field
	 * elements; in both cases the terminal value is the element text.
	 */
	void writeTerminal(Expression expr) throws XMLStreamException
	{
		String terminalValue = expr.getTerminalValue();
		
		if( expr.isConstant() )
		{
			mXmlStreamWriter.writeStartElement("literal");
			Token.TYPE tokenType = expr.getTokenType(); 
			// Only number and date tokens change the type, so every other constant, booleans
			// included, is written as text.
			String typeName = "text";
			if( tokenType == Token.TYPE._N )
			{
				typeName = "number";
			}
			else if( tokenType == Token.TYPE._D )
			{
				typeName = "date";
			}
			mXmlStreamWriter.writeAttribute("type",typeName);
		}
		else
		{
			mXmlStreamWriter.writeStartElement("field");
		}
		
		mXmlStreamWriter.writeCharacters(terminalValue);
		mXmlStreamWriter.writeEndElement();
	}
	
	/**
	 * Rejects a null stream or a null expression with FormulaException, and wraps any StAX failure
	 * in one.
	 */
	public void toXptFormula(OutputStream xptFormulaOutput) throws FormulaException {
		if( xptFormulaOutput == null )
			throw new FormulaException("Output Stream is null!");
		
		if( mExpression == null )
			throw new FormulaException("Expression is null!");
		
		// Output is written only while no writer is held; the writer stays set after the first
		// call, so a later call on the same handler writes nothing.
		if( mXmlStreamWriter == null )
		{
			try{
				mXmlStreamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(new BufferedOutputStream(xptFormulaOutput),"UTF-8");
				
				mXmlStreamWriter.writeStartDocument("UTF-8","1.0");
				mXmlStreamWriter.writeStartElement("formula");
				// runningTotal is always written as false; expressionText comes from the context.
				mXmlStreamWriter.writeAttribute("runningTotal", "false");
				
				String expressionText = mEvalContext.getExpressionText();
				mXmlStreamWriter.writeAttribute("expressionText", expressionText);
				
				ExpressionContext.DATA_TYPE dataType = mExpression.getDataType();
				// The attribute is the lower-cased enum name, e.g. DATA_TYPE.NUMBER gives number;
				// a null type falls back to text.
				String type = ( dataType != null ) ? dataType.name().toLowerCase() : "text";
				
				mXmlStreamWriter.writeAttribute("dataType", type);
				
				// A bare terminal formula is written directly under formula, with no function
				// element around it.
				if(mExpression.isTerminal())
				{
					writeTerminal(mExpression);
				}
				else
				{
					writeFunction(mExpression);
				}
				
				//End formula element
				mXmlStreamWriter.writeEndElement();
				
				//End document
				mXmlStreamWriter.writeEndDocument();
				
				//Flush the stream writer
				mXmlStreamWriter.flush();
				
				mXmlStreamWriter.close();
			}
			catch( XMLStreamException e )
			{
				throw new FormulaException(e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see oracle.xdo.template.mobile.dms.formula.ExpressionHandler#getUsedVariables()
	 */
	public Set<String> getUsedVariables() {
		return mEvalContext.getUsedFields();
	}

	/* (non-Javadoc)
	 * @see oracle.xdo.template.mobile.dms.formula.ExpressionHandler#bindDataField(oracle.xdo.template.mobile.dms.formula.DataField)
	 */
	public ExpressionHandler bindDataField(DataField fd) throws FormulaException {
		mEvalContext.bindDataField(fd);
		return this;
	}

	/* (non-Javadoc)
	 * @see oracle.xdo.template.mobile.dms.formula.ExpressionHandler#evaluateOver(java.util.List)
	 */
	public Object evaluateOver(List<Integer> groupIndices) throws FormulaException {
		// The group indices go to the context before the tree is evaluated, and the root's value
		// is returned as is.
		mEvalContext.initializeOver(groupIndices);
		mExpression.evaluate();
		return mExpression.getValue();
	}
	
	/* (non-Javadoc)
	 * @see oracle.xdo.template.mobile.dms.formula.ExpressionHandler#evaluateAt(int)
	 */
	public String evaluateAt(int index) throws FormulaException {
		// Binds each field variable at the row, evaluates, and renders the value: null becomes the
		// empty string, a Date goes through the context's XSD date format, and anything else uses
		// toString.
		mEvalContext.bindFieldVariablesAt(index);
		// Evaluation is skipped only when the root is a terminal DateOperator; its value is read
		// straight after binding.
		if( !mExpression.isTerminal() || !(mExpression instanceof DateOperator))
			mExpression.evaluate();
		Object val = mExpression.getValue();
		if( val == null )
			return "";
		else if( val instanceof Date )
		{
			Date dt = (Date)val;
			return mEvalContext.dateToXsdDateString(dt);
		}
		else
			return val.toString();
	}
	
	/**
	 * Does the same binding and evaluation as evaluateAt but returns the raw value, null included.
	 */
	public Object getValue( int index ) throws FormulaException
	{
		mEvalContext.bindFieldVariablesAt(index);
		if( !mExpression.isTerminal() || !(mExpression instanceof DateOperator))
			mExpression.evaluate();
		return mExpression.getValue();
	}

	/* (non-Javadoc)
	 * @see oracle.xdo.template.mobile.dms.formula.ExpressionHandler#getExpression()
	 */
	public Expression getExpression() {
		return mExpression;
	}

	/* (non-Javadoc)
	 * @see oracle.xdo.template.mobile.dms.formula.ExpressionHandler#filterAt(int)
	 */
	public boolean filterAt(int index) throws FormulaException {
		mEvalContext.bindFieldVariablesAt(index);
		mExpression.evaluate();
		// The root must yield a Boolean or null, or the cast throws ClassCastException; null
		// counts as false.
		Boolean val = (Boolean)(mExpression.getValue());
		return Boolean.TRUE.equals(val);
	}

	/* (non-Javadoc)
	 * @see oracle.xdo.template.mobile.dms.formula.ExpressionHandler#isTOPN()
	 */
	public boolean isTOPN() {
		Token.TYPE type = mExpression.getTokenType();
		return( type == Token.TYPE.TOPN );
	}

	public boolean isBOTTOMN() {
		Token.TYPE type = mExpression.getTokenType();
		return( type == Token.TYPE.BOTTOMN );
	} 
	
	/* (non-Javadoc)
	 * @see oracle.xdo.template.mobile.dms.formula.ExpressionHandler#bindDataGrid(oracle.xdo.template.mobile.dms.formula.BaseDataGrid, int)
	 */
	public ExpressionHandler bindDataGrid(BaseDataGrid gd, int datumIndex) throws FormulaException {
		// TOPN and BOTTOMN are tested first and get a priority grid derived from gd; the cast
		// requires such roots to be analytic expressions. Other analytic roots and running
		// aggregates get gd directly, and any other root binds nothing.
		if( isTOPN() || isBOTTOMN() )
			((AnalyticFunctionExpression)mExpression).bindDataGrid(BaseDataGrid.createPriorityDataGrid(gd), datumIndex);
		else if( mExpression instanceof AnalyticFunctionExpression )
			((AnalyticFunctionExpression)mExpression).bindDataGrid(gd, datumIndex);
		else if( isRunningAggregate() )
			((RunningAggregateExpression)mExpression).bindDataGrid(gd, datumIndex);
		return this;
	}
	
	public boolean isRunningAggregate()
	{
		Token.TYPE funcType = mExpression.getTokenType();
		return FunctionLibrary.isRunningAggregate(funcType);
	}
	
	public boolean isTerminalExpression()
	{
		return mExpression.isTerminal();
	}
	
	/* (non-Javadoc)
	 * @see oracle.xdo.template.mobile.dms.formula.ExpressionHandler#setExpressionID(java.lang.String)
	 */
	public void setExpressionID( String expressionID )
	{
		mExpressionID = expressionID;
	}
	
	/*
	 * (non-Javadoc)
	 * @see oracle.xdo.template.mobile.dms.formula.ExpressionHandler#setNullsOrderFirst(boolean)
	 */
	public void setNullsOrderFirst( boolean isFirst )
	{
		bNullsOrderFirst = isFirst;
	}
	
	/*
	 * (non-Javadoc)
	 * @see oracle.xdo.template.mobile.dms.formula.ExpressionHandler#isNullsOrderFirst()
	 */
	public boolean isNullsOrderFirst()
	{
		return bNullsOrderFirst;
	}
	
	/*
	 * (non-Javadoc)
	 * @see oracle.xdo.template.mobile.dms.formula.ExpressionHandler#setMultivalued(boolean)
	 */
	public void setMultivalued( boolean isMultivalued )
	{
		bIsMultivalued = isMultivalued;
	}
	
	/*
	 * (non-Javadoc)
	 * @see oracle.xdo.template.mobile.dms.formula.ExpressionHandler#isMultivalued()
	 */
	public boolean isMultivalued()
	{
		return bIsMultivalued;
	}
	
	/**
	 * @see oracle.xdo.template.mobile.dms.formula.ExpressionHandler#getDataSetSize()
	 * @return
	 */
	public int getDataSetSize()
	{
		return mEvalContext.getDataSetSize();
	}
	
	/**
	 * @see oracle.xdo.template.mobile.dms.formula.ExpressionHandler#filterData(java.util.List)
	 * @param indices
	 * @return
	 */
	public List<Integer> filterData( List<Integer> indices )
	{
		//Only support filtering boolean expression
		
		List<Integer> result = indices;
		boolean success = true;
		// The input list is returned unchanged, as the same object, when the data set is empty or
		// the root is not BOOLEAN; otherwise a new list of matching rows is built.
		int rowCount = getDataSetSize();
		if( rowCount > 0 && mExpression.getDataType() == ExpressionContext.DATA_TYPE.BOOLEAN )
		{
			result = new ArrayList<Integer>();
			// A null list means every row from 0 to rowCount-1 is tested.
			if( indices == null )
			{
				for( int i=0; i<rowCount; ++i )
				{
					try
					{
						// A null expression value counts as not matching, so the row is left out.
						success = Boolean.TRUE.equals((Boolean)getValue(i));
					}
					catch( FormulaException e )
					{
						e.printStackTrace();
						// A row whose evaluation throws is printed and left out, and the scan goes
						// on.
						continue;
					}
					
					if( success )
						result.add(i);
				}
			}
			else
			{
				// Only the listed indices are tested, in list order, e.g. [2, 5, 7] with only row
				// 5 true gives [5].
				rowCount = indices.size();
				for( int i=0; i<rowCount; ++i )
				{
					int index = indices.get(i);
					try
					{
						success = Boolean.TRUE.equals((Boolean)getValue(index));
					}
					catch( FormulaException e )
					{
						e.printStackTrace();
						continue;
					}
					
					if( success )
						result.add(index);
				}
			}
			
		}
		return result;
	}

	/**
	 * The label is the formula text as the user typed it.
	 */
	public String getExpressionLabel()
	{
		return mEvalContext.getExpressionText();
	}

	public String getExpressionText()
	{
		return mEvalContext.getExpressionText();
	}

	/**
	 * Evaluates a boolean condition against a given left operand (a conditional format tests a
	 * cell value); any other expression is evaluated as it stands.
	 */
	public Object evaluateWith(Object value) throws FormulaException
	{
		// Only a non-terminal boolean root uses value as its left operand; any other root ignores
		// value and is evaluated as it stands.
		if( mExpression instanceof BooleanExpression && !mExpression.isTerminal() )
			return ((BooleanExpression)mExpression).evaluateWith(value);
		mExpression.evaluate();
		return mExpression.getValue();
	}

	/**
	 * A filter has an analytic part when a boolean expression holds an analytic function below
	 * its root, as in RANK(x) <= 3.
	 */
	public boolean hasAnalyticFilter()
	{
		return getAnalyticFilter() != null;
	}

	public AnalyticFunctionExpression getAnalyticFilter()
	{
		// Terminal and non-BOOLEAN roots never have an analytic filter.
		if( mExpression == null || mExpression.isTerminal()
			|| mExpression.getDataType() != ExpressionContext.DATA_TYPE.BOOLEAN )
			return null;
		return findAnalytic(mExpression);
	}

	/**
	 * Depth-first search in child order that returns the first analytic descendant; the node
	 * passed in is never tested itself. For AND(x > 1, RANK(y) <= 3) the first branch holds none,
	 * so the search returns RANK from the second.
	 */
	private static AnalyticFunctionExpression findAnalytic( Expression expr )
	{
		List<Expression> children = expr.getChildExpressions();
		if( children == null )
			return null;
		for( Expression child : children )
		{
			if( child == null )
				continue;
			if( child instanceof AnalyticFunctionExpression )
				return (AnalyticFunctionExpression)child;
			AnalyticFunctionExpression found = findAnalytic(child);
			if( found != null )
				return found;
		}
		return null;
	}

	public void setExpressionField( ExpressionField ef )
	{
		mExpressionField = ef;
	}

	public ExpressionField getExpressionField()
	{
		return mExpressionField;
	}
}
