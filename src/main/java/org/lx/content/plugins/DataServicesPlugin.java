/*
 * Serves user and access-log data commands dispatched through the plugin manager, including the
 * "url_access" records sent by `BuiltinPlugin`. Each command reads string values from the
 * parameter map with `getParameter`. Query commands write their results to the output stream as
 * XStream XML, in the requested charset, through an `HttpOutputStream`. The user commands
 * register, fetch and delete users through `UsersService`. After any command, even an unrecognised
 * one, the completion callback is invoked when it is present; every failure is wrapped in a
 * `GeneralException`, and `onCommand` always returns null.
 */
package org.lx.content.plugins;

import com.thoughtworks.xstream.XStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.lx.arch.ThreadPool;
import org.lx.content.HttpOutputStream;
import org.lx.dac.hibernate.Url;
import org.lx.dac.hibernate.User;
import org.lx.dac.service.AccessService;
import org.lx.dac.service.ComponentService;
import org.lx.dac.service.UsersService;
import org.lx.util.DigestUtil;
import org.lx.util.GeneralException;

public class DataServicesPlugin extends AbstractPlugin
{
	AccessService m_accessSrv;
	
	UsersService m_userSrv;
	
	ComponentService m_comSrv;

	XStream m_xstream;
	
	public DataServicesPlugin()
	{
		m_accessSrv = new AccessService();
		m_userSrv = new UsersService();
		m_comSrv = new ComponentService();
		m_xstream = new XStream();
	}
	
	/**
	 * Returns the parameter as a string via `String.valueOf`, or null when it is absent, so
	 * non-string values such as the Integer result code are accepted.
	 */
	String getParameter(Map m, String name)
	{
		Object o = m.get(name);
		return o == null ? null : String.valueOf(o);
	}
	
	public Object onCommand(String command, InputStream is, OutputStream os,
			ThreadPool.CommandFunction func, Map parameters, Map connInfo)
			throws GeneralException
	{
		User user = null;
		String remoteIp = null, result = null;
		String display_name = null;
		String login_name = null;
		String description = null;
		String locale = null;
		String timeZone = null;
		String uri = null;
		String keyword = null;
		String userId = null;
		String clientHeaders = null;
		
		try
		{	
			if ("url_access".equals(command)) 
			{
				uri = getParameter(parameters, "uri");
				keyword = getParameter(parameters, "keyword");
				userId = getParameter(parameters, "userId");
				clientHeaders = getParameter(parameters, 
					"clientHeaders");
				remoteIp = getParameter(parameters, "remoteIP");
				result = getParameter(parameters, "result");
				
				user = m_userSrv.getUser(userId);
				
				// The remote address is resolved with `InetAddress.getByName`, and the result
				// string must parse as an int; `BuiltinPlugin` sends -1 when the transform
				// produced no result.
				InetAddress inetAddr = InetAddress.getByName(remoteIp);
				m_accessSrv.log(uri, user, keyword, clientHeaders, inetAddr, 
					Integer.parseInt(result));
			}
			else if ("url_query".equals(command))
			{
				HttpOutputStream hos = new HttpOutputStream(os);
				
				uri = getParameter(parameters, "uri");
				String beginTime = getParameter(parameters, "beginTime");
				String endTime = getParameter(parameters, "endTime");
				userId = getParameter(parameters, "userId");
				String maxCount = getParameter(parameters, "maxCount");
				String charset = getParameter(parameters, "charset");
				
				// Without a userId, the query is made as the anonymous user rather than with no
				// user.
				user = UsersService.ANONYMOUS;
				if (userId != null)
					user = m_userSrv.getUser(userId);

				DigestUtil du = DigestUtil.getInstance();
				Url url = null;
				if (uri != null)
				{
					// The URL filter carries an MD5 digest of the URI bytes in the request
					// charset, so the same URI sent in a different charset can give a different
					// digest.
					String digest = du.md5(uri.getBytes(charset));
					url = new Url();
					url.setUrl(uri);
					url.setUrldigest(digest);
				}
				
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				Date bd = null, ed = null;
				// Times use the pattern "dd-MM-yyyy HH:mm:ss"; a missing or empty value leaves
				// that bound null.
				if (beginTime != null && beginTime.length() > 0)
					bd = sdf.parse(beginTime);
				
				if (endTime != null && endTime.length() > 0)
					ed = sdf.parse(endTime);
				
				// A maxCount of -1 is passed when none is given.
				int mc = -1;
				if (maxCount != null)
					mc = Integer.parseInt(maxCount);
				
				List list = m_accessSrv.queryAccess(bd, ed, user, url, mc);
				
				OutputStreamWriter osw = new OutputStreamWriter(hos, charset);
				osw.write(m_xstream.toXML(list));
				osw.flush();
				hos.doFlush();
			}
			else if ("keyword_query".equals(command))
			{
				String beginTime = getParameter(parameters, "beginTime");
				String endTime = getParameter(parameters, "endTime");
				userId = getParameter(parameters, "userId");
				String maxCount = getParameter(parameters, "maxCount");
				String charset = getParameter(parameters, "charset");

				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				Date bd = null, ed = null;
				// Unlike "url_query", only a null time is skipped here, so an empty string is
				// parsed. A missing userId passes a null user instead of the anonymous one.
				if (beginTime != null)
					bd = sdf.parse(beginTime);
				if (endTime != null)
					ed = sdf.parse(endTime);
				
				User u = null;
				if (userId != null)
					u = m_userSrv.getUser(userId);
				
				int mc = -1;
				if (maxCount != null)
					mc = Integer.parseInt(maxCount);
				
				List keywordList = m_accessSrv.queryKeyword(bd, ed, u, mc);
				
				HttpOutputStream hos = new HttpOutputStream(os);
				OutputStreamWriter osw = new OutputStreamWriter(hos, 
					charset);
				osw.write(m_xstream.toXML(keywordList));
				osw.flush();
				hos.doFlush();
			}
			else if ("user_reg".equals(command))
			{
				display_name = getParameter(parameters, "displayName");
				login_name = getParameter(parameters, "loginName");
				description = getParameter(parameters, "description");
				locale = getParameter(parameters, "Locale");
				timeZone = getParameter(parameters, "timeZone");
				
				User u = new User();
				if (display_name != null)
				{
					u.setName(display_name);
				}
				u.setLoginName(login_name);
				if (description != null)
					u.setDescription(description);

				if (locale != null)
					u.setLocale(Integer.valueOf(locale));
				
				if (timeZone != null)
					u.setTimeZone(Short.parseShort(timeZone));
				
				m_userSrv.addUser(u);
			}
			else if ("user_get".equals(command))
			{
				login_name = getParameter(parameters, "loginName");
				String charset = getParameter(parameters, "charset");
				
				// If no user matches the login name, nothing is written to the output stream.
				User u = m_userSrv.getUser(login_name);
				
				if (u != null)
				{
					HttpOutputStream hos = new HttpOutputStream(os);
					OutputStreamWriter osw = new OutputStreamWriter(hos, 
						charset);
					osw.write(m_xstream.toXML(u));
					osw.flush();
					hos.doFlush();
				}
			}
			else if ("user_unreg".equals(command))
			{
				login_name = getParameter(parameters, "loginName");
				m_userSrv.deleteUser(login_name);
			}
			
			// The callback receives the command name after the branch finishes without an
			// exception.
			if (func != null)
				func.complete(command);
		}
		catch (Throwable t)
		{
			throw new GeneralException(t);
		}
		
		return null;
	}

	public void init(Object parameters) throws GeneralException
	{		
	}

	public void destory() throws GeneralException
	{		
	}
}
