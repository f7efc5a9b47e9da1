/*
 * Reads FILE_ATTACHMENT records. query builds one WHERE clause from a QueryFilter, counts with it,
 * then fetches one page into a hutool PageResult. ROW_MAPPER is shared with Attachment so every
 * read maps columns the same way.
 */
package com.lc.ibps.common.file.repository;

import cn.hutool.db.PageResult;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * 附件记录查询
 */
@Repository
public class AttachmentRepository {
	public static final String TABLE = "FILE_ATTACHMENT";

	/**
	 * 列名以下划线结尾（如 FILE_NAME_），去掉后对应属性
	 */
	public static final BeanPropertyRowMapper<AttachmentPo> ROW_MAPPER = new BeanPropertyRowMapper<AttachmentPo>(AttachmentPo.class) {
		// Example: FILE_NAME_ becomes file_name, which BeanPropertyRowMapper matches to fileName
		// through its underscore form.
		@Override
		protected String lowerCaseName(String name) {
			return super.lowerCaseName(StringUtil.removeSuffix(name, "_"));
		}
	};

	@Resource
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	/**
	 * 分页查询，按创建时间倒序
	 */
	public PageResult<AttachmentPo> query(QueryFilter queryFilter) {
		// The always-true start lets every filter be appended with " AND".
		StringBuilder where = new StringBuilder(" WHERE 1=1");
		MapSqlParameterSource params = new MapSqlParameterSource();
		for (Object[] filter : queryFilter.getFilters()) {
			// Parameter names follow the number already added: p0, p1, and so on.
			String name = "p" + params.getValues().size();
			where.append(" AND ").append(filter[0]).append(' ').append(((QueryOP) filter[2]).op()).append(" :").append(name);
			params.addValue(name, filter[1]);
		}
		// Counts before limit and offset are added, with the same WHERE and parameters, so the
		// total covers all matching rows.
		Integer total = namedParameterJdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + TABLE + where, params, Integer.class);
		// offset is (pageNo - 1) * limit; for example, page 3 with limit 10 skips 30 rows.
		params.addValue("limit", queryFilter.getLimit()).addValue("offset", (queryFilter.getPageNo() - 1) * queryFilter.getLimit());
		PageResult<AttachmentPo> page = new PageResult<>(queryFilter.getPageNo(), queryFilter.getLimit(), total);
		// ID_ DESC breaks ties between equal creation times, so page boundaries stay stable.
		page.addAll(namedParameterJdbcTemplate.query("SELECT * FROM " + TABLE + where + " ORDER BY CREATE_TIME_ DESC, ID_ DESC LIMIT :limit OFFSET :offset", params, ROW_MAPPER));
		return page;
	}

	public AttachmentPo get(String id) {
		List<AttachmentPo> list = namedParameterJdbcTemplate.query("SELECT * FROM " + TABLE + " WHERE ID_ = :id", new MapSqlParameterSource("id", id), ROW_MAPPER);
		// Returns null when no row has the id.
		return list.isEmpty() ? null : list.get(0);
	}

	public List<AttachmentPo> findByIds(List<String> ids) {
		return namedParameterJdbcTemplate.query("SELECT * FROM " + TABLE + " WHERE ID_ IN (:ids)", new MapSqlParameterSource("ids", ids), ROW_MAPPER);
	}
}
