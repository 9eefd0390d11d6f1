/*
 * Logs into an SMF forum's admin pages over HTTP and downloads a database backup to a local file,
 * either on a schedule, at startup or on request. The worker thread runs doJob, which sleeps in
 * waitForNextRun until the next scheduled time and then calls doBackup. doBackup drives doLogin,
 * the maintain page and the dump request through one HttpClient and the shared currentMethod.
 * Other threads steer the worker through signal, which sets state and then interrupts the sleep or
 * aborts currentMethod. Cookies pass between requests only through cc: they are saved after each
 * response and loaded before each request.
 */
package pritavo.http;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;

import pritavo.Main;
import pritavo.Utils;
import pritavo.conf.Configuration;
import pritavo.conf.Forum;
import pritavo.run.Manageable;

/**
 * Creates an HTTP connection to the admin 'backend' of the SMF and launches a backup.
 */
public class SMFConnection extends Manageable
{
	private Logger log = Logger.getLogger(SMFConnection.class);
	
	private Properties config;
	/**
	 * HttpClient's own cookie handling is switched off on every request, so the session lives only
	 * in cc.
	 */
	private String cookiePol = CookiePolicy.IGNORE_COOKIES;
	/**
	 * False until doJob starts. signal(SHUTDOWN) clears it, which ends the doJob loop and makes
	 * doBackup stop before its next request.
	 */
	private boolean running;
	private Forum forum;
	/**
	 * Path of the backup file being written; null outside the download loop.
	 */
	private String currentFileName;
	
			
	/**
	 * Session cookies shared by all requests of one login; doLogin empties it first.
	 */
	SMFCookieContainer cc;
		
	HttpClient client;
	
	/**
	 * Holds one of the SMFState values. It is written by the worker and by signal from other
	 * threads, and both read it to choose the next step.
	 */
	int state;
	DateFormat sdf;
	/**
	 * The request in flight, kept in a field so abortDownload can abort it from another thread.
	 */
	HttpMethod currentMethod;
	
	public SMFConnection(Forum f)
	{
		config = new Properties();
		
		// A new connection starts with a zero byte count shown in the log window.
		f.updateDownloadCount(0);
		Main.getMainWindow().fireLogUpdate();
		
		config.setProperty("forum.url", f.getUrl());
		config.setProperty("user.name", f.getUsername());
		config.setProperty("user.pass", f.getPass());
		
		this.setName(f.getName() + "_thread");
		
		this.forum = f;
		
		client = null;
		currentMethod = null;
		
		sdf = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM);
		
        cc = new SMFCookieContainer();
        
