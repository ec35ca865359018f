/*
 * Custom ConstraintLayout that inflates the view_headline_content layout into itself and keeps
 * references to its topic, name and description text, title info background, thumbnail image and
 * topic group for later use.
 */
package com.belvodex.kktv.ui.adapter.feature;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belvodex.kktv.R;

public class HeadLineContentView extends ConstraintLayout {
    private TextView topicText, nameText, descriptionText;
    private View titleInfoBackground;
    private ImageView thumbnailImage;
    private View topicGroup;
    private int colorIndex = 0;
    private ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    public HeadLineContentView(Context context, AttributeSet attrs) {
        // Delegates with defStyleAttr 0, so no default style attribute is applied.
        this(context, attrs, 0);
    }

    public HeadLineContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // attachToRoot is true, so the inflated views become children of this layout, and the
        // findViewById lookups below search this layout's own children.
        LayoutInflater.from(context).inflate(R.layout.view_headline_content, this, true);

        topicText = findViewById(R.id.text_topic);
        nameText = findViewById(R.id.text_name);
        descriptionText = findViewById(R.id.text_description);
        titleInfoBackground = findViewById(R.id.view_title_info_background);
        thumbnailImage = findViewById(R.id.image_thumbnail);
        topicGroup = findViewById(R.id.group_topic);
    }
}
