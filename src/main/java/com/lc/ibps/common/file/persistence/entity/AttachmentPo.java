/*
 * Bean for one FILE_ATTACHMENT row. Attachment's SQL binds its getters by property name, and
 * AttachmentRepository.ROW_MAPPER fills it by matching underscore-suffixed column names. fileBytes
 * is not written by that SQL; it carries file content, and @JsonIgnore keeps it out of JSON
 * responses.
 */
package com.lc.ibps.common.file.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.api.base.file.FileInfo;

import java.util.Date;

/**
 * 附件记录，表 FILE_ATTACHMENT
 */
public class AttachmentPo implements FileInfo {
	private String id;
	private String fileName;
	private String ext;
	private String filePath;
	/**
	 * Boxed so an unknown size can be stored as NULL; the upload path sets it from the fileSize
	 * parameter.
	 */
	private Long totalBytes;
	private String md5;
	/**
	 * Null means the record is not marked as failed; getByIsFail selects only such records.
	 */
	private Short isFail;
	/**
	 * Filled by Attachment.save with the current user id when empty.
	 */
	private String creator;
	/**
	 * Filled with the current time on save when null; queries sort by it, newest first.
	 */
	private Date createTime;
	/**
	 * Not part of Attachment's insert or update SQL. AbstractUploadService.getFile returns this
	 * field from downloadFile's result.
	 */
	@JsonIgnore
	private byte[] fileBytes;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String getExt() {
		return ext;
	}

	@Override
	public void setExt(String ext) {
		this.ext = ext;
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

	@Override
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(Long totalBytes) {
		this.totalBytes = totalBytes;
	}

	@Override
	public String getMd5() {
		return md5;
	}

	@Override
	public void setMd5(String md5) {
		this.md5 = md5;
	}

	@Override
	public Short getIsFail() {
		return isFail;
	}

	@Override
	public void setIsFail(Short isFail) {
		this.isFail = isFail;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	@Override
	public byte[] getFileBytes() {
		return fileBytes;
	}

	@Override
	public void setFileBytes(byte[] fileBytes) {
		this.fileBytes = fileBytes;
	}
}
