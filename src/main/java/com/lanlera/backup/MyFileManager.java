/*
 * Shows the entries of one folder as a list and returns the user's choice to the calling activity.
 * onCreate lists and sorts the folder once, builds a parallel array of names for the adapter, and
 * wires one of two modes: single pick through onItemClick, or multiple pick through the checkbox
 * rows and onClick. Both handlers read the same files array by list position, so it must keep the
 * adapter's order.
 */
package com.lanlera.backup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanlera.backup.calllogs.R;
import com.lanlera.calllog.BaseCallActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the files of the folder in extra "file". A tap returns that file's path in extra "file";
 * with extra "showCheckbox" the rows are checked instead and the button returns the checked paths
 * in extra "files".
 */
public class MyFileManager extends BaseCallActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private ListView listView;
    private File[] files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_manager);
        boolean showCheckbox = getIntent().getBooleanExtra("showCheckbox", false);
        // Every entry of the folder is listed, subfolders included, since listFiles applies no
        // filter.
        files = new File(getIntent().getStringExtra("file")).listFiles();
        // Files compare by path, so on this platform the order is case-sensitive and "B.xml" comes
        // before "a.xml".
        Arrays.sort(files);
        // names[i] is the name of files[i], so a list position indexes both arrays alike.
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        listView = findViewById(android.R.id.list);
        // The multiple-choice row layout carries the checkbox that CHOICE_MODE_MULTIPLE toggles.
        listView.setAdapter(new ArrayAdapter<String>(this, showCheckbox
                ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1, names));
        View button = findViewById(R.id.btnOk);
        if (showCheckbox) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            button.setOnClickListener(this);
        } else {
            listView.setOnItemClickListener(this);
            // With single taps the button has no use, so it is removed from the layout.
            button.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("file", files[position].getPath()));
        finish();
    }

    @Override
    public void onClick(View v) {
        ArrayList<String> checked = new ArrayList<String>();
        // isItemChecked takes list positions, which match files indexes because the adapter was
        // built in that order.
        for (int i = 0; i < files.length; i++) {
            if (listView.isItemChecked(i)) {
                checked.add(files[i].getPath());
            }
        }
        // An empty list is still returned with RESULT_OK when nothing is checked.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("files", checked));
        finish();
    }
}
