/*
 * Holds one app network usage record with no behaviour beyond storing values. It carries
 * identifying names, two long-valued links, an interface name, and two sets of four Wi-Fi and
 * mobile up/down counters. It also has latency and network name strings, a tag, six custom strings
 * and three date strings. It is filled either at once through the 27-argument constructor or field
 * by field through setters, and read back through getters. Nothing is validated, converted or
 * derived.
 */
package info.selmevia.taskmanager;

public class DataAppusage {
	/**
	 * Stays 0 after the no-argument constructor until setIdpk is called.
	 */
	private int idpk;
	private String packageName;
	private String name;
	/**
	 * Kept as a long, unlike idpk, which is an int.
	 */
	private long typeIdFk;
	private long networkIdFk;
	
	private String interfaceName;
	
	/**
	 * First set of four counters; the class never sums them or compares them with the Est set
	 * below.
	 */
	private long wifiUpNum;
	private long wifiDownNum;
	private long mobileUpNum;
	private long mobileDownNum;
	
	/**
	 * Second set of four counters with the same Wi-Fi/mobile and up/down split; setting one set
	 * never changes the other.
	 */
	private long wifiUpEstNum;
	private long wifiDownEstNum;
	private long mobileUpEstNum;
	private long mobileDownEstNum;
	
	/**
	 * Stored as text, so no unit or number format is enforced here.
	 */
	private String latency; 
	private String networkTypeName;
	private String networkName;
	private String tag;
	/**
	 * The customNum fields are Strings despite their names, so callers parse them when they need
	 * numbers.
	 */
	private String customNum1;
	private String customNum2;
	private String customNum3;
	private String customText1;
	private String customText2;
	private String customText3;
	/**
	 * Three separate date strings in whatever format the caller supplies; nothing here fills them
	 * or checks their order.
	 */
	private String recordDate;
	private String createDate;
	private String modifyDate;

	/**
	 * Leaves every long at 0 and every String at null.
	 */
	public DataAppusage() {

	}

	/**
	 * Arguments are positional and many share a type. Swapping two neighbouring longs or Strings
	 * still compiles and silently stores them in the wrong fields, so the order must follow this
	 * parameter list exactly.
	 */
	public DataAppusage(
			int idpk, 
			String packageName, 
			String name, 
			long typeIdFk, 
			long networkIdFk, 
			String interfaceName,
			long wifiUpNum, 
			long wifiDownNum, 
			long mobileUpNum, 
			long mobileDownNum,
			long wifiUpEstNum, 
			long wifiDownEstNum, 
			long mobileUpEstNum, 
			long mobileDownEstNum,
			String latency,
			String networkTypeName,
			String networkName,
			String tag, 
			String customNum1, 
			String customNum2, 
			String customNum3, 
			String customText1, 
			String customText2, 
			String customText3,
			String recordDate,
			String createDate, 
			String modifyDate) {
		
		this.idpk = idpk;
		this.packageName = packageName;
		this.name = name;
		this.typeIdFk = typeIdFk;
		this.networkIdFk = networkIdFk;
		
		this.interfaceName = interfaceName;
		
		this.wifiUpNum = wifiUpNum;
		this.wifiDownNum = wifiDownNum;
		this.mobileUpNum = mobileUpNum;
		this.mobileDownNum = mobileDownNum;
		
		this.wifiUpEstNum = wifiUpEstNum;
		this.wifiDownEstNum = wifiDownEstNum;
		this.mobileUpEstNum = mobileUpEstNum;
		this.mobileDownEstNum = mobileDownEstNum;
		
		this.latency = latency;
		this.networkTypeName = networkTypeName;
		this.networkName = networkName;

		this.tag = tag;
		this.customNum1 = customNum1;
		this.customNum2 = customNum2;
		this.customNum3 = customNum3;
		
		this.customText1 = customText1;
		this.customText2 = customText2;
		this.customText3 = customText3;
		
		this.recordDate = recordDate;
		this.createDate = createDate;
		this.modifyDate = modifyDate;
	}

	public void setIdpk(int idpk) {
		this.idpk = idpk;
	}

	public int getIdpk() {
		return this.idpk;
	}

