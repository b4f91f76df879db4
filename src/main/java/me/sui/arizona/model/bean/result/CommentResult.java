/*
 * Holds one comment as plain strings, filled by CommentActivity from each JSON entry of a comment
 * page; that activity sets the four reply fields to empty strings when any of them is absent.
 */
package me.sui.arizona.model.bean.result;

public class CommentResult {
	/**
	 * Copied verbatim from the JSON key "actived".
	 */
	private String actived;
	private String content;
	private String createdAt;
	private String id;

	/**
	 * These four are set to "" instead of left null when the JSON entry lacks any one of them.
	 */
	private String parentId;
	private String replyId;
	private String replyNickName;
	private String replyStudentId;


	/**
	 * Accessors for reviewState come before its field declaration; field order has no effect in
	 * Java.
	 */
	public String getReviewState() {
		return reviewState;
	}
	
	public void setReviewState(String reviewState) {
		this.reviewState = reviewState;
	}

	/**
	 * Filled from the "reviewState" key, which is required; a missing key stops parsing of the
	 * whole page.
	 */
	private String reviewState;
	private String studentAvatar;
	private String studentDocumentId;
	private String studentId;
	private String studentNickName;
	private String updatedAt;
	public String getActived() {
		return actived;
	}
	public String getContent() {
		return content;
	}
	public String getCreatedAt() {
		return createdAt;
	}
	public String getId() {
		return id;
	}
	public String getStudentAvatar() {
		return studentAvatar;
	}
	public String getStudentDocumentId() {
		return studentDocumentId;
	}
	public String getStudentId() {
		return studentId;
	}
	public String getStudentNickName() {
		return studentNickName;
	}
	public String getUpdatedAt() {
		return updatedAt;
	}
	public void setActived(String actived) {
		this.actived = actived;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setStudentAvatar(String studentAvatar) {
		this.studentAvatar = studentAvatar;
	}
	public void setStudentDocumentId(String studentDocumentId) {
		this.studentDocumentId = studentDocumentId;
	}
	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}
	public void setStudentNickName(String studentNickName) {
		this.studentNickName = studentNickName;
	}
	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getParentId() {
		return parentId;
	}

	public String getReplyId() {
		return replyId;
	}

	public String getReplyNickName() {
		return replyNickName;
	}

	public String getReplyStudentId() {
		return replyStudentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setReplyId(String replyId) {
		this.replyId = replyId;
	}

	public void setReplyNickName(String replyNickName) {
		this.replyNickName = replyNickName;
	}

	public void setReplyStudentId(String replyStudentId) {
		this.replyStudentId = replyStudentId;
	}

	
}
