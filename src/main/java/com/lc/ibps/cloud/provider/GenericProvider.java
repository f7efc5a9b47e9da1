/*
 * Base class for service providers: it gives subclasses the servlet request and response bound to
 * the current thread, builds a QueryFilter from an APIRequest's paging fields, wraps query results
 * into APIPageList and fills an APIResult when a call fails.
 */
package com.lc.ibps.cloud.provider;

import cn.hutool.db.PageResult;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 服务提供者基类
 */
public abstract class GenericProvider {
	protected static final Logger logger = LoggerFactory.getLogger(GenericProvider.class);

	/**
	 * RequestContextHolder.currentRequestAttributes throws IllegalStateException when no request
	 * is bound to the calling thread, so call this only while a request is being handled.
	 */
	protected HttpServletRequest getRequest() {
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
	}

	protected HttpServletResponse getResponse() {
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getResponse();
	}

	protected QueryFilter getQueryFilter(APIRequest request) {
		return new QueryFilter(request.getPageNo(), request.getLimit());
	}

	/**
	 * 分页查询的结果（PageResult）带页码及总数
	 */
	protected <T> APIPageList<T> getAPIPageList(List<T> data) {
		// hutool's PageResult is a List subclass that carries page, page size and total, so a
		// repository page passes through with its paging intact.
		if (data instanceof PageResult) {
			PageResult<T> page = (PageResult<T>) data;
			return new APIPageList<>(data, page.getPage(), page.getPageSize(), page.getTotal());
		}
		// A plain list is one page holding everything; for example, 5 records give page 1, page
		// size 5, total 5.
		return new APIPageList<>(data, 1, data.size(), data.size());
	}

	/**
	 * e must not be null, since its message becomes the cause; the full exception goes to the log
	 * and only its message reaches the caller.
	 */
	protected void setExceptionResult(APIResult<?> result, int state, String message, Exception e) {
		logger.error(message, e);
		result.setState(state);
		result.setMessage(message);
		result.setCause(e.getMessage());
	}
}
