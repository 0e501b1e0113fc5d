/*
 * Shows a form where the user picks a file name, a target folder and, for Facebook videos, a
 * quality, then passes the resolved file and chosen source URL to a callback. build stores the
 * video and callback. onCreateDialog fills the form from saved preferences and asks FacebookServer
 * to refresh the video links, which enables the HD option when a high-quality link turns up.
 * onResume takes over the OK button so the dialog stays open until the folder passes a write test;
 * only then are preferences saved and returnToCaller run. Every name or folder edit reruns
 * checkFilenameValidity, which decides whether OK is enabled.
 */
package com.drarimex.videodownloader.components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.Utility;
import com.drarimex.videodownloader.dirchooser.DirectoryChooserConfig;
import com.drarimex.videodownloader.dirchooser.DirectoryChooserFragment;
import com.drarimex.videodownloader.model.Video;
import com.drarimex.videodownloader.model.VideoType;
import com.drarimex.videodownloader.server.FacebookServer;
import com.drarimex.videodownloader.server.ParserUtils;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;

public class VideoDownloadDialog extends DialogFragment implements DirectoryChooserFragment.OnFragmentInteractionListener {
    private static final String PREFS_DOWN_PATH = "download_path";
    private static final String PREFS_HD_QUALITY = "download_hd";

    private static final String TAG = VideoDownloadDialog.class.getSimpleName();
    /**
     * Folder used when no path has been saved under PREFS_DOWN_PATH.
     */
    private static final String DEFAULT_PATH = Environment.getExternalStorageDirectory().getPath() + "/Movies/Facebook";


    private Button positiveButton;
    private DirectoryChooserFragment folderChooser;
    private DirectoryChooserConfig folderChooserConfig;

    private TextInputLayout downloadNameTextLayout;
    private TextInputLayout downloadPathTextLayout;
    private EditText downloadPathEditText;
    private EditText downloadNameEditText;
    private ImageButton deleteFileButton;
    private RadioGroup radioGroup;

    private SharedPreferences prefs;

    private Video video;
    private OnCompleted callback;

    public interface OnCompleted {
        void onCompleted(File filePath, String srcUrl);
    }


