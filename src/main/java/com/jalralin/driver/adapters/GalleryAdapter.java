/*
 * Shows a grid of vehicle photos. Each cell decodes its photo file at reduced size, labels it by
 * its description key, and passes taps to an OnPhotoClickListener. RecyclerView creates holders
 * through createGalleryViewHolder and binds them through bindPhoto, both reached from the
 * overridden adapter callbacks. GridSpacingItemDecoration gives every cell the same margin on all
 * four sides.
 */
package com.jalralin.driver.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.models.Photo;

import java.io.File;
import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private ArrayList<Photo> photos;
    private OnPhotoClickListener listener;
    /**
     * Set on each bind, so it holds the file of the last row bound, not of any particular visible
     * row.
     */
    private File currentFile;

    public interface OnPhotoClickListener {
        void onPhotoClick(Photo photo);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPhoto((GalleryAdapter.GalleryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGalleryViewHolder(parent, viewType);
    }

    public GalleryAdapter(Activity activity, OnPhotoClickListener listener, ArrayList<Photo> photos1) {
        this.activity = activity;
        this.listener = listener;
        photos = photos1;
    }

    public GalleryViewHolder createGalleryViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
        return new GalleryViewHolder(view);
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView photoView;

        public GalleryViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.title);
            photoView = view.findViewById(R.id.img);
        }
    }

    public void bindPhoto(GalleryViewHolder holder, int position) {
        try {
            // The position is read once and captured for the click listener, so a tap reports the
            // photo at this position as of binding.
            final int adapterPosition = holder.getAdapterPosition();
            holder.titleView.setText(photoTypeLabel(photos.get(holder.getAdapterPosition())));
            currentFile = new File (photos.get(adapterPosition).getPhotoPath());
            // Загружаем изображение в Bitmap
            BitmapFactory.Options opts = new BitmapFactory.Options();;
            opts.inDither = false;
            opts.inJustDecodeBounds = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // BitmapFactory rounds inSampleSize down to a power of two, so 3 acts as 2: a
            // 3000×2000 photo decodes to 1500×1000, a quarter of the pixels.
            opts.inSampleSize = 3;
            opts.inPurgeable = true;
            Bitmap bmp = BitmapFactory.decodeFile(currentFile.getAbsolutePath(), opts);
            holder.photoView.setImageBitmap(bmp);
            holder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPhotoClick(photos.get(adapterPosition));
                }
            });
        } catch (Exception ex) {
            // Any exception during binding is only logged. Views set before it keep their new
            // values, and the rest keep what the recycled holder showed before.
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    /**
     * Maps the description key to a localized label, and an unrecognized key gives an empty title.
     * A null key throws inside the switch, which bindPhoto's catch absorbs before any view is set.
     */
    private String photoTypeLabel(Photo photo){
        String label = "";
        switch (photo.getPhotoDescr()) {
            case "front":
                label = activity.getString(R.string.pc_car_front);
                break;
            case "back":
                label = activity.getString(R.string.pc_car_back);
                break;
            case "right_side":
                label = activity.getString(R.string.pc_car_right_side);
                break;
            case "left_side":
                label = activity.getString(R.string.pc_car_left_side);
                break;
            case "front_interior":
                label = activity.getString(R.string.pc_car_front_interior);
                break;
            case "back_interior":
                label = activity.getString(R.string.pc_car_back_interior);
                break;
            case "truck":
                label = activity.getString(R.string.pc_car_truck);
                break;
            case "documents":
                label = activity.getString(R.string.pc_car_documents);
                break;
        }
        return label;
    }

    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        private int spanCount;

        public GridSpacingItemDecoration(int spacing, int spanCount) {
            this.spacing = spacing;
            this.spanCount = spanCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Equal spacing
            int size = (int) ((parent.getWidth() - ((spanCount - 1) * (float) spacing)) / spanCount);
            int margin = (parent.getWidth() / spanCount) - size;
            outRect.set(margin, margin, margin, margin);
        }
    }
}
