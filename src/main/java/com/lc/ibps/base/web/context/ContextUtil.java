/*
 * Reads the current user from headers of the request bound to the calling thread, building a fresh
 * User on every call; values that are missing fall back along the chain id, account, fullname.
 */
package com.lc.ibps.base.web.context;

import com.lc.ibps.api.base.context.CurrentContext;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前用户。
 * 登录属平台的认证服务，不在此服务内：此处为其替身，从请求头 X-User-Id、X-User-Account、X-User-Name、X-User-Super 取当前用户，
 * 没有时为匿名用户，非超管。
 */
@Component
public class ContextUtil implements CurrentContext {
	private static final String ANONYMOUS = "anonymous";

	public static User getCurrentUser() {
		return new User(header("X-User-Id"), header("X-User-Account"), header("X-User-Name"));
	}

	public static String getCurrentUserId() {
		return getCurrentUser().getUserId();
	}

	public static boolean isSuper() {
		// Only a header equal to "true", ignoring case, counts; "1" or "yes" do not make the user
		// super.
		return "true".equalsIgnoreCase(header("X-User-Super"));
	}

	@Override
	public String getCurrentUserAccount() {
		return getCurrentUser().getAccount();
	}

	private static String header(String name) {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		// Outside a servlet request, such as on a thread with no bound request attributes, every
		// header reads as null and the user becomes anonymous.
		if (!(attributes instanceof ServletRequestAttributes)) {
			return null;
		}
		HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
		return request.getHeader(name);
	}

	public static class User {
		private final String userId;
		private final String account;
		private final String fullname;

		User(String userId, String account, String fullname) {
			// Example: only X-User-Id "u1" gives account and fullname "u1"; no headers give
			// "anonymous" for all three.
			this.userId = userId == null ? ANONYMOUS : userId;
			this.account = account == null ? this.userId : account;
			this.fullname = fullname == null ? this.account : fullname;
		}

		public String getUserId() {
			return userId;
		}

		public String getAccount() {
			return account;
		}

		public String getFullname() {
			return fullname;
		}
	}
}
