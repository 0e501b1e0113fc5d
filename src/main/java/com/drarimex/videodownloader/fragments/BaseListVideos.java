/*
 * An abstract fragment that shows a list of videos in a RecyclerView and offers a tap-to-play
 * action and a per-item options dialog for play, download, share, bookmark and copy link.
 * Subclasses feed the shared videos list through setVideosList, addVideos and clearVideos, and
 * turn on the refresh menu item and the "load more" footer by passing click listeners.
 * setRefreshing keeps the menu, the loading indicator and the footer in step while a load runs.
 * onCreateView must run before enableFooterButton or onResume, because both use the adapter it
 * creates. The thumbnail size comes from preferences on each resume.
 */
package com.drarimex.videodownloader.fragments;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.drarimex.videodownloader.MyApplication;
import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.Utility;
import com.drarimex.videodownloader.components.DialogFactory;
import com.drarimex.videodownloader.components.RoundedCorners;
import com.drarimex.videodownloader.model.Video;
import com.drarimex.videodownloader.model.VideoType;
import com.drarimex.videodownloader.server.FacebookServer;
import com.drarimex.videodownloader.util.NativeAdsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseListVideos extends BaseFragment{


    /**
     * The title is stored under the INTENT_USERNAME key.
     */
    static Bundle getIntent(String title) {
        Bundle b = new Bundle();
        b.putString(INTENT_USERNAME, title);

        return b;
    }

    private View footerButton;
    /**
     * Shared by the adapter, which reads it directly on every count and bind; replacing or
     * changing it does not refresh the list unless the caller or addVideos notifies the adapter.
     */
    List<Video> videos = new ArrayList<>();
    /**
     * Created in onCreateView, so it is null before the view exists.
     */
    VideoListAdapter adapter;
    /**
     * Null until a subclass calls enableRefreshButton; the refresh menu item stays hidden while it
     * is null.
     */
    private View.OnClickListener refreshListener;
    /**
     * Thumbnail edge in pixels, applied to both width and height of each item image. It starts at
     * 0, so the first onResume always differs and triggers a rebind.
     */
    public int thumbsize;
    private boolean isRefreshing;
    private TextView message;
    private RecyclerView recyclerView;
    /**
     * Called with a null view after a bookmark is added or removed from the options dialog.
     */
    private View.OnClickListener savedVideosChangeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The order values place refresh (0) ahead of downloads (16) in the action bar. Both item ids
     * reuse their string resource ids, which is why the lookups below search by
     * R.string.menu_refresh.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        MenuItem downloads = menu.add(1,R.string.menu_open_downloads,16,
                R.string.menu_open_downloads);
        downloads.setIcon(R.drawable.ic_file_download_black_24dp);
        MenuItemCompat.setShowAsAction(downloads, MenuItemCompat.SHOW_AS_ACTION_ALWAYS |
                MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        Utility.setWhiteIcon(downloads);

        MenuItem item = menu.add(1,R.string.menu_refresh,0,
                R.string.menu_refresh)
                .setIcon(R.drawable.ic_refresh_black_24dp)
                .setVisible(!isRefreshing && refreshListener!=null);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS |
                MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        //Coloro icona menu di bianco
        Utility.setWhiteIcon(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The listener is passed null because no view is involved; the item is only visible when
        // refreshListener is set, so the call does not reach a null listener through the menu.
        if(item.getItemId()==R.string.menu_refresh){
            refreshListener.onClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Runs after supportInvalidateOptionsMenu in setRefreshing, recomputing visibility so
        // refresh is hidden while a load is in progress.
        if(menu.findItem(R.string.menu_refresh)!=null)
            menu.findItem(R.string.menu_refresh).setVisible(!isRefreshing && refreshListener!=null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_video, container, false);

        message = v.findViewById(R.id.infoText);
        message.setText(R.string.no_video_to_show);
        message.setTextColor(Color.LTGRAY);
        message.setTextSize(46);

        // The adapter is built here, not in onCreate, because its constructor inflates and tints
        // using the current activity and context.
        adapter = new VideoListAdapter();
        recyclerView = v.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        DividerItemDecoration itemDecorator = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecorator);

        //armo popup-dialog dialog-list
        dialogTexts = Arrays.asList(getResources().getStringArray(R.array.video_options_list));
        int[] icons = new int[]{R.drawable.ic_play_arrow_black_24dp,R.drawable.ic_file_download_black_24dp,
        R.drawable.ic_share_black_24dp, R.drawable.ic_star_black_24dp,
        R.drawable.ic_content_copy_black_24dp};
        dialogAdapter = DialogFactory.getDialogIconAdapter(getActivity(), dialogTexts, icons);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Native ad state is reset before the view is torn down so the next list view starts
        // fresh.
        NativeAdsManager.getInstance().resetStatus();
        super.onDestroyView();
    }

    /**
     * Update refresh loading status and menu items state
     */
    void setRefreshing(boolean status){

        isRefreshing=status;
        if(getActivity()!=null) {
            getMainActivity().supportInvalidateOptionsMenu();
            setLoading(status);
        }

        if(footerButton!=null) {
            footerButton.setEnabled(!status);
        }
    }

    /**
     * Only swaps the reference; the adapter is not notified, so the caller must refresh it or
     * follow with addVideos.
     */
    void setVideosList(final List<Video> videos){

        this.videos = videos;
    }

    /**
     * Duplicates are skipped using Video.equals through contains, so each new video costs a scan
     * of the whole list. The adapter check allows calls before onCreateView.
     */
    void addVideos(final List<Video> newVideos){

        for (Video v : newVideos) {

            if(!videos.contains(v))
                videos.add(v);
        }

        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }


    /**
     * Empties the current list in place without notifying the adapter.
     */
    void clearVideos(){
        videos.clear();
    }

    void enableRefreshButton(View.OnClickListener listener) {
        refreshListener = listener;
    }

    /**
     * Requires the adapter, so this must be called after onCreateView. Setting the listener adds
     * one footer row to the item count.
     */
    void  enableFooterButton(View.OnClickListener listener){
        adapter.setFooterViewListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();

        //Updates video thumbnail size
        String s = prefs.getString("thumbsize", "normal");
        int size = s.equals("large")? 160 : s.equals("small")? 86 : 106;
        final int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
        // Rebinding only when the pixel size changes avoids redrawing the whole list on every
        // resume.
        if(thumbsize != px) {
            thumbsize=px;
            adapter.notifyDataSetChanged();
        }
    }

    class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private RequestOptions options;
        private LayoutInflater inflater;
        private View.OnClickListener footerListener;
        private final boolean ADS_ENABLED = false;
        /**
         * Both values are read from remote config once, when the adapter is created.
         */
        private final int ADS_FIRST_INDEX = (int) MyApplication.getRemoteConfig().getLong("native_first_index");
        private final int ADS_STEP_SIZE = (int) MyApplication.getRemoteConfig().getLong("native_step_size");

        private static final int VIDEO = 0;
        private static final int AD = 1;
        private static final int FOOTER = 2;

        /**
         * Every thumbnail request shares one set of options: a grey-blue camera icon as
         * placeholder and error image, caching of the source data on disk, and rounded corners.
         */
        VideoListAdapter() {
            inflater = LayoutInflater.from(getActivity());
            var videoIcon = Utility.getVectorDrawable(getContext(), R.drawable.ic_videocam_black_24dp, getColor(R.color.md_blue_grey_500));
            options = new RequestOptions()
                    .placeholder(videoIcon)
                    .error(videoIcon)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .transform(new RoundedCorners());
        }

        @Override
        public int getItemCount() {
            // The footer, when enabled, is an extra row after the last video. For example, 20
            // videos with a footer listener give 21 rows.
            int count = videos != null ? videos.size() : 0;

            if(footerListener != null){
                count++;
            }

            return count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType==AD){
                return new AdHolder(NativeAdsManager.getInstance().getNativeAdView(getActivity()));
            }else if(viewType==VIDEO){
                var v = inflater.inflate(R.layout.item_video, parent, false);
                return new VideoHolder(v);
            }else{
                // The footer view is kept in the fragment so setRefreshing can disable it during
                // loads. The listener is attached only when the view is created, so a later call
                // to enableFooterButton does not reach an existing footer view.
                footerButton = inflater.inflate(R.layout.button_load_more, parent, false);
                footerButton.setOnClickListener(footerListener);
                return new FooterHolder(footerButton);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last row can be the footer, and only while a footer listener is set; every
            // other row is a video.
            int footerIndex = getItemCount()-1;

            if(position==footerIndex && footerListener != null)
                return FOOTER;

            return VIDEO;
        }

        /**
         * Returns the adapter position unchanged, so each position indexes videos directly.
         */
        int getVideoRealPosition(int position){

            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holderP, int position) {
            // Footer rows need no binding, since their click listener is attached when they are
            // created.
            if(holderP instanceof VideoHolder){
                var holder = (VideoHolder) holderP;
                final Video video = videos.get(getVideoRealPosition(position));

                setupVideoHolder(holder, video);
            }
        }

        private void setupVideoHolder(final VideoHolder holder, final Video video) {
            // Listeners are set again on every bind because holders are recycled and would
            // otherwise keep the previous video.
            holder.itemView.setOnClickListener(v -> onVideoClick(video));

            ViewGroup.LayoutParams params = holder.image.getLayoutParams();
            if (params != null) {
                params.width = thumbsize;
                params.height = thumbsize;
            }
            // The bookmark flag is recomputed from the stored favourites on each bind, so
            // showDialog sees the current state when it picks its label.
            video.saved = Bookmarks.getFavoriteVideos(getActivity()).contains(video);

            // The high-quality image is preferred; the plain thumbnail is used when it is not
            // valid.
            String img = video.imgHQ;
            if(!Utility.isValid(img))
                img=video.thumbnail;

            Glide.with(BaseListVideos.this).load(img).apply(options).into(holder.image);

            // GIF rows get the overlay and tap-to-animate behaviour; other rows hide the overlay
            // and play the video on image tap.
            if(video.type==VideoType.GIF){
                setupGif(video, holder, options);
            }else {
                holder.gifOverlay.setVisibility(View.GONE);
                holder.image.setOnClickListener(v -> onVideoClick(video));
            }

            holder.date.setText(video.date);
            holder.owner.setText(video.author);
            // A length of zero or less shows no text.
            holder.length.setText(video.length>0? Utility.parseVideoLength(video.length) : "");

            if(Utility.isValid(video.title)) {
                holder.title.setText(video.title);
                holder.title.setTextColor(Color.BLACK);
            }else {
                holder.title.setText(R.string.video_no_title);
                holder.title.setTextColor(Color.GRAY);
            }

            if(video.type==VideoType.YT_VIDEO){
                holder.ytLogo.setVisibility(View.VISIBLE);
            }else {
                holder.ytLogo.setVisibility(View.GONE);
            }

            holder.actions.setOnClickListener(view -> showDialog(video));
        }

        void setFooterViewListener(View.OnClickListener l){

            footerListener=l;
        }

    }

    /**
     * Holds the "load more" button row; it has no views to look up.
     */
    private static class FooterHolder extends RecyclerView.ViewHolder{
        FooterHolder(View v){
            super(v);
        }
    }

    private static class AdHolder extends RecyclerView.ViewHolder{
        AdHolder(View v){
            super(v);
        }
    }

    /**
     * Caches the child views of one video row so binding does not search the layout each time.
     */
    private static class VideoHolder extends RecyclerView.ViewHolder {
        public TextView title;
        TextView owner;
        public TextView date;
        public TextView length;
        public ImageView image;
        ImageButton actions;
        private View ytLogo;
        private View gifOverlay;
        private View gifOverlayBackground;

        VideoHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.videoName);
            owner = itemView.findViewById(R.id.videoOwner);
            date =  itemView.findViewById(R.id.videoDate);
            length = itemView.findViewById(R.id.videoLength);
            image = itemView.findViewById(R.id.videoImage);
            actions =  itemView.findViewById(R.id.videoActions);
            ytLogo = itemView.findViewById(R.id.youtubeLogo);
            gifOverlay = itemView.findViewById(R.id.video_gif_overlay);
            // The background is looked up inside the overlay because it is the view that spins
            // while the GIF loads.
            gifOverlayBackground = gifOverlay.findViewById(R.id.overlay_background);

        }
    }

    public static class ViewHolder {
        public TextView title;
        public TextView date;
        public TextView owner;
        public ImageView image;
        public ImageButton actions;
        public TextView length;
    }

    /**
     * Each bind installs a new image click listener, so each listener has its own animation. A tap
     * while the overlay is visible starts loading the animated source; a tap while it is hidden
     * reverts to the still thumbnail.
     */
    private void setupGif(final Video video, final VideoHolder holder, RequestOptions options) {

        holder.gifOverlay.setVisibility(View.VISIBLE);

        holder.image.setOnClickListener(new View.OnClickListener() {
            // Each GIF item keeps its own loading animation
            private RotateAnimation animation;

            @Override
            public void onClick(View v) {

            if(holder.gifOverlay.getVisibility()==View.VISIBLE){

                // A new load starts only when no rotation is running, so repeated taps during a
                // load do not queue extra requests.
                if(animation==null || animation.hasEnded() || !animation.hasStarted()) {

                    if (animation == null) {
                        // A full turn around the view's centre, repeated forever at a steady
                        // speed, once every 4 seconds.
                        animation = new RotateAnimation(0.0f, 359.0f,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        animation.setInterpolator(new LinearInterpolator());
                        animation.setRepeatCount(Animation.INFINITE);
                        animation.setDuration(4000);
                    }

                    // Resets the reused animation so it starts again from zero degrees.
                    animation.reset();

                    var listener = new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide still put the error drawable into the
                            // image view.
                            showText(R.string.network_error, Toast.LENGTH_SHORT);
                            holder.gifOverlayBackground.clearAnimation();
                            animation.cancel();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            // Once the GIF is ready, the spinner stops and the overlay is hidden,
                            // which also switches the next tap to the revert branch.
                            holder.gifOverlayBackground.clearAnimation();
                            animation.cancel();
                            holder.gifOverlay.setVisibility(View.GONE);
                            return false;
                        }

                    };

                    holder.gifOverlayBackground.startAnimation(animation);

                    // The static thumbnail is shown as a preview while the full GIF source
                    // downloads.
                    RequestBuilder<Drawable> thumbnailRequest = Glide.with(BaseListVideos.this)
                            .load(video.thumbnail).apply(options);

                    var rb = Glide.with(BaseListVideos.this)
                            .load(video.src)
                            .apply(options)
                            .listener(listener)
                            .thumbnail(thumbnailRequest);

                    rb.into(holder.image);
                }
            }else{
                // Going back to the still thumbnail and showing the overlay again returns the row
                // to its starting state, so the next tap loads the GIF again.
                Glide.with(BaseListVideos.this)
                        .load(video.thumbnail)
                        .apply(options)
                        .into(holder.image);

                //show
                holder.gifOverlay.setVisibility(View.VISIBLE);

                if(animation!=null)
                    animation.cancel();
            }
            }
        });
    }

    private void onVideoClick(Video video) {

        playVideoWithHDCheck(video);
    }

    private DialogFactory.IconAdapter dialogAdapter;
    private List<String> dialogTexts;

    /**
     * Before the dialog opens, the label at index 3 is set to match the video's bookmark state,
     * and the shared adapter is notified so the change is drawn.
     */
    private void showDialog(final Video v){

        int textId = v.saved? R.string.remove_from_bookmarks : R.string.save_to_bookmarks;
        dialogTexts.set(3, getStringSafe(textId));
        dialogAdapter.notifyDataSetChanged();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true)
        .setAdapter(dialogAdapter, (dialog, i) -> {
             switch (i){
                 case 0://play
                     playVideoWithHDCheck(v);
                     break;
                 case 1://download
                     downloadVideoWithHDCheck(v);
                     break;
                 case 2://share link
                     shareVideoWithHDCheck(v);
                     break;
                 case 3://favourite video
                     // The local saved flag is flipped after the stored bookmarks change, so
                     // reopening the dialog shows the opposite label without waiting for a rebind.
                     if (v.saved) {
                         Bookmarks.removeFavorite(getActivity(), v);
                         showText(R.string.bookmarks_video_removed, Toast.LENGTH_SHORT);
                     } else {
                         Bookmarks.addFavorite(getActivity(), v);
                         showText(R.string.bookmarks_video_added, Toast.LENGTH_SHORT);
                     }
                     v.saved = !v.saved;
                     if (savedVideosChangeListener != null) savedVideosChangeListener.onClick(null);
                     break;
                 case 4://copy url
                     copyLinkToClipboard(v);
                     break;
             }
        });

        // When the high-quality link is empty, a link update is started before the dialog shows,
        // with no callback, so the HQ-aware actions may find it filled in.
        if(Utility.isEmpty(v.srcHQ))
            FacebookServer.getInstance().updateVideoLinks(v, null);

        builder.show();
    }

    void setSavedVideosChangeListener(View.OnClickListener listener) {
        savedVideosChangeListener = listener;
    }
}
