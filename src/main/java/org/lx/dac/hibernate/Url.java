/*
 * Entity for a logged URL; AccessService looks rows up by urldigest and reuses a match instead of
 * adding another.
 */
package org.lx.dac.hibernate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Url
{
	@Id
	@GeneratedValue
	Long id;

	@Column(length = 2048)
	String url;

	/**
	 * MD5 of the URL.
	 */
	String urldigest;

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setUrldigest(String urldigest)
	{
		this.urldigest = urldigest;
	}

	public String getUrldigest()
	{
		return urldigest;
	}
}
