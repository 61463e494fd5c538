/*
 * A stack of ItemData for the current nesting level: push appends, pop cuts the stack back below a
 * given item, and getCurrentItem reads the top or null when empty.
 */
package oracle.xdo.template.fo.xml2xsd;

import oracle.xdo.common.util.XDOVector;

class ItemStack {
    XDOVector   stack;
    
    public ItemStack(){
        stack   = new XDOVector();
    }
    
    public void push(ItemData item){
        stack.addElement(item);
    }
    // Make sure you push first then pop.
    public void pop(ItemData item){
        // Searches from the top by identity; with A,B,C pushed, pop(B) leaves A, and an item never
        // pushed changes nothing.
        int n = stack.size();
        for(int i=n-1; i>=0; i--){
            if(stack.elementAt(i)==item){
                for(int j=n-1; j>=i; j--){
                    stack.removeElementAt(j);
                }
                return;
            }
        }
    }
    // Get the current level item.
    public ItemData getCurrentItem(){
        int n = stack.size();
        if(n>0){
            return (ItemData)(stack.lastElement());
        }
        return null;
    }
}
