/*
 * Holds one contact's identity, device details, presence status and the two sockets used to reach
 * it, one over the internet and one over the LAN. Reachability is read from whether each socket
 * reference is non-null, not from a separate flag. clone copies a record for a given role. merge
 * folds another record into this one field by field, keeping the stored value wherever the
 * incoming one is empty.
 */
package com.brivaro.icvss.core.module.user;

import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.nio.base.SimpleWebSocket;
import com.brivaro.icvss.utils.ELog;

public class Buddy {
	private static final String TAG = "Buddy";

	private String nid;
	private String bid;

	private String name;
	private String nickname;
	private String uid;
	private int type; // 4 代表APP，其他代表不同型号硬件设备
	private BuddyStatus status;
	private int remoteupg;
	private int dupg;
	private int ver;
	private int fup;
	private int version;
	private String pt;
	private String lanIP = null;
	private int lanPort;

	/**
	 * Null means no internet connection; isInternet and isWLan test only these two references.
	 */
	private SimpleWebSocket webSocket;
	private SimpleWebSocket lanSocket;

	/**
	 * For the CLIENT role a null nid is replaced by name, so the copy has an identifier whenever
	 * name is set; other roles copy nid as it is. Socket references are shared, not duplicated, so
	 * closing a socket through the copy also closes it for the original.
	 */
	protected Buddy clone(ICVSSRoleType roleType) {
		Buddy buddy = new Buddy();
		
		if (roleType == ICVSSRoleType.CLIENT) {
			if(nid != null){
				buddy.nid = nid;
			}else{
				buddy.nid = name;
			}
		} else {
			buddy.nid = nid;
		}
		
		buddy.bid = bid;

		buddy.name = name;
		buddy.nickname = nickname;
		buddy.uid = uid;
		buddy.type = type;
		buddy.status = status;
		buddy.remoteupg = remoteupg;
		buddy.ver = ver;
		buddy.fup = fup;
		buddy.version = version;
		buddy.pt = pt;

		buddy.lanIP = lanIP;
		buddy.lanPort = lanPort;
		buddy.webSocket = webSocket;
		buddy.lanSocket = lanSocket;
		return buddy;
	}

	public boolean isInternet() {
		if (webSocket != null) {
			return true;
		}
		return false;
	}

	public boolean isWLan() {
		if (lanSocket != null) {
			return true;
		}
		return false;
	}

	/**
	 * True only for ONLINE: CALLING, DOWNLOADING and UPGRADING return false here, even though
	 * BuddyStatus.isOnline counts them.
	 */
	public boolean isWebOnLine() {
		if (BuddyStatus.ONLINE == status) {
			return true;
		}
		return false;
	}

	public SimpleWebSocket getWebSocket() {
		return webSocket;
	}

	public void setWebSocket(SimpleWebSocket socket) {
		webSocket = socket;
	}

	public SimpleWebSocket getLanSocket() {
		return lanSocket;
	}

	public void setLanSocket(SimpleWebSocket socket) {
		lanSocket = socket;
	}

	/**
	 * Refuses to merge only when both bids are set and differ, logging and returning this
	 * unchanged; a missing bid on either side lets the merge go ahead.
	 */
	protected Buddy merge(Buddy buddy) {
		if (bid != null && buddy.bid != null && !bid.equals(buddy.bid)) {
			ELog.e(TAG, "can not merge, bid different");
			return this;
		}
		// Strings are taken from the other record only when they are non-null and non-empty, so an
		// empty incoming value never erases a known one.
		if (buddy.nid != null && buddy.nid.length() > 0) {
			nid = buddy.nid;
		}
		if (buddy.uid != null && buddy.uid.length() > 0) {
			uid = buddy.uid;
		}
		if (buddy.bid != null && buddy.bid.length() > 0) {
			bid = buddy.bid;
		}
		if (buddy.nickname != null && buddy.nickname.length() > 0) {
			nickname = buddy.nickname;
		}
		if (buddy.name != null && buddy.name.length() > 0) {
			name = buddy.name;
		}
		if (buddy.status != null && status != buddy.status) {
			status = buddy.status;
		}
		// Unlike the other fields, remoteupg is always overwritten, so an incoming 0 replaces a
		// stored value; type, ver, fup, version, pt and the LAN address are left as they were.
		remoteupg = buddy.remoteupg;
		if (buddy.webSocket != null) {
			webSocket = buddy.webSocket;
		}
		if (buddy.lanSocket != null) {
			lanSocket = buddy.lanSocket;
		}

		return this;
	}

	/**
	 * Overloads rather than overrides Object.equals, so collections do not call it. Only nid, uid,
	 * nickname and status are compared, and this record's nid, uid and nickname must be non-null,
	 * or the call throws NullPointerException.
	 */
	protected boolean equals(Buddy buddy) {
		if (buddy == null) {
			return false;
		}
		if (!nid.equals(buddy.nid)) {
			return false;
		}
		if (!uid.equals(buddy.uid)) {
			return false;
		}
		if (!nickname.equals(buddy.nickname)) {
			return false;
		}
		if (!(status == buddy.status)) {
			return false;
		}

		return true;
	}

	public String getNid() {
		return nid;
	}

	protected void setNid(String nid) {
		this.nid = nid;
	}

	public String getNickname() {
		return nickname;
	}

	protected void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public BuddyStatus getStatus() {
		return status;
	}

	protected void setStatus(BuddyStatus status) {
		this.status = status;
	}

	public String getLanIP() {
		return lanIP;
	}

	protected void setLanIP(String lanip) {
		lanIP = lanip;
	}

	public int getLanPort() {
		return lanPort;
	}

	protected void setLanPort(int port) {
		lanPort = port;
	}

	public String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	protected void setType(int type) {
		this.type = type;
	}

	public int getFup() {
		return fup;
	}

	protected void setFup(int fup) {
		this.fup = fup;
	}

	public int getVer() {
		return ver;
	}

	protected void setVer(int ver) {
		this.ver = ver;
	}

	public int getVersion() {
		return version;
	}

	protected void setVersion(int version) {
		this.version = version;
	}

	public String getPt() {
		return pt;
	}

	protected void setPt(String pt) {
		this.pt = pt;
	}

	public int getRemoteupg() {
		return remoteupg;
	}

	protected void setRemoteupg(int remoteupg) {
		this.remoteupg = remoteupg;
	}

	public int getDupg() {
		return dupg;
	}

	protected void setDupg(int dupg) {
		this.dupg = dupg;
	}

	public String getBid() {
		return bid;
	}

	protected void setBid(String bid) {
		this.bid = bid;
	}

	@Override
	public String toString() {
		return "Buddy [nid=" + nid + ", bid=" + bid + ", name=" + name
				+ ", nickname=" + nickname + ", uid=" + uid + ", type=" + type
				+ ", status=" + status + ", remoteupg=" + remoteupg
				+ ", dupg=" + dupg + ", ver=" + ver + ", fup=" + fup
				+ ", version=" + version + ", pt=" + pt + ", lanIP=" + lanIP
				+ ", lanPort=" + lanPort + ", webSocket=" + webSocket
				+ ", lanSocket=" + lanSocket + "]";
	}

}
