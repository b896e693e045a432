package org.lx.dac.service;

import org.lx.dac.hibernate.HibernateUtil;
import org.lx.dac.hibernate.User;

public class UsersService
{
	/**
	 * Stands for the accesses logged without a known user.
	 */
	public static final User ANONYMOUS = new User();

	/**
	 * The user, or null for an unknown login.
	 */
	public User getUser(String loginName)
	{
		return (User)HibernateUtil.run(s -> s.createQuery(
			"from User where loginName = :login").setParameter("login", loginName)
			.uniqueResult());
	}

	public void addUser(User u)
	{
		HibernateUtil.run(s -> s.save(u));
	}

	/**
	 * Removes the user; its accesses stay, without a user.
	 */
	public void deleteUser(String loginName)
	{
		HibernateUtil.run(s ->
		{
			s.createQuery("update Access set user = null where user in "
				+ "(from User where loginName = :login)")
				.setParameter("login", loginName).executeUpdate();
			return s.createQuery("delete from User where loginName = :login")
				.setParameter("login", loginName).executeUpdate();
		});
	}
}
