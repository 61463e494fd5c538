/*
 * Binds Java classes to Saxon extension functions, one function per public static method name,
 * with all overloads of that name grouped together. bindClasses scans the stylesheet text for
 * extension namespace URIs, loads each named class and registers one definition per method name.
 * At call time the arguments are materialized, choose scores each overload of the same arity with
 * fit, toJava converts each argument to its parameter type, and the method is invoked
 * reflectively. toXPath then maps the result back into an XPath value. The bound set is supplied
 * by the caller and shared across calls, so each class is registered once per set.
 */
package oracle.xdo.common.xml;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Binds the Java extension namespaces of a stylesheet ("http://www.oracle.com/XSL/Transform/java/"
 * followed by a class name, as the xdoxslt: prefix of the templates) to the public static methods
 * of that class: each method name becomes an integrated extension function of the processor.
 * Arguments are converted to the Java parameter types as XPath 1.0 would (string value, number,
 * boolean of the first item, DOM nodes); an array result becomes a sequence of its items. Java
 * objects that have no XPath form travel through the
 * stylesheet wrapped and come back unchanged.
 */
class JavaExtensionFunction extends ExtensionFunctionDefinition
{
  static final String JAVA_NAMESPACE = "http://www.oracle.com/XSL/Transform/java/";

  private static final Pattern JAVA_NAMESPACE_DECL =
    Pattern.compile("[\"']" + Pattern.quote(JAVA_NAMESPACE) + "([\\w.$]+)[\"']");

  private final StructuredQName mName;
  private final Method[]        mMethods;
  /**
   * The fewest and most parameters among the overloads; Saxon accepts any call within this range,
   * but choose then requires an exact count. With overloads of 1 and 3 parameters, a 2-argument
   * call passes Saxon's check and fails in call.
   */
  private final int             mMinArgs;
  private final int             mMaxArgs;

  private JavaExtensionFunction(String namespace, String name, List<Method> methods)
  {
    mName = new StructuredQName("", namespace, name);
    mMethods = methods.toArray(new Method[methods.size()]);
    // a fixed order, so that equally good overloads are chosen the same way on every run
    Arrays.sort(mMethods, Comparator.comparing(Method::toString));
    // Each list in byName holds at least one method, so min is always replaced by a real count.
    int min = Integer.MAX_VALUE, max = 0;
    for (Method m : mMethods)
    {
      min = Math.min(min, m.getParameterCount());
      max = Math.max(max, m.getParameterCount());
    }
    mMinArgs = min;
    mMaxArgs = max;
  }

  /**
   * Registers the functions of every Java extension class the stylesheet text declares and that
   * is on the class path; classes already in bound are skipped.
   */
  static void bindClasses(Processor processor, Set<String> bound, CharSequence xsl)
  {
    Matcher m = JAVA_NAMESPACE_DECL.matcher(xsl);
    while (m.find())
    {
      String className = m.group(1);
      // Set.add returns false for a name already present, so a class declared twice, or bound
      // earlier through the same set, is not registered again.
      if (!bound.add(className))
        continue;
      Class<?> cls;
      try
      {
        cls = Class.forName(className);
      }
      catch (Throwable t)
      {
        continue; // calls into this namespace are reported by the stylesheet compiler
      }
      // getMethods returns only public methods, inherited ones included; the TreeMap registers the
      // names in sorted order.
      Map<String, List<Method>> byName = new TreeMap<String, List<Method>>();
      for (Method method : cls.getMethods())
      {
        if (Modifier.isStatic(method.getModifiers()))
          byName.computeIfAbsent(method.getName(), k -> new ArrayList<Method>()).add(method);
      }
      for (Map.Entry<String, List<Method>> e : byName.entrySet())
        processor.registerExtensionFunction(
          new JavaExtensionFunction(JAVA_NAMESPACE + className, e.getKey(), e.getValue()));
    }
  }

