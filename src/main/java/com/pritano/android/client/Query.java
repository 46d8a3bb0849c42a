/*
 * Builds the request URL for the configured default host and port, along with an optional page
 * limit. A QueryBuilder collects the path and an ordered list of name/value parameters, each
 * setter appending one pair. build then URL-encodes the pairs as UTF-8, assembles the full URI,
 * and writes it into the Query the builder owns. The limit is kept both as a parameter and as a
 * field, with -1 meaning none, so callers can test hasLimit without parsing the URL.
 */
package com.pritano.android.client;

import com.pritano.android.base.Config;
import com.pritano.android.util.Util;
import com.google.common.base.Charsets;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class Query {

	/**
	 * Null until build has run on the owning builder.
	 */
	private String url = null;
	/**
	 * -1 is the no-limit marker that hasLimit tests against.
	 */
	private int limit = -1;
	
	public static QueryBuilder newBuilder() {
		return new QueryBuilder();
	}
	
	public String getUrl() {
		return url;
	}
	
	public boolean hasLimit() {
		return limit != -1;
	}
	
	public int getLimit() {
		return limit;
	}

	public static class QueryBuilder {
		/**
		 * Kept in insertion order with no deduplication: calling a setter twice puts its name in
		 * the query string twice.
		 */
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		private String path;
		
		private static final String QUERY_NAME_APP_VERSION = "v";
		private static final String QUERY_NAME_OS_VERSION = "o";
		private static final String QUERY_NAME_PLATFORM = "p";
		private static final String QUERY_NAME_OWNER = "owner";
		private static final String QUERY_NAME_SORT = "sort";
		private static final String QUERY_NAME_LIMIT = "limit";
		private static final String QUERY_NAME_OFFSET = "offset";
		private static final String QUERY_NAME_AFTER = "after";
		private static final String QUERY_NAME_IDLE = "idle";
		private static final String QUERY_NAME_PERSIST = "persist";
		private static final String QUERY_NAME_UNREAD = "unread";
		
		/**
		 * One Query per builder: build fills in and returns this same instance, so a second build
		 * overwrites its url.
		 */
		private final Query query = new Query();

		private static final String HTTP = "http";

		private QueryBuilder() {
		}

		public QueryBuilder setPath(String path) {
			this.path = path;
			return this;
		}
		
		/**
		 * Formats with String.format; for example ("/post/%d", 42) gives "/post/42". Replaces any
		 * earlier path.
		 */
		public QueryBuilder setPath(String pathFormat, Object... objects) {
			path = String.format(pathFormat, objects);
			return this;
		}
		
		public QueryBuilder setAppVersion(String appVersion) {
			return add(QUERY_NAME_APP_VERSION, appVersion);
		}
		
		public QueryBuilder setOSVersion(String osVersion) {
			return add(QUERY_NAME_OS_VERSION, osVersion);
		}
		
		public QueryBuilder setPlatform(String platform) {
			return add(QUERY_NAME_PLATFORM, platform);
		}

		public QueryBuilder setOwner(long owner) {
			return add(QUERY_NAME_OWNER, owner);
		}

		public QueryBuilder setAfter(long after) {
			return add(QUERY_NAME_AFTER, after);
		}

		public QueryBuilder setOffset(int offset) {
			return add(QUERY_NAME_OFFSET, offset);
		}

		/**
		 * Set the limit value.
		 * Note that the function should only be called once to avoid redundant
		 * params. 
		 */
		public QueryBuilder setLimit(int limit) {
			// -1 is ruled out because hasLimit would then report that no limit is set.
			Util.check(limit != -1);
			// Recorded on the Query as well as in the parameters so callers can read it back via
			// getLimit.
			query.limit = limit;
			return add(QUERY_NAME_LIMIT, limit);
		}

		public QueryBuilder setIdle(int idle) {
			return add(QUERY_NAME_IDLE, idle);
		}

		public QueryBuilder setPersist(int persist) {
			return add(QUERY_NAME_PERSIST, persist);
		}

		public QueryBuilder setSort(String sort) {
			return add(QUERY_NAME_SORT, sort);
		}
		
		public QueryBuilder setUnread(String unread) {
			return add(QUERY_NAME_UNREAD, unread);
		}
		
		public QueryBuilder add(String name, String value) {
			params.add(new BasicNameValuePair(name, value));
			return this;
		}

		public QueryBuilder add(String name, long value) {
			params.add(new BasicNameValuePair(name, String.valueOf(value)));
			return this;
		}

		public QueryBuilder add(String name, int value) {
			params.add(new BasicNameValuePair(name, String.valueOf(value)));
			return this;
		}

		public Query build() {
			// Worked example: setPath("/post/%d", 42), setLimit(20) and setOffset(0) give the
			// query string "limit=20&offset=0", which is joined with the path "/post/42" under the
			// http scheme.
			String queryStr = URLEncodedUtils.format(params,
					Charsets.UTF_8.name());
			try {
				query.url = URIUtils.createURI(HTTP,
						Config.DEFAULT_HOST,
						Config.DEFAULT_PORT,
						path, queryStr, null).toString();
			} catch (URISyntaxException e) {
				// The checked URISyntaxException is rethrown unchecked, so callers of build need
				// no try block.
				throw new IllegalArgumentException("Invalid request.", e);
			}
			return query;
		}
	}
}
