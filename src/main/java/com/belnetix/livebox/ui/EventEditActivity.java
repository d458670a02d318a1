package com.belnetix.livebox.ui;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Edits an existing live event.
 */
public class EventEditActivity extends BaseActivity {

    /**
     * The sub-screens answer with the same extras as for a new event.
     */
    public static Intent getIntentPlatform(int platformId, String platformUrl, String pushUrl) {
        return EventCreateActivity.getIntentPlatform(platformId, platformUrl, pushUrl);
    }

    public static Intent getIntentIntroductory(ArrayList<String> pathList) {
        return EventCreateActivity.getIntentIntroductory(pathList);
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
    }
}