        state = SMFState.NOT_STARTED;
	}
	
	/**
	 * Opens the admin page, finds the login form and posts the credentials. It returns the
	 * redirect URL the forum sends after login, or null when the reply has no Refresh header or
	 * the thread is stopping. Each call makes a new HttpClient, so no connection state carries
	 * over from an earlier backup.
	 */
	private String doLogin() throws Throwable
	{
		client = new HttpClient();
		
        cc.resetCookies();
        
        if (Configuration.isProxyEnabled())
        {
        	// The proxy port is stored as text; a non-numeric value makes parseInt throw, and the
        	// backup fails.
        	client.getHostConfiguration().setProxy(Configuration.getProxyHost(), Integer.parseInt(Configuration.getProxyPort()));
        	
        	forum.updateStatus("HTTP proxy enabled: [" + Configuration.getProxyHost() + ":" + Configuration.getProxyPort() + "]");
        }
        
        // Lets a redirect chain come back to a URL it has already visited instead of failing.
        client.getParams().setParameter(HttpClientParams.ALLOW_CIRCULAR_REDIRECTS, Boolean.TRUE);
        
        // Client sets the User-Agent header here using the value of Configuration.getUserAgent()
		client.getParams().setParameter(HttpMethodParams.USER_AGENT, Configuration.getUserAgent());
		
		log.debug("Using User-Agent: " + Configuration.getUserAgent());
		
		currentMethod = new GetMethod(config.getProperty("forum.url") + "?action=admin");
		currentMethod.getParams().setCookiePolicy(cookiePol);
		
		// Returns before any request once running is false, except while a download is being
		// aborted.
		if (!running && !(state == SMFState.ABORTING_DOWNLOAD))
			return null;
		
		forum.updateStatus("Connecting to admin backend.");
		
		log.info("Connecting to " + config.getProperty("forum.url") + "?action=admin");
		
		int statusCode = client.executeMethod(currentMethod);
        
		if (statusCode != HttpStatus.SC_OK)
		{
            log.error("Connect failed: " + currentMethod.getURI() + " said " + currentMethod.getStatusLine());
            throw new SMFException("Connect failed: " + currentMethod.getStatusLine());            
        }
        
        // Cookies set by the admin page, such as the session id, must go with the login POST
        // below.
        cc.saveCookies(currentMethod.getResponseHeaders());
		
        Source source = new Source(currentMethod.getResponseBodyAsStream());
        
        Element loginForm = null;
        
        // The first form whose action contains login2 is taken as the login form, and its action
        // becomes the POST target.
        List<Element> elements = source.findAllElements("form");
        Iterator<Element> i = elements.listIterator();
       
        while (i.hasNext())
        {
            Element form = i.next();
            String action = form.getAttributeValue("action");
            
            if (action != null && action.indexOf("login2") != -1)
            {
                loginForm = form;
                break;
            }
        }
        
        // Frees the connection before the next request; the body has already been parsed.
        currentMethod.releaseConnection();
        
        if (loginForm == null) 
            throw new SMFException("No <form> tag whith action pointing to login2 (URL not pointing to SMF?).");
        
        currentMethod = new PostMethod(loginForm.getAttributeValue("action"));
        currentMethod.getParams().setCookiePolicy(cookiePol);
        cc.loadCookies(currentMethod);
        
        ((PostMethod) currentMethod).addParameter("user", config.getProperty("user.name"));
        ((PostMethod) currentMethod).addParameter("passwrd", config.getProperty("user.pass"));
        ((PostMethod) currentMethod).addParameter("cookielength", "60");
        
        // Version 2 forums also get an empty hash_passwrd field beside the plain password.
        if (forum.getVersion() == 2)
        	((PostMethod) currentMethod).addParameter("hash_passwrd", "");        	
        
        if (!running && !(state == SMFState.ABORTING_DOWNLOAD))
			return null;
        
        forum.updateStatus("Sending password...");
        
        log.info("Issuing POST to " + loginForm.getAttributeValue("action"));
        
        statusCode = client.executeMethod(currentMethod);
               
        // A status other than 200 or 302 is only reported here; the redirect headers are still
        // read below.
        if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_MOVED_TEMPORARILY)
        	forum.updateStatus("Method failed (loginSubmit): " + currentMethod.getStatusLine());
        
        cc.saveCookies(currentMethod.getResponseHeaders());
        
        String url = null;
        
        if (statusCode == HttpStatus.SC_OK)
        {
        	Header redirectHeader = currentMethod.getResponseHeader("Refresh");
        	if (redirectHeader == null)
        		return null;
        	
        	String redirectValue = redirectHeader.getValue();
        	url = redirectValue.substring(redirectValue.indexOf("URL=") + 4);
        }
        else
        {
        	// With 302 the target is in Location. The POST does not follow it, so it is read here
        	// and requested in doBackup.
        	Header redirectHeader = currentMethod.getResponseHeader("Location");
        	url = redirectHeader.getValue();	
        }
        
        currentMethod.releaseConnection();
        
        return url;
	}
	
	/**
	 * Runs one full backup: log in, load the admin page, fetch the session token from the maintain
	 * page, request the dump and stream it to a file. Progress goes to the forum status, and any
	 * failure is thrown to doJob.
	 */
	private void doBackup() throws Throwable
	{
		state = SMFState.CONNECTION_IN_PROGRESS;
		
		String url = doLogin();
		
		// doLogin also returns null when the thread is stopping, so a shutdown during login ends
		// here too.
		if (url == null)
			throw new SMFException("Login failed (no redirect received to the forum's admin page).");
		
		
		// I need to issue a GET now (just like a user redirected upon a successful login). 
		currentMethod = new GetMethod(url);
		// Redirects on this GET are followed automatically until the admin page is reached.
		currentMethod.setFollowRedirects(true);
		
		currentMethod.getParams().setCookiePolicy(cookiePol);
		cc.loadCookies(currentMethod);
		
		forum.updateStatus("Attempting to load the admin page.");
		
		log.info("Issuing GET on " + url);
		
		if (!running && !(state == SMFState.ABORTING_DOWNLOAD))
			return;
		
		int statusCode = client.executeMethod(currentMethod);
                
		if (statusCode != HttpStatus.SC_OK)
        	forum.updateStatus("Method failed (loginCheck): " + currentMethod.getStatusLine());
		
		cc.saveCookies(currentMethod.getResponseHeaders());
		
		Element e;
		String sesc = null;
		String sescName = null;
		
		if (forum.getVersion() == 2)  // grab the session token name and value from the 'maintain' link
		{
			Source source = new Source(currentMethod.getResponseBodyAsStream());
			
			List<Element> links = source.findAllElements("a"); //find the 'maintain' link
	        Iterator<Element> i = links.listIterator();
	        
			while (i.hasNext())
	        {
	            e = i.next();
	            String hrefValue = e.getAttributeValue("href");
	            
	            if (hrefValue == null)
	            	continue;
	            
	            // Only links whose href contains maintain after its first character are parsed.
	            // The href is split at ';' into key=value tokens.
	            int pos = hrefValue.indexOf("maintain");
	            if (pos > 0)
	            {
	            	StringTokenizer st = new StringTokenizer(hrefValue, ";");
	            	
	            	while (st.hasMoreTokens())
	            	{
	            		String token = st.nextToken();
	            		
	            		log.debug("Found a token: " + token);
	            		
	            		// Known keys and the URL part are skipped, and the remaining token is
	            		// taken as the session token. When several tokens remain, the last one
	            		// wins.
	            		if (token.startsWith("sa") || token.startsWith("sesc") || token.startsWith("area") || token.startsWith("http://") || token.startsWith("https://") || token.startsWith("activity"))
	            			continue;
	            		
	            		// For a token k=v this gives sescName k and sesc v; sescName becomes the
	            		// POST field name in the version 2 backup request.
	            		sescName = token.substring(0, token.indexOf("="));
	            		sesc = token.substring(token.indexOf("=") + 1);
	            		
	            		log.debug("Found sescName " + sescName + ", sesc " + sesc);
	            	}
	            }            	
	        }
		}
		
		currentMethod.releaseConnection();
		
		String maintainUrl = null;
		
        //Do action=maintain so that I connect to index.php?action=maintain
        //The page will contain a form with a hidden parameter whose value is of the form  sesc=64932c8c9815778bac24b5a8e9c59b04 
        //that I must include in the backup request.
        
		switch(forum.getVersion())
		{
			// Version 2 opens the database page of the admin maintenance area; other versions use
			// action=maintain.
			case 2:
				maintainUrl = config.getProperty("forum.url") + "?action=admin;area=maintain;sa=database";				
				break;
				
			default:
				maintainUrl = config.getProperty("forum.url") + "?action=maintain";
				break;
		}
		
		currentMethod = new GetMethod(maintainUrl);
		currentMethod.getParams().setCookiePolicy(cookiePol);
		cc.loadCookies(currentMethod);
		
		forum.updateStatus("Got a redirect. Checking if password was ok...");
		
		log.info("Maintain: POST to " + maintainUrl);
		
		if (!running && !(state == SMFState.ABORTING_DOWNLOAD))
			return;
		
		statusCode = client.executeMethod(currentMethod);
		
		if (statusCode != HttpStatus.SC_OK)
            forum.updateStatus("Method failed (maintainAction): " + currentMethod.getStatusLine());
		
		cc.saveCookies(currentMethod.getResponseHeaders());
		
		Source source = new Source(currentMethod.getResponseBodyAsStream());
		
		List<Element> inputs = source.findAllElements("input");
        Iterator<Element> i = inputs.listIterator();
        
        while (i.hasNext())
        {
            e = i.next();
            
            log.debug("name=" + e.getAttributeValue("name"));
            
            // The first input named sesc or sc supplies the token value and replaces any value
            // taken from the link; sescName stays as found on the admin page.
            if ("sesc".equals(e.getAttributeValue("name")))
            {
                sesc = e.getAttributeValue("value");
                break;
            }
            
            if ("sc".equals(e.getAttributeValue("name")))
            {
                sesc = e.getAttributeValue("value");
                break;
            }
        }
        
        currentMethod.releaseConnection();
        
        // Without a token value no dump request can be built.
        if (sesc == null)
        {
        	log.error("No \"sesc\" or \"sc\" input field found in the reply page. Cannot proceed.");
        	throw new SMFException("Access denied (have you correctly chosen the forum version?).");
        }
        
        // Only the version 1 GET uses this query fragment; version 2 sends compress as a POST
        // field.
        String compressAction = forum.isDoCompression() ? "&compress=gzip" : "";
        
        // Version 2 posts struct, data, an optional compress field and the token under its found
        // name to the maintain URL with activity=backup appended.
        if (forum.getVersion() == 2)
        {
	        url = maintainUrl + ";activity=backup";        
	        currentMethod = new PostMethod(url);
	        ((PostMethod) currentMethod).addParameter("struct", "on");
	        ((PostMethod) currentMethod).addParameter("data", "on");
	        
	        if (forum.isDoCompression())
	        	((PostMethod) currentMethod).addParameter("compress", "gzip");
	        
	        ((PostMethod) currentMethod).addParameter(sescName, sesc);
	    }
	    else
	    {
	        // Version 1 puts everything in the query, for example
	        // forum.url?struct=on&data=on&compress=gzip&action=dumpdb&sesc=<token>.
	        url = config.getProperty("forum.url") + "?struct=on&data=on" + compressAction + "&action=dumpdb&sesc=" + sesc;
	        currentMethod = new GetMethod(url);
	    }
	    
	    currentMethod.getParams().setCookiePolicy(cookiePol);
	    cc.loadCookies(currentMethod);
	    
	    // The response bytes are written to the file exactly as read from the body stream.
	    currentMethod.setRequestHeader("Accept-Encoding", "gzip,deflate");
	    
	    forum.updateStatus("Requesting the backup file.");
	    
	    log.info("Proceeding to backup. URL: " + url);
	    
	    if (!running && !(state == SMFState.ABORTING_DOWNLOAD))
			return;
	    
	    statusCode = client.executeMethod(currentMethod);
	    
	    if (statusCode != HttpStatus.SC_OK)
            forum.updateStatus("Method failed (downloadAction): " + currentMethod.getStatusLine());
	    
	    cc.saveCookies(currentMethod.getResponseHeaders());
	    
	    forum.updateStatus("Downloading...");
	    
	    long start = System.currentTimeMillis();
	    long bytesRead = 0l;
	    
	    // The file name is chosen only now, after the server has answered the dump request.
	    currentFileName = composeBackupFileName();
	    
	    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(currentFileName));
	    
	    try
	    {
		    InputStream is = currentMethod.getResponseBodyAsStream();
		    
		    // Reads in chunks of up to 65000 bytes; each chunk updates the forum's byte count and
		    // refreshes the main window.
		    byte[] content = new byte[65000];
		    
		    while (true)
		    {
		    	int howMany = is.read(content);
		    
		    	if (howMany == -1)
		    		break;
		    	
		    	bos.write(content, 0, howMany);
		    	
		    	bytesRead += howMany;
		    	
	    		forum.updateDownloadCount(bytesRead);
		    	Main.getMainWindow().fireLogUpdate();
	    	}
	    }
	    catch (Throwable t)
	    {
	    	// A download that breaks off, stopped or failed, leaves no partial backup file behind.
	    	bos.close();
	    	new File(currentFileName).delete();
	    	currentFileName = null;
	    	throw t;
	    }
	    
	    bos.close();
	    
	    // Cleared once the file is complete, so the field names only a file still being written.
	    currentFileName = null;
	    
	    currentMethod.releaseConnection();
	    
	    long end = System.currentTimeMillis();
	    
	    String speed = "";
	    
	    // Bytes per millisecond is roughly kilobytes per second, so 5,000,000 bytes in 2,500 ms
	    // gives 2000. Under one second the time is counted as one second, so 400,000 bytes gives
	    // "more than 400".
	    if (end < start + 1000)
	    	speed = "more than " + (bytesRead / 1000);
	    else
	    	speed = "" + (bytesRead / (end - start));
	    
	    forum.updateStatus("Download complete. [" + speed + " kb/s]");
	}	
	
	/**
	 * Builds <backup dir>/<forum name>_<day><month abbreviation><two-digit year>_<hour
	 * 1-24><minute><second>.sql and adds .gz when compression is on. Two backups of one forum
	 * started in the same second get the same name.
	 */
	private String composeBackupFileName()
	{
		SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("ddMMMyy_kkmmss");
		String path = Configuration.getBackupDir() + System.getProperty("file.separator") + forum.getName() + "_" + fileNameDateFormat.format(new Date()) + ".sql";
		
		if (forum.isDoCompression())
			path += ".gz";
		
		forum.updateStatus("Using file: " + path);
		
		return path;
	}
	
	/**
	 * Signals may come from another thread; each changes state first and then interrupts a
	 * worker that sleeps in waitForNextRun, so its sleep ends.
	 */
	public void signal(int signal) 
	{
		// Each case sets state before aborting or interrupting, so the worker reads the new state
		// when its sleep or request ends.
		switch (signal)
		{
			case SMFSignal.RELOAD_CONFIG:
				// Only a worker waiting for its next run is interrupted: an interrupt that comes
				// outside the sleep stays set and would end the next sleep at once.
				boolean waiting = state == SMFState.WAITING_FOR_NEXT_RUN;
				state = SMFState.RELOADING_CONFIG;
				abortDownload();
				
				// Signal the thread to continue its work; it will handle the signal and after that, it will continue waiting for its next job.
				if (waiting)
					this.interrupt();
				
				break;
			
			case SMFSignal.RUN_FORCED_BACKUP:
				
				// A forced backup is accepted only while the worker sleeps; during a backup or a
				// reload it is refused.
				if (state == SMFState.WAITING_FOR_NEXT_RUN)
				{
					state = SMFState.FORCED_BACKUP;
					this.interrupt();
				}
				else				
					    forum.updateStatus("Backup is already running. Please stop it or wait to finish.");
				
				break;
			
			case SMFSignal.SHUTDOWN:	
				
				// Clearing running ends the doJob loop after the current step and makes doBackup
				// return before its next request.
				state = SMFState.SHUTTING_DOWN;
				running = false;
				abortDownload();
				this.interrupt();
				
				break;
				
			case SMFSignal.ABORT_DOWNLOAD:
				
				// Only a backup in progress can be aborted, and doJob reports the abort from this
				// state.
				if (state == SMFState.CONNECTION_IN_PROGRESS)
				{
					state = SMFState.ABORTING_DOWNLOAD;
					
					abortDownload();
				}
				else
					forum.updateStatus("Connection is already idle. Nothing to stop.");
				
				break;
		}
	}
	
	/**
	 * The worker loop runs an optional backup at startup, then repeats waits and actions until
	 * running is false. Each failure is logged and shown in the forum status, and the loop carries
	 * on.
	 */
	@Override
	public void doJob()
	{
		running = true;
		state = SMFState.IDLE;
		
		boolean firstRun = true;
		
		while (running)
		{
			try
			{
				// The startup backup runs once, before the first wait, and only when backups are
				// not disabled.
				if (firstRun)
				{
					firstRun = false;
					
					if (forum.isDoBackupWhenForumStarts() && !forum.isDisableBackups())
					{
						forum.updateStatus("Forum set to do backup upon program startup.");
						
						doBackup();
					}
				}
				
				//Wait for the backup to run.
				try
				{
					// An interrupt is how signal wakes the worker, so it is swallowed and state
					// decides what follows. A sleep that ends on time leaves state at
					// WAITING_FOR_NEXT_RUN.
					waitForNextRun();
				}
				catch (InterruptedException ie) {}
				
				// FORCED_BACKUP falls through into default, and default also covers the timed
				// wake-up, so both run doBackup; reload and shutdown skip the backup.
				switch(state)
				{
					case SMFState.FORCED_BACKUP:
						forum.updateStatus("Backup notification received.");
							
					default:
						forum.updateStatus("Starting backup procedure.");
						
						doBackup();
						
						break;
						
					case SMFState.RELOADING_CONFIG:						
						forum.updateStatus("Reloading the forum configuration.");
						break;
						
					case SMFState.SHUTTING_DOWN:						
						forum.updateStatus("Shutting down the connection.");
						break;
				}
				
				// A reload is applied here when no backup ran. A reload that arrives during a
				// backup aborts it and is applied in the catch below.
				switch (state)
				{
					case SMFState.ABORTING_DOWNLOAD:					
						forum.updateStatus("Aborted the download.");
						break;
						
					case SMFState.RELOADING_CONFIG:						
						// Reload the configuration.
						reloadConfig();
						forum.updateStatus("Configuration reloaded");
						break;
					
				}				
			}
			catch (Throwable t)
			{
				log.error("Exception occured: ", t);
				
				// A reload signal aborts a running backup, so the reload is applied here.
				if (state == SMFState.RELOADING_CONFIG)
				{
					reloadConfig();
					forum.updateStatus("Configuration reloaded");
				}
				
				// Returns to IDLE so later abort requests are refused until the next backup sets
				// CONNECTION_IN_PROGRESS.
				state = SMFState.IDLE;
				
				forum.updateStatus(Utils.getStackTraceAsString(t));
			}
		}
	}
	
	/**
	 * Sleeps until the next scheduled time, or, with backups disabled, in one-minute steps until
	 * running turns false; an interrupt ends either wait.
	 */
	private void waitForNextRun() throws InterruptedException
	{
		// Set before sleeping so signal knows the worker may be interrupted and a forced backup
		// may start.
		state = SMFState.WAITING_FOR_NEXT_RUN;
		
		if (!forum.isDisableBackups())
		{
			GregorianCalendar nextRun = getTimeOfNextRun();
			
			forum.updateStatus("Next run at: " + sdf.format(nextRun.getTime()));
					
			Thread.sleep(nextRun.getTimeInMillis() - (new Date()).getTime());
		}
		else
		{
			forum.updateStatus("Automatic backups disabled for this forum. Sleeping...");
			
			while (running)
				Thread.sleep(60000);
		}
	}
	
	
	/**
	 * Works out the next run from the forum's start time (hour:minute) and its repeat interval in
	 * hours. Today's start time is moved forward by the interval until it is no earlier than now.
	 */
	private GregorianCalendar getTimeOfNextRun()
	{
		String hourminute = forum.getStartAt();
		int repeat = Integer.parseInt(forum.getRepeatEvery());
		
		GregorianCalendar now = new GregorianCalendar();
		StringTokenizer st = new StringTokenizer(hourminute, ":");
		
		int hour = Integer.parseInt(st.nextToken());
		int minute = Integer.parseInt(st.nextToken());
		
		GregorianCalendar firstRun = new GregorianCalendar();
		
		firstRun.set(GregorianCalendar.SECOND, 0);
		firstRun.set(GregorianCalendar.MILLISECOND, 0);
		firstRun.set(GregorianCalendar.HOUR_OF_DAY, hour);
		firstRun.set(GregorianCalendar.MINUTE, minute);
		
		// With start 03:30, repeat 6 and now 14:10, the steps are 03:30, 09:30 and 15:30, and
		// 15:30 is returned.
		while (firstRun.before(now))
			firstRun.add(GregorianCalendar.HOUR_OF_DAY, repeat);
		
		return firstRun;
	}
	
	/**
	 * Aborts the request in flight, if any, and clears the field, so a second call reports the
	 * connection as idle.
	 */
	private void abortDownload()
	{
		if (currentMethod != null)
		{
			forum.updateStatus("Aborting connection. Terminating active connection.");
			
			currentMethod.abort();
			currentMethod = null;
		}
		else		
			forum.updateStatus("Connection is already idle. Nothing to stop.");
	}
	
	/**
	 * Goes through signal so a shutdown sets the same state and interrupts as a SHUTDOWN signal.
	 */
	@Override
	public void shutdown()
	{
		signal(SMFSignal.SHUTDOWN);
	}
	
	/**
	 * Copies URL, user name and password from the forum into config and renames the thread.
	 * Version, compression and schedule are read from forum on each use, so they need no copying.
	 */
	private void reloadConfig()
	{
		config.setProperty("forum.url", forum.getUrl());
		config.setProperty("user.name", forum.getUsername());
		config.setProperty("user.pass", forum.getPass());
		
		this.setName(forum.getName() + "_thread");
	}
}
