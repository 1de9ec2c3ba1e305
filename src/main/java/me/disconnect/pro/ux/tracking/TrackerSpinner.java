/*
 * A Spinner subclass that offers only the two constructors that code and XML inflation need, so
 * layouts can name it.
 */
package me.disconnect.pro.ux.tracking;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The spinner of the tracker layouts; it keeps the stock Spinner selection behaviour.
 */
public class TrackerSpinner extends Spinner {

    public TrackerSpinner(Context aContext) {
        super(aContext);
    }

    public TrackerSpinner(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
    }
}