    /**
     * The video and callback are put straight into fields, not into arguments, so a fragment the
     * system rebuilds has both null, and onCreateDialog then dismisses it.
     */
    public static VideoDownloadDialog build(Video video, OnCompleted callback) {
        VideoDownloadDialog dialog = new VideoDownloadDialog();
        dialog.video = video;
        dialog.callback = callback;
        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Without a video or callback the dialog dismisses itself and returns a plain empty
        // dialog.
        if(video != null && callback != null){


            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_video_download, null);
            // The quality choice is hidden for every type except FB_VIDEO.
            if(video.type != VideoType.FB_VIDEO) view.findViewById(R.id.videoQualityBox).setVisibility(View.GONE);

            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final boolean prefsHDDown = prefs.getBoolean(PREFS_HD_QUALITY, false);
            final String prefsPathDown = prefs.getString(PREFS_DOWN_PATH, DEFAULT_PATH);


            folderChooserConfig = DirectoryChooserConfig.builder()
                    .allowNewDirectoryNameModification(true)
                    .allowReadOnlyDirectory(false)
                    .initialDirectory(prefsPathDown)
                    .newDirectoryName("")
                    .build();

            downloadNameTextLayout = view.findViewById(R.id.downloadNameTextLayout);
            downloadNameEditText = view.findViewById(R.id.downloadNameEditText);

            downloadPathTextLayout = view.findViewById(R.id.downloadPathTextLayout);
            downloadPathEditText = view.findViewById(R.id.downloadPathEditText);

            radioGroup = view.findViewById(R.id.qualityRadioGroup);
            // Standard quality starts checked and HD stays disabled with a "checking" label until
            // the link refresh below reports back.
            radioGroup.check(R.id.standardQualityRadio);
            RadioButton hdQualityRadio = radioGroup.findViewById(R.id.hdQualityRadio);
            hdQualityRadio.setEnabled(false);
            hdQualityRadio.setText(R.string.checking);

            // The callback's result is ignored; the decision reads video.srcHQ, which the refresh
            // is expected to fill. The saved HD preference is applied only when an HD link is
            // valid, otherwise standard stays checked.
            FacebookServer.getInstance().updateVideoLinks(video, result -> {
                if (Utility.isValid(video.srcHQ)) {
                    radioGroup.check(prefsHDDown ? R.id.hdQualityRadio : R.id.standardQualityRadio);
                    hdQualityRadio.setText(R.string.quality_hd);
                    hdQualityRadio.setEnabled(true);
                } else {
                    hdQualityRadio.setText(R.string.hd_not_available);
                }
            });

            deleteFileButton = view.findViewById(R.id.deleteFileButton);
            deleteFileButton.setOnClickListener(v -> showDeleteFileDialog());

            View downloadPathButton = view.findViewById(R.id.downloadPathButton);
            downloadPathButton.setOnClickListener(v -> openChooser());

            // The text is set before the watcher is attached, so no check runs here while
            // positiveButton is still null.
            downloadPathEditText.setText(prefsPathDown);
            downloadPathEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The path error is cleared on any path edit, and the name is checked again
                    // in the new folder. The path is checked again only when OK is pressed.
                    downloadPathTextLayout.setError(null);
                    checkFilenameValidity();
                }
            });

            // getFilename reads prefs, which is assigned above, so this must come after that line.
            downloadNameEditText.setText(getFilename());
            downloadNameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    checkFilenameValidity();
                }
            });

            // Set the view & buttons
            builder.setView(view);
            // Both listeners are null. The OK listener is replaced in onResume, when the button
            // exists, so a click no longer closes the dialog by default.
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, null);

        }else{
            dismissAllowingStateLoss();
        }
        return builder.create();
    }


    @Override
    public void onResume() {
        super.onResume();
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // The positive button can only be fetched once the dialog is shown, which is why this
            // is done here and not in onCreateDialog.
            positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(v -> {

                boolean canWrite = checkPathValidity();

                if(!canWrite){
                    Toast.makeText(getActivity(), R.string.create_folder_error_no_write_access, Toast.LENGTH_SHORT).show();
                }else{
                    // Preferences are saved only after the folder passes the write test, so a
                    // folder that failed it is never stored as the default.
                    prefs.edit()
                            .putBoolean(PREFS_HD_QUALITY, radioGroup.getCheckedRadioButtonId() == R.id.hdQualityRadio)
                            .putString(PREFS_DOWN_PATH, downloadPathEditText.getText().toString())
                            .apply();

                    returnToCaller();
                }

            });
            // This first check needs positiveButton, which was assigned just above; it sets OK's
            // enabled state for the prefilled name.
            checkFilenameValidity();
        }
    }

    @Override
    public void onCancelChooser() {
        folderChooser.dismiss();
    }



    /**
     * setText triggers the path watcher, which clears the path error and checks the name again in
     * the new folder. A folder that fails the write test keeps the chooser open.
     */
    @Override
    public void onSelectDirectory(String path) {

        File filePath = new File(path);
        boolean canWrite = isPathWritable(filePath);

        if(canWrite){
            downloadPathEditText.setText(path);
            folderChooser.dismiss();
        }else{
            Toast.makeText(getActivity(), R.string.create_folder_error_no_write_access, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * There are two invalid cases: a blank name, or a resolved file whose name is empty. In that
     * case OK is disabled and the delete button is left as it was.
     */
    private void checkFilenameValidity() {
        if(downloadNameEditText.getText().toString().trim().isEmpty() || getFilePath().getName().isEmpty() ){

            downloadNameTextLayout.setError(getString(R.string.invalid_name));
            positiveButton.setEnabled(false);
        }else{
            // File.length is 0 both for a missing file and for an empty one, so an empty file
            // counts as absent and OK stays enabled.
            boolean fileExists = getFilePath().length() > 0;
            downloadNameTextLayout.setError(fileExists ? getString(R.string.file_exists) : null);
            deleteFileButton.setVisibility(fileExists ? View.VISIBLE : View.INVISIBLE);
            positiveButton.setEnabled(!fileExists);
        }

    }

    /**
     * Builds the File from the typed path on each call, so the result reflects the current text.
     * The error shown on the field is cleared when the check passes.
     */
    private boolean checkPathValidity(){
        File filePath = new File(downloadPathEditText.getText().toString());
        boolean canWrite = isPathWritable(filePath);

        downloadPathTextLayout.setError(canWrite ? null : getString(R.string.create_folder_error_no_write_access) );
        return canWrite;
    }

    /**
     * The extension always comes from video.src, even when HD is chosen, and the name goes through
     * getSafeFileName before the extension is added.
     */
    private File getFilePath(){
        String videoExt = ParserUtils.getExtensionFromUrl(video.src);
        String videoName = downloadNameEditText.getText().toString();
        String videoPath = downloadPathEditText.getText().toString();

        return new File(videoPath, Utility.getSafeFileName(videoName) + videoExt);
    }

    /**
     * Picks the name in this order: the safe title, unless the "filename_id" preference is set or
     * the safe title is not valid; then the video id for FB_VIDEO; then a name taken from the
     * source URL. The result is always passed through getSafeFileName.
     */
    private String getFilename(){
        String fileName = null;


        if(Utility.isValid(video.title) && !prefs.getBoolean("filename_id", false) && Utility.isValid(Utility.getSafeFileName(video.title)) ){
            fileName = Utility.getSafeFileName(video.title);
        }else if (video.type == VideoType.FB_VIDEO){
            fileName = video.id;
        }else{
            fileName = ParserUtils.getFilename(video.src);
            if(video.type == VideoType.GIF){
                // prefix GIF filenames with the last digits of the source hash
                String videoSrcHash = String.valueOf(video.src.hashCode());
                // Takes the last five characters of the hash's decimal string. For example,
                // hashCode -123456789 gives "-123456789", so the prefix is "56789_".
                videoSrcHash =  videoSrcHash.substring(videoSrcHash.length() - 5).concat("_");
                fileName = videoSrcHash + fileName;
            }
        }
        return Utility.getSafeFileName(fileName);
    }


    /**
     * mkdirs on the test file creates any missing folders along its path, so checking a folder
     * that does not exist creates it. The result is whether the ".tmp" entry could be deleted
     * afterwards, and any exception gives false.
     */
    private boolean isPathWritable(File path) {

        try {
            File testFile = new File(path, ".tmp");
            testFile.mkdirs();
            testFile.createNewFile();
            return testFile.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }



    private void openChooser() {

        // This changes the shared config, so each opening of the chooser starts at whatever path
        // is typed at that moment.
        folderChooserConfig.initialDirectory = downloadPathEditText.getText().toString();
        folderChooser = DirectoryChooserFragment.newInstance(folderChooserConfig);
        folderChooser.setDirectoryChooserListener(this);
        // Uses the activity's platform fragment manager, not the support one used by this dialog.
        folderChooser.show(getActivity().getFragmentManager(), null);

    }

    /**
     * The dialog is dismissed before the callback runs. The form views are still read afterwards
     * to build the file path.
     */
    private void returnToCaller(){

        dismissAllowingStateLoss();

        String srcUrl;
        boolean isHD = radioGroup.getCheckedRadioButtonId() == R.id.hdQualityRadio;

        // HD is used only when its radio is checked and srcHQ is valid; any other case uses the
        // standard link.
        if(isHD && Utility.isValid(video.srcHQ)){
            srcUrl = video.srcHQ;
        }else{
            // fall back to standard quality
            srcUrl = video.src;
        }

        if(Utility.isValid(srcUrl)){
            callback.onCompleted(getFilePath(), srcUrl);
        }else{
            // no usable source URL
            Toast.makeText(getContext(), R.string.data_error, Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Confirming deletes the file that the current name and folder resolve to, then checks the
     * name again so the error, OK button and delete button update.
     */
    private void showDeleteFileDialog(){

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.file_exists);
        builder.setMessage(R.string.delete_video);
        builder.setNegativeButton(R.string.cancel_label, null);
        builder.setPositiveButton(R.string.delete, (dialog, which) -> {
            getFilePath().delete();
            checkFilenameValidity();
        });
        builder.show();
    }

}