	/**
	 * Accessor names lower-case everything after the first letter of the property, so packageName
	 * is reached through getPackagename and setPackagename.
	 */
	public void setPackagename(String packageName) {
		this.packageName = packageName;
	}

	public String getPackagename() {
		return this.packageName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setTypeidfk(long typeIdFk) {
		this.typeIdFk = typeIdFk;
	}

	public long getTypeidfk() {
		return this.typeIdFk;
	}

	public void setNetworkidfk(long networkIdFk) {
		this.networkIdFk = networkIdFk;
	}

	public long getNetworkidfk() {
		return this.networkIdFk;
	}

	public void setInterfacename(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public String getInterfacename() {
		return this.interfaceName;
	}

	public void setWifiupnum(long wifiUpNum) {
		this.wifiUpNum = wifiUpNum;
	}

	public long getWifiupnum() {
		return this.wifiUpNum;
	}

	public void setWifidownnum(long wifiDownNum) {
		this.wifiDownNum = wifiDownNum;
	}

	public long getWifidownnum() {
		return this.wifiDownNum;
	}

	public void setMobileupnum(long mobileUpNum) {
		this.mobileUpNum = mobileUpNum;
	}

	public long getMobileupnum() {
		return this.mobileUpNum;
	}

	public void setMobiledownnum(long mobileDownNum) {
		this.mobileDownNum = mobileDownNum;
	}

	public long getMobiledownnum() {
		return this.mobileDownNum;
	}

	public void setWifiupestnum(long wifiUpEstNum) {
		this.wifiUpEstNum = wifiUpEstNum;
	}

	public long getWifiupestnum() {
		return this.wifiUpEstNum;
	}

	public void setWifidownestnum(long wifiDownEstNum) {
		this.wifiDownEstNum = wifiDownEstNum;
	}

	public long getWifidownestnum() {
		return this.wifiDownEstNum;
	}

	public void setMobileupestnum(long mobileUpEstNum) {
		this.mobileUpEstNum = mobileUpEstNum;
	}

	public long getMobileupestnum() {
		return this.mobileUpEstNum;
	}

	public void setMobiledownestnum(long mobileDownEstNum) {
		this.mobileDownEstNum = mobileDownEstNum;
	}

	public long getMobiledownestnum() {
		return this.mobileDownEstNum;
	}

	public void setLatency(String latency) {
		this.latency = latency;
	}

	public String getLatency() {
		return this.latency;
	}
	
	public void setNetworktypename(String networkTypeName) {
		this.networkTypeName = networkTypeName;
	}

	public String getNetworktypename() {
		return this.networkTypeName;
	}
	
	public void setNetworkname(String networkName) {
		this.networkName = networkName;
	}

	public String getNetworkname() {
		return this.networkName;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return this.tag;
	}

	public void setCustomnum1(String customNum1) {
		this.customNum1 = customNum1;
	}

	public String getCustomnum1() {
		return this.customNum1;
	}

	public void setCustomnum2(String customNum2) {
		this.customNum2 = customNum2;
	}

	public String getCustomnum2() {
		return this.customNum2;
	}

	public void setCustomnum3(String customNum3) {
		this.customNum3 = customNum3;
	}

	public String getCustomnum3() {
		return this.customNum3;
	}

	public void setCustomtext1(String customText1) {
		this.customText1 = customText1;
	}

	public String getCustomtext1() {
		return this.customText1;
	}

	public void setCustomtext2(String customText2) {
		this.customText2 = customText2;
	}

	public String getCustomtext2() {
		return this.customText2;
	}

	public void setCustomtext3(String customText3) {
		this.customText3 = customText3;
	}

	public String getCustomtext3() {
		return this.customText3;
	}
	
	public void setRecorddate(String recordDate) {
		this.recordDate = recordDate;
	}

	public String getRecorddate() {
		return this.recordDate;
	}

	public void setCreatedate(String createDate) {
		this.createDate = createDate;
	}

	public String getCreatedate() {
		return this.createDate;
	}

	public void setModifydate(String modifyDate) {
		this.modifyDate = modifyDate;
	}

	public String getModifydate() {
		return this.modifyDate;
	}	
}
