/*
 * Keeps a stack of ElementModel entries in an XDOVector, where pop(item) removes that entry and
 * everything above it.
 */
package oracle.xdo.common.xml.flatten;

import oracle.xdo.common.util.XDOVector;

// -- simulated stack
class ItemStack
{
  XDOVector stack;

  public ItemStack()
  {
    stack = new XDOVector();
  }

  public void push(ElementModel item)
  {
    stack.addElement(item);
  }

  public void pop(ElementModel item)
  {
    int i, n=stack.size();
    // The search goes top-down by identity; nothing happens when the item is absent.
    for ( i=(n-1); i>=0; i--)
    {
      if (stack.elementAt(i) == item)
      {
        for (int j=(n-1); j>=i; j--)
          stack.removeElementAt(j);
        return;
      }
    }
  }

  public ElementModel getCurrentItem()
  {
    int n=stack.size();
    if (n > 0)
    {
      return (ElementModel)stack.lastElement();
    }
    return null;
  }
}
