/*
 * Holds one record of 41 values as private fields. Each field has a matching get and set method,
 * and there is an empty constructor plus one that fills every field at once. The values fall into
 * several groups: identifiers (idpk and the two fields ending in idfk), text fields such as name,
 * latency, network and tag, a run of long counters and readings, three customnum and three
 * customtext slots, and three date strings. No method checks, converts or combines the values, so
 * any rule about ranges, units or date format has to be kept by the code that fills or reads an
 * instance.
 */
package info.selmevia.taskmanager;

public class DataSysinfo {

	/**
	 * idpk is an int while the other two identifier fields are long, so an id above
	 * Integer.MAX_VALUE has to be narrowed by the caller before it can be stored here.
	 */
	private int idpk;
	private String name;
	private String packagename;
	/**
	 * typeidfk and networkidfk are plain long values; nothing in this class ties them to any other
	 * record, and an unset one reads as 0.
	 */
	private long typeidfk;
	private long networkidfk;
	private String interfacelistname;
	/**
	 * The eight wifi and mobile up/down fields, with and without est, are independent longs; no
	 * method keeps any relation between the est and non-est pairs, so each one must be set on its
	 * own.
	 */
	private long wifiupnum;
	private long wifidownnum;
	private long mobileupnum;
	private long mobiledownnum;
	private long wifiupestnum;
	private long wifidownestnum;
	private long mobileupestnum;
	private long mobiledownestnum;
	/**
	 * latency is kept as a String rather than a number, so it is stored exactly as given and may
	 * be null; callers that need arithmetic must parse it themselves.
	 */
	private String latency;
	private long sdcard1num;
	private long sdcard2num;
	private long systemramnum;
	private long userramnum;
	/**
	 * totalramnum is not derived from systemramnum and userramnum; all three are set separately,
	 * so they can disagree if a caller updates only one of them.
	 */
	private long totalramnum;
	private long cpunum;
	private long runningappnum;
	private long batterynum;
	private long voltagenum;
	private long batterytempnum;
	private long cputempnum;
	private String networktypename;
	private String networkname;
	/**
	 * Both dbm fields are longs like the other readings, and nothing restricts their sign or
	 * range.
	 */
	private long networkqualitydbmnum;
	private long phonequalitydbmnum;
	private String ssid;
	private String tag;
	/**
	 * The customnum slots are Strings despite their names, so whatever text is set is returned
	 * unchanged and no numeric parsing happens here.
	 */
	private String customnum1;
	private String customnum2;
	private String customnum3;
	private String customtext1;
	private String customtext2;
	private String customtext3;
	/**
	 * The three date fields are Strings with no enforced format; no setter touches modifydate or
	 * any other date, so each changes only when it is set directly.
	 */
	private String recorddate;
	private String createdate;
	private String modifydate;
	
	/**
	 * Leaves the int and every long at 0 and every String at null, so any field that is never set
	 * reads back as 0 or null.
	 */
	public DataSysinfo()
	{
		
	}
	
	/**
	 * Assigns each parameter to the field of the same name, in declaration order; because many
	 * neighbouring parameters share the long or String type, passing two of them in swapped
	 * positions still compiles and silently stores the values in the wrong fields.
	 */
	public DataSysinfo(int idpk,String name,String packagename,long typeidfk,long networkidfk,String interfacelistname,
			long wifiupnum,long wifidownnum,long mobileupnum,long mobiledownnum,long wifiupestnum,long wifidownestnum,
			long mobileupestnum,long mobiledownestnum,String latency,long sdcard1num,long sdcard2num,
			long systemramnum,long userramnum,long totalramnum,long cpunum,long runningappnum,
			long batterynum,long voltagenum,long batterytempnum,long cputempnum,String networktypename,
			String networkname,long networkqualitydbmnum,long phonequalitydbmnum,String ssid,
			String tag,String customnum1,String customnum2,String customnum3,String customtext1,
			String customtext2,String customtext3,String recorddate,String createdate,
			String modifydate)
	{
		this.idpk = idpk;
		this.name = name;
		this.packagename = packagename;
		this.typeidfk = typeidfk;
		this.networkidfk = networkidfk;
		this.interfacelistname = interfacelistname;
		this.wifiupnum = wifiupnum;
		this.wifidownnum = wifidownnum;
		this.mobileupnum = mobileupnum;
		this.mobiledownnum = mobiledownnum;
		this.wifiupestnum = wifiupestnum;
		this.wifidownestnum = wifidownestnum;
		this.mobileupestnum = mobileupestnum;
		this.mobiledownestnum = mobiledownestnum;
		this.latency = latency;
		this.sdcard1num = sdcard1num;
		this.sdcard2num = sdcard2num;
		this.systemramnum = systemramnum;
		this.userramnum = userramnum;
		this.totalramnum = totalramnum;
		this.cpunum = cpunum;
		this.runningappnum = runningappnum;
		this.batterynum = batterynum;
		this.voltagenum = voltagenum;
		this.batterytempnum = batterytempnum;
		this.cputempnum = cputempnum;
		this.networktypename = networktypename;
		this.networkname = networkname;
		this.networkqualitydbmnum = networkqualitydbmnum;
		this.phonequalitydbmnum = phonequalitydbmnum;
		this.ssid = ssid;
		this.tag = tag;
		this.customnum1 = customnum1;
		this.customnum2 = customnum2;
		this.customnum3 = customnum3;
		this.customtext1 = customtext1;
		this.customtext2 = customtext2;
		this.customtext3 = customtext3;
		this.recorddate = recorddate;
		this.createdate = createdate;
		this.modifydate = modifydate;
	}
	
