/*
 * Builds the pieces used by the app's list and text-input dialogs. The two getDialogIconAdapter
 * overloads take a list of labels and a parallel icon array, turn every icon into a drawable of
 * one size, and pass them to IconAdapter, which draws each drawable to the left of its row's text.
 * setupRenameVideoDialog shows a dialog with a filtered file-name field and takes over its
 * positive button. The dialog then stays open until a name is accepted, and opens
 * showFileExistsDialog when the name is already taken.
 */
package com.drarimex.videodownloader.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.mikepenz.iconics.IconicsDrawable;

import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.Utility;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import java.io.File;
import java.util.List;

public class DialogFactory {

    /**
     * Row adapter whose imgs array must match the labels index for index; getView indexes it by
     * position, so a shorter array throws.
     */
    public static class IconAdapter extends ArrayAdapter<String> {
        private Drawable[] imgs;
        @SuppressLint("PrivateResource")
        IconAdapter(Activity context, TypedArray styledAttributes, List<String> arr, Drawable[] imgs)  {
            // The row layout is the listItemLayout resource of the styled attributes passed in, or 0
            // if that attribute is unset.
            super(context, styledAttributes.getResourceId(R.styleable.AlertDialog_listItemLayout, 0), arr);
            this.imgs = imgs;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);

            int padDp = 24;
            // Gap between the icon and the text: 24 dp converted to pixels for the current
            // display.
            int pad = Utility.getPxFromDp(parent.getContext(), padDp);

            TextView textView = view.findViewById(android.R.id.text1);
            textView.setCompoundDrawablePadding(pad);
            // setCompoundDrawables uses each drawable's own bounds instead of measuring it, which
            // is why the factories set bounds on the drawables they build.
            textView.setCompoundDrawables(imgs[position], null, null, null);
            return view;
        }
    }

    public static DialogFactory.IconAdapter getDialogIconAdapter(Activity context, List<String> arr, FontAwesome.Icon[] icons) {
        // Labels and icons are paired by index, so arrays of unequal length are rejected before
        // any drawable is built.
        if(arr.size()!=icons.length)
            throw new IllegalArgumentException("Sizes don't match");
        Drawable[] imgs = new Drawable[icons.length];

        int sizeDp = 26;
        int size = Utility.getPxFromDp(context, sizeDp);

        for(int i=0; i<icons.length; i++) {
            if(icons[i]!=null) {
                IconicsDrawable icon = new IconicsDrawable(context);
                icon.icon(icons[i]);
                icon.color(-9079435);
                icon.sizeDp(sizeDp);
                imgs[i] = icon;
            }
            else {
                // A null icon becomes a fully transparent square of the same size, so the text in
                // rows without an icon still lines up with the other rows.
                imgs[i] = new ColorDrawable(0);
                imgs[i].setBounds(0, 0, size, size);
            }
        }

        // The IconAdapter constructor reads the row layout id from this array, so it may be
        // recycled only after the adapter has been built.
        TypedArray a = context.obtainStyledAttributes(null, R.styleable.AlertDialog, R.attr.alertDialogStyle, 0);
        DialogFactory.IconAdapter adapter = new IconAdapter(context, a, arr, imgs);
        a.recycle();
        return adapter;
    }

    public static DialogFactory.IconAdapter getDialogIconAdapter(Activity context, List<String> arr, int[] icons) {
        if(arr.size()!=icons.length)
            throw new IllegalArgumentException("Sizes don't match");
        Drawable[] imgs = new Drawable[icons.length];

        int sizeDp = 26;
        int size = Utility.getPxFromDp(context, sizeDp);
        int mdGreyColor = ContextCompat.getColor(context, R.color.md_grey_600);

        for(int i=0; i<icons.length; i++) {
            // In this overload 0 marks a row without an icon, taking the place of null in the
            // FontAwesome overload.
            if(icons[i]!=0) {
                Drawable icon = Utility.getVectorDrawable(context, icons[i], mdGreyColor);
                icon.setBounds(0, 0, size, size);
                imgs[i] = icon;
            }
            else {
                imgs[i] = new ColorDrawable(0);
                imgs[i].setBounds(0, 0, size, size);
            }
        }

        TypedArray a = context.obtainStyledAttributes(null, R.styleable.AlertDialog, R.attr.alertDialogStyle, 0);
        DialogFactory.IconAdapter adapter = new IconAdapter(context, a, arr, imgs);
        a.recycle();
        return adapter;
    }

    public interface TextCallback {
        void onFinish(String text);
    }

    public static void setupRenameVideoDialog(final AlertDialog.Builder builder, Context ctx, File dir,
                                              String startText, String ext, TextCallback callback) {

        final EditText input = new EditText(ctx);

        // Runs every insertion through Utility.getSafeFileName; when that changes the text, a
        // toast reports the invalid character and the cleaned text is inserted instead.
        InputFilter fileFilter = (source, start, end, dest, dstart, dend) -> {
            String text = source.toString();
            String newText = Utility.getSafeFileName(text);
            if(!text.equals(newText)) {
                Toast.makeText(ctx, R.string.invalid_char, Toast.LENGTH_SHORT).show();
                return newText;
            }
            return newText;
        };

        input.setFilters(new InputFilter[]{ fileFilter });
        if(Utility.isValid(startText))
            input.setText(startText);

        int sp = Utility.getPxFromDp(ctx, 20);

        // Precondition: the builder must already have a positive button, because getButton below
        // looks it up.
        final AlertDialog dialog = builder.create();
        dialog.setView(input, sp, sp, sp, sp);
        dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The dialog's buttons exist only once it is shown, so show must come before getButton.
        dialog.show();

        // Replacing the button's listener keeps the dialog open when the name is empty or taken;
        // the dialog closes only after the callback has run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener (view -> {
            String txt = input.getText().toString().trim();
            if (txt.trim().length() > 0) {
                File file = new File(dir, txt.trim() + ext);
                // The extension is added only for this check. A file counts as taken when its
                // length is above zero, and the callback receives the trimmed name without ext.
                if (file.length() > 0)
                    showFileExistsDialog(ctx);
                else {
                    callback.onFinish(txt);
                    dialog.dismiss();
                }
            } else
                Toast.makeText(ctx, R.string.invalid_name, Toast.LENGTH_SHORT).show();
        });
    }

    private static void showFileExistsDialog(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.file_exists);
        builder.setMessage(R.string.file_different_name);
        builder.setPositiveButton(R.string.close, null);
        builder.show();
    }
}
