/*
 * Every field is a String, even the id and the timestamps. Values must therefore be compared as
 * strings, as BuildingAdapter does with "1".equals on actived. Grade, major, schoolId and both
 * timestamps have setters only, so nothing shown here reads them back.
 */
package me.sui.arizona.model.bean.result;

/**
 * 学校的一栋楼(1019回复body数组的一项)，由ChooseBuildingActivity逐个字段填写，全部是字符串
 */
public class BuildingResult {
    /**
     * Kept as text, so a caller needing a number must parse it itself.
     */
    private String id;
    private String name;
    /** "1"表示可以选择 */
    private String actived;
    private String grade;
    private String major;
    private String printshopId;
    private String schoolId;
    private String createdAt;
    private String updatedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getActived() {
        return actived;
    }

    public void setActived(String actived) {
        this.actived = actived;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getPrintshopId() {
        return printshopId;
    }

    public void setPrintshopId(String printshopId) {
        this.printshopId = printshopId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