	/**
	 * Each setter stores its argument as is and each getter returns the field directly; the values
	 * are primitives or immutable Strings, so an instance changes only through these setters or
	 * the full constructor.
	 */
	public void setIdpk(int idpk)
	{
		this.idpk = idpk;
	}
	
	public int getIdpk()
	{
		return this.idpk;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setPackagename(String packagename)
	{
		this.packagename = packagename;
	}
	
	public String getPackagename()
	{
		return this.packagename;
	}
	
	public void setTypeidfk(long typeidfk)
	{
		this.typeidfk = typeidfk;
	}
	
	public long getTypeidfk()
	{
		return this.typeidfk;
	}
	
	public void setNetworkidfk(long networkidfk)
	{
		this.networkidfk = networkidfk;
	}
	
	public long getNetworkidfk()
	{
		return this.networkidfk;
	}
	
	public void setInterfacelistname(String interfacelistname)
	{
		this.interfacelistname = interfacelistname;
	}
	
	public String getInterfacelistname()
	{
		return this.interfacelistname;
	}
	
	public void setWifiupnum(long wifiupnum)
	{
		this.wifiupnum = wifiupnum;
	}
	
	public long getWifiupnum()
	{
		return this.wifiupnum;
	}
	
	public void setWifidownnum(long wifidownnum)
	{
		this.wifidownnum = wifidownnum;
	}
	
	public long getWifidownnum()
	{
		return this.wifidownnum;
	}
	
	public void setMobileupnum(long mobileupnum)
	{
		this.mobileupnum = mobileupnum;
	}
	
	public long getMobileupnum()
	{
		return this.mobileupnum;
	}
	
	public void setMobiledownnum(long mobiledownnum)
	{
		this.mobiledownnum = mobiledownnum;
	}
	
	public long getMobiledownnum()
	{
		return this.mobiledownnum;
	}
	
	public void setWifiupestnum(long wifiupestnum)
	{
		this.wifiupestnum = wifiupestnum;
	}
	
	public long getWifiupestnum()
	{
		return this.wifiupestnum;
	}
	
	public void setWifidownestnum(long wifidownestnum)
	{
		this.wifidownestnum = wifidownestnum;
	}
	
	public long getWifidownestnum()
	{
		return this.wifidownestnum;
	}
	
	public void setMobileupestnum(long mobileupestnum)
	{
		this.mobileupestnum = mobileupestnum;
	}
	
	public long getMobileupestnum()
	{
		return this.mobileupestnum;
	}
	
	public void setMobiledownestnum(long mobiledownestnum)
	{
		this.mobiledownestnum = mobiledownestnum;
	}
	
	public long getMobiledownestnum()
	{
		return this.mobiledownestnum;
	}
	
	public void setLatency(String latency)
	{
		this.latency = latency;
	}
	
	public String getLatency()
	{
		return this.latency;
	}
	
	public void setSdcard1num(long sdcard1num)
	{
		this.sdcard1num = sdcard1num;
	}
	
	public long getSdcard1num()
	{
		return this.sdcard1num;
	}
	
	public void setSdcard2num(long sdcard2num)
	{
		this.sdcard2num = sdcard2num;
	}
	
	public long getSdcard2num()
	{
		return this.sdcard2num;
	}
	
	public void setSystemramnum(long systemramnum)
	{
		this.systemramnum = systemramnum;
	}
	
	public long getSystemramnum()
	{
		return this.systemramnum;
	}
	
	public void setUserramnum(long userramnum)
	{
		this.userramnum = userramnum;
	}
	
	public long getUserramnum()
	{
		return this.userramnum;
	}
	
	public void setTotalramnum(long totalramnum)
	{
		this.totalramnum = totalramnum;
	}
	
	public long getTotalramnum()
	{
		return this.totalramnum;
	}
	
	public void setCpunum(long cpunum)
	{
		this.cpunum = cpunum;
	}
	
	public long getCpunum()
	{
		return this.cpunum;
	}
	
	public void setRunningappnum(long runningappnum)
	{
		this.runningappnum = runningappnum;
	}
	
	public long getRunningappnum()
	{
		return this.runningappnum;
	}
	
	public void setBatterynum(long batterynum)
	{
		this.batterynum = batterynum;
	}
	
	public long getBatterynum()
	{
		return this.batterynum;
	}
	
	public void setVoltagenum(long voltagenum)
	{
		this.voltagenum = voltagenum;
	}
	
	public long getVoltagenum()
	{
		return this.voltagenum;
	}
	
	public void setBatterytempnum(long batterytempnum)
	{
		this.batterytempnum = batterytempnum;
	}
	
	public long getBatterytempnum()
	{
		return this.batterytempnum;
	}
	
	public void setCputempnum(long cputempnum)
	{
		this.cputempnum = cputempnum;
	}
	
	public long getCputempnum()
	{
		return this.cputempnum;
	}
	
	public void setNetworktypename(String networktypename)
	{
		this.networktypename = networktypename;
	}
	
	public String getNetworktypename()
	{
		return this.networktypename;
	}
	
	public void setNetworkname(String networkname)
	{
		this.networkname = networkname;
	}
	
	public String getNetworkname()
	{
		return this.networkname;
	}
	
	public void setNetworkqualitydbmnum(long networkqualitydbmnum)
	{
		this.networkqualitydbmnum = networkqualitydbmnum;
	}
	
	public long getNetworkqualitydbmnum()
	{
		return this.networkqualitydbmnum;
	}
	
	public void setPhonequalitydbmnum(long phonequalitydbmnum)
	{
		this.phonequalitydbmnum = phonequalitydbmnum;
	}
	
	public long getPhonequalitydbmnum()
	{
		return this.phonequalitydbmnum;
	}
	
	public void setSsid(String ssid)
	{
		this.ssid = ssid;
	}
	
	public String getSsid()
	{
		return this.ssid;
	}
	
	public void setTag(String tag)
	{
		this.tag = tag;
	}
	
	public String getTag()
	{
		return this.tag;
	}
	
	public void setCustomnum1(String customnum1)
	{
		this.customnum1 = customnum1;
	}
	
	public String getCustomnum1()
	{
		return this.customnum1;
	}
	
	public void setCustomnum2(String customnum2)
	{
		this.customnum2 = customnum2;
	}
	
	public String getCustomnum2()
	{
		return this.customnum2;
	}
	
	public void setCustomnum3(String customnum3)
	{
		this.customnum3 = customnum3;
	}
	
	public String getCustomnum3()
	{
		return this.customnum3;
	}
	
	public void setCustomtext1(String customtext1)
	{
		this.customtext1 = customtext1;
	}
	
	public String getCustomtext1()
	{
		return this.customtext1;
	}
	
	public void setCustomtext2(String customtext2)
	{
		this.customtext2 = customtext2;
	}
	
	public String getCustomtext2()
	{
		return this.customtext2;
	}
	
	public void setCustomtext3(String customtext3)
	{
		this.customtext3 = customtext3;
	}
	
	public String getCustomtext3()
	{
		return this.customtext3;
	}
	
	public void setRecorddate(String recorddate)
	{
		this.recorddate = recorddate;
	}
	
	public String getRecorddate()
	{
		return this.recorddate;
	}
	
	public void setCreatedate(String createdate)
	{
		this.createdate = createdate;
	}
	
	public String getCreatedate()
	{
		return this.createdate;
	}
	
	public void setModifydate(String modifydate)
	{
		this.modifydate = modifydate;
	}
	
	/**
	 * Returns whatever was last stored, or null if the field was never set by either the setter or
	 * the full constructor.
	 */
	public String getModifydate()
	{
		return this.modifydate;
	}
}
