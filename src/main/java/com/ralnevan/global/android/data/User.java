package com.ralnevan.global.android.data;

/**
 * A platform user as the social APIs return it. Grade 1 is a guest; an upgraded user has grade 2.
 */
public class User {
    /**
     * Protected, so subclasses fill the id directly; there is no setter for it.
     */
    protected String id;
    protected String nickname;
    protected int grade;

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getGrade() {
        return grade;
    }

    /**
     * Any int is accepted; only 1 and 2 have a meaning stated here.
     */
    public void setGrade(int grade) {
        this.grade = grade;
    }
}
