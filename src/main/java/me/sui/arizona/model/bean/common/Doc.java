/*
 * Plain holder for one document record, filled either by Gson reflection from reply JSON or
 * through the setters. Gson matches JSON keys to these private field names exactly, so renaming a
 * field changes which key it reads. Several fields have a setter but no getter, so code outside
 * can write them but cannot read them back.
 */
package me.sui.arizona.model.bean.common;

/**
 * 一篇文档。MyDocFragment逐个字段填写，文库列表(2005、2006)由Gson解析。
 * createdAt、updatedAt是毫秒时间戳。
 */
public class Doc {
    private int id;
    private String name;
    private String fileName;
    private String extension;
    private String thumbnailUrl;
    private int averageScore;
    private int readCount;
    /**
     * Held as long because millisecond timestamps exceed the int range: an int tops out near 2.1
     * billion, which is under 25 days of milliseconds.
     */
    private long createdAt;
    private long updatedAt;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setAverageScore(int averageScore) {
        this.averageScore = averageScore;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
