/*
 * Shows finished videos and in-progress downloads as two lists, with an empty message when both
 * are empty. onCreate loads the stored videos from DownloadManager and creates an empty
 * in-progress list. onCreateView builds adapters over those same list objects, copies the
 * service's current downloads and registers for DownloadService events, which onDestroyView
 * undoes. Service callbacks change the shared lists and then call updateView, while progress ticks
 * rebind only the visible rows. Tapping a row plays the video, and the adapter's click opens a
 * play, share, rename or delete menu.
 */
package com.drarimex.videodownloader.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import com.drarimex.videodownloader.DownloadService;
import com.drarimex.videodownloader.ImageActivity;
import com.drarimex.videodownloader.PlayVideo;
import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.Utility;
import com.drarimex.videodownloader.components.DialogFactory;
import com.drarimex.videodownloader.components.DownloadManager;
import com.drarimex.videodownloader.components.DownloadedAdapter;
import com.drarimex.videodownloader.components.DownloadingAdapter;
import com.drarimex.videodownloader.model.DownloadHolder;
import com.drarimex.videodownloader.model.StoredVideo;
import com.drarimex.videodownloader.model.VideoType;
import com.drarimex.videodownloader.server.ParserUtils;
import com.drarimex.videodownloader.util.AsyncUtils;
import com.drarimex.videodownloader.util.Logger;
import com.drarimex.videodownloader.util.Sharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Downloads extends BaseFragment
        implements AdapterView.OnItemClickListener, DownloadedAdapter.ClickListener, DownloadingAdapter.ClickListener, DownloadService.DownloadListener {
    /**
     * Finished videos, newest first. DownloadedAdapter holds this exact list object, so changes
     * here appear after notifyDataSetChanged.
     */
    private List<StoredVideo> listDownloaded;
    /**
     * In-progress downloads mirrored from DownloadService and shared with DownloadingAdapter. It
     * is changed in place and never reassigned.
     */
    private List<DownloadHolder> listDownloading;

    private ListView downloaded;
    private ListView downloading;

    private DownloadedAdapter adapterDownloaded;
    private DownloadingAdapter adapterDownloading;
    private TextView emptyMessage;

    private View containerDownloading;
    private View containerDownloaded;
    /**
     * Rows are built in the order play, share, rename, delete. onClick relies on that order for
     * its index switch.
     */
    private BaseAdapter dialogAdapter;

    @Override
    public String getTitle() {
        return getString(R.string.downloads);
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    /**
     * Clears and refills the list in place so the adapter's reference stays valid. It locks the
     * service's list while copying, and leaves the local list untouched when no service instance
     * exists.
     */
    private void copyListFromService() {
        if (DownloadService.getInstance() != null) {
            listDownloading.clear();
            List<DownloadHolder> holders = DownloadService.getInstance().getDownloads();
            synchronized (holders) {
                listDownloading.addAll(holders);
            }
        }
    }

    /**
     * Rescans the path so the media store catches up with the file's current state. Then it drops
     * the stored record, removes the entry from the in-memory list and refreshes the sections.
     */
    private void deleteVideo(StoredVideo storedVideo) {
        MediaScannerConnection.scanFile(getActivity().getApplicationContext(), new String[]{storedVideo.path}, null, null);
        DownloadManager.deleteDownloadedVideo(getActivity(), storedVideo);
        removeFromList(storedVideo);
        updateView();
    }

    /**
     * GIFs open in the image viewer and all other types in the video player. The same path is
     * passed as both intent arguments.
     */
    private void playVideo(StoredVideo value) {
        if (value.type == VideoType.GIF) {
            startActivity(ImageActivity.getIntent(getActivity(), value.path, value.path));
        } else {
            startActivity(PlayVideo.getIntent(getActivity(), value.path, value.path));
        }
    }

    /**
     * Rebinds only the on-screen rows through their tagged ViewHolders instead of notifying the
     * whole adapter. getChildAt is indexed from the first visible row: with rows 3 to 5 visible,
     * children 0 to 2 map to items 3 to 5. The count check stops the loop if the list is shorter
     * than the visible range.
     */
    private void refreshDownloadingState() {
        if (!isAlive()) {
            return;
        }
        int start = downloading.getFirstVisiblePosition();
        int end = downloading.getLastVisiblePosition();
        for (int i = start; i <= end && i < adapterDownloading.getCount(); i++) {
            View v = downloading.getChildAt(i - start);
            DownloadHolder download = (DownloadHolder) adapterDownloading.getItem(i);
            adapterDownloading.updateViewHolder((DownloadingAdapter.ViewHolder) v.getTag(), download);
        }
    }

    /**
     * Uses the iterator to remove every entry equal to the video, not only the first, without a
     * concurrent modification error.
     */
    private synchronized void removeFromList(StoredVideo video) {
        if (listDownloaded != null) {
            Iterator<StoredVideo> iter = listDownloaded.iterator();
            while (iter.hasNext()) {
                if (iter.next().equals(video))
                    iter.remove();
            }
        }
    }

    /**
     * File.length() returns 0 both for empty files and for missing ones, so both kinds are dropped
     * from the list and from DownloadManager. The view refreshes only if at least one entry was
     * removed.
     */
    private void removeInvalidFiles() {
        boolean isListChanged = false;
        if (listDownloaded != null) {
            Iterator<StoredVideo> iterator = listDownloaded.iterator();
            while (iterator.hasNext()) {
                StoredVideo next = iterator.next();
                File file = new File(next.path);
                if (file.length() <= 0) {
                    iterator.remove();
                    DownloadManager.deleteDownloadedVideo(getActivity(), next);
                    isListChanged = true;
                }
            }
        }
        if (isListChanged) {
            updateView();
        }
    }

    /**
     * Any failure while sharing is logged and shown as a short toast instead of propagating.
     */
    private void shareVideo(StoredVideo value) {
        try {
            if (value.type == VideoType.GIF) {
                Sharer.shareGif(getActivity(), value.title, new File(value.path));
            } else {
                Sharer.shareVideo(getActivity(), value.title, new File(value.path));
            }
        } catch (Exception e) {
            Logger.logException(e);
            showText(R.string.error_occurred, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Shown when the file itself could not be deleted; confirming still removes the record and
     * list entry.
     */
    private void showDeleteAnywayDialog(final StoredVideo value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.video_delete_anyway);
        builder.setNegativeButton(android.R.string.no, null);
        builder.setPositiveButton(android.R.string.yes, (dialogInterface, i) -> deleteVideo(value));
        builder.show();
    }

    /**
     * The file is deleted first. The record is removed and a toast shown only if that succeeds;
     * otherwise the user is offered to remove the entry anyway.
     */
    private void showDeleteDialog(final StoredVideo value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.delete_video);
        builder.setNegativeButton(android.R.string.no, null);
        builder.setPositiveButton(android.R.string.yes, (dialog, id) -> {
            if (new File(value.path).delete()) {
                deleteVideo(value);
                Toast.makeText(getActivity(), R.string.video_deleted, Toast.LENGTH_SHORT).show();
            } else {
                showDeleteAnywayDialog(value);
            }
        });
        builder.show();

    }

    /**
     * The base name is cut at the last dot, so "a.b.mp4" gives "a.b", and a name with no dot is
     * kept whole. The extension from ParserUtils is appended unchanged to the new name.
     */
    private void showRenameDialog(final StoredVideo value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rename);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, null);

        final File old = new File(value.path);
        final File parent = old.getParentFile();

        final String oldName = old.getName();
        final String ext = ParserUtils.getExtensionFromName(oldName);
        final String nameWithoutExt;

        if (oldName.contains(".")) {
            nameWithoutExt = oldName.substring(0, oldName.lastIndexOf("."));
        } else {
            nameWithoutExt = oldName;
        }

        DialogFactory.setupRenameVideoDialog(builder, getActivity(), parent, nameWithoutExt, ext, newName -> {
            File newFile = new File(parent, newName + ext);
            Context context = getActivity().getApplicationContext();
            if (old.renameTo(newFile)) {
                // The entry takes the new path and title only once the file has them.
                value.path = newFile.getPath();
                value.title = newName;
                if (adapterDownloaded != null)
                    adapterDownloaded.notifyDataSetChanged();
                // Once the scan returns a URI, the record is deleted and re-added so the stored
                // copy carries the new path, title and URI. The adapter refresh is posted with
                // AsyncUtils.onMainThread because the scan callback is not guaranteed to run on
                // the main thread.
                MediaScannerConnection.scanFile(context, new String[]{newFile.getPath()}, null, (path, uri) -> {
                    value.uri = uri;
                    DownloadManager.deleteDownloadedVideo(context, value);
                    DownloadManager.addDownloadedVideo(context, value);
                    if (adapterDownloaded != null)
                        AsyncUtils.onMainThread(() -> adapterDownloaded.notifyDataSetChanged());
                });
            } else {
                // If the rename fails, the entry keeps its old path and title.
                showText(R.string.error_occurred, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Does nothing once the fragment is no longer alive. Each section is hidden when its list is
     * empty, and the empty message shows only when both are empty. After notifying the adapters,
     * both ListViews are resized through Utility.setListViewHeight.
     */
    private void updateView() {
        if (!isAlive()) {
            return;
        }
        if (containerDownloaded != null && containerDownloading != null) {
            containerDownloaded.setVisibility(listDownloaded.isEmpty() ? View.GONE : View.VISIBLE);
            containerDownloading.setVisibility(listDownloading.isEmpty() ? View.GONE : View.VISIBLE);
            emptyMessage.setVisibility(listDownloaded.isEmpty() && listDownloading.isEmpty() ?
                    View.VISIBLE : View.GONE);
        }
        if (adapterDownloaded != null && adapterDownloading != null) {
            adapterDownloaded.notifyDataSetChanged();
            adapterDownloading.notifyDataSetChanged();
            Utility.setListViewHeight(downloaded, 122);
            Utility.setListViewHeight(downloading, 122);
        }
    }

    @Override
    public void onAddedDownload(DownloadHolder download) {
        // New downloads go to the top, matching the newest-first order.
        listDownloading.add(0, download);
        updateView();
    }

    @Override
    public void onCancelClick(DownloadHolder downloadHolder, int position) {
        // The same button restarts a download that has an error and cancels one that does not.
        // When no service instance exists, nothing happens, not even a view refresh.
        if (DownloadService.getInstance() != null) {
            if (downloadHolder.error != null) {
                DownloadService.getInstance().restart(downloadHolder);
            } else {
                DownloadService.getInstance().cancel(downloadHolder);
            }
            updateView();
        }
    }

    @Override
    public void onCanceledDownload(DownloadHolder download) {
        listDownloading.remove(download);
        updateView();
    }

    @Override
    public void onClick(final StoredVideo value, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The `which` index follows the row order of dialogAdapter built in onCreateView.
        builder.setCancelable(true).setAdapter(dialogAdapter, (dialog, which) -> {
            switch (which) {
                case 0: // play
                    playVideo(value);
                    break;
                case 1: //share
                    shareVideo(value);
                    break;
                case 2: //rename
                    showRenameDialog(value);
                    break;
                case 3: //delete
                    showDeleteDialog(value);
                    break;
            }
        });
        builder.show();
    }

    @Override
    public void onCompletedDownload(DownloadHolder holder, StoredVideo video) {
        // Removing any equal entry first keeps a downloaded-again video from appearing twice
        // before it is inserted at the top.
        removeFromList(video);
        listDownloaded.add(0, video);
        listDownloading.remove(holder);
        updateView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Stored videos are loaded once per fragment instance and survive view recreation. The
        // in-progress list stays empty until onCreateView copies it from the service.
        listDownloaded = DownloadManager.getDownloadedVideos(getActivity());
        listDownloading = new ArrayList<>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The string resource id doubles as the item id, which onOptionsItemSelected matches. The
        // value 16 sets the item's order in the menu.
        MenuItem menuItem = menu.add(Menu.FIRST, R.string.clear_invalid_files, 16, R.string.clear_invalid_files).setIcon(R.drawable.ic_clear_all_black_24dp);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        Utility.setWhiteIcon(menuItem);
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        View view = inf.inflate(R.layout.fragment_downloads, container, false);
        emptyMessage = view.findViewById(R.id.infoText);
        emptyMessage.setText(R.string.empty);
        emptyMessage.setTextColor(Color.LTGRAY);
        emptyMessage.setTextSize(48);
        adapterDownloaded = new DownloadedAdapter(this, listDownloaded);
        adapterDownloaded.setListener(this);
        adapterDownloading = new DownloadingAdapter(this, listDownloading);
        adapterDownloading.setListener(this);

        containerDownloading = view.findViewById(R.id.container_downloading);
        containerDownloaded = view.findViewById(R.id.container_downloaded);

        downloaded = view.findViewById(R.id.list_downloaded);
        downloaded.setAdapter(adapterDownloaded);
        downloaded.setVerticalScrollBarEnabled(false);
        downloaded.setOnItemClickListener(this);

        downloading = view.findViewById(R.id.list_downloading);
        downloading.setAdapter(adapterDownloading);
        downloading.setVerticalScrollBarEnabled(false);
        List<String> menus = Arrays.asList(Utility.getStringArray(getActivity(), R.string.play, R.string.share, R.string.rename, R.string.delete));
        dialogAdapter = DialogFactory.getDialogIconAdapter(getActivity(), menus, new int[]{R.drawable.ic_play_arrow_black_24dp, R.drawable.ic_share_black_24dp, R.drawable.ic_edit_black_24dp, R.drawable.ic_delete_black_24dp});
        // The service list is copied before registering as a listener. The registration is undone
        // in onDestroyView, so callbacks stop once the views are gone.
        copyListFromService();
        DownloadService.addListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        DownloadService.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDownloadsFinish() {
        updateView();
    }

    @Override
    public void onDownloadsUpdate(float progress, int downloadedSize, int totalSize) {
        // The progress numbers are not used; each tick just rebinds the visible download rows.
        refreshDownloadingState();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes listDownloaded directly because the adapter shows that same list.
        StoredVideo value = listDownloaded.get(position);
        playVideo(value);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.clear_invalid_files) {
            removeInvalidFiles();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes section visibility and heights each time the fragment returns to the
        // foreground.
        updateView();
    }

    @Override
    public void onServiceDestroyed() {
        // With the service gone, no download can continue, so the in-progress list is emptied.
        listDownloading.clear();
        updateView();
    }

    @Override
    public void onServiceStarted() {
        // Re-mirrors the newly started service's downloads, replacing whatever the local list
        // held.
        copyListFromService();
        updateView();
    }
}
