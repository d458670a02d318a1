/*
 * Plain holder that Gson fills from the question asset; with no setters, its values come only from
 * the JSON, and an absent key leaves that field null.
 */
package com.belnetix.livebox.entity;

import java.util.List;

/**
 * Gson target for the asset json/question.json: {"title", "content", "question": [{"title"}]}.
 */
public class QuestionEntity {

    private String title;
    private String content;
    private List<QuestionBean> question;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public List<QuestionBean> getQuestion() {
        return question;
    }

    public static class QuestionBean {
        private String title;

        public String getTitle() {
            return title;
        }
    }
}
