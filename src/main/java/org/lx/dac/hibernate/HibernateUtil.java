package org.lx.dac.hibernate;

import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * The one session factory, built from hibernate.cfg.xml.
 */
public class HibernateUtil
{
	static SessionFactory m_factory = new Configuration().configure()
		.buildSessionFactory();

	/**
	 * Runs the work in a transaction of its own.
	 */
	public static Object run(Function<Session, Object> work)
	{
		try (Session s = m_factory.openSession())
		{
			Transaction tx = s.beginTransaction();
			Object result = work.apply(s);
			tx.commit();
			return result;
		}
	}
}
