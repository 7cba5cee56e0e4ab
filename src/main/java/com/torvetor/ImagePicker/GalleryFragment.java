/*
 * Reads the image ids from the media store when the view is made, turns them into content URIs in
 * mImages, and shows them in a grid through an inline adapter that loads each cell with Picasso. A
 * tap passes the chosen URI to Dashboard. The list is rebuilt on each onCreateView, so the grid
 * shows the store as it was when the view was made.
 */
package com.torvetor.ImagePicker;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.torvetor.Dashboard;
import com.torvetor.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The quick-share page of Dashboard: the phone's pictures, newest first. Tapping one shares it
 * publicly; the button above the grid opens the phone's file picker instead.
 */
public class GalleryFragment extends Fragment {

    /**
     * Grid positions index straight into this list, in both the adapter and the click listener.
     */
    private ArrayList<Image> mImages = new ArrayList<Image>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);

        // Loaded before the adapter is set, so its first getCount already sees the pictures.
        loadImages();

        final GridView grid = (GridView) rootView.findViewById(R.id.gallery_grid);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mImages.size();
            }

            @Override
            public Object getItem(int position) {
                return mImages.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused; only new cells get layout params, using the column
                // width at that moment.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(getActivity());
                    // Square cells: as tall as a column is wide.
                    imageView.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, grid.getColumnWidth()));
                }
                // fit() waits for the cell's size and centerCrop fills the square; into() on a
                // recycled cell cancels the load it had before.
                Picasso.with(getActivity()).load(mImages.get(position).mUri).fit().centerCrop().into(imageView);
                return imageView;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Passes the same URI the tapped cell shows.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((Dashboard) getActivity()).shareFileFromFirstFlow(mImages.get(position).mUri);
            }
        });

        rootView.findViewById(R.id.gallery_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Dashboard) getActivity()).PickFileFromPhoneContent(true);
            }
        });

        return rootView;
    }

    /**
     * Reads the pictures from the media store, newest first. A null cursor (no media provider)
     * leaves the grid empty.
     */
    private void loadImages() {
        // Cleared first so a recreated view does not double the list, which outlives the view.
        mImages.clear();
        Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Column order matters: index 0 below is the id and index 1 the orientation.
        String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION };
        Cursor cursor = getActivity().getContentResolver().query(external, projection, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            // An id of 42 gives the external images URI with "/42" appended.
            Uri uri = ContentUris.withAppendedId(external, cursor.getLong(0));
            mImages.add(new Image(uri, cursor.getInt(1), external));
        }
        cursor.close();
    }
}
