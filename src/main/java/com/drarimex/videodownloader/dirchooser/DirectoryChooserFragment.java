/*
 * Shows a dialog that lists the non-hidden subfolders of one current folder, sorted without regard
 * to case, with buttons to go up, create a folder, cancel, or pick the folder shown. Every
 * navigation goes through changeDirectory, which alone updates current, the list, the path label
 * and whether OK is enabled. The config read from the arguments supplies the start folder, the
 * default new folder name and whether it may be edited, and whether read-only folders may be
 * picked. Without a listener, cancel dismisses the dialog and OK does nothing.
 */
package com.drarimex.videodownloader.dirchooser;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarimex.videodownloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user walk the folders from DirectoryChooserConfig.initialDirectory (up, into a folder,
 * create a folder) and returns the choice through OnFragmentInteractionListener. The listener
 * dismisses the chooser.
 */
public class DirectoryChooserFragment extends DialogFragment {

    private static final String ARG_CONFIG = "CONFIG";

    /**
     * onSelectDirectory receives the absolute path of the folder shown when OK is pressed.
     */
    public interface OnFragmentInteractionListener {
        void onSelectDirectory(String path);

        void onCancelChooser();
    }

    private OnFragmentInteractionListener listener;
    private DirectoryChooserConfig config;
    private File current;
    private final List<String> folders = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;
    private Button selectButton;

    /**
     * The config travels as a parcelable argument and is read back in onCreateView, so a recreated
     * fragment gets it again.
     */
    public static DirectoryChooserFragment newInstance(DirectoryChooserConfig config) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CONFIG, config);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener is not kept in the arguments, so a recreated fragment has none until this is
     * called again.
     */
    public void setDirectoryChooserListener(OnFragmentInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read first because changeDirectory, called at the end, reads allowReadOnlyDirectory from
        // it.
        config = getArguments().getParcelable(ARG_CONFIG);
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(getActivity());
        root.addView(pathView);
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, folders);
        list.setAdapter(adapter);
        // A tap enters the child whose name is at that position inside current.
        list.setOnItemClickListener((parent, view, position, id) -> changeDirectory(new File(current, folders.get(position))));
        // A height of zero with weight 1 lets the list take the space between the path label and
        // the button row.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(getActivity());
        root.addView(buttons);
        addButton(buttons, "..").setOnClickListener(v -> {
            // At the filesystem root getParentFile is null, so ".." does nothing there.
            if (current.getParentFile() != null) changeDirectory(current.getParentFile());
        });
        addButton(buttons, "New folder").setOnClickListener(v -> openNewFolderDialog());
        addButton(buttons, getString(android.R.string.cancel)).setOnClickListener(v -> {
            if (listener != null) listener.onCancelChooser();
            else dismiss();
        });
        // Kept in a field because changeDirectory enables or disables it for each folder.
        selectButton = addButton(buttons, getString(android.R.string.ok));
        selectButton.setOnClickListener(v -> {
            if (listener != null) listener.onSelectDirectory(current.getAbsolutePath());
        });

        // Start at the configured folder or its nearest existing parent.
        File start = config.initialDirectory() == null || config.initialDirectory().isEmpty()
                ? Environment.getExternalStorageDirectory() : new File(config.initialDirectory());
        while (start != null && !start.isDirectory()) start = start.getParentFile();
        // Runs last because it needs adapter, pathView and selectButton; when no ancestor of the
        // configured path exists, it starts at external storage.
        changeDirectory(start != null ? start : Environment.getExternalStorageDirectory());
        return root;
    }

    private Button addButton(LinearLayout row, String text) {
        Button button = new Button(getActivity());
        button.setText(text);
        row.addView(button);
        return button;
    }

    /**
     * listFiles returns null for a folder that cannot be listed, which leaves the list empty. OK
     * is enabled for a writable folder, or for any folder when the config allows read-only ones.
     */
    private void changeDirectory(File dir) {
        current = dir;
        folders.clear();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !child.isHidden()) folders.add(child.getName());
            }
        }
        Collections.sort(folders, String.CASE_INSENSITIVE_ORDER);
        adapter.notifyDataSetChanged();
        pathView.setText(dir.getAbsolutePath());
        selectButton.setEnabled(dir.canWrite() || config.allowReadOnlyDirectory());
    }

    /**
     * The name field is prefilled from the config and disabled when the config forbids editing. On
     * OK the trimmed name is used, and an existing folder of that name is entered rather than
     * created again. An empty name or a failed mkdir shows the no-write-access toast.
     */
    private void openNewFolderDialog() {
        final EditText input = new EditText(getActivity());
        input.setText(config.newDirectoryName());
        input.setEnabled(config.allowNewDirectoryNameModification());
        new AlertDialog.Builder(getActivity())
                .setTitle("New folder")
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    String name = input.getText().toString().trim();
                    File folder = new File(current, name);
                    if (!name.isEmpty() && (folder.isDirectory() || folder.mkdir())) {
                        changeDirectory(folder);
                    } else {
                        Toast.makeText(getActivity(), R.string.create_folder_error_no_write_access, Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }
}
