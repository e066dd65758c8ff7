/*
 * Carries one update entry: its JSON payload, table name, status, timestamp, record count, default
 * update type, group, hidden flag and release. The six-argument constructor fills a new entry and
 * derives the status, the timestamp and the default type itself. The no-argument constructor
 * leaves every field null for the setters to fill. id and groupId are set only through setters.
 */
package com.torvaren.customs.activity.nsi;

import java.util.Date;

public class NsiUpdateListDto {
    private Long id;
    private String updateJson;
    private String tableName;
    /**
     * Set by the constructor from the table name, or later through setStatus.
     */
    private UpdateStatus status;
    private Date updated;
    /**
     * Held as text exactly as the caller passes it, not as a number.
     */
    private String updatedRecordsCount;
    private String defaultUpdateType;
    private Long groupId;
    private String groupName;
    private Short hidden;
    private String release;

    public NsiUpdateListDto(String updateJson, String tableName, String updatedRecordsCount, String groupName, Short hidden, String release) {
        this.updateJson = updateJson;
        this.tableName = tableName;
        // Only the one table name compared here starts as UPDATED, and every other table starts as
        // PRESENTED; a null tableName throws at this comparison.
        if (tableName.equals("Реестр интеллектуальной собственности")) {
            this.status = UpdateStatus.UPDATED;
        } else {
            this.status = UpdateStatus.PRESENTED;
        }
        // Stamped with the construction time.
        this.updated = new Date();
        this.updatedRecordsCount = updatedRecordsCount;
        // Stores the description text of PLANNED rather than the enum value itself.
        this.defaultUpdateType = UpdateType.PLANNED.getDescription();
        this.groupName = groupName;
        this.hidden = hidden;
        this.release = release;
    }

    public NsiUpdateListDto() {

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUpdateJson() {
        return updateJson;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setUpdateJson(String updateJson) {
        this.updateJson = updateJson;
    }

    public UpdateStatus getStatus() {
        return status;
    }

    public void setStatus(UpdateStatus status) {
        this.status = status;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public String getUpdatedRecordsCount() {
        return updatedRecordsCount;
    }

    public void setUpdatedRecordsCount(String updatedRecordsCount) {
        this.updatedRecordsCount = updatedRecordsCount;
    }

    public String getDefaultUpdateType() {
        return defaultUpdateType;
    }

    public void setDefaultUpdateType(String defaultUpdateType) {
        this.defaultUpdateType = defaultUpdateType;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Short getHidden() {
        return hidden;
    }

    public void setHidden(Short hidden) {
        this.hidden = hidden;
    }

    public String getRelease() {
        return release;
    }

    public void setRelease(String release) {
        this.release = release;
    }
}
