/*
 * Entity for a user, stored in table lx_user; UsersService finds and deletes users by loginName.
 */
package org.lx.dac.hibernate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "lx_user")
public class User
{
	@Id
	@GeneratedValue
	Long id;

	String name;

	/**
	 * The unique constraint makes saving a second user with the same login fail in the database.
	 */
	@Column(unique = true)
	String loginName;

	String description;

	Integer locale;

	Short timeZone;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setLocale(Integer locale)
	{
		this.locale = locale;
	}

	public void setTimeZone(Short timeZone)
	{
		this.timeZone = timeZone;
	}
}
