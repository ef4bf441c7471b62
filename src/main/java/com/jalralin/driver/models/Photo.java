/*
 * Describes one photo: its server ID and description, the review outcome as a rejection comment
 * and a link, whether it is new, and a local file path. Every field is a String and the class is
 * Serializable, so a whole Photo can go through Java serialization.
 */
package com.jalralin.driver.models;

import java.io.Serializable;

public class Photo implements Serializable {

    /** ID фото */
    private String photoId;

    /** Описание */
    private String photoDescr;

    /** Локальный путь до фото */
    private String photoPath;

    /** Причина отклонения */
    private String reviewComment;

    /** Ссылка на фото проверке */
    private String reviewSrcLink;

    /** Новое ли фото или с сервера */
    private String isNew;

    /**
     * The local path is not taken here; it stays null until setPhotoPath is called.
     */
    public Photo(String photoId, String photoDescr, String reviewComment, String reviewSrcLink, String isNew) {
        this.photoId = photoId;
        this.photoDescr = photoDescr;
        this.reviewComment = reviewComment;
        this.reviewSrcLink = reviewSrcLink;
        this.isNew = isNew;
    }

    public String getPhotoDescr() {
        return photoDescr;
    }

    public String getPhotoId() {
        return photoId;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getReviewComment() {
        return reviewComment;
    }

    public String getReviewSrcLink() {
        return reviewSrcLink;
    }

    /**
     * isNew is a String, not a boolean, so callers compare its text.
     */
    public String getIsNew() {
        return isNew;
    }

    /**
     * Lists all six fields, including a photoPath that may still be null, for logging.
     */
    @Override
    public String toString() {
        return "Photo{" +
                "photoId='" + photoId + '\'' +
                ", photoDescr='" + photoDescr + '\'' +
                ", photoPath='" + photoPath + '\'' +
                ", reviewComment='" + reviewComment + '\'' +
                ", reviewSrcLink='" + reviewSrcLink + '\'' +
                ", isNew='" + isNew + '\'' +
                '}';
    }
}
