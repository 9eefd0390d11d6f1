/*
 * Holds one forum's connection and backup-schedule settings, together with a running, timestamped
 * status log and a download counter for that forum. Settings come either from setDefaults or from
 * load, which reads flat Properties keys of the form prefix.index.field; save writes the same
 * keys. updateStatus and updateDownloadCount change the shared log state and then ask the main
 * window to refresh. The loadedFromDisk flag, set only by load, gates the run-at-start option and
 * takes part in equality.
 */
package pritavo.conf;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import pritavo.Main;
import pritavo.Utils;

public class Forum implements Serializable {
	private String name;
	private String url;
	private String username;
	private String pass;

	private String interval;
	private String startAt;
	private String repeatEvery;
	private boolean doBackupWhenForumStarts;
	private boolean disableBackups;
	private boolean doCompression;
	private int version;

	/**
	 * Log lines in arrival order; getStatus reads it by position, so entries are only ever
	 * appended.
	 */
	private Vector<String> status;
	private long downloadCount;

	/**
	 * Set only at the end of load, so a forum built by setDefaults keeps it false.
	 */
	private boolean loadedFromDisk=false;
	private SimpleDateFormat df;

	public Forum() {
		status=new Vector<String>();
		downloadCount=0;
		df=new SimpleDateFormat("[dd/MM HH:mm:ss]");
	}

	public void setDefaults() {
		setName("New Forum");
		setUrl("http://.../index.php");
		setUsername("admin");
		setPass("somepass");
		setInterval("daily");
		setStartAt("13:45");
		setRepeatEvery("2");
		setDoBackupWhenForumStarts(true);
		setDisableBackups(false);
		setDoCompression(true);
		setVersion(2);
	}

	public void updateDownloadCount(long newDownloadCount) {
		this.downloadCount=newDownloadCount;
		// Triggers a main-window refresh after every change, so callers do not notify the window
		// themselves.
		Main.getMainWindow().fireLogUpdate();
	}

	public void updateStatus(String changed) {
		// Splits a multi-line message so that only its first line gets the time stamp and the rest
		// follow unstamped. An empty string, or one made only of newlines, has no first token, so
		// nextToken throws NoSuchElementException.
		StringTokenizer st=new StringTokenizer(changed, "\n");
		status.addElement(df.format(new Date())+" "+st.nextToken());
		while (st.hasMoreTokens()) {
			status.addElement(st.nextToken());
		}
		Main.getMainWindow().fireLogUpdate();
	}

	public long getDownloadCount() {
		return downloadCount;
	}

