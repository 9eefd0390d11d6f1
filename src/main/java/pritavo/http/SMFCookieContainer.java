/*
 * Keeps the name and value of each cookie the server sets and sends them all back in one Cookie
 * header, in place of HttpClient's own cookie handling for SMFConnection.
 */
package pritavo.http;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.log4j.Logger;

public class SMFCookieContainer {
	
	private Logger log = Logger.getLogger(SMFCookieContainer.class);
	
	/**
	 * A later Set-Cookie with the same name replaces the stored value.
	 */
	Hashtable<String, String> cookies = new Hashtable<String, String>();
	
	public void saveCookies(Header[] headers)
	{	
		for (int i = 0; i < headers.length; i++)
		{
			if ("Set-Cookie".equalsIgnoreCase(headers[i].getName()))
			{
				// Split only at the first '=' so values containing '=' stay whole
				String[] shortCookie = trimCookiePathAndDomain(headers[i].getValue()).split("=", 2);
				// A Set-Cookie value without '=' holds no name and value and is skipped.
				if (shortCookie.length == 2)
					cookies.put(shortCookie[0], shortCookie[1]);						
				
				log.debug("Cookies saved so far: " + cookies);
			}
		}
	}
	
	public void loadCookies(HttpMethod method)
	{
		// Builds "a=1; b=2" with no trailing separator. The order follows the Hashtable, and with
		// no cookies the header is empty.
		String cookie = "";
		
		Enumeration<String> names = cookies.keys();
		
		while (names.hasMoreElements())
		{
			String n = names.nextElement();
			
			cookie += n + "=" + cookies.get(n);
			
			if (names.hasMoreElements())
				cookie += "; ";
		}
		
		log.debug("Setting Cookie header to: " + cookie);
		
		method.setRequestHeader("Cookie", cookie);	
	}
	
	public void resetCookies()
	{
		cookies = new Hashtable<String, String>();
	}
	
	/**
	 * Keeps the part before the first ';' and drops the attributes, so "sid=x; path=/" becomes
	 * "sid=x".
	 */
	private String trimCookiePathAndDomain(String fullCookie)
	{
		log.debug("Full cookie: " + fullCookie);
		
		if (fullCookie.indexOf(';') >= 0)
			return fullCookie.substring(0, fullCookie.indexOf(';'));
		else
			return fullCookie;
	}
}
