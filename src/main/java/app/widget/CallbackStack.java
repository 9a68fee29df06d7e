/*
 * Holds callbacks pushed with add. runAndClear calls i on each one in the Stack's iteration order,
 * oldest first, and then empties the stack. pop removes the newest entry.
 */
package app.widget;

import com.alipay.sdk.m.c0.e;

import java.util.Iterator;
import java.util.Stack;

public class CallbackStack {
    public Stack callbacks = new Stack<>();
    public void runAndClear() {
        if (isEmpty()) return;
        Iterator it = callbacks.iterator();
        while (it.hasNext()) {
            ((e) it.next()).i();
        }
        callbacks.clear();
    }
    public void add(e callback) {
        this.callbacks.push(callback);
    }
    public boolean isEmpty() {
        return this.callbacks.isEmpty();
    }
    public e pop() {
        return (e) this.callbacks.pop();
    }
}
