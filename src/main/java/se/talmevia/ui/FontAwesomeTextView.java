/*
 * A centered TextView that takes its typeface from the fonts/fontawesome-webfont.ttf asset,
 * obtained through FontManager. Each of the four constructors applies the same typeface and
 * gravity, so the view looks the same whether it is inflated from a layout or built in code.
 */
package se.talmevia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class FontAwesomeTextView extends TextView {

    public FontAwesomeTextView(Context context) {
        super(context);
        // Set after super, so the typeface and gravity replace any that were given in XML
        // attributes.
        setTypeface(FontManager.getTypeFace(context, "fonts/fontawesome-webfont.ttf"));
        setGravity(Gravity.CENTER);
    }

    public FontAwesomeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontManager.getTypeFace(context, "fonts/fontawesome-webfont.ttf"));
        setGravity(Gravity.CENTER);
    }

    public FontAwesomeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(FontManager.getTypeFace(context, "fonts/fontawesome-webfont.ttf"));
        setGravity(Gravity.CENTER);
    }

    public FontAwesomeTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setTypeface(FontManager.getTypeFace(context, "fonts/fontawesome-webfont.ttf"));
        setGravity(Gravity.CENTER);
    }
}
