/*
 * Hibernate entity for one logged access, with many-to-one links to its Url and User; user is null
 * for accesses without a known user.
 */
package org.lx.dac.hibernate;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * One logged access to a URL.
 */
@Entity
public class Access
{
	@Id
	@GeneratedValue
	Long id;

	@ManyToOne
	Url url;

	@ManyToOne
	User user;

	String keyword;

	@Column(length = 4096)
	String clientHeaders;

	String remoteIp;

	int result;

	/**
	 * Set when the object is built, so the logged time is creation, not save.
	 */
	Date time = new Date();

	/**
	 * JPA needs this no-argument constructor to load rows.
	 */
	protected Access()
	{
	}

	public Access(Url url, User user, String keyword, String clientHeaders,
		String remoteIp, int result)
	{
		this.url = url;
		this.user = user;
		this.keyword = keyword;
		this.clientHeaders = clientHeaders;
		this.remoteIp = remoteIp;
		this.result = result;
	}
}
