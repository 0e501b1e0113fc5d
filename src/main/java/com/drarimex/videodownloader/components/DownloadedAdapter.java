/*
 * Feeds a list of finished downloads to a list widget, one item_video row per StoredVideo. Rows
 * are recycled through a BaseListVideos.ViewHolder stored as the view's tag. Each bind loads a
 * rounded thumbnail with Glide, fills in the texts, and rewires the actions button to the listener
 * given through setListener.
 */
package com.drarimex.videodownloader.components;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.Utility;
import com.drarimex.videodownloader.fragments.BaseFragment;
import com.drarimex.videodownloader.fragments.BaseListVideos;
import com.drarimex.videodownloader.model.StoredVideo;
import com.drarimex.videodownloader.model.VideoType;

import java.util.List;

public class DownloadedAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Fragment ctx;
    private List<StoredVideo> videos;
    private DownloadedAdapter.ClickListener listener;

    /**
     * Glide options built once in the constructor and shared by every row: the videocam icon plus
     * the RoundedCorners transformation.
     */
    private RequestOptions glideOptions;

    public interface ClickListener {
        void onClick(StoredVideo down, int index);
    }

    public DownloadedAdapter(BaseFragment ctx, List<StoredVideo> videos) {
        this.ctx = ctx;
        this.inflater = LayoutInflater.from(ctx.getContext());
        this.videos = videos;

        Drawable iconVid = Utility.getVectorDrawable(ctx.getContext(),
                R.drawable.ic_videocam_black_24dp, ctx.getColor(R.color.md_blue_grey_500));

        this.glideOptions = new RequestOptions()
                .b(iconVid)
                .a(iconVid)
                .diskCacheStrategy(DiskCacheStrategy.c)
                .e();
        // Every thumbnail is cropped to a centered square with rounded corners.
        this.glideOptions = this.glideOptions.transform(new RoundedCorners());
    }
    @Override
    public int getCount() {
        // A null list reads as empty, but getItem and getView still index the list directly.
        return videos!=null ? videos.size() : 0;
    }
    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final StoredVideo current = videos.get(i);

        View row;
        BaseListVideos.ViewHolder holder;

        // The child views are looked up only for a newly inflated row; a recycled row reuses the
        // holder kept in its tag.
        if (view == null) {
            holder = new BaseListVideos.ViewHolder();
            row = inflater.inflate(R.layout.item_video, viewGroup, false);

            holder.title = row.findViewById(R.id.videoName);
            holder.owner = row.findViewById(R.id.videoOwner);
            holder.date = row.findViewById(R.id.videoDate);
            holder.length = row.findViewById(R.id.videoLength);
            holder.image = row.findViewById(R.id.videoImage);
            holder.actions = row.findViewById(R.id.videoActions);

            row.setTag(holder);
        } else {
            row = view;
            holder = (BaseListVideos.ViewHolder) view.getTag();
        }

        // GIF entries load from their local path, and all other types load from their image URL.
        String imageSrc = current.type== VideoType.GIF ? current.path : current.imgUrl;
        Glide.with(ctx).load(imageSrc)
                .apply(glideOptions)
                .into(holder.image);
        // The owner field shows the file dimension string. Date and length are not set here, so
        // they keep what the layout or an earlier bind left in them.
        holder.owner.setText(current.getFileDimension());
        // A null or empty title falls back to the no-title string, shown in gray.
        if(current.title!=null && current.title.length()>0) {
            holder.title.setText(current.title);
            holder.title.setTextColor(Color.BLACK);
        }
        else {
            holder.title.setText(R.string.video_no_title);
            holder.title.setTextColor(Color.GRAY);
        }
        // The listener is set again on every bind so that a recycled row reports its current video
        // and index; while no listener is set, clicks do nothing.
        holder.actions.setOnClickListener(view1 -> {
            if(listener!=null)
                listener.onClick(current, i);
        });
        return row;
    }

    public void setListener(DownloadedAdapter.ClickListener listener) {
        this.listener = listener;
    }
}
