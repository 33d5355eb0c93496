/*
 * Stand-in for the styled dialog library, which no registry serves: its Builder with the members
 * that the app calls, handing each on to material-dialogs' MaterialDialog.Builder. That dialog has
 * no coloured header, so the header colour tints the dialog's action buttons.
 */
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

public class MaterialStyledDialog {
    public static class Builder {
        private final MaterialDialog.Builder builder;

        public Builder(Context context) {
            builder = new MaterialDialog.Builder(context);
        }

        public Builder setIcon(int iconRes) {
            builder.iconRes(iconRes);
            return this;
        }

        public Builder setHeaderColor(int colorRes) {
            builder.positiveColorRes(colorRes).negativeColorRes(colorRes);
            return this;
        }

        public Builder setDescription(CharSequence description) {
            builder.content(description);
            return this;
        }

        public Builder setPositiveText(CharSequence text) {
            builder.positiveText(text);
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            builder.onPositive(callback);
            return this;
        }

        public Builder setNegativeText(CharSequence text) {
            builder.negativeText(text);
            return this;
        }

        public Builder onNegative(MaterialDialog.SingleButtonCallback callback) {
            builder.onNegative(callback);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            builder.cancelable(cancelable);
            return this;
        }

        public MaterialDialog show() {
            return builder.show();
        }
    }
}
