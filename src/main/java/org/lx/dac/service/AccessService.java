/*
 * Writes and reads the access log through HibernateUtil, each call in its own transaction. log
 * finds or creates the Url row by the MD5 of the URI before saving the Access; the queries build
 * HQL from only the bounds given.
 */
package org.lx.dac.service;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.query.Query;
import org.lx.dac.hibernate.Access;
import org.lx.dac.hibernate.HibernateUtil;
import org.lx.dac.hibernate.Url;
import org.lx.dac.hibernate.User;
import org.lx.util.DigestUtil;
import org.lx.util.GeneralException;

/**
 * The access log. In queries a null date, user or url is no bound, and a
 * max of -1 no limit.
 */
public class AccessService
{
	/**
	 * Synchronized so two calls on this instance that log a new URI cannot both insert a Url row
	 * for it.
	 */
	public synchronized void log(String uri, User user, String keyword,
		String clientHeaders, InetAddress addr, int result) throws GeneralException
	{
		// Computed before the transaction; a missing MD5 provider fails the log with a
		// GeneralException.
		String digest = DigestUtil.getInstance().md5(
			uri.getBytes(StandardCharsets.UTF_8));
		HibernateUtil.run(s ->
		{
			Url url = (Url)s.createQuery("from Url where urldigest = :digest")
				.setParameter("digest", digest).uniqueResult();
			if (url == null)
			{
				url = new Url();
				url.setUrl(uri);
				url.setUrldigest(digest);
				s.save(url);
			}
			// The address must not be null: only its host address string is stored.
			return s.save(new Access(url, user, keyword, clientHeaders,
				addr.getHostAddress(), result));
		});
	}

	/**
	 * The accesses, oldest first; the url is matched by its digest.
	 */
	public List queryAccess(Date begin, Date end, User user, Url url, int max)
	{
		return query("select a from Access a", begin, end, user, url,
			" order by a.time", max);
	}

	/**
	 * The keywords with their counts, most used first.
	 */
	public List queryKeyword(Date begin, Date end, User user, int max)
	{
		return query("select a.keyword, count(a) from Access a", begin, end, user,
			null, " and a.keyword is not null group by a.keyword order by count(a) desc",
			max);
	}

	List query(String select, Date begin, Date end, User user, Url url,
		String tail, int max)
	{
		Map params = new HashMap();
		// "where 1 = 1" lets every bound be appended as " and ..." without tracking which one
		// comes first.
		String hql = select + " where 1 = 1";
		if (begin != null)
		{
			hql += " and a.time >= :begin";
			params.put("begin", begin);
		}
		if (end != null)
		{
			hql += " and a.time <= :end";
			params.put("end", end);
		}
		// ANONYMOUS is matched by identity and selects accesses with no user; any other user is
		// bound as a parameter.
		if (user == UsersService.ANONYMOUS)
			hql += " and a.user is null";
		else if (user != null)
		{
			hql += " and a.user = :user";
			params.put("user", user);
		}
		if (url != null)
		{
			hql += " and a.url.urldigest = :digest";
			params.put("digest", url.getUrldigest());
		}
		// The tail comes after the bounds, so it must begin with " and" or an order or group
		// clause.
		String query = hql + tail;
		return (List)HibernateUtil.run(s ->
		{
			Query q = s.createQuery(query);
			params.forEach((k, v) -> q.setParameter((String)k, v));
			// Any negative max, -1 by convention, leaves the result unlimited.
			if (max >= 0)
				q.setMaxResults(max);
			return q.list();
		});
	}
}
