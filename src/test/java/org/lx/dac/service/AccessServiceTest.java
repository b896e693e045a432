/*
 * Checks AccessService's access and keyword queries for a newly added user. Four accesses are
 * logged between timestamps taken by pause, then filtered by time window, user, URL digest and row
 * limit, and checked again after the user is deleted.
 */
package org.lx.dac.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.util.Date;

import org.junit.Test;
import org.lx.dac.hibernate.Url;
import org.lx.dac.hibernate.User;
import org.lx.util.DigestUtil;

public class AccessServiceTest
{
	/**
	 * Sleeping on both sides of the timestamp puts logs made just before and just after it on
	 * different sides of it.
	 */
	static Date pause() throws InterruptedException
	{
		Thread.sleep(20);
		Date d = new Date();
		Thread.sleep(20);
		return d;
	}

	@Test
	public void testQueryRules() throws Exception
	{
		AccessService as = new AccessService();
		UsersService us = new UsersService();
		// nanoTime makes the login and URI unique per run, so the exact counts below only see this
		// run's rows.
		String login = "q" + System.nanoTime(), uri = "http://localhost/" + login;
		User u = new User();
		u.setLoginName(login);
		us.addUser(u);
		u = us.getUser(login);
		InetAddress ip = InetAddress.getLoopbackAddress();
		Date t0 = pause();
		as.log(uri, u, "k1", null, ip, 1);
		Date t1 = pause();
		as.log(uri, null, "k2", null, ip, 1);
		Date t2 = pause();
		as.log(uri, u, "k2", null, ip, 1);
		as.log("http://localhost/other", u, "k3", null, ip, 1);
		Url url = new Url();
		url.setUrldigest(DigestUtil.getInstance().md5(uri.getBytes()));

		assertEquals(3, as.queryAccess(null, null, null, url, -1).size());
		// Only the second log, made without a user, falls between t1 and t2.
		assertEquals(1, as.queryAccess(t1, t2, null, url, -1).size());
		assertEquals(2, as.queryAccess(t1, null, null, url, -1).size());
		assertEquals(1, as.queryAccess(null, null, UsersService.ANONYMOUS, url, -1).size());
		assertEquals(2, as.queryAccess(null, null, u, url, -1).size());
		assertEquals(2, as.queryAccess(null, null, null, url, 2).size());
		// k2 is logged twice after t0, so it comes first with count 2.
		assertArrayEquals(new Object[] {"k2", 2L},
			(Object[])as.queryKeyword(t0, null, null, -1).get(0));

		// The user goes, its accesses stay.
		us.deleteUser(login);
		assertEquals(3, as.queryAccess(null, null, UsersService.ANONYMOUS, url, -1).size());
	}
}
