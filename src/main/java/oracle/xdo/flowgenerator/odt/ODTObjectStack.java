/*
 * A stack of open table objects that also carries the paragraph, table and list renderers for
 * those objects to use. It tracks the element just below the top as the parent: push records the
 * current top before pushing, and pop recomputes it.
 */
package oracle.xdo.flowgenerator.odt;

import java.util.Stack;

import oracle.xdo.flowgenerator.odt.table.TableRender;

public  class ODTObjectStack extends Stack {
        private ParagraphRender mParaRender;
        private TableRender mTableRender;
        private ListRender  mListRender;

        private Object mParent = null;

        public ODTObjectStack(ParagraphRender pr, TableRender tr, ListRender lr) {
                mParaRender = pr;
                mTableRender = tr;
                mListRender = lr;
        }

        public ParagraphRender getParagraphRender() {
                return mParaRender;
        }

        public TableRender getTableRender() {
                return mTableRender;
        }

        public ListRender getListRender() {
                return mListRender;
        }

        public Object push(Object obj) {
                if(!super.empty()) {
                        mParent = super.peek();
                }

                return super.push(obj);
        }

        /**
         * Returns null on an empty stack instead of throwing. Example: three elements popped to
         * two leaves elementAt(0) as parent; one or none leaves null.
         */
        public Object pop() {
                Object o = null;
                if(!super.empty()) {
                        o = super.pop();
                }
                if(super.size() > 1) {
                        mParent = super.elementAt(super.size() - 2);
                }else {
                        mParent = null;
                }
                return o;
        }

        public Object getParent() {
                return mParent;
        }

    }
