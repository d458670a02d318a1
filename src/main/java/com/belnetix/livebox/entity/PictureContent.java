/*
 * Keeps the picture list behind a preview grid; while the list is below pictureLimit, its last
 * item is a placeholder flagged displayAdd. addContent and displayAdd keep that placeholder at the
 * end. manage drops it for selection mode, clickItem toggles selection, and cancel or delete leave
 * the mode and restore the placeholder if there is room.
 */
package com.belnetix.livebox.entity;

import com.belnetix.livebox.ui.LiveFeatureActivity;
import com.belnetix.livebox.ui.adapter.PicturePreviewAdapter;

import java.util.ArrayList;
import java.util.List;

public class PictureContent {
    private int pictureLimit;
    private List<PicturePreviewAdapter.ViewContent> viewContentList;

    /**
     * The limit depends on type: 1 gives 10, 2 gives 5, any other value gives 1.
     */
    public PictureContent(int type) {
        if (type == LiveFeatureActivity.TYPE_LIVE_FEATURE) {
            pictureLimit = LiveFeatureActivity.LIMIT_LIVE_FEATURE;
        } else if (type == LiveFeatureActivity.TYPE_LIVE_INTRODUCTORY) {
            pictureLimit = LiveFeatureActivity.LIMIT_LIVE_INTRODUCTORY;
        } else if (type == LiveFeatureActivity.TYPE_LIVE_LOGO) {
            pictureLimit = LiveFeatureActivity.LIMIT_LIVE_LOGO;
        } else if (type == LiveFeatureActivity.TYPE_LIVE_COVER) {
            pictureLimit = LiveFeatureActivity.LIMIT_LIVE_COVER;
        } else {//default
            pictureLimit = 1;
        }

        viewContentList = new ArrayList<>();
    }

    public void setContentList(List<PicturePreviewAdapter.ViewContent> contentList) {
        // Copies into a fresh list, so later changes to the caller's list do not reach this one;
        // no placeholder is added here.
        viewContentList = new ArrayList<>();
        viewContentList.addAll(contentList);
    }

    public List<PicturePreviewAdapter.ViewContent> getContentList() {
        return viewContentList;
    }

    /**
     * A non-null item replaces the last entry, and the placeholder is re-added if room remains:
     * with limit 5, [a, b, +] becomes [a, b, c, +]; with limit 1, [+] becomes [x].
     */
    public void addContent(PicturePreviewAdapter.ViewContent content) {
        if (content == null) {
            displayAdd();
        } else {
            if (viewContentList.size() > 0) {
                viewContentList.remove(viewContentList.size() - 1);
            }
            viewContentList.add(content);
            displayAdd();
        }
    }

    public void clickItem(int position) {
        viewContentList.get(position).isSelected = !viewContentList.get(position).isSelected;
    }


    public void manage() {
        int size = viewContentList.size();
        if (size == 0) {
            return;
        }

        if (viewContentList.get(size - 1).displayAdd) {
            viewContentList.remove(size - 1);
        }
    }

    public void cancel() {
        for (int i = 0; i < viewContentList.size(); i++) {
            viewContentList.get(i).isSelected = false;
        }

        if (viewContentList.size() < pictureLimit) {
            displayAdd();
        }
    }

    public void delete() {
        for (int i = 0; i < viewContentList.size(); i++) {
            if (viewContentList.get(i).isSelected) {
                viewContentList.remove(i);
                // Steps back so the element shifted into slot i is checked too: [a*, b*, c] loses
                // a, then b, leaving [c].
                i--;
            }
        }

        displayAdd();
    }

    private void displayAdd() {
        if (viewContentList.size() < pictureLimit) {
            PicturePreviewAdapter.ViewContent viewContent = new PicturePreviewAdapter.ViewContent();
            viewContent.displayAdd = true;
            viewContentList.add(viewContent);
        }
    }
}
