/*
 * Shows downloads in progress, one item_downloader row per DownloadHolder, with a thumbnail, name,
 * progress bar, size text, percent and cancel button. getView inflates or recycles a row, binds
 * the parts that do not change, and then calls updateViewHolder. The caller can also call
 * updateViewHolder directly to refresh the progress of a row it already holds. setList swaps the
 * backing list without notifying the widget, so the caller must request a refresh afterwards.
 */
package com.drarimex.videodownloader.components;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.drarimex.videodownloader.R;
import com.drarimex.videodownloader.Utility;
import com.drarimex.videodownloader.fragments.BaseFragment;
import com.drarimex.videodownloader.model.DownloadHolder;

import java.util.List;
import java.util.Locale;

public class DownloadingAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Fragment ctx;
    private List<DownloadHolder> videos;
    private ClickListener listener;

    private RequestOptions glideOptions;

    /**
     * Shown on the cancel button: the restart icon when the download has an error, the cancel icon
     * otherwise.
     */
    private Drawable iconRestart;
    private Drawable iconCanc;

    public static class ViewHolder {
        TextView name;
        TextView length;
        ImageView image;
        ImageView canc;
        ProgressBar progress;
        TextView info;
        TextView percent;
    }
    /**
     * This class is a callback for events coming from
     * this adapter.
     */
    public interface ClickListener {
        void onCancelClick(DownloadHolder download, int index);
    }

    public DownloadingAdapter(BaseFragment ctx, List<DownloadHolder> downs) {
        this.ctx = ctx;
        this.inflater = LayoutInflater.from(ctx.getContext());
        this.videos = downs;

        this.iconCanc = Utility.getVectorDrawable(ctx.getContext(),
                R.drawable.ic_clear_black_24dp, ctx.getColor(R.color.md_blue_grey_500));
        this.iconRestart = Utility.getVectorDrawable(ctx.getContext(),
                R.drawable.ic_replay_black_24dp , ctx.getColor(R.color.md_blue_grey_500));

        Drawable iconVid = Utility.getVectorDrawable(ctx.getContext(),
                R.drawable.ic_videocam_black_24dp, ctx.getColor(R.color.md_blue_grey_500));
        this.glideOptions = new RequestOptions()
                .b(iconVid)
                .a(iconVid)
                .diskCacheStrategy(DiskCacheStrategy.c)
                .e();
        this.glideOptions = this.glideOptions.transform(new RoundedCorners());
    }
    @Override
    public int getCount() {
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

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final DownloadHolder current = videos.get(i);

        View row;
        ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();
            row = inflater.inflate(R.layout.item_downloader, viewGroup, false);

            holder.name = row.findViewById(R.id.videoDown_name);
            holder.length = row.findViewById(R.id.videoDown_length);
            holder.image = row.findViewById(R.id.videoDown_image);
            holder.canc = row.findViewById(R.id.videoDown_canc);
            holder.progress= row.findViewById(R.id.videoDown_progress);
            holder.info= row.findViewById(R.id.videoDown_text);
            holder.percent= row.findViewById(R.id.videoDown_percent);

            row.setTag(holder);
        } else {
            row = view;
            holder = (ViewHolder) view.getTag();
        }

        Glide.with(ctx).load(current.v.thumbnail)
                .apply(glideOptions)
                .into(holder.image);
        // name must be non-null; an empty name shows the no-title string in gray.
        if(current.name.length()>0) {
            holder.name.setText(current.name);
            holder.name.setTextColor(Color.BLACK);
        }
        else {
            holder.name.setText(R.string.video_no_title);
            holder.name.setTextColor(Color.GRAY);
        }
        holder.length.setText("");
        // The bar runs from 0 to 100 so that the percentage can be set on it directly.
        holder.progress.setMax(100);
        // Rewired on every bind so that a recycled row reports its current download and index.
        holder.canc.setOnClickListener(view1 -> {
            if(listener!=null)
                listener.onCancelClick(current, i);
        });
        updateViewHolder(holder, current);
        return row;
    }

    public void setList(List<DownloadHolder> list) {
        this.videos=list;
    }
    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    public void updateViewHolder(ViewHolder holder, DownloadHolder current) {
        // The percentage is truncated to an int for the bar, so 42.7 shows as 42.
        holder.progress.setProgress((int)current.getPercentage());
        // Text priority: a non-empty error first, then a non-empty info message, and only then the
        // byte counts.
        if(Utility.isValid(current.error))
            holder.info.setText(current.error);
        else if(Utility.isValid(current.info))
            holder.info.setText(current.info);
        else {
            // Bytes become megabytes by dividing by 1024*1024: 5,242,880 downloaded of 10,485,760
            // total reads "5.00 / 10.00 MB".
            float currentMb = ((float) current.downloadedBytes)*1.0F/(1024F*1024F);
            if(current.totalBytes>0) {
                float totalMb = ((float) current.totalBytes) * 1.0F / (1024F * 1024F);
                holder.info.setText(
                        String.format(Locale.getDefault(), "%.02f / %.02f MB", currentMb, totalMb)
                );
                holder.percent.setText(
                        String.format(Locale.getDefault(), "%.01f%%", current.getPercentage())
                );
            }
            else {
                // When the total is zero or less it is shown as a question mark.
                holder.info.setText(String.format(Locale.getDefault(), "%.02f / ? MB", currentMb));
                holder.percent.setText("");
            }
        }
        // Sets the percent text in every case, blank while the total is unknown.
        holder.percent.setText(current.totalBytes > 0 ? String.format(Locale.getDefault(), "%.01f%%", current.getPercentage()) : "");
        // At 100 percent or more the button is hidden but keeps its space, and it stops taking
        // clicks.
        if(current.getPercentage() >= 100) {
            holder.canc.setVisibility(View.INVISIBLE);
            holder.canc.setClickable(false);
        }
        else {
            holder.canc.setVisibility(View.VISIBLE);
            holder.canc.setClickable(true);
        }
        // The icon choice checks error only for null, so an empty error string shows the restart
        // icon while the text above falls through to the byte counts.
        holder.canc.setImageDrawable(current.error != null ? iconRestart : iconCanc);
    }
}
