/*
 * TextView subclass that only adds the constructors used from code and from layout inflation.
 */
package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MocoTextView extends TextView {

    public MocoTextView(Context context) {
        super(context);
    }

    public MocoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
