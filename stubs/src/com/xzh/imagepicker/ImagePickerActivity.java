// Stands in for the image picker library's (com.xzh.imagepicker) picker screen: the device's images
// (MediaStore), newest first, each with a check; "Done" returns the checked ones under "selectItems".
package com.xzh.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xzh.imagepicker.bean.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * onCreate seeds the checked map from the builder's preselected images, so an earlier selection
 * comes back checked and in its order, then loads every image path from MediaStore and builds the
 * title bar and list in code. Row clicks go through toggle, which adds or removes a path, refuses
 * a new one once imageMaxCount are checked, and redraws the list; Done returns the map's values in
 * insertion order.
 */
public class ImagePickerActivity extends Activity {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private final ImagePicker picker = ImagePicker.getInstance();
    private final List<String> paths = new ArrayList<>();
    private final LinkedHashMap<String, MediaFile> checked = new LinkedHashMap<>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (picker.images != null) {
            for (MediaFile file : picker.images) {
                checked.put(file.getPath(), file);
            }
        }
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }

        TextView title = new TextView(this);
        title.setText(picker.title);
        title.setTextSize(18);
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("selectItems", new ArrayList<>(checked.values())));
            finish();
        });
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1));
        bar.addView(done);

        ListView list = new ListView(this);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public Object getItem(int position) {
                return paths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = (LinearLayout) convertView;
                if (row == null) {
                    row = new LinearLayout(ImagePickerActivity.this);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    int size = (int) (80 * getResources().getDisplayMetrics().density);
                    ImageView image = new ImageView(ImagePickerActivity.this);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    row.addView(image, new LinearLayout.LayoutParams(size, size));
                    row.addView(new TextView(ImagePickerActivity.this), new LinearLayout.LayoutParams(0, WRAP, 1));
                    CheckBox check = new CheckBox(ImagePickerActivity.this);
                    check.setClickable(false);
                    check.setFocusable(false);
                    row.addView(check);
                }
                String path = paths.get(position);
                picker.imageLoader.loadImage((ImageView) row.getChildAt(0), path);
                ((TextView) row.getChildAt(1)).setText(new File(path).getName());
                ((CheckBox) row.getChildAt(2)).setChecked(checked.containsKey(path));
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> toggle(paths.get(position)));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(MATCH, WRAP));
        root.addView(list, new LinearLayout.LayoutParams(MATCH, 0, 1));
        setContentView(root);
    }

    private void toggle(String path) {
        if (checked.remove(path) == null) {
            if (checked.size() >= picker.imageMaxCount) {
                Toast.makeText(this, "You can choose at most " + picker.imageMaxCount + " images", Toast.LENGTH_SHORT).show();
                return;
            }
            // An image has no duration; type 0 marks an image.
            checked.put(path, new MediaFile(path, 0, 0));
        }
        adapter.notifyDataSetChanged();
    }
}
