/*
 * A minimal folder browser. show fills the entry list with File objects and builds the adapter
 * from matching labels. onListItemClick either rebuilds both for a tapped folder or returns the
 * tapped file's path and closes.
 */
package com.raltavo.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the files and folders of a folder, starting at the external storage. A folder opens on a
 * tap; a file is returned as its absolute path in RESULT_PATH.
 */
public class FileSelect extends ListActivity {
    public static final String RESULT_PATH = "RESULT_PATH";
    /** Position picked last, shown again on reopening; -1 for none. */
    public static int lastSelection = -1;

    /**
     * Index-aligned with the adapter's labels, so a tapped position maps straight to its File;
     * cleared on every show.
     */
    private final ArrayList<File> entries = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WINDOW_TITLE is read as a string resource id.
        setTitle(getIntent().getIntExtra("WINDOW_TITLE", 0));
        show(Environment.getExternalStorageDirectory());
        // The bound check is needed because the saved position was taken in whatever folder was
        // listed then, and the start folder may hold fewer entries.
        if (lastSelection >= 0 && lastSelection < entries.size())
            getListView().setSelection(lastSelection);
    }

    private void show(File dir) {
        entries.clear();
        ArrayList<String> names = new ArrayList<String>();
        // In any folder but the root, position 0 is the parent, labelled .., so tapping it goes up
        // one level.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        // listFiles gives null for an unreadable folder, which then lists only the parent row.
        File[] files = dir.listFiles();
        if (files != null) {
            // Sorted by path, so a folder lists in the same order on every visit.
            Arrays.sort(files);
            for (File f : files) {
                entries.add(f);
                names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File picked = entries.get(position);
        if (picked.isDirectory()) {
            show(picked);
            return;
        }
        lastSelection = position;
        setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, picked.getAbsolutePath()));
        finish();
    }
}
