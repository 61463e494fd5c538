/*
 * A generic tree node: each node holds one data value, a link to its parent and an ordered,
 * growable list of children.
 */
package oracle.xdo.template.mobile.dms.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree that holds one data item and its ordered children.
 */
public class TreeNode<T>
{
  private final T mData;
  private TreeNode<T> mParent = null;
  private final List<TreeNode<T>> mChildren = new ArrayList<TreeNode<T>>();

  public TreeNode(T data)
  {
    mData = data;
  }

  public T getData()
  {
    return mData;
  }

  public TreeNode<T> getParent()
  {
    return mParent;
  }

  public List<TreeNode<T>> getChildren()
  {
    // The live list: children added through it directly skip addChild and keep a null parent.
    return mChildren;
  }

  /**
   * Sets the child's parent link before appending it and returns the child; duplicates are not
   * checked.
   */
  public TreeNode<T> addChild(TreeNode<T> child)
  {
    child.mParent = this;
    mChildren.add(child);
    return child;
  }

  public TreeNode<T> addChild(T data)
  {
    return addChild(new TreeNode<T>(data));
  }
}