	public String getStatus(int linesAlreadyWritten) {
		StringBuffer sb=new StringBuffer();
		for (int i=linesAlreadyWritten; i<status.size(); i++) {
			sb.append(status.elementAt(i)+System.getProperty("line.separator"));
		}
		return sb.toString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public String getStartAt() {
		return startAt;
	}

	public void setStartAt(String startAt) {
		this.startAt = startAt;
	}

	public String getRepeatEvery() {
		return repeatEvery;
	}

	public void setRepeatEvery(String repeatEvery) {
		this.repeatEvery = repeatEvery;
	}

	/**
	 * Each key is prefix.index.field; for example prefix "forum" and index 0 give "forum.0.name".
	 * Properties rejects null values, so every string field must be set first, for example by
	 * setDefaults or load.
	 */
	public Properties save(String prefix, int index) {
		Properties conf=new Properties();
		conf.setProperty(prefix+"."+index+"."+"name", name);
		conf.setProperty(prefix+"."+index+"."+"url", url);
		conf.setProperty(prefix+"."+index+"."+"username", username);
		conf.setProperty(prefix+"."+index+"."+"password", Utils.encrypt(pass));
		// The key spelling must stay identical to the one load reads, or the interval is lost on
		// reload.
		conf.setProperty(prefix+"."+index+"."+"inteval", interval);
		conf.setProperty(prefix+"."+index+"."+"startat", startAt);
		conf.setProperty(prefix+"."+index+"."+"repeatevery", repeatEvery);
		conf.setProperty(prefix+"."+index+"."+"runatstart", ""+doBackupWhenForumStarts);
		conf.setProperty(prefix+"."+index+"."+"disable", ""+disableBackups);
		conf.setProperty(prefix+"."+index+"."+"version", version+"");
		conf.setProperty(prefix+"."+index+"."+"compression", doCompression+"");
		return conf;
	}

	public void load(Properties conf, String prefix, int index) {
		setName(conf.getProperty(prefix+"."+index+"."+"name"));
		setUrl(conf.getProperty(prefix+"."+index+"."+"url"));
		setUsername(conf.getProperty(prefix+"."+index+"."+"username"));
		setPass(Utils.decrypt(conf.getProperty(prefix+"."+index+"."+"password")));
		setInterval(conf.getProperty(prefix+"."+index+"."+"inteval"));
		setStartAt(conf.getProperty(prefix+"."+index+"."+"startat"));
		setRepeatEvery(conf.getProperty(prefix+"."+index+"."+"repeatevery"));
		setDoBackupWhenForumStarts(Boolean.parseBoolean(conf.getProperty(prefix+"."+index+"."+"runatstart")));
		setDisableBackups(Boolean.parseBoolean(conf.getProperty(prefix+"."+index+"."+"disable")));

		// A missing config.version counts as 0. A missing per-forum version makes parseInt throw
		// NumberFormatException.
		int configVersion=Integer.parseInt(conf.getProperty("config.version", "0"));
		int currentForumVersion=Integer.parseInt(conf.getProperty(prefix+"."+index+"."+"version"));
		// configs without a config.version entry: versions 2, 3 and 4 all map to 2
		if (configVersion==0) {
			// For example, with no config.version entry a stored forum version of 3 becomes 2,
			// while 5 is kept as 5.
			switch (currentForumVersion) {
				case 2:
				case 3:
				case 4:
					currentForumVersion=2;
					break;
			}
		}
		setVersion(currentForumVersion);

		String sDoCompress=conf.getProperty(prefix+"."+index+"."+"compression");
		// An absent or blank compression entry turns compression on, so older configs without this
		// key keep compressing.
		if (sDoCompress==null||sDoCompress.trim().length()==0) {
			setDoCompression(true);
		} else {
			setDoCompression(Boolean.parseBoolean(sDoCompress));
		}

		loadedFromDisk=true;
	}

	public boolean isDoBackupWhenForumStarts() {
		// Reports false for any forum not loaded from disk, even though setDefaults stores true,
		// so a newly added forum does not back up at start.
		return (loadedFromDisk)?doBackupWhenForumStarts:false;
	}

	public void setDoBackupWhenForumStarts(boolean doBackupWhenForumStarts) {
		this.doBackupWhenForumStarts = doBackupWhenForumStarts;
	}

	public boolean isDisableBackups() {
		return disableBackups;
	}

	public void setDisableBackups(boolean disableBackups) {
		this.disableBackups = disableBackups;
	}

	@Override
	public String toString() {
		return name;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setDoCompression(boolean doCompression) {
		this.doCompression = doCompression;
	}

	public boolean isDoCompression() {
		return doCompression;
	}

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Forum other = (Forum) obj;
        // Strings are compared by compareTo, which is zero exactly when equals holds, so this
        // matches hashCode. loadedFromDisk is included, so a loaded forum never equals an
        // otherwise identical unloaded one.
        if (!isDistinct(this.name, other.name)
                && !isDistinct(this.url, other.url)
                && !isDistinct(this.username, other.username)
                && !isDistinct(this.pass, other.pass)
                && !isDistinct(this.interval, other.interval)
                && !isDistinct(this.startAt, other.startAt)
                && !isDistinct(this.repeatEvery, other.repeatEvery)
                && this.doBackupWhenForumStarts == other.doBackupWhenForumStarts
                && this.disableBackups == other.disableBackups
                && this.doCompression == other.doCompression
                && this.version == other.version
                && this.loadedFromDisk == other.loadedFromDisk) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Hashes the same fields equals compares, with null strings counted as 0, keeping equal
        // forums at equal hashes.
        hash = 97 * hash + (this.name != null ? this.name.hashCode() : 0);
        hash = 97 * hash + (this.url != null ? this.url.hashCode() : 0);
        hash = 97 * hash + (this.username != null ? this.username.hashCode() : 0);
        hash = 97 * hash + (this.pass != null ? this.pass.hashCode() : 0);
        hash = 97 * hash + (this.interval != null ? this.interval.hashCode() : 0);
        hash = 97 * hash + (this.startAt != null ? this.startAt.hashCode() : 0);
        hash = 97 * hash + (this.repeatEvery != null ? this.repeatEvery.hashCode() : 0);
        hash = 97 * hash + (this.doBackupWhenForumStarts ? 1 : 0);
        hash = 97 * hash + (this.disableBackups ? 1 : 0);
        hash = 97 * hash + (this.doCompression ? 1 : 0);
        hash = 97 * hash + this.version;
        hash = 97 * hash + (this.loadedFromDisk ? 1 : 0);
        return hash;
    }

    @SuppressWarnings("unchecked")
    private boolean isDistinct(Comparable val1, Comparable val2) {
        if (val1 == val2) {
            return false;
        } else if (val1 == null || val2 == null) {
            return true;
        } else {
            return val1.compareTo(val2) != 0;
        }
    }

}
