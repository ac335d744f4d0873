/*
 * Builds and shows a file chooser dialog from code, made of a path line, an optional format
 * spinner, an optional name field and a list of the current folder. fillList reloads mFiles, the
 * list the adapter draws, whenever the folder or the active format changes. A click in the list
 * either enters a folder or marks a file. On OK, the typed name joined to the current folder, or
 * else the marked file, is passed to the listener with the active format id. The setters return
 * the builder, so options can be chained before show.
 */
package com.landeza.stlinkp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * File chooser used where the document picker is not: folders first, then the files that match
 * the active format's pattern (or the filter). With the edit mode option a new name may be typed.
 */
public class OpenFileDialog extends AlertDialog.Builder {
    public interface OpenDialogListener {
        void OnSelectedFile(String fileName, int fileFormatId);
    }

    /**
     * One spinner entry: the id passed back on OK, the name shown, and the regex a file name must
     * match in full.
     */
    private class CFileFormat {
        int mId;
        String mName;
        String mPattern;
    }

    /**
     * Starts in external storage; setStartPath may replace it, and entering a folder changes it.
     */
    private String mCurrentPath = Environment.getExternalStorageDirectory().getPath();
    private ArrayList<File> mFiles = new ArrayList<>();
    private ArrayList<CFileFormat> mFormats = new ArrayList<>();
    /**
     * -1 selects no format; show switches it to the first format when the id is not in the list.
     */
    private int mActiveFormatId = -1;
    private String mFilter = null;
    private boolean mIsEditMode = false;
    private Drawable mFolderIcon;
    private Drawable mFileIcon;
    private OpenDialogListener mListener;
    /**
     * This is the file marked by a click, highlighted in the list and cleared each time the list
     * is refilled.
     */
    private File mSelectedFile = null;
    private TextView mTvPath;
    private EditText mEdFileName;
    private FileAdapter mAdapter;

    private class FileAdapter extends ArrayAdapter<File> {
        FileAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, mFiles);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            File file = getItem(position);
            // the first entry of a folder that has a parent leads up
            boolean isUp = position == 0 && file.equals(new File(mCurrentPath).getParentFile());
            view.setText(isUp ? ".." : file.getName());
            view.setCompoundDrawablesWithIntrinsicBounds(file.isDirectory() ? mFolderIcon : mFileIcon, null, null, null);
            view.setCompoundDrawablePadding(8);
            // After a click, notifyDataSetChanged redraws the rows, so this highlight shows which
            // file is marked.
            view.setBackgroundColor(file.equals(mSelectedFile) ? Color.LTGRAY : Color.TRANSPARENT);
            return view;
        }
    }

    public OpenFileDialog(Context context) {
        super(context);
    }

    public OpenFileDialog setFilter(String filter) { mFilter = filter; return this; }
    public OpenFileDialog setIsEditModeOption() { mIsEditMode = true; return this; }
    public OpenFileDialog setFolderIcon(Drawable icon) { mFolderIcon = icon; return this; }
    public OpenFileDialog setFileIcon(Drawable icon) { mFileIcon = icon; return this; }
    public OpenFileDialog setOpenDialogListener(OpenDialogListener listener) { mListener = listener; return this; }
    public OpenFileDialog setActiveFileFormatId(int id) { mActiveFormatId = id; return this; }

    // a null path keeps the default start, the external storage folder
    public OpenFileDialog setStartPath(String path) {
        // A path that is not an existing folder is ignored as well.
        if (path != null && new File(path).isDirectory())
            mCurrentPath = path;
        return this;
    }

    public OpenFileDialog addFileFormat(int id, String name, String pattern) {
        CFileFormat format = new CFileFormat();
        format.mId = id;
        format.mName = name;
        format.mPattern = pattern;
        mFormats.add(format);
        return this;
    }

    /**
     * The active format's pattern takes precedence over setFilter. With neither, null lets every
     * file through.
     */
    private String getPattern() {
        for (CFileFormat format : mFormats) {
            if (format.mId == mActiveFormatId)
                return format.mPattern;
        }
        return mFilter;
    }

    private void fillList() {
        mFiles.clear();
        mSelectedFile = null;
        File dir = new File(mCurrentPath);
        File[] list = dir.listFiles();
        // A folder that cannot be listed gives null, which is shown as an empty listing.
        if (list == null)
            list = new File[0];
        Arrays.sort(list);
        if (dir.getParentFile() != null)
            mFiles.add(dir.getParentFile());
        String pattern = getPattern();
        for (File file : list) {
            if (file.isDirectory())
                mFiles.add(file);
        }
        // Only files are filtered; folders always show. String.matches needs the whole name to
        // fit, so "(?i).*\.hex" accepts FW.HEX but not fw.hex.bak.
        for (File file : list) {
            if (file.isFile() && (pattern == null || file.getName().matches(pattern)))
                mFiles.add(file);
        }
        mTvPath.setText(mCurrentPath);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public AlertDialog show() {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        mTvPath = new TextView(context);
        layout.addView(mTvPath);

        if (!mFormats.isEmpty()) {
            ArrayList<String> names = new ArrayList<>();
            // When no format has the active id, the first one is shown and made active, so the id
            // passed back is always one that is listed.
            int activeIndex = 0;
            for (int i = 0; i < mFormats.size(); i++) {
                names.add(mFormats.get(i).mName);
                if (mFormats.get(i).mId == mActiveFormatId)
                    activeIndex = i;
            }
            Spinner spinner = new Spinner(context);
            spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, names));
            spinner.setSelection(activeIndex);
            mActiveFormatId = mFormats.get(activeIndex).mId;
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mActiveFormatId = mFormats.get(position).mId;
                    fillList();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            layout.addView(spinner);
        }

        if (mIsEditMode) {
            mEdFileName = new EditText(context);
            mEdFileName.setSingleLine();
            layout.addView(mEdFileName);
        }

        ListView listView = new ListView(context);
        mAdapter = new FileAdapter(context);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The parent entry is a folder too, so clicking it goes up one level.
                File file = mFiles.get(position);
                if (file.isDirectory()) {
                    mCurrentPath = file.getPath();
                    fillList();
                } else {
                    mSelectedFile = file;
                    if (mEdFileName != null)
                        mEdFileName.setText(file.getName());
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // This runs after mTvPath and mAdapter are created, since fillList uses both.
        fillList();

        setView(layout);
        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String fileName = null;
                // A typed name takes precedence over the marked file and may name a file that does
                // not exist yet. With neither, OK closes the dialog without a callback.
                if (mEdFileName != null && mEdFileName.getText().length() > 0)
                    fileName = new File(mCurrentPath, mEdFileName.getText().toString()).getPath();
                else if (mSelectedFile != null)
                    fileName = mSelectedFile.getPath();
                if (fileName != null && mListener != null)
                    mListener.OnSelectedFile(fileName, mActiveFormatId);
            }
        });
        setNegativeButton(android.R.string.cancel, null);
        return super.show();
    }
}
