/*
 * Shows a fixed info icon with text supplied by the caller. Tapping the close button or the text
 * dismisses the dialog. The OK key is disabled, while the back key still closes the dialog through
 * the base class.
 */
package com.quabefen.spacecat.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;

public class InfoDialog extends InGameDialog {
    private String mText;

    public InfoDialog(SpaceCatActivity activity,
            final InGameDialogListener controller, String text) {
        super(activity, controller, R.layout.tutorial_dialog);
        mText = text;
    }

    @Override
    protected int[] getOptionViewIds() {
        return new int[0];
    }

    @Override
    public void onClick(View src) {
        dismiss();
    }

    /**
     * Without this override, the base class would dismiss the dialog, since no option views are
     * listed.
     */
    @Override
    public void onOkPressed() {
        //Do nothing. Don't let onClick react
    }

    @Override
    protected void prepareDialog(View rootView) {
        rootView.findViewById(R.id.mnu_tutorial_close).setOnClickListener(this);
        rootView.findViewById(R.id.tutorial_text).setOnClickListener(this);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.tutorial_icon);
        imageView.setImageResource(R.drawable.menu_info);

        TextView description = (TextView) rootView.findViewById(R.id.tutorial_text);
        description.setText(mText);
    }
}
