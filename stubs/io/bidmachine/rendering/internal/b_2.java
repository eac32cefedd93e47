// Stand-in for the BidMachine rendering SDK's element view (b_2): an element's layout params,
// which carry its name, and its view.
package io.bidmachine.rendering.internal;

import android.view.View;

import io.bidmachine.rendering.model.ElementLayoutParams;

public class b_2 {
    private final ElementLayoutParams params;
    private final View view;

    public b_2(ElementLayoutParams params, View view) {
        this.params = params;
        this.view = view;
    }

    public ElementLayoutParams g() { return params; }
    public View i() { return view; }
}
