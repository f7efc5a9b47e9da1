/*
 * Writes attachment records to FILE_ATTACHMENT with named-parameter SQL and serves as the record
 * store that upload services call through IFileInfoPersistenceService. The Map-taking save and
 * update copy params' fileSize into totalBytes and then delegate to the plain save and update.
 * Reads go through AttachmentRepository and its ROW_MAPPER, so this class and the repository must
 * agree on column names. isUnique and getByIsFail support duplicate detection by storage path and
 * by md5.
 */
package com.lc.ibps.common.file.domain;

import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.common.file.repository.AttachmentRepository;
import com.lc.ibps.components.upload.service.IFileInfoPersistenceService;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 附件记录的增删改，也是上传服务的文件记录持久化
 */
@Service
public class Attachment implements IFileInfoPersistenceService<AttachmentPo> {
	/**
	 * Shares the repository's table name, so both classes always address the same table.
	 */
	private static final String TABLE = AttachmentRepository.TABLE;

	@Resource
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	@Resource
	private AttachmentRepository attachmentRepository;

	/**
	 * 新增，没有id时生成，没有创建人时为当前用户
	 */
	public void save(AttachmentPo po) {
		// Each default applies only when the field is empty, so ids, creators and times supplied
		// by the caller are kept.
		if (StringUtil.isEmpty(po.getId())) {
			po.setId(UniqueIdUtil.getId());
		}
		if (StringUtil.isEmpty(po.getCreator())) {
			po.setCreator(ContextUtil.getCurrentUserId());
		}
		if (po.getCreateTime() == null) {
			po.setCreateTime(new Date());
		}
		// BeanPropertySqlParameterSource resolves each :name from the bean's getter of that name,
		// e.g. :totalBytes from getTotalBytes.
		namedParameterJdbcTemplate.update("INSERT INTO " + TABLE + " (ID_, FILE_NAME_, EXT_, FILE_PATH_, TOTAL_BYTES_, MD5_, IS_FAIL_, CREATOR_, CREATE_TIME_)"
				+ " VALUES (:id, :fileName, :ext, :filePath, :totalBytes, :md5, :isFail, :creator, :createTime)", new BeanPropertySqlParameterSource(po));
	}

	/**
	 * 按id修改，创建人及创建时间不变
	 */
	public void update(AttachmentPo po) {
		namedParameterJdbcTemplate.update("UPDATE " + TABLE + " SET FILE_NAME_ = :fileName, EXT_ = :ext, FILE_PATH_ = :filePath, TOTAL_BYTES_ = :totalBytes,"
				+ " MD5_ = :md5, IS_FAIL_ = :isFail WHERE ID_ = :id", new BeanPropertySqlParameterSource(po));
	}

	public void deleteByIds(String... ids) {
		// NamedParameterJdbcTemplate expands the list into one placeholder per element; for
		// example, two ids become IN (?, ?).
		namedParameterJdbcTemplate.update("DELETE FROM " + TABLE + " WHERE ID_ IN (:ids)", new MapSqlParameterSource("ids", List.of(ids)));
	}

	@Override
	public AttachmentPo initFileInfo() {
		return new AttachmentPo();
	}

	@Override
	public AttachmentPo save(AttachmentPo fileInfo, Map<String, Object> params) {
		// The size from params replaces any totalBytes already on the record before it is
		// inserted.
		fileInfo.setTotalBytes(MapUtil.getLong(params, "fileSize"));
		save(fileInfo);
		return fileInfo;
	}

	@Override
	public AttachmentPo update(AttachmentPo fileInfo, Map<String, Object> params) {
		fileInfo.setTotalBytes(MapUtil.getLong(params, "fileSize"));
		update(fileInfo);
		return fileInfo;
	}

	@Override
	public AttachmentPo getLoaclUpload(String id) {
		// Looks the record up by id; returns null when none exists.
		return attachmentRepository.get(id);
	}

	@Override
	public boolean isUnique(AttachmentPo fileInfo) {
		// The count includes the record itself, so zero or one row on the path gives true. If two
		// records share a stored path, the result is false.
		Integer count = namedParameterJdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + TABLE + " WHERE FILE_PATH_ = :filePath",
				new MapSqlParameterSource("filePath", fileInfo.getFilePath()), Integer.class);
		return count <= 1;
	}

	@Override
	public void deleteInfo(String id) {
		deleteByIds(id);
	}

	@Override
	public AttachmentPo getByIsFail(String md5) {
		// IS_FAIL_ IS NULL keeps records not marked as failed; ascending CREATE_TIME_ makes the
		// oldest such record the one returned.
		List<AttachmentPo> list = namedParameterJdbcTemplate.query("SELECT * FROM " + TABLE + " WHERE MD5_ = :md5 AND IS_FAIL_ IS NULL ORDER BY CREATE_TIME_",
				new MapSqlParameterSource("md5", md5), AttachmentRepository.ROW_MAPPER);
		return list.isEmpty() ? null : list.get(0);
	}
}
