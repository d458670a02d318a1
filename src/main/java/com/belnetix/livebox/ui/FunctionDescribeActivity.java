/*
 * Shows an intro title and text plus a list of question titles, all read from the bundled asset
 * json/question.json and parsed with Gson into QuestionEntity. The adapter created in
 * initVariables is attached to the list in initViews. loadData later adds rows to viewContentList
 * and notifies that adapter. Tapping one of the first three rows opens GeneralActivity with the
 * matching help type.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.QuestionEntity;
import com.belnetix.livebox.ui.adapter.QuestionAdapter;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能简介
 */
public class FunctionDescribeActivity extends BaseActivity {

    private TextView txtTitle, txtContent;
    private ListView listView;

    private QuestionAdapter adapter;
    /**
     * loadData adds to this list and then calls notifyDataSetChanged on the adapter built from it.
     */
    private List<QuestionAdapter.ViewContent> viewContentList;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, FunctionDescribeActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void initVariables() {
        viewContentList = new ArrayList<>();
        adapter = new QuestionAdapter(getApplicationContext(), viewContentList);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_function_describe);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtContent = (TextView) findViewById(R.id.txtContent);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows 0 to 2 map to event, platform and box help; a tap on any later row does
                // nothing.
                if (position == 0) {
                    GeneralActivity.start(FunctionDescribeActivity.this, GeneralActivity.TYPE_EVENT_HELP);
                } else if (position == 1) {
                    GeneralActivity.start(FunctionDescribeActivity.this, GeneralActivity.TYPE_PLATFORM_HELP);
                } else if (position == 2) {
                    GeneralActivity.start(FunctionDescribeActivity.this, GeneralActivity.TYPE_BOX_HELP);
                }
            }
        });
        listView.setAdapter(adapter);
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        String content = getFromAssets("json/question.json");
        // A missing or unreadable asset leaves the header and the list empty.
        if(content != null) {
            Gson gson = new Gson();
            QuestionEntity questionEntity = gson.fromJson(content, QuestionEntity.class);
            txtTitle.setText(questionEntity.getTitle());
            txtContent.setText(questionEntity.getContent());
            // Only each question's title is put into the list.
            for (int i = 0; i < questionEntity.getQuestion().size(); i++) {
                viewContentList.add(new QuestionAdapter.ViewContent(questionEntity.getQuestion().get(i).getTitle()));
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes the screen, and the event still goes on to the base
        // class.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads an asset as text in the platform's default charset and joins the lines without their
     * line breaks, so lines "{" and "}" become "{}". Any exception, such as a missing file,
     * returns null instead of partial text.
     */
    public String getFromAssets(String fileName) {
        String result = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(fileName) );
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line;
            result = "";
            try {
                while((line = bufReader.readLine()) != null) {
                    result += line;
                }
            } finally {
                // Closing the buffered reader also closes the asset stream under it, and the
                // finally block runs even when reading fails.
                bufReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return  result;
    }
}
