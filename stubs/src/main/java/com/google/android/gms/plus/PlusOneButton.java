// Stand-in for Google Play services' +1 button (not available from Maven Central).
// A plain button: a tap opens the +1 page for the url, for the request code given to initialize.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class PlusOneButton extends Button {

    private String url;
    private int requestCode;
    private int size;
    private int annotation;

    public PlusOneButton(Context context) {
        super(context);
        setText("+1");
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
    }

    public void initialize(String url, int requestCode) {
        this.url = url;
        this.requestCode = requestCode;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).startActivityForResult(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(PlusOneButton.this.url)), PlusOneButton.this.requestCode);
            }
        });
    }

    /**
     * Size and annotation are only stored here, unlike the real +1 button, where they set its
     * look.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public void setAnnotation(int annotation) {
        this.annotation = annotation;
    }
}