  public StructuredQName getFunctionQName()
  {
    return mName;
  }

  public int getMinimumNumberOfArguments()
  {
    return mMinArgs;
  }

  public int getMaximumNumberOfArguments()
  {
    return mMaxArgs;
  }

  public SequenceType[] getArgumentTypes()
  {
    // Every position accepts any sequence, so Saxon converts nothing itself; all conversion
    // happens in fit and toJava.
    SequenceType[] types = new SequenceType[mMaxArgs];
    Arrays.fill(types, SequenceType.ANY_SEQUENCE);
    return types;
  }

  public SequenceType getResultType(SequenceType[] suppliedArgumentTypes)
  {
    return SequenceType.ANY_SEQUENCE;
  }

  /**
   * The functions keep state (variables, counters), so calls must not be moved or dropped.
   */
  public boolean hasSideEffects()
  {
    return true;
  }

  public ExtensionFunctionCall makeCallExpression()
  {
    return new ExtensionFunctionCall()
    {
      public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException
      {
        GroundedValue[] args = new GroundedValue[arguments.length];
        // Materializing lets fit and toJava read each argument by index more than once.
        for (int i = 0; i < args.length; i++)
          args[i] = arguments[i].materialize();
        Method method = choose(args);
        if (method == null)
          throw new XPathException("No method " + mName.getLocalPart() + " with " + args.length
                                   + " suitable arguments in " + mName.getURI());
        Class<?>[] types = method.getParameterTypes();
        // choose matches the parameter count exactly, so types has one entry per argument.
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++)
          values[i] = toJava(args[i], types[i]);
        try
        {
          return toXPath(method.invoke(null, values), context.getConfiguration());
        }
        catch (InvocationTargetException e)
        {
          // The exception thrown by the Java method itself is unwrapped, so its message reaches
          // the XPath error.
          Throwable cause = e.getCause();
          throw new XPathException(mName.getLocalPart() + ": " + cause, cause);
        }
        catch (IllegalAccessException e)
        {
          throw new XPathException(e);
        }
      }
    };
  }

  /**
   * The overload of this arity whose parameter types fit the arguments best.
   */
  private Method choose(GroundedValue[] args)
  {
    Method best = null;
    // A rejected overload scores -1, which never beats this start, so a method with any unfit
    // parameter is never chosen. The strict comparison keeps the earliest of equal scores in the
    // sorted order. For example, a string argument scores 2 against f(String) and 1 against
    // f(double), so f(String) wins.
    int bestScore = -1;
    for (Method m : mMethods)
    {
      if (m.getParameterCount() != args.length)
        continue;
      int score = 0;
      Class<?>[] types = m.getParameterTypes();
      // Scanning stops at the first parameter that does not fit.
      for (int i = 0; i < args.length && score >= 0; i++)
      {
        int s = fit(args[i], types[i]);
        score = s < 0 ? -1 : score + s;
      }
      if (score > bestScore)
      {
        best = m;
        bestScore = score;
      }
    }
    return best;
  }

  /**
   * How well an argument fits a parameter type: -1 not at all, 1 by conversion, 2 naturally,
   * 3 for a wrapped Java object of that type and for nodes given to a node list (which takes them
   * all, where a string takes the first).
   */
  private static int fit(GroundedValue arg, Class<?> type)
  {
    // For most types only the first item decides; an empty sequence has no first item and is seen
    // as null here.
    Item first = arg.getLength() > 0 ? arg.itemAt(0) : null;
    if (first instanceof ObjectValue)
    {
      Object o = ((ObjectValue<?>) first).getObject();
      // A wrapped object scores 3 for its own type or a supertype, 2 for a plain Object parameter,
      // and -1 otherwise.
      return type.isInstance(o) ? 3 : (type == Object.class ? 2 : -1);
    }
    if (type == String.class || type == CharSequence.class)
      return first instanceof StringValue || (first instanceof NodeInfo && arg.getLength() == 1) ? 2 : 1;
    if (isNumber(type))
      return first instanceof NumericValue ? 2 : 1;
    if (type == boolean.class || type == Boolean.class)
      return first instanceof BooleanValue ? 2 : 1;
    if (type == NodeList.class)
      return allNodes(arg) ? 3 : -1;
    // An empty sequence fits a Node parameter and is passed as null.
    if (Node.class.isAssignableFrom(type))
      return first == null || first instanceof NodeInfo ? 2 : -1;
    if (type == Object.class)
      return 1;
    return -1;
  }

  private static boolean isNumber(Class<?> type)
  {
    return type == double.class || type == Double.class || type == float.class || type == Float.class
      || type == int.class || type == Integer.class || type == long.class || type == Long.class
      || type == short.class || type == Short.class || type == BigDecimal.class || type == Number.class;
  }

  private static boolean allNodes(GroundedValue arg)
  {
    for (int i = 0; i < arg.getLength(); i++)
      if (!(arg.itemAt(i) instanceof NodeInfo))
        return false;
    return true;
  }

  private static Object toJava(GroundedValue arg, Class<?> type) throws XPathException
  {
    Item first = arg.getLength() > 0 ? arg.itemAt(0) : null;
    if (first instanceof ObjectValue)
      return ((ObjectValue<?>) first).getObject();
    // An empty sequence becomes the empty string, not null.
    if (type == String.class || type == CharSequence.class)
      return first == null ? "" : first.getStringValue();
    // Any first item that is not a boolean uses the effective boolean value of the whole sequence,
    // so a non-empty node sequence gives true and a single empty string gives false.
    if (type == boolean.class || type == Boolean.class)
      return first instanceof BooleanValue ? ((BooleanValue) first).getBooleanValue()
                                           : arg.effectiveBooleanValue();
    if (isNumber(type))
      return toNumber(first, type);
    if (type == NodeList.class)
      return new WrappedNodeList(arg);
    if (Node.class.isAssignableFrom(type))
      return first == null ? null : NodeOverNodeInfo.wrap((NodeInfo) first);
    // Object: the natural Java form
    if (first == null)
      return null;
    if (first instanceof NodeInfo)
      return NodeOverNodeInfo.wrap((NodeInfo) first);
    if (first instanceof BooleanValue)
      return ((BooleanValue) first).getBooleanValue();
    if (first instanceof NumericValue)
      return ((NumericValue) first).getDoubleValue();
    return first.getStringValue();
  }

  /**
   * The XPath number() of the item, as the parameter's type; a text that is no number gives NaN
   * (0 for whole-number types).
   */
  private static Object toNumber(Item item, Class<?> type)
  {
    double d = Double.NaN;
    BigDecimal dec = null;
    if (item instanceof NumericValue)
    {
      d = ((NumericValue) item).getDoubleValue();
    }
    else if (item != null)
    {
      String s = item.getStringValue().trim();
      try
      {
        // BigDecimal is tried first so that decimal text keeps its exact digits for a BigDecimal
        // parameter. Double.parseDouble is the fallback for text such as "Infinity" that
        // BigDecimal rejects.
        dec = new BigDecimal(s);
        d = dec.doubleValue();
      }
      catch (NumberFormatException e)
      {
        try
        {
          d = Double.parseDouble(s);
        }
        catch (NumberFormatException e2)
        {
          // NaN
        }
      }
    }
    if (type == BigDecimal.class)
    {
      // A numeric item or a parsed infinity reaches here without dec; a finite double is converted
      // with valueOf, while NaN or infinity gives null.
      if (dec == null && !Double.isNaN(d) && !Double.isInfinite(d))
        dec = BigDecimal.valueOf(d);
      return dec;
    }
    // The Java cast truncates toward zero and maps NaN to 0, so "12.7" gives 12, "-12.7" gives -12
    // and "abc" gives 0. Values beyond the int range clamp to its bounds.
    if (type == int.class || type == Integer.class)
      return (int) d;
    if (type == long.class || type == Long.class)
      return (long) d;
    if (type == short.class || type == Short.class)
      return (short) d;
    if (type == float.class || type == Float.class)
      return (float) d;
    return d;
  }

  private static Sequence toXPath(Object value, Configuration config) throws XPathException
  {
    if (value == null)
      return EmptySequence.getInstance();
    // A Character becomes a one-character string.
    if (value instanceof String || value instanceof Character)
      return new StringValue(value.toString());
    if (value instanceof Boolean)
      return BooleanValue.get((Boolean) value);
    // All Java integer wrappers become xs:integer values through their long value.
    if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
      return Int64Value.makeIntegerValue(((Number) value).longValue());
    if (value instanceof Double || value instanceof Float)
      return new DoubleValue(((Number) value).doubleValue());
    if (value instanceof BigDecimal)
      return new BigDecimalValue((BigDecimal) value);
    if (value instanceof BigInteger)
      return IntegerValue.makeIntegerValue((BigInteger) value);
    // Each element is converted and only the first item of its result is kept. Null elements
    // convert to the empty sequence, whose head is null, so they are dropped: {"a", null, "b"}
    // gives ("a", "b").
    if (value instanceof Object[])
    {
      List<Item> items = new ArrayList<Item>();
      for (Object o : (Object[]) value)
      {
        Item item = ((GroundedValue) toXPath(o, config)).head();
        if (item != null)
          items.add(item);
      }
      return new SequenceExtent.Of<Item>(items);
    }
    // A fragment is replaced by its children, so the fragment node itself never appears in the
    // result.
    if (value instanceof DocumentFragment)
      value = ((Node) value).getChildNodes();
    if (value instanceof Node)
      return toNodeInfo((Node) value, config);
    if (value instanceof NodeList)
    {
      NodeList list = (NodeList) value;
      List<Item> items = new ArrayList<Item>(list.getLength());
      for (int i = 0; i < list.getLength(); i++)
        items.add(toNodeInfo(list.item(i), config));
      return new SequenceExtent.Of<Item>(items);
    }
    if (value instanceof Object[])
    {
      List<Item> items = new ArrayList<Item>();
      for (Object o : (Object[]) value)
      {
        GroundedValue v = toXPath(o, config).materialize();
        for (int i = 0; i < v.getLength(); i++)
          items.add(v.itemAt(i));
      }
      return new SequenceExtent.Of<Item>(items);
    }
    // Objects with no XPath form are wrapped; fit scores them 3 when they are passed back to a
    // parameter of their type.
    return new ObjectValue<Object>(value);
  }

  private static NodeInfo toNodeInfo(Node node, Configuration config)
  {
    // A node that came from XPath is unwrapped to its original NodeInfo, which keeps node
    // identity. Any other DOM node gets a new DocumentWrapper over its document.
    if (node instanceof NodeOverNodeInfo)
      return ((NodeOverNodeInfo) node).getUnderlyingNodeInfo();
    Document doc = node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
    return new DocumentWrapper(doc, doc.getBaseURI(), config).wrap(node);
  }

  /**
   * The nodes of an argument as a DOM NodeList.
   */
  private static class WrappedNodeList implements NodeList
  {
    /**
     * fit only selects a NodeList parameter when every item is a node, so the cast in item holds.
     */
    private final GroundedValue mNodes;

    WrappedNodeList(GroundedValue nodes)
    {
      mNodes = nodes;
    }

    public Node item(int index)
    {
      // Indexes outside the list return null, as the DOM NodeList contract requires.
      return index >= 0 && index < mNodes.getLength()
             ? NodeOverNodeInfo.wrap((NodeInfo) mNodes.itemAt(index)) : null;
    }

    public int getLength()
    {
      return mNodes.getLength();
    }
  }
}
